package com.obtazo.swiftlink.mirror.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

    /**
     * One multipart/form-data part carrying the zip file; the part that follows writes the next
     * boundary line, and the last part closes the body.
     */
    public static byte[] getZipFileFormDataBytes(File file, String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("--" + boundary + "\r\n" +
                "Content-Type: application/zip\r\n" +
                "Content-Disposition: form-data; name=file; filename=" + file.getName() + "\r\n" +
                "\r\n").getBytes("utf-8"));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        out.write("\r\n".getBytes("utf-8"));
        return out.toByteArray();
    }

    /**
     * The folder name under the app's cache directory; the folder itself is not created here.
     */
    public static String getCacheDirWithName(Context context, String name) {
        return context.getCacheDir().getAbsolutePath() + File.separator + name;
    }
}
