/*
 * Checks that the manifest resolves a plain-text ACTION_SEND to ShareOptionActivity. It also
 * checks that the chat button forwards the shared text and the action, as the extras sharedText
 * and action, to ShareActivity and then finishes.
 */
package me.lordenia.virtualspace.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.lordenia.virtualspace.R;

@RunWith(RobolectricTestRunner.class)
public class ShareOptionActivityTest {
  @Test
  public void textShareOpensChooserThatForwardsToChat() throws Exception {
    Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello");
    // Resolved through the package manager, as Android picks a share target.
    ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(share, 0);
    assertEquals(ShareOptionActivity.class.getName(), target.activityInfo.name);

    // Makes the share explicit for the resolved component before building that activity.
    share.setClassName(target.activityInfo.packageName, target.activityInfo.name);
    Activity chooser = Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), share).setup().get();
    chooser.findViewById(R.id.btnShareChat).performClick();

    Intent next = shadowOf(chooser).getNextStartedActivity();
    assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("hello", next.getStringExtra("sharedText"));
    assertEquals(Intent.ACTION_SEND, next.getStringExtra("action"));
    assertTrue(chooser.isFinishing());
  }
}
