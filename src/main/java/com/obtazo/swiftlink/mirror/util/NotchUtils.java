/*
 * Detects whether the screen has a display cutout and changes window layout flags for it,
 * combining manufacturer-specific probes reached through reflection or system features with the
 * platform's standard cutout API. hasNotchInScreen ORs the checks in a fixed order, so the first
 * true result skips the rest. The reflective probes turn a missing class, missing method or other
 * failure into false, zero or a no-op instead of throwing. The standard check returns false while
 * the decor view has no root insets, so results are meaningful only after the window is attached.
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
import android.view.WindowManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

public class NotchUtils {

    /**
     * Flag bit passed to the manufacturer layout-parameter extension to allow or forbid drawing
     * into the cutout area.
     */
    public static final int FLAG_NOTCH_SUPPORT = 0x00010000;
    public static final int VIVO_NOTCH = 0x00000020;//是否有刘海
    public static final int VIVO_FILLET = 0x00000008;//是否有圆角

    /**
     * The first check reads a system property, and getInt returns 0 except on one manufacturer, so
     * that check only matters there.
     */
    public static boolean hasNotchInScreen(Activity activity) {
        return getInt("ro.miui.notch", activity) == 1 || hasNotchInHuawei(activity) || hasNotchInVivo(activity) || hasNotchInOppo(activity) || hasNotchInStandard(activity.getWindow());
    }

    /**
     * getRootWindowInsets needs API 23 and getDisplayCutout needs API 28, so earlier versions
     * report false. A cutout counts only with at least one bounding rect and a positive top safe
     * inset, so a cutout that leaves the top inset at zero is not reported.
     */
    public static boolean hasNotchInStandard(Window window) {
        View decorView = window.getDecorView();
        WindowInsets windowInsets = null;
        if (Build.VERSION.SDK_INT >= 23) {
            windowInsets = decorView.getRootWindowInsets();
        }
        if (Build.VERSION.SDK_INT >= 28) {
            if (windowInsets != null) {
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout != null) {
                    List<Rect> rects = displayCutout.getBoundingRects();
                    if (rects != null && rects.size() > 0 && displayCutout.getSafeInsetTop() > 0)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Calls the hidden static SystemProperties.getInt through reflection with 0 as the default; a
     * non-matching manufacturer or any failure also gives 0.
     */
    public static int getInt(String key, Activity activity) {
        int result = 0;
        if (isXiaomi()) {
            try {
                ClassLoader classLoader = activity.getClassLoader();
                Class systemProperties = classLoader.loadClass("android.os.SystemProperties");
                result = (int) systemProperties.getMethod("getInt", new Class[]{String.class, int.class}).invoke(systemProperties,
                        new Object[]{new String(key), new Integer(0)});
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * Exact, case-sensitive comparison with the build manufacturer string.
     */
    public static boolean isXiaomi(){
        return "Xiaomi".equals(Build.MANUFACTURER);
    }

    /**
     * 判断华为手机是否刘海屏
     */
    public static boolean hasNotchInHuawei(Context context) {
        // Calls a static method on a manufacturer utility class loaded through the context's class
        // loader, and returns false when the class or method is absent or the call fails.
        boolean ret = false;
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class hwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = hwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(hwNotchSizeUtil);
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
     * 获取刘海尺寸：width、height
     * int[0]值为刘海宽度
     * int[1]值为刘海高度
     * return {width, height};
     */
    public static int[] getNotchSize(Context context) {
        // Callers get {0, 0} both when the utility class is missing and when the call fails, so a
        // zero size does not tell "no cutout" apart from "unsupported".
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class hwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = hwNotchSizeUtil.getMethod("getNotchSize");
            ret = (int[]) get.invoke(hwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("test", "getNotchSize ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("test", "getNotchSize NoSuchMethodException");
        } catch (Exception e) {
            Log.e("test", "getNotchSize Exception");
        }
        return ret;
    }

    /**
     * 设置应用窗口在华为刘海屏手机使用刘海区
     */
    public static void setFullScreenWindowLayoutInDisplayCutout(Window window) {
        // A null window is ignored. Class.forName below resolves through this class's own loader,
        // unlike the context loader used by the probes.
        if (window == null) {
            return;
        }
        try {
            // Wraps the window's current attributes in the manufacturer's extension object and
            // sets the cutout flag on it; any failure is only logged.
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            Class layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Constructor constructor = layoutParamsExCls.getConstructor(android.view.WindowManager.LayoutParams.class);
            Object layoutParamsExObj = constructor.newInstance(layoutParams);
            Method method = layoutParamsExCls.getMethod("addHwFlags", int.class);
            method.invoke(layoutParamsExObj, FLAG_NOTCH_SUPPORT);
        } catch (Exception e) {
            Log.e("test", "other Exception");
        }
    }

    /**
     * 设置应用窗口在华为刘海屏手机不使用刘海区
     */
    public static void setNotFullScreenWindowLayoutInDisplayCutout(Window window) {
        // Mirror of the method above that clears the same flag instead of adding it.
        if (window == null) {
            return;
        }
        try {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            Class layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Constructor constructor = layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
            Object layoutParamsExObj = constructor.newInstance(layoutParams);
            Method method = layoutParamsExCls.getMethod("clearHwFlags", int.class);
            method.invoke(layoutParamsExObj, FLAG_NOTCH_SUPPORT);
        } catch (Exception e) {
            Log.e("test", "hw clear notch screen flag api error");
        }
    }


    /**
     * oppo是否有刘海
     */
    public static boolean hasNotchInOppo(Context context) {
        // Has no exception handling, so it needs a non-null context; it is a plain system-feature
        // query.
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /**
     * 获取通知栏高度
     */
    public static int getStatusBarHeight(Context context) {
        // Looks up the platform's status bar dimension by name; getIdentifier returns 0 when it is
        // not found, and the result is then 0 pixels.
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * vivo是否有刘海
     */
    public static boolean hasNotchInVivo(Context context) {
        // The outer Throwable catch also covers errors such as linkage failures that the inner
        // Exception handlers miss. Every failure path returns false.
        try {
            try {
                ClassLoader classLoader = context.getClassLoader();
                Class ftFeature = classLoader.loadClass("android.util.FtFeature");
                Method method = ftFeature.getMethod("isFeatureSupport",int.class);
                return (boolean) method.invoke(ftFeature,VIVO_NOTCH);
            } catch (ClassNotFoundException e) {
                Log.e("Notch", "hasNotchAtVivo ClassNotFoundException");
            } catch (NoSuchMethodException e) {
                Log.e("Notch", "hasNotchAtVivo NoSuchMethodException");
            } catch (Exception e) {
                Log.e("Notch", "hasNotchAtVivo Exception");
            }
        }catch (Throwable throwable){
            return false;
        }
        return false;
    }

}
