/*
 * The request body for creating a task: one Task nested under the task field, carrying title,
 * description, project and section ids, and an attachment list. Each attachment has a name, a type
 * and a uri. Task is filled only through its constructor.
 */
package me.lordenia.virtualspace.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CreateTaskRequest {
  private Task task;

  public CreateTaskRequest(Task task) {
    this.task = task;
  }

  public static class Task {
    private String title;
    private String description;
    /**
     * Gson writes these two ids as project_id and section_id. The other fields keep their Java
     * names.
     */
    @SerializedName("project_id")
    private String projectId;
    @SerializedName("section_id")
    private String sectionId;
    /**
     * Passed through as given. A null list means the field is left out.
     */
    private List<AttachmentAttr> attachments;

    public Task(String title, String description, String projectId, String sectionId, List<AttachmentAttr> attachments) {
      this.title = title;
      this.description = description;
      this.projectId = projectId;
      this.sectionId = sectionId;
      this.attachments = attachments;
    }
  }

  public static class AttachmentAttr {
    private String name;
    // image, video, audio or docs
    private String type;
    /**
     * Where the attachment's content can be found.
     */
    private String uri;

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getType() {
      return type;
    }

    public void setType(String type) {
      this.type = type;
    }

    public String getUri() {
      return uri;
    }

    public void setUri(String uri) {
      this.uri = uri;
    }
  }
}
