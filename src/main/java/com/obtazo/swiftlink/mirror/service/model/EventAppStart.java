/*
 * Analytics record for an app start. The constructor takes only the paid value and captures
 * everything else at that moment: a fixed app version, device brand, manufacturer and model, the
 * build's incremental identifier, the application's locale, a formatted timestamp and the
 * application's instance id. Because nothing is recomputed later, toJson reports the state at
 * construction unless setters overwrite fields first.
 */
package com.obtazo.swiftlink.mirror.service.model;

import app.network.DateUtil;
import app.util.JsonUtil;

import android.os.Build;

import com.obtazo.swiftlink.mirror.MirrorApplication;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

public class EventAppStart implements Serializable {
    /**
     * In standard date pattern syntax, hh is a 12-hour hour and a is an AM/PM marker, so
     * timestamps have minute resolution and no seconds. The field is public so readers of
     * activity_ts can parse with the same pattern.
     */
    public final static String timeFormat = "yyyy/MM/dd hh:mma";

    @SerializedName("app_version")
    private String appVersion;

    @SerializedName("channel")
    private String channel;

    @SerializedName("manufacturer")
    private String manufacture;

    @SerializedName("model")
    private String model;

    @SerializedName("more")
    private String more;

    @SerializedName("os_country")
    private String osCountry;

    @SerializedName("os_language")
    private String osLanguage;

    @SerializedName("os_name")
    private String osName;

    @SerializedName("os_version")
    private String osVersion;

    /**
     * Stored as given; this class does not check which values are allowed.
     */
    @SerializedName("paid")
    private int paid;

    @SerializedName("activity_ts")
    private String activityTs;



    @SerializedName("session_id")
    private String sessionId;

    public String getActivityTs() {
        return activityTs;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getChannel() {
        return channel;
    }

    public String getManufacture() {
        return manufacture;
    }

    public String getModel() {
        return model;
    }

    public String getMore() {
        return more;
    }

    public String getOsCountry() {
        return osCountry;
    }

    public String getOsLanguage() {
        return osLanguage;
    }

    public String getOsName() {
        return osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public int getPaid() {
        return paid;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setActivityTs(String activityTs) {
        this.activityTs = activityTs;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setManufacture(String manufacture) {
        this.manufacture = manufacture;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setMore(String more) {
        this.more = more;
    }

    public void setOsCountry(String osCountry) {
        this.osCountry = osCountry;
    }

    public void setOsLanguage(String osLanguage) {
        this.osLanguage = osLanguage;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setPaid(int paid) {
        this.paid = paid;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String toJson() {
        return JsonUtil.toJson(this);
    }

    public EventAppStart(int paid) {
        this.paid = paid;

        // This is a fixed literal, not read from package info, so it changes only when this line
        // is edited.
        this.appVersion = "6.2.13.11";

        // The os_name key receives Build.BRAND, and os_version below receives
        // Build.VERSION.INCREMENTAL, which is a build identifier rather than the Android release
        // number.
        this.osName = Build.BRAND;
        this.manufacture = Build.MANUFACTURER;
        this.model = Build.MODEL;
        this.osVersion = Build.VERSION.INCREMENTAL;

        // Country and language both come from the locale returned by MirrorApplication, not from a
        // separate system lookup.
        this.osCountry = MirrorApplication.getInstance().getLocale().getCountry();
        this.osLanguage = MirrorApplication.getInstance().getLocale().getLanguage();

        // activity_ts is a formatted string rather than epoch ms, so a receiver has to parse it
        // using timeFormat.
        this.activityTs = DateUtil.formatDate(System.currentTimeMillis(), timeFormat);
        // session_id reuses MirrorApplication's instance id.
        this.sessionId = MirrorApplication.getInstance().getInstanceId();

        // more starts as an empty string and channel as a fixed literal; only the setters change
        // them.
        this.more = "";
        this.channel = "googleplay";
    }
}
