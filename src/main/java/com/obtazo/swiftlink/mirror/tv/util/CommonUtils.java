/*
 * Static helpers that keep no state between calls: they read the device name and app version from
 * Android, compare dotted version strings, draw QR code bitmaps with ZXing, convert UUIDs to and
 * from 16-byte arrays, and read a set number of bytes from a stream. Several methods delegate to
 * each other. compareVersionNames cleans its inputs and then calls compareVersionParts.
 * createQrCode fixes default settings and calls createQrCodeBitmap. getAppVersionName builds on
 * getPackageInfo.
 */
package com.obtazo.swiftlink.mirror.tv.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.UUID;

public class CommonUtils {

    
    /**
     * Tries several settings sources in turn: the System table, then Global, then the Secure
     * "device_name" and "bluetooth_name" entries. The first non-empty value wins, and if all are
     * empty the result is Build.BRAND.
     */
    public static String getDeviceName(Context context) {
        String deviceName = Settings.System.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        }
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = Settings.Secure.getString(context.getContentResolver(), "device_name");
        }
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = Settings.Secure.getString(context.getContentResolver(),
                    "bluetooth_name");
        }
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = Build.BRAND;
        }
        return deviceName;
    }


    /**
     * Turns a parenthesised build part into one more dotted part, so "3.0(6)" becomes "3.0.6"
     * before the parts are compared. A null argument throws inside the try, so the method logs it
     * and returns 0.
     */
    public static int compareVersionNames(String version1, String version2) {
        try {
            version1 = version1.replace("(", ".");
            version1 = version1.replace(")", "");
            version2 = version2.replace("(", ".");
            version2 = version2.replace(")", "");

            return compareVersionParts(version1, version2);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Compares part by part and returns a positive number when version2 is the higher one. For
     * "1.2" against "1.10", the parts are [1,2] and [1,10]; they differ at index 1, so the result
     * is 10 - 2 = 8. Any part that is not a number raises NumberFormatException, which is caught,
     * and the result is then 0.
     */
    public static int compareVersionParts(String version1, String version2) {
        try {
            String[] arr1 = version1.split("\\.");
            String[] arr2 = version2.split("\\.");
            int maxIndex = arr1.length > arr2.length ? arr1.length : arr2.length;

            for (int i = 0; i < maxIndex; i++)
            {
                // A version with fewer parts is padded with zeros, so "1.0" and "1" compare equal
                // and the result is 0.
                int item1 = i < arr1.length ? Integer.valueOf(arr1[i]) : 0;
                int item2 = i < arr2.length ? Integer.valueOf(arr2[i]) : 0;
                if (item1 != item2) {
                    return item2 - item1;
                }
            }
        } catch (Exception e) { e.printStackTrace();}

        return 0;
    }

    /**
     * Calls the full method with UTF-8, the highest error-correction level H, a one-module margin,
     * and black modules on white.
     */
    public static Bitmap createQrCode(String content, int widthPix, int heightPix) {
        return createQrCodeBitmap(content, widthPix, heightPix, "UTF-8",
                ErrorCorrectionLevel.H, 1, Color.BLACK, Color.WHITE);
    }


    /**
     * Creates Bitmap
     *
     * @param content      string to be used as input to encode.
     * @param widthPixels  image's width in pixels
     * @param heightPixels image's height in pixels
     * @param charset      character set to use in the barcode (UTF-8 ...)
     * @param ecLevel      error correction level to use (L,M,Q, or H)
     * @param margin       the margin around the actual barcode
     * @param colorDark    the color of the barcode itself
     * @param colorLight   the color of the background (usually white)
     * @return the QR code bitmap, or null if it could not be created
     */
    @Nullable
    public static Bitmap createQrCodeBitmap(String content,
                                             int widthPixels,
                                             int heightPixels,
                                             @Nullable final String charset,
                                             @Nullable final ErrorCorrectionLevel ecLevel,
                                             @Nullable final int margin,
                                             @ColorInt final int colorDark,
                                             @ColorInt final int colorLight) {

        // An empty or null content string, or a negative size, gives null before ZXing is called.
        if (TextUtils.isEmpty(content)) return null;

        if (widthPixels < 0 || heightPixels < 0) return null;

        try {
            //configure parameters
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            //set the char set
            if (charset != null) {
                hints.put(EncodeHintType.CHARACTER_SET, charset); // set character encoding to use
            }

            // error correction level
            if (ecLevel != null) {
                hints.put(EncodeHintType.ERROR_CORRECTION, ecLevel);
            }
            // The margin is always set, even when the charset and ecLevel hints are left out.
            hints.put(EncodeHintType.MARGIN, margin);

            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, widthPixels, heightPixels, hints);

            // Pixels are stored row by row: the pixel at (x, y) goes to index y * widthPixels + x.
            // For a width of 200, pixel (3, 2) lands at index 403.
            final int[] pixels = new int[widthPixels * heightPixels];

            //loop and create image

            int offset = 0;

            for (int y = 0; y < heightPixels; y++) {
                offset = y * widthPixels;
                for (int x = 0; x < widthPixels; x++) {

                    // A set bit in the matrix is a dark module. Each requested pixel is coloured
                    // directly from the matrix, which ZXing encoded at the requested size.
                    if (bitMatrix.get(x, y)) {
                        pixels[offset + x] = colorDark;
                    } else {
                        pixels[offset + x] = colorLight;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);

            bitmap.setPixels(pixels, 0, widthPixels, 0, 0, widthPixels, heightPixels);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Joins the language and country with a hyphen, for example "en-US". If the country is empty,
     * the tag ends in a bare hyphen, such as "en-".
     */
    public static String getLocaleTag() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage() + "-" + locale.getCountry();
    }


    /**
     * Returns null when the package manager cannot find this app's own package. Callers such as
     * getAppVersionName must check for that.
     */
    public static PackageInfo getPackageInfo(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo;
    }




    public static byte[] randomUuidBytes() {
        return uuidToBytes(UUID.randomUUID());
    }

    /**
     * ByteBuffer writes big-endian by default, so bytes 0–7 hold the most significant long and
     * bytes 8–15 the least significant one. bytesToUuid reads them back in the same order.
     */
    public static byte[] uuidToBytes(UUID uuid) {
        ByteBuffer b = ByteBuffer.allocate(16);
        b.putLong(uuid.getMostSignificantBits());
        b.putLong(uuid.getLeastSignificantBits());
        return b.array();
    }

    /**
     * Any input that is not exactly 16 bytes, or is null, gives null. Otherwise the result is the
     * standard 36-character hyphenated UUID string.
     */
    public static String bytesToUuid(byte[] uuidAsBytes) {
        if (uuidAsBytes == null || uuidAsBytes.length != 16) {
            return null;
        }

        ByteBuffer b = ByteBuffer.wrap(uuidAsBytes);
        long high = b.getLong();
        long low = b.getLong();
        return new UUID(high, low).toString();
    }


    /**
     * Never returns null: a missing PackageInfo, or a null or empty versionName, both give "".
     */
    public static String getAppVersionName(Context context) {
        PackageInfo pi = getPackageInfo(context);
        String versionName = "";
        if (pi == null)
            return versionName;
        versionName = pi.versionName;
        if (versionName == null || versionName.length() <= 0) {
            return "";
        }
        return versionName;
    }





    /**
     * Reads the given number of bytes from the stream. If the stream ends early, the bytes read so far are
     * returned; the return is null if nothing could be read or the stream reports no progress.
     */
    public static byte[] readExactBytes(InputStream stream, int floor) throws IOException {
        try {
            byte[] buffer = new byte[floor];
            int length = floor;

            while (length > 0) {
                // Each read goes at offset floor - length, so partial reads fill the buffer in
                // order. With floor 8, a first read of 5 bytes leaves length 3, and the next read
                // fills offsets 5 to 7.
                int number = stream.read(buffer, floor - length, length);
                if (number > 0) {
                    length -= number;
                    continue;
                }
                // A read that returns 0 without reaching end of stream counts as no progress, and
                // the method gives null. A return of -1 only ends the loop.
                if (number != -1) {
                    return null;
                }
                break;
            }
            // A floor of 0 skips the loop and returns an empty array.
            if (length == 0) {
                return buffer;
            }
            // The stream ended before any byte arrived.
            if (length == floor) {
                return null;
            }
            // The stream ended part way, so only the bytes that arrived are returned. With floor 8
            // and 5 bytes read before -1, the result is a 5-byte array.
            return Arrays.copyOf(buffer, floor - length);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
