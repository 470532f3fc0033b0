/*
 * Acts as the process-wide application object: one static instance holds a private preferences
 * store and an optional JSON config, and most of the app reads and writes flags, counters, device
 * history and settings through its getters and setters. onCreate runs first; it opens the
 * preference file, derives an instance id, loads the config text from a file in the external cache
 * and records the first launch. initApp is a separate call that sets up logging and then many
 * singleton managers in a fixed order, and registers lifecycle callbacks that track the resumed
 * activity. Config-driven getters re-parse configJson on every call and fall back to preference
 * values or defaults when a key is absent. Device history is kept as JSON arrays under preference
 * keys, with merge rules that keep one entry per id and drop stale entries that share an IP.
 */
package com.obtazo.swiftlink.mirror;

import app.util.AgreementPrefs;
import app.util.AppUtil;
import app.util.DeviceInfo2;
import app.util.EncodeUtil;
import app.util.EncodedConfigStrings;
import app.util.JsonUtil;
import app.util.NetworkMonitor;
import app.util.SharedPrefsHelper;
import app.util.ToastHelper;
import com.obtazo.swiftlink.mirror.util.ToastUtil;

import app.network.Provider2;
import app.network.DeviceIds;

import app.crashlog.CrashHandler;
import app.crashlog.LogFiles;

import app.cast.RenderTarget;

import dlna.DlnaManager;

import analytics.Analytics;
import analytics.AnalyticsManager;

import com.obtazo.swiftlink.mirror.analytics.GAManager;
import com.obtazo.swiftlink.mirror.analytics.NeroAnalyticsManager;

import com.obtazo.swiftlink.mirror.service.NeroServiceManager;

import com.obtazo.swiftlink.mirror.tv.mirror.MirrorStatus;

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
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.obtazo.swiftlink.mirror.Account.AccountManager;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchServiceManager;
import com.obtazo.swiftlink.mirror.digitalgallery.DigitalAlbumCovers;
import com.obtazo.swiftlink.mirror.digitalgallery.DigitalAlbumSettings;
import com.obtazo.swiftlink.mirror.digitalgallery.FileTransferManager;
import com.obtazo.swiftlink.mirror.entity.DeviceHistoryInfo;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceStatusTypes;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.fileTransfer.FileTransferManager2;
import com.obtazo.swiftlink.mirror.pay.PaymentManager;
import com.obtazo.swiftlink.mirror.abconfig.AbTestRemoteConfig;
import com.obtazo.swiftlink.mirror.ad.external.ExternalADManager;
import com.obtazo.reward.PlatformType;
import com.obtazo.reward.RewardPlatformManager;
import com.obtazo.swiftlink.mirror.service.model.EventFirstLaunch;
import com.obtazo.swiftlink.mirror.service.model.NeroMessage;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;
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

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own beyond the fields below; almost every getter and setter is a thin
 * wrapper over a key in the private preference file opened in onCreate.
 */
public class MirrorApplication extends Application {
    /**
     * Also serves as the log4j logger name, both here and when initLogging looks the logger up
     * again.
     */
    final String tag = "MirrorApplication";

    /**
     * Replaced in initLogging after LogFiles has set up file logging, so messages logged before
     * initApp go through the logger obtained at construction time.
     */
    private Logger logger = Logger.getLogger(tag);

    /**
     * Created in onCreate, so any preference accessor called before onCreate would hit a null
     * reference.
     */
    private SharedPrefsHelper prefs;
    /**
     * Cache for getUuid; once a config deviceId has been seen, it holds that value instead of the
     * hashed one.
     */
    private String uuid;
    private String deviceUuid;
    private String instanceId;
    /**
     * In-memory only: true just in the process where checkFirstLaunch flipped the stored flag,
     * until setNotFirstLaunch clears it.
     */
    private boolean firstLaunch;
    private RenderTarget callback;

    /**
     * Set through setOldUserFlag and read by isFlagSet; never persisted, so it resets to false on
     * every process start.
     */
    private boolean flagSet = false;

    /**
     * Assigned at the start of onCreate; getInstance returns null until then.
     */
    private static MirrorApplication instance;
    /**
     * Volatile because it is written by the lifecycle callback on the main thread and may be read
     * from other threads through getCurrentActivity.
     */
    private volatile Activity currentActivity;


    private String timeZoneKey = "timeZone";
    private String debugModeKey = "debugMode";
    private String deviceIdKey = "deviceId";
    private String userTypeKey = "userType";
    private String countryKey = "country";
    private String checkTimeKey = "checkTime";
    private String configJson;
    /**
     * Fallback for getCheckIntervalMinutes: 12 * 60 = 720 minutes, which tryCheckRight turns into
     * 43,200,000 ms.
     */
    private long defaultCheckInterval = 12 * 60; // 12小时(minutes)
    /**
     * Sentinel returned by getUserType when the config has no usable userType; isOldUser treats it
     * as "ask the stored preference".
     */
    public final int invalidValue = -1;
    public final int typeSingle = 1;
    /**
     * getUserType accepts only typeSingle and typeDual from the config; any other number, typeQuad
     * included, yields invalidValue.
     */
    public final int typeDual = 2;
    public final int typeQuad = 4;

    public final float defaultZoom = 7.5f;
    public final int defaultHours = 24;
    public final int zeroValue = 0;
    public final int maxWidth = 1920;
    /**
     * Defaults for getEncodeMaxWidth and getEncodeMaxHeight when no value has been saved.
     */
    public final int maxHeight = 1920;
    public final int defaultPairMode = 2;

    /**
     * In-memory flag that makes isMirroring report true even when MirrorManager is not in the
     * Mirroring state.
     */
    public boolean remoteMirrorEnabled = false;

    public boolean startedFromCloudAuthorization = false;



    /**
     * Returns the object stored by onCreate; callers reaching it before the application is created
     * get null.
     */
    public static MirrorApplication getInstance() {
        return instance;
    }

    /**
     * The builder has no detect calls, so on API 24 and above the VM policy is replaced by one
     * that flags nothing.
     */
    private void relaxVmPolicy() {
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
    }

    /**
     * Shows a dialog titled with the app name when an activity is given, otherwise a long toast;
     * the toast path uses ToastHelper, which is initialised in initApp.
     */
    private void showMessage(String message, AppCompatActivity activity) {
        if (activity != null) {
            DialogManager.createMessageDialog(
                    MirrorApplication.getInstance().getAppName(), message, activity.getSupportFragmentManager());
        } else {
            ToastHelper.getInstance().showLongText(message);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so the helpers below, and any code they reach, can use
        // getInstance.
        instance = this;

        // Must precede loadTestData and checkFirstLaunch, which both go through prefs or the
        // config it feeds.
        prefs = new SharedPrefsHelper(this, "pref_file_application", Context.MODE_PRIVATE);
        instanceId = getInstanceId();

        // Fills configJson before anything can read it; all the config-based getters use whatever
        // text this call loads.
        loadTestData();

        checkFirstLaunch();
    }


    /**
     * Hashes the Android id, user serial and the current time, so the value differs on every
     * process start and is only stable within one run.
     */
    public String getInstanceId() {
        if (instanceId == null) {
            // UUID.nameUUIDFromBytes builds a name-based (type 3) UUID by MD5-hashing the given
            // bytes, so equal inputs always give the same UUID string.
            instanceId = UUID.nameUUIDFromBytes(DeviceInfo2.md5Bytes(DeviceInfo2.getAndroidId(getApplicationContext()) + "_" + DeviceInfo2.getUserSerial(getApplicationContext()) + "_" + System.currentTimeMillis())).toString();
        }
        return instanceId;
    }

    /**
     * Same recipe as getUuid but built through DeviceIds and without the time part, so it stays
     * the same across restarts for a given Android id and user serial.
     */
    public String getDeviceUuid() {
        if (deviceUuid == null) {
            deviceUuid = UUID.nameUUIDFromBytes(DeviceIds.md5(DeviceIds.getAndroidId(getApplicationContext()) + "_" + DeviceIds.getUserSerial(getApplicationContext()))).toString();
        }
        return deviceUuid;
    }

    /**
     * The identity handed to NeroServiceManager in initApp; unlike getUuid, the config deviceId
     * never overrides it.
     */
    public String getClientId() {
        return getDeviceUuid();
    }


    /**
     * Must be called after onCreate because it relies on prefs; one catch around the whole
     * sequence means an exception in any init step skips every later step, including the lifecycle
     * callback registration, without crashing the app.
     */
    public void initApp() {
        // Runs first so the logger field points at the file-backed logger before the "init"
        // message and any errors below are logged.
        initLogging();
        try {
            logger.info("init");
            PaymentManager.getInstance().init(this);
            ExternalADManager.getInstance().init(this);
            AbTestRemoteConfig.getInstance().setup();
            RewardPlatformManager.getInstance().init(this, PlatformType.Tapjoy);
            ToastHelper.getInstance().init(this);
            ToastUtil.getInstance().init(this);
            NetworkMonitor.getInstance().init(this);
            Provider2.getInstance().init(this);
            MirrorController.getInstance().init(this);
            DeviceSearchServiceManager.getInstance().setAppContext(this);
            DlnaManager.getInstance().setContext(this);
            NeroServiceManager.getInstance().init(getClientId(), "");
            // 此处初始化用户组件
            AccountManager.getInstance().init();
            // 初始化崩溃日志
            CrashHandler.getInstance().init(this);
            AgreementPrefs.getInstance(this);
            FileTransferManager.getInstance().init(this);
            GAManager.getInstance().init(this);
            Analytics.getInstance().initLogger(this);
            NeroAnalyticsManager.getInstance().init();
            // Clears both persisted mirror-mode flags on every init, so a mode left on from the
            // previous process does not carry over.
            setMirrorBrowser(false);
            setMirrorTesla(false);
            relaxVmPolicy();
            FileTransferManager2.getInstance().init(this);
            // Reset to null so getCurrentActivity returns nothing until the first activity is
            // resumed after registration.
            currentActivity = null;
            registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {
                    // Only onActivityResumed updates the field; pause or destroy do not clear it,
                    // so it can still point at an activity that is no longer in front.
                    currentActivity = activity;
                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {
                    // The last stop before the process ends is sent as the stop event of the next start.
                    prefs.putLong2("pref_key_last_stop_time", System.currentTimeMillis());
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            });
            logger.info("init END");
        } catch (Exception e) {
            e.printStackTrace();
            // Errors are logged and swallowed; callers cannot tell whether initApp completed.
            logger.error("init exception");
            logger.error(e);
        }
    }

    /**
     * The stored flag starts absent (read as false) and is set to true after the first call, so
     * the first-launch event is sent at most once per install unless the preference file is
     * cleared.
     */
    public void checkFirstLaunch() {
        if (!prefs.getBoolean("pref_first_launch", false)) {
            firstLaunch = true;
            // Sent before the flag is written; if the process dies in between, the event can be
            // sent again on the next start.
            AnalyticsManager.getInstance().sendEvent(new EventFirstLaunch().toJson(), NeroMessage.EVENT_FIRST_START);
            prefs.putBoolean2("pref_first_launch", true);
        }
    }

    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    /**
     * Only clears the in-memory flag; the stored "pref_first_launch" stays true.
     */
    public void setNotFirstLaunch() {
        firstLaunch = false;
    }

    /**
     * 读取外部缓存目录 testFiles 下第一个文件作为配置
     */
    public void loadTestData() {
        Log.i("test", "getTestData");
        // String.valueOf turns a null external cache dir into the text "null" instead of throwing,
        // so the path check below simply fails to find the folder.
        String cacheDir = String.valueOf(getExternalCacheDir());
        String separator = File.separator;
        String folderPath = cacheDir + separator + "testFiles" + separator;
        Log.i("test", "folder:" + folderPath);
        File folder = new File(folderPath);
        if (!folder.exists()) {
            return;
        }
        File[] files = folder.listFiles();
        File targetFile;
        // listFiles returns null when the folder cannot be listed and gives no ordering guarantee,
        // so "first" file means whichever entry the file system lists first.
        if (files != null && files.length != 0) {
            targetFile = files[0];
        } else {
            targetFile = null;
        }
        if (targetFile == null) {
            return;
        }
        Log.i("test", "targetFile:" + targetFile);
        try (InputStreamReader streamReader = new InputStreamReader(new FileInputStream(targetFile));
             BufferedReader reader = new BufferedReader(streamReader)) {
            // Cleared only once the file opened; readLine strips line breaks, so a file with lines
            // {"a": and "1"} yields the single string {"a":"1"}.
            configJson = "";
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                configJson = configJson + line;
            }
            Log.i("test", "testData:" + configJson);
        } catch (Exception e) {
            logger.info("text read fail!");
        }
    }

    /**
     * Treats each subdirectory of the app's external files dir as one device whose name is the
     * device id, and takes up to its first three files as cover paths; returns null when the dir
     * is missing or empty.
     */
    public ArrayList loadAlbumCovers() {
        ArrayList covers = null;

        File deviceFolder = getExternalFilesDir(null);
        if (deviceFolder.exists()) {
            File[] dirs = deviceFolder.listFiles();
            if (dirs != null && dirs.length > 0) {
                logger.info("deviceFolder:" + deviceFolder.getAbsolutePath());
                covers = new ArrayList();
                for (File dir : dirs) {
                    // listFiles returns null for plain files, so only directories become cover
                    // entries.
                    File[] deviceCovers = dir.listFiles();
                    if (deviceCovers == null) {
                        continue;
                    }
                    DigitalAlbumCovers cover = new DigitalAlbumCovers();
                    cover.setDeviceId(dir.getName());
                    // Cascading checks fill slots by count: one file sets only the left cover, two
                    // add the top-right, three or more add the bottom-right; extra files are
                    // ignored.
                    if (deviceCovers.length >= 1) {
                        cover.setFirstLeftCover(deviceCovers[0].getPath());
                    }
                    if (deviceCovers.length >= 2) {
                        cover.setFirstLeftCover(deviceCovers[0].getPath());
                        cover.setRightTopCover(deviceCovers[1].getPath());
                    }
                    if (deviceCovers.length >= 3) {
                        cover.setFirstLeftCover(deviceCovers[0].getPath());
                        cover.setRightTopCover(deviceCovers[1].getPath());
                        cover.setRightBottomCover(deviceCovers[2].getPath());
                    }

                    covers.add(cover);
                }
            }
        }

        return covers;
    }

    /**
     * Rebuilds the whole cover list from disk on every call and returns the first entry whose
     * directory name equals the id ignoring case, or null.
     */
    public DigitalAlbumCovers getDigitalAlbumCovers(String deviceId) {
        ArrayList allCovers = loadAlbumCovers();
        if (allCovers == null) {
            return null;
        }
        for (Object item : allCovers) {
            DigitalAlbumCovers cover = (DigitalAlbumCovers) item;
            if (cover.getDeviceId().equalsIgnoreCase(deviceId)) {
                return cover;
            }
        }

        return null;
    }

    /**
     * Stored as one string of DigitalAlbumSettings.toString values joined with ";"; entries that
     * fromString cannot parse (returns null) are dropped, and an empty or missing value yields
     * null rather than an empty list.
     */
    public ArrayList loadAlbumSettings() {
        String data = prefs.getString("pref_key_digital_album_settings", "");
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        String[] items = data.split(";");
        ArrayList settingsList = new ArrayList();
        for (String item : items) {
            DigitalAlbumSettings settings = DigitalAlbumSettings.fromString(item);
            if (settings != null) {
                settingsList.add(settings);
            }
        }
        return settingsList;
    }

    /**
     * Never returns null: a missing list or an unknown id both fall back to
     * DigitalAlbumSettings.getDefault for that id.
     */
    public DigitalAlbumSettings getDigitalAlbumSettings(String deviceId) {
        ArrayList allSettings = loadAlbumSettings();
        if (allSettings == null) {
            return DigitalAlbumSettings.getDefault(deviceId);
        }
        for (Object item : allSettings) {
            DigitalAlbumSettings settings = (DigitalAlbumSettings) item;
            if (settings.getDeviceId().equalsIgnoreCase(deviceId)) {
                return settings;
            }
        }
        return DigitalAlbumSettings.getDefault(deviceId);
    }

    /**
     * Merges one device's settings into the stored list, matching device id ignoring case, then
     * writes the whole list back.
     */
    public void saveDigitalAlbumSettings(DigitalAlbumSettings settings) {
        if (settings == null) {
            return;
        }
        ArrayList settingsList = loadAlbumSettings();
        if (settingsList != null) {
            for (int i = 0; i < settingsList.size(); i++) {
                DigitalAlbumSettings saved = (DigitalAlbumSettings) settingsList.get(i);
                if (saved.getDeviceId().equalsIgnoreCase(settings.getDeviceId())) {
                    // Only play mode and duration are copied onto the saved entry; any other
                    // fields of the passed object are not stored for an existing device.
                    saved.setPlayMode(settings.getPlayMode());
                    saved.setDuration(settings.getDuration());
                    saveAlbumSettingsList(settingsList);
                    return;
                }
            }
            // No match: the new settings are appended, so each device id appears at most once as
            // long as all writes go through here.
            settingsList.add(settings);
            saveAlbumSettingsList(settingsList);
            return;
        }
        // Nothing stored yet (or only unparseable text), so a one-element list replaces it.
        ArrayList newList = new ArrayList();
        newList.add(settings);
        saveAlbumSettingsList(newList);
    }

    /**
     * Inverse of loadAlbumSettings; an empty list writes an empty string, which loadAlbumSettings
     * then reads back as null.
     */
    public void saveAlbumSettingsList(ArrayList settingsList) {
        if (settingsList == null) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < settingsList.size(); i++) {
            builder.append(((DigitalAlbumSettings) settingsList.get(i)).toString());
            // The separator goes between items only, e.g. three settings give "a;b;c" with no
            // trailing ";".
            if (i != settingsList.size() - 1) {
                builder.append(";");
            }
        }
        prefs.putString2("pref_key_digital_album_settings", builder.toString());
    }

    /**
     * Deletes expired log files first, then configures file logging for this class and re-fetches
     * the logger so later messages go to the configured appenders.
     */
    public void initLogging() {
        LogFiles.deleteExpiredLogs(getApplicationContext());
        LogFiles.getLogger(MirrorApplication.class, getApplicationContext());
        logger = Logger.getLogger(this.tag);
    }

    public Activity getCurrentActivity() {
        return this.currentActivity;
    }

    public RenderTarget getCallback() {
        return this.callback;
    }

    public void setCallback(RenderTarget callback) {
        this.callback = callback;
    }

    /**
     * On API 24+ uses the first entry of the default locale list, otherwise Locale.getDefault;
     * true only for the "zh" language code, regardless of region.
     */
    public boolean isChineseLocale() {
        String language = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            language = LocaleList.getDefault().get(0).getLanguage();
        } else {
            language = Locale.getDefault().getLanguage();
        }
        if (language.equals(Locale.CHINESE.getLanguage())) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isConnected() {
        return MirrorController.getInstance().isConnected();
    }

    public void startCheckNetwork() {
        NetworkMonitor.getInstance().updateNetwork(this);
    }

    /**
     * True when MirrorManager reports Mirroring, or when setRemoteMirrorEnabled(true) has been
     * called, even with no local mirror session.
     */
    public boolean isMirroring() {
        return MirrorManager.getInstance().getMirrorState() == MirrorStatus.Mirroring || remoteMirrorEnabled;
    }

    /**
     * 是否是老用户
     * @return
     */
    public boolean isOldUser() {
        // Config wins: userType 2 gives true and 1 gives false; with no usable userType, the
        // stored old-user flag counts only after setHistoryOrderFetched has been called, otherwise
        // false.
        int userType = getUserType();
        // 配置优先返回
        if (userType == invalidValue) {
            boolean historyFetchfinished = isHistoryOrderFetched();
            if (historyFetchfinished) {
                return prefs.getBoolean("pref_key_old_user", false);
            } else {
                return false;
            }
        } else if (userType == typeDual) {
            return true;
        } else {
            return false;
        }
    }

    public void setOldUser(boolean oldUser) {
        logger.info("set isOldUser " + oldUser);
        prefs.putBoolean2("pref_key_old_user", oldUser);
    }

    /**
     * 获取当前的 地区
     * @return ru，cn 等等
     */
    public String getCountry() {
        // Re-parses configJson on each call; returns null with no config or no "country" key.
        String country = null;
        if (configJson != null && !"".equals(configJson)) {
            Map<String, String> jsonBean = JsonUtil.jsonToMap(configJson);
            if (jsonBean.containsKey(countryKey)) {
                country = jsonBean.get(countryKey);
            }
        }
        return country;
    }


    /**
     * Returns the "deviceId" value from the config, or null; getUuid uses it to override the
     * hashed uuid.
     */
    public String getConfigDeviceId() {
        String deviceId = null;
        if(configJson != null && !"".equals(configJson)) {
            Map<String, String> jsonBean = JsonUtil.jsonToMap(configJson);
            if (jsonBean.containsKey(deviceIdKey)) {
                deviceId = jsonBean.get(deviceIdKey);
            }
        }
        return deviceId;
    }

    /**
     * Accepts only 1 or 2; a value such as "4" or a non-number like "x" both end at invalidValue,
     * the latter after logging the parse error.
     */
    private int getUserType() {
        if (TextUtils.isEmpty(configJson)) {
            return invalidValue;
        }

        Map<String, String> json = JsonUtil.jsonToMap(configJson);
        if (json.containsKey(userTypeKey)) {
            String  type = json.get(userTypeKey);
            try {
                int typeValue = Integer.valueOf(type);
                if (typeValue == typeDual || typeValue == typeSingle) {
                    return typeValue;
                }
            } catch (NumberFormatException e) {
                logger.info("illegal type data ! " + type + "   message:" +e.toString());
            }
        }
        return invalidValue;
    }


    /**
     * Returns -100 when there is no config, the key is missing, or the value does not parse as an
     * int; e.g. "timeZone":"8" gives 8, "8.5" gives -100.
     */
    public int getTimeZone() {
        int timeZone = -100;
        if(configJson != null && !"".equals(configJson)) {
            Map<String, String> jsonBean = JsonUtil.jsonToMap(configJson);
            String timeZoneString = "-100";
            if (jsonBean.containsKey(timeZoneKey)) {
                timeZoneString = jsonBean.get(timeZoneKey);
            }
            try {
                timeZone = Integer.valueOf(timeZoneString).intValue();
            } catch (Exception e) {
                logger.info("illegal number ! " + timeZoneString);
            }
        }
        return timeZone;
    }

    /**
     * Only updates the in-memory flagSet; unrelated to the persisted old-user flag written by
     * setOldUser.
     */
    public void setOldUserFlag(boolean isOld) {
        flagSet = isOld;
    }

    public boolean isFlagSet() {
        return flagSet;
    }

    /**
     * Gate used by isOldUser: until this is true, the stored old-user flag is ignored.
     */
    public boolean isHistoryOrderFetched() {
        return prefs.getBoolean("pref_key_history_order_get", false);
    }

    public void setHistoryOrderFetched() {
        prefs.putBoolean2("pref_key_history_order_get", true);
    }

    public void setSubscriptionFetched(boolean fetched) {
        prefs.putBoolean2("pref_key_subscription_fetched", fetched);
    }

    /**
     * 是否在中国
     *
     * @return
     */
    public boolean isChinaBuild() {
        // Fixed at false, so in shouldShowAds only the final branch is reached.
        return false;
    }


    /**
     * Read-modify-write of the stored counter; two concurrent callers can both read the same value
     * and lose one increment.
     */
    public void incrementShowTimes() {
        int times = prefs.getInt("pref_key_is_show_times", this.zeroValue) + 1;
        prefs.putInt2("pref_key_is_show_times", times);
    }

    public void resetShowTimes() {
        prefs.putInt2("pref_key_is_show_times", this.zeroValue);
    }

    public int getDialogShowTimes() {
        return prefs.getInt("pref_key_dialog_show_times", 0);
    }

    public void incrementDialogShowTimes() {
        int times = getDialogShowTimes();
        prefs.putInt2("pref_key_dialog_show_times", times + 1);
    }

    /**
     * Read-and-clear: returns true on the first call ever and false on every later one, since the
     * flag is written false before returning.
     */
    public boolean isFirstUseAlbum() {
        boolean first = prefs.getBoolean("pref_is_first_use_album", true);
        prefs.putBoolean2("pref_is_first_use_album", false);
        return first;
    }

    public boolean isGuideConfirmed() {
        return prefs.getBoolean("pref_key_guide_confirmed", false);
    }

    public void setGuideConfirmed(boolean confirmed) {
        prefs.putBoolean2("pref_key_guide_confirmed", confirmed);
    }

    /**
     * With peek true the flag is only read, so a caller can check without using up the first-use
     * state; passing false returns the value and clears it.
     */
    public boolean isFirstUseDigitalSignage(boolean peek) {
        boolean first = prefs.getBoolean("PREF_KEY_IS_FIRST_USE_DIGITAL_SIGNAGE", true);
        if (!peek) {
            prefs.putBoolean2("PREF_KEY_IS_FIRST_USE_DIGITAL_SIGNAGE", false);
        }
        return first;
    }

    public boolean isFirstUseRemoteControl(boolean peek) {
        boolean first = prefs.getBoolean("pref_is_first_use_remote_control", true);
        if (!peek) {
            prefs.putBoolean2("pref_is_first_use_remote_control", false);
        }
        return first;
    }

    public boolean isFirstUseShareFile() {
        boolean first = prefs.getBoolean("pref_is_first_use_share_file", true);
        prefs.putBoolean2("pref_is_first_use_share_file", false);
        return first;
    }



    /**
     * 用户是否需要选购
     * @return
     */
    public boolean needsPurchase(){
        // For uuids ending in 2, 3, 5 or 6, the answer depends on whether setMirrored has ever
        // been called; any other last character always gives true, e.g. an id ending in "a" needs
        // purchase regardless of mirroring.
        String uuid = getUuid();
        if(uuid.endsWith("2") || uuid.endsWith("3") || uuid.endsWith("5") || uuid.endsWith("6")) {
            return isMirrored();
        }
        return true;
    }

    private boolean isMirrored() {
        boolean mirrored = prefs.getBoolean("PREF_KEY_IS_MIRRORED", false);
        return mirrored;
    }

    /**
     * One-way flag; nothing in this class clears it again, and needsPurchase reads it through
     * isMirrored.
     */
    public void setMirrored() {
        prefs.putBoolean2("PREF_KEY_IS_MIRRORED", true);
    }

    public void setFirstUseTesla(boolean isFirstUseTesla) {
        prefs.putBoolean2("pref_is_first_use_tesla", isFirstUseTesla);
    }

    public boolean isFirstUseTesla() {
        return prefs.getBoolean("pref_is_first_use_tesla", true);
    }

    public void setInstalledTV(boolean installed) {
        prefs.putBoolean2("pref_key_installed_tv", installed);
    }

    public void setFirstUseBrowser(boolean isFirstUseBrowser) {
        prefs.putBoolean2("pref_is_first_use_browser", isFirstUseBrowser);
    }

    public boolean isFirstUseBrowser() {
        return prefs.getBoolean("pref_is_first_use_browser", true);
    }

    public boolean isFirstUseMirrorScreen() {
        boolean isFirstUseMirrorScreen = prefs.getBoolean("pref_is_first_use_mirror_screen", true);
        prefs.putBoolean2("pref_is_first_use_mirror_screen", false);
        return isFirstUseMirrorScreen;
    }

    public void setFreeTimesGoneTesla() {
        logger.debug("setFreeTimesGone PREF_KEY_IS_FREE_TIMES_GONE_TESLA");
        prefs.putBoolean2("pref_is_free_times_gone_tesla", true);
    }

    public void setFreeTimesGoneBrowser() {
        logger.debug("setFreeTimesGone PREF_KEY_IS_FREE_TIMES_GONE_BROWSER");
        prefs.putBoolean2("pref_is_free_times_gone_browser", true);
    }

    /**
     * Adds to the stored minute total using the current stored value; a negative argument lowers
     * the total.
     */
    public void addMirrorScreenTotalTime(int minutes) {
        prefs.putInt2("pref_key_mirror_screen_total_time", getMirrorScreenTotalTime() + minutes);
    }

    public int getMirrorScreenTotalTime() {
        return prefs.getInt("pref_key_mirror_screen_total_time", this.zeroValue);
    }

    public void incrementMirrorScreenCount() {
        prefs.putInt2("pref_key_mirror_screen_count", getMirrorScreenCount() + 1);
    }

    public int getMirrorScreenCount() {
        return prefs.getInt("pref_key_mirror_screen_count", this.zeroValue);
    }

    public void setLastMirrorScreenDevice(String deviceName) {
        prefs.putString2("pref_key_last_mirror_screen_device", deviceName);
    }

    /**
     * Returns null when no device has been recorded, unlike the "last use" getters below which
     * default to an empty string.
     */
    public String getLastMirrorDevice() {
        return prefs.getString("pref_key_last_mirror_screen_device", null);
    }

    public void setRemoteMirrorEnabled(boolean enabled) {
        this.remoteMirrorEnabled = enabled;
    }

    public boolean hasEasyStream() {
        return prefs.getBoolean("pref_key_has_easy_stream", false);
    }

    public void setHasEasyStream(boolean hasEasyStream) {
        prefs.putBoolean2("pref_key_has_easy_stream", hasEasyStream);
    }

    /**
     * Throttled: PaymentManager.checkRight runs only once per check interval; the timestamp is
     * stored in milliseconds while the interval is in minutes.
     */
    public void tryCheckRight(Activity activity) {
        long now = System.currentTimeMillis();
        // 获取上一次访问时间
        long checkRightLastTime = prefs.getLong("pref_key_check_right_time", 0L);
        // Example: with the default 720 minutes the window is 43,200,000 ms, so a call one hour
        // after the last check returns early; a stored time of 0 always lets the check through.
        if (now - checkRightLastTime < getCheckIntervalMinutes() * 60000L) {
            return;
        }
        // Stamped before calling checkRight, so a failing or slow check is not retried until the
        // next window.
        prefs.putLong2("pref_key_check_right_time", now);
        logger.info("tryToCheckRight");
        if (PaymentManager.getInstance() != null) {
            PaymentManager.getInstance().checkRight(activity);
        }
    }

    /**
     * 记录检查授权的时间
     */
    public void setCheckRightTime() {
        // Resets the throttle window used by tryCheckRight without performing a check.
        long now = System.currentTimeMillis();
        prefs.putLong2("pref_key_check_right_time", now);
    }

    public long getPrefKeyLastStopTime() {
        return prefs.getLong("pref_key_last_stop_time", 0L);
    }

    /**
     * Reads "checkTime" from the config in minutes; a missing key or a non-number both give 720,
     * e.g. "60" gives 60 and "1h" gives 720.
     */
    public long getCheckIntervalMinutes() {
        long checkInterval = defaultCheckInterval;
        if(configJson != null && !"".equals(configJson)) {
            String checkIntervalString = String.valueOf(defaultCheckInterval);
            Map<String, String> jsonBean = JsonUtil.jsonToMap(configJson);
            if (jsonBean.containsKey(checkTimeKey)) {
                checkIntervalString = jsonBean.get(checkTimeKey);
            }
            try {
                checkInterval = Long.valueOf(checkIntervalString).longValue();
            } catch (Exception e) {
                logger.info("illegal number ! " + checkIntervalString);
                checkInterval = defaultCheckInterval;
            }
        }
        return checkInterval;
    }

    /**
     * Hashed from Android id and user serial through DeviceInfo2, then overridden by the config
     * deviceId whenever one is present.
     */
    public String getUuid() {
        if (uuid == null) {
            uuid = UUID.nameUUIDFromBytes(DeviceInfo2.md5Bytes(DeviceInfo2.getAndroidId(getApplicationContext()) + "_" + DeviceInfo2.getUserSerial(getApplicationContext()))).toString();
        }
        // Once overridden, the field keeps the config value, so later calls return it even without
        // re-hashing; the suffix test in needsPurchase then uses the config id.
        if(getConfigDeviceId() != null) {
            uuid = getConfigDeviceId();
        }
        return uuid;
    }

    public boolean isNotExcludedDevice() {
        // False only when the uuid equals this one fixed value; every other uuid gives true.
        return !TextUtils.equals(getUuid(), "95bc2d5a-2b19-34d1-83e0-30071d2330fd");
    }

    /**
     * 获取当前分辨率最大的宽度
     * @return
     */
    public int getEncodeMaxWidth() {
        return prefs.getInt("pref_key_encode_max_width", maxWidth);
    }

    /**
     * 获取当前分辨率最大的高度
     * @return
     */
    public int getEncodeMaxHeight() {
        return prefs.getInt("pref_key_encode_max_height", maxHeight);
    }

    public void setEncodeMaxWidth(int maxWidth) {
        prefs.putInt2("pref_key_encode_max_width", maxWidth);
    }

    public void setEncodeMaxHeight(int maxHeight) {
        prefs.putInt2("pref_key_encode_max_height", maxHeight);
    }

    public String getAppName() {
        return getResources().getString(R.string.swiftlink_mirror_name);
    }

    /**
     * Returns an empty string when the package manager cannot find this package.
     */
    public String getVersionName() {
        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("MirrorApplication", e.toString());
            versionName = "";
        }
        return versionName;
    }

    public void setPairMode(int pairMode) {
        prefs.putInt2("pref_key_pair_mode", pairMode);
    }

    /**
     * 获取当前配对的方式
     *
     * @return
     */
    public int getPairMode() {
        // Defaults to defaultPairMode (2) until setPairMode stores a value.
        return prefs.getInt("pref_key_pair_mode", defaultPairMode);
    }



    public void setFrameInterval(int frameInterval) {
        prefs.putInt2("pref_key_frame_interval", frameInterval);
    }

    public int getFrameInterval() {
        // Defaults to 2 when nothing has been stored.
        return prefs.getInt("pref_key_frame_interval", 2);
    }

    public boolean hasChangedFrameRate() {
        return prefs.getBoolean("pref_key_has_change_frame_rate", false);
    }

    public void setFrameRateChanged() {
        prefs.putBoolean2("pref_key_has_change_frame_rate", true);
    }

    /**
     * Empty or null values are ignored, so a stored choice is never cleared through this setter;
     * the same rule applies to the other "last use" setters below.
     */
    public void setAlbumLastUse(String albumLastUse) {
        if (TextUtils.isEmpty(albumLastUse)) {
            return;
        }
        prefs.putString2("PREF_KEY_ALBUM_LAST_USE", albumLastUse);
    }

    public String getAlbumLastUse() {
        return prefs.getString("PREF_KEY_ALBUM_LAST_USE", "");
    }

    public boolean isAlbumLastUse(String using) {
        // TextUtils.equals treats two nulls as equal; since the getter defaults to "", a null
        // argument matches nothing while "" matches the unset state.
        return TextUtils.equals(using, getAlbumLastUse());
    }

    public void setDeviceHomeLastUse(String deviceHomeLastUse) {
        if (TextUtils.isEmpty(deviceHomeLastUse)) {
            return;
        }
        prefs.putString2("PREF_KEY_DEVICE_HOME_LAST_USE", deviceHomeLastUse);
    }

    public String getDeviceHomeLastUse() {
        return prefs.getString("PREF_KEY_DEVICE_HOME_LAST_USE", "");
    }

    public boolean isDeviceHomeLastUse(String using) {
        return TextUtils.equals(using, getDeviceHomeLastUse());
    }

    public String getSignageLastUse() {
        return prefs.getString("PREF_KEY_SIGNAGE_LAST_USE", "");
    }

    public boolean isSignageLastUseEqual(String using) {
        return TextUtils.equals(using, getSignageLastUse());
    }

    public void setSendFilesLastUse(String sendFilesLastUse) {
        if (TextUtils.isEmpty(sendFilesLastUse)) {
            return;
        }
        prefs.putString2("PREF_KEY_SEND_FILES_LAST_USE", sendFilesLastUse);
    }

    public String getSendFilesLastUse() {
        return prefs.getString("PREF_KEY_SEND_FILES_LAST_USE", "");
    }

    public boolean isSendFilesLastUseEqual(String using) {
        return TextUtils.equals(using, getSendFilesLastUse());
    }

    public void setMirrorLastUse(String mirrorScreenLastUse) {
        if (TextUtils.isEmpty(mirrorScreenLastUse)) {
            return;
        }
        prefs.putString2("PREF_KEY_MIRROR_LAST_USE", mirrorScreenLastUse);
    }
    /**
     * 获取上一次镜像投屏
     * @return
     */
    public String getMirrorLastUse() { return prefs.getString("PREF_KEY_MIRROR_LAST_USE", ""); }

    public boolean isMirrorLastUse(String mirrorScreenLastUse) {
        return TextUtils.equals(mirrorScreenLastUse, getMirrorLastUse());
    }


    public void setBitrateMode(int bitrateMode) {
        prefs.putInt2("pref_key_bitrate_mode", bitrateMode);
    }

    public int getBitrateMode() {
        return prefs.getInt("pref_key_bitrate_mode", 4);
    }

    /**
     * The bitrate mode as text, e.g. the default mode 4 becomes "4".
     */
    public String getMirrorQuality() {
        return String.valueOf(getBitrateMode());
    }

    /**
     * Skips the write only while the rate has never been changed and the new value equals the
     * stored one; e.g. default 0, set 0 → nothing stored, set 1 → stored and flagged, later set 1
     * again → written again.
     */
    public void setFramerateMode(int framerateMode) {
        int oldFrameRate = getFramerateMode();
        if (!hasChangedFrameRate() && framerateMode == oldFrameRate) {
            return;
        }
        prefs.putInt2("pref_key_framerate_mode", framerateMode);
        setFrameRateChanged();
    }

    public int getFramerateMode() {
        return prefs.getInt("pref_key_framerate_mode", 0);
    }

    public int getAngle() {
        return prefs.getInt("pref_key_angle", 0);
    }

    /**
     * The 1280x720 start values are overwritten by Display.getSize, so the result is the default
     * display's current width in pixels.
     */
    public int getScreenWidth() {
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point(1280, 720);
        display.getSize(point);
        return point.x;
    }

    public boolean isVersionReminded(String version) {
        // A null version matches only when no reminded version has been stored, because the stored
        // default is null.
        return TextUtils.equals(version, prefs.getString("pref_key_reminded_version", null));
    }

    public void setRemindedVersion(String version) {
        prefs.putString2("pref_key_reminded_version", version);
    }

    public void setBrowserMirrorAddress(String  address) {
        prefs.putString2("pref_browser_mirror_address", address);
    }

    /**
     * Returns false only when codec info is present, the session is not a mirror-screen one, and
     * the width does not exceed the height; e.g. 1080x1920 with isMirrorScreen false gives false,
     * 1920x1080 gives true.
     */
    public boolean isCompatibleScreen(boolean isMirrorScreen, ScreenMirrorProto.MirrorInfoEntity mirrorInfo) {
        if (mirrorInfo != null) {
            if (mirrorInfo.hasCodecInfo()) {
                if (isMirrorScreen || mirrorInfo.getScreenWidth() > mirrorInfo.getScreenHeight()) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    public boolean isSurfaceView(View view) {
        if (view == null) {
            return false;
        }
        return view instanceof SurfaceView;
    }

    public boolean isMirrorTesla() {
        return prefs.getBoolean("pref_is_mirror_tesla", false);
    }

    public void setMirrorTesla(boolean isMirrorTesla) {
        prefs.putBoolean2("pref_is_mirror_tesla", isMirrorTesla);
    }

    public boolean isMirrorBrowser() {
        return prefs.getBoolean("pref_is_mirror_browser", false);
    }

    public void setMirrorBrowser(boolean isMirrorBrowser) {
        prefs.putBoolean2("pref_is_mirror_browser", isMirrorBrowser);
    }

    public void setMirroring(boolean isMirroring) {
        prefs.putBoolean2("IS_MIRRORING", isMirroring);
    }

    public void setShowFloatingView(boolean showFloatingView) {
        prefs.putBoolean2("pref_key_is_show_floating_view", showFloatingView);
    }

    /**
     * Reads the same key as isShowFloatingView, so both always agree; default true.
     */
    public boolean isFloatingViewShown() {
        return prefs.getBoolean("pref_key_is_show_floating_view", true);
    }

    public boolean isShowFloatingView() {
        return prefs.getBoolean("pref_key_is_show_floating_view", true);
    }


    /**
     * Read-and-clear like the other first-use checks: true only on the very first call.
     */
    public boolean isFirstReceiveMirror() {
        boolean isFirstReceiveMirror = prefs.getBoolean("PREF_KEY_IS_FIRST_RECEIVE_MIRROR", true);
        prefs.putBoolean2("PREF_KEY_IS_FIRST_RECEIVE_MIRROR", false);
        return isFirstReceiveMirror;
    }


    public boolean isFirstReceiveFile() {
        boolean isFirstReceiveFile = prefs.getBoolean("PREF_KEY_IS_FIRST_RECEIVE_FILE", true);
        prefs.putBoolean2("PREF_KEY_IS_FIRST_RECEIVE_FILE", false);
        return isFirstReceiveFile;
    }

    public int getReceiveMirrorAdaptationMode() {
        // Defaults to mode 1 until setReceiveMirrorAdaptationMode stores another value.
        return prefs.getInt("PREF_KEY_RECEIVE_MIRROR_ADAPTATION_MODE", 1);
    }

    public void setReceiveMirrorAdaptationMode(int mode) {
        prefs.putInt2("PREF_KEY_RECEIVE_MIRROR_ADAPTATION_MODE", mode);
    }

    public void setRemotePageStyle(boolean isRemotePageA) {
        prefs.putBoolean2("pref_key_remote_page_style", isRemotePageA);
    }

    public boolean isRemotePageStyle() {
        return prefs.getBoolean("pref_key_remote_page_style", true);
    }


    public void incrementRemoteClickCount() {
        int count = getRemoteClickCount();
        prefs.putInt2("pref_key_remote_click_count", count + 1);
    }

    public int getRemoteClickCount() {
        return prefs.getInt("pref_key_remote_click_count", 0);
    }

    public void incrementRemotePageOpenTime() {
        int count = prefs.getInt("pref_key_remote_page_open_time", 0);
        prefs.putInt2("pref_key_remote_page_open_time", count + 1);
    }

    public int getRemotePageOpenTime() {
        return prefs.getInt("pref_key_remote_page_open_time", 0);
    }
    /**
     * 返回是否已购买去除广告
     * @return
     */
    public boolean isAdRemoveBought() {
        return prefs.getBoolean("pref_key_ad_remove_bought", false);
    }

    /**
     * Picks the key from the given language code, with any code other than zh, ko, ru, ja or it
     * falling back to the "en" key, and stores the value Base64-encoded for getWebsiteConfig to
     * decode.
     */
    public void setVideoWebsite(String lang, String videoWebsite) {
        if (TextUtils.isEmpty(videoWebsite)) {
            return;
        }
        String key = null;
        if (lang.equals("zh")) {
            key = "pref_video_website_zh";
        } else if (lang.equals("ko")) {
            key = "pref_video_website_ko";
        } else if (lang.equals("ru")) {
            key = "pref_video_website_ru";
        } else if (lang.equals("ja")) {
            key = "pref_video_website_ja";
        } else if (lang.equals("it")) {
            key = "pref_video_website_it";
        } else {
            key = "pref_video_website_en";
        }

        // 保存编码后的值
        videoWebsite = EncodeUtil.base64Encode(videoWebsite);
        prefs.putString2(key, videoWebsite);
    }

    /**
     * Picks the key and a built-in encoded default from the device's default locale language,
     * decodes the stored or default string into a MediaWebsiteConfig, and strips null entries from
     * each of its four site lists.
     */
    public MediaWebsiteConfig getWebsiteConfig() {

        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();

        String key = null;
        String defaultValue = null;
        if (lang.equals("zh")) {
            key = "pref_video_website_zh";
            defaultValue = EncodedConfigStrings.encodedConfigPayloadA;
        } else if (lang.equals("ko")) {
            key = "pref_video_website_ko";
            defaultValue = EncodedConfigStrings.encodedConfigPayloadC;
        } else if (lang.equals("ru")) {
            key = "pref_video_website_ru";
            defaultValue = EncodedConfigStrings.encodedConfigPayloadD;
        } else if (lang.equals("ja")) {
            key = "pref_video_website_ja";
            defaultValue = EncodedConfigStrings.encodedConfigPayloadE;
        } else if (lang.equals("it")) {
            key = "pref_video_website_it";
            defaultValue = EncodedConfigStrings.encodedConfigPayloadF;
        } else {
            key = "pref_video_website_en";
            defaultValue = EncodedConfigStrings.encodedConfigPayloadB;
        }

        // The built-in default applies only when nothing is stored under the key; a stored value
        // is never merged with it.
        String localWebData = prefs.getString(key, defaultValue);
        MediaWebsiteConfig webConfig = (MediaWebsiteConfig) EncodeUtil.base64ToObject(localWebData, MediaWebsiteConfig.class);
        if (webConfig != null) {
            int i = 0;
            // Removing at i and then stepping back re-examines the element shifted into i; e.g.
            // [a, null, null, b] becomes [a, null, b] then [a, b], with b still checked. The same
            // pattern repeats for the other three lists.
            while (webConfig.getVideoWebsites() != null && i < webConfig.getVideoWebsites().size()) {
                if (webConfig.getVideoWebsites().get(i) == null) {
                    webConfig.getVideoWebsites().remove(i);
                    i--;
                }
                i += 1;
            }
            int j = 0;
            while (webConfig.getMusicWebsites() != null && j < webConfig.getMusicWebsites().size()) {
                if (webConfig.getMusicWebsites().get(j) == null) {
                    webConfig.getMusicWebsites().remove(j);
                    j--;
                }
                j += 1;
            }

            int k = 0;
            while (webConfig.getSocialWebsites() != null && k < webConfig.getSocialWebsites().size()) {
                if (webConfig.getSocialWebsites().get(k) == null) {
                    webConfig.getSocialWebsites().remove(k);
                    k--;
                }
                k += 1;
            }
            int m = 0;
            while (webConfig.getFavoriteWebsites() != null && m < webConfig.getFavoriteWebsites().size()) {
                if (webConfig.getFavoriteWebsites().get(m) == null) {
                    webConfig.getFavoriteWebsites().remove(m);
                    m--;
                }
                m += 1;
            }
            return webConfig;
        } else {
            // nothing stored and an empty default: an empty list (version 0) that a fetched one replaces
            return new MediaWebsiteConfig();
        }
    }

    public void setDebugMode (boolean isDebug) {
        prefs.putBoolean2("pref_is_debugMode", isDebug);
    }

    public boolean isDebugMode() {
        return prefs.getBoolean("pref_is_debugMode", false);
    }

    public void setAccountInfo(String json) {
        prefs.putString2("pref_key_account_info", json);
    }

    public String getAccountInfo() {
        return prefs.getString("pref_key_account_info", "");
    }

    public void setFreshDeskContact(String contact) {
        prefs.putString2("pref_key_fresh_desk_contact", contact);
    }

    public String getFreshDeskContact() {
        return prefs.getString("pref_key_fresh_desk_contact", "");
    }

    public void setAccountVip(boolean vip) {
        prefs.putBoolean2("pref_key_account_vip", vip);
    }

    public boolean isAccountVip() {
        return prefs.getBoolean("pref_key_account_vip", false);
    }

    /**
     * 是否有权限使用vip功能
     * @return
     */
    public boolean isVipOrAdFree() {
        // True when either the account VIP flag or the ad-removal purchase flag is stored as true.
        return isAccountVip() || isAdRemoveBought();
    }

    public void setAdRemoveBought(boolean version) {
        prefs.putBoolean2("pref_key_ad_remove_bought", version);
    }

    public void setTempFree(boolean isTempFree) {
        prefs.putBoolean2("pref_key_temp_free", isTempFree);
    }

    public boolean isTempFree() {
        return prefs.getBoolean("pref_key_temp_free", false);
    }

    /**
     * 比较平台版本
     */
    public Pair checkPlatformVersion(int type, TargetInfo selectedDevice, AppCompatActivity activity) {
        // Returns a Pair of two Booleans and may show an upgrade or not-supported message first;
        // type 3, 2 and 7 use per-client-type minimum versions, type 1 defers to
        // AppUtil.checkClientVersion, and any other type gives (true, true).
        int typeMirrorReceiver = 3;
        int typeMirrorRemote = 2;

        // Type 3 with a TV client skips this block and, since no later block handles type 3, ends
        // at the final (true, true).
        if (type == typeMirrorReceiver
                && selectedDevice.getClientType() != ScreenMirrorProto.ClientType.TV) {
            if (selectedDevice.getClientType() == ScreenMirrorProto.ClientType.AppleTV) {
                String minVersion = "2.0.28";
                // An upgrade prompt is shown when AppUtil.compareVersion(minimum, device version)
                // is negative; a device passing the check falls through past the type blocks to
                // (true, true).
                if (AppUtil.compareVersion(minVersion, selectedDevice.getVersion()) < 0) {
                    // 提示升级
                    String platformName = getString(R.string.platform_name_tv);
                    showMessage(getString(R.string.message_mirror_to_need_upgrade).replace("[PLATFORM_NAME]", platformName), activity);
                    return new Pair(false, false);
                }
            } else if (selectedDevice.getClientType() == ScreenMirrorProto.ClientType.Android
                    || selectedDevice.getClientType() == ScreenMirrorProto.ClientType.iOS) {
                // 提示，不支持作为投屏接收端
                // 获取手机平台名
                String platformName = getString(R.string.platform_name_phone);
                showMessage(getString(R.string.message_mirror_to_not_support).replace("[PLATFORM_NAME]", platformName), activity);
                return new Pair(false, false);
            } else if (selectedDevice.getClientType() == ScreenMirrorProto.ClientType.PC
                    || selectedDevice.getClientType() == ScreenMirrorProto.ClientType.MAC) {
                // 提示，不支持作为投屏接收端
                String platformName = getString(R.string.platform_name_pc);
                showMessage(getString(R.string.message_mirror_to_not_support).replace("[PLATFORM_NAME]", platformName), activity);
                return new Pair(false, false);
            } else if (selectedDevice.getClientType() == ScreenMirrorProto.ClientType.SamsungTV) {
                // 提示，不支持作为投屏接收端
                String platformName = getString(R.string.platform_name_samsung_tv);
                showMessage(getString(R.string.message_mirror_to_not_support).replace("[PLATFORM_NAME]", platformName), activity);
                return new Pair(false, false);
            } else {
                // Any other client type for type 3 returns (false, true) without a message.
                return new Pair(false, true);
            }
        }

        // PC and MAC clients skip this block for type 2 and reach (true, true); unlisted client
        // types also pass through after no check.
        if (type == typeMirrorRemote
                && selectedDevice.getClientType() != ScreenMirrorProto.ClientType.MAC
                && selectedDevice.getClientType() != ScreenMirrorProto.ClientType.PC) {
            if (selectedDevice.getClientType() == ScreenMirrorProto.ClientType.TV) {
                String minVersion = "2.19.18.1";
                if (AppUtil.compareVersion(minVersion, selectedDevice.getVersion()) < 0) {
                    // 提示升级
                    String platformName = getString(R.string.platform_name_tv);
                    showMessage(getString(R.string.message_mirror_to_need_upgrade).replace("[PLATFORM_NAME]", platformName), activity);
                    return new Pair(false, false);
                }
            } else if (selectedDevice.getClientType() == ScreenMirrorProto.ClientType.AppleTV) {
                String minVersion = "2.0.28";
                if (AppUtil.compareVersion(minVersion, selectedDevice.getVersion()) < 0) {
                    // 提示升级
                    String platformName = getString(R.string.platform_name_tv);
                    showMessage(getString(R.string.message_mirror_to_need_upgrade).replace("[PLATFORM_NAME]", platformName), activity);
                    return new Pair(false, false);
                }
            } else if (selectedDevice.getClientType() == ScreenMirrorProto.ClientType.iOS) {
                String minVersion = "3.0.26";
                if (AppUtil.compareVersion(minVersion, selectedDevice.getVersion()) < 0) {
                    // 提示升级
                    String platformName = getString(R.string.platform_name_phone);
                    showMessage(getString(R.string.message_mirror_to_need_upgrade).replace("[PLATFORM_NAME]", platformName), activity);
                    return new Pair(false, false);
                }
            } else if (selectedDevice.getClientType() == ScreenMirrorProto.ClientType.Android) {
                String minVersion = "6.2.2.1";
                if (AppUtil.compareVersion(minVersion, selectedDevice.getVersion()) < 0) {
                    // 提示升级
                    String platformName = getString(R.string.platform_name_phone);
                    showMessage(getString(R.string.message_mirror_to_need_upgrade).replace("[PLATFORM_NAME]", platformName), activity);
                    return new Pair(false, false);
                }
            } else if (selectedDevice.getClientType() == ScreenMirrorProto.ClientType.SamsungTV) {
                // 提示，不支持
                // 获取Samsung TV平台名
                String platformName = getString(R.string.platform_name_samsung_tv);
                showMessage(getString(R.string.message_mirror_to_not_support).replace("[PLATFORM_NAME]", platformName), activity);
                return new Pair(false, false);
            }
        }

        // Type 7 repeats the type 3 pattern with higher TV and AppleTV minimums, and likewise
        // returns (false, true) for unlisted client types.
        int typeBrowser = 7;
        if (type == typeBrowser) {
            if (selectedDevice.getClientType() == ScreenMirrorProto.ClientType.TV) {
                String minVersion = "2.20.10.1";
                if (AppUtil.compareVersion(minVersion, selectedDevice.getVersion()) < 0) {
                    // 提示升级
                    String platformName = getString(R.string.platform_name_tv);
                    showMessage(getString(R.string.message_mirror_to_need_upgrade).replace("[PLATFORM_NAME]", platformName), activity);
                    return new Pair(false, false);
                }
            } else if (selectedDevice.getClientType() == ScreenMirrorProto.ClientType.AppleTV) {
                String minVersion = "2.0.32";
                if (AppUtil.compareVersion(minVersion, selectedDevice.getVersion()) < 0) {
                    // 提示升级
                    String platformName = getString(R.string.platform_name_tv);
                    showMessage(getString(R.string.message_mirror_to_need_upgrade).replace("[PLATFORM_NAME]", platformName), activity);
                    return new Pair(false, false);
                }
            } else if (selectedDevice.getClientType() == ScreenMirrorProto.ClientType.Android
                    || selectedDevice.getClientType() == ScreenMirrorProto.ClientType.iOS) {
                // 提示，不支持作为浏览器接收端
                // 获取手机平台名
                String platformName = getString(R.string.platform_name_phone);
                showMessage(getString(R.string.message_mirror_to_not_support).replace("[PLATFORM_NAME]", platformName), activity);
                return new Pair(false, false);
            } else if (selectedDevice.getClientType() == ScreenMirrorProto.ClientType.PC
                    || selectedDevice.getClientType() == ScreenMirrorProto.ClientType.MAC) {
                // 提示，不支持作为浏览器接收端
                String platformName = getString(R.string.platform_name_pc);
                showMessage(getString(R.string.message_mirror_to_not_support).replace("[PLATFORM_NAME]", platformName), activity);
                return new Pair(false, false);
            } else if (selectedDevice.getClientType() == ScreenMirrorProto.ClientType.SamsungTV) {
                // 提示，不支持作为浏览器接收端
                // 获取Samsung TV平台名
                String platformName = getString(R.string.platform_name_samsung_tv);
                showMessage(getString(R.string.message_mirror_to_not_support).replace("[PLATFORM_NAME]", platformName), activity);
                return new Pair(false, false);
            } else {
                return new Pair(false, true);
            }
        }

        // The first Boolean follows AppUtil.checkClientVersion, the second is always true for type
        // 1.
        if (type == 1) {
            if (AppUtil.checkClientVersion(selectedDevice, activity)) {
                return new Pair(true, true);
            }
            return new Pair(false, true);
        }
        return new Pair(true, true);
    }




    public void setShowSplash(boolean showSplash) {
        prefs.putBoolean2("pref_key_show_splash", showSplash);
    }

    public void setSoundDefault(boolean soundDefault) {
        prefs.putBoolean2("pref_key_sound_default", soundDefault);
    }

    public boolean isSoundDefault() {
        return prefs.getBoolean("pref_key_sound_default", true);
    }

    public void setSubscribeType(int type) {
        prefs.putInt2("pref_subscribe_type", type);
    }

    public int getSubscribeType() {
        return prefs.getInt("pref_subscribe_type", 0);
    }

    public long getSlowNetworkTipTime() {
        return prefs.getLong("pref_show_slow_network_tips", 0L);
    }

    public void setSlowNetworkTipTime(long lastTipTime) {
        prefs.putLong2("pref_show_slow_network_tips", lastTipTime);
    }

    public void setSurveyDialogShowed() {
        prefs.putBoolean2("pref_key_is_survey_dialog_showed", true);
    }

    public Boolean isSurveyDialogShowed() {
        return prefs.getBoolean("pref_key_is_survey_dialog_showed", false);
    }

    public void setLocationDialogShown(boolean shown) {
        prefs.putBoolean2("pref_key_has_show_location_dialog", shown);
    }

    public boolean hasShownLocationDialog() {
        return prefs.getBoolean("pref_key_has_show_location_dialog", false);
    }

    public void setRateMe(boolean rateMe) {
        prefs.putBoolean2("pref_key_rate_me", rateMe);
    }

    public boolean isRateMe() {
        return prefs.getBoolean("pref_key_rate_me", false);
    }

    public void setLastRateRemindCount(int count) {
        prefs.putInt2("pref_key_last_rate_remind_count", count);
    }

    public void setDeviceName(String deviceName) {
        prefs.putString2("pref_key_device_name", deviceName);
    }

    public String getDeviceName() {
        return prefs.getString("pref_key_device_name", AppUtil.getDeviceName(getApplicationContext()));
    }

    public DeviceHistoryInfo[] getHistoryDevices() {
        return getHistoryDevices(false);
    }

    /**
     * The isRemote flag selects between two separate JSON histories; a missing key gives null, and
     * unparseable JSON is logged and also gives null.
     */
    public DeviceHistoryInfo[] getHistoryDevices(boolean isRemote) {
        String historyDeviceStr = prefs.getString(isRemote ?
                "pref_key_history_paired_devices_receiver" : "pref_key_history_paired_devices", null);
        if (historyDeviceStr == null) {
            return null;
        }
        DeviceHistoryInfo[] devices = null;
        try {
            devices = JsonUtil.fromJson(historyDeviceStr, DeviceHistoryInfo[].class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return devices;
    }

    /**
     * With isSameNetwork false returns all stored devices; otherwise keeps only those whose IP
     * EncodeUtil.isSameSubnet puts in the subnet of the currently connected IP. Any exception,
     * e.g. from parsing, gives null.
     */
    public DeviceHistoryInfo[] getSearchedDevices(boolean isSameNetwork) {
        String historyDeviceStr = prefs.getString("pref_key_searched_devices", null);
        if (historyDeviceStr == null) {
            return null;
        }
        DeviceHistoryInfo[] oldDevices = null;
        try {
            oldDevices = JsonUtil.fromJson(historyDeviceStr, DeviceHistoryInfo[].class);
            if (!isSameNetwork) {
                return oldDevices;
            } else {
                ArrayList devices = new ArrayList();
                int i = 0;
                while (i < oldDevices.length) {
                    String tempIP = oldDevices[i].getIp();
                    String selfIP = NetworkMonitor.getInstance().getConnectedIp();
                    Log.d("MirrorApplication", "selfIP:" + selfIP + " tempIP:" + tempIP);
                    // The connected IP is fetched again for each device, so every device is
                    // compared against the value current at that moment.
                    if (EncodeUtil.isSameSubnet(tempIP, selfIP)) {
                        devices.add(oldDevices[i]);
                    }
                    i += 1;
                }
                DeviceHistoryInfo[] tempInfo = new DeviceHistoryInfo[devices.size()];
                return (DeviceHistoryInfo[]) devices.toArray(tempInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 保存搜索到的设备，同一 IP 的旧设备会被移除
     */
    public void saveSearchedDevice(TargetDeviceInfo info) {
        // Entries are matched by id ignoring case; the matching entry is updated in place and any
        // other entry with the same IP is dropped, then the whole list is re-serialised.
        if (info == null) {
            return;
        }
        try {
            DeviceHistoryInfo[] devices = getSearchedDevices(false);
            ArrayList list;
            if (devices == null) {
                list = new ArrayList();
            } else {
                list = new ArrayList(Arrays.asList(devices));
            }
            boolean found = false;
            for (int i = 0; i < list.size(); i++) {
                DeviceHistoryInfo device = (DeviceHistoryInfo) list.get(i);
                if (device.getId().equalsIgnoreCase(info.getId())) {
                    device.setName(info.getDeviceName());
                    device.setIp(info.getIp());
                    device.setPort(info.getTargetInfo().getPort());
                    device.setVersion(info.getTargetInfo().getVersion());
                    found = true;
                } else if (device.getIp().equalsIgnoreCase(info.getIp())) {
                    list.remove(i);
                    // Stepping back after removal re-checks the element that shifted into position
                    // i.
                    i--;
                }
            }
            if (!found) {
                // New entries are marked paired when the device status is OnlinePaired or
                // OfflinePaired.
                boolean paired = info.getTargetDeviceStatus() == TargetDeviceStatusTypes.OnlinePaired
                        || info.getTargetDeviceStatus() == TargetDeviceStatusTypes.OfflinePaired;
                list.add(new DeviceHistoryInfo(info, paired));
            }
            String json = JsonUtil.toJson(list);
            prefs.putString2("pref_key_searched_devices", json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void setPairedDevice(TargetDeviceInfo info) {
        setPairedDevice(info, false);
    }

    /**
     * Synchronized on the application object so two pairings cannot interleave their
     * read-merge-write of the same history key.
     */
    public synchronized void setPairedDevice(TargetDeviceInfo info, boolean isRemote) {
        try {
            logger.info("setPairedDevice; " + info.getId() + "; " + info.getIp());
            DeviceHistoryInfo[] devices = getHistoryDevices(isRemote);
            ArrayList list;
            if (devices == null) {
                list = new ArrayList();
            } else {
                list = new ArrayList(Arrays.asList(devices));
            }
            boolean found = false;
            // Walking backwards lets entries be removed without index adjustment; the
            // highest-index entry with the id is the one kept and updated, earlier duplicates of
            // that id are removed.
            for (int i = list.size() - 1; i >= 0; i--) {
                DeviceHistoryInfo device = (DeviceHistoryInfo) list.get(i);
                if (device.getId().equalsIgnoreCase(info.getId())) {
                    if (found) {
                        list.remove(i);
                    } else {
                        device.setName(info.getDeviceName());
                        device.setIp(info.getIp());
                        device.setPaired(true);
                        found = true;
                    }
                } else if (device.getIp().equalsIgnoreCase(info.getIp())) {
                    // Entries with another id but the same IP are removed, so the paired device's
                    // IP ends up owned by one entry.
                    list.remove(i);
                }
            }
            if (!found) {
                // An unknown id is appended already marked paired.
                list.add(new DeviceHistoryInfo(info, true));
            }
            String json = JsonUtil.toJson(list);
            if (isRemote) {
                prefs.putString2("pref_key_history_paired_devices_receiver", json);
            } else {
                prefs.putString2("pref_key_history_paired_devices", json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only clears the paired flag on matching entries; they stay in the local history list, so
     * hasPairedDevice still counts them.
     */
    public void removePairedDeviceById(String id) {
        try {
            DeviceHistoryInfo[] devices = getHistoryDevices(false);
            if (devices != null) {
                ArrayList list = new ArrayList(Arrays.asList(devices));
                for (int i = 0; i < list.size(); i++) {
                    if (((DeviceHistoryInfo) list.get(i)).getId().equalsIgnoreCase(id)) {
                        ((DeviceHistoryInfo) list.get(i)).setPaired(false);
                    }
                }
                String json = JsonUtil.toJson(list);
                prefs.putString2("pref_key_history_paired_devices", json);
            }
        } catch (Exception e) {
            logger.error("removePairedDeviceById   " + e.toString());
            e.printStackTrace();
        }
    }

    public String getAccountPurchaseInfo() {
        return prefs.getString("pref_key_account_purchase_info", "");
    }

    public void setAccountPurchaseInfo(String json) {
        prefs.putString2("pref_key_account_purchase_info", json);
    }

    /**
     * Opens the help page in a browser, choosing the Chinese-locale host when isChineseLocale is
     * true; a failure such as no app to handle the link is only logged.
     */
    public void openInAppHelp(Activity activity) {
        try {
            String url = MirrorApplication.getInstance().isChineseLocale() ? "https://cn.mirror-app.example/inapp/index.html"
                    : "https://www.mirror-app.example/inapp/index.html";
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            logger.info("open uri fail " + e.toString());
        }
    }

    public void openInAppHelpTopic(Activity activity) {
        try {
            String url = MirrorApplication.getInstance().isChineseLocale() ? "https://cn.mirror-app.example/inapp/index.html?index=311"
                    : "https://www.mirror-app.example/inapp/index.html?index=311";
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            logger.info("open uri fail " + e.toString());
        }
    }

    /**
     * Opens the system app-details settings screen; if AppUtil.getPackageInfo returns null the
     * package part of the URI is empty.
     */
    public void openAppDetailsSettings(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            PackageInfo packageInfo = AppUtil.getPackageInfo(activity);
            intent.setData(Uri.fromParts("package", packageInfo != null ? packageInfo.packageName : "", null));
            activity.startActivity(intent);
        }
    }

    /**
     * Returns true only after sending the open-customer-service request, which needs WeChat
     * installed with a supported API level of at least SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT;
     * otherwise, or on any exception, false.
     */
    public Boolean openWeChatCustomerService() {
        try {
            String appId = "YOUR_WECHAT_APP_ID"; // 填应用AppId
            IWXAPI api = WXAPIFactory.createWXAPI(this, appId);
            if (api.isWXAppInstalled() && api.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT) {
                WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
                req.corpId = "YOUR_CORP_ID"; // 企业ID
                req.url = "https://work.weixin.qq.com/kfid/YOUR_KF_ID"; //客服URL
                api.sendReq(req);
                return  true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("toWeChat fail:" + e.toString());
        }

        return false;
    }

    public boolean isWeChatInstalled() {
        try {
            String appId = "YOUR_WECHAT_APP_ID"; // 填应用AppId
            IWXAPI api = WXAPIFactory.createWXAPI(this, appId);
            if (api.isWXAppInstalled()) {
                return  true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("toWeChat fail:" + e.toString());
        }

        return false;
    }

    /**
     * Prefers WeChat customer service when WeChat is installed; otherwise opens a mailto intent to
     * the support address.
     */
    public void openWechatHelp() {
        if (MirrorApplication.getInstance().isWeChatInstalled()) {
            MirrorApplication.getInstance().openWeChatCustomerService();
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri data = Uri.parse("mailto:support@mirror-app.example");
                intent.setData(data);
                // Needed because startActivity here runs on the application context, which has no
                // task of its own to start the activity in.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                logger.info("toWechatHelp error : " + e.toString());
            }
        }
    }

    /**
     * Always true; the activity argument is not consulted.
     */
    public boolean canShowAudioPermissionDialog(Activity activity) {
        return true;
    }

    public boolean canShowDialogOn(Activity activity) {
        return true;
    }

    public boolean isShowingInAppDialog() {
        return false;
    }

    public void setAdDialogNotFirst() {
        prefs.putBoolean2("pref_key_is_first_show_buy_ad_dialog_new", false);
    }

    public boolean isFirstShowBuyAdDialog() {
        return prefs.getBoolean("pref_key_is_first_show_buy_ad_dialog_new", true);
    }

    public void setOnBoardingShowed() {
        prefs.putBoolean2("pref_key_is_on_boarding_showed", true);
    }

    public boolean isOnBoardingShown() {
        return prefs.getBoolean("pref_key_is_on_boarding_showed", false);
    }

    public void setShowNavigation() {
        prefs.putBoolean2("pref_key_is_navigation_shown", true);
    }

    public boolean isNavigationShown() {
        return prefs.getBoolean("pref_key_is_navigation_shown", false);
    }

    public void setBlackFridayPurchased(boolean black99aPurchased) {
        prefs.putBoolean2("pref_key_is_Black_Friday_Purchased", black99aPurchased);
    }

    public void setSpOfferPurchased(boolean purchased) {
        prefs.putBoolean2("pref_key_is_sp_offer_purchased", purchased);
    }

    public void setSpDialogShown(boolean shown) {
        prefs.putBoolean2("pref_key_is_sp_dialog_shown", shown);
    }

    public void setSpecialOfferStartTime(long time) {
        prefs.putLong2("pref_key_special_offer_start_time", time);
    }

    public long getSpecialOfferStartTime() {
        return prefs.getLong("pref_key_special_offer_start_time", 0L);
    }

    public void setAdsInfo(String adsInfo) {
        prefs.putString2("pref_key_ads_info", adsInfo);
    }

    public String getAdsInfo() {
        return prefs.getString("pref_key_ads_info", null);
    }

    public void setShowRewardAdv(boolean show) {
        prefs.putBoolean2("pref_key_show_reward_adv", show);
    }

    public void setRewardAdTime(long time) {
        prefs.putLong2("pref_key_reward_ad_time", time);
    }

    public long getRewardAdTime() {
        return prefs.getLong("pref_key_reward_ad_time", 0L);
    }

    public void setRewardTimestamp(String timestamp) {
        prefs.putString2("pref_key_reward_timestamp", timestamp);
    }

    public String getRewardTimestamp() {
        return prefs.getString("pref_key_reward_timestamp", "");
    }

    public void setWatchRewardTimes(int times) {
        prefs.putInt2("pref_key_watch_reward_times", times);
    }

    public int getWatchRewardTimes() {
        return prefs.getInt("pref_key_watch_reward_times", 0);
    }

    /**
     * With isChinaBuild fixed at false, the first two branches never match and the result is
     * always true.
     */
    public boolean shouldShowAds(Context context) {
        if (isChinaBuild() && isAdRemoveBought()) {
            return false;
        }
        if (isChinaBuild() && !isAdRemoveBought() && isWeChatInstalled()) {
            return true;
        }
        return !isChinaBuild();
    }

    public boolean canShowVideoPermissionDialog(Activity activity) {
        return true;
    }

    /**
     * Requires both the paired flag and an id match ignoring case, so entries unpaired by
     * removePairedDeviceById return false; parse failures are logged and give false.
     */
    public boolean isPairedDeviceId(String id, boolean isRemote) {
        if (TextUtils.isEmpty(id)) {
            return false;
        } else {
            DeviceHistoryInfo[] devices = null;
            try {
                devices = getHistoryDevices(isRemote);
                if (devices != null && devices.length != 0) {
                    int i = 0;

                    while (true) {
                        if (i >= devices.length) {
                            break;
                        }

                        DeviceHistoryInfo device = devices[i];
                        if (device.getPaired() && device.getId().equalsIgnoreCase(id)) {
                            return true;
                        }
                        i += 1;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }
    }

    /**
     * Returns the name of the first history entry with the id, whether or not it is still marked
     * paired; empty id or no match gives null.
     */
    public String getDeviceNameById(String id, boolean isRemote) {
        if (TextUtils.isEmpty(id)) {
            return null;
        } else {
            DeviceHistoryInfo[] devices = null;
            try {
                devices = getHistoryDevices(isRemote);
                if (devices != null && devices.length != 0) {
                    int i = 0;
                    while (true) {
                        if (i >= devices.length) {
                            break;
                        }
                        DeviceHistoryInfo device = devices[i];
                        if (device.getId().equalsIgnoreCase(id)) {
                            return device.getName();
                        }
                        i += 1;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * This checks the IP address to determine whether the device has been paired before.
     *
     * @param ip The checking IP
     * @return Whether the device has paired before
     */
    public boolean isPairedDeviceIp(String ip) {
        // Checks only the non-remote history and needs both the paired flag and an IP match
        // ignoring case.
        if (TextUtils.isEmpty(ip)) {
            return false;
        } else {
            DeviceHistoryInfo[] devices = getHistoryDevices(false); // Devices Paired
            if (devices != null && devices.length != 0) {
                for (int i = 0; i < devices.length; i++) {
                    DeviceHistoryInfo info = devices[i];
                    if (info.getPaired() && info.getIp().equalsIgnoreCase(ip)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }


    /**
     * This checks the ID to determine whether the device has been paired before.
     *
     * @param id The device ID
     * @return Whether the device has paired before
     */
    public boolean isPairedDevice(String id) {
        return isPairedDeviceId(id, false);
    }

    /**
     * Counts any stored entry, paired or not, so a history whose entries were all unpaired still
     * returns true.
     */
    public boolean hasPairedDevice() {
        DeviceHistoryInfo[] devices = getHistoryDevices(false);
        return devices != null && devices.length != 0;
    }

    /**
     * Overwrites the non-remote history with the given array as-is, with no id or IP merging; null
     * is ignored.
     */
    public void savePairedDevices(DeviceHistoryInfo[] devices) {
        if (devices == null) {
            return;
        }
        prefs.putString2("pref_key_history_paired_devices", JsonUtil.toJson(devices));
    }

    public boolean isDeviceSaved(String deviceName) {
        // The key is the prefix followed directly by the device name, so each name has its own
        // flag; a null name gives the suffix "null".
        return prefs.getBoolean("pref_key_is_device_saved" + deviceName, false);
    }

    /**
     * Uses the first locale of the app's resource configuration (the locale list on API 24+, the
     * single locale field before) and needs both language "ru" and country "RU"; errors count as
     * false.
     */
    public boolean isInRussia() {
        boolean isInRegion = false;
        try {
            Context context = getApplicationContext();
            Locale locale = null;
            if (Build.VERSION.SDK_INT >= 24) {
                locale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = context.getResources().getConfiguration().locale;
            }
            String lang = locale.getLanguage();
            String country = locale.getCountry();
            if ("ru".equals(lang) && "RU".equals(country)) {
                isInRegion = true;
            } else {
                isInRegion = false;
            }
        } catch (Exception e) {
            logger.error("isInRussia:" + e.toString());
            isInRegion = false;
        }
        return isInRegion;
    }

    /**
     * Same locale lookup as isInRussia but matches language "fa" with country "IR".
     */
    public boolean isInIran() {
        boolean isInRegion = false;
        try {
            Context context = getApplicationContext();
            Locale locale = null;
            if (Build.VERSION.SDK_INT >= 24) {
                locale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = context.getResources().getConfiguration().locale;
            }
            String lang = locale.getLanguage();
            String country = locale.getCountry();
            if ("fa".equals(lang) && "IR".equals(country)) {
                isInRegion = true;
            } else {
                isInRegion = false;
            }
        } catch (Exception e) {
            logger.error("isInRussia:" + e.toString());
            isInRegion = false;
        }
        return isInRegion;
    }

    public boolean isRestrictedRegion() {
        return isInRussia() || isInIran();
    }

    /**
     * True only for the "es" language code, whatever the region; on API 24+ it reads the first
     * entry of the default locale list.
     */
    public boolean isSpanish() {
        Locale locale = null;
        if (Build.VERSION.SDK_INT >= 24) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        if (!TextUtils.isEmpty(locale.getLanguage()) && locale.getLanguage().equals("es")) {
            return true;
        } else {
            return false;
        }
    }

    public Locale getLocale() {
        if (Build.VERSION.SDK_INT >= 24) {
            return LocaleList.getDefault().get(0);
        } else {
            return Locale.getDefault();
        }
    }

    public void setThreeDayTrialPurchased(boolean version) {
        prefs.putBoolean2("pref_key_is_Three_Day_Free_Trial_Purchased", version);
    }

    /**
     * True only when the config's "debugMode" value is exactly the string "1"; "true" or "01" give
     * false.
     */
    public boolean isDebugModeConfig() {
        if (configJson != null && !configJson.equals("")) {
            Map<String, String> jsonBean = JsonUtil.jsonToMap(configJson);
            if (jsonBean.containsKey(debugModeKey)) {
                String isDebugMode = jsonBean.get(debugModeKey);
                if (isDebugMode.equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean needShowWifiFrequencyTip() {
        return prefs.getBoolean("PREF_KEY_NEED_SHOW_WIFI_FREQUENCY_TIP", true);
    }

    public void disableWifiFrequencyTip() {
        prefs.putBoolean2("PREF_KEY_NEED_SHOW_WIFI_FREQUENCY_TIP", false);
    }

    /**
     * The stored JSON maps crash file names to their last report day; the "{}" default makes the
     * first parse succeed with no entries.
     */
    public String getCrashReportDates() {
        return prefs.getString("pref_key_crash_length", "{}");
    }

    /**
     * 同一文件每天只上报一次
     */
    public boolean shouldReportCrash(String fileName) {
        // Allows one report per file name per calendar day and records today's stamp whenever it
        // allows one, so the check also marks the file as reported.
        boolean result = true;
        String reportDatesJson = getCrashReportDates();
        try {
            JSONObject json = new JSONObject(reportDatesJson);
            int lastReportDate = 0;
            if (json.has(fileName)) {
                lastReportDate = json.getInt(fileName);
            }
            Calendar calendar = Calendar.getInstance();
            // Packs the date as year * 10000 + month * 100 + day, e.g. month 3 day 5 gives year *
            // 10000 + 305, so equal stamps mean the same local day.
            int date = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DATE);

            // Zero means the file has never been reported; any other stored day that differs from
            // today, earlier or later, allows a report.
            if (lastReportDate != 0 && lastReportDate == date) {
                result = false;
            } else {
                json.put(fileName, date);
                prefs.putString2("pref_key_crash_length", json.toString());
            }
        } catch (JSONException e) {
            logger.error(e);
            e.printStackTrace();
            // Unparseable stored JSON blocks reporting and is never rewritten here, so reports
            // stay blocked until the key is replaced.
            result = false;
        }
        return result;
    }



    public boolean isPermissionRequested(String permission) {
        // The permission string is appended directly to the key prefix, giving one flag per
        // permission name.
        return prefs.getBoolean("pref_key_is_permission_request" + permission, false);
    }

    public void setPermissionRequested(String permission) {
        prefs.putBoolean2("pref_key_is_permission_request" + permission, true);
    }

    public void incrementDenyAudio() {
        int count = getDenyAudioCount();
        prefs.putInt2("deny_audio_permission_count", count + 1);
    }

    private int getDenyAudioCount() {
        return prefs.getInt("deny_audio_permission_count", 0);
    }

    public void incrementDenyImage() {
        int count = getDenyImageCount();
        prefs.putInt2("deny_image_permission_count", count + 1);
    }

    private int getDenyImageCount() {
        return prefs.getInt("deny_image_permission_count", 0);
    }

    public void incrementDenyVideo() {
        int count = getDenyVideoCount();
        prefs.putInt2("deny_video_permission_count", count + 1);
    }

    private int getDenyVideoCount() {
        return prefs.getInt("deny_video_permission_count", 0);
    }

    /**
     * Per-permission counter stored under "deny_count_" plus the permission name; this is the
     * counter onPermissionsDenied updates.
     */
    public void incrementDenyCount(String permission) {
        int count = getDenyCount(permission);
        prefs.putInt2("deny_count_" + permission, count + 1);
    }

    private int getDenyCount(String permission) {
        return prefs.getInt("deny_count_" + permission, 0);
    }

    /**
     * Reads and logs the deny count but always returns true.
     */
    public boolean canShowPermissionDialog(String permission) {
        int count = getDenyCount(permission);
        Log.d("MirrorApplication", "canShowPermissionDialog(" + permission + ") ; Count: " + count);
        return true;
    }

    /**
     * Counts each denied entry once; grantResults is indexed in step with permissions, so it must
     * be at least as long as the permissions array.
     */
    public void onPermissionsDenied(String[] permissions, int[] grantResults) {
        if (permissions != null && permissions.length > 0) {
            for (int i = permissions.length - 1; i >= 0; i--) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    this.incrementDenyCount(permissions[i]);
                }
            }
        }
    }
}
