// Stand-in for React Native's Promise: how a native method answers the JS side.
package com.facebook.react.bridge;

/**
 * Only resolve is offered here, while React Native's Promise also has reject.
 */
public interface Promise {
  void resolve(Object value);
}
