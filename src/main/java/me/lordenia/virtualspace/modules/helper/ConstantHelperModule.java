/*
 * Exposes configuration strings to JavaScript as the "ConstantHelper" module through one lookup
 * method. Most keys map to fixed literals. DEEPLINK_DOMAIN is read from string resources, and any
 * unknown key yields an empty string.
 */
package me.lordenia.virtualspace.modules.helper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import me.lordenia.virtualspace.R;

public class ConstantHelperModule extends ReactContextBaseJavaModule {

  public ConstantHelperModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * isBlockingSynchronousMethod lets JavaScript receive the value as a direct return instead of a
   * promise. The JS thread waits until the switch returns. A null key throws from the string
   * switch.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String getConstantForKey(String key) {
    switch (key) {
      case "BASE_URL":
        return "https://api.chatapp.example/";
      case "ONESIGNAL_APP_ID":
        return "YOUR_ONESIGNAL_APP_ID";
      case "APP_ENV":
        return "Production";
      case "MMKV_INSTANCE":
        return "virtuslspace.android";
      case "MMKV_KEY":
        return "YOUR_MMKV_KEY";
      case "DEEPLINK_DOMAIN":
        return this.getReactApplicationContext().getString(R.string.deeplink_domain);
      default:
        return "";
    }
  }

  @Override
  public String getName() {
    return "ConstantHelper";
  }
}
