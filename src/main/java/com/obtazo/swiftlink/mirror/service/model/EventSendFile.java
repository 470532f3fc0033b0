/*
 * Describes one file send for event reporting: the sender (set to the Android client type name),
 * the receiver and its device id, the file's MIME type, name and size, and what triggered the
 * send. Both constructors fill the same fields, one from a File and one from a name and byte
 * count. toJson hands the object to JsonUtil, which writes the SerializedName keys. Neither
 * constructor sets width or height, so they stay null unless their setters are called before
 * toJson.
 */
package com.obtazo.swiftlink.mirror.service.model;

import app.util.FileUtils;
import app.util.JsonUtil;

import com.google.gson.annotations.SerializedName;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;

public class EventSendFile implements Serializable {
    @SerializedName("from")
    private String from;                    // 发送端类型
    @SerializedName("to")
    private String to;                      // receiver
    @SerializedName("to_device_id")
    private String toDeviceId;              // receiver device id

    @SerializedName("file_type")
    private String fileType;                // 视频 图片 音频
    @SerializedName("file_name")
    private String fileName;
    @SerializedName("width")
    private String width;                   // 照片宽度
    @SerializedName("height")
    private String height;                  // 照片高度

    @SerializedName("file_size")
    private String fileSize;                // 文件大小，单位MB
    @SerializedName("by")
    private String by;
    @SerializedName("from_page")
    private String fromPage;

    public EventSendFile(String to, String toDeviceId, File file, String by, String fromPage) {
        this.from = ScreenMirrorProto.ClientType.Android.name();
        this.to = to;
        this.toDeviceId = toDeviceId;
        // The MIME type is derived from the file name alone, since getMimeType receives only the
        // name and not the file itself.
        this.fileType = FileUtils.getMimeType(file.getName());
        this.fileName = file.getName();
        // Converts the size to megabytes with two decimals by dividing the byte count by 1024
        // twice; Locale.ENGLISH keeps the decimal separator a dot on any device. For example,
        // 3,145,728 bytes gives "3.00".
        this.fileSize = String.format(Locale.ENGLISH, "%.2f", (float) file.length() / 1024.0 / 1024.0);
        this.by = by;
        this.fromPage = fromPage;
    }

    public EventSendFile(String to, String toDeviceId, String fileName, long size, String by, String fromPage) {
        this.from = ScreenMirrorProto.ClientType.Android.name();
        this.to = to;
        this.toDeviceId = toDeviceId;
        this.fileType = FileUtils.getMimeType(fileName);
        this.fileName = fileName;
        // Uses the same megabyte formula on the given byte count, so 524,288 gives "0.50" and 0
        // gives "0.00".
        this.fileSize = String.format(Locale.ENGLISH, "%.2f", (float) size / 1024.0 / 1024.0);
        this.by = by;
        this.fromPage = fromPage;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public String getFrom() {
        return from;
    }

    public String getHeight() {
        return height;
    }

    public String getTo() {
        return to;
    }

    public String getToDeviceId() {
        return toDeviceId;
    }

    public String getWidth() {
        return width;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setToDeviceId(String toDeviceId) {
        this.toDeviceId = toDeviceId;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String toJson() {
        return JsonUtil.toJson(this);
    }

}
