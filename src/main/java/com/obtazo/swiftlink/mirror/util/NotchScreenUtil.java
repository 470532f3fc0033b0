/*
 * Decides whether the screen has a notch by trying several manufacturer-specific probes and then
 * the platform display cutout API. hasNotch runs the vendor checks first and falls back to the
 * window insets on API 28 and later. Each vendor check goes through reflection or a package
 * feature flag, so the code still runs where those classes are absent. Reflection failures are
 * swallowed or only logged, so every probe reports false rather than throwing when its class or
 * method is missing.
 */
package com.obtazo.swiftlink.mirror.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import java.lang.reflect.Method;
import java.util.List;

public class NotchScreenUtil {

    /**
     * Reads an integer system property through the hidden SystemProperties class by reflection,
     * and only when the manufacturer check passes. On other devices, or on any reflection failure,
     * it returns 0.
     */
    public static int getSystemPropertyInt(String key, final Activity activity) {
        int value = 0;
        if (isXiaomiDevice()) {
            try {
                ClassLoader classLoader = activity.getClassLoader();
                @SuppressWarnings("rawtypes")
                Class systemProperties = classLoader.loadClass("android.os.SystemProperties");
                //参数类型
                Class[] paramTypes = new Class[2];
                paramTypes[0] = String.class;
                paramTypes[1] = int.class;
                Method getInt = systemProperties.getMethod("getInt", paramTypes);
                //参数
                Object[] params = new Object[2];
                params[0] = new String(key);
                params[1] = Integer.valueOf(0);
                // getInt is static, so invoke ignores the receiver, and passing the Class object
                // works.
                value = (Integer) getInt.invoke(systemProperties, params);
            } catch (Exception ex) {
            }
        }
        return value;
    }

    public static boolean hasHuaweiNotch(Context context) {
        boolean res = false;

        try {
            ClassLoader classLoader = context.getClassLoader();
            Class<?> hwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = hwNotchSizeUtil.getMethod("hasNotchInScreen");
            // The method is static and takes no arguments; the cast unboxes the returned Boolean.
            res = (boolean) get.invoke(hwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("test", "hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("test", "hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            Log.e("test", "hasNotchInScreen Exception");
        }

        return res;
    }

    //全面屏下的状态栏是否会显示通知（即状态栏下方是否有刘海）
    public static boolean hasNotch(final Activity activity) {
        boolean ret = false;
        // The conditions short-circuit, so later probes, and the cutout check, run only when every
        // earlier one reports no notch.
        if (NotchScreenUtil.getSystemPropertyInt("ro.miui.notch", activity) == 1 || hasHuaweiNotch(activity) || hasVivoNotch(activity) || hasOppoNotch(activity)) {
            ret = true;
        } else if (hasDisplayCutout(activity.getWindow())) {
            ret = true;
        }

        return ret;
    }

    public static boolean hasDisplayCutout(Window window) {
        View decorView = window.getDecorView();

        int version = Build.VERSION.SDK_INT;
        // getRootWindowInsets returns null until the view is attached to a window, so a call made
        // too early gives false.
        WindowInsets windowInsets = decorView.getRootWindowInsets();
        if (version >= 28 && windowInsets != null) {
            DisplayCutout cutout = windowInsets.getDisplayCutout();
            if (cutout != null) {
                //如果是 全面屏手机 cutout.getBoundingRects()> 方法会返回对应区域，否则为空

                List<Rect> rectList = cutout.getBoundingRects();
                // A cutout counts only when it has bounding areas and pushes the safe area down
                // from the top; a cutout only at a side or at the bottom gives false.
                if (rectList != null && rectList.size() > 0 && cutout.getSafeInsetTop() > 0)//首先判断刘海是否存在;如果存在;再判断刘海的高度是否已经被设置过(可能设置,也可能未设置)
                {

                    return true;
                }

            }

        }


        return false;
    }

    public static boolean hasVivoNotch(Context context) {
        try {
            try {
                ClassLoader cl = context.getClassLoader();
                Class<?> ftFeature = cl.loadClass("android.util.FtFeature");
                Method get = ftFeature.getMethod("isFeatureSupport", int.class);
                // The feature id comes from NotchUtils.VIVO_NOTCH. The outer catch of Throwable
                // also absorbs errors that the inner catches, limited to Exception, let through.
                return (boolean) get.invoke(ftFeature, NotchUtils.VIVO_NOTCH);
            } catch (ClassNotFoundException e) {
                Log.e("Notch", "hasNotchAtVivo ClassNotFoundException");
            } catch (NoSuchMethodException e) {
                Log.e("Notch", "hasNotchAtVivo NoSuchMethodException");
            } catch (Exception e) {
                Log.e("Notch", "hasNotchAtVivo Exception");
            }
        } catch (Throwable e) {
        }
        return false;
    }

    public static boolean hasOppoNotch(Context context) {
        // Checks a vendor system feature name through the package manager; devices that do not
        // declare it give false.
        return context.getPackageManager()
                .hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    public static boolean isXiaomiDevice() {
        return "Xiaomi".equals(Build.MANUFACTURER);
    }
}
