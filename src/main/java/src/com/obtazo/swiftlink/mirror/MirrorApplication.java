/*
 * Serves as the process-wide Application object: it holds a static instance, a preference store
 * and an optional JSON config string, and exposes getters and setters over many preference keys
 * for purchases, mirroring settings, first-use flags and device history. onCreate sets the
 * instance, creates the store, fixes the session id, reads the config from a test file and records
 * the first launch. init, which onCreate does not call, sets up logging, starts the managers and
 * begins tracking the resumed activity. Config-based getters parse configJson again on each call,
 * so they see only what loadTestData read. Paired and searched devices are kept as JSON arrays in
 * preferences and rewritten on each change, and digital-album settings as a semicolon-joined
 * string.
 */
package com.obtazo.swiftlink.mirror;

import app.config.AppUtil;
import app.config.ComponentInitializer;
import app.config.DataCodec;
import app.config.DeviceInfoUtil;
import app.config.JsonUtil;
import app.config.MessageDialogHelper;
import app.config.NetworkManager;
import app.config.PreferenceStore;
import config.WebsiteDefaults;

import purchase.PurchaseManager;

import report.EventReporter;

import sdk.MirrorCallback;

import logging.AnalyticsManager;
import logging.LogManager;

import statistics.StatisticsManager;

import settings.ConfigManager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.c_2;

import com.obtazo.swiftlink.mirror.Account.AccountManager;
import com.obtazo.swiftlink.mirror.core.CoreManager;
import com.obtazo.swiftlink.mirror.deviceService.DeviceServiceManager;
import com.obtazo.swiftlink.mirror.digitalgallery.DigitalAlbumCovers;
import com.obtazo.swiftlink.mirror.digitalgallery.DigitalAlbumSettings;
import com.obtazo.swiftlink.mirror.digitalgallery.FileTransferManager;
import com.obtazo.swiftlink.mirror.entity.DeviceHistoryInfo;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceStatusTypes;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.fileTransfer.FileTransferService;
import com.obtazo.swiftlink.mirror.pay.PaymentManager;
import com.obtazo.swiftlink.mirror.service.model.EventFirstLaunch;
import com.obtazo.swiftlink.mirror.tv.mirror.TvMirrorManager;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogUtil;
import com.obtazo.swiftlink.mirror.videosites.MediaWebsiteConfig;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import state.MirrorState;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import service.ServiceRegistry;
import service.UuidGenerator;

public class MirrorApplication extends Application {

	/**
	 * Set at the start of onCreate, so getInstance returns null until the framework has run
	 * onCreate.
	 */
	private static MirrorApplication instance;

	final String TAG = "MirrorApplication";
	/**
	 * Replaced by initLogging once LogManager has registered this class, so anything logged before
	 * init goes through the logger obtained here.
	 */
	private Logger logger = Logger.getLogger("MirrorApplication");
	private PreferenceStore prefs;

	/**
	 * Only changed through setReady; nothing in this class sets it on its own.
	 */
	private boolean ready = false;
	/**
	 * Cached ids: each is derived on first request and kept for the life of the process, except
	 * that stableUuid may be replaced by the config's deviceId on any call to getInstallId.
	 */
	private String sessionUuid;
	private String stableUuid;
	private String deviceUuid;

	/**
	 * Keys looked up in the map parsed from configJson, not preference keys.
	 */
	private String timeZoneKey = "timeZone";
	private String debugModeKey = "debugMode";
	private String deviceIdKey = "deviceId";
	private String userTypeKey = "userType";
	private String countryKey = "country";

	private String checkTimeKey = "checkTime";
	/**
	 * Default interval between entitlement checks, in minutes: 12 * 60 = 720. It is used when
	 * configJson is empty or lacks checkTime, and when checkTime does not parse.
	 */
	private long rightCheckIntervalMinutes = 12 * 60; // 12 hours

	/**
	 * Registered from outside through setSdkHelper; this class only stores and returns it.
	 */
	private MirrorCallback sdkHelper;
	/**
	 * Set to true by checkFirstLaunch only in the process that first finds the launch flag unset;
	 * never reset afterwards.
	 */
	private boolean firstLaunch;

	public final int unsetValue = -1;
	public final int modeOne = 1;
	public final int modeTwo = 2;
	public final int modeFour = 4;

	/**
	 * Raw JSON text read by loadTestData. It stays null when no test file was read, and then every
	 * config-based getter returns its default.
	 */
	private String configJson;

	public final float aspectRatio = 7.5f;

	/**
	 * Defaults for encoder preferences: getEncodeMaxWidth and getEncodeMaxHeight fall back to
	 * 1920, and getFrameInterval falls back to 2.
	 */
	public final int defaultFrameRate = 24;
	public final int minValue = 0;
	public final int defaultEncodeWidth = 1920;
	public final int defaultEncodeHeight = 1920;
	public final int defaultFrameInterval = 2;

	/**
	 * When true, isMirroring reports mirroring even if the TV mirror manager's state is not
	 * Mirroring.
	 */
	public boolean mirroringOverride = false;

	public boolean forcedFlag = false;

	/**
	 * Reads the locale from the application resources' configuration (the first entry of the
	 * locale list on API 24 and later) and requires both language and country to match. So fa with
	 * IR gives true, while fa with AF gives false. Any exception is logged and yields false.
	 */
	public boolean isInIran() {
		try {
			Context context = getApplicationContext();

			Locale locale;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				locale = context.getResources().getConfiguration().locale;
			} else {
				locale = context.getResources().getConfiguration().getLocales().get(0);
			}
			String language = locale.getLanguage();
			String country = locale.getCountry();
			return "fa".equals(language) && "IR".equals(country);

		} catch (Exception e) {
			logger.error("isInRussia:" + e.toString());
		}
		return false;
	}

	/**
	 * Same resource-locale lookup as isInIran, matched against ru and RU. A Russian-language
	 * locale for another country, such as ru with KZ, returns false.
	 */
	public boolean isInRussia() {
		try {
			Context context = getApplicationContext();

			Locale locale;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				locale = context.getResources().getConfiguration().locale;
			} else {
				locale = context.getResources().getConfiguration().getLocales().get(0);
			}
			String language = locale.getLanguage();
			String country = locale.getCountry();
			return "ru".equals(language) && "RU".equals(country);

		} catch (Exception e) {
			logger.error("isInRussia:" + e.toString());
		}
		return false;
	}

	/**
	 * Installs an empty VM policy, which replaces any VM-level checks set earlier; on API levels
	 * below 24 it does nothing.
	 */
	private void enableVmStrictMode() {
		// VM strict mode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		}
	}

	/**
	 * Builds a name-based UUID from DeviceInfoUtil's prefix and suffix joined by an underscore,
	 * and caches it on the first call, so the same device inputs always give the same id. When the
	 * config holds a deviceId, that value overwrites the cached one on every call. The override
	 * then stays in the field. needsMirrorPermission and isNotDefaultUuid both depend on this
	 * value.
	 */
	public String getInstallId() {
		if (stableUuid == null) {
			String prefix = DeviceInfoUtil.getIdPrefix(getApplicationContext());
			String seed = prefix + "_" + DeviceInfoUtil.getIdSuffix(getApplicationContext());
			stableUuid = UUID.nameUUIDFromBytes(DeviceInfoUtil.toIdBytes(seed)).toString();
		}

		// Priority the UUID in configuration file.
		if (getCustomUuid() != null) {
			stableUuid = getCustomUuid();
		}

		return stableUuid;
	}

	/**
	 * Alias of getDeviceUuid; unlike getInstallId, it is never overridden by config.
	 */
	public String getDeviceId() {
		return getDeviceUuid();
	}

	/**
	 * Derived the same way as getInstallId but from UuidGenerator's prefix and suffix, so it need
	 * not equal the install id. Computed once and cached.
	 */
	public String getDeviceUuid() {
		if (deviceUuid == null) {
			String prefix = UuidGenerator.getIdPrefix(getApplicationContext());
			String seed = prefix + "_" + UuidGenerator.getIdSuffix(getApplicationContext());
			deviceUuid = UUID.nameUUIDFromBytes(UuidGenerator.toIdBytes(seed)).toString();
		}
		return deviceUuid;
	}
	/**
	 * Appends the current time in milliseconds to the device seed before hashing, so each process
	 * start yields a new UUID. The first value is cached and reused until the process ends.
	 */
	public String getSessionUuid() {
		if (sessionUuid == null) {
			String prefix = DeviceInfoUtil.getIdPrefix(getApplicationContext());
			String seed = prefix + "_" + DeviceInfoUtil.getIdSuffix(getApplicationContext()) + "_" + System.currentTimeMillis();
			sessionUuid = UUID.nameUUIDFromBytes(DeviceInfoUtil.toIdBytes(seed)).toString();
		}
		return sessionUuid;
	}

	public static MirrorApplication getInstance() {
		return instance;
	}

	/**
	 * Order matters here: the instance must be set before other code calls getInstance, and prefs
	 * must exist before checkFirstLaunch reads and writes the launch flag.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		prefs = new PreferenceStore(this, "pref_file_application", Context.MODE_PRIVATE);
		// Forces the session id to be generated now, so its embedded timestamp is the process
		// start time rather than the time of some later first request.
		sessionUuid = getSessionUuid();

		// Loads configJson before any later startup code can reach the config-based getters, such
		// as getInstallId's deviceId override.
		loadTestData();
		checkFirstLaunch();
	}

	/**
	 * With an activity, shows a dialog through DialogUtil titled with the app name; without one,
	 * falls back to MessageDialogHelper's own message display.
	 */
	private void showMessage(String message, c_2 activity) {

		if (activity != null) {
			DialogUtil.showDialog(getInstance().getAppName(), message, activity.P0());
		} else {
			MessageDialogHelper.getInstance().showMessage(message);
		}
	}
	/**
	 * Written from the lifecycle callback registered in init and readable from any thread;
	 * volatile makes the latest resumed activity visible across threads. It stays null until init
	 * has registered the callback and an activity has resumed.
	 */
	private volatile Activity currentActivity;
	public Activity getCurrentActivity() {
		return currentActivity;
	}

	/**
	 * Becomes true once setMirroredFlag has run; nothing in this class resets it.
	 */
	private boolean isMirrored() {
		return prefs.getBoolean("PREF_KEY_IS_MIRRORED", false);
	}



	/**
	 * Accepts only the values 1 and 2 from the config's userType entry. A missing config or key,
	 * any other number, or text that is not a number gives -1. A null value also gives -1, because
	 * Integer.valueOf rejects it with NumberFormatException.
	 */
	private int getUserType() {
		int result = -1;

		if (!TextUtils.isEmpty(configJson)) {
			Map<String, String> mapResult = JsonUtil.toMap(configJson);
			if (mapResult.containsKey(userTypeKey)) {
				String strType = mapResult.get(userTypeKey);
				try {
					int type = Integer.valueOf(strType);
					if (type == 1 || type == 2) {
						return type;
					}
				} catch (NumberFormatException e) {
					logger.info("illegal type data ! " + strType + "   message:" + e.toString());
				}
			}
		}

		return result;
	}
	/**
	 * Per-media denial counters, incremented by the matching increase methods.
	 */
	private int getDenyImageCount() {
		return prefs.getInt("deny_image_permission_count", 0);
	}

	private int getDenyAudioCount() {
		return prefs.getInt("deny_audio_permission_count", 0);
	}

	private int getDenyVideoCount() {
		return prefs.getInt("deny_video_permission_count", 0);
	}

	/**
	 * Generic per-permission counter stored under deny_count_ followed by the permission string,
	 * separate from the three media counters above.
	 */
	private int getDenyCount(String permission) {
		String denyCountKey = "deny_count_" + permission;

		return prefs.getInt(denyCountKey, 0);
	}

	public void increaseDenyAudioCount() {
		int count = getDenyAudioCount() + 1;
		prefs.putInt("deny_audio_permission_count", count);
	}

	public void increaseDenyImageCount() {
		int count = getDenyImageCount() + 1;
		prefs.putInt("deny_image_permission_count", count);
	}

	public void increaseDenyVideoCount() {
		int count = getDenyVideoCount() + 1;
		prefs.putInt("deny_video_permission_count", count);
	}

	/**
	 * Logs the stored denial count but returns true for every permission and every count.
	 */
	public boolean canShowPermissionDialog(String permission) {
		int count = getDenyCount(permission);

		Log.d(TAG, "canShowPermissionDialog(" + permission + ") ; Count: " + count);
		return true;
	}

	/**
	 * Walks the arrays from the last index down and increments the counter of each entry whose
	 * grant result is PERMISSION_DENIED. Both arrays are read at the same index, so grantResults
	 * must be at least as long as permissions. Granted entries, a null array or an empty array
	 * change nothing.
	 */
	public void handlePermissionResults(String[] permissions, int[] grantResults) {
		if (permissions != null && permissions.length > 0) {
			for (int i = permissions.length - 1; i >= 0; --i) {
				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
					increaseDenyCount(permissions[i]);
				}
			}
		}
	}

	/**
	 * Unsynchronized read-modify-write on the preference: the new value is the stored count plus
	 * one, starting from 0.
	 */
	public void increaseDenyCount(String permission) {
		int count = getDenyCount(permission);
		String denyCountKey = "deny_count_" + permission;
		int newCount = count + 1;

		prefs.putInt(denyCountKey, newCount);
	}

	/**
	 * Splits devices by the last character of the install id. Ids ending in 2, 3, 5 or 6 return
	 * the stored mirrored flag, which is false until setMirroredFlag runs. Every other ending,
	 * such as 0 or a, returns true.
	 */
	public boolean needsMirrorPermission() {
		String installId = getInstallId();
		if (installId.endsWith("2")
			|| installId.endsWith("3")
			|| installId.endsWith("5")
			|| installId.endsWith("6")) {
			return isMirrored();
		} else {
			return true;
		}
	}

	// Checks whether the target's client type and version support the feature; shows a message when they do not.
	public Pair<Boolean, Boolean> checkFeatureSupport(int feature, TargetInfo targetInfo, c_2 activity) {
		// The first element of the result says whether the feature may proceed. The second is
		// false on each path where this method itself calls showMessage, and true otherwise.
		// Feature 3 is checked here only for non-TV targets. An AppleTV target fails only when
		// compareVersion of the fixed threshold against its version is negative; otherwise it
		// falls through to the final (true, true). Android, iOS, PC, MAC and SamsungTV targets are
		// always rejected with a message, and any other type is rejected without one.
		if (feature == 3 && targetInfo.getClientType() != ScreenMirrorProto.ClientType.TV) {
			if (targetInfo.getClientType() == ScreenMirrorProto.ClientType.AppleTV) {
				if (AppUtil.compareVersion("2.0.28", targetInfo.getVersion()) < 0) {
					String platformName = getString(2131886110);
					// The message text comes from a string resource whose [PLATFORM_NAME]
					// placeholder is replaced with another resource's text; every rejecting branch
					// below follows the same pattern.
					showMessage(getString(2131886088).replace("[PLATFORM_NAME]", platformName), activity);
					return new Pair<>(Boolean.FALSE, Boolean.FALSE);
				}
			} else if (targetInfo.getClientType() == ScreenMirrorProto.ClientType.Android
					|| targetInfo.getClientType() == ScreenMirrorProto.ClientType.iOS) {
				String platformName = getString(2131886108);
				showMessage(getString(2131886455).replace("[PLATFORM_NAME]", platformName), activity);
				return new Pair<>(Boolean.FALSE, Boolean.FALSE);
			} else if (targetInfo.getClientType() == ScreenMirrorProto.ClientType.PC
					|| targetInfo.getClientType() == ScreenMirrorProto.ClientType.MAC) {
				String platformName = getString(2131886107);
				showMessage(getString(2131886455).replace("[PLATFORM_NAME]", platformName), activity);
				return new Pair<>(Boolean.FALSE, Boolean.FALSE);
			} else if (targetInfo.getClientType() == ScreenMirrorProto.ClientType.SamsungTV) {
				String platformName = getString(2131886109);
				showMessage(getString(2131886455).replace("[PLATFORM_NAME]", platformName), activity);
				return new Pair<>(Boolean.FALSE, Boolean.FALSE);
			} else {
				return new Pair<>(Boolean.FALSE, Boolean.TRUE);
			}
		}

		// Feature 2 skips PC and MAC targets entirely, so they reach the final (true, true). TV,
		// AppleTV, iOS and Android each compare a type-specific threshold with the target version.
		// SamsungTV always fails, and any other type falls through to (true, true).
		if (feature == 2 && targetInfo.getClientType() != ScreenMirrorProto.ClientType.MAC
				&& targetInfo.getClientType() != ScreenMirrorProto.ClientType.PC) {
			if (targetInfo.getClientType() == ScreenMirrorProto.ClientType.TV) {
				if (AppUtil.compareVersion("2.19.18.1", targetInfo.getVersion()) < 0) {
					String platformName = getString(2131886110);
					showMessage(getString(2131886088).replace("[PLATFORM_NAME]", platformName), activity);
					return new Pair<>(Boolean.FALSE, Boolean.FALSE);
				}
			} else if (targetInfo.getClientType() == ScreenMirrorProto.ClientType.AppleTV) {
				if (AppUtil.compareVersion("2.0.28", targetInfo.getVersion()) < 0) {
					String platformName = getString(2131886110);
					showMessage(getString(2131886088).replace("[PLATFORM_NAME]", platformName), activity);
					return new Pair<>(Boolean.FALSE, Boolean.FALSE);
				}
			} else if (targetInfo.getClientType() == ScreenMirrorProto.ClientType.iOS) {
				if (AppUtil.compareVersion("3.0.26", targetInfo.getVersion()) < 0) {
					String platformName = getString(2131886108);
					showMessage(getString(2131886088).replace("[PLATFORM_NAME]", platformName), activity);
					return new Pair<>(Boolean.FALSE, Boolean.FALSE);
				}
			} else if (targetInfo.getClientType() == ScreenMirrorProto.ClientType.Android) {
				if (AppUtil.compareVersion("6.2.2.1", targetInfo.getVersion()) < 0) {
					String platformName = getString(2131886108);
					showMessage(getString(2131886088).replace("[PLATFORM_NAME]", platformName), activity);
					return new Pair<>(Boolean.FALSE, Boolean.FALSE);
				}
			} else if (targetInfo.getClientType() == ScreenMirrorProto.ClientType.SamsungTV) {
				String platformName = getString(2131886109);
				showMessage(getString(2131886455).replace("[PLATFORM_NAME]", platformName), activity);
				return new Pair<>(Boolean.FALSE, Boolean.FALSE);
			}
		}

		// Feature 7 covers every client type. TV and AppleTV pass when their version comparison is
		// not negative. Android, iOS, PC, MAC and SamsungTV always fail with a message, and
		// unlisted types fail without one.
		if (feature == 7) {
			if (targetInfo.getClientType() == ScreenMirrorProto.ClientType.TV) {
				if (AppUtil.compareVersion("2.20.10.1", targetInfo.getVersion()) < 0) {
					String platformName = getString(2131886110);
					showMessage(getString(2131886088).replace("[PLATFORM_NAME]", platformName), activity);
					return new Pair<>(Boolean.FALSE, Boolean.FALSE);
				}
			} else if (targetInfo.getClientType() == ScreenMirrorProto.ClientType.AppleTV) {
				if (AppUtil.compareVersion("2.0.32", targetInfo.getVersion()) < 0) {
					String platformName = getString(2131886110);
					showMessage(getString(2131886088).replace("[PLATFORM_NAME]", platformName), activity);
					return new Pair<>(Boolean.FALSE, Boolean.FALSE);
				}
			} else if (targetInfo.getClientType() == ScreenMirrorProto.ClientType.Android
					|| targetInfo.getClientType() == ScreenMirrorProto.ClientType.iOS) {
				String platformName = getString(2131886108);
				showMessage(getString(2131886455).replace("[PLATFORM_NAME]", platformName), activity);
				return new Pair<>(Boolean.FALSE, Boolean.FALSE);
			} else if (targetInfo.getClientType() == ScreenMirrorProto.ClientType.PC
					|| targetInfo.getClientType() == ScreenMirrorProto.ClientType.MAC) {
				String platformName = getString(2131886107);
				showMessage(getString(2131886455).replace("[PLATFORM_NAME]", platformName), activity);
				return new Pair<>(Boolean.FALSE, Boolean.FALSE);
			} else if (targetInfo.getClientType() == ScreenMirrorProto.ClientType.SamsungTV) {
				String platformName = getString(2131886109);
				showMessage(getString(2131886455).replace("[PLATFORM_NAME]", platformName), activity);
				return new Pair<>(Boolean.FALSE, Boolean.FALSE);
			} else {
				return new Pair<>(Boolean.FALSE, Boolean.TRUE);
			}
		}

		// Feature 1 delegates entirely to AppUtil.isSupported; a negative answer returns (false,
		// true) without a message from this method.
		if (feature == 1) {
			if (AppUtil.isSupported(targetInfo, activity)) {
				return new Pair<>(Boolean.TRUE, Boolean.TRUE);
			}
			return new Pair<>(Boolean.FALSE, Boolean.TRUE);
		}

		// Reached by every other feature number, and by each branch above whose version check
		// passed.
		return new Pair<>(Boolean.TRUE, Boolean.TRUE);
	}

	/**
	 * Starts logging first so that later log lines use the registered logger, then initialises the
	 * managers in a fixed order inside one try block. An exception from any of them skips
	 * everything after it, including the lifecycle callback registration, and is only logged.
	 */
	public void init() {
		initLogging();

		try {
			logger.info("init");
			PaymentManager.getInstance().init(this);
			MessageDialogHelper.getInstance().init(this);
			NetworkManager.getInstance().init(this);
			ServiceRegistry.getInstance().init(this);
			CoreManager.getInstance().init(this);
			DeviceServiceManager.getInstance().init(this);
			PurchaseManager.getInstance().init(this);
			ConfigManager.getInstance().load();
			AccountManager.getInstance().init();
			AnalyticsManager.getInstance().init(this);
			ComponentInitializer.init(this);
			FileTransferManager.getInstance().init(this);
			StatisticsManager.getInstance().init(this);
			EventReporter.getInstance().start();
			// Resets both stored mirror-target flags to false each time init runs.
			setMirrorBrowser(false);
			setMirrorTesla(false);
			enableVmStrictMode();

			FileTransferService.getInstance().init(this);

			// Only onActivityResumed updates the field, and the other callbacks are empty. So it
			// keeps the most recently resumed activity even after that activity pauses or is
			// destroyed.
			currentActivity = null;
			this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

				@Override
				public void onActivityResumed(Activity activity) {
					currentActivity = activity;
				}

				@Override
				public void onActivityPaused(Activity activity) {
				}

				@Override
				public void onActivityStopped(Activity activity) {
				}

				@Override
				public void onActivityStarted(Activity activity) {
				}

				@Override
				public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				}

				@Override
				public void onActivityDestroyed(Activity activity) {
				}

				@Override
				public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				}
			});

			logger.info("init END");
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("init exception");
			logger.error(e);
		}
	}

	public boolean isFirstLaunch() {
		return firstLaunch;
	}
	/**
	 * Treats an unset pref_first_launch as the first-launch signal. The event is reported before
	 * the flag is written, and every later process sees the flag and leaves firstLaunch false.
	 */
	public void checkFirstLaunch() {
		if (!prefs.getBoolean("pref_first_launch", false)) {
			firstLaunch = true;

			// Report first launch event.
			EventReporter.getInstance().report((new EventFirstLaunch()).toJson(), 1);
			prefs.putBoolean("pref_first_launch", true);
		}
	}
	public void setSurveyShowed() {
		prefs.putBoolean("pref_key_is_survey_dialog_showed", true);
	}
	public Boolean isSurveyShowed() {
		return prefs.getBoolean("pref_key_is_survey_dialog_showed", false);
	}

	/**
	 * A config userType takes priority: 2 means an old user and 1 means not. With no valid config
	 * value (-1), the stored old-user flag counts only after setOrderFetched has been called;
	 * before that the answer is false even if the flag is true.
	 */
	public boolean isOldUser() {
		int type = getUserType();
		if (type == -1) {
			if (isOrderFetched()) {
				return prefs.getBoolean("pref_key_old_user", false);
			}
			return false;
		} else if (type == 2) {
			return true;
		}
		return false;
	}

	public void setOldUser(boolean isOldUser) {
		logger.info("set isOldUser " + isOldUser);
		prefs.putBoolean("pref_key_old_user", isOldUser);
	}

	public void updateRightCheckTime() {
		long time = System.currentTimeMillis();
		prefs.putLong("pref_key_check_right_time", time);
	}

	/**
	 * Throttles entitlement checks. With the default 720-minute interval the threshold is 720 *
	 * 60000 = 43,200,000 ms, so a call five hours after the stored time (18,000,000 ms) returns
	 * early. The timestamp is written before checkRight runs, so a failed check still waits a full
	 * interval. updateRightCheckTime writes the same key and so also delays the next check.
	 */
	public void tryToCheckRight(Activity activity) {
		long currentTime = System.currentTimeMillis();
		if (currentTime - prefs.getLong("pref_key_check_right_time", 0L) < getRightCheckIntervalMinutes() * 60000L) {
			return;
		}
		prefs.putLong("pref_key_check_right_time", currentTime);
		logger.info("tryToCheckRight");
		if (PaymentManager.getInstance() != null) {
			PaymentManager.getInstance().checkRight(activity);
		}
	}

	/**
	 * Picks the Chinese or the international page with isChineseLocale. If no activity can handle
	 * the view intent, the exception is logged and nothing else happens.
	 */
	public void openWebsite(Activity activityMain) {
		try {
			MirrorApplication instance = MirrorApplication.getInstance();
			String url;

			if (instance.isChineseLocale()) {
				url = "https://cn.vendor-site.example/inapp/index.html";
			} else {
				url = "https://www.vendor-site.example/inapp/index.html";
			}
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activityMain.startActivity(i);
		} catch (Exception e) {
			logger.info("open uri fail " + e.toString());
		}
	}

	/**
	 * Same as openWebsite, but the URL carries a fixed index query parameter that selects a
	 * particular page.
	 */
	public void openWebsiteSubPage(Activity activityMain) {
		try {
			MirrorApplication instance = MirrorApplication.getInstance();
			String url;

			if (instance.isChineseLocale()) {
				url = "https://cn.vendor-site.example/inapp/index.html?index=311";
			} else {
				url = "https://www.vendor-site.example/inapp/index.html?index=311";
			}
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activityMain.startActivity(i);
		} catch (Exception e) {
			logger.info("open uri fail " + e.toString());
		}
	}

	/**
	 * Opens the system app-details screen for this package. A null activity does nothing, and if
	 * AppUtil returns no package info the URI carries an empty package name.
	 */
	public void openAppSettings(Activity activity) {
		if (activity != null) {

			Intent appDetailsIntent = new Intent();
			appDetailsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			PackageInfo info = AppUtil.getPackageInfo(activity);
			String pkgName = info == null ? "" : info.packageName;
			appDetailsIntent.setData(Uri.fromParts("package", pkgName, null));
			activity.startActivity(appDetailsIntent);
		}
	}


	public boolean isPremium() {
		// Whether the user has a vip account or has bought ad removal
		return isAccountVip() || isAdRemoved();
	}

	public boolean isAdRemoved() {
		return prefs.getBoolean("pref_key_ad_remove_bought", false);
	}

	public boolean isAccountVip() {
		return prefs.getBoolean("pref_key_account_vip", false);
	}
	/**
	 * Creates a WeChat API object on each call and asks whether the WeChat app is installed; any
	 * exception counts as not installed.
	 */
	public boolean isWeChatInstalled() {
		try {
			IWXAPI wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
			if (wxApi.isWXAppInstalled()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("toWeChat fail:" + e.toString());
		}
		return false;
	}

	/**
	 * Sends a customer-service chat request only when WeChat is installed and its reported support
	 * API level is at least the required minimum. Returns TRUE once the request is sent, and FALSE
	 * otherwise, including on exceptions.
	 */
	public Boolean openWeChatCustomerService() {
		try {
			IWXAPI wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
			if (wxApi.isWXAppInstalled() && wxApi.getWXAppSupportAPI() >= 671090490) {
				WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
				req.corpId = "YOUR_WECHAT_CORP_ID";
				req.url = "https://work.weixin.qq.com/kfid/YOUR_WECHAT_KF_ID";
				wxApi.sendReq(req);
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("toWeChat fail:" + e.toString());
		}
		return Boolean.FALSE;
	}

	/**
	 * Prefers the WeChat customer-service chat and opens a mail intent otherwise. The intent is
	 * started from the Application context, which is not an activity, so FLAG_ACTIVITY_NEW_TASK is
	 * required; a failure to start it is logged.
	 */
	public void contactSupport() {
		if (getInstance().isWeChatInstalled()) {
			getInstance().openWeChatCustomerService();
		} else {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:support@vendor-site.example"));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
				logger.info("toWechatHelp error : " + e.toString());
			}
		}
	}

	/**
	 * Each of these gates returns true regardless of its argument.
	 */
	public boolean isPopupAllowed(Activity activity) {
		return true;
	}

	public boolean isBannerAllowed(Activity activity) {
		return true;
	}

	public boolean isPromoAllowed(Activity activity) {
		return true;
	}

	public boolean isFeatureEnabled() {
		return true;
	}

	/**
	 * Reads the first default locale, not the resource configuration that isInIran uses, and
	 * matches only the language, so es with any country returns true.
	 */
	public boolean isSpanish() {
		Locale locale;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			locale = Locale.getDefault();
		} else {
			locale = LocaleList.getDefault().get(0);
		}
		String lan = locale.getLanguage();

		return !TextUtils.isEmpty(lan) && lan.equals("es");
	}

	// Returns true at most once per day for the same key
	public boolean checkCrashToday(String stackTrace) {
		// The stored JSON maps each stack-trace string to the last day it was reported, written as
		// year*10000 + (month+1)*100 + day; Calendar months start at 0, hence the +1. If the
		// stored day is absent (read as 0) or differs from today, today is written back and true
		// is returned. A second call on the same day returns false without writing. Invalid stored
		// JSON is logged and returns false.
		String jsonStr = getCrashLength();
		try {
			JSONObject crashJson = new JSONObject(jsonStr);
			int crashLength = crashJson.has(stackTrace) ? crashJson.getInt(stackTrace) : 0;
			Calendar calendar = Calendar.getInstance();
			int now = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DATE);
			if (crashLength == 0 || crashLength != now) {
				crashJson.put(stackTrace, now);
			} else {
				return false;
			}
			prefs.putString("pref_key_crash_length", crashJson.toString());
		} catch (JSONException e) {
			logger.error(e);
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Defaults to an empty JSON object, so the first parse in checkCrashToday succeeds.
	 */
	public String getCrashLength() {
		return prefs.getString("pref_key_crash_length", "{}");
	}

	public void setAccountPurchaseInfo(String info) {
		prefs.putString("pref_key_account_purchase_info", info);
	}

	public String getAccountPurchaseInfo() {
		return prefs.getString("pref_key_account_purchase_info", "");
	}

	public void setAccountVip(boolean isVip) {
		prefs.putBoolean("pref_key_account_vip", isVip);
	}

	public void setOnBoardingShowed() {
		prefs.putBoolean("pref_key_is_on_boarding_showed", true);
	}

	public boolean isOnBoardingShowed() {
		return prefs.getBoolean("pref_key_is_on_boarding_showed", false);
	}

	/**
	 * The permission string is appended directly to the key prefix, so each permission gets its
	 * own flag.
	 */
	public void setPermissionRequested(String permission) {
		prefs.putBoolean("pref_key_is_permission_request" + permission, true);
	}

	public boolean isPermissionRequested(String permission) {
		return prefs.getBoolean("pref_key_is_permission_request" + permission, false);
	}

	public void setTempFree(boolean isTempFree) {
		prefs.putBoolean("pref_key_temp_free", isTempFree);
	}

	public boolean isTempFree() {
		return prefs.getBoolean("pref_key_temp_free", false);
	}

	public void setAdRemoveBought(boolean isAdRemoved) {
		prefs.putBoolean("pref_key_ad_remove_bought", isAdRemoved);
	}


	public void setThreeDayFreeTrialPurchased(boolean purchased) {
		prefs.putBoolean("pref_key_is_Three_Day_Free_Trial_Purchased", purchased);
	}

	public void setBlackFridayPurchased(boolean purchased) {
		prefs.putBoolean("pref_key_is_Black_Friday_Purchased", purchased);
	}

	public void setSpPurchased(boolean purchased) {
		prefs.putBoolean("pref_key_is_sp_offer_purchased", purchased);
	}

	/**
	 * Receive-side adaptation mode; getReceiveAdaptationMode returns 1 when it has never been set.
	 */
	public void setAdaptationMode(int mode) {
		prefs.putInt("PREF_KEY_RECEIVE_MIRROR_ADAPTATION_MODE", mode);
	}

	public int getReceiveAdaptationMode() {
		return prefs.getInt("PREF_KEY_RECEIVE_MIRROR_ADAPTATION_MODE", 1);
	}

	public int getDialogShowTimes() {
		return prefs.getInt("pref_key_dialog_show_times", 0);
	}

	public void increaseDialogShowTimes() {
		int times = getDialogShowTimes();
		prefs.putInt("pref_key_dialog_show_times", times + 1);
	}

	/**
	 * Plain int addition on the stored total, so a sum beyond Integer.MAX_VALUE wraps to a
	 * negative value.
	 */
	public void addMirrorScreenTotalTime(int time) {
		int totalTime = getMirrorScreenTotalTime();
		prefs.putInt("pref_key_mirror_screen_total_time", totalTime + time);
	}

	public int getMirrorScreenTotalTime() {
		return prefs.getInt("pref_key_mirror_screen_total_time", 0);
	}

	public void increaseMirrorScreenCount() {
		int count = getMirrorScreenCount();
		prefs.putInt("pref_key_mirror_screen_count", count + 1);
	}

	public int getMirrorScreenCount() {
		return prefs.getInt("pref_key_mirror_screen_count", 0);
	}

	public void setFrameRateChanged() {
		prefs.putBoolean("pref_key_has_change_frame_rate", true);
	}

	public boolean hasChangedFrameRate() {
		return prefs.getBoolean("pref_key_has_change_frame_rate", false);
	}

	/**
	 * Returns the config's timeZone as an int, with -100 marking no value. -100 is returned when
	 * the config is empty, when the key is missing, or when the value does not parse, for example
	 * 8h.
	 */
	public int getTimeZone() {
		if (configJson != null && !"".equals(configJson)) {
			Map<String, String> mapResult = JsonUtil.toMap(configJson);
			String strTimeZone = "-100";
			if (mapResult.containsKey(timeZoneKey)) {
				strTimeZone = mapResult.get(timeZoneKey);
			}
			try {
				return Integer.valueOf(strTimeZone);
			} catch (Exception e) {
				logger.info("illegal number ! " + strTimeZone);
				return -100;
			}
		} else {
			return -100;
		}
	}

	public boolean isSoundDefault() {
		return prefs.getBoolean("pref_key_sound_default", true);
	}

	public void setSoundDefault(boolean isDefault) {
		prefs.putBoolean("pref_key_sound_default", isDefault);
	}
	public void setMirroredFlag() {
		prefs.putBoolean("PREF_KEY_IS_MIRRORED", true);
	}
	public void setMirroringFlag(boolean mirroring) {
		prefs.putBoolean("IS_MIRRORING", mirroring);
	}

	/**
	 * Returns the config's country string exactly as stored, or null when the config is empty or
	 * has no country key.
	 */
	public String getCountry() {
		if (!TextUtils.isEmpty(configJson)) {
			Map<String, String> mapResult = JsonUtil.toMap(configJson);
			if (mapResult.containsKey(countryKey)) {
				return mapResult.get(countryKey);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public String getAppName() {
		return getResources().getString(R.string.app_name);
	}

	/**
	 * Returns an empty string if the package manager cannot find this package.
	 */
	public String getVersionName() {
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("MirrorApplication", e.toString());
		}

		return versionName;
	}

	public MirrorCallback getSdkHelper() {
		return sdkHelper;
	}

	public int getEncodeMaxHeight() {
		return prefs.getInt("pref_key_encode_max_height", defaultEncodeHeight);
	}

	public void setEncodeMaxHeight(int height) {
		prefs.putInt("pref_key_encode_max_height", height);
	}

	public int getEncodeMaxWidth() {
		return prefs.getInt("pref_key_encode_max_width", defaultEncodeWidth);
	}

	public void setEncodeMaxWidth(int width) {
		prefs.putInt("pref_key_encode_max_width", width);
	}

	public int getFrameInterval() {
		return prefs.getInt("pref_key_frame_interval", defaultFrameInterval);
	}

	public void setFrameInterval(int frameInterval) {
		prefs.putInt("pref_key_frame_interval", frameInterval);
	}

	public void setSdkHelper(MirrorCallback helper) {
		sdkHelper = helper;
	}

	public void setBitrateMode(int mode) {
		prefs.putInt("pref_key_bitrate_mode", mode);
	}

	/**
	 * Bitrate mode defaults to modeFour (4) when unset.
	 */
	public int getBitrateMode() {
		return prefs.getInt("pref_key_bitrate_mode", modeFour);
	}

	/**
	 * Writes the mode only if the user has changed it before, or if it differs from the stored
	 * value (0 by default), and then marks the rate as changed. For example, with no earlier
	 * change, setFrameRateMode(0) leaves both keys untouched. setFrameRateMode(1) stores 1 and
	 * sets the flag, and after that every call writes.
	 */
	public void setFrameRateMode(int mode) {
		if (hasChangedFrameRate() || mode != getFramerateMode()) {
			prefs.putInt("pref_key_framerate_mode", mode);
			setFrameRateChanged();
		}
	}

	public int getFramerateMode() {
		return prefs.getInt("pref_key_framerate_mode", 0);
	}

	public void setPairMode(int mode) {
		prefs.putInt("pref_key_pair_mode", mode);
	}

	/**
	 * Pair mode defaults to 2 when unset.
	 */
	public int getPairMode() {
		return prefs.getInt("pref_key_pair_mode", 2);
	}

	public int getAngle() {
		return prefs.getInt("pref_key_angle", 0);
	}

	public boolean isCoreReady() {
		return CoreManager.getInstance().isReady();
	}

	/**
	 * True only when the config's debugMode value is exactly the string 1; any other value or a
	 * missing key gives false.
	 */
	public boolean isDebugModeFromConfig() {
		if (!TextUtils.isEmpty(configJson) && !configJson.equals("")) {
			Map<String, String> mapResult = JsonUtil.toMap(configJson);
			if (mapResult.containsKey(debugModeKey) && mapResult.get(debugModeKey).equals("1")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An empty config returns the 720-minute default directly. Otherwise a present checkTime entry
	 * replaces the default text before parsing, so a value of 30 gives a 30-minute interval. A
	 * value that does not parse is logged and the default is returned.
	 */
	public long getRightCheckIntervalMinutes() {
		String result = String.valueOf(rightCheckIntervalMinutes);
		if (configJson != null && !"".equals(configJson)) {
			Map<String, String> mapResult = JsonUtil.toMap(configJson);
			if (mapResult.containsKey(checkTimeKey)) {
				String minutes = mapResult.get(checkTimeKey);
				result = minutes;
			}
		} else {
			return rightCheckIntervalMinutes;
		}
		try {
			return Long.valueOf(result);
		} catch(Exception e) {
			logger.info("illegal number ! " + result);
		}

		return rightCheckIntervalMinutes;
	}

	/**
	 * Returns the config's deviceId, which getInstallId uses in place of the derived id; null when
	 * the config is empty or lacks the key.
	 */
	public String getCustomUuid() {
		if (configJson != null && !"".equals(configJson)) {
			Map<String, String> mapResult = JsonUtil.toMap(configJson);
			if (mapResult.containsKey(deviceIdKey)) {
				return mapResult.get(deviceIdKey);
			}
		}

		return null;
	}

	public void setFirstUseTesla(boolean isFirst) {
		prefs.putBoolean("pref_is_first_use_tesla", isFirst);
	}

	public boolean isFirstUseTesla() {
		return prefs.getBoolean("pref_is_first_use_tesla", true);
	}

	public int getRemotePageOpenTime() {
		return prefs.getInt("pref_key_remote_page_open_time", 0);
	}

	public void increaseRemotePageOpenTime() {
		int count = getRemotePageOpenTime();
		prefs.putInt("pref_key_remote_page_open_time", count + 1);
	}

	public void setFirstUseBrowser(boolean isFirst) {
		prefs.putBoolean("pref_is_first_use_browser", isFirst);
	}

	public boolean isFirstUseBrowser() {
		return prefs.getBoolean("pref_is_first_use_browser", true);
	}

	public void setSubscribeType(int type) {
		prefs.putInt("pref_subscribe_type", type);
	}

	public int getSubscribeType() {
		return prefs.getInt("pref_subscribe_type", 0);
	}

	/**
	 * Maps the given language code to one of six preference keys, storing every unlisted code
	 * under the English key, and saves the config encoded by DataCodec. A null or empty string is
	 * ignored, so it never replaces a stored config. The key mapping must stay identical to the
	 * one in getMediaWebsiteConfig.
	 */
	public void setVideoWebsiteConfig(String language, String config) {

		if (TextUtils.isEmpty(config)) {
			return;
		}

		String key;

		if (language.equals("zh")) {
			key = "pref_video_website_zh";
		} else if (language.equals("ko")) {
			key = "pref_video_website_ko";
		} else if (language.equals("ru")) {
			key = "pref_video_website_ru";
		} else if (language.equals("ja")) {
			key = "pref_video_website_ja";
		} else if (language.equals("it")) {
			key = "pref_video_website_it";
		} else {
			key = "pref_video_website_en";
		}

		String encodedConfig = DataCodec.encode(config);
		prefs.putString(key, encodedConfig);
	}

	/**
	 * Chooses the key and the built-in default from the default locale's language, using the same
	 * mapping as setVideoWebsiteConfig. When nothing is stored, the built-in default itself is
	 * passed to DataCodec.decode, so those defaults must be in a form decode accepts. A null
	 * result from decode is returned as is.
	 */
	public MediaWebsiteConfig getMediaWebsiteConfig() {
		String language = Locale.getDefault().getLanguage();
		String defaultConfig;
		String key;

		if (language.equals("zh")) {
			defaultConfig = WebsiteDefaults.ZH;
			key = "pref_video_website_zh";
		} else if (language.equals("ko")) {
			defaultConfig = WebsiteDefaults.KO;
			key = "pref_video_website_ko";
		} else if (language.equals("ru")) {
			defaultConfig = WebsiteDefaults.RU;
			key = "pref_video_website_ru";
		} else if (language.equals("ja")) {
			defaultConfig = WebsiteDefaults.JA;
			key = "pref_video_website_ja";
		} else if (language.equals("it")) {
			defaultConfig = WebsiteDefaults.IT;
			key = "pref_video_website_it";
		} else {
			defaultConfig = WebsiteDefaults.EN;
			key = "pref_video_website_en";
		}

		MediaWebsiteConfig config = (MediaWebsiteConfig) DataCodec.decode(prefs.getString(key, defaultConfig), MediaWebsiteConfig.class);
		if (config != null) {
			// Drop null entries from every website list
			for (int i = 0; config.getVideoWebsites() != null && i < config.getVideoWebsites().size(); i++) {
				if (config.getVideoWebsites().get(i) == null) {
					config.getVideoWebsites().remove(i);
					i--;
				}
			}
			for (int i = 0; config.getMusicWebsites() != null && i < config.getMusicWebsites().size(); i++) {
				if (config.getMusicWebsites().get(i) == null) {
					config.getMusicWebsites().remove(i);
					i--;
				}
			}
			for (int i = 0; config.getSocialWebsites() != null && i < config.getSocialWebsites().size(); i++) {
				if (config.getSocialWebsites().get(i) == null) {
					config.getSocialWebsites().remove(i);
					i--;
				}
			}
			for (int i = 0; config.getFavoriteWebsites() != null && i < config.getFavoriteWebsites().size(); i++) {
				if (config.getFavoriteWebsites().get(i) == null) {
					config.getFavoriteWebsites().remove(i);
					i--;
				}
			}
		}
		return config;
	}

	/**
	 * Looks for a testFiles folder under the external cache directory and, when it holds entries,
	 * reads the first one returned by listFiles, whose order the platform does not fix. A missing
	 * or empty folder leaves configJson as it was. A read error after the file is opened can leave
	 * configJson partly filled.
	 */
	public void loadTestData() {
		Log.i("test", "getTestData");
		String folder = String.valueOf(getExternalCacheDir()) + File.separator + "testFiles" + File.separator;

		Log.i("test", "folder:" + folder);

		File testFolder = new File(folder);
		if (!testFolder.exists()) {
			return;
		}

		File[] files = testFolder.listFiles();
		File targetFile = (files == null || files.length == 0) ? null : files[0];

		if (targetFile == null) {
			return;
		}

		Log.i("test", "targetFile:" + targetFile);

		try (InputStreamReader inputReader = new InputStreamReader(new FileInputStream(targetFile));
			BufferedReader bufReader = new BufferedReader(inputReader)) {
			String line = "";
			// Reset to empty before reading, so text from an earlier call is not kept; lines are
			// then joined with their line breaks dropped.
			configJson = "";
			while ((line = bufReader.readLine()) != null) {
				configJson += line;
			}

			Log.i("test", "testData:" + configJson);

		} catch (Exception e) {
			logger.info("text read fail!");
		}
	}

	/**
	 * isFeatureEnabled always returns true, so the outcome depends on the other two checks. If ads
	 * are removed, the result is false. If ads are not removed and WeChat is installed, it is
	 * true. If ads are not removed and WeChat is missing, the code falls through to !true, which
	 * is false.
	 */
	public boolean shouldShowAd(Context context) {
		if (isFeatureEnabled() && isAdRemoved()) {
			return false;
		}

		if (isFeatureEnabled() && !isAdRemoved() && isWeChatInstalled()) {
			return true;
		}

		return !isFeatureEnabled();
	}

	public boolean isDebugMode() {
		return prefs.getBoolean("pref_is_debugMode", false);
	}

	public void setDebugMode(boolean isDebug) {
		prefs.putBoolean("pref_is_debugMode", isDebug);
	}

	public boolean isOrderFetched() {
		return prefs.getBoolean("pref_key_history_order_get", false);
	}

	public void setOrderFetched() {
		prefs.putBoolean("pref_key_history_order_get", true);
	}

	/**
	 * Returns false only when the install id equals the fixed UUID literal here.
	 */
	public boolean isNotDefaultUuid() {
		return !TextUtils.equals(getInstallId(), "95bc2d5a-2b19-34d1-83e0-30071d2330fd");
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public boolean isTestModeEnabled() {
		return false;
	}

	/**
	 * isFloatingViewEnabled and isShowFloatingView read the same key with the same default of
	 * true.
	 */
	public boolean isFloatingViewEnabled() {
		return prefs.getBoolean("pref_key_is_show_floating_view", true);
	}

	public boolean isShowFloatingView() {
		return prefs.getBoolean("pref_key_is_show_floating_view", true);
	}

	public void setShowFloatingView(boolean enabled) {
		prefs.putBoolean("pref_key_is_show_floating_view", enabled);
	}

	public void setRemotePageStyle(boolean mixedLayout) {
		prefs.putBoolean("pref_key_remote_page_style", mixedLayout);
	}

	public boolean isRemotePageStyle() {
		return prefs.getBoolean("pref_key_remote_page_style", true);
	}

	public int getRemoteClickCount() {
		return prefs.getInt("pref_key_remote_click_count", 0);
	}

	public void increaseRemoteClickCount() {
		int count = getRemoteClickCount();
		prefs.putInt("pref_key_remote_click_count", count + 1);
	}

	public void setLocationDialogShown(boolean hasLocationDialogShown) {
		prefs.putBoolean("pref_key_has_show_location_dialog", hasLocationDialogShown);
	}

	public boolean hasShownLocationDialog() {
		return prefs.getBoolean("pref_key_has_show_location_dialog", false);
	}

	/**
	 * Compares the first default locale's language with Locale.CHINESE's language, so every
	 * Chinese locale counts regardless of region.
	 */
	public boolean isChineseLocale() {
		Locale locale;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			locale = Locale.getDefault();
		} else {
			locale = LocaleList.getDefault().get(0);
		}
		String lan = locale.getLanguage();

		Locale chineseLocale = Locale.CHINESE;
		String chinese = chineseLocale.getLanguage();

		if (lan.equals(chinese)) {
			return true;
		} else {
			return false;
		}

	}

	public Locale getLocale() {
		Locale locale;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			locale = Locale.getDefault();
		} else {
			locale = LocaleList.getDefault().get(0);
		}
		return locale;
	}

	public void setRateMe(boolean isRated) {
		prefs.putBoolean("pref_key_rate_me", isRated);
	}

	public boolean isSurfaceView(View view) {
		if (view == null)
			return false;

		if (view instanceof SurfaceView)
			return true;
		return false;
	}

	public void setRateRemindCount(int count) {
		prefs.putInt("pref_key_last_rate_remind_count", count);
	}

	/**
	 * The 1280 by 720 starting values are always overwritten by Display.getSize, so only its x is
	 * returned.
	 */
	public int getScreenWidth() {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point theRealScreenSize = new Point(1280, 720);
		display.getSize(theRealScreenSize);
		return theRealScreenSize.x;
	}

	/**
	 * Accepts without checking when there is no mirror info, no codec info, or the target is a TV.
	 * Otherwise it requires a landscape frame: 1920 by 1080 passes, while 1080 by 1920 and a
	 * square 1080 by 1080 fail.
	 */
	public boolean isScreenSizeAcceptable(boolean isTv, ScreenMirrorProto.MirrorInfoEntity mirrorInfo) {
		if ((mirrorInfo == null || !mirrorInfo.hasCodecInfo() || isTv)) {
			return true;
		} else {
			return mirrorInfo.getScreenWidth() > mirrorInfo.getScreenHeight();
		}
	}

	public String getAlbumLastUse() {
		return prefs.getString("PREF_KEY_ALBUM_LAST_USE", "");
	}

	/**
	 * The last-use pairs compare with TextUtils.equals against a stored default of an empty
	 * string, so a null argument never matches. Their setters ignore empty values, so a stored
	 * value cannot be cleared through them.
	 */
	public boolean isAlbumLastUse(String currentClassName) {
		return TextUtils.equals(currentClassName, getAlbumLastUse());
	}
	public void setAlbumLastUse(String currentClassName) {
		if (TextUtils.isEmpty(currentClassName)) {
			return;
		}
		prefs.putString("PREF_KEY_ALBUM_LAST_USE", currentClassName);
	}
	public String getSendFilesLastUse() {
		return prefs.getString("PREF_KEY_SEND_FILES_LAST_USE", "");
	}

	public boolean isSendFilesLastUse(String currentClassName) {
		return TextUtils.equals(currentClassName, getSendFilesLastUse());
	}

	public void setSendFilesLastUse(String currentClassName) {
		if (TextUtils.isEmpty(currentClassName)) {
			return;
		}
		prefs.putString("PREF_KEY_SEND_FILES_LAST_USE", currentClassName);
	}

	/**
	 * True when the TV mirror manager reports Mirroring or when mirroringOverride is set.
	 */
	public boolean isMirroring() {
		return (TvMirrorManager.getInstance().getState() == MirrorState.Mirroring || mirroringOverride);
	}

	public void setMirroringOverride(boolean mirroring) {
		this.mirroringOverride = mirroring;
	}

	public void setDeviceHomeLastUse(String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		prefs.putString("PREF_KEY_DEVICE_HOME_LAST_USE", url);
	}

	public boolean isDeviceHomeLastUse(String url) {
		return TextUtils.equals(url, getDeviceHomeLastUse());
	}
	public String getDeviceHomeLastUse() {
		return prefs.getString("PREF_KEY_DEVICE_HOME_LAST_USE", "");
	}

	public boolean isMirrorLastUse(String url) {
		return TextUtils.equals(url, getMirrorLastUse());
	}

	public String getMirrorLastUse() {
		return prefs.getString("PREF_KEY_MIRROR_LAST_USE", "");
	}

	public void setMirrorLastUse(String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		prefs.putString("PREF_KEY_MIRROR_LAST_USE", url);
	}

	// /////////////// Digital Signage START //////////////////////
	public boolean isFirstUseDigitalSignage(boolean check) {
		// A call with check true reads the flag without consuming it. A call with check false
		// returns the current value and then clears it, so later calls return false.
		// isFirstUseRemoteControl works the same way with its own key.
		boolean isFirst = prefs.getBoolean("PREF_KEY_IS_FIRST_USE_DIGITAL_SIGNAGE", true);
		if (!check) {
			prefs.putBoolean("PREF_KEY_IS_FIRST_USE_DIGITAL_SIGNAGE", false);
		}
		return isFirst;
	}
	public boolean isSignageLastUse(String url) {
		return TextUtils.equals(url, getSignageLastUse());
	}
	public String getSignageLastUse() {
		return prefs.getString("PREF_KEY_SIGNAGE_LAST_USE", "");
	}

	public boolean isFirstUseRemoteControl(boolean check) {
		boolean isFirst = prefs.getBoolean("pref_is_first_use_remote_control", true);
		if (!check) {
			prefs.putBoolean("pref_is_first_use_remote_control", false);
		}
		return isFirst;
	}

	/**
	 * Read-and-clear: the first call ever returns true and every later call returns false.
	 * isFirstReceiveFile, isFirstUseAlbum, isFirstUseShareFile and isFirstUseMirrorScreen follow
	 * the same pattern with their own keys.
	 */
	public boolean isFirstReceiveMirror() {
		boolean result = prefs.getBoolean("PREF_KEY_IS_FIRST_RECEIVE_MIRROR", true);
		prefs.putBoolean("PREF_KEY_IS_FIRST_RECEIVE_MIRROR", false);
		return result;
	}
	public boolean isFirstReceiveFile() {
		boolean result = prefs.getBoolean("PREF_KEY_IS_FIRST_RECEIVE_FILE", true);
		prefs.putBoolean("PREF_KEY_IS_FIRST_RECEIVE_FILE", false);
		return result;
	}
	public boolean isFirstUseAlbum() {
		boolean result = prefs.getBoolean("pref_is_first_use_album", true);
		prefs.putBoolean("pref_is_first_use_album", false);
		return result;
	}
	public boolean isFirstUseShareFile() {
		boolean result = prefs.getBoolean("pref_is_first_use_share_file", true);
		prefs.putBoolean("pref_is_first_use_share_file", false);
		return result;
	}

	/**
	 * Looks only in the sender-side paired list and needs both the paired flag and a
	 * case-insensitive IP match.
	 */
	public boolean isPairedDeviceIp(String ip) {
		if (TextUtils.isEmpty(ip)) {
			return false;
		}
		DeviceHistoryInfo[] devices = getPairedDeviceHistory(false);

		if (devices == null || devices.length == 0) {
			return false;
		}

		for (int i = 0; i < devices.length; i++) {
			if (devices[i].getPaired() && devices[i].getIp().equalsIgnoreCase(ip)) {
				return true;
			}
		}

		return false;
	}
	public boolean isPairedDevice(String deviceId) {
		return isPairedDeviceId(deviceId, false);
	}

	/**
	 * Needs the paired flag as well as a case-insensitive id match. Entries unpaired by
	 * removePairedDeviceById no longer count, though they remain stored. The receiver argument
	 * selects the receiver-side list.
	 */
	public boolean isPairedDeviceId(String deviceId, boolean receiver) {
		if (TextUtils.isEmpty(deviceId)) {
			return false;
		}
		try {
			DeviceHistoryInfo[] devices = getPairedDeviceHistory(receiver);

			if (devices == null || devices.length == 0) {
				return false;
			}

			for (int i = 0; i < devices.length; i++) {
				if (devices[i].getPaired() && devices[i].getId().equalsIgnoreCase(deviceId)) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return false;
	}
	/**
	 * Unlike isPairedDeviceId, matches on the id alone, so names of unpaired entries are still
	 * returned. Returns null when the id is empty, not found, or the lookup throws.
	 */
	public String getDeviceNameById(String deviceId, boolean receiver) {

		if (TextUtils.isEmpty(deviceId)) {
			return null;
		}

		try {
			DeviceHistoryInfo[] devices = getPairedDeviceHistory(receiver);

			if (devices == null || devices.length == 0) {
				return null;
			}

			for (int i = 0; i < devices.length; i++) {
				if (devices[i].getId().equalsIgnoreCase(deviceId)) {
					return devices[i].getName();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public String getDeviceName() {
		// Falls back to AppUtil's default name whenever nothing has been saved; the default is not
		// written back.
		return prefs.getString("pref_key_device_name", AppUtil.getDefaultDeviceName(getApplicationContext()));
	}
	public void setDeviceName(String name) {
		prefs.putString("pref_key_device_name", name);
	}
	/**
	 * Returns null both when nothing is stored and when the stored JSON cannot be parsed, so
	 * callers cannot tell the two cases apart.
	 */
	public DeviceHistoryInfo[] getPairedDeviceHistory(boolean receiver) {
		String savedDevices = prefs.getString(receiver ? "pref_key_history_paired_devices_receiver" : "pref_key_history_paired_devices", null);

		if (savedDevices == null) {
			return null;
		}
		try {
			return (DeviceHistoryInfo[]) JsonUtil.fromJson(savedDevices, DeviceHistoryInfo[].class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public DeviceHistoryInfo[] getPairedDevices() {
		return getPairedDeviceHistory(false);
	}

	/**
	 * With currentNetworkOnly, keeps only entries whose stored IP DataCodec.isSameSubnet matches
	 * against the current local IP, so the result can be an empty array rather than null. Any
	 * exception, including a parse failure, gives null.
	 */
	public DeviceHistoryInfo[] getSearchedDevices(boolean currentNetworkOnly) {
		String savedDevices = prefs.getString("pref_key_searched_devices", null);

		if (savedDevices == null) {
			return null;
		}
		try {
			DeviceHistoryInfo[] devices = (DeviceHistoryInfo[]) JsonUtil.fromJson(savedDevices, DeviceHistoryInfo[].class);
			if (!currentNetworkOnly) {
				return devices;
			} else {
				ArrayList<DeviceHistoryInfo> devicesArrayList = new ArrayList<>();

				for (int i = 0; i < devices.length; i++) {
					String tempIP = devices[i].getIp();
					String selfIP = NetworkManager.getInstance().getLocalIp();
					Log.d(TAG, "selfIP:" + selfIP + " tempIP:" + tempIP);
					if (!DataCodec.isSameSubnet(tempIP, selfIP)) {
						continue;
					}

					devicesArrayList.add(devices[i]);
				}

				return devicesArrayList.toArray(new DeviceHistoryInfo[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Both paired-device writers are synchronized on this Application, so their read-modify-write
	 * sequences do not interleave with each other.
	 */
	public synchronized void setPairedDevice(TargetDeviceInfo device) {
		setPairedDeviceInternal(device, false);
	}

	public synchronized void setPairedDeviceInternal(TargetDeviceInfo device, boolean isReceiverSide) {
		try {
			logger.info("setPairedDevice; " + device.getId() + "; " + device.getIp());

			DeviceHistoryInfo[] savedDevices = getPairedDeviceHistory(isReceiverSide);
			ArrayList<DeviceHistoryInfo> devices = savedDevices == null ? new ArrayList<DeviceHistoryInfo>() : new ArrayList<DeviceHistoryInfo>(Arrays.asList(savedDevices));
			boolean isExist = false;

			// Walks backward, so removing index i leaves the unvisited lower indices in place. The
			// first id match met, which is the last in list order, is updated with the new name
			// and IP and marked paired. Other entries with that id are removed, as is any entry
			// with a different id but the same IP. Example: [A@1, B@2, A@3] with incoming A@2
			// updates the last A, removes B, then removes the first A, leaving [A@2].
			for (int i = devices.size() - 1; i >= 0; --i) {
				DeviceHistoryInfo item = devices.get(i);
				if (item.getId().equalsIgnoreCase(device.getId())) {
					if (isExist) {// duplicate item
						devices.remove(i);
					} else {
						item.setName(device.getDeviceName());
						item.setIp(device.getIp());
						item.setPaired(true);
						isExist = true;
					}
				} else if (item.getIp().equalsIgnoreCase(device.getIp())) {
					devices.remove(i);
				}
			}
			// A device not found by id is appended as a new paired entry.
			if (!isExist) {
				DeviceHistoryInfo infoItem = new DeviceHistoryInfo(device, true);
				devices.add(infoItem);
			}

			// Store
			String json = JsonUtil.toJson(devices);
			if (isReceiverSide) {
				prefs.putString("pref_key_history_paired_devices_receiver", json);
			} else {
				prefs.putString("pref_key_history_paired_devices", json);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setLastMirrorScreenDevice(String deviceId) {
		prefs.putString("pref_key_last_mirror_screen_device", deviceId);
	}

	/**
	 * Walks forward and steps the index back after each removal. Every entry with the incoming id
	 * gets the new name, IP, port and version but keeps its paired flag. Entries with another id
	 * and the same IP are removed. A new entry is marked paired only when the device status is
	 * OnlinePaired or OfflinePaired. Any exception, such as a device without target info, leaves
	 * the stored list unchanged.
	 */
	public void updateSearchedDevice(TargetDeviceInfo device) {
		if (device == null) {
			return;
		}

		try {
			DeviceHistoryInfo[] savedDevices = getSearchedDevices(false);
			ArrayList<DeviceHistoryInfo> devices = savedDevices == null ? new ArrayList<DeviceHistoryInfo>() : new ArrayList<DeviceHistoryInfo>(Arrays.asList(savedDevices));
			boolean isExist = false;

			for (int i = 0; i < devices.size(); ++i) {
				DeviceHistoryInfo item = devices.get(i);
				if (item.getId().equalsIgnoreCase(device.getId())) {
					item.setName(device.getDeviceName());
					item.setIp(device.getIp());
					item.setPort(device.getTargetInfo().getPort());
					item.setVersion(device.getTargetInfo().getVersion());
					isExist = true;
				} else if (item.getIp().equalsIgnoreCase(device.getIp())) {
					devices.remove(i);
					--i;
				}
			}
			if (!isExist) {
				DeviceHistoryInfo infoItem = new DeviceHistoryInfo(device, (device.getTargetDeviceType() == TargetDeviceStatusTypes.OnlinePaired || device.getTargetDeviceType() == TargetDeviceStatusTypes.OfflinePaired));
				devices.add(infoItem);
			}

			// Store
			String json = JsonUtil.toJson(devices);
			prefs.putString("pref_key_searched_devices", json);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks matching entries as unpaired instead of deleting them, so their name and IP history
	 * remain. Only the sender-side list is touched, and nothing happens when no list is stored.
	 */
	public void removePairedDeviceById(String deviceId) {

		try {
			DeviceHistoryInfo[] savedDevices = getPairedDeviceHistory(false);
			if (savedDevices != null) {
				ArrayList<DeviceHistoryInfo> devices = new ArrayList<DeviceHistoryInfo>(Arrays.asList(savedDevices));

				for (int i = 0; i < devices.size(); i++) {
					DeviceHistoryInfo item = devices.get(i);
					if (item.getId().equalsIgnoreCase(deviceId)) {
						item.setPaired(false);
					}
				}

				// Store
				String json = JsonUtil.toJson(devices);
				prefs.putString("pref_key_history_paired_devices", json);
			}
		} catch (Exception e) {
			this.logger.error("removePairedDeviceById   " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Counter that resetShowTimes sets back to 0.
	 */
	public void increaseShowTimes() {

		int count = prefs.getInt("pref_key_is_show_times", 0);
		prefs.putInt("pref_key_is_show_times", count + 1);
	}

	public void resetShowTimes() {
		prefs.putInt("pref_key_is_show_times", 0);
	}

	public void setShowSplash(boolean isShow) {
		prefs.putBoolean("pref_key_show_splash", isShow);
	}

	public boolean isFirstUseMirrorScreen() {

		boolean isFirst = prefs.getBoolean("pref_is_first_use_mirror_screen", true);
		prefs.putBoolean("pref_is_first_use_mirror_screen", false);

		return isFirst;
	}

	/**
	 * Compares with TextUtils.equals, so two nulls match: with nothing stored,
	 * isRemindedVersion(null) returns true.
	 */
	public boolean isRemindedVersion(String checkVersion) {
		String reminedVersion = prefs.getString("pref_key_reminded_version", null);
		return TextUtils.equals(reminedVersion, checkVersion);
	}

	public boolean isMirrorTesla() {
		return prefs.getBoolean("pref_is_mirror_tesla", false);
	}

	public void setMirrorTesla(boolean isMirrorTesla) {
		prefs.putBoolean("pref_is_mirror_tesla", isMirrorTesla);
	}

	public boolean isMirrorBrowser() {
		return prefs.getBoolean("pref_is_mirror_browser", false);
	}

	public void setMirrorBrowser(boolean isMirrorBrowser) {
		prefs.putBoolean("pref_is_mirror_browser", isMirrorBrowser);
	}

	public void setBrowserMirrorAddress(String macAddress) {
		prefs.putString("pref_browser_mirror_address", macAddress);
	}

	public boolean needShowWifiFrequencyTip() {
		return prefs.getBoolean("PREF_KEY_NEED_SHOW_WIFI_FREQUENCY_TIP", true);
	}

	public void disableWifiFrequencyTip() {
		prefs.putBoolean("PREF_KEY_NEED_SHOW_WIFI_FREQUENCY_TIP", false);
	}

	public void setSlowNetworkTipTime(long time) {
		prefs.putLong("pref_show_slow_network_tips", time);
	}

	public long getSlowNetworkTipTime() {
		return prefs.getLong("pref_show_slow_network_tips", 0L);
	}

	public boolean isFirstShowBuyAdDialog() {
		return prefs.getBoolean("pref_key_is_first_show_buy_ad_dialog_new", true);
	}

	public void clearFirstShowBuyAdDialog() {
		prefs.putBoolean("pref_key_is_first_show_buy_ad_dialog_new", false);
	}

	public void setFreeTimesGoneTesla() {
		logger.debug("setFreeTimesGone PREF_KEY_IS_FREE_TIMES_GONE_TESLA");
		prefs.putBoolean("pref_is_free_times_gone_tesla", true);
	}

	public void setFreeTimesGoneBrowser() {
		logger.debug("setFreeTimesGone PREF_KEY_IS_FREE_TIMES_GONE_BROWSER");
		prefs.putBoolean("pref_is_free_times_gone_browser", true);
	}

	/**
	 * Set Ads Info
	 */
	public void setAdsInfo(String adsInfo) {
		prefs.putString("pref_key_ads_info", adsInfo);
	}

	public String getAdsInfo() {
		return prefs.getString("pref_key_ads_info", null);
	}

	public void setAccountInfo(String accoutInfo) {
		prefs.putString("pref_key_account_info", accoutInfo);
	}

	public String getAccountInfo() {
		return prefs.getString("pref_key_account_info", "");
	}

	/**
	 * for Digital Album
	 */
	public DigitalAlbumSettings getDigitalAlbumSettings(String deviceId) {

		// Returns the stored settings whose device id matches case-insensitively. When nothing is
		// stored or nothing matches, it returns a fresh default from
		// DigitalAlbumSettings.getDefault, which is not saved.
		ArrayList<DigitalAlbumSettings> arrayList = getDigitalAlbumSettingsList();

		if (arrayList == null) {
			return DigitalAlbumSettings.getDefault(deviceId);
		}

		for (DigitalAlbumSettings settings : arrayList) {
			if (settings.getDeviceId().equalsIgnoreCase(deviceId)) {
				return settings;
			}
		}

		return DigitalAlbumSettings.getDefault(deviceId);
	}

	/**
	 * for Digital Album
	 * @param settings
	 */
	public void saveDigitalAlbumSettings(DigitalAlbumSettings settings) {

		// Skip if null
		if (settings == null) {
			return;
		}

		// An existing entry for the same device receives only the play mode and duration of the
		// argument; the argument's other fields are dropped. Otherwise the argument is appended,
		// or becomes the only entry when nothing is stored.
		ArrayList<DigitalAlbumSettings> arrayList = getDigitalAlbumSettingsList();

		if (arrayList != null) {
			for (int i = 0; i < arrayList.size(); ++i) {
				DigitalAlbumSettings current = arrayList.get(i);
				if (current.getDeviceId().equalsIgnoreCase(settings.getDeviceId())) {
					current.setPlayMode(settings.getPlayMode());
					current.setDuration(settings.getDuration());

					saveDigitalAlbumSettingsList(arrayList);
					return;
				}
			}

			arrayList.add(settings);

			saveDigitalAlbumSettingsList(arrayList);
		} else {
			ArrayList<DigitalAlbumSettings> arrList = new ArrayList<>();
			arrList.add(settings);

			saveDigitalAlbumSettingsList(arrList);
		}
	}

	/**
	 * Entries are stored as their toString forms joined with semicolons and parsed back with
	 * fromString, so a toString containing a semicolon would split one entry in two. Items that
	 * fromString returns as null are skipped. An empty stored string gives null, not an empty
	 * list.
	 */
	public ArrayList<DigitalAlbumSettings> getDigitalAlbumSettingsList() {
		String jsonArrayStr = prefs.getString("pref_key_digital_album_settings", "");

		if (TextUtils.isEmpty(jsonArrayStr)) {
			return null;
		}

		String[] settings = jsonArrayStr.split(";");

		ArrayList<DigitalAlbumSettings> arrayList = new ArrayList<>();

		for (String item : settings) {
			DigitalAlbumSettings digitalAlbumSettings = DigitalAlbumSettings.fromString(item);
			if (digitalAlbumSettings != null) {
				arrayList.add(digitalAlbumSettings);
			}
		}

		return arrayList;
	}

	/**
	 * for Digital Album
	 * @param arrayList
	 */
	public void saveDigitalAlbumSettingsList(ArrayList<DigitalAlbumSettings> arrayList) {
		if (arrayList == null) {
			return;
		}

		// Joins the entries without a trailing separator. An empty list stores an empty string,
		// which getDigitalAlbumSettingsList then reads as null.
		StringBuilder strb = new StringBuilder();

		for (int i = 0; i < arrayList.size(); ++i) {
			strb.append(arrayList.get(i).toString());
			if (i != arrayList.size() - 1) {
				strb.append(";");
			}
		}

		prefs.putString("pref_key_digital_album_settings", strb.toString());
	}

	/**
	 * Returns null when no covers exist, or when no folder name matches the device id
	 * case-insensitively.
	 */
	public DigitalAlbumCovers getDigitalAlbumCovers(String deviceId) {

		ArrayList<DigitalAlbumCovers> result = getDeviceFolderCovers();

		if (result == null) {
			return null;
		}

		for (DigitalAlbumCovers covers : result) {
			if (covers.getDeviceId().equalsIgnoreCase(deviceId)) {
				return covers;
			}
		}

		return null;
	}

	/**
	 * Treats each child of the external files directory as a device folder named by device id.
	 * Children whose listFiles returns null, such as plain files, are skipped. Up to three entries
	 * of each folder become covers in listFiles order: one fills the left cover, a second adds the
	 * top-right, a third adds the bottom-right, and any more are ignored. An empty folder still
	 * yields an entry with no covers.
	 */
	public ArrayList<DigitalAlbumCovers> getDeviceFolderCovers() {
		ArrayList<DigitalAlbumCovers> arrayList = null;
		File deviceFolder = getExternalFilesDir(null);

		if (deviceFolder.exists()) {
			File[] deviceFiles = deviceFolder.listFiles();
			if (deviceFiles == null || deviceFiles.length <= 0) {
				return null;
			}

			logger.info("deviceFolder:" + deviceFolder.getAbsolutePath());
			arrayList = new ArrayList<>();

			// Traversal all device id folder names
			for (File deviceIdFile : deviceFiles) {

				File[] subFiles = deviceIdFile.listFiles();

				// Folder is not null.
				if (subFiles != null) {
					DigitalAlbumCovers covers = new DigitalAlbumCovers();
					covers.setDeviceId(deviceIdFile.getName());

					if (subFiles.length >= 1) {
						covers.setFirstLeftCover(subFiles[0].getPath());
					}

					if (subFiles.length >= 2) {
						covers.setFirstLeftCover(subFiles[0].getPath());
						covers.setRightTopCover(subFiles[1].getPath());
					}

					if (subFiles.length >= 3) {
						covers.setFirstLeftCover(subFiles[0].getPath());
						covers.setRightTopCover(subFiles[1].getPath());
						covers.setRightBottomCover(subFiles[2].getPath());
					}

					arrayList.add(covers);
				}
			}

			return arrayList;
		}

		return null;
	}

	/**
	 * Registers this class with LogManager and then fetches the logger again, so the field is
	 * re-obtained after that registration.
	 */
	public void initLogging() {
		LogManager.init(getApplicationContext());
		LogManager.register(MirrorApplication.class, getApplicationContext());

		logger = Logger.getLogger("MirrorApplication");
	}
}
