/*
 * Holds playback settings per source type, stored in a private SharedPreferences file and cached
 * with one instance per SourceType. The constructor reads quality, photo duration and play mode
 * under keys prefixed with the type name. Each setter updates its field and writes it back with
 * apply, which is asynchronous. The nested enums store an int Value as their persisted form, map
 * it back through fromValue where present, and give localized labels through toString.
 */
package app.remote;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import com.obtazo.lib.dlna.dms.LocalMediaServer;

public class RenderSettings {
	private static Logger logger = Logger.getLogger("RenderSettings");

	public enum SourceType {
		LocalPhoto,
		LocalVideo,
		LocalAudio,
		MHPhoto,
		MHVideo,
		MHAudio,
		MHSlideShow
	}

	/**
	 * Value is the persisted form. toString returns the localized menu label, so it needs the
	 * application instance.
	 */
	public enum Quality
	{
		Low(0)
		{
			@Override
			public String toString() {
				return MirrorApplication.getInstance().getString(R.string.menu_low_quality);
			}
		},
		Middle(1)
		{
			@Override
			public String toString(){
				return MirrorApplication.getInstance().getString(R.string.menu_middle_quality);
			}},
		High(2)
		{
			@Override
			public String toString() {
				return MirrorApplication.getInstance().getString(R.string.menu_high_quality);
			}
		};

		public final int Value;

		Quality(int value) { Value = value; }

		/**
		 * Maps the stored int back to its constant. The static block fills it after all constants
		 * exist.
		 */
		private final static Map<Integer, Quality> s_map = new HashMap<Integer, Quality>(6);
		static
		{
			for (Quality quality : values()) {
				s_map.put(quality.Value, quality);
			}
		}

		public static Quality fromValue(int serviceValue) {
			Quality value = s_map.get(serviceValue);
			// An unknown stored value, such as 7, falls back to High instead of null.
			return null == value?High:value;
		}
	};

	public enum PlayMode
	{
		NormalPlayback(0) {
			@Override
			public String toString() {
				return MirrorApplication.getInstance().getString(R.string.normal_playback);
			}
		},
		RepeatOnePlayback(1) {
			@Override
			public String toString() {
				return MirrorApplication.getInstance().getString(R.string.repeat_one_playback);
			}
		},
		RandomPlayback(2) {
			@Override
			public String toString() {
				return MirrorApplication.getInstance().getString(R.string.random_playback);
			}
		};

		public final int Value;

		PlayMode(int value) { Value = value; }

		private final static Map<Integer, PlayMode> s_map = new HashMap<Integer, PlayMode>(6);
		static {
			for (PlayMode playMode : values()) {
				s_map.put(playMode.Value, playMode);
			}
		}

		public static PlayMode fromValue(int serviceValue) {
			// Unlike Quality.fromValue, an unknown value here returns null.
			return s_map.get(serviceValue);
		}
	};

	public enum AutoMode
	{
		Auto(0) {
			@Override
			public String toString() {
				return MirrorApplication.getInstance().getString(R.string.auto);
			}
		},
		On(1) {
			@Override
			public String toString() {
				return MirrorApplication.getInstance().getString(R.string.on);
			}
		},
		Off(2) {
			@Override
			public String toString() {
				return MirrorApplication.getInstance().getString(R.string.off);
			}
		};

		public final int Value;

		AutoMode(int value) { Value = value; }

		private final static Map<Integer, AutoMode> s_map = new HashMap<Integer, AutoMode>(6);
		static {
			for (AutoMode mode : values()) {
				s_map.put(mode.Value, mode);
			}
		}
	};

	public enum Resolution {
		//HD, Full HD, 4K
		FourK(0)
		{
			@Override
			public String toString() {
				return MirrorApplication.getInstance().getString(R.string.FOURK);
			}
		},
		FullHD(1)
		{
			@Override
			public String toString() {
				return MirrorApplication.getInstance().getString(R.string.FULLHD);
			}
		},
		HD(2)
		{
			@Override
			public String toString() {
				return MirrorApplication.getInstance().getString(R.string.HD);
			}
		};

		public final int Value;

		Resolution(int value) {
			Value = value;
		}

		private final static Map<Integer, Resolution> s_map = new HashMap<Integer, Resolution>(6);
		static {
			for (Resolution quality : values()) {
				s_map.put(quality.Value, quality);
			}
		}
	}

	/**
	 * Raw map keyed by SourceType. Instances live as long as the process, so preferences are read
	 * once per type.
	 */
	private static HashMap settingsCache = new HashMap<SourceType, RenderSettings>(6);

	/**
	 * Creates and caches on first use. Later calls for the same type return the same object, so
	 * setter changes are seen by every caller.
	 */
	public static RenderSettings getInstance(SourceType type)
	{
		if (settingsCache.containsKey(type)) {
			return (RenderSettings)settingsCache.get(type);
		}
		else {
			RenderSettings settings = new RenderSettings(type);
			settingsCache.put(type, settings);
			return settings;
		}
	}

	private SourceType type;
	private String prefKey;
	private Quality quality;
	private int photoDuration;
	private PlayMode playMode;
	private AutoMode autoMode;
	private Resolution resolution;

	public RenderSettings(SourceType sourceType)
	{
		type = sourceType;
		// The type name prefixes every key, for example LocalPhoto_quality and
		// LocalPhoto_photo_duration.
		prefKey = sourceType.name();

		SharedPreferences preferences = MirrorApplication.getInstance().getSharedPreferences("settings.perf", Context.MODE_PRIVATE);

		// When no value is stored, quality defaults to Middle (1) and the photo duration to 3
		// seconds.
		quality = Quality.fromValue(preferences.getInt(prefKey + "_quality", Quality.Middle.Value));
		photoDuration = preferences.getInt(prefKey + "_photo_duration", 3);
		playMode = PlayMode.fromValue(preferences.getInt(prefKey + "_play_mode", PlayMode.NormalPlayback.Value));

		if (type == SourceType.LocalPhoto) {
			// The LocalPhoto quality is mirrored into the static LocalMediaServer.sQuality, both
			// here and in setQuality.
			LocalMediaServer.sQuality = quality.Value;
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

	public AutoMode getAutoMode() {

		// MHPhoto forces On before the field is returned.
		if (type == SourceType.MHPhoto) {
			autoMode = AutoMode.On;
		}

		return autoMode;
	}

	/**
	 * The value is in seconds; ImageRemoteView multiplies it by 1000 for its timer.
	 */
	public void setPhotoDuration(int second) {
		photoDuration = second;

		SharedPreferences preferences = MirrorApplication.getInstance().getSharedPreferences("settings.perf", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(prefKey + "_photo_duration", photoDuration);
		editor.apply();
	}

	public void setPlayMode(PlayMode mode) {
		playMode = mode;

		SharedPreferences preferences = MirrorApplication.getInstance().getSharedPreferences("settings.perf", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(prefKey + "_play_mode", playMode.Value);
		editor.apply();
	}

	public void setQuality(Quality quality) {
		this.quality = quality;

		SharedPreferences preferences = MirrorApplication.getInstance().getSharedPreferences("settings.perf", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Persisted before the LocalPhoto value is mirrored.
		editor.putInt(prefKey + "_quality", this.quality.Value);
		editor.apply();

		if (type == SourceType.LocalPhoto) {
			LocalMediaServer.sQuality = this.quality.Value;
		}
	}

}
