/*
 * Holds one encoder setting: size, frame rate, bitrate and quality. Two static Hashtables map a
 * quality to its last cached format, one for landscape and one for portrait. cacheFormat files a
 * format by its own width and height. getCachedFormat looks up by the caller's orientation flag
 * and returns null when nothing is stored for that quality.
 */
package app.mirror;

import java.util.Dictionary;
import java.util.Hashtable;

public class MirrorMediaFormat {
    static Dictionary portraitFormats = new Hashtable();
    static Dictionary landscapeFormats = new Hashtable();
    int width;
    int height;
    int frameRate;
    int bitrate;
    MirrorQuality quality;

    public MirrorMediaFormat(int width, int height, int frameRate, int bitrate,
                             MirrorQuality quality) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
        this.quality = quality;
    }

    public static void cacheFormat(MirrorQuality mirrorQuality, MirrorMediaFormat mirrorMediaFormat) {
        // A null format is ignored, so the cache never holds null. A null quality key would still
        // make Hashtable throw NullPointerException.
        if (mirrorMediaFormat == null) {
            return;
        }
        // Only width greater than height counts as landscape, so a square format goes to the
        // portrait table. Caching the same quality again replaces the earlier entry.
        if (mirrorMediaFormat.getWidth() > mirrorMediaFormat.getHeight()) {
            landscapeFormats.remove(mirrorQuality);
            landscapeFormats.put(mirrorQuality, mirrorMediaFormat);
        } else {
            portraitFormats.remove(mirrorQuality);
            portraitFormats.put(mirrorQuality, mirrorMediaFormat);
        }
    }
    public static MirrorMediaFormat getCachedFormat(MirrorQuality mirrorQuality, boolean isLandscape) {
         MirrorMediaFormat mirrorMediaFormat = null;
        if(isLandscape) {
            mirrorMediaFormat = (MirrorMediaFormat) MirrorMediaFormat.landscapeFormats.get(mirrorQuality);
        }else {
            mirrorMediaFormat = (MirrorMediaFormat) MirrorMediaFormat.portraitFormats.get(mirrorQuality);
        }
        return mirrorMediaFormat;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getFrameRate() {

        // A stored rate of 0 reads back as 24, while toString still prints the raw 0.
        if(frameRate==0){
            return 24;
        }
        return frameRate;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public String toString() {
        return "MirrorMediaFormat{" +
                "mWidth=" + width +
                ", mHeight=" + height +
                ", mFrameRate=" + frameRate +
                ", mBirate=" + bitrate +
                ", mirrorQuality=" + quality +
                '}';
    }
}
