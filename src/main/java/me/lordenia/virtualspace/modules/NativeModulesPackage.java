/*
 * Each call builds a new list holding three new modules, all bound to the given context, in a
 * fixed order: the MIUI popup permission module, the constants module, and the notification
 * helper.
 */
package me.lordenia.virtualspace.modules;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

import me.lordenia.virtualspace.modules.helper.ConstantHelperModule;
import me.lordenia.virtualspace.modules.notification.NotificationHelper;

// Hands the app's native modules to React Native, which loads this package.
public class NativeModulesPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A fresh list and fresh module instances on every call, so nothing is shared between React
    // contexts.
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new MIUIPopupPermission(reactContext));
    modules.add(new ConstantHelperModule(reactContext));
    modules.add(new NotificationHelper(reactContext));
    return modules;
  }
}
