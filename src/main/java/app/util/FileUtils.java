/*
 * Static helpers built on two lookups: the MIME type by extension, through MediaSaver, and the
 * name and size of a Uri, from the file itself or the content resolver. The media type, icon and
 * image checks all derive from the MIME type's prefix. The download and open helpers hand work to
 * system services and report failure with -1 or a printed stack trace instead of throwing.
 */
package app.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Pair;

import com.obtazo.swiftlink.mirror.R;

import java.io.File;
import java.io.InputStream;

import kotlin.Triple;

/**
 * File helpers for picking, sending and showing files: MIME type by extension, name, size and
 * type of a content Uri, image size, opening and downloading.
 */
public abstract class FileUtils {

    public enum MediaType {
        Photo,
        Video,
        Audio,
        File,
        APK
    }

    /**
     * By the extension of a path or name, through MediaSaver's lookup.
     */
    public static String getMimeType(String path) {
        return MediaSaver.getMimeType(new File(path));
    }

    /**
     * The text after the last dot of the name, or "" when there is none.
     */
    public static String getExtension(String path) {
        // Only the last path segment is searched, so "a.b/readme" gives "" and "photo.tar.gz"
        // gives "gz".
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static boolean isImage(File file) {
        String type = getMimeType(file.getAbsolutePath());
        // The lookup gives null for an unknown extension, which counts as not an image.
        return type != null && type.startsWith("image");
    }

    public static boolean isVideo(File file) {
        String type = getMimeType(file.getAbsolutePath());
        return type != null && type.startsWith("video");
    }

    public static boolean isVideoFile(File file) {
        return isVideo(file);
    }

    public static int getIconForMimeType(String type) {
        // Chosen by MIME prefix. Null or any other type gets the generic file icon.
        if (type != null && type.startsWith("image")) {
            return R.drawable.ic_image;
        } else if (type != null && type.startsWith("video")) {
            return R.drawable.ic_video;
        } else if (type != null && type.startsWith("audio")) {
            return R.drawable.ic_music;
        }
        return R.drawable.ic_file;
    }

    /**
     * The last path segment of a URL or path.
     */
    public static String getFileName(String url) {
        // With no slash, lastIndexOf gives -1, so the whole string is returned.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    public static String getFileName(Context context, Uri uri) {
        return getFileInfo(context, uri).getFirst();
    }

    /**
     * Name, size in bytes (0 when unknown) and media type of a file or content Uri.
     */
    public static Triple<String, Long, MediaType> getFileInfo(Context context, Uri uri) {
        String name = uri.getLastPathSegment();
        long size = 0L;
        // A file Uri is read straight from disk. Other schemes go through the content resolver's
        // OpenableColumns.
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            name = file.getName();
            size = file.length();
        } else {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    // A column can be missing (index -1) or null. In that case the last path
                    // segment and size 0 stay as they are.
                    if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                        name = cursor.getString(nameIndex);
                    }
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                        size = cursor.getLong(sizeIndex);
                    }
                }
            } catch (Exception e) {
                // A failed query is only logged, and the fallback name and size are returned.
                e.printStackTrace();
            }
        }
        if (name == null) {
            // An empty name keeps getMediaType from failing on null and makes the type File.
            name = "";
        }
        return new Triple<>(name, size, getMediaType(name));
    }

    private static MediaType getMediaType(String name) {
        // Checked first and without regard to case, so "Setup.APK" is APK whatever MIME type the
        // lookup knows for it.
        if (name.toLowerCase().endsWith(".apk")) {
            return MediaType.APK;
        }
        String type = getMimeType(name);
        // A name with no dot is File even when the lookup returns a type for it.
        if (type == null || !name.contains(".")) {
            return MediaType.File;
        } else if (type.startsWith("image")) {
            return MediaType.Photo;
        } else if (type.startsWith("video")) {
            return MediaType.Video;
        } else if (type.startsWith("audio")) {
            return MediaType.Audio;
        }
        return MediaType.File;
    }

    public static boolean uriExists(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // Opening the stream proves the Uri readable, and try-with-resources closes it again.
            // Any exception, such as a missing file or a denied permission, gives false.
            return in != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Width and height from the image header, as text; "0" when the file is no readable image.
     */
    public static Pair<String, String> getImageWidthHeight(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded, so no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // When decoding fails, the bounds stay at -1, and max turns that into "0".
        return new Pair<>(String.valueOf(Math.max(options.outWidth, 0)), String.valueOf(Math.max(options.outHeight, 0)));
    }

    public static Uri getUri(String path) {
        return Uri.fromFile(new File(path));
    }

    /**
     * Opens the file in another app that views its MIME type.
     */
    public static void openMediaFile(Activity activity, Uri uri, String path, String[] permissions) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, getMimeType(path));
        // Lets the viewing app read a content Uri it could not otherwise open.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            // When no app views the type, startActivity throws, and the failure is only logged.
            e.printStackTrace();
        }
    }

    public static long startDownload(Context context, String url, String mimeType, String directory) {
        if (TextUtils.isEmpty(url)) {
            return -1L;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimeType);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Saved under the given public directory, or under Downloads when it is null, with the
        // URL's last segment as the file name.
        request.setDestinationInExternalPublicDir(directory == null ? Environment.DIRECTORY_DOWNLOADS : directory, getFileName(url));
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned id identifies the download to DownloadManager. -1 means nothing was queued,
        // as with an empty URL.
        return manager == null ? -1L : manager.enqueue(request);
    }
}
