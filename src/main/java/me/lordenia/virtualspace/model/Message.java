/*
 * A chat message built through setters: its sender, a type, text, and optional image, video, file,
 * audio, link previews and attachments. Each kind of media has its own nested class, and each link
 * preview and attachment is its own list entry. Among the fields, only attachments can be read
 * back.
 */
package me.lordenia.virtualspace.model;

import java.util.List;

public class Message {
  /**
   * Set by the sender. Nothing else here uses it.
   */
  private String tempToken;
  private User user;
  private String type;
  private String text;
  private String image;
  private String video;
  /**
   * This is the nested Message.File, which hides java.io.File throughout this class.
   */
  private File file;
  private Audio audio;
  /**
   * One entry per link preview: uuid, url, title, description, image and site name.
   */
  private List<Link> linksAttributes;
  private List<Attachments> attachments;

  public void setTempToken(String tempToken) {
    this.tempToken = tempToken;
  }

  public void setUser(User user) {
    this.user = user;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setText(String text) {
    this.text = text;
  }

  public void setImage(String image) {
    this.image = image;
  }

  public void setVideo(String video) {
    this.video = video;
  }

  public void setFile(File file) {
    this.file = file;
  }

  public void setAudio(Audio audio) {
    this.audio = audio;
  }

  public void setLinksAttributes(List<Link> linksAttributes) {
    this.linksAttributes = linksAttributes;
  }

  public List<Attachments> getAttachments() {
    return attachments;
  }

  public void setAttachments(List<Attachments> attachments) {
    this.attachments = attachments;
  }

  public static class Link {
    private String uuid;
    private String url;
    private String title;
    private String description;
    private String image;
    /**
     * Unlike the rest of the class, the underscore names in Link and Attachments are kept as
     * written, so they come out under these exact names when the fields are serialized by name.
     */
    private String site_name;

    public void setUuid(String uuid) {
      this.uuid = uuid;
    }

    public void setUrl(String url) {
      this.url = url;
    }

    public void setTitle(String title) {
      this.title = title;
    }

    public void setDescription(String description) {
      this.description = description;
    }

    public void setImage(String image) {
      this.image = image;
    }

    public void setSite_name(String site_name) {
      this.site_name = site_name;
    }
  }

  /**
   * Describes each uploaded attachment by file name, display name, type, a code and a file id.
   */
  public static class Attachments {
    private String filename;
    private String display_name;
    private String attachment_type;
    private String code;
    private String file_id;

    public void setFilename(String filename) {
      this.filename = filename;
    }

    public void setDisplay_name(String display_name) {
      this.display_name = display_name;
    }

    public void setAttachment_type(String attachment_type) {
      this.attachment_type = attachment_type;
    }

    public void setCode(String code) {
      this.code = code;
    }

    public void setFile_id(String file_id) {
      this.file_id = file_id;
    }
  }

  /**
   * A file sent with the message, given by its name and URL.
   */
  public static class File {
    private String name;
    private String url;

    public void setName(String name) {
      this.name = name;
    }

    public void setUrl(String url) {
      this.url = url;
    }
  }

  /**
   * The duration is kept as a string and is never parsed.
   */
  public static class Audio {
    private String name;
    private String duration;
    private String uri;

    public void setName(String name) {
      this.name = name;
    }

    public void setDuration(String duration) {
      this.duration = duration;
    }

    public void setUri(String uri) {
      this.uri = uri;
    }
  }
}
