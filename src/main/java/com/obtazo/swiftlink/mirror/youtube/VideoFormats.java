/*
 * Wraps the "formats" JSON array and picks one video entry from it, the one with the smallest
 * width.
 */
package com.obtazo.swiftlink.mirror.youtube;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class VideoFormats implements Serializable {

    /**
     * Starts as an empty list, but setFormats can leave it null, a case getSuitable checks first.
     */
    @SerializedName("formats")
    private ArrayList<VideoFormat> formats = new ArrayList<>();

    /**
     * Compares only entries whose whole mime string contains "video", and the strict > keeps the
     * earlier of two equal widths: for widths 1280, 640, 640 the first 640 entry wins. Returns
     * null for a null or empty list or when no entry is video. An entry with no width counts as 0
     * and so wins.
     */
    public VideoFormat getSuitable(){
        if(formats == null || formats.size() == 0){
            return null;
        }

        // picks the video format with the smallest width
        VideoFormat suit = null;
        for(VideoFormat format : formats){
            if(format.getMimeType() != null && format.getMimeType().contains("video")){
                if(suit == null){
                    suit = format;
                }else{
                    if(suit.getWidth() > format.getWidth()){
                        suit = format;
                    }
                }
            }
        }

        return suit;
    }

    public ArrayList<VideoFormat> getFormats() {
        return formats;
    }

    public void setFormats(ArrayList<VideoFormat> formats) {
        this.formats = formats;
    }
}
