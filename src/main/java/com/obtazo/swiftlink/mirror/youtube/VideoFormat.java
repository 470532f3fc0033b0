/*
 * Holds one stream format entry as Gson reads it from JSON, with each field bound to the key named
 * in its annotation and exposed through plain getters and setters. getMimetypeUsable pulls the
 * video type out of the full mime string, and isValid reports whether the entry has a URL.
 * VideoFormats keeps a list of these entries and chooses among them by width and mime type.
 */
package com.obtazo.swiftlink.mirror.youtube;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Serializable, so instances and the VideoFormats list that holds them can go through Java
 * serialization; every field is a String or a primitive.
 */
public class VideoFormat implements Serializable {

    /**
     * Kept as a String, unlike the other size and rate fields, so it is handed back as the JSON
     * text without being parsed into a number.
     */
    @SerializedName("contentLength")
    private String contentLength;

    @SerializedName("quality")
    private String quality;

    @SerializedName("projectionType")
    private String projectionType;

    @SerializedName("lastModified")
    private long lastModified;

    @SerializedName("mimeType")
    private String mimeType;

    @SerializedName("averageBitrate")
    private long averageBitrate;

    @SerializedName("itag")
    private int itag;


    @SerializedName("codecs")
    private String codecs;

    @SerializedName("approxDurationMs")
    private long approxDurationMs;

    /**
     * Primitive fields such as width and height stay 0 when their key is absent from the JSON, and
     * VideoFormats compares that 0 like any other width.
     */
    @SerializedName("width")
    private long width;

    @SerializedName("height")
    private long height;

    @SerializedName("bitrate")
    private long bitrate;


    @SerializedName("audioSampleRate")
    private int audioSampleRate;

    @SerializedName("audioQuality")
    private String audioQuality;

    @SerializedName("audioChannels")
    private int audioChannels;

    @SerializedName("url")
    private String url;


    /**
     * Splits the mime string at each ';' and returns the first segment containing "video",
     * untrimmed. For "video/mp4; codecs=\"avc1.4d401e\"" the segments are "video/mp4" and "
     * codecs=...", so "video/mp4" comes back. Returns null when mimeType is null or empty, or when
     * no segment mentions video, as with "audio/webm; codecs=\"opus\"".
     */
    public String getMimetypeUsable(){
        if(TextUtils.isEmpty(mimeType)){
            return null;
        }

        String[] types = mimeType.split(";");
        if(types != null && types.length > 0){
            for(String type : types){
                if(type.contains("video")){
                    return type;
                }
            }
        }
        return null;
    }

    public long getApproxDurationMs() {
        return approxDurationMs;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    public String getAudioQuality() {
        return audioQuality;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public long getAverageBitrate() {
        return averageBitrate;
    }

    public long getBitrate() {
        return bitrate;
    }

    public String getCodecs() {
        return codecs;
    }

    public String getContentLength() {
        return contentLength;
    }

    public long getHeight() {
        return height;
    }

    public int getItag() {
        return itag;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getProjectionType() {
        return projectionType;
    }

    public String getQuality() {
        return quality;
    }

    public String getUrl() {
        return url;
    }

    public long getWidth() {
        return width;
    }

    /**
     * Only the URL counts, so an entry with a URL but a zero width or no mime type still reports
     * valid.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(url);
    }

    public void setApproxDurationMs(long approxDurationMs) {
        this.approxDurationMs = approxDurationMs;
    }

    public void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }

    public void setAudioQuality(String audioQuality) {
        this.audioQuality = audioQuality;
    }

    public void setAudioSampleRate(int audioSampleRate) {
        this.audioSampleRate = audioSampleRate;
    }

    public void setAverageBitrate(long averageBitrate) {
        this.averageBitrate = averageBitrate;
    }

    public void setBitrate(long bitrate) {
        this.bitrate = bitrate;
    }

    public void setCodecs(String codecs) {
        this.codecs = codecs;
    }

    public void setContentLength(String contentLength) {
        this.contentLength = contentLength;
    }

    public void setHeight(long height) {
        this.height = height;
    }

    public void setItag(int itag) {
        this.itag = itag;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setProjectionType(String projectionType) {
        this.projectionType = projectionType;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setWidth(long width) {
        this.width = width;
    }
}
