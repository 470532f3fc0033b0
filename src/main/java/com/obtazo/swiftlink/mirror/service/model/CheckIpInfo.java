/*
 * Plain serializable record of one IP check attempt: URL, response code, retry count, elapsed time
 * and numeric error code. It has public fields and no accessors, and EventConnectFail collects
 * these records in its all_check_ip_infos list.
 */
package com.obtazo.swiftlink.mirror.service.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CheckIpInfo implements Serializable {
    @SerializedName("url")
    public String url;
    @SerializedName("responseCode")
    public int responseCode;
    @SerializedName("retry")
    public int retry;
    @SerializedName("spendTime")
    public long spendTime;
    @SerializedName("netRequestError")
    public int netRequestError;
}
