/*
 * Lists media and document files found through the Android MediaStore. listFiles maps a file type
 * to a content URI and selection. queryMedia runs the query, asking only for the data path column,
 * newest modification first, and splits the results into files and their parent folders.
 * listFilesInFolder narrows a path-prefix match down to the direct children of one folder. Rows
 * whose file no longer exists are skipped, and so are hidden files unless they are requested.
 */
package com.obtazo.swiftlink.mirror.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class MediaFileUtil {
    private final static Logger logger = Logger.getLogger("com.obtazo.swiftlink.mirror.util.MediaFileUtil");
    /**
     * These are matched as path suffixes, so any file whose path ends with one of these extensions
     * counts as a document.
     */
    private static final String[] DOCUMENT_EXTENSIONS = {".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx",
            ".txt", ".pdf"};
    private static final Uri FILES_URI = MediaStore.Files.getContentUri("external");


    public enum MediaFileType {
        Image, Video, Audio, Document
    }

    private enum ListFileType {
        OnlyFile, OnlyFolder, FileAndFolder
    }

    /**
     * Joins count LIKE tests with or. Example: column _data with count 2 gives _data like ? or
     * _data like ?; count 0 gives an empty string.
     */
    private static String buildLikeClause(String columnName, int count) {
        StringBuilder clause = new StringBuilder();
        for (int i = 0; i < count; ++i) {
            clause.append(columnName);
            clause.append(" like ?");
            if (i < count - 1) {
                clause.append(" or ");
            }
        }
        return clause.toString();
    }

    /**
     * startsWith true builds prefix patterns ("abc%"); false builds suffix patterns ("%.pdf"). Values
     * are trimmed first.
     */
    private static String[] addWildcards(String[] values, boolean startsWith) {
        // Example: .pdf with startsWith false becomes %.pdf; abc with startsWith true becomes
        // abc%.
        String[] selectionArgs = new String[values.length];
        for (int i = 0; i < values.length; ++i) {
            if (startsWith) {
                selectionArgs[i] = values[i].trim() + '%';
            } else {
                selectionArgs[i] = '%' + values[i].trim();
            }
        }
        return selectionArgs;
    }

    public static Collection<File> listFiles(Context context, String folderPath, MediaFileType fileType,
                                             boolean needHiddenFolder) {
        switch (fileType) {
            case Image:
                return listFilesInFolder(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, folderPath,
                        needHiddenFolder);
            case Video:
                return listFilesInFolder(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, folderPath,
                        needHiddenFolder);
            case Audio:
                return listFilesInFolder(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, folderPath,
                        needHiddenFolder);
            case Document:
                // Documents are searched across all files in external storage; folderPath is not
                // applied here.
                String selection = buildLikeClause(MediaStore.MediaColumns.DATA, DOCUMENT_EXTENSIONS.length);
                String[] selectionArgs = addWildcards(DOCUMENT_EXTENSIONS, false);
                return queryMedia(context, FILES_URI, selection, selectionArgs, ListFileType.OnlyFile,
                        needHiddenFolder).first;
        }
        return null;
    }

    private static Collection<File> listFilesInFolder(Context context, Uri uri, String folderPath,
                                                      boolean needHiddenFolder) {
        String selection = null;
        String[] selectionArgs = null;
        if (!TextUtils.isEmpty(folderPath)) {
            // The prefix pattern also matches subfolders, and sibling folders that share the
            // prefix, such as /sdcard/DCIM2 for /sdcard/DCIM. The loop below removes those.
            selection = MediaStore.MediaColumns.DATA + " like ?";
            selectionArgs = new String[]{folderPath.trim() + "%"};
        }
        Pair<Collection<File>, Collection<File>> folderAndFileList = queryMedia(context, uri, selection, selectionArgs,
                ListFileType.OnlyFile, needHiddenFolder);
        Collection<File> fileList = folderAndFileList.first;
        if (null != fileList && fileList.size() > 0) {
            if (!TextUtils.isEmpty(folderPath)) {
                // Keep only files located directly in the requested folder
                File fileFolder;
                File file;
                // The parent check uses File.equals, so folderPath must match the stored parent
                // path form exactly.
                File parentFile = new File(folderPath);
                for (Iterator<File> itr = fileList.iterator(); itr.hasNext(); ) {
                    file = itr.next();
                    fileFolder = file.getParentFile();
                    if (!fileFolder.equals(parentFile)) {
                        itr.remove();
                    }
                }
            }
            return fileList;
        }
        // Null only when the query found nothing. If the folder filter removes every file, an
        // empty list is returned instead.
        return null;
    }

    private static Pair<Collection<File>, Collection<File>> queryMedia(Context context, Uri uri,
                                                                       String selection, String[] selectionArgs, ListFileType fileType, boolean needHiddenCheck) {
        // first keeps files in query order in an ArrayList. second is a TreeSet ordered by
        // byModifiedDesc, so folders come out newest first and without duplicates.
        Pair<Collection<File>, Collection<File>> result =
                new Pair<Collection<File>, Collection<File>>(new ArrayList<File>(), new TreeSet<File>(byModifiedDesc));
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                selection, selectionArgs, MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC");
        if (null != cursor && cursor.moveToNext()) {
            File file;
            String filePath;
            do {
                filePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                file = new File(filePath);
                // needHiddenCheck true includes hidden files and false drops them. Rows whose file
                // is gone from disk are skipped either way.
                if (file.exists() && (needHiddenCheck ? true : !file.isHidden())) {
                    switch (fileType) {
                        case OnlyFile:
                            result.first.add(file);
                            break;
                        // Falls through to OnlyFolder on purpose, so both the file and its parent
                        // folder are recorded.
                        case FileAndFolder:
                            result.first.add(file);
                        case OnlyFolder:
                            file = file.getParentFile();
                            if (!result.second.contains(file)) {
                                result.second.add(file);
                            }
                            break;
                    }
                }
            } while (cursor.moveToNext());
            // The cursor is closed in both branches, whether or not any rows were found.
            cursor.close();
        } else if (null != cursor) {
            cursor.close();
        }
        return result;
    }


    // Newest first; ties are ordered by absolute path
    private static Comparator<File> byModifiedDesc = new Comparator<File>() {
        @Override
        public int compare(File f1, File f2) {
            // Equal files return 0 first, so the TreeSet treats a folder added again as a
            // duplicate.
            if (f1.equals(f2)) {
                return 0;
            }
            if (f1.lastModified() > f2.lastModified()) {
                return -1;
            } else if (f1.lastModified() < f2.lastModified()) {
                return 1;
            }
            // Without this tie-break, two different folders with the same modification time would
            // compare as 0, and the TreeSet would keep only one of them.
            return f1.getAbsolutePath().compareTo(f2.getAbsolutePath());
        }
    };


}
