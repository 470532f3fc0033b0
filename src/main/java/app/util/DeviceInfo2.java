/*
 * Reads device facts from system services and settings: the android_id value, total RAM, the
 * current user's serial number and whether a camera exists. It also computes an MD5 digest of a
 * string's UTF-8 bytes. The methods share no state. Missing data comes back as a default value
 * (empty string, 0, -1 or false), while md5Bytes wraps checked exceptions in RuntimeException.
 */
package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import com.obtazo.swiftlink.mirror.MirrorApplication;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class DeviceInfo2 {
	/**
	 * Queries the secure settings provider for the row named android_id and returns its value
	 * column, which is index 1 of the projection. Returns an empty string when no row matches. The
	 * finally block closes the cursor on every path, including the early return.
	 */
	public static String getAndroidId(Context context) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					Settings.Secure.CONTENT_URI,
					new String[]{Settings.Secure.NAME, Settings.Secure.VALUE},
					Settings.Secure.NAME + "=?",
					new String[]{"android_id"},
					null
			);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				return cursor.getString(1);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return "";
	}
	/**
	 * @return memory to gb
	 */
	public static float getTotalMemoryGb() {
		ActivityManager activityManager = (ActivityManager) MirrorApplication.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager != null) {
			long totalMemory = 0;
			try {
				ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
				activityManager.getMemoryInfo(memoryInfo);

				totalMemory = memoryInfo.totalMem;
			} catch (Exception e) {
				return 0;
			}
			// Divides bytes by 10^9, so the result is in decimal gigabytes: 4,000,000,000 bytes
			// gives 4.0. Returns 0 when the service is missing or the read throws.
			return (float) totalMemory / 1000000000;
		}
		return 0;
	}
	/**
	 * Returns -1 when the user service is unavailable. Otherwise it asks the typed UserManager for
	 * the serial of the calling process's user. Only if that service is null does it try the same
	 * call by reflection, logging and returning -1 on failure.
	 */
	public static long getUserSerial(Context context){
		Object userManager = context.getSystemService("user");

		if(userManager == null)
			return -1;

		UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
		if (um != null) {
			return um.getSerialNumberForUser(android.os.Process.myUserHandle());
		}
		Log.d("Hardware", "Unable to obtain user manager service on a device with SDK version " + Build.VERSION.SDK_INT);

		// Fall back to reflection when the typed service is not available
		try {
			Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", new Class[0]);
			if (myUserHandleMethod != null) {
				Object myUserHandle = myUserHandleMethod.invoke(null, new Object[0]);
				if (myUserHandle != null) {
					Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", Class.forName("android.os.UserHandle"));
					return (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
				}
			}
		} catch (Throwable e) {
			Log.e("getUserSerial : ", e.toString());
		}
		return -1;
	}
	/**
	 * 检查设备是否有摄像头
	 */
	public static boolean hasCamera(Context context) {
		// True when the camera service lists at least one camera id; a missing service or a query
		// exception gives false.
		try {
			CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
			if (cameraManager != null) {
				String[] cameraIdList = cameraManager.getCameraIdList();
				return cameraIdList != null && cameraIdList.length > 0;
			}
		} catch (Exception e) {
			Log.e("CameraUtils", "检查摄像头异常", e);
		}
		return false;
	}
	/**
	 * Returns the 16-byte digest of the UTF-8 encoding; a null input throws NullPointerException
	 * at getBytes.
	 */
	public static byte[] md5Bytes(String input) {
		try {
			java.security.MessageDigest digest =
					MessageDigest.getInstance("MD5");
			return digest.digest(input.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}
	}
}
