/*
 * Pairs a display title with a list of websites, one per category section built by
 * MediaWebsiteConfig.getSerialMediaWebsites.
 */
package com.obtazo.swiftlink.mirror.videosites;

import java.util.ArrayList;

public class SerialMediaWebsite {

  private ArrayList<MediaWebsite> mediaWebsiteArrayList;
  private String title;

  public ArrayList<MediaWebsite> getMediaWebsiteArrayList() {
    return mediaWebsiteArrayList;
  }

  public String getTitle() {
    return title;
  }

  public void setMediaWebsiteArrayList(
      ArrayList<MediaWebsite> mediaWebsiteArrayList) {
    // Keeps the given list itself, so the section and its source config share one list.
    this.mediaWebsiteArrayList = mediaWebsiteArrayList;
  }

  public void setTitle(String title) {
    this.title = title;
  }
}
