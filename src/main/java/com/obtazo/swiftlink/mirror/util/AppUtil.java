/*
 * Static helpers for checking versions against a connection target, naming the device and locale,
 * looking up packages, formatting a UUID from raw bytes, and launching activities, links and
 * settings screens. checkCompatibility relies on compareVersion and getAppVersionName, which in
 * turn uses getPackageInfo. The shop-link opener relies on isPackageInstalled and openUrl. Several
 * launch helpers catch launch failures and fall back to a simpler intent or a log line.
 */
package com.obtazo.swiftlink.mirror.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.MainActivity;
import com.obtazo.swiftlink.mirror.activity.MirrorMediaActivity;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.log4j.Logger;

public class AppUtil {
    private final static Logger logger = Logger.getLogger("AppUtil");

    /**
     * Returns true only when both sides are new enough; otherwise it shows a non-cancelable dialog
     * and returns false. The target's version must be at least a per-type minimum, and this app's
     * version must be at least what the target requires.
     */
    public static boolean checkCompatibility(TargetInfo targetInfo, final Activity activity) {
        // This default minimum applies to every listed type except PC. An unlisted type is
        // rejected with no dialog.
        String minVersion = "1.0.0.0";
        switch (targetInfo.getType()) {
            case PC:
                minVersion = "2.1.1.5";
                break;
            case AppleTV:
            case TV:
            case iOS:
            case Android:
            case MAC:
                break;
            default:
                return false;
        }
        if (TextUtils.isEmpty(targetInfo.getVersion()) || compareVersion(minVersion, targetInfo.getVersion()) < 0) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(activity.getString(R.string.required_version_warning).replace("[device_name]", targetInfo.getName()).replace("[app_name]", MirrorApplication.getInstance().getAppName()))
                    .setPositiveButton(R.string.positive, null)
                    .setCancelable(false)
                    .show();
            return false;
        } else if (!TextUtils.isEmpty(targetInfo.getRequiredPhoneVersion())
                && compareVersion(targetInfo.getRequiredPhoneVersion(), getAppVersionName(activity)) < 0) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(MirrorApplication.getInstance().getApplicationContext().getString(R.string.required_phone_version_warning).replace("[app_name]", MirrorApplication.getInstance().getAppName()))
                    .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens this app's store page through the market scheme. A device with
                            // no handler for it shows a toast instead.
                            Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                activity.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                ToastUtil.getInstance().showShortResource(R.string.need_download);
                            }
                        }
                    })
                    .setNegativeButton(R.string.negative, null)
                    .setCancelable(false)
                    .show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns a positive number when targetVersion is newer, a negative one when it is older, and
     * 0 when they are equal. Parts are compared as numbers from left to right, and the shorter
     * version is padded with 0, so 1.2 equals 1.2.0. Example: current 1.10 and target 1.9 give 9 -
     * 10 = -1.
     */
    public static int compareVersion(String currentVersion, String targetVersion) {
        try {
            String[] currentParts = currentVersion.split("\\.");
            String[] targetParts = targetVersion.split("\\.");
            for (int i = 0, maxLen = (currentParts.length > targetParts.length ? currentParts.length : targetParts.length);
                 i < maxLen; ++i) {
                int value1 = i < currentParts.length ? Integer.valueOf(currentParts[i]) : 0;
                int value2 = i < targetParts.length ? Integer.valueOf(targetParts[i]) : 0;
                if (value1 != value2) {
                    return value2 - value1;
                }
            }
        } catch (Exception ex) {
            Log.e("compareVersion : ", ex.toString());
        }
        return 0;
    }

    public static String getLocaleTag() {
        Locale locale = Locale.getDefault();
        // Example: language en with country US gives en-US; a locale with no country gives en-
        // with a trailing hyphen.
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    public static String getDeviceName(Context context) {
        // Tries the user-set device name in system, global and secure settings, then the Bluetooth
        // name, and finally the hardware model.
        String defaultName = android.provider.Settings.System.getString(context.getContentResolver(), "device_name");
        if (TextUtils.isEmpty(defaultName)) {
            defaultName = android.provider.Settings.Global.getString(context.getContentResolver(), "device_name");
        }
        if (TextUtils.isEmpty(defaultName)) {
            defaultName = android.provider.Settings.Secure.getString(context.getContentResolver(), "device_name");
        }
        if (TextUtils.isEmpty(defaultName)) {
            defaultName = android.provider.Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
        }
        return TextUtils.isEmpty(defaultName) ? Build.MODEL : defaultName;
    }

    public static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            // Flag 0 asks for the basic package info only. A missing package is logged and null is
            // returned.
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e("getPackageInfo : ", ex.toString());
        }
        return pi;
    }

    public static String uuidFromBytes(byte[] bytes) {
        // Exactly 16 bytes are required. The first eight become the high half of the UUID and the
        // last eight the low half, read big-endian as ByteBuffer does by default.
        if (bytes == null || bytes.length != 16) {
            return null;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        long high = byteBuffer.getLong();
        long low = byteBuffer.getLong();
        return new UUID(high, low).toString();
    }

    public static String getAppVersionName(Context context) {
        String versionName = "";
        PackageInfo pi = getPackageInfo(context);
        if (pi == null) {
            return versionName;
        }
        versionName = pi.versionName;
        // Returns an empty string, not null, when the package info or its version name is
        // unavailable.
        return (versionName == null || versionName.length() <= 0) ? "" : versionName;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        // Scans the installed list one by one and compares package names exactly.
        List<PackageInfo> packageInfos = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);

        for (PackageInfo info : packageInfos) {
            if (info.packageName.equals(packageName)) {
                return true;
            }

        }
        return false;
    }

    public static void openMainActivity(Context context, Bundle bundle) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at up to 20 running tasks. A task rooted at either main screen is brought to the
        // front, and the bundle is not delivered to it.
        List<ActivityManager.RunningTaskInfo> info = activityManager.getRunningTasks(20);
        if (info != null && !info.isEmpty()) {
            for (ActivityManager.RunningTaskInfo runningTaskInfo : info) {
                if (runningTaskInfo.baseActivity.getClassName().equals(MainActivity.class.getName()) ||
                    runningTaskInfo.baseActivity.getClassName().equals(MirrorMediaActivity.class.getName())) {
                    activityManager.moveTaskToFront(runningTaskInfo.id, 0);
                    return;
                }
            }
        }
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK lets this start from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Extras are attached only when the bundle has content.
        if (bundle != null && !bundle.isEmpty()) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }

    public static void openUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // Failures, such as no app handling the URL, are printed and ignored.
            e.printStackTrace();
        }
    }

    public static void openShopLink(Context context, String url) {
        // Links with the custom scheme open the shop app directly when it is installed. If the app
        // is missing or the launch fails, the scheme is rewritten to https and handling continues
        // below.
        if (url.startsWith("taobao://")) {
            if (isPackageInstalled(context, "com.taobao.taobao")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            url = url.replace("taobao://", "https://");
        }
        // Links containing both keywords are first tried against a fixed detail activity in the
        // shop app's package. A failure is logged and falls through to openUrl.
        if ((url.contains("taobao") && url.contains("item"))) {
            String tbPackage = "com.taobao.taobao";
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.setClassName(tbPackage, "com.taobao.tao.detail.activity.DetailActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            } catch (Exception ex) {
                Log.e("openTaoBaoDetail : ", ex.toString());
            }

        }
        openUrl(context, url);

    }

    public static void openDevelopmentSettings(Activity activity) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        // When no activity handles the developer-options intent, the general settings screen opens
        // instead. A launch exception takes the same fallback.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            activity.startActivity(intent);
        } else {
            try {
                activity.startActivity(intent);
            } catch (Exception ex) {
                activity.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
            }
        }

    }
}
