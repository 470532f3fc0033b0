/*
 * Checks runtime permissions and asks for the missing ones from either an activity or a fragment,
 * always with request code 99, so results arrive in that host's onRequestPermissionsResult. The
 * request methods return true only when everything is already granted; otherwise they start a
 * request and return false, so callers must carry on from the result callback. Once the
 * application reports a permission as already requested, doRequestPermission shows an
 * AutoDismissPopup instead of asking again. The media checks use the per-type permissions on API
 * 33 and READ_EXTERNAL_STORAGE below it.
 */
package com.obtazo.swiftlink.mirror.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;

import app.popup.AutoDismissPopup;

public class PermissionUtil {
    public static boolean requestPermission(Activity activity, Fragment fragment, String permission, int messageId) {
        try {
            // The activity wins when both are given; with a null activity the fragment's context
            // is used, so one of the two must be non-null.
            if (hasPermission(activity != null ? activity : fragment.getContext(), permission)) {
                return true;
            } else {
                doRequestPermission(activity, fragment, permission, messageId);
            }
            return false;
        } catch (Exception e) {
            // Any failure, such as both hosts being null, is printed and reported as not granted.
            e.printStackTrace();
        }
        return false;
    }

    public static boolean requestStoragePermission(Activity activity, Fragment fragment, int messageId) {
        if (Build.VERSION.SDK_INT >= 33) {
            boolean hasImages = hasPermission(activity != null ? activity : fragment.getContext(), Manifest.permission.READ_MEDIA_IMAGES);
            boolean hasAudio = hasPermission(activity != null ? activity : fragment.getContext(), Manifest.permission.READ_MEDIA_AUDIO);
            boolean hasVideo = hasPermission(activity != null ? activity : fragment.getContext(), Manifest.permission.READ_MEDIA_VIDEO);
            // All three media permissions must be granted; if any is missing, all three are
            // requested together in one request.
            if (hasVideo && hasAudio && hasImages) {
                return true;
            } else {
                // This branch does not go through doRequestPermission, so no popup is shown here.
                if (activity != null) {
                    activity.requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO}, 99);
                } else {
                    fragment.requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO}, 99);

                }
            }
        } else {
            try {
                // Below API 33 a single READ_EXTERNAL_STORAGE grant covers all media; this path
                // checks it against the activity only.
                if (hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    return true;
                } else {
                    doRequestPermission(activity, fragment, Manifest.permission.READ_EXTERNAL_STORAGE, messageId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static void doRequestPermission(Activity activity, Fragment fragment, String permission, int messageId) {
        // The first request for a permission goes to the system; once the application reports it
        // as requested, the popup is shown instead.
        if (!MirrorApplication.getInstance().isPermissionRequested(permission)) {
            String[] permissions = {permission};
            if (fragment != null) {
                // A fragment host takes priority here, the reverse of the choice made in
                // requestPermission, so results go to the fragment's callback.
                fragment.requestPermissions(permissions, 99);
            } else {
                try {
                    activity.requestPermissions(permissions, 99);
                } catch (Exception e) {
                    Log.e("requestPermission : ", e.toString());
                }
            }
        } else {
            if (MirrorApplication.getInstance().isPermissionRequested(permission)) {
                if (activity != null) {
                    AutoDismissPopup.getInstance(activity, activity.getWindow()).show();
                } else if (fragment != null) {
                    // Needs the fragment to be attached, since getActivity() returns null
                    // otherwise.
                    AutoDismissPopup.getInstance(fragment.getContext(), fragment.getActivity().getWindow()).show();
                }

            }
        }
    }

    public static boolean requestRecordAudioPermission(Activity activity, Fragment fragment) {
        return requestPermission(activity, fragment, Manifest.permission.RECORD_AUDIO, R.string.message_tip_audio_permission);
    }

    public static boolean requestCameraPermission(Activity activity, Fragment fragment) {
        return requestPermission(activity, fragment, Manifest.permission.CAMERA, R.string.message_tip_audio_permission);
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * From API 33 each media type has its own read permission; earlier versions check
     * READ_EXTERNAL_STORAGE.
     */
    private static boolean hasMediaPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT >= 33) {
            return hasPermission(context, permission);
        }
        return hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean hasImagePermission(Context context) {
        return hasMediaPermission(context, Manifest.permission.READ_MEDIA_IMAGES);
    }

    public static boolean hasVideoPermission(Context context) {
        return hasMediaPermission(context, Manifest.permission.READ_MEDIA_VIDEO);
    }

    public static boolean hasAudioPermission(Context context) {
        return hasMediaPermission(context, Manifest.permission.READ_MEDIA_AUDIO);
    }

    public static boolean hasImageAndVideoPermissions(Context context) {
        return hasImagePermission(context) && hasVideoPermission(context);
    }

    public static boolean hasMediaPermissions(Context context) {
        return hasImageAndVideoPermissions(context) && hasAudioPermission(context);
    }

    /**
     * Like requestPermission for several permissions: true when all are granted, otherwise the
     * missing ones are requested together (code 99), or the popup shows once they were asked.
     */
    public static boolean requestPermissionsWithTip(Activity activity, Fragment fragment, int messageId, String[] permissions) {
        java.util.ArrayList<String> missing = new java.util.ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(activity != null ? activity : fragment.getContext(), permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // Example: with three permissions, two of them missing, and the first missing one never
        // requested, both missing ones go to the system in one request. If only one is missing, or
        // the first missing one was already requested, only that first one goes through
        // doRequestPermission, which may show the popup.
        if (missing.size() == 1 || MirrorApplication.getInstance().isPermissionRequested(missing.get(0))) {
            doRequestPermission(activity, fragment, missing.get(0), messageId);
        } else if (fragment != null) {
            fragment.requestPermissions(missing.toArray(new String[0]), 99);
        } else {
            activity.requestPermissions(missing.toArray(new String[0]), 99);
        }
        return false;
    }
}
