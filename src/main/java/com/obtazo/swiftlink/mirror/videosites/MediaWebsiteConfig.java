/*
 * Holds website lists read by Gson from the JSON keys "version", "video", "music", "social" and
 * "favorite", and turns them into titled sections for display. getSerialMediaWebsites builds one
 * SerialMediaWebsite per category in the fixed order video, music, social, favorite, taking each
 * title from string resources through the application instance. Each section holds this config's
 * own list object, not a copy, so changing a section's list also changes this config.
 */
package com.obtazo.swiftlink.mirror.videosites;

import com.google.gson.annotations.SerializedName;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;

import java.io.Serializable;
import java.util.ArrayList;

public class MediaWebsiteConfig implements Serializable {
  @SerializedName("version") private int version;
  /**
   * Starts as an empty list, but Gson can set it to null when the JSON value is null, and the
   * setter accepts null, so readers must null-check it.
   */
  @SerializedName("video") private ArrayList<MediaWebsite> videoWebsites = new ArrayList<>();
  @SerializedName("music") private ArrayList<MediaWebsite> musicWebsites = new ArrayList<>();
  @SerializedName("social") private ArrayList<MediaWebsite> socialWebsites = new ArrayList<>();
  @SerializedName("favorite") private ArrayList<MediaWebsite> favoriteWebsites =  new ArrayList<>();

  public ArrayList<MediaWebsite> getFavoriteWebsites() {
    return favoriteWebsites;
  }

  public ArrayList<MediaWebsite> getMusicWebsites() {
    return musicWebsites;
  }

  /**
   * Video, music and social sections are added only when their list is non-null and non-empty. For
   * example, video with 3 sites, empty music, social with 2 and empty favorites gives three
   * sections titled browser, sites and favorite.
   */
  public ArrayList<SerialMediaWebsite> getSerialMediaWebsites(){
    ArrayList<SerialMediaWebsite> list = new ArrayList<>();
    if (videoWebsites != null && videoWebsites.size() > 0) {
      SerialMediaWebsite item = new SerialMediaWebsite();
      item.setTitle(MirrorApplication.getInstance().getResources().getString(R.string.browser));
      item.setMediaWebsiteArrayList(videoWebsites);
      list.add(item);
    }

    if (musicWebsites != null && musicWebsites.size() > 0) {
      SerialMediaWebsite item = new SerialMediaWebsite();
      item.setTitle(MirrorApplication.getInstance().getResources().getString(R.string.music));
      item.setMediaWebsiteArrayList(musicWebsites);
      list.add(item);
    }

    if (socialWebsites != null && socialWebsites.size() > 0) {
      SerialMediaWebsite item = new SerialMediaWebsite();
      item.setTitle(MirrorApplication.getInstance().getResources().getString(R.string.sites));
      item.setMediaWebsiteArrayList(socialWebsites);
      list.add(item);
    }

    // The favorites section is always shown, even when empty
    if(favoriteWebsites != null) {
      // Only a null favorites list skips this step, so favorites is always the last section
      // whenever it is present.
      SerialMediaWebsite item = new SerialMediaWebsite();
      item.setTitle(MirrorApplication.getInstance().getResources().getString(R.string.favorite));
      item.setMediaWebsiteArrayList(favoriteWebsites);
      list.add(item);
    }
    return list;
  }

  public ArrayList<MediaWebsite> getSocialWebsites() {
    return socialWebsites;
  }

  public int getVersion() {
    return version;
  }

  public ArrayList<MediaWebsite> getVideoWebsites() {
    return videoWebsites;
  }

  public void setFavoriteWebsites(
      ArrayList<MediaWebsite> favoriteWebsites) {
    this.favoriteWebsites = favoriteWebsites;
  }

  public void setMusicWebsites(
      ArrayList<MediaWebsite> musicWebsites) {
    this.musicWebsites = musicWebsites;
  }

  public void setSocialWebsites(
      ArrayList<MediaWebsite> socialWebsites) {
    this.socialWebsites = socialWebsites;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public void setVideoWebsites(
      ArrayList<MediaWebsite> videoWebsites) {
    this.videoWebsites = videoWebsites;
  }
}
