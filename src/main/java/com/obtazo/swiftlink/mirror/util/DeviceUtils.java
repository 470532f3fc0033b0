/*
 * Device identity helpers: reads the Android ID row from the secure settings provider, finds the
 * serial number of the user profile the process runs under, and computes raw MD5 digests of UTF-8
 * text. Each method works alone and keeps no state.
 */
package com.obtazo.swiftlink.mirror.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceUtils {

    /**
     * Queries the secure settings table for the row named android_id and returns its value, or an
     * empty string when no row comes back. The finally block closes the cursor on every path,
     * including when the query throws.
     */
    public static String getAndroidId(Context context) {
        String androidId = "";

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    Settings.Secure.CONTENT_URI,
                    new String[] {Settings.Secure.NAME, Settings.Secure.VALUE},
                    Settings.Secure.NAME + "=?",
                    new String[] {Settings.Secure.ANDROID_ID},
                    null
            );
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Index 1 is VALUE because the projection lists NAME first and VALUE second.
                androidId = cursor.getString(1);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return androidId;
    }

    /**
     * Returns the serial number of the current user, or -1 when the user service is missing or the
     * reflective path fails. The typed UserManager call is tried first; the reflective lookup of
     * myUserHandle and getSerialNumberForUser runs only when that second service lookup returns
     * null.
     */
    @SuppressLint("NewApi")
    public static long getUserSerial(Context appContext) {
        Object userManager = appContext.getSystemService(Context.USER_SERVICE);
        if (null == userManager) {
            return -1;
        }

        int sdkVersion = Build.VERSION.SDK_INT;
        UserManager um = (UserManager) appContext
                .getSystemService(Context.USER_SERVICE);
        if (um != null) {
            return um.getSerialNumberForUser(android.os.Process
                    .myUserHandle());
        }
        Log.d("Hardware", "Unable to obtain user manager service on a device with SDK version " + sdkVersion);

        // Fall back to reflection when the typed service is not available
        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle");
            if (null == myUserHandleMethod) {
                return -1;
            }

            Object myUserHandle = myUserHandleMethod.invoke(null);
            if (null == myUserHandle) {
                return -1;
            }

            Method getSerialNumberForUser = userManager.getClass().getMethod(
                    "getSerialNumberForUser",
                    Class.forName("android.os.UserHandle"));
            Object object = getSerialNumberForUser.invoke(userManager,
                    myUserHandle);
            // The reflective call returns a boxed Long, which is unboxed on return; any failure,
            // including a cast problem, ends in the catch and gives -1.
            return (Long) object;
        } catch (Throwable e) {
            Log.e("getUserSerial : ", e.toString());
            return -1;
        }
    }

    /**
     * Returns the 16-byte MD5 digest of the UTF-8 bytes. Both checked exceptions are turned into
     * RuntimeException, so callers need no try block.
     */
    public static byte[] md5Bytes(String string) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return digest.digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
    }
}
