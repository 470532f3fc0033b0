/*
 * Captures a snapshot of one File at construction: its name, two path forms, folder flag, size,
 * modification time and MIME type. The @SerializedName annotations fix the Gson keys to the field
 * names. The getters and setters only read or replace these stored values, so later changes to the
 * file on disk are not reflected.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import app.util.FileUtils;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileTransferFileInfo {
    @SerializedName("relative_path")
    String relative_path;

    @SerializedName("path")
    String path;

    @SerializedName("name")
    String name;

    @SerializedName("is_folder")
    boolean is_folder;

    @SerializedName("length")
    long length;

    @SerializedName("last_modified")
    String last_modified;

    @SerializedName("mime_type")
    String mime_type;

    public FileTransferFileInfo(File file) {
        // A new SimpleDateFormat is made on every call, so no instance of that non-thread-safe
        // class is shared. It formats in the default time zone to the minute, dropping seconds.
        DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        this.name = file.getName();
        // The absolute path is stored here, while path below keeps getPath() as the File was
        // built, which may be relative.
        this.relative_path = file.getAbsolutePath();
        this.path= file.getPath();
        this.is_folder = file.isDirectory();
        // File.length() gives 0 for a missing file, and the result is unspecified for a directory.
        this.length = file.length();
        // lastModified() gives 0 for a missing file, which formats as the epoch in local time.
        this.last_modified = sdf.format(new Date(file.lastModified()));
        this.mime_type = FileUtils.getMimeType(file.getPath());

    }

    public String getLast_modified() {
        return last_modified;
    }

    public long getLength() {
        return length;
    }

    public String getMime_type() {
        return mime_type;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getRelative_path() {
        return relative_path;
    }

    public boolean isIs_folder() {
        return is_folder;
    }

    public void setIs_folder(boolean is_folder) {
        this.is_folder = is_folder;
    }

    public void setLast_modified(String last_modified) {
        this.last_modified = last_modified;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setMime_type(String mime_type) {
        this.mime_type = mime_type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRelative_path(String relative_path) {
        this.relative_path = relative_path;
    }
}
