/*
 * Computes screen and capture dimensions for mirroring from display metrics, the current
 * orientation, a scale factor and an optional media format. Screen width and height are first
 * ordered to match the orientation. Capture size is then taken from the format when one is given
 * and the controller supports the codec; otherwise it is scaled from the screen size.
 */
package com.obtazo.swiftlink.mirror.entity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;

import app.mirror.MirrorMediaFormat;

import com.obtazo.swiftlink.mirror.core.MirrorController;

public class ScreenCaptureInfo {

    public int dpi;
    public int screenWidth;
    public int screenHeight;
    public boolean isPortrait;
    public int captureWidth;
    public int captureHeight;
    public float capturePercent;
    public MirrorMediaFormat mirrorMediaFormat;

    @SuppressLint("LongLogTag")
    public static ScreenCaptureInfo getScreenCaptureInfo(Context context, DisplayMetrics displayMetrics, float capturePercent, MirrorMediaFormat mirrorMediaFormat) {
        Log.d("send request into getScreenCaptureInfo:", "  "+displayMetrics+"  "+mirrorMediaFormat+" "+capturePercent);
        ScreenCaptureInfo screenCaptureInfo = new ScreenCaptureInfo();
        screenCaptureInfo.dpi = displayMetrics.densityDpi;
        // Only ORIENTATION_PORTRAIT counts as portrait; any other value is treated as landscape.
        screenCaptureInfo.isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // Metrics may report the two sides in either order, so min and max assign them. For 1080
        // by 2340, portrait gives width 1080 and height 2340, while landscape gives 2340 by 1080.
        if (screenCaptureInfo.isPortrait) {
            screenCaptureInfo.screenWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
            screenCaptureInfo.screenHeight = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        } else {
            screenCaptureInfo.screenWidth = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
            screenCaptureInfo.screenHeight = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        }

        screenCaptureInfo.capturePercent = capturePercent;

        // In this branch capturePercent is stored but not applied to the size. In the other branch
        // mirrorMediaFormat stays null.
        if (mirrorMediaFormat != null && MirrorController.getInstance().supportsCodec()) {
            screenCaptureInfo.captureWidth = mirrorMediaFormat.getWidth();
            screenCaptureInfo.captureHeight = mirrorMediaFormat.getHeight();
            screenCaptureInfo.mirrorMediaFormat = mirrorMediaFormat;
        } else {
            // The cast truncates: 1080 times 0.5 gives 540, and 1081 times 0.5 also gives 540.
            screenCaptureInfo.captureWidth = (int) (screenCaptureInfo.screenWidth * capturePercent);
            screenCaptureInfo.captureHeight = (int) (screenCaptureInfo.screenHeight * capturePercent);
        }

        return screenCaptureInfo;
    }

}
