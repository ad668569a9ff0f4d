/*
 * Tests the native modules as NativeModulesPackage creates them, finding each by getName and
 * calling its methods by reflection. Promise-returning methods are read through a lambda that
 * keeps the resolved value. They cover ConstantHelper lookups, when MIUIPopupPermission reports
 * that a popup permission is needed, and the NotificationHelper channel, shown notification and
 * clearing.
 */
package me.lordenia.virtualspace.modules;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Method;

import me.lordenia.virtualspace.R;
import me.lordenia.virtualspace.modules.notification.NotificationModule;

/** The modules as React Native creates them through the package, their methods called as its bridge does. */
@RunWith(RobolectricTestRunner.class)
public class NativeModulesTest {
  /**
   * One React context over the test application, passed to every module the package creates.
   */
  private final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());

  /**
   * Searches a freshly created module list for the given name and fails with that name when none
   * matches.
   */
  private NativeModule module(String name) {
    for (NativeModule module : new NativeModulesPackage().createNativeModules(context)) {
      if (module.getName().equals(name)) return module;
    }
    throw new AssertionError(name);
  }

  /**
   * Invokes the first declared method with the given name, made accessible so non-public methods
   * work too. Overloads are not told apart.
   */
  private static Object call(NativeModule module, String method, Object... args) throws Exception {
    for (Method m : module.getClass().getDeclaredMethods()) {
      if (m.getName().equals(method)) {
        m.setAccessible(true);
        return m.invoke(module, args);
      }
    }
    throw new AssertionError(method);
  }

  /**
   * Casting the lambda to Promise keeps whatever value is resolved. The result stays null if
   * nothing resolves before call returns.
   */
  private static Object resolved(NativeModule module, String method) throws Exception {
    Object[] value = new Object[1];
    call(module, method, (Promise) v -> value[0] = v);
    return value[0];
  }

  @Test
  public void constantsForKeys() throws Exception {
    NativeModule constants = module("ConstantHelper");
    assertEquals(context.getString(R.string.deeplink_domain), call(constants, "getConstantForKey", "DEEPLINK_DOMAIN"));
    assertEquals("Production", call(constants, "getConstantForKey", "APP_ENV"));
    // An unknown key gives an empty string, not null.
    assertEquals("", call(constants, "getConstantForKey", "NO_SUCH_KEY"));
  }

  @Test
  public void popupPermissionOnlyForXiaomiWithoutOverlay() throws Exception {
    NativeModule popup = module("MIUIPopupPermission");
    assertEquals("me.lordenia.virtualspace", resolved(popup, "getPackageName"));
    // The popup is reported as needed only for the Xiaomi manufacturer without overlay permission.
    // Granting the permission or changing the manufacturer each gives false.
    ShadowBuild.setManufacturer("Xiaomi");
    ShadowSettings.setCanDrawOverlays(false);
    assertEquals(true, resolved(popup, "onDisplayPopupPermission"));
    ShadowSettings.setCanDrawOverlays(true);
    assertEquals(false, resolved(popup, "onDisplayPopupPermission"));
    ShadowBuild.setManufacturer("Google");
    ShadowSettings.setCanDrawOverlays(false);
    assertEquals(false, resolved(popup, "onDisplayPopupPermission"));
  }

  @Test
  public void notificationChannelShowAndRemoveAll() throws Exception {
    NativeModule helper = module("NotificationHelper");
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Channel "01" exists once the modules are created, and its sound points at the vspace_ts raw
    // resource of the app's package.
    assertEquals("android.resource://me.lordenia.virtualspace/" + R.raw.vspace_ts, manager.getNotificationChannel("01").getSound().toString());

    // Called statically with only the context, not through the bridge.
    NotificationModule.showNotification(context);
    Notification shown = shadowOf(manager).getAllNotifications().get(0);
    assertEquals("Got new ideas? Add Here!", shadowOf(shown).getContentTitle());
    assertEquals("Add", shown.actions[0].title);

    call(helper, "removeAllNotification");
    // removeAllNotification leaves the notification manager empty.
    assertEquals(0, shadowOf(manager).getAllNotifications().size());
  }
}
