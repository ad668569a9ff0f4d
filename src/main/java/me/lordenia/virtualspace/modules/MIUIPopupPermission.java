/*
 * React Native module, registered as "MIUIPopupPermission", that tells JavaScript whether to ask
 * for the draw-over-other-apps permission. onDisplayPopupPermission resolves true only when three
 * conditions all hold: API 23 or later, a manufacturer string equal to a fixed value, and
 * Settings.canDrawOverlays returning false. Every other case resolves false.
 */
package me.lordenia.virtualspace.modules;

import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Locale;

public class MIUIPopupPermission extends ReactContextBaseJavaModule {
  MIUIPopupPermission(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "MIUIPopupPermission";
  }

  @ReactMethod
  private void onDisplayPopupPermission(Promise promise) {
    ReactApplicationContext context = getReactApplicationContext();
    try {
      // Settings.canDrawOverlays exists only from API 23, so the version test has to come before
      // that call.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Lower-casing with Locale.ROOT keeps the comparison independent of the device language.
        if ("xiaomi".equals(Build.MANUFACTURER.toLowerCase(Locale.ROOT))) {
          if (!Settings.canDrawOverlays(context)) {
            promise.resolve(true);
          }else{
            promise.resolve(false);
          }
        }else{
          promise.resolve(false);
        }
      }else{
        promise.resolve(false);
      }
    } catch (Exception e) {
      Log.e("MIUIPopupPermission error", e.getMessage());
    }
  }


  /**
   * Resolves with a fixed package string instead of reading it from the context.
   */
  @ReactMethod
  private String getPackageName(Promise promise) {
    String data = "me.lordenia.virtualspace";
    promise.resolve(data);
    return data;
  }
}
