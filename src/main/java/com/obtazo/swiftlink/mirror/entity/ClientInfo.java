package com.obtazo.swiftlink.mirror.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The receiver's device info, the "result" of its HTTP GET answer (keys as entity/CurrentDeviceInfo
 * sends them). ExtendClientInfo adds the album fields.
 */
public class ClientInfo implements Serializable {
    public static int DEFAULT_ALBUM_PORT = 1999;

    @SerializedName("os_version")
    public String osVersion;
    @SerializedName("client_type")
    public int clientType;
    @SerializedName("device_Id")
    public String deviceId;
    @SerializedName("file_feature")
    public int fileFeature;
    @SerializedName("pair_mode")
    public int pairMode;
    // 1 yes, 2 no
    @SerializedName("is_paired")
    public int isPaired;
    @SerializedName("is_busy")
    public int isBusy;
    // receivers that don't send it support audio
    @SerializedName("support_audio")
    public boolean supportAudio = true;
    // the account that activated the receiver, if any
    @SerializedName("activated_account")
    public ActivatedAccountInfo activatedAccount;

    public boolean isSupportAudio() {
        return supportAudio;
    }

    public boolean isSupportVideoOnAlbum() {
        return false;
    }

    public int getAlbumServicePort() {
        return DEFAULT_ALBUM_PORT;
    }

    public String[] getAlbumFeatures() {
        return null;
    }

    public boolean isSupportBusiness() {
        return false;
    }
}
