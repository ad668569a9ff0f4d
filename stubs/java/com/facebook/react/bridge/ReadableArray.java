// Stand-in for React Native's ReadableArray, held in a Java list instead of native memory.
package com.facebook.react.bridge;

import java.util.List;

public class ReadableArray {
  private final List<Object> values;

  ReadableArray(List<Object> values) {
    this.values = values;
  }

  public int size() {
    return values.size();
  }

  public String getString(int index) {
    return (String) values.get(index);
  }
}
