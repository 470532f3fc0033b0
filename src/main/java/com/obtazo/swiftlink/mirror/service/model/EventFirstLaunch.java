/*
 * Captures a snapshot of the device's hardware, OS, locale, time and app identifiers and
 * serializes it to JSON with toJson. The Build-derived fields are set by field initializers, which
 * run before the constructor body. The constructor then sets country, language, timestamp, session
 * id and the fixed more and channel values from the application singleton and the clock. Getters
 * and setters exist for every serialized field, so callers can read or override any of them before
 * toJson encodes the current values through JsonUtil.
 */
package com.obtazo.swiftlink.mirror.service.model;

import app.network.DateUtil;
import app.util.JsonUtil;

import android.os.Build;
import android.text.TextUtils;

import com.obtazo.swiftlink.mirror.MirrorApplication;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

public class EventFirstLaunch implements Serializable {
    /**
     * Pattern for activityTs: hh is the 12-hour clock and a appends the AM/PM marker, unlike the
     * 24-hour HH used by the mirror event classes.
     */
    public static final String timeFormat = "yyyy/MM/dd hh:mma";

    public static final int TYPE_CODE = 1;


    @SerializedName("app_version")
    private String appVersion = "6.2.13.11"; //string

    @SerializedName("os_name")
    private String osName = Build.BRAND; //string

    @SerializedName("machine_name")
    private String machineName = Build.DEVICE; //string

    @SerializedName("user_name")
    private String userName = Build.USER; //string

    @SerializedName("manufacturer")
    private String manufacture = Build.MANUFACTURER; //string

    @SerializedName("model")
    private String model = Build.MODEL; //string

    @SerializedName("os_version")
    private String osVersion = "" + Build.VERSION.SDK_INT; //string

    @SerializedName("os_country")
    private String osCountry; //string

    @SerializedName("os_language")
    private String osLanguage; //string

    @SerializedName("activity_ts")
    private String activityTs; //string


    @SerializedName("session_id")
    private String sessionId; //string

    @SerializedName("more")
    private String more; //string

    @SerializedName("channel")
    private String channel; //string

    public EventFirstLaunch() {

        String country = MirrorApplication.getInstance().getCountry();
        // TextUtils.isEmpty is true for both null and "", so the default locale's country is used
        // whenever the application supplies no country.
        if (TextUtils.isEmpty(country)) {
            osCountry = MirrorApplication.getInstance().getLocale().getCountry(); //string
        } else {
            osCountry = country; //string
        }

        osLanguage = MirrorApplication.getInstance().getLocale().getLanguage(); //string

        // Stamped once with the current wall-clock time, so the timestamp marks when the object
        // was built, not when toJson runs.
        activityTs = DateUtil.formatDate(System.currentTimeMillis(), EventFirstLaunch.timeFormat); //string

        sessionId = MirrorApplication.getInstance().getInstanceId();

        more = ""; //string
        // The constructor always sets more to an empty string and channel to a fixed value;
        // setMore and setChannel can change them afterwards.
        channel = "googleplay"; //string

    }

    public String getActivityTs() {
        return activityTs;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getChannel() {
        return channel;
    }

    public String getMachineName() {
        return machineName;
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

    public String getSessionId() {
        return sessionId;
    }

    public String getUserName() {
        return userName;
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

    public void setMachineName(String machineName) {
        this.machineName = machineName;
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

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String toJson() {
        return JsonUtil.toJson(this);
    }


}
