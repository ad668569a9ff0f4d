/*
 * Writes the JS stores into MMKV, builds an ACTION_SEND intent from system properties, lets the
 * package manager pick the app's activity that handles it, then starts that activity and prints
 * its screen. When share.to is set, it taps the chat or task button and prints the activity that
 * the tap started as well. show() sets up each activity, runs pending main-looper work, and prints
 * the visible texts and the latest toast.
 */
package me.lordenia.virtualspace.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import me.lordenia.virtualspace.R;

/**
 * Starts the app in its host (Robolectric) the way Android does for a share, after the JS side has
 * written its stores (js-stores.json), and prints what the opened screen shows. Properties:
 * share.text, or share.file with share.type; share.to=chat|task also taps that option; api.url.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareLauncher {
  @Test
  public void launch() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The stores have to be in place before any activity starts, because the screens read them
    // during setup.
    JsSide.write(app, JsSide.stores());

    Intent share = new Intent(Intent.ACTION_SEND);
    String file = System.getProperty("share.file");
    if (file != null) {
      // With share.file set and share.type unset, the type defaults to image/png. The path is made
      // absolute so that the file: uri does not depend on the working directory.
      share.setType(System.getProperty("share.type", "image/png"));
      share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file).getAbsoluteFile()));
    } else {
      share.setType("text/plain");
      share.putExtra(Intent.EXTRA_TEXT, System.getProperty("share.text", "Hello from the share sheet"));
    }
    // resolveActivity returns null when no activity matches the type and action, in which case the
    // next line throws.
    ResolveInfo target = app.getPackageManager().resolveActivity(share, 0);
    // Making the intent explicit gives show() a component name to load the class from.
    share.setClassName(target.activityInfo.packageName, target.activityInfo.name);
    Activity screen = show(share);

    String to = System.getProperty("share.to");
    if (to != null) {
      // Any value other than "task" taps the chat button.
      screen.findViewById("task".equals(to) ? R.id.btnShareProject : R.id.btnShareChat).performClick();
      // The click starts the next screen; the shadow returns the intent of that start so it can be
      // built and printed in turn.
      show(shadowOf(screen).getNextStartedActivity());
    }
  }

  private static Activity show(Intent intent) throws Exception {
    // Only works for explicit intents, because getComponent() must be set.
    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(type, intent).setup().get();
    // The condition is already true, so the loop never runs and this only idles the main looper
    // once, flushing work that setup posted.
    JsSide.waitFor(() -> true);
    System.out.println("== " + type.getSimpleName() + (activity.isFinishing() ? " (closed)" : ""));
    System.out.print(JsSide.screen(activity.getWindow().getDecorView()));
    // The latest toast is kept for the whole test, so a toast raised on the first screen is
    // printed again after the second one.
    if (ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    return activity;
  }
}
