package me.lordenia.virtualspace.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.tencent.mmkv.MMKV;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

import me.lordenia.virtualspace.helper.Util;

/** Plays the JS side's part for the launchers and the tests: its MMKV stores, and waiting on the main looper. */
public class JsSide {
  /** The stores in js-stores.json: store id -> key -> value (objects and arrays as the JS side stringifies them). */
  public static JSONObject stores() throws Exception {
    // The file is read from the classpath root as UTF-8 and must hold one JSON object keyed by
    // store id.
    try (InputStream in = JsSide.class.getResourceAsStream("/js-stores.json")) {
      return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  public static void write(Context context, JSONObject stores) throws Exception {
    // MMKV has to be initialized before any instance is opened below.
    MMKV.initialize(context);
    for (Iterator<String> ids = stores.keys(); ids.hasNext(); ) {
      String id = ids.next();
      JSONObject store = stores.getJSONObject(id);
      MMKV mmkv = Util.getInstanceMMKV(context, id);
      for (Iterator<String> keys = store.keys(); keys.hasNext(); ) {
        String key = keys.next();
        // Every value is stored as a string: objects and arrays as their JSON text, numbers and
        // booleans as their text form, and a JSON null as "null".
        mmkv.encode(key, String.valueOf(store.get(key)));
      }
      // Each instance is closed once all its keys are written.
      mmkv.close();
    }
  }

  /** Runs the main looper until the condition holds (network replies arrive on other threads). */
  public static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // At most 200 rounds of 25 ms, about 5 seconds. A condition that never holds ends the wait
    // without an error.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(25);
    }
    // One last idle runs what the final check posted. This also drains the looper once when the
    // condition held from the start, so waitFor(() -> true) is a single drain.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** What a screen shows: the visible texts, one line each, indented by depth. */
  public static String screen(View view) {
    StringBuilder out = new StringBuilder();
    dump(view, "", out);
    return out.toString();
  }

  private static void dump(View view, String indent, StringBuilder out) {
    // INVISIBLE and GONE views are skipped with their whole subtree.
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      // Empty text with a hint shows the hint in parentheses. Empty text without a hint leaves the
      // line empty after the colon.
      String shown = text.getText().length() > 0 || text.getHint() == null ? text.getText().toString() : "(" + text.getHint() + ")";
      if (view instanceof CompoundButton) shown = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + shown;
      out.append(indent).append(view.getClass().getSimpleName()).append(": ").append(shown).append('\n');
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        // Each level of nesting adds two spaces.
        dump(((ViewGroup) view).getChildAt(i), indent + "  ", out);
      }
    }
  }
}
