/*
 * Static helpers for the app's version gating, device and locale details, content types and
 * bringing the main screen forward. checkClientVersion relies on compareVersion twice. It first
 * checks the target's reported version against a floor chosen by client type. It then checks this
 * app's own version, read through getAppVersionName and getPackageInfo, against the version the
 * target requires, and shows a blocking dialog when either check fails. isVideoUri builds on
 * getMimeType. The only shared state is a logger and the fixed country-code set read by
 * isEuropeanCountry.
 */
package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.MainActivity;
import com.obtazo.swiftlink.mirror.activity.MirrorMediaActivity;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public abstract class AppUtil {
	private static Logger logger = Logger.getLogger("AppUtil");
	
	/**
	 * Codes are stored in upper case; isEuropeanCountry returns true only when the default
	 * locale's country is one of these fifteen.
	 */
	private static final Set<String> euCountryCodes = new HashSet<>(Arrays.asList(
			"DE", "GB", "FR", "IT", "ES", "NL", "PL",
			"SE", "DK", "NO", "CH", "AT", "BE", "IE", "FI"
	));
	public static boolean checkClientVersion(TargetInfo info, Activity activity) {
		String minVersion = "1.0.0.0";
		switch(info.getClientType()){
			case SamsungTV:
			case AppleTV:
			case TV:
			case iOS:
			case Android:
			case MAC:
				break;
			case PC:
				minVersion = "2.1.1.5";
				break;
			default:
				return false;
		}
		// Example: a PC reporting 2.1.0 is compared with 2.1.1.5. The third parts are 1 and 0,
		// giving 0 - 1 = -1, so the not-supported dialog appears and false is returned.
		if(!TextUtils.isEmpty(info.getVersion()) && AppUtil.compareVersion(minVersion, info.getVersion()) < 0) {
			new AlertDialog.Builder(activity)
					.setTitle(R.string.alert)
					.setMessage(activity.getString(R.string.version_not_support)
							.replace("[device_name]", info.getName())
							.replace("[app_name]", MirrorApplication.getInstance().getAppName()))
					.setPositiveButton(R.string.yes, null).setCancelable(false).show();
			return false;
		}
		// Fails when this app's version name is below the target's required phone version. The
		// update button opens this package's store page through a market URI and shows a toast if
		// no activity can handle it.
		if(!TextUtils.isEmpty(info.getRequiredPhoneVersion()) && AppUtil.compareVersion(info.getRequiredPhoneVersion(), AppUtil.getAppVersionName(activity)) < 0) {
			new AlertDialog.Builder(activity)
					.setTitle(R.string.alert)
					.setMessage(MirrorApplication.getInstance().getApplicationContext().getString(R.string.android_version_old)
							.replace("[app_name]", MirrorApplication.getInstance().getAppName()))
					.setPositiveButton(R.string.buttonUpdate, (dialog, which) -> {
						Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
						Intent intent = new Intent("android.intent.action.VIEW", uri);
						try {
							activity.startActivity(intent);
						} catch(ActivityNotFoundException e) {
							ToastHelper.getInstance().showShortResId(R.string.no_Google_Play);
						}
					}).setNegativeButton(R.string.buttonCanel, null).setCancelable(false).show();
			return false;
		}
		return true;
	}
	public static int compareVersion(String version1, String version2) {
		try {
			String[] versions1 = version1.split("\\.");
			String[] versions2 = version2.split("\\.");
			int length = versions1.length > versions2.length ? versions1.length : versions2.length;
			for(int i = 0; i < length; ++i){
				int v1 = i < versions1.length ? Integer.valueOf(versions1[i]) : 0;
				int v2 = i < versions2.length ? Integer.valueOf(versions2[i]) : 0;
				if(v1 != v2)
					return v2 - v1;
			}
		} catch (Exception e) {
			Log.e("compareVersion : ", e.toString());
		}
		return 0;
	}

	/**
	 * Joins language and country with a hyphen, for example en-US; with no country set, the result
	 * ends in a bare hyphen.
	 */
	public static String getLocaleString() {
		Locale locale = Locale.getDefault();
		return locale.getLanguage() + "-" + locale.getCountry();
	}

	/**
	 * Reads the device_name setting from the System, Global and Secure tables in turn, and falls
	 * back to the hardware model when all three are empty.
	 */
	public static String getDeviceName(Context context) {
		String deviceName = Settings.System.getString(context.getContentResolver(), "device_name");
		if (TextUtils.isEmpty(deviceName)) {
			deviceName = Settings.Global.getString(context.getContentResolver(), "device_name");
		}
		if (TextUtils.isEmpty(deviceName)) {
			deviceName = Settings.Secure.getString(context.getContentResolver(), "device_name");
		}
		if (TextUtils.isEmpty(deviceName)) {
			deviceName = Build.MODEL;
		}
		return deviceName;
	}
	/**
	 * Returns null when the package manager cannot find this app's own package; getAppVersionName
	 * checks for that case.
	 */
	public static PackageInfo getPackageInfo(Context context) {
		PackageInfo info = null;
		try {
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("getPackageInfo : ", e.toString());
		}
		return info;
	}

	/**
	 * Needs exactly 16 bytes, otherwise returns null. ByteBuffer reads big-endian, so bytes 0-7
	 * form the most significant half of the UUID.
	 */
	public static String uuidFromBytes(byte[] bytes) {
		if (bytes == null || bytes.length != 16)
			return null;
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		long high = bb.getLong();
		long low = bb.getLong();
		return new UUID(high, low).toString();
	}

	/**
	 * Uses the content resolver's type first, and only then guesses from the lower-cased file
	 * extension in the URI string. Returns null when neither gives a type.
	 */
	public static String getMimeType(Context context, Uri uri) {
		String mimeType = context.getContentResolver().getType(uri);
		if (mimeType == null) {
			String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
			if (extension != null && !extension.isEmpty()) {
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
			}
		}
		return mimeType;
	}

	/**
	 * Never returns null. An empty result makes compareVersion return 0, so a missing version name
	 * passes the phone-version check.
	 */
	public static String getAppVersionName(Context context) {
		PackageInfo packageInfo = getPackageInfo(context);
		if(packageInfo == null)
			return "";
		String versionName = packageInfo.versionName;
		if(versionName != null && versionName.length() > 0)
			return versionName;
		else
			return "";
	}

	/**
	 * A URI whose type cannot be determined counts as not video.
	 */
	public static boolean isVideoUri(Context context, Uri uri) {
		String mimeType = AppUtil.getMimeType(context, uri);
		if (TextUtils.isEmpty(mimeType)) {
			return false;
		}
		return mimeType.startsWith("video/");
	}
	/**
	 * Scans up to 20 running tasks and brings the first one whose base activity is MainActivity or
	 * MirrorMediaActivity to the front; in that case extras are not delivered. If no task matches,
	 * or every move throws, it starts MainActivity in a new task, which is required when context
	 * is not an Activity.
	 */
	public static void launchOrShowMainActivity(Context context, Bundle extras) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(20);

		if (runningTasks != null && !runningTasks.isEmpty()) {
			for (ActivityManager.RunningTaskInfo taskInfo : runningTasks) {
				ComponentName componentName = taskInfo.baseActivity;
				if (componentName.getClassName().equals(MainActivity.class.getName()) || componentName.getClassName().equals(MirrorMediaActivity.class.getName())) {
					try {
						activityManager.moveTaskToFront(taskInfo.id, 0);
						return;
					} catch (Exception e) {
						logger.info("launchOrShowMainActivity error -> launchOrShowMainActivity: " + e.getMessage());
					}
				}
			}
		}

		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (extras != null && !extras.isEmpty()) {
			intent.putExtras(extras);
		}
		context.startActivity(intent);
	}
	public static boolean isEuropeanCountry() {
		String countryCode = Locale.getDefault().getCountry();
		if (countryCode == null || countryCode.isEmpty()) {
			return false;
		}
		// Upper-casing with the root locale keeps the match independent of the device language's
		// case rules.
		return euCountryCodes.contains(countryCode.toUpperCase(Locale.ROOT));
	}
}
