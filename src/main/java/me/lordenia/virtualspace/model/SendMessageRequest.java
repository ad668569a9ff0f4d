/*
 * Request body for a batch message send: two lists, message strings and conversation ids, which
 * Gson writes under the snake_case names given. The constructor keeps references to the lists it
 * receives.
 */
package me.lordenia.virtualspace.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SendMessageRequest {
  @SerializedName("messages")
  private ArrayList<String> messages;

  @SerializedName("conversation_ids")
  private ArrayList<String> conversation_ids;

  public SendMessageRequest (ArrayList<String> messages, ArrayList<String> conversation_ids) {
    this.messages = messages;
    this.conversation_ids = conversation_ids;
  }
}
