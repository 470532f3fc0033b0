/*
 * Keeps render preferences for each SettingType, with one cached instance per type returned by
 * get(). They are stored in the "settings.perf" SharedPreferences file under keys prefixed with
 * the type's name, e.g. "LocalAudio_play_mode". The constructor reads quality, photo duration and
 * play mode, and each setter updates its field and writes its key with apply(). Each nested enum
 * pairs its constants with a stored int Value and a localized toString, and fromInt maps a stored
 * int back through a static map. For LocalPhoto, quality is also copied into
 * LocalMediaServer.jpegQuality on load and on each change.
 */
package com.obtazo.swiftlink.mirror.ui.tvplay;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import app.media.server.LocalMediaServer;

public class RenderSettings {

    private static Logger logger = Logger.getLogger("RenderSettings");

    private static HashMap<SettingType, RenderSettings> settingsCache = new HashMap<SettingType, RenderSettings>(6);

    /**
     * The first call for a type reads preferences. Later calls return the same object, so a
     * setter's change is seen by every view that asks for that type.
     */
    public static RenderSettings get(SettingType settingType) {
        RenderSettings setting;
        if (settingsCache.containsKey(settingType)) {
            setting = settingsCache.get(settingType);
        } else {
            setting = new RenderSettings(settingType);
            settingsCache.put(settingType, setting);
        }

        return setting;
    }

    public enum Resolution {
        FourK(0) {
            @Override
            public String toString() {
                // Localized text comes from the application instance, so toString needs it to
                // exist.
                return MirrorApplication.getInstance().getString(R.string.mars_resolution_4k);
            }
        },
        FullHD(1) {
            @Override
            public String toString() {
                return MirrorApplication.getInstance().getString(R.string.mars_resolution_FullHD);
            }
        },
        HD(2) {
            @Override
            public String toString() {
                return MirrorApplication.getInstance().getString(R.string.mars_resolution_HD);
            }
        };

        private static final Map<Integer, Resolution> s_map = new HashMap<Integer, RenderSettings.Resolution>(6);

        static {
            for (Resolution resolution : Resolution.values()) {
                s_map.put(resolution.Value, resolution);
            }
        }

        public final int Value;

        Resolution(int value) {
            this.Value = value;
        }

        public static Resolution fromInt(int value) {
            // An unknown value returns null.
            return s_map.get(value);
        }
    }

    public enum Quality {
        Low(0) {
            @Override
            public String toString() {
                return MirrorApplication.getInstance().getString(R.string.mars_quality_low);
            }
        },
        Middle(1) {
            @Override
            public String toString() {
                return MirrorApplication.getInstance().getString(R.string.mars_quality_middle);
            }
        },
        High(2) {
            @Override
            public String toString() {
                return MirrorApplication.getInstance().getString(R.string.mars_quality_high);
            }
        };

        private static final Map<Integer, Quality> s_map = new HashMap<Integer, RenderSettings.Quality>(6);

        static {
            for (Quality quality : Quality.values()) {
                s_map.put(quality.Value, quality);
            }
        }

        public final int Value;

        Quality(int value) {
            this.Value = value;
        }

        public static Quality fromInt(int value) {
            Quality res = s_map.get(value);
            // Unknown values fall back to High, e.g. fromInt(5) gives High, unlike the other
            // enums' fromInt, which return null.
            if (res == null) {
                return High;
            }
            return res;
        }
    }

    public enum Transcoding {
        Auto(0) {
            @Override
            public String toString() {
                return MirrorApplication.getInstance().getString(R.string.mars_transcoding_auto);
            }
        },
        On(1) {
            @Override
            public String toString() {
                return MirrorApplication.getInstance().getString(R.string.mars_transcoding_on);
            }
        },
        Off(2) {
            @Override
            public String toString() {
                return MirrorApplication.getInstance().getString(R.string.mars_transcoding_off);
            }
        };

        private static final Map<Integer, Transcoding> s_map = new HashMap<Integer, RenderSettings.Transcoding>(6);

        static {
            for (Transcoding format : Transcoding.values()) {
                s_map.put(format.Value, format);
            }
        }

        public final int Value;

        Transcoding(int value) {
            this.Value = value;
        }

        public static Transcoding fromInt(int value) {
            return s_map.get(value);
        }
    }

    public enum PlayMode {
        NormalPlayback(0) {
            @Override
            public String toString() {
                return MirrorApplication.getInstance().getString(R.string.dlna_remote_mode_normal_playback);
            }
        },
        RepeatOnePlayback(1) {
            @Override
            public String toString() {
                return MirrorApplication.getInstance().getString(R.string.dlna_remote_mode_repeat_one_playback);
            }
        },
        RandomPlayback(2) {
            @Override
            public String toString() {
                return MirrorApplication.getInstance().getString(R.string.dlna_remote_mode_random_playback);
            }
        };

        private static final Map<Integer, PlayMode> s_map =
                new HashMap<Integer, RenderSettings.PlayMode>(6);

        static {
            for (PlayMode mode : PlayMode.values()) {
                s_map.put(mode.Value, mode);
            }
        }

        public final int Value;

        PlayMode(int value) {
            this.Value = value;
        }

        public static PlayMode fromInt(int value) {
            // An unknown stored value returns null.
            return s_map.get(value);
        }
    }

    public enum SettingType {
        LocalPhoto,
        LocalVideo,
        LocalAudio,
        MHPhoto,
        MHVideo,
        MHAudio,
        MHSlideShow
    }

    private String typeName;
    private Transcoding transcoding;
    private Resolution resolution;
    private Quality quality = Quality.High;
    private SettingType settingType;
    private int photoDuration = 3;
    private PlayMode playMode;

    public RenderSettings(SettingType settingType) {
        this.settingType = settingType;
        this.typeName = settingType.name();

        SharedPreferences sp = MirrorApplication.getInstance().getSharedPreferences("settings.perf", Context.MODE_PRIVATE);

        // Defaults when nothing is stored: Middle quality, 3 seconds per photo, normal playback.
        quality = Quality.fromInt(sp.getInt(this.typeName + "_quality", Quality.Middle.Value));
        photoDuration = sp.getInt(this.typeName + "_photo_duration", 3);
        playMode = PlayMode.fromInt(sp.getInt(this.typeName + "_play_mode", PlayMode.NormalPlayback.Value));

        if (this.settingType == SettingType.LocalPhoto) {
            // Copies the 0 to 2 quality value into the local media server for photos.
            LocalMediaServer.jpegQuality = quality.Value;
        }
    }

    public Transcoding getTranscoding() {
        // MHPhoto always reports transcoding On; other types return the field unchanged.
        if (settingType == SettingType.MHPhoto) {
            transcoding = Transcoding.On;
        }
        return transcoding;
    }

    /**
     * The duration is in seconds; ImageRemoteView multiplies it by 1000 for its timer.
     */
    public void setPhotoDuration(int photoDuration) {
        this.photoDuration = photoDuration;

        SharedPreferences sp = MirrorApplication.getInstance().getSharedPreferences("settings.perf", Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(this.typeName + "_photo_duration", this.photoDuration);
        // apply() updates the preferences in memory at once and writes them to disk in the
        // background.
        edit.apply();
    }

    public void setPlayMode(PlayMode playMode) {
        this.playMode = playMode;

        SharedPreferences sp = MirrorApplication.getInstance().getSharedPreferences("settings.perf", Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = sp.edit();
        // Stores the int Value, which the constructor turns back into an enum with
        // PlayMode.fromInt.
        edit.putInt(typeName + "_play_mode", this.playMode.Value);
        edit.apply();
    }

    public void setQuality(Quality quality) {
        this.quality = quality;

        SharedPreferences sp = MirrorApplication.getInstance().getSharedPreferences("settings.perf", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(this.typeName + "_quality", this.quality.Value);
        edit.apply();

        if (this.settingType == SettingType.LocalPhoto) {
            LocalMediaServer.jpegQuality = this.quality.Value;
        }
    }

    public int getPhotoDuration() {
        return photoDuration;
    }

    public PlayMode getPlayMode() {
        return playMode;
    }

    public Quality getQuality() {
        return quality;
    }

    public Resolution getResolution() {
        return resolution;
    }
}
