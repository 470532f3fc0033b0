package com.obtazo.swiftlink.mirror.util;

import android.content.Context;
import android.widget.TextView;

import app.network.CommonUtils;
import app.util.EncodeUtil;

/**
 * Small helpers shared by screens and the socket layer.
 */
public class CommonUtil {

    /** Shows the hotspot's name while this phone runs one, else the connected Wi-Fi's name. */
    public static void setSSID(TextView textView, Context context) {
        NetworkUtil network = NetworkUtil.getInstance();
        textView.setText(network.isApEnabled() ? network.getApSSID() : network.getSSID());
    }

    public static int dip2px(Context context, float dp) {
        return EncodeUtil.dpToPx(context, dp);
    }

    /** 16 random bytes, the id of a message. */
    public static byte[] getUUID() {
        return CommonUtils.randomUuidBytes();
    }

    public static String getUUIDString(byte[] id) {
        return CommonUtils.bytesToUuid(id);
    }

    public static String string2MD5(String text) {
        return EncodeUtil.md5(text);
    }
}
