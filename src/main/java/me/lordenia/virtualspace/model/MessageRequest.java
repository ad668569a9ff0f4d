/*
 * The request body; it holds a single string field, message.
 */
package me.lordenia.virtualspace.model;

public class MessageRequest {
  // the Message, encrypted
  private String message;

  public void setMessage(String message) {
    this.message = message;
  }
}
