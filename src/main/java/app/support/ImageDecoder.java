/*
 * Decodes images from content URIs while limiting memory. A bounds-only pass reads the dimensions,
 * and calculateInSampleSize picks a power-of-two downscale. A second, fresh stream then decodes
 * the scaled bitmap. The landscape checks reuse the bounds-only pass and report the result as 1 or
 * 0.
 */
package app.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class ImageDecoder {

    /**
     * Doubles while both halved sides still exceed the request, so each decoded side stays larger
     * than requested. Example: 4000x3000 requested at 1000x1000 gives halves 2000x1500. Sample 1
     * passes, so the sample becomes 2; then 1000 > 1000 fails, so it returns 2 and decodes
     * 2000x1500. Images no larger than the request get 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int sampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / sampleSize) > reqHeight && (halfWidth / sampleSize) > reqWidth) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    public static Bitmap decodeSampledBitmap(Context context, Uri uri, int reqWidth, int reqHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // In bounds-only mode, decodeStream fills outWidth and outHeight without allocating
        // pixels, and returns no bitmap.
        options.inJustDecodeBounds = true;
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // A new stream is opened because the first one was consumed by the bounds pass and closed.
        inputStream = context.getContentResolver().openInputStream(uri);
        try {
            // Returns null when the content cannot be decoded.
            return BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    public static int isLandscapeUri(Context context, Uri uri) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            return isLandscapeStream(inputStream);
        } finally {
            // The stream is closed here even when decoding fails; isLandscapeStream itself never
            // closes what it is given.
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    // Returns 1 when the image is wider than tall, else 0 (also when bounds are unknown).
    public static int isLandscapeStream(InputStream inputStream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        int width = options.outWidth;
        if (width == -1) {
            return 0;
        }
        int height = options.outHeight;
        if (height == -1) {
            return 0;
        }
        // Float division avoids integer truncation: 1920x1080 gives 1.78, so 1. A square image
        // gives exactly 1.0, which counts as 0.
        return ((float) width / height) > 1.0F ? 1 : 0;
    }
}
