/*
 * React Native module "NotificationHelper". Its constructor sets up NotificationModule's shared
 * manager and channel, so JavaScript can later call removeAllNotification to cancel every
 * notification the app has posted.
 */
package me.lordenia.virtualspace.modules.notification;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class NotificationHelper extends ReactContextBaseJavaModule {
  public NotificationHelper(ReactApplicationContext reactContext) {
    super(reactContext);
    // This has to run before removeAllNotification, which uses the static manager stored here.
    NotificationModule.init(reactContext);
  }

  @ReactMethod
  public void removeAllNotification() {
    NotificationModule.removeAllNotification();
  }

  @Override
  public String getName() {
    return "NotificationHelper";
  }
}
