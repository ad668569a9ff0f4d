// Stand-in for MMKV (its library is Android-only native code): each instance keeps its keys in a
// properties file named after its id under the root path, so values last between screens and starts.
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Keeps each instance's strings in a properties file, ignoring the mode and crypt key that MMKV
 * uses for multi-process access and encryption.
 */
public class MMKV {
  public static final int MULTI_PROCESS_MODE = 0x2;

  private final File file;
  private final Properties values = new Properties();
  private boolean closed;

  private MMKV(File file) {
    this.file = file;
    if (file.exists()) {
      try (InputStream in = new FileInputStream(file)) {
        values.load(in);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  public static String initialize(Context context) {
    return context.getFilesDir().getAbsolutePath() + "/mmkv";
  }

  public static MMKV mmkvWithID(String mmapID, int mode, String cryptKey, String rootPath) {
    return new MMKV(new File(rootPath, mmapID));
  }

  private Properties open() {
    if (closed) throw new IllegalStateException("MMKV " + file.getName() + " is closed");
    return values;
  }

  public String decodeString(String key) {
    return open().getProperty(key);
  }

  public boolean containsKey(String key) {
    return open().containsKey(key);
  }

  public boolean encode(String key, String value) {
    open().setProperty(key, value);
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      values.store(out, null);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Counts the characters of keys and values, unlike MMKV, which reports its file's size.
   */
  public long totalSize() {
    long size = 0;
    for (String key : open().stringPropertyNames()) {
      size += key.length() + values.getProperty(key).length();
    }
    return size;
  }

  public void close() {
    closed = true;
  }
}
