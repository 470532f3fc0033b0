package com.obtazo.swiftlink.mirror.videosites;

import java.io.Serializable;

/**
 * One site of the streaming site lists: its name and address, the list position and the language of
 * the list it came from (Gson reads and writes the fields by name).
 */
public class MediaWebsite implements Serializable {
    private int index;
    private String language;
    private String name;
    private String url;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
