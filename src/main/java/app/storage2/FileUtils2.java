/*
 * Turns a file, content or document Uri into a filesystem path, mostly by reading the "_data"
 * column through the content resolver. getPath hands off to resolvePath, which chooses a lookup by
 * the Uri's form. Only media documents and downloads documents are handled; a document from any
 * other authority, or a Uri with another scheme, gives null.
 */
package app.storage2;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class FileUtils2 {
    /**
     * Returns the _data value of the first row. It gives null when the cursor is null or empty,
     * when the query throws, or when the column is missing. The cursor is closed on every path.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = new String[]{"_data"};
        String path = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(projection[0]));
            }
        } catch (Exception e) {
            // Lookup failed; the path stays null
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * DocumentsContract calls need API 19, which the lint suppression covers.
     */
    @SuppressLint("NewApi")
    private static String resolvePath(Context context, Uri uri) {
        boolean isDocument = DocumentsContract.isDocumentUri(context, uri);
        String path = null;
        if (isDocument) {
            String documentId = DocumentsContract.getDocumentId(uri);
            if (FileUtils2.isMediaDocument(uri)) {
                // The part after the colon in the document id is used as the _id looked up in the
                // external table named by the part before the colon.
                String[] split = documentId.split(":");
                // Any type other than video or audio looks up the images table.
                Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // A document id with no colon throws ArrayIndexOutOfBoundsException here, outside
                // getDataColumn's catch.
                String[] selectionArgs = new String[]{split[1]};
                path = FileUtils2.getDataColumn(context, contentUri, "_id=?", selectionArgs);
            } else if (FileUtils2.isDownloadsDocument(uri)) {
                // The downloads document id is parsed as a long and added as the last path
                // segment; an id such as "15" gives row 15, and a non-numeric id throws
                // NumberFormatException.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(documentId));
                path = FileUtils2.getDataColumn(context, contentUri, null, null);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            path = FileUtils2.getDataColumn(context, uri, null, null);
        } else if ("file".equals(uri.getScheme())) {
            // A file Uri needs no lookup: its path is the answer.
            path = uri.getPath();
        }
        return path;
    }

    public static String getPath(Context context, Uri uri) {
        return FileUtils2.resolvePath(context, uri);
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
