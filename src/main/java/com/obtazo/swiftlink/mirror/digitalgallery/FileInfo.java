/*
 * Mutable holder for one gallery file's id, name, path, MIME type and thumbnail, filled through
 * setters or from a positional list and flattened into a colon-separated string.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import java.util.ArrayList;

public class FileInfo {
    private String id;
    private String name;
    private String path;
    private String thumbnail;
    private String mimeType;

    /**
     * Maps positions 0, 1 and 2 to path, mimeType and thumbnail and ignores later entries; for
     * example ["a.jpg", "image/jpeg"] sets path and mimeType and leaves thumbnail unchanged.
     */
    public void setFromList(ArrayList<String> list) {
        if (list == null) {
            return;
        }

        for (int i = 0; i < list.size(); i++) {
            if (i == 0) {
                this.path = list.get(0);
            } else if (i == 1) {
                this.mimeType = list.get(1);
            } else if (i == 2) {
                this.thumbnail = list.get(2);
            } else {
                break;
            }
        }
    }

    @Override
    public String toString() {
        if (path == null)
            path = "";

        if (mimeType == null)
            mimeType = "";

        if (thumbnail == null)
            thumbnail = "";

        // For example id "7", name "cat", path "a.jpg", MIME type "image/jpeg" and no thumbnail
        // give "7:cat:a.jpg:image/jpeg:".
        return id + ":" + name + ":" + path + ":" + mimeType + ":" + thumbnail;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
