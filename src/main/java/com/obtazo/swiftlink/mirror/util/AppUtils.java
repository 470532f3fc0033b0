/*
 * Static helpers for the app: Base64 wrapping of JSON and text, UUID to byte conversion, bounded
 * stream reading, dp to pixel conversion, an MD5 hex digest, and a tip text that names the current
 * hotspot or Wi-Fi network. The network helpers read only the cached state of the NetworkMonitor
 * singleton, so they report what its last update recorded and never query the system themselves.
 * When the hotspot is on, its name and address take priority over those of a LAN connection.
 */
package com.obtazo.swiftlink.mirror.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.R;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

import analytics.Analytics;

public class AppUtils {
    /**
     * Base64-decodes the input, reads the bytes as UTF-8 JSON and maps them to classOfT through
     * JsonUtils. Any exception from bad Base64 or bad JSON is swallowed and yields null, and so
     * does an empty decoded string, because JsonUtils.fromJson returns null for it.
     */
    public static <T> T decodeObject(String base64, Class<T> classOfT){
        T result = null;
        try {
            String json = new String(Base64.decode(base64,Base64.DEFAULT),"utf-8");
            result = JsonUtils.fromJson(json,classOfT);
        }catch (Exception e){

        }
        return result;
    }

    /**
     * Null or empty input gives null; otherwise the UTF-8 bytes are encoded with NO_WRAP, so the
     * result has no line breaks.
     */
    public static String encodeBase64(String value) {
        if(TextUtils.isEmpty(value)){
            return null;
        }

        String base64 = null;
        try {
            base64 = Base64.encodeToString(value.getBytes("utf-8"),Base64.NO_WRAP);
        }catch (Exception e){

        }

        return base64;
    }

    /**
     * Checks the hotspot first, then a Wi-Fi or Ethernet connection, and otherwise returns a
     * localized placeholder text instead of an address.
     */
    public static String getLocalIp(Context context) {
        final NetworkMonitor networkMonitor = NetworkMonitor.getInstance();
        if(networkMonitor.isApEnabled()){
            return networkMonitor.getApIp();
        }else if(networkMonitor.isLanConnected()){
            return networkMonitor.getConnectionIp();
        }else {
            return context.getString(R.string.local_ip_unknown);
        }
    }


    /**
     * Uses the same priority as getLocalIp, falling back to the not_connected text when neither
     * the hotspot nor a LAN connection is up.
     */
    public static String getSsid(Context context) {
        final NetworkMonitor networkMonitor = NetworkMonitor.getInstance();
        if(networkMonitor.isApEnabled()){
            return networkMonitor.getApSsid();
        }else if(networkMonitor.isLanConnected()){
            return networkMonitor.getConnectionSsid();
        }else {
            return context.getString(R.string.not_connected);
        }
    }

    /**
     * Tries to fill a buffer of exactly size bytes, looping because one read may return fewer
     * bytes than asked. End of stream before any byte gives null; end of stream part-way gives a
     * shorter copy, so with size 10 and only 4 bytes left the result has 4 bytes.
     */
    public static byte[] readFully(InputStream in, int size) throws IOException

    {
        byte[] bytes = new byte[size];
        int count = size;
        while (count > 0) {
            // The offset size - count is where the previous reads stopped, so each read appends
            // after the bytes already received.
            int read = in.read(bytes, size - count, count);
            if (read > 0) {
                count -= read;
            } else if (read == -1) {
                break;
            } else {
                // A read of 0 bytes while count is still positive is treated as failure and
                // returns null, not the partial data.
                return null;
            }
        }
        if (count != 0) {
            // count still equal to size means the stream ended before a single byte arrived.
            if (count == size) {
                return null;
            }
            return Arrays.copyOf(bytes, size - count);
        }
        return bytes;
    }


    public static byte[] randomUuidBytes() {
        return uuidToBytes(UUID.randomUUID());
    }


    /**
     * Produces 16 bytes: the most significant half, then the least significant half, each
     * big-endian because that is ByteBuffer's default order; bytesToUuid reads them back in the
     * same order.
     */
    public static byte[] uuidToBytes(UUID id) {
        ByteBuffer buf = ByteBuffer.allocate(Long.SIZE / Byte.SIZE * 2);
        buf.putLong(id.getMostSignificantBits());
        buf.putLong(id.getLeastSignificantBits());
        return buf.array();
    }


    /**
     * Only an array of exactly 16 bytes is decoded; null or any other length yields null. The
     * result is the standard hyphenated UUID string.
     */
    public static String bytesToUuid(byte[] bytes) {
        String result = null;
        if (bytes != null && bytes.length == 16) {
            ByteBuffer buf = ByteBuffer.wrap(bytes);
            long mostSignificantBits = buf.getLong();
            long leastSignificantBits = buf.getLong();
            result = new UUID(mostSignificantBits, leastSignificantBits).toString();
        }
        return result;
    }

    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds positive values to the nearest pixel: at density
        // 2.0, 10.3 dp gives 20.6 + 0.5 = 21.1, truncated to 21.
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * Builds the tip text from the network state at call time, substitutes the network name into
     * the placeholder of the chosen string resource and makes that name a link to system settings.
     * The text does not follow later network changes unless this is called again.
     */
    public static void setHotspotLink(TextView hotspotTipView, final Context context) {
        final NetworkMonitor networkMonitor = NetworkMonitor.getInstance();
        String tipText;
        String ssid;
        if(networkMonitor.isApEnabled()){
            tipText = context.getString(R.string.wifi_ap_opened);
            ssid = networkMonitor.getApSsid();
            // The wifi_ap_opened resource is expected to carry the [hotspot_name] marker, while
            // the notifications resource carries [wifi_name].
            tipText = tipText.replace("[hotspot_name]",ssid);
        }else if(networkMonitor.isLanConnected()){
            tipText = context.getString(R.string.notifications);
            ssid = networkMonitor.getConnectionSsid();
            tipText = tipText.replace("[wifi_name]",ssid);
        }else{
            tipText = context.getString(R.string.notifications);
            ssid = context.getString(R.string.not_connected);
            tipText = tipText.replace("[wifi_name]",ssid);
        }

        // The name is searched for in the final text so the link covers exactly the substituted
        // name.
        int start = tipText.indexOf(ssid);
        final int end = start + ssid.length();
        if (start <0){
            start = 0;
        }

        SpannableString clickableString = new SpannableString(tipText);
        int finalStart = start;
        // The click checks the hotspot state again at tap time, so the screen it opens follows the
        // current state, not the one the text was built from.
        clickableString.setSpan(new ClickableSpan() {
                                    @Override
                                    public void onClick(View widget) {
                                        Analytics.logOpenWifiSettings("How to Use");
                                        try {
                                            if (networkMonitor.isApEnabled()) {
                                                Intent intent = new Intent();
                                                // NEW_TASK lets startActivity work when the given
                                                // context is not an Activity.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                // The tethering screen is opened by explicit
                                                // component name; if that activity cannot be
                                                // started, the exception is only logged.
                                                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.Settings$TetherSettingsActivity");
                                                intent.setComponent(cn);
                                                context.startActivity(intent);
                                            } else {
                                                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                context.startActivity(intent);
                                            }
                                        } catch (Exception e) {
                                            Log.e("setSSID : ", e.toString());
                                        }
                                    }

                                    @Override
                                    public void updateDrawState(TextPaint ds) {
                                        // Draws the link in the app's blue colour with an
                                        // underline.
                                        ds.setColor(context.getResources().getColor(R.color.mirror_blue));
                                        ds.setUnderlineText(true);
                                    }
                                }, finalStart,end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );


        // With a null view the span is still built, but nothing is shown.
        if(hotspotTipView != null) {
            hotspotTipView.setText(clickableString);
            // LinkMovementMethod is what routes taps to the ClickableSpan; without it the link is
            // drawn but does not react.
            hotspotTipView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Returns the MD5 digest as 32 lowercase hex characters, or an empty string when the MD5
     * digest cannot be obtained.
     */
    public static String md5Hex(String text) {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception ex) {
            System.out.println(ex.toString());
            Log.e("string2MD5: ", ex.toString());
            return "";
        }

        char[] chars = text.toCharArray();
        byte[] charBytes = new byte[chars.length];
        for (int i = 0;i < chars.length; ++i) {
            // Each char is narrowed to its low 8 bits, so only characters up to U+00FF map one to
            // one to bytes; DeviceUtils.md5Bytes uses UTF-8 instead, and the two digests differ
            // for other characters.
            charBytes[i] = (byte)chars[i];
        }

        byte[] hash = md5.digest(charBytes);
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            int value = hash[i];
            // Java bytes are signed, so -1 becomes 255 before formatting.
            if (value < 0) {
                value += 256;
            }
            // Pads to two hex digits per byte: 10 gives "0a", 255 gives "ff".
            if (value < 16) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(value));
        }
        return hex.toString();
    }
}
