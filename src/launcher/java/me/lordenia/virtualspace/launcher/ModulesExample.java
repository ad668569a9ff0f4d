/*
 * Builds a ReactApplicationContext on the Robolectric application, asks NativeModulesPackage for
 * its modules, and calls by reflection every method marked @ReactMethod on each one, printing what
 * comes back. Each method is called according to its signature: with no arguments, with a printing
 * Promise when that is its first parameter, or else once per string key. Finally it reads
 * notification channel "01" from the system service.
 */
package me.lordenia.virtualspace.launcher;

import android.app.NotificationManager;
import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import me.lordenia.virtualspace.modules.NativeModulesPackage;

/** Plays React Native's part: creates the native modules through the package and calls each @ReactMethod. */
@RunWith(RobolectricTestRunner.class)
public class ModulesExample {
  /**
   * Each key is passed in turn to every method that takes neither nothing nor a Promise, so each
   * such method is printed once per key.
   */
  private static final String[] KEYS = {"BASE_URL", "ONESIGNAL_APP_ID", "APP_ENV", "MMKV_INSTANCE", "MMKV_KEY", "DEEPLINK_DOMAIN", "OTHER"};

  @Test
  public void callEachMethod() throws Exception {
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    for (NativeModule module : new NativeModulesPackage().createNativeModules(context)) {
      System.out.println("== " + module.getName());
      for (Method method : module.getClass().getDeclaredMethods()) {
        if (!method.isAnnotationPresent(ReactMethod.class)) continue;
        // Lets @ReactMethod methods that are not public be invoked as well.
        method.setAccessible(true);
        String call = module.getName() + "." + method.getName();
        if (method.getParameterCount() == 0) {
          System.out.println(call + "() returned " + method.invoke(module));
        } else if (method.getParameterTypes()[0] == Promise.class) {
          // The lambda is the Promise: whatever value the method resolves with is printed along
          // with the call's name.
          method.invoke(module, (Promise) value -> System.out.println(call + "(promise) resolved " + value));
        } else {
          // Any remaining method is invoked with a single String argument, so a method with a
          // different first parameter type would fail here.
          for (String key : KEYS) System.out.println(call + "(\"" + key + "\") returned \"" + method.invoke(module, key) + "\"");
        }
      }
    }
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // getSound is called on the result directly, so the run throws if no channel "01" exists by
    // the time the module calls are done.
    System.out.println("notification channel 01 sound: " + manager.getNotificationChannel("01").getSound());
  }
}
