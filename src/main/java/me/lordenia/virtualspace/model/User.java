/*
 * A user profile filled only through setters: id, name, eTag, an update time, picture URL, email,
 * an external id, and a nested Custom. Custom adds availability, phone and status. No field can be
 * read back through this class.
 */
package me.lordenia.virtualspace.model;

public class User {
  private String id;
  private String name;
  private String eTag;
  private String updated;
  private String profileUrl;
  private String email;
  private String externalId;
  private Custom custom;

  public void setId(String id) {
    this.id = id;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Sets the eTag field. The setter name is spelled with a lowercase e after "set".
   */
  public void seteTag(String eTag) {
    this.eTag = eTag;
  }

  public void setUpdated(String updated) {
    this.updated = updated;
  }

  public void setProfileUrl(String profileUrl) {
    this.profileUrl = profileUrl;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public void setExternalId(String externalId) {
    this.externalId = externalId;
  }

  public void setCustom(Custom custom) {
    this.custom = custom;
  }

  /**
   * Extra per-user fields, grouped under custom.
   */
  public static class Custom {
    private String availability;
    private String phone;
    private String status;

    public void setAvailability(String availability) {
      this.availability = availability;
    }

    public void setPhone(String phone) {
      this.phone = phone;
    }

    public void setStatus(String status) {
      this.status = status;
    }
  }
}
