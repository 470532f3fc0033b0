/*
 * Holds one remote media entry mapped by Gson from the serialized names, plus a thumbnail URL and
 * a selection flag set on the client. getDurationDescription turns the duration, counted in
 * milliseconds, into a padded clock string, and isEqual matches the entry against a path.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class RemoteFileInfo {
    static final long ONE_SECOND = 1 * 1000;
    static final  long ONE_MINITE = ONE_SECOND * 60;
    static final long ONE_HOUR = ONE_MINITE * 60;

    public long getDuration() {
        return duration;
    }

    public String getDurationDescription() {
        // Rounds to the nearest whole second before splitting. 3725600 becomes 3726000, which
        // gives 1 h, 2 min, 6 s and the text " 01:02:06 ". 59600 rounds up to 60000 and prints "
        // 01:00 ".
        long rounded = ((duration + ONE_SECOND / 2) / ONE_SECOND) * ONE_SECOND;
        long lHour =  rounded / ONE_HOUR;
        long remindTmp = rounded - lHour*ONE_HOUR;

        long lMiniute =  remindTmp / ONE_MINITE;
        remindTmp = remindTmp - lMiniute*ONE_MINITE;

        long lSeconds = remindTmp / ONE_SECOND + (((remindTmp % ONE_SECOND) > 499) ? 1 : 0);

        String strHour = "";
        if(lHour > 0){
            // Hours appear only when nonzero; minutes and seconds are always padded to at least
            // two digits.
            strHour = strHour + ((lHour > 9) ? "" : "0") + lHour + ":";
        }
        String strMiniute = strHour + ((lMiniute > 9) ? "" : "0") + lMiniute + ":";

        return " " + strMiniute + ((lSeconds > 9) ? "" : "0") + lSeconds + " ";

    }

    public long getLength() {
        return length;
    }

    public String getPath() {
        return path;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * Returns false for a null path, and also when this entry has a non-empty path but zero
     * length; otherwise it is true only on an exact string match.
     */
    public boolean isEqual(String path){
        if(path == null){
            return false;
        }

        if(!TextUtils.isEmpty(this.path) && (this.length == 0)){
            return false;
        }

        if(path.equals(this.path)){
            return true;
        }

        return false;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean isVideoFile() {
        // A mediaType of 2 marks video; the default 0 and any other value count as not video.
        return (mediaType == 2 ? true : false);
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    @SerializedName("duration")
    private long duration = 0;
    @SerializedName("length")
    private long length;
    @SerializedName("path")
    private  String path;
    @SerializedName("mediaType")
    private  int mediaType = 0;
    private String thumbnailUrl;
    private boolean isSelected;

}
