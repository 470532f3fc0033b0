/*
 * Static helpers for version comparison, QR code bitmaps via ZXing, locale and app version lookup,
 * UUID byte conversion and bounded stream reads. The methods share no state, and most failures are
 * caught, printed and turned into 0, null or an empty string.
 */
package app.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.UUID;

@SuppressWarnings("all")
public abstract class CommonUtils {

    /**
     * Rewrites a bracketed build number into a dotted part before comparing, so "3.0(6)" becomes
     * "3.0.6"; any exception, such as a null argument, yields 0.
     */
    public static int compareVersions(String cur, String another) {

        try {
            cur=cur.replace("(",".").replace(")","");
            another=another.replace("(",".").replace(")","");
            return compareVersionParts(cur, another);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
    /**
     * Compares dot-separated integer parts left to right and returns anotherPart - curPart at the
     * first difference, so a positive result means another is newer: "1.2" against "1.10" compares
     * 2 with 10 and returns 8. Missing parts count as 0, so "1.0" equals "1"; a non-numeric part
     * throws NumberFormatException, which is caught and gives 0.
     */
    public static int compareVersionParts(String cur, String another) {

        try {
            String[] curParts = cur.split("\\.");
            String[] anotherParts = another.split("\\.");
            int len= curParts.length>anotherParts.length ? curParts.length : anotherParts.length;
            for(int k=0;k<len;k++){
                int curPart =k<curParts.length ? Integer.valueOf(curParts[k]):0;
                int anotherPart =k<anotherParts.length ? Integer.valueOf(anotherParts[k]):0;
                if(curPart!=anotherPart){
                    return anotherPart-curPart;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Fixed defaults: UTF-8, highest error correction (H), a one-module margin, and opaque black
     * modules on opaque white.
     */
    public static Bitmap createQrCode(String content, int width, int height) {
        return createQrBitmap(content,width,height,"UTF-8", ErrorCorrectionLevel.H,1,0xFF000000,0xFFFFFFFF);
    }

    /**
     * Returns null for empty content, a negative width or height, or an encoding failure;
     * otherwise a width by height ARGB_8888 bitmap.
     */
    public static Bitmap createQrBitmap(String content, int width, int height, String characterSet, ErrorCorrectionLevel errorCorrectionLevel, int margin, int color_black, int color_white) {
        // 字符串内容判空
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        // 宽和高>=0
        if (width >= 0 && height >= 0) {
            try {
                /** 1.设置二维码相关配置 */
                Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
                // 字符转码格式设置
                if (characterSet != null) {
                    hints.put(EncodeHintType.CHARACTER_SET, characterSet);
                }
                // 容错级别设置
                if (errorCorrectionLevel != null) {
                    hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel);
                }
                // 空白边距设置
                hints.put(EncodeHintType.MARGIN, margin);
                /** 2.将配置参数传入到QRCodeWriter的encode方法生成BitMatrix(位矩阵)对象 */
                BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);

                /** 3.创建像素数组,并根据BitMatrix(位矩阵)对象为数组元素赋颜色值 */
                int[] pixels = new int[width * height];
                // Pixels are stored row by row, so (x, y) maps to y * width + x; with width 200,
                // pixel (5, 2) is index 405.
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // bitMatrix.get(x,y)方法返回true是黑色色块，false是白色色块
                        if (bitMatrix.get(x, y)) {
                            pixels[y * width + x] = color_black;// 黑色色块像素设置
                        } else {
                            pixels[y * width + x] = color_white;// 白色色块像素设置
                        }
                    }
                }
                /** 4.创建Bitmap对象,根据像素数组设置Bitmap每个像素点的颜色值,之后返回Bitmap对象 */
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                return bitmap;
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static String getLocaleCode() {
        Locale loc = Locale.getDefault();
        // Joins language and country, such as "en-US"; with no country set the result ends in a
        // bare hyphen.
        return loc.getLanguage() + "-" + loc.getCountry();
    }

    public static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * Never returns null: missing package info or an empty versionName gives "".
     */
    public static String getAppVersionName(Context context){
        PackageInfo pi = CommonUtils.getPackageInfo(context);
        if(pi==null)return "";
        String ver=pi.versionName;
        if (ver != null && ver.length() > 0) {
            return ver;
        }
        return "";
    }
    public static byte[] randomUuidBytes() {
        return uuidToBytes(UUID.randomUUID());
    }

    /**
     * Writes the most significant 64 bits then the least significant, big-endian, giving the
     * 16-byte form that bytesToUuid reads back.
     */
    public static byte[] uuidToBytes(UUID uuid) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(16);
        byteBuffer.putLong(uuid.getMostSignificantBits());
        byteBuffer.putLong(uuid.getLeastSignificantBits());
        return byteBuffer.array();
    }

    public static String randomUuidString() {
        return UUID.randomUUID().toString();
    }

    /**
     * Inverse of uuidToBytes, returning the canonical string form; anything but exactly 16 bytes,
     * including null, gives null.
     */
    public static String bytesToUuid(byte[] buf) {
        if(buf==null || buf.length!=16){
            return null;
        }
        ByteBuffer bb = ByteBuffer.wrap(buf);
        return new UUID(bb.getLong(), bb.getLong()).toString();
    }

    /**
     * Loops because one read may return fewer bytes than asked. Returns the full buffer when n
     * bytes arrive, a shorter copy when the stream ends early (n = 10 with 4 bytes then EOF gives
     * 4 bytes), and null when nothing arrives, a read returns 0, or an exception occurs; with n =
     * 0 an empty array is returned.
     */
    public static byte[] readFully(InputStream in, int n) {
        try {
            byte[] buffer = new byte[n];
            int remaining = n;
            while (remaining > 0) {
                int bytes = in.read(buffer, n - remaining, remaining);
                if (bytes > 0) {
                    remaining -= bytes;
                } else if (bytes == -1) {
                    break; // EOF
                } else {
                    // nothing read and not EOF
                    return null;
                }
            }
            if (remaining == 0) {
                return buffer;
            } else if (remaining == n) {
                return null; // No data read
            } else {
                return Arrays.copyOf(buffer, n - remaining);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
