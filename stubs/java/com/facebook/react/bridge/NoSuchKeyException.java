// Stand-in for React Native's NoSuchKeyException: a map read of a key that it does not hold.
package com.facebook.react.bridge;

public class NoSuchKeyException extends RuntimeException {
  public NoSuchKeyException(String name) {
    super(name);
  }
}
