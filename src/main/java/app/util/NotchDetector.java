/*
 * Decides whether the screen has a notch by trying vendor checks in turn and finally the platform
 * cutout insets. hasNotch asks one vendor's system property, then two vendors' hidden classes via
 * reflection and one vendor's package feature flag, then the window's DisplayCutout, and it
 * returns at the first positive answer. The reflective checks catch their failures and report no
 * notch, so on other devices control falls through to the insets test.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import java.lang.reflect.Method;

/**
 * Holds only static methods and is abstract, so it is never instantiated.
 */
public abstract class NotchDetector {

    public static boolean isXiaomi() {
        return Xiaomi.equals(Build.MANUFACTURER);
    }

    /**
     * Returns 0 unless the manufacturer matches the constant below; otherwise it reads the key
     * through the hidden SystemProperties.getInt with default 0, and any failure also yields 0.
     */
    public static int getSystemPropertyInt(String key, Activity activity) {
        int ret = 0;
        if (isXiaomi()) {
            try {
                @SuppressLint("PrivateApi")
                Class<?> systemProperties = activity.getClassLoader().loadClass("android.os.SystemProperties");
                //参数类型
                Class<?>[] paramTypes = new Class[]{String.class, int.class};
                Method getInt = systemProperties.getMethod("getInt", paramTypes);
                //参数
                Object[] params = new Object[]{new String(key), new Integer(0)};
                ret = (Integer) getInt.invoke(systemProperties, params);
            } catch (Exception ignore) {
            }

        }
        return ret;
    }

    private static final String Xiaomi = "Xiaomi";

    /**
     * Calls a static vendor method by reflection; false whenever the class or method is absent or
     * the call fails.
     */
    public static boolean hasHwNotch(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            @SuppressLint("PrivateApi")
            Class<?> notchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = notchSizeUtil.getMethod("hasNotchInScreen");
            ret = (Boolean) get.invoke(notchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("test", "hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("test", "hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            Log.e("test", "hasNotchInScreen Exception");
        }
        return ret;
    }

    /**
     * A plain package feature check with no reflection.
     */
    public static boolean hasOppoNotch(Context context) {
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    public static boolean hasNotch(Activity activity) {

        boolean ret = getSystemPropertyInt("ro.miui.notch", activity) == 1;

        if (ret) {
            return true;
        }

        ret = hasHwNotch(activity);

        if (ret) {
            return true;
        }

        ret = hasVivoNotch(activity);

        if (ret) {
            return true;
        }

        ret = hasOppoNotch(activity);

        if (ret) {
            return true;
        }

        // Platform insets are consulted last, after every vendor check has answered false.
        ret = hasNotchInsets(activity.getWindow());

        return ret;
    }

    @SuppressLint("NewApi")
    public static boolean hasNotchInsets(Window window) {
        View decorView = window.getDecorView();
        WindowInsets windowInsets = decorView.getRootWindowInsets();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && windowInsets != null) {
            DisplayCutout displayCutout = windowInsets.getDisplayCutout();
            if (displayCutout != null) {
                if (displayCutout.getBoundingRects() != null && displayCutout.getBoundingRects().size() > 0
                        && displayCutout.getSafeInsetTop() > 0) {
                    //存在刘海屏
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Queries a hidden feature class with a fixed flag; the outer catch of Throwable also absorbs
     * errors that the inner Exception catches do not.
     */
    public static boolean hasVivoNotch(Context context) {
        boolean ret = false;
        try {
            try {
                ClassLoader cl = context.getClassLoader();
                @SuppressLint("PrivateApi")
                Class<?> ftFeature = cl.loadClass("android.util.FtFeature");
                Method get = ftFeature.getMethod("isFeatureSupport", int.class);
                ret = (Boolean) get.invoke(ftFeature, 0x00000020);
            } catch (ClassNotFoundException e) {
                Log.e("Notch", "hasNotchAtVivo ClassNotFoundException");
            } catch (NoSuchMethodException e) {
                Log.e("Notch", "hasNotchAtVivo NoSuchMethodException");
            } catch (Exception e) {
                Log.e("Notch", "hasNotchAtVivo Exception");
            }
        } catch (Throwable ignore) {

        }
        return ret;
    }
}
