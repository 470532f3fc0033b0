/*
 * Reads a content URI or a stream fully into a byte array. readUriBytes opens and closes the
 * stream around readStreamBytes, and returns null for a null context, URI or stream.
 */
package app.support;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

    public static byte[] readUriBytes(Context context, Uri uri) throws IOException {
        if (context == null || uri == null) {
            return null;
        }
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        if (inputStream == null) {
            return null;
        }
        try {
            return readStreamBytes(inputStream);
        } finally {
            inputStream.close();
        }
    }

    public static byte[] readStreamBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Reads 1 KB chunks until read returns -1, so 2500 bytes arrive as 1024, 1024 and 452. The
        // whole content is held in memory, and the caller keeps ownership of the stream.
        byte[] buffer = new byte[1024];
        while (true) {
            int count = inputStream.read(buffer);
            if (count == -1) {
                return outputStream.toByteArray();
            }
            outputStream.write(buffer, 0, count);
        }
    }
}
