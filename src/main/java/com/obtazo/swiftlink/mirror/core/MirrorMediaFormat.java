/*
 * Describes one mirroring video format (width, height, frame rate, bit rate, quality) and keeps
 * two static registries of such formats keyed by quality, one for portrait and one for landscape.
 * AddFormat fills a registry and GetFormat reads it back, so a format must be added before it can
 * be looked up; until then GetFormat returns null. Both registries are Hashtables, which reject
 * null keys, so a null quality makes either method throw NullPointerException.
 */
package com.obtazo.swiftlink.mirror.core;

import java.util.Dictionary;
import java.util.Hashtable;

public class MirrorMediaFormat {
    static Dictionary<MirrorQuality, MirrorMediaFormat> mirrorMediaFormats = new java.util.Hashtable<MirrorQuality, MirrorMediaFormat>();
    static Dictionary<MirrorQuality, MirrorMediaFormat> landScapeMirrorMediaFormats = new java.util.Hashtable<MirrorQuality, MirrorMediaFormat>();
    int mWidth;
    int mHeight;
    int mFrameRate;
    int mBirate;
    MirrorQuality mirrorQuality;

    public MirrorMediaFormat(int width, int height, int frameRate, int birate, MirrorQuality mirrorQuality) {
        this.mWidth = width;
        this.mHeight = height;
        this.mFrameRate = frameRate;
        this.mBirate = birate;
        this.mirrorQuality = mirrorQuality;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getFrameRate() {

        // A stored frame rate of 0 is treated as unset and reads as 24, though toString still
        // prints the raw 0.
        return mFrameRate == 0 ? 24 : mFrameRate;
    }

    public int getBirate() {
        return mBirate;
    }

    /**
     * A null format is ignored, leaving any earlier entry for that quality in place; otherwise the
     * new format replaces it in the chosen registry.
     */
    public static void AddFormat(MirrorQuality mirrorQuality, MirrorMediaFormat mirrorMediaFormat, boolean isLandscapeDirection) {
        if (mirrorMediaFormat == null)
            return;

        if (!isLandscapeDirection) {
            mirrorMediaFormats.remove(mirrorQuality);
            mirrorMediaFormats.put(mirrorQuality, mirrorMediaFormat);
        } else {
            landScapeMirrorMediaFormats.remove(mirrorQuality);
            landScapeMirrorMediaFormats.put(mirrorQuality, mirrorMediaFormat);
        }
    }

    public static MirrorMediaFormat GetFormat(MirrorQuality mirrorQuality, boolean isLandscapeDirection) {
        if (isLandscapeDirection)
            return landScapeMirrorMediaFormats.get(mirrorQuality);
        else
            return mirrorMediaFormats.get(mirrorQuality);
    }

    @Override
    public String toString() {
        return "MirrorMediaFormat{" +
                "mWidth=" + mWidth +
                ", mHeight=" + mHeight +
                ", mFrameRate=" + mFrameRate +
                ", mBirate=" + mBirate +
                ", mirrorQuality=" + mirrorQuality +
                '}';
    }
}
