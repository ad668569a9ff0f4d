// Stand-in for React Native's ReadableMap, held in a Java map instead of native memory.
package com.facebook.react.bridge;

import java.util.Map;

public class ReadableMap {
  private final Map<String, Object> values;

  ReadableMap(Map<String, Object> values) {
    this.values = values;
  }

  public boolean hasKey(String name) {
    return values.containsKey(name);
  }

  // a missing key reads as null (a missing boolean throws)
  private Object get(String name) {
    return values.get(name);
  }

  public String getString(String name) {
    return (String) get(name);
  }

  public boolean getBoolean(String name) {
    return (Boolean) get(name);
  }

  public ReadableMap getMap(String name) {
    return (ReadableMap) get(name);
  }

  public ReadableArray getArray(String name) {
    return (ReadableArray) get(name);
  }
}
