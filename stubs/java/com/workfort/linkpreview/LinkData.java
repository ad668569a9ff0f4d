// Stand-in for the link preview library's LinkData: what a page says about itself.
package com.workfort.linkpreview;

public class LinkData {
  private final String title;
  private final String description;
  private final String imageUrl;
  private final String siteName;

  public LinkData(String title, String description, String imageUrl, String siteName) {
    this.title = title;
    this.description = description;
    this.imageUrl = imageUrl;
    this.siteName = siteName;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public String getSiteName() {
    return siteName;
  }
}
