package app.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.obtazo.swiftlink.mirror.MirrorApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * Static helpers that copy app files into the shared Downloads and DCIM folders. From API 29 they
 * go through MediaStore; below that they write the file directly and ask the media scanner to
 * index it.
 */
public class MediaSaver {
    private static final MediaSaver instance = new MediaSaver();

    private MediaSaver() {
    }

    public static enum MediaType {
        IMAGE,
        FILE,
        VIDEO,
        AUDIO,
    }


    /**
     * Any exception from either path is printed and turned into false; otherwise the result is
     * true.
     */
    public static boolean saveFile(Context context, String fileFullPath, String subFolder) {
        try {
            File sourceFile =new File(fileFullPath);
            // From API 29 the public Downloads folder is written through MediaStore rows instead
            // of direct file paths.
            if (Build.VERSION.SDK_INT >= 29) {
                copyToDownloadsMediaStore(context, sourceFile,subFolder);
            } else {
                copyToDownloads(context, sourceFile,subFolder);
            }
        } catch (Exception e) {
           e.printStackTrace();
           return false;
        }
        return true;
    }


    /**
     * Copies a given file to the given content URI when the device runs and the app targets API 29 or higher.
     *
     * @param appContext        The application context.
     * @param contentResolver   The ContentResolver used to open the destination.
     * @param originFile        The original file to be copied.
     * @param uri               The destination URI.
     * @throws IOException If any error occurs during file copying or writing.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private static void copyFileToUri(
        @NonNull Context appContext,
        @NonNull ContentResolver contentResolver,
        @NonNull File originFile,
        @NonNull Uri uri
    ) throws IOException {

        // Besides the device level, the app's targetSdkVersion must be at least 29. Otherwise
        // nothing is copied and no exception is raised.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q  &&  appContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q){
            try (OutputStream outputStream = contentResolver.openOutputStream(uri)) {
                Files.copy(originFile.toPath(), outputStream);
            }
        }
    }

    /**
     * Writes to Downloads/<folder name with spaces removed>/<subFolder>/ under a free name from
     * getDestFile, e.g. "My App" becomes "MyApp".
     */
    private static void copyToDownloads(Context context, File sourceFile,String subFolder) throws IOException {
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File destFile = getDestFile(sourceFile.getName(), downloadDir.getAbsoluteFile() + File.separator + MirrorApplication.getInstance().getAppName().replace(" ","") + File.separator + subFolder);

        try (
                FileInputStream fis = new FileInputStream(sourceFile);
                FileOutputStream fos = new FileOutputStream(destFile);
        ) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }
            Log.d("SaveUtils", "File copied to Downloads folder.");
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(destFile);
            intent.setData(contentUri);
            context.sendBroadcast(intent);
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.Q)
    private static void copyToDownloadsMediaStore(Context context, File sourceFile,String subFolder) throws IOException {
        // This string is compared for equality with the stored RELATIVE_PATH in uniqueDisplayName.
        // MediaStore keeps that column with a trailing slash, so the trailing separator here
        // matters.
        String path = Environment.DIRECTORY_DOWNLOADS + File.separator + MirrorApplication.getInstance().getAppName().replace(" ","") + File.separator+ subFolder + File.separator ;
         String sourceFileName = sourceFile.getName();
         // A free name is chosen before the insert, e.g. report.pdf becomes report_1.pdf when
         // report.pdf already exists in that folder.
         sourceFileName = uniqueDisplayName(context,path, sourceFileName);

         ContentValues contentValues = new ContentValues();
         contentValues.put(MediaStore.Downloads.DISPLAY_NAME, sourceFileName);
         // Every file is stored with a generic binary type, whatever its extension.
         contentValues.put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream");
         contentValues.put(MediaStore.Downloads.RELATIVE_PATH, path);
         ContentResolver resolver = context.getContentResolver();
         // A null URI is logged and reported to the caller as an IOException.
         Uri fileUri = resolver.insert(MediaStore.Files.getContentUri("external"), contentValues);

         if (fileUri != null) {
             try (InputStream fis = new FileInputStream(sourceFile);
                  OutputStream fos =  resolver.openOutputStream(fileUri)){
                 byte[] buffer = new byte[1024];
                 int length;
                 while ((length = fis.read(buffer)) > 0) {
                     fos.write(buffer, 0, length);
                 }
                 Log.d("SaveUtils", "File copied to Downloads.");
             }
         } else {
             Log.e("SaveUtils", "Failed to create new file in MediaStore.");
             throw new IOException("Failed to create new file in MediaStore.");
         }
     }

    /**
     * Builds dir/name, creating the directory, and returns the first name not on disk by adding
     * _1, _2 … before the last dot. With clip.mp4 and clip_1.mp4 present, the result is
     * clip_2.mp4. Errors are logged and the last candidate is returned anyway.
     */
    @NonNull
    private static File getDestFile(String sourceFileName, String destFileFullPath ) {
        File dir = new File(destFileFullPath);
        File destFile = new File(dir, sourceFileName);
        try {
            destFile.getParentFile().mkdirs();
            String tempFileName = destFile.getName();

            // Append "_<n>" before the extension until the name is free
            if(dir.exists()){
                int i=1;
                while (true){
                    if(destFile.exists()) {
                        String candidateName;
                        // Each candidate is built from the unchanged original name, so suffixes
                        // never stack: a_1.txt, then a_2.txt, not a_1_2.txt. A name without a dot
                        // becomes "a_1"; a leading dot counts, so ".nomedia" becomes "_1.nomedia".
                        int dotIndex = tempFileName.lastIndexOf(".");
                        if (dotIndex >= 0) {
                            String fname = tempFileName.substring(0, dotIndex);
                            String fext = tempFileName.substring(dotIndex);
                            candidateName = fname + "_" + i + fext;
                        }
                        else {
                            candidateName = tempFileName + "_" + i;
                        }
                        destFile = new File(dir, candidateName);
                    }
                    else {
                        break;
                    }
                    i++;
                }
            }

            // Creating the empty file reserves the name, so a following call picks another one;
            // callers then overwrite it.
            destFile.createNewFile();
            return destFile;
        } catch (Exception e){
            Log.i("SaveUtils","getDestFile: error : "+e.toString());
            return destFile;
        }
    }


    // This method is used to get the media type of the file based on its extension.
    public static MediaSaver.MediaType getMediaType(String fileName) {
        // Matching uses the last letters of the whole name, case-insensitive, with no dot
        // required. Image suffixes are tested first, then audio, then video; anything else is
        // FILE.
        String lowercaseFileName = fileName.toLowerCase();

        if (lowercaseFileName.endsWith("jpg") || lowercaseFileName.endsWith("png") || lowercaseFileName.endsWith("jpeg") || lowercaseFileName.endsWith("gif") || lowercaseFileName.endsWith("tiff") || lowercaseFileName.endsWith("svg")) {
            return MediaType.IMAGE;
        } else if (lowercaseFileName.endsWith("cda") || lowercaseFileName.endsWith("mp3")         || lowercaseFileName.endsWith("wav") || lowercaseFileName.endsWith("aif")         || lowercaseFileName.endsWith("aiff") || lowercaseFileName.endsWith("mid")         || lowercaseFileName.endsWith("wma") || lowercaseFileName.endsWith("ape")) {
            return MediaType.AUDIO;
        }
        else if (lowercaseFileName.endsWith("avi") || lowercaseFileName.endsWith("wmv") || lowercaseFileName.endsWith("mpg") || lowercaseFileName.endsWith("mov") || lowercaseFileName.endsWith("rm") || lowercaseFileName.endsWith("ram") || lowercaseFileName.endsWith("mp4")) {
            return MediaType.VIDEO;
        } else {
            return MediaType.FILE;
        }


    }




    // This method is used to build ContentValues object for an image file.
    public static ContentValues buildImageValues(Context context, String originalFileName, String childFolder) {
        // originalFileName is used as the display name as given; saveImageMediaStore passes one
        // already made unique. IS_PENDING=1 hides the row until saveImageMediaStore sets it to 0
        // after copying.
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, originalFileName);

        // Get the mime type of the file.
        String guessContentTypeFromName = URLConnection.guessContentTypeFromName(originalFileName);
        // Falls back to image/jpeg when the name yields no known type.
        String mimeType = guessContentTypeFromName != null ? guessContentTypeFromName : "image/jpeg";
        contentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);

        // RELATIVE_PATH and IS_PENDING exist from API 29; saveImageMediaStore calls this only on
        // that path.
        contentValues.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + MirrorApplication.getInstance().getAppName().replace(" ","") + File.separator + childFolder);
        contentValues.put(MediaStore.Images.ImageColumns.IS_PENDING, 1);
        long timeInMillis = System.currentTimeMillis();
        // DATE_TAKEN is in milliseconds, while DATE_ADDED and DATE_MODIFIED are in seconds: 12,345
        // ms gives 12 s.
        long timeInSeconds = timeInMillis / 1000;
        contentValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, timeInMillis);
        contentValues.put(MediaStore.Images.ImageColumns.DATE_ADDED, timeInSeconds);
        contentValues.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, timeInSeconds);
        return contentValues;
    }

    // This method is used to get the MIME type of a file.
    public static String getMimeType(File file) {
        String absolutePath = file.getAbsolutePath().toLowerCase();
        // getFileExtensionFromUrl returns an empty string for names with characters it does not
        // accept, such as spaces; the last dot is then used instead.
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(absolutePath);

        if (fileExtension == null || fileExtension.isEmpty()) {
            int lastDotIndex = absolutePath.lastIndexOf(".");
            if (lastDotIndex != -1 && lastDotIndex != absolutePath.length() - 1) {
                fileExtension = absolutePath.substring(lastDotIndex + 1).toLowerCase();
            } else {
                fileExtension = null;
            }
        }
        // Returns null when the extension is not in the platform map. "video/mp4" is returned only
        // when no extension is found, e.g. "/x/clip".
        if (fileExtension != null) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return "video/mp4"; // Default MIME type when no extension is found
    }





    // This method is used to build ContentValues object for a video file.
    public static ContentValues buildVideoValues(Context context, File file, long timeMillis, String childFolder) {
        ContentValues contentValues = new ContentValues();

        // The display name is made unique within DCIM/<folder>/<childFolder>/, while TITLE keeps
        // the original file name.
        String newName = uniqueDisplayName(context, Environment.DIRECTORY_DCIM + File.separator + MirrorApplication.getInstance().getAppName().replace(" ","") + File.separator + childFolder + File.separator , file.getName());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentValues.put(MediaStore.Video.VideoColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + MirrorApplication.getInstance().getAppName().replace(" ","") + File.separator + childFolder);
        }
        contentValues.put(MediaStore.Video.VideoColumns.TITLE, file.getName());
        contentValues.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, newName);
        contentValues.put(MediaStore.Video.VideoColumns.MIME_TYPE, getMimeType(file));
        contentValues.put(MediaStore.Video.VideoColumns.DATE_TAKEN, timeMillis);
        contentValues.put(MediaStore.Video.VideoColumns.DATE_MODIFIED, timeMillis / 1000);
        contentValues.put(MediaStore.Video.VideoColumns.DATE_ADDED, timeMillis / 1000);
        contentValues.put(MediaStore.Video.VideoColumns.SIZE, file.length());
        return contentValues;
    }

    // This method is used to log information when an image is added to the gallery.
    private static void logImageScanned(String path, Uri uri) {
        Log.d("SaveUtils", "saveImgToAlbum: " + path + " " + uri);
    }

    // This method is used to log information when a video is added to the gallery.
    private static void logVideoScanned(String path, Uri uri) {
        Log.d("SaveUtils", "saveVideoToAlbum: " + path + " " + uri);
    }




    // This method is used to check and save the image to album based on the Android version.
    public static boolean saveImage(Context context, String imgFilePath, String childFolder) {
        // A null or empty path returns false without touching storage.
        if (TextUtils.isEmpty(imgFilePath)) {
            return false;
        } else {
            File img = new File(imgFilePath);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return saveImageLegacy(context, img, childFolder);
            } else {
                return saveImageMediaStore(context, img, childFolder);
            }
        }
    }

    // This method is used to save the image to album using MediaStore API for Android Q and above.
    private static boolean saveImageMediaStore(Context context, File file, String childFolder) {
        Uri uri;
        if (file == null) {
            return false;
        }
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other state selects the
        // internal images collection.
        if (Environment.getExternalStorageState().equals("mounted")) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            uri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        }
        ContentValues contentValues = buildImageValues(context, uniqueDisplayName(context, Environment.DIRECTORY_DCIM + File.separator + MirrorApplication.getInstance().getAppName().replace(" ","") + File.separator + childFolder + File.separator, file.getName()), childFolder);
        Uri insertedUri = context.getContentResolver().insert(uri, contentValues);
        if (insertedUri == null) {
            return false;
        }
        boolean success = true;
        OutputStream outputStream = null;
        try {
            outputStream = context.getContentResolver().openOutputStream(insertedUri);
            Files.copy(file.toPath(), outputStream);
            // The copy succeeded, so the pending flag is cleared and the image becomes visible. On
            // any failure the inserted row is deleted, so no hidden empty entry stays behind.
            contentValues.clear();
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
            context.getContentResolver().update(insertedUri, contentValues, null, null);
        } catch (Exception e) {
            context.getContentResolver().delete(insertedUri, null, null);
            e.printStackTrace();
            success = false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
        }

        return success;
    }

    // This method is used to save the image to album using legacy storage access.
    private static boolean saveImageLegacy(Context context, File file, String childFolder) {
        boolean success = false;
        if (file == null) {
            return false;
        }
        File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);


        // getDestFile has already created the empty file, so the existence check below only acts
        // if that step failed.
        File destFile = getDestFile(file.getName(),externalStoragePublicDirectory.getAbsoluteFile()+File.separator +  MirrorApplication.getInstance().getAppName().replace(" ","")+ File.separator + childFolder);


        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            if (!destFile.exists()) {
                destFile.getParentFile().mkdirs();
                destFile.createNewFile();
            }
            fileInputStream = new FileInputStream(file);
            fileOutputStream = new FileOutputStream(destFile);
            byte[] buffer = new byte[1024];
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read > 0) {
                    fileOutputStream.write(buffer, 0, read);
                } else {
                    break;
                }
            }
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException closeException) {
                closeException.printStackTrace();
            }
        }

        // The scan is requested whatever the copy result; its callback only logs.
        MediaScannerConnection.scanFile(context, new String[]{destFile.getAbsolutePath()}, new String[]{"image/*"}, (path, uri) -> {
            logImageScanned(path, uri);
        });
        return success;
    }


    /**
     * Logs the path and turns any exception escaping saveImage into false.
     */
    public static boolean saveImgToAlbum(Context context, String imgFilePath, String childFolder) {
        Log.d("SaveUtils", "saveImgToAlbum() imageFile = [" + imgFilePath + "]");
        try {
            return saveImage(context, imgFilePath, childFolder);
        } catch (Exception e) {
           e.printStackTrace();
           return false;
        }
    }

    /**
     * Saves a video file to the album.
     *
     * @param context        The context of the application.
     * @param videoFilePath  The file path of the video to be saved.
     * @param childFolder    The child folder where the video should be saved.
     * @return True if the video is successfully saved, false otherwise.
     */
    public static boolean saveVideoToAlbum(Context context, String videoFilePath, String childFolder) {
        // Runtime exceptions from either path become false.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return saveVideoLegacy(context, videoFilePath, childFolder);
            } else {
                return saveVideoMediaStore(context, videoFilePath, childFolder);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Saves a video file to the album using MediaStore API for devices with Android 10 (API level 29) or higher.
     *
     * @param context        The context of the application.
     * @param videoFilePath  The file path of the video to be saved.
     * @param childFolder    The child folder where the video should be saved.
     * @return True if the video is successfully saved, false otherwise.
     */
    @androidx.annotation.RequiresApi(api = Build.VERSION_CODES.Q)
    private static boolean saveVideoMediaStore(Context context, String videoFilePath, String childFolder) {
        try {
            ContentResolver resolver = context.getContentResolver();

            long currentMills = System.currentTimeMillis();
            // The video goes to DCIM/<folder>/<childFolder>/ with timestamps taken from a single
            // clock reading.
            File videoFile = new File(videoFilePath);

            ContentValues contentValues = buildVideoValues(context, videoFile, currentMills, childFolder);

            Uri url = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);

            copyFileToUri(context, resolver, videoFile, url);
            contentValues.clear();
            contentValues.put(MediaStore.Video.Media.IS_PENDING, 0);

            context.getContentResolver().update(url, contentValues, null, null);
            context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", url));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }



    /**
     * Saves a video file to the album using legacy storage access for devices with Android versions lower than 10 (API level 29).
     *
     * @param context        The context of the application.
     * @param videoFilePath  The file path of the video to be saved.
     * @param childFolder    The child folder where the video should be saved.
     * @return True if the video is successfully saved, false otherwise.
     */
    private static boolean saveVideoLegacy(Context context, String videoFilePath, String childFolder) {
        boolean saveSuccess = false;

        // Get the public DCIM directory
        File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        // Create destination file object
        File videoFile = new File(videoFilePath);
        // The destination name is reserved on disk by getDestFile before any bytes are copied.
        File destFile = getDestFile(videoFile.getName(), dcimDir + File.separator + MirrorApplication.getInstance().getAppName().replace(" ","")  + File.separator + childFolder);

        try {
            // Create parent directory if it does not exist
            destFile.getParentFile().mkdirs();
        } catch (Exception e) {
            return false;
        }

        FileInputStream fis = null;
        BufferedOutputStream bos = null;

        try {
            // Create input and output streams
            fis = new FileInputStream(videoFile);
            bos = new BufferedOutputStream(new FileOutputStream(destFile));

            int length;
            byte[] buffer = new byte[1024];

            // Read data from input stream and write to output stream
            while ((length = fis.read(buffer)) > 0) {
                bos.write(buffer, 0, length);
            }

            // Scan the saved file
            MediaScannerConnection.scanFile(context, new String[]{destFile.getAbsolutePath()}, new String[]{"video/*"}, (path, uri) -> logVideoScanned(path, uri));

            // True only when the whole copy loop finished without an exception.
            saveSuccess = true;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Close input and output streams
            try {
                if (fis != null) {
                    fis.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return saveSuccess;
    }



    /**
     * Ensures that the displayName is unique within the given folder by appending "_" and a number before the extension if necessary.
     *
     * @param context The context used to get the ContentResolver.
     * @param folder The folder path to check for uniqueness.
     * @param displayName The original display name of the file.
     * @return A unique display name.
     */
    private static String uniqueDisplayName(@NonNull Context context, @NonNull String folder, @NonNull String displayName) {
        // Searches the external Files collection for a row with the same RELATIVE_PATH and
        // DISPLAY_NAME, adding _1, _2 … until none matches. folder must match the stored path
        // exactly, including the trailing separator.
        ContentResolver contentResolver = context.getContentResolver();

        Uri externalUri = MediaStore.Files.getContentUri("external");
        // Split the display name into the name and extension parts
        int extensionIndex = displayName.lastIndexOf('.');
        String name, extension;
        // The split happens only when the dot is after the first character: "a.tar.gz" gives
        // "a.tar_1.gz", while ".nomedia" gives ".nomedia_1".
        if (extensionIndex > 0) {
            name = displayName.substring(0, extensionIndex);
            extension = displayName.substring(extensionIndex);
        } else {
            name = displayName;
            extension = "";
        }

        int count = 1;
        String nameToCheck = displayName;

        // Keep checking if the name is already taken in the folder, incrementing count as necessary
        while (true) {
            try (Cursor cursor = contentResolver.query(externalUri,
                    new String[]{MediaStore.Files.FileColumns._ID},
                    MediaStore.Files.FileColumns.RELATIVE_PATH + "=? AND " + MediaStore.Files.FileColumns.DISPLAY_NAME + "=?",
                    new String[]{folder, nameToCheck},
                    null)) {
                // A null cursor counts as "name free".
                if (cursor == null || cursor.getCount() == 0) {
                    break; // If file does not exist in the cursor, break out of the loop
                }
                // Every candidate is built from the base name, so photo.jpg is followed by
                // photo_1.jpg, then photo_2.jpg.
                nameToCheck = name + "_" + (count++) + extension; // Append the count to the base name and reattach the extension
            } catch (Exception e) {
                Log.e("SaveUtils", "Error checking file existence in MediaStore", e);
                // A failed query returns the current candidate, which may not have been confirmed
                // as free.
                break; // Break so we don't run into an infinite loop
            }
        }

        return nameToCheck;
    }







}
