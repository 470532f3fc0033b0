/*
 * Reports whether the app runs as an instant app and caches the answer for one application
 * context. On Android O and later it asks the PackageManager. Earlier versions instead check
 * whether the instant apps runtime class can be loaded. The method is synchronized, so the two
 * static fields are read and written together.
 */
package app.pkg;

import android.content.Context;

import com.google.android.gms.common.util.PlatformVersion;

public abstract class InstantAppChecker {
    private static Context appContext;
    private static Boolean cachedResult;

    public static synchronized boolean isInstantApp(Context ctx) {
        Context applicationContext = ctx.getApplicationContext();
        Context cachedContext = appContext;
        // The cache is reused only when the stored context is the same object as this call's
        // application context. Any other context forces a fresh check.
        if (cachedContext != null && cachedResult != null && cachedContext == applicationContext) {
            return cachedResult.booleanValue();
        }

        cachedResult = null;
        if (PlatformVersion.isAtLeastO()) {
            cachedResult = Boolean.valueOf(applicationContext.getPackageManager().isInstantApp());
        } else {
            try {
                ctx.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                cachedResult = Boolean.TRUE;
            } catch (ClassNotFoundException unused) {
                cachedResult = Boolean.FALSE;
            }
        }
        appContext = applicationContext;
        return cachedResult.booleanValue();
    }
}
