/*
 * The request body: one Comment with its text, nested under the comment field.
 */
package me.lordenia.virtualspace.model;

public class CreateCommentRequest {
  private Comment comment;

  public CreateCommentRequest(Comment comment) {
    this.comment = comment;
  }

  public static class Comment {
    private String text;

    public void setText(String text) {
      this.text = text;
    }
  }
}
