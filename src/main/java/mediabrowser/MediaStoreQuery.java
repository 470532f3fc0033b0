/*
 * Queries the MediaStore Files table on the external volume for media of a chosen type. It returns
 * the media either grouped into one folder per bucket or as pages of up to 200 files that exist on
 * disk, sorted by DATE_MODIFIED descending and optionally limited to the direct children of one
 * folder. Both methods build the same MEDIA_TYPE selection from the mediaType code. They pass
 * Bundle query arguments on newer API levels and fall back to SQL strings and cursor moves on
 * older ones. Later pages compare against a path that page-1 calls record in static fields, and
 * any failure is caught and returns what was collected so far.
 */
package mediabrowser;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.obtazo.swiftlink.mirror.MirrorApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public abstract class MediaStoreQuery {
    /**
     * Static and kept with the key of the list it came from. It is set from the first existing
     * file of page 1, and seeing that path again in the same list ends a page early.
     */
    private static String lastFilePath;
    /**
     * The listKey (mediaType|folder path) that was current when lastFilePath was recorded; it is
     * null until a page-1 call finds an existing file.
     */
    private static String lastFileKey;

    // mediaType: 0 images, 1 videos, 2 audio, 3 images and videos, anything else images
    public static ArrayList queryMediaFolders(int mediaType) {
        // The result lists folders in cursor order, preceded by one entry with a null directory;
        // it is empty when nothing matched or the query failed early.
        ArrayList<MediaFolder> folders = new ArrayList();
        ContentResolver resolver = MirrorApplication.getInstance().getContentResolver();
        Uri uri = MediaStore.Files.getContentUri("external");
        String[] projection = new String[]{MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.BUCKET_ID};
        StringBuilder selectionBuilder = new StringBuilder();
        List<String> queryArgs = new ArrayList<>();

        // The parentheses keep the OR of case 3 together. On older APIs, the appended ") GROUP BY
        // (bucket_id" relies on the provider wrapping the selection in parentheses, so that it
        // becomes a GROUP BY on bucket_id.
        selectionBuilder.append("(");
        switch (mediaType) {
            case 0:
                selectionBuilder.append(MediaStore.Files.FileColumns.MEDIA_TYPE)
                        .append(" = ?")
                ;
                queryArgs.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
                break;
            case 1:
                selectionBuilder.append(MediaStore.Files.FileColumns.MEDIA_TYPE)
                        .append(" = ?")
                ;
                queryArgs.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
                break;
            case 2:
                selectionBuilder.append(MediaStore.Files.FileColumns.MEDIA_TYPE)
                        .append(" = ?")
                ;
                queryArgs.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO));
                break;
            case 3:
                selectionBuilder.append(MediaStore.Files.FileColumns.MEDIA_TYPE)
                        .append(" = ? OR ")
                        .append(MediaStore.Files.FileColumns.MEDIA_TYPE)
                        .append(" = ?")
                ;
                queryArgs.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
                queryArgs.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
                break;
            default:
                selectionBuilder.append(MediaStore.Files.FileColumns.MEDIA_TYPE)
                        .append(" = ?")
                ;
                queryArgs.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
        }
        selectionBuilder.append(")");
        String selection = selectionBuilder.toString();
        String[] selectionArgs = queryArgs.toArray(new String[0]);

        Cursor cursor = null;
        try {
            // From API 29, grouping is requested through QUERY_ARG_GROUP_COLUMNS instead of
            // through the selection text.
            if (Build.VERSION.SDK_INT >= 29) {
                Bundle queryArgsBundle = new Bundle();
                queryArgsBundle.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
                queryArgsBundle.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
                queryArgsBundle.putStringArray(ContentResolver.QUERY_ARG_GROUP_COLUMNS, new String[]{MediaStore.Files.FileColumns.BUCKET_ID});
                queryArgsBundle.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");

                cursor = resolver.query(uri, projection, queryArgsBundle, null);
            } else {
                cursor = resolver.query(
                        uri,
                        projection,
                        selection + ") GROUP BY (bucket_id",
                        selectionArgs,
                        MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC"
                );
            }

            // Folders are deduplicated by bucket id, so buckets sharing a display name are all
            // kept.
            HashSet<String> folderSet = new HashSet();
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws when a column is absent; the catch below then
                // returns the empty list.
                int bucketColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME);
                int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                int bucketIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.BUCKET_ID);

                do {
                    String folderName = cursor.getString(bucketColumn);
                    boolean added = folderSet.add(cursor.getString(bucketIdColumn));
                    if (!added) {
                        continue;
                    }

                    // The first row kept for a bucket supplies both the cover file and the
                    // directory.
                    String filePath = cursor.getString(dataColumn);
                    File coverFile = null;
                    File directory = null;

                    if (filePath != null && !filePath.isEmpty()) {
                        coverFile = new File(filePath);
                        String parentPath = coverFile.getParent();
                        if (parentPath != null) {
                            directory = new File(parentPath);
                        }
                    }

                    // Example: a DATA value of /storage/emulated/0/DCIM/Camera/a.jpg with no
                    // bucket name gives the name "Camera".
                    if (folderName == null || folderName.isEmpty()) {
                        if (directory != null) {
                            folderName = directory.getName();
                        } else {
                            folderName = MirrorApplication.getInstance().getString(2131887145);
                        }
                    }

                    // Rows whose path has no parent are dropped, but their bucket id stays in
                    // folderSet.
                    if (directory != null) {
                        folders.add(new MediaFolder(folderName, directory, coverFile));
                    }
                } while (cursor.moveToNext());
            }

            folders.isEmpty();
            // The leading entry has a null directory, so passing it to queryMediaFiles lists every
            // file of the type. It borrows the first real folder's cover, and its label is chosen
            // by mediaType, with the same default as for images.
            if (!folders.isEmpty()) {
                switch (mediaType) {
                    case 0:
                        folders.add(0, new MediaFolder(MirrorApplication.getInstance().getString(2131886173),null, folders.get(0).coverFile));
                        break;
                    case 1:
                        folders.add(0, new MediaFolder(MirrorApplication.getInstance().getString(2131886175),null, folders.get(0).coverFile));
                        break;
                    case 2:
                        folders.add(0, new MediaFolder(MirrorApplication.getInstance().getString(2131886172),null, folders.get(0).coverFile));
                        break;
                    case 3:
                        folders.add(0, new MediaFolder(MirrorApplication.getInstance().getString(2131886174),null, folders.get(0).coverFile));
                        break;
                    default:
                        folders.add(0, new MediaFolder(MirrorApplication.getInstance().getString(2131886173),null, folders.get(0).coverFile));
                }
            }
        } catch (Exception e) {
            // If the failure happened while rows were being read, the folders gathered so far are
            // returned without the leading entry.
            Log.e("getMediaFolders", "getMediaFolders: "+e.toString() );
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return folders;
    }

    /**
     * pageNumber is 1-based, and a value below 1 returns an empty list without a query. Each page
     * reads a window of 200 rows, and rows with an empty path or a missing file are skipped, so a
     * page can hold fewer than 200 files without the list having ended.
     */
    public static List queryMediaFiles(MediaFolder mediaFolder, int pageNumber, int mediaType) {
        List<SelectableFile> files = new ArrayList();

        if (pageNumber < 1) {
            return files;
        }

        ContentResolver resolver = MirrorApplication.getInstance().getContentResolver();
        Uri uri = MediaStore.Files.getContentUri("external");
        String[] projection = new String[]{MediaStore.Files.FileColumns.DATA};
        StringBuilder selectionBuilder = new StringBuilder();
        List<String> queryArgs = new ArrayList();

        selectionBuilder.append("(");
        switch (mediaType) {
            case 0:
                selectionBuilder.append(MediaStore.Files.FileColumns.MEDIA_TYPE)
                        .append(" = ?")
                ;
                queryArgs.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
                break;
            case 1:
                selectionBuilder.append(MediaStore.Files.FileColumns.MEDIA_TYPE)
                        .append(" = ?")
                ;
                queryArgs.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
                break;
            case 2:
                selectionBuilder.append(MediaStore.Files.FileColumns.MEDIA_TYPE)
                        .append(" = ?")
                ;
                queryArgs.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO));
                break;
            case 3:
                selectionBuilder.append(MediaStore.Files.FileColumns.MEDIA_TYPE)
                        .append(" = ? OR ")
                        .append(MediaStore.Files.FileColumns.MEDIA_TYPE)
                        .append(" = ?")
                ;
                queryArgs.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
                queryArgs.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
                break;
            default:
                selectionBuilder.append(MediaStore.Files.FileColumns.MEDIA_TYPE)
                        .append(" = ?")
                ;
                queryArgs.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
        }
        selectionBuilder.append(")");
        // With a null folder or a null directory, no path clause is added, and every file of the
        // chosen type is included.
        if (mediaFolder != null) {
            File folderDir = mediaFolder.directory;
            if (folderDir != null) {
                String path = folderDir.getAbsolutePath();
                // The trailing slash keeps /DCIM/Camera from also matching /DCIM/Camera2/x.jpg.
                if (!path.endsWith("/")) {
                    path = path + "/";
                }
                // _ and % are LIKE wildcards, so they are escaped with the backslash that the
                // ESCAPE clause names.
                String escapedPath = path
                        .replace("/", "\\/")
                        .replace("_", "\\_")
                        .replace("%", "\\%");

                // only files directly inside the folder, not in its subfolders
                selectionBuilder.append(" AND ")
                        .append(MediaStore.Files.FileColumns.DATA)
                        .append(" LIKE ? ESCAPE '\\'")
                        .append(" AND ")
                        .append(MediaStore.Files.FileColumns.DATA)
                        .append(" NOT LIKE ? ESCAPE '\\'")
                ;
                // Example: for /sdcard/DCIM, /sdcard/DCIM/a.jpg matches the first pattern, while
                // /sdcard/DCIM/sub/b.jpg also matches the second pattern and is therefore
                // excluded.
                queryArgs.add(escapedPath + "%");
                queryArgs.add(escapedPath + "%/%");
            }
        }

        String selection = selectionBuilder.toString();
        String[] selectionArgs = queryArgs.toArray(new String[0]);
        int bufferSize = 200;
        // Example: page 3 gives offset 400, covering rows 401 to 600.
        int offset = (pageNumber - 1) * bufferSize;
        // Example keys: "1|/storage/emulated/0/Movies" for a folder, or "0|" when there is no
        // folder.
        String listKey = mediaType + "|" + (mediaFolder != null && mediaFolder.directory != null ? mediaFolder.directory.getAbsolutePath() : "");

        Cursor cursor = null;
        try {
            // From API 26, the provider applies the sort, limit and offset itself; below that, the
            // whole result comes back and is paged by hand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Bundle queryArgsBundle = new Bundle();
                queryArgsBundle.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
                queryArgsBundle.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
                queryArgsBundle.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{MediaStore.Files.FileColumns.DATE_MODIFIED});
                queryArgsBundle.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                queryArgsBundle.putInt(ContentResolver.QUERY_ARG_LIMIT, bufferSize);
                queryArgsBundle.putInt(ContentResolver.QUERY_ARG_OFFSET, offset);

                cursor = resolver.query(uri, projection, queryArgsBundle, null);
            } else {
                cursor = resolver.query(
                        uri,
                        projection,
                        selection,
                        selectionArgs,
                        MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC"
                );
            }

            if (cursor != null && cursor.moveToFirst()) {
                int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);

                // without query limit/offset support, page through the cursor by hand
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && offset > 0) {
                    // After moveToFirst the cursor is on row 0, so move(offset) lands on the first
                    // row of the page; it returns false past the end, and finally still closes the
                    // cursor.
                    if (!cursor.move(offset)) {
                        return files;
                    }
                }

                // count includes rows that were skipped, so on older APIs a page stops after 200
                // rows, not after 200 files.
                int count = 0;
                do {
                    count++;
                    String filePath = cursor.getString(dataColumn);
                    // In a do-while loop, continue jumps to the loop condition, so skipped rows
                    // still advance the cursor.
                    if (filePath == null || filePath.isEmpty()) {
                        continue;
                    }

                    File file = new File(filePath);
                    if (!file.exists()) {
                        continue;
                    }

                    // Reaching the recorded path of the same list again anywhere except the first
                    // slot of page 1 ends the page.
                    if (pageNumber == 1 && files.isEmpty()) {
                        // A page-1 call for any list overwrites both fields, so a later page for a
                        // different list never hits the check below.
                        lastFilePath = filePath;
                        lastFileKey = listKey;
                    } else if (TextUtils.equals(lastFileKey, listKey) && TextUtils.equals(lastFilePath, filePath)) {
                        break;
                    }

                    files.add(new SelectableFile(file, false));
                } while ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || count < bufferSize) && cursor.moveToNext());
            }
        } catch (Exception e) {
            // The stack trace is printed, and the files gathered before the failure are returned.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return files;
    }
}
