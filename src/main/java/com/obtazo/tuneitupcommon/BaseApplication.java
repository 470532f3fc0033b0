/*
 * Application subclass that publishes itself as a process-wide singleton and, on startup, sets up
 * logging, crash handling, toasts and ARouter. It also keeps a few settings in a private
 * SharedPreferences file: the saved SD card permission URI, the default compression quality and a
 * compression day value.
 */
package com.obtazo.tuneitupcommon;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.android.arouter.launcher.ARouter;
import app.crashlog.CrashHandler;
import app.util.SharedPrefsHelper;
import com.obtazo.swiftlink.mirror.log.LoggerManager;
import com.obtazo.swiftlink.mirror.util.ToastUtil;

public class BaseApplication extends Application {

    private static final String PREF_FILE_APPLICATION = "pref_file_application";
    private static final String PREF_KEY_SDCARD_PERMISSION_URL = "pref_sdcard_permission_url";
    private static final String PREF_KEY_COMPRESS_DEFAULT_QUALITY = "pref_compress_default_quality";//设置压缩画质
    private static final String PREF_KEY_COMPRESS_IN_RECENT_DAY = "pref_compress_recent_day";          //压缩相关
    /**
     * Set in onCreate, so getInstance returns null until the application has been created.
     */
    private static BaseApplication sInstance = null;
    private SharedPrefsHelper mApplicationPrefs;

    public static BaseApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the other setup so code run from the initializers below can already
        // reach getInstance.
        sInstance = this;

        initLog4J();
        CrashHandler.getInstance().init(this);
        // All the getters and setters below go through this helper, so they work only after
        // onCreate has run.
        mApplicationPrefs = new SharedPrefsHelper(this, PREF_FILE_APPLICATION, Context.MODE_PRIVATE);

        ToastUtil.getInstance().init(this);
        ARouter.init(this);
    }

    public void initLog4J() {
        LoggerManager.ClearCacheFile(getApplicationContext());
        LoggerManager.getLoggerInstance(getClass(), getApplicationContext());
    }


    /**
     * Returns null when nothing has been stored yet or the stored string is empty.
     */
    public Uri getSDCardPermissionUri() {
        String uriPath = mApplicationPrefs.getString(PREF_KEY_SDCARD_PERMISSION_URL, null);

        if (!TextUtils.isEmpty(uriPath)) {
            Uri uri = Uri.parse(uriPath);

            return uri;
        }

        return null;
    }


    /**
     * contentUri must not be null, since its string form is what gets stored.
     */
    public void setSDCardPermissionUri(Uri contentUri) {

        mApplicationPrefs.putString2(PREF_KEY_SDCARD_PERMISSION_URL, contentUri.toString());
    }

    public String getCompressQualityType() {
        // Returns "MEDIUM" when no quality has been saved.
        return mApplicationPrefs.getString(PREF_KEY_COMPRESS_DEFAULT_QUALITY, "MEDIUM");
    }

    public void setCompressQualityType(String quality) {

        mApplicationPrefs.putString2(PREF_KEY_COMPRESS_DEFAULT_QUALITY, quality);
    }


    public long getCompressRecentDay() {
        // Returns 0 when no value has been saved.
        return mApplicationPrefs.getLong(PREF_KEY_COMPRESS_IN_RECENT_DAY, 0);
    }

    public void setCompressRecentDay(long recentDay) {
        mApplicationPrefs.putLong2(PREF_KEY_COMPRESS_IN_RECENT_DAY, recentDay);
    }
}
