// Stand-in for React Native's NativeModule: the name under which the JS side finds a module.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
