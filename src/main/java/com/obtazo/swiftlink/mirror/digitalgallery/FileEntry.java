/*
 * Describes one local file as a Gson-mappable record, filled from a java.io.File with its name,
 * paths, size, folder flag, formatted modification time and a MIME type from FileUtils.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import com.google.gson.annotations.SerializedName;
import app.util.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileEntry {

    @SerializedName("path")
    String path = null;
    /**
     * relativePath is filled with the absolute path, while path keeps the File's path as given.
     */
    @SerializedName("relative_path")
    String relativePath = null;
    @SerializedName("is_folder")
    boolean folder;
    @SerializedName("length")
    long length = 0;
    @SerializedName("last_modified")
    String lastModified = null;
    @SerializedName("name")
    String name = null;
    @SerializedName("mime_type")
    String mimeType = null;

    public FileEntry(File f) {
        // Formats in the default time zone, so a file changed at 14:05 shows 14:05 in the HH:mm
        // part. A missing file has lastModified 0, which is formatted from the epoch.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        this.name = f.getName();
        this.relativePath = f.getAbsolutePath();
        this.path = f.getPath();
        this.folder = f.isDirectory();
        this.length = f.length();
        this.lastModified = formatter.format(new Date(f.lastModified()));
        this.mimeType = FileUtils.getMimeType(f.getPath());
    }

    public String getLastModified() {
        return lastModified;
    }

    public long getLength() {
        return length;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setName(String name) {
        this.name = name;
    }
}
