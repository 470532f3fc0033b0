/*
 * Launches other apps or their store pages, and builds multipart upload parts from content URIs.
 * launchApp cuts pkg at "&referrer" and sends one product URL to an in-app web screen. It starts
 * an installed package's launcher intent, or otherwise reaches openMarket through
 * openMarketFallback. createFilePart takes the file name from getDisplayName, or from the URI's
 * last path segment, and the bytes from StreamUtils.readUriBytes.
 */
package app.support;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.obtazo.uicommon.activity.WebActivity;

import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class AppIntents {

    public static String getDisplayName(Context context, Uri uri) {
        // Callers get this empty default when the query returns no cursor or any step throws.
        String result = "";
        try {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    int columnIndex = cursor.getColumnIndex("_display_name");
                    // Only the first row is read.
                    cursor.moveToFirst();
                    result = cursor.getString(columnIndex);
                } finally {
                    // Closing in finally releases the cursor even when reading the column throws.
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void openMarket(Context context, String pkg) {
        try {
            Uri market = Uri.parse("market://details?id=" + pkg);
            Intent i = new Intent("android.intent.action.VIEW", market);
            // NEW_TASK is needed because context may not be an Activity, and starting an activity
            // from such a context requires the flag.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Opens the web page for the streaming product, launches an installed app, or falls back to the market.
    public static void launchApp(Context context, String pkg) {
        PackageManager pm = context.getPackageManager();
        try {
            // Example: "a.b&referrer=x" gives "a.b" first. A pkg without the marker gives a
            // one-element array holding the whole string.
            String[] split = pkg.split("&referrer");
            if (split.length > 0) {
                // Product web links are opened inside WebActivity with source and target extras,
                // rather than treated as a package name.
                if (split[0].contains("vendor-easystream")) {
                    Intent i = new Intent(context, WebActivity.class);
                    i.putExtra("KEY_NOTIFICATION_URL", split[0]);
                    i.putExtra("source", "VendorStreamingPlayer");
                    i.putExtra("target", "NSS");
                    context.startActivity(i);
                    return;
                }
                // A null launch intent means the package is not installed or has no launcher
                // activity. The store page then gets the full pkg, referrer included, as extra
                // query text.
                Intent launchIntent = pm.getLaunchIntentForPackage(split[0]);
                if (launchIntent == null) {
                    openMarketFallback(context, pkg);
                } else {
                    launchIntent.addCategory("android.intent.category.LAUNCHER");
                    context.startActivity(launchIntent);
                }
            } else {
                // Reached only when pkg is nothing but repeats of the marker, since split drops
                // trailing empty pieces and leaves an empty array.
                openMarketFallback(context, pkg);
            }
        } catch (ActivityNotFoundException e) {
            openMarketFallback(context, pkg);
        }
    }

    public static void openMarketFallback(Context context, String pkg) {
        openMarket(context, pkg);
    }

    public static boolean isNull(Object obj) {
        return obj == null;
    }

    public static MultipartBody.Part createFilePart(Context context, Uri uri, String key) {
        MultipartBody.Part filePart = null;
        try {
            String displayName = getDisplayName(context, uri);
            if (TextUtils.isEmpty(displayName)) {
                displayName = uri.getLastPathSegment();
            }
            byte[] fileBytes = StreamUtils.readUriBytes(context, uri);
            if (fileBytes != null) {
                // Null bytes skip this step, so the method returns null. An IOException also
                // leaves the result null.
                filePart = MultipartBody.Part.createFormData(key, displayName, RequestBody.create(MultipartBody.FORM, fileBytes));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return filePart;
    }

    @NonNull
    public static RequestBody createTextBody(String value) {
        // A null value becomes an empty form field instead of failing in RequestBody.create.
        String httpValue = value == null ? "" : value;
        return RequestBody.create(MultipartBody.FORM, httpValue);
    }

    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 before the int cast rounds non-negative results to the nearest pixel: density
        // 2.625 at 10 dp gives 26.25 + 0.5, which becomes 26.
        return (int) ((context.getResources().getDisplayMetrics().density * dp) + 0.5f);
    }
}
