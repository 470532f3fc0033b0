/*
 * Reads per-device and per-user identifiers from Android and hashes strings with MD5. getAndroidId
 * reads the ANDROID_ID row from the secure settings provider. getUserSerialNumber asks UserManager
 * for the current user's serial, falls back to reflection, and uses -1 for every failure. md5
 * wraps the checked digest and encoding exceptions in RuntimeException.
 */
package com.obtazo.swiftlink.mirror.tv.util;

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

public class DeviceIds {


    /**
     * The projection is (NAME, VALUE), so column 1 is the value. A null cursor or no matching row
     * gives "". The cursor is closed in finally whatever path is taken, while query exceptions
     * still reach the caller.
     */
    public static String getAndroidId(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Settings.Secure.CONTENT_URI, new String[]{
                            Settings.System.NAME, Settings.System.VALUE}, Settings.System.NAME + "=?",
                    new String[]{Settings.Secure.ANDROID_ID}, null);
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
     * Return user serial number.
     */
    @SuppressLint("NewApi")
    public static long getUserSerialNumber(Context context) {
        // -1 is the result for every failure in this method.
        Object userService = context.getSystemService(Context.USER_SERVICE);
        if (userService == null) {
            return -1;
        }

        int sdkVersion = Build.VERSION.SDK_INT;
        UserManager mUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        // The usual path. The reflection below runs only if this second lookup of the same service
        // returns null.
        if (mUserManager != null) {
            return mUserManager.getSerialNumberForUser(android.os.Process.myUserHandle());
        } else {
            Log.d("Hardware",
                    "Unable to obtain user manager service on a device with SDK version "
                            + sdkVersion);
        }

        // Fall back to reflection when the user manager is unavailable
        try {
            // Looks up the same two calls by name, invoking getSerialNumberForUser on the service
            // object found by the first lookup.
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle");
            if (myUserHandleMethod == null) {
                return -1;
            }

            Object myUserHandle = myUserHandleMethod.invoke(null);
            if (myUserHandle == null) {
                return -1;
            }

            Method getSerialNumberForUser = userService.getClass()
                    .getMethod("getSerialNumberForUser", Class.forName("android.os.UserHandle"));

            return (Long) getSerialNumberForUser.invoke(userService, myUserHandle);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return -1;
    }


    /**
     * Returns the 16-byte MD5 digest of the string's UTF-8 bytes. A null string throws
     * NullPointerException.
     */
    public static byte[] md5(String s) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            return digest.digest(s.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
    }


}
