/*
 * Builds a frame-size feedback message and serializes it to JSON with Gson.
 */
package com.obtazo.swiftlink.mirror.tv.util;

import com.google.gson.Gson;

public class FeedbackInfo {

    public int Type;
    public FrameInfo FrameInfo;
    /**
     * Type is fixed at 1 here. Gson uses the public field names Type and FrameInfo as the JSON
     * keys.
     */
    public static FeedbackInfo CreateFrameInfo(int width, int height){
        FeedbackInfo ret = new FeedbackInfo();
        ret.Type = 1;
        ret.FrameInfo = new FrameInfo(width,height);
        return ret;
    }
    public static String CreateFrameInfoAsJson(int width, int height){
        FeedbackInfo fmi = FeedbackInfo.CreateFrameInfo(width, height);
        Gson converter = new Gson();
        return converter.toJson(fmi);
    }



}
