/*
 * Describes one video encoding setup (size, frame rate, bitrate) for a mirror quality. Two static
 * tables, primary and secondary, map each quality to its format. register fills one table and find
 * reads it back. A quality that was never registered makes find return null, and a null quality
 * throws from the Hashtable in either method.
 */
package app.mirror.session;

import com.obtazo.swiftlink.mirror.core.MirrorQuality;

import java.util.Dictionary;
import java.util.Hashtable;

public class MirrorMediaFormat {
    int width;
    int height;
    int frameRate;
    int bitrate;
    MirrorQuality quality;

    /**
     * Shared by every caller in the process and keyed by quality, so each quality holds at most
     * one format per table.
     */
    static Dictionary<MirrorQuality, MirrorMediaFormat> primaryFormats = new Hashtable<>();
    static Dictionary<MirrorQuality, MirrorMediaFormat> secondaryFormats = new Hashtable<>();

    public MirrorMediaFormat(int width, int height, int fps, int bitrate, MirrorQuality quality) {
        this.width = width;
        this.height = height;
        this.frameRate = fps;
        this.bitrate = bitrate;
        this.quality = quality;
    }

    public static void register(MirrorQuality quality, MirrorMediaFormat format, boolean secondary) {
        // A null format is ignored, so an earlier registration for that quality stays in place.
        if (format == null) {
            return;
        }

        // Registering the same quality again replaces its format in the chosen table only; the
        // other table is untouched.
        if (!secondary) {
            primaryFormats.remove(quality);
            primaryFormats.put(quality, format);
        } else {
            secondaryFormats.remove(quality);
            secondaryFormats.put(quality, format);
        }
    }

    public static MirrorMediaFormat find(MirrorQuality quality, boolean secondary) {
        if (!secondary) {
            return primaryFormats.get(quality);
        } else {
            return secondaryFormats.get(quality);
        }
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getFrameRate() {
        // A stored frame rate of zero reads as 24. For example, new MirrorMediaFormat(1280, 720,
        // 0, bitrate, quality) reports 24 fps, while toString still prints 0.
        return (frameRate == 0) ? 24 : frameRate;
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
