/*
 * Conversion helpers plus text for the network status display. Strings pass through Base64 and
 * JSON, with base64ToObject handing decoded text to JsonUtil. UUIDs round-trip through 16-byte
 * big-endian arrays via uuidToBytes and bytesToUuid, and readFully pulls an exact byte count from
 * a stream. getLocalIpText and getLocationText read the shared NetworkMonitor singleton and check
 * an enabled access point before a LAN connection, so hotspot mode wins.
 */
package app.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.obtazo.swiftlink.mirror.R;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

public abstract class EncodeUtil {

    public static boolean isSameSubnet(String ip1, String ip2) {
      if (ip1 == null || ip2 == null || ip1.isEmpty() || ip2.isEmpty())
        return false;

      String[] ip1Parts = ip1.split("\\.");
      String[] ip2Parts = ip2.split("\\.");

      if (ip1Parts.length < 3 || ip2Parts.length < 3
          || !ip1Parts[0].equals(ip2Parts[0])
          || !ip1Parts[1].equals(ip2Parts[1])
          || !ip1Parts[2].equals(ip2Parts[2]))
        return false;

      return true;
    }
    /**
     * Decodes Base64, reads the bytes as UTF-8 and maps the JSON onto cls. Malformed Base64 or
     * JSON, or any other exception, yields null, and empty decoded text also yields null through
     * JsonUtil.fromJson.
     */
    public static Object base64ToObject(String data, Class<?> cls) {
        try {
            String decoded = new String(Base64.decode(data, Base64.DEFAULT), "utf-8");
            return JsonUtil.fromJson(decoded, cls);
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Adding 0.5 before truncation rounds to the nearest pixel: 10 dp at density 2.625 gives 26.25
     * + 0.5 = 26.75, so 26 px.
     */
    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
    /**
     * Returns null for null or empty text; NO_WRAP keeps the output on one line with no trailing
     * newline.
     */
    public static String base64Encode(String text) {
        if (TextUtils.isEmpty(text))
            return null;
        try {
            return Base64.encodeToString(text.getBytes("utf-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
    public static String getLocalIpText(Context context) {
        NetworkMonitor state = NetworkMonitor.getInstance();
        if (state.isApEnabled())
            return state.getApIp();
        else if (state.isLanConnected())
            return state.getConnectedIp();

        return context.getString(R.string.error);
    }
    /**
     * Checked in order. With the access point on, it shows the hotspot SSID, or a placeholder if
     * that is null. On a LAN, it shows the connected SSID (or a placeholder) only when fine
     * location permission is granted, otherwise a permission-needed message. Next comes the
     * client-hotspot notice, and last the error string.
     */
    public static String getLocationText(Context context) {
        NetworkMonitor state = NetworkMonitor.getInstance();
        if (state.isApEnabled())
            return state.getApSsid() == null ? context.getString(R.string.show_mobile_hotspot) : state.getApSsid();
        else if (state.isLanConnected()) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                return state.getConnectedSsid() == null ? context.getString(R.string.show_connected_network) : state.getConnectedSsid();
            }
            return context.getString(R.string.location_permission_needed);
        }
        else if (state.isHotspotActive())
            return context.getString(R.string.tv_client_hotspot_active);

        return context.getString(R.string.error);
    }
    public static byte[] randomUuidBytes() {
        return uuidToBytes(UUID.randomUUID());
    }
    /**
     * Writes the most and then least significant 64 bits big-endian, the layout that bytesToUuid
     * and AppUtil.uuidFromBytes read back.
     */
    public static byte[] uuidToBytes(UUID uuid) {
        ByteBuffer bb = ByteBuffer.allocate(16);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }
    public static String bytesToUuid(byte[] bytes) {
        if (bytes == null || bytes.length != 16)
            return null;
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        long high = bb.getLong();
        long low = bb.getLong();
        return new UUID(high, low).toString();
    }

    /**
     * Loops because a single read may return fewer bytes than asked, writing each chunk at offset
     * size - remaining. Returns the full array when size bytes arrive, and a shortened copy when
     * the stream ends after some bytes. Returns null when the stream ends before any byte or a
     * read returns 0. With size 0 the loop never runs and an empty array comes back.
     */
    public static byte[] readFully(InputStream stream, int size) throws IOException
    {
        byte[] data = new byte[size];
        int remaining = size;
        for (; remaining > 0;)
        {
            int readCount = stream.read(data, size- remaining, remaining);
            if (readCount <= 0)
            {
                if(readCount == -1)
                    break;
                else
                    return null;
            }

            remaining -= readCount;
        }

        if (remaining == 0)
            return data;
        else if (remaining == size)
            return null;
        else
            return Arrays.copyOf(data, size - remaining);
    }
    /**
     * Returns 32 lowercase hex characters, or an empty string when MD5 is unavailable. Each char
     * is narrowed to its low 8 bits rather than encoded. For any character above U+007F, the
     * hashed bytes, and so the digest, therefore differ from DeviceInfo2.md5Bytes, which hashes
     * UTF-8.
     */
    public static String md5(String input)
    {
        MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
            Log.e("string2MD5: ", e.toString());
            return "";
        }

        char[] chars = input.toCharArray();
        byte[] bytes = new byte[chars.length];

        for (int i = 0; i < chars.length; i++){
            bytes[i] = (byte)chars[i];
        }

        byte[] hash = digest.digest(bytes);
        StringBuffer hex = new StringBuffer();

        for (int j = 0; j < hash.length; j++){
            int k = hash[j] & 0xFF;

            // Pads single-digit values so each byte takes two characters: 0x0a becomes 0a, not a.
            if (k < 16)
                hex.append("0");

            hex.append(Integer.toHexString(k));
        }

        return hex.toString();
    }
}
