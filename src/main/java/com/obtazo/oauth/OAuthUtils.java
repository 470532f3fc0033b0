/*
 * Static helpers for building OAuth requests: URL encoding and decoding, Base64 text conversion,
 * and SHA-256 digests rendered as hex or as URL-safe Base64. Failures are swallowed, so callers
 * see null or an empty string instead of an exception.
 */
package com.obtazo.oauth;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;

public final class OAuthUtils {
    private static final String ENCODING = "UTF-8";
    private static final String PARAMETER_SEPARATOR = "&";
    private static final String NAME_VALUE_SEPARATOR = "=";

    /**
     * A null encoding falls back to UTF-8. For example, "a b&c" becomes "a+b%26c". The method
     * returns null only if the charset is unsupported.
     */
    public static String encode(String content, String encoding) {
        try {
            return URLEncoder.encode(content, encoding != null ? encoding : OAuthUtils.ENCODING);
        } catch (UnsupportedEncodingException problem) {

        }
        return null;
    }

    public static String decode(String content) {
        try {
            return URLDecoder.decode(content, OAuthUtils.ENCODING);
        } catch (UnsupportedEncodingException problem) {

        }
        return null;
    }

    /**
     * Null or empty input yields null. This differs from encodeBase64URL only in the flags passed
     * to Base64.encodeToString.
     */
    public static String encodeBase64(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        String base64code = null;
        try {
            base64code = Base64.encodeToString(content.getBytes("utf-8"), 2);
        } catch (Exception e) {
        }
        return base64code;
    }

    /**
     * Produces URL-safe Base64 with no line breaks and no trailing '=' padding, which is the form
     * decodeBase64 reads back.
     */
    public static String encodeBase64URL(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        String base64code = null;
        try {
            base64code = Base64.encodeToString(content.getBytes("utf-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
        }
        return base64code;
    }

    /**
     * Null or empty input yields null. The decoded bytes are read as UTF-8 text.
     */
    public static String decodeBase64(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            return new String(Base64.decode(content, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String string2SHA256(String str) {
        MessageDigest msgDigest = null;
        try {
            msgDigest = MessageDigest.getInstance("SHA256");
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
            return "";
        }
        // Each char is cast to a byte before hashing, keeping only its low 8 bits.
        char chars[] = str.toCharArray();
        byte bytes[] = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            bytes[i] = (byte) chars[i];
        }
        byte digest[] = msgDigest.digest(bytes);
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            // Masking turns the signed byte into 0..255, and values below 16 get a leading zero so
            // every byte yields exactly two hex digits. For example, byte 0x0A gives "0a", and
            // byte -1 becomes 255 and gives "ff".
            int shaChar = digest[i] & 0xff;
            if (shaChar < 16) {
                hexString.append("0");
            }
            hexString.append(Integer.toHexString(shaChar));
        }
        return hexString.toString();
    }

    /**
     * Hashes the input's bytes in the platform default charset and returns the digest as URL-safe,
     * unpadded, unwrapped Base64. If the algorithm cannot be obtained, it returns "".
     */
    public static String string2SHA256WithBASE64URL(String input) {
        MessageDigest msgDigest = null;
        try {
            msgDigest = MessageDigest.getInstance("SHA256");
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
            return "";
        }
        msgDigest.update(input.getBytes());
        return Base64.encodeToString(msgDigest.digest(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
