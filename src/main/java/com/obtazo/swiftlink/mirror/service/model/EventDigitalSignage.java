/*
 * Analytics record for a digital signage action. The constructor fixes the sender as the Android
 * client type with the application's client id, then stores the target, target device id, account
 * type, email, trigger and source page as given. Only from and to can be changed afterwards, and
 * there are no getters for the device ids, trigger or page.
 */
package com.obtazo.swiftlink.mirror.service.model;

import app.util.JsonUtil;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EventDigitalSignage implements Serializable {

    @SerializedName("from")
    private String from;

    @SerializedName("from_device_id")
    private String fromDeviceId;

    @SerializedName("to")
    private String to;

    @SerializedName("to_device_id")
    private String toDeviceId;

    @SerializedName("account_type")
    private String accountType;

    /**
     * The email is stored and serialized exactly as the caller supplies it, with no validation.
     */
    @SerializedName("email")
    private String email;

    @SerializedName("by")
    private String by;

    @SerializedName("from_page")
    private String fromPage;

    public String getAccountType() {
        return accountType;
    }

    public String getEmail() {
        return email;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String toJson() {
        return JsonUtil.toJson(this);
    }

    public EventDigitalSignage(String to, String toDeviceId, String accountType, String email, String by, String fromPage) {
        this.from = ScreenMirrorProto.ClientType.Android.name();
        // The same client-id source fills deviceId in ActivateSerialNumberBody and CheckAdsBody,
        // so these records can be matched by device.
        this.fromDeviceId = MirrorApplication.getInstance().getClientId();

        this.to = to;
        this.toDeviceId = toDeviceId;
        this.accountType = accountType;
        this.email = email;
        this.by = by;
        // No argument is checked, so a null argument leaves its field null.
        this.fromPage = fromPage;
    }
}
