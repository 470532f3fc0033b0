/*
 * Builds a playback event for sending a local file to another device. It records the Android
 * client type as source along with the target and its model. It then collapses the file's MIME
 * type into one of four categories before serializing with JsonUtil.
 */
package com.obtazo.swiftlink.mirror.service.model;

import app.util.JsonUtil;
import app.util.FileUtils;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;

public class EventPlayByDLNA implements Serializable {

    @SerializedName("from")
    private String from;

    @SerializedName("to")
    private String to;

    @SerializedName("to_device_model")
    private String toDeviceModel;

    @SerializedName("file_type")
    private String fileType;

    public EventPlayByDLNA(String to, String toModel, File file) {
        this.from = ScreenMirrorProto.ClientType.Android.name();

        this.to = to;
        this.toDeviceModel = toModel;
        // The MIME type is looked up from the file name alone via FileUtils.getMimeType, then
        // overwritten below by its category.
        fileType = FileUtils.getMimeType(file.getName());

        // Checks run in order and use contains, so the first match wins: "image/png" gives PHOTO,
        // "audio/mpeg" or "application/ogg" gives MUSIC, "video/mp4" gives VIDEO, and anything
        // else such as "application/pdf" gives UNKNOWN; a null MIME type would throw
        // NullPointerException here.
        if (fileType.contains("image")) {
            fileType = "PHOTO";
        } else if (fileType.contains("audio") || fileType.startsWith("application/ogg")) {
            fileType = "MUSIC";
        } else if (fileType.contains("video")) {
            fileType = "VIDEO";
        } else {
            fileType = "UNKNOWN";
        }
    }


    public String getFileType() {
        return fileType;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getToDeviceModel() {
        return toDeviceModel;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setToDeviceModel(String toDeviceModel) {
        this.toDeviceModel = toDeviceModel;
    }

    public String toJson() {
        return JsonUtil.toJson(this);
    }
}
