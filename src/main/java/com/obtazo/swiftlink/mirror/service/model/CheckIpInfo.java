package com.obtazo.swiftlink.mirror.service.model;

import d2.c_2;

import java.io.Serializable;

/**
 * One check result; EventConnectFail collects these in listAllCheckIpInfos.
 */
public class CheckIpInfo implements Serializable {
    @c_2("url")
    public String url;
    @c_2("responseCode")
    public int responseCode;
    @c_2("retry")
    public int retry;
    @c_2("spendTime")
    public long spendTime;
    @c_2("netRequestError")
    public int netRequestError;
}
