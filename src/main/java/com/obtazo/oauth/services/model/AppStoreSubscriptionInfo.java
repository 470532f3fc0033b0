/*
 * Gson model of a store subscription record, with static factories that fill it for submission.
 * Each factory sets the ClientId constant, type "store", a status, a PeriodInfo with start and end
 * strings, and a SyncInfo with an ext_sid and an auto-charge flag. Fields serialize under the keys
 * given by @SerializedName. The time-based factories take epoch milliseconds and format both ends
 * through getSubsStringDetail, while getJson and getInstanceWithJson hand a record to
 * JsonUtils.toJson.
 */
package com.obtazo.oauth.services.model;

import com.google.gson.annotations.SerializedName;
import com.obtazo.swiftlink.mirror.util.JsonUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class AppStoreSubscriptionInfo implements Serializable {
    @SerializedName("client_id")
    private String clientId;
    @SerializedName("nero_pid")
    private String neroPID;
    @SerializedName("type")
    private String type;
    @SerializedName("status")
    private String status;
    @SerializedName("period")
    private PeriodInfo period;
    @SerializedName("sync_info")
    private SyncInfo syncInfo;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getNeroPID() {
        return neroPID;
    }

    public void setNeroPID(String neroPID) {
        this.neroPID = neroPID;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public PeriodInfo getPeriod() {
        return period;
    }

    public void setPeriod(PeriodInfo period) {
        this.period = period;
    }

    public SyncInfo getSyncInfo() {
        return syncInfo;
    }

    public void setSyncInfo(SyncInfo syncInfo) {
        this.syncInfo = syncInfo;
    }

    /**
     * Client id written into every record built by the factories.
     */
    public static final String ClientId = "YOUR_CLIENT_ID";

    /**
     * Product id used by the timed factories and by getInstance(boolean, ...); the no-argument
     * getInstance sets "s1001" instead.
     */
    public static final String NeroPid = "s1005";


    /**
     * Builds a record with fixed start and end strings, status "invalid", product "s1001" and
     * ext_sid "remove_advertisement". getInstanceWithJson serializes this record.
     */
    public static AppStoreSubscriptionInfo getInstance() {
        AppStoreSubscriptionInfo appStoreSubscriptionInfo = new AppStoreSubscriptionInfo();
        appStoreSubscriptionInfo.setClientId(ClientId);
        appStoreSubscriptionInfo.setNeroPID("s1001");
        appStoreSubscriptionInfo.setType("store");
        appStoreSubscriptionInfo.setStatus("invalid");
        PeriodInfo periodInfo = new PeriodInfo();
        periodInfo.setStart("2022-03-29T08:47:14.116+00:00");
        periodInfo.setEnd("1970-03-29T08:47:14.116+00:00");
        appStoreSubscriptionInfo.setPeriod(periodInfo);
        SyncInfo syncInfo = new SyncInfo();
        syncInfo.setAutoChange(true);
        syncInfo.setExtSID("remove_advertisement");
        appStoreSubscriptionInfo.setSyncInfo(syncInfo);
        return appStoreSubscriptionInfo;
    }


    public static AppStoreSubscriptionInfo get3DayInstance(long start) {
        AppStoreSubscriptionInfo appStoreSubscriptionInfo = new AppStoreSubscriptionInfo();
        appStoreSubscriptionInfo.setClientId(ClientId);
        appStoreSubscriptionInfo.setNeroPID(NeroPid);
        appStoreSubscriptionInfo.setType("store");
        appStoreSubscriptionInfo.setStatus("valid");
        PeriodInfo periodInfo = new PeriodInfo();
        periodInfo.setStart(getSubsStringDetail(start));
        // 259,200,000 ms is 3 × 86,400,000, so the end falls exactly three days after start. The
        // addition happens in long arithmetic because start is a long.
        periodInfo.setEnd(getSubsStringDetail(start + 259200000));
        appStoreSubscriptionInfo.setPeriod(periodInfo);
        SyncInfo syncInfo = new SyncInfo();
        syncInfo.setAutoChange(true);
        syncInfo.setExtSID("remove_advertisement");
        appStoreSubscriptionInfo.setSyncInfo(syncInfo);
        return appStoreSubscriptionInfo;
    }


    public static AppStoreSubscriptionInfo get3MinuteInstance(long start) {
        AppStoreSubscriptionInfo appStoreSubscriptionInfo = new AppStoreSubscriptionInfo();
        appStoreSubscriptionInfo.setClientId(ClientId);
        appStoreSubscriptionInfo.setNeroPID(NeroPid);
        appStoreSubscriptionInfo.setType("store");
        appStoreSubscriptionInfo.setStatus("valid");
        PeriodInfo periodInfo = new PeriodInfo();
        periodInfo.setStart(getSubsStringDetail(start));
        // The period is 30 × 60 × 1000 = 1,800,000 ms, so the end is thirty minutes after start.
        // ext_sid is "vip" here rather than "remove_advertisement".
        periodInfo.setEnd(getSubsStringDetail(start + 30 * 60 * 1000));
        appStoreSubscriptionInfo.setPeriod(periodInfo);
        SyncInfo syncInfo = new SyncInfo();
        syncInfo.setAutoChange(true);
        syncInfo.setExtSID("vip");
        appStoreSubscriptionInfo.setSyncInfo(syncInfo);
        return appStoreSubscriptionInfo;
    }

    /**
     * status true maps to "valid" and false to "invalid". start is stored as given, without
     * formatting or checks, and the end is a fixed timestamp string. extSid and autoChange go
     * straight into SyncInfo.
     */
    public static AppStoreSubscriptionInfo getInstance(boolean status, String start, String extSid, boolean autoChange) {
        AppStoreSubscriptionInfo appStoreSubscriptionInfo = new AppStoreSubscriptionInfo();
        appStoreSubscriptionInfo.setClientId(ClientId);
        appStoreSubscriptionInfo.setNeroPID(NeroPid);
        appStoreSubscriptionInfo.setType("store");
        appStoreSubscriptionInfo.setStatus(status ? "valid" : "invalid");
        PeriodInfo periodInfo = new PeriodInfo();
        periodInfo.setStart(start);
        periodInfo.setEnd("2099-03-29T08:47:14.116+00:00");
        appStoreSubscriptionInfo.setPeriod(periodInfo);
        SyncInfo syncInfo = new SyncInfo();
        syncInfo.setAutoChange(autoChange);
        syncInfo.setExtSID(extSid);
        appStoreSubscriptionInfo.setSyncInfo(syncInfo);
        return appStoreSubscriptionInfo;
    }


    public static String getJson(AppStoreSubscriptionInfo appStoreSubscriptionInfo) {
        return JsonUtils.toJson(appStoreSubscriptionInfo);

    }

    public static String getInstanceWithJson() {
        return JsonUtils.toJson(getInstance());

    }

    /**
     * Formats epoch milliseconds as year-month-day, 'T', hours:minutes:seconds.millis and an ISO
     * 8601 offset, using the default time zone. The XXX pattern writes a zero offset as Z, not in
     * the +00:00 form of the fixed strings. A new SimpleDateFormat is created on each call, so no
     * formatter instance is shared between threads.
     */
    public static String getSubsStringDetail(long l) {
        DateFormat localeTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        return localeTimeFormat.format(l);
    }


    /**
     * Holds the period bounds as preformatted strings; nothing here parses or orders them.
     */
    public static class PeriodInfo {
        @SerializedName("start")
        private String start;
        @SerializedName("end")
        private String end;

        public String getStart() {
            return start;
        }

        public void setStart(String start) {
            this.start = start;
        }

        public String getEnd() {
            return end;
        }

        public void setEnd(String end) {
            this.end = end;
        }
    }


    public static class SyncInfo {
        @SerializedName("ext_sid")
        private String extSID;
        /**
         * The field is named autoChange but serializes under the JSON key "auto_charge".
         */
        @SerializedName("auto_charge")
        private boolean autoChange;

        public String getExtSID() {
            return extSID;
        }

        public void setExtSID(String extSID) {
            this.extSID = extSID;
        }

        public boolean isAutoChange() {
            return autoChange;
        }

        public void setAutoChange(boolean autoChange) {
            this.autoChange = autoChange;
        }
    }


}
