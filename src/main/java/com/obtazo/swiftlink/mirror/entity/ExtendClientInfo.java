/*
 * Gson-mapped client details that extend ClientInfo with a device name, album port and features,
 * app version and a business flag. The ClientInfo album and business queries are answered from
 * these fields.
 */
package com.obtazo.swiftlink.mirror.entity;

import com.google.gson.annotations.SerializedName;

public class ExtendClientInfo extends ClientInfo {
    /**
     * Used whenever albumPort is zero or negative, for example when the key is absent and the int
     * stays 0.
     */
    public static int DEFAULT_ALBUM_PORT = 1999;

    @SerializedName("device_name")
    public String deviceName;
    @SerializedName("album_port")
    public int albumPort;
    @SerializedName("album_features")
    public String[] albumFeatures;
    @SerializedName("app_version")
    public String appVersion;

    @SerializedName("support_business")
    public String support_business;

    @Override
    public boolean isSupportVideoOnAlbum() {
        // Video is supported when some feature entry equals "video". A null entry in the array
        // would throw.
        if (albumFeatures != null && albumFeatures.length > 0) {
            for (String item : albumFeatures) {
                if (item.equals("video")) {
                    return true;
                }
            }

            return false;
        }

        return false;
    }

    @Override
    public int getAlbumServicePort() {
        return albumPort > 0 ? albumPort : DEFAULT_ALBUM_PORT;
    }

    @Override
    public String[] getAlbumFeatures() {
        // The feature array is returned only when "video" is among its entries; otherwise the
        // result is null.
        return isSupportVideoOnAlbum() ? albumFeatures : null;
    }

    @Override
    public boolean isSupportBusiness() {
        // True only for the exact string "1".
        return ((null != support_business) && (support_business.equals("1")) ? true : false);
    }
}
