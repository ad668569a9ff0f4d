// Stand-in for React Native's Arguments: turns a Bundle into maps and arrays as the bridge does.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Arguments {
  public static ReadableMap fromBundle(Bundle bundle) {
    Map<String, Object> map = new HashMap<>();
    for (String key : bundle.keySet()) {
      map.put(key, convert(bundle.get(key)));
    }
    return new ReadableMap(map);
  }

  private static Object convert(Object value) {
    if (value instanceof Bundle) return fromBundle((Bundle) value);
    if (value instanceof List) {
      List<Object> list = new ArrayList<>();
      for (Object item : (List<?>) value) list.add(convert(item));
      return new ReadableArray(list);
    }
    // Anything else passes through unchanged here; React Native converts arrays and throws on
    // other types.
    return value;
  }
}
