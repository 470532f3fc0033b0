/*
 * Reads identifiers for the current device and user: the Android user serial number, an MD5 digest
 * of a string, and the android_id value from the secure settings provider. Each method takes what
 * it needs as arguments and keeps no state.
 */
package app.network;

import android.content.Context;
import android.database.Cursor;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@SuppressWarnings("all")
public abstract class DeviceIds{

    /**
     * Returns the serial number of the user this process runs as, or -1 when no user service is
     * available or the reflective fallback fails.
     */
    @SuppressWarnings("deprecation")
    public static long getUserSerial(Context context) {

        final Object userService = context.getSystemService(Context.USER_SERVICE);
        if (userService == null) {
            // Couldn't get user manager
            return -1;
        }

        final int sdkVersion = android.os.Build.VERSION.SDK_INT;
        final UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (um != null) {
            // That will give you the serial number of the current user
            return um.getSerialNumberForUser(android.os.Process.myUserHandle());
        }
        Log.d("Hardware", "Unable to obtain user manager service on a device with SDK version " +
                sdkVersion);
        // Fall back to reflection
        try {
            // Reflection path: invokes Process.myUserHandle, then getSerialNumberForUser by name;
            // any Throwable along the way gives -1.
            final Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle");
            if (myUserHandleMethod == null) {
                return -1;
            }
            final Object currentUser = myUserHandleMethod.invoke(null);
            if (currentUser == null) {
                return -1;
            }
            return (Long) userService.getClass().getMethod("getSerialNumberForUser",
                    Class.forName("android.os.UserHandle")).invoke(userService, currentUser);
        } catch (Throwable e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns the 16-byte MD5 digest of the string's UTF-8 bytes; the checked exceptions are
     * rethrown unchecked, and a null argument is not handled.
     */
    public static byte[] md5(String toEncrypt) {
        try {
            return MessageDigest.getInstance("MD5").digest(toEncrypt.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
    }

    /**
     * Returns "" when no matching row exists; query errors are not caught and reach the caller.
     */
    public static String getAndroidId(Context context) {

        String name="android_id", value="";

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Settings.Secure.CONTENT_URI, new String[]{
                            Settings.NameValueTable.NAME,
                            Settings.NameValueTable.VALUE},
                    Settings.NameValueTable.NAME + "=?",
                    new String[]{name}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Column 1 is VALUE because the projection lists NAME first.
                value = cursor.getString(1);
            }
        } finally {
            // Closing in finally releases the cursor even when reading throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

}
