/*
 * A mutable holder for one chat: its ids, display name, picture URL, and whether it is selected.
 * ChatAdapter reads the name, the picture URL and the selected flag when it binds a row. id can be
 * set but cannot be read back.
 */
package me.lordenia.virtualspace.model;

public class Chat {
  private String id;
  private String conversationId;
  private String name;
  private String profileUrl;
  /**
   * Drives the check box when a row is bound. The adapter does not write it back.
   */
  private boolean selected;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getProfileUrl() {
    return profileUrl;
  }

  public void setProfileUrl(String profileUrl) {
    this.profileUrl = profileUrl;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getConversationId() {
    return conversationId;
  }

  public void setConversationId(String conversationId) {
    this.conversationId = conversationId;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }
}
