package com.obtazo.swiftlink.mirror.service.model;

import W2.c_2;

import java.io.Serializable;

/**
 * Fields are public and written directly; nothing checks that end follows start.
 */
public class NetworkUpdateInfo implements Serializable {
    @c_2("start_update_time")
    public long startUpdateTime;
    @c_2("end_update_time")
    public long endUpdateTime;
    @c_2("is_success_connect")
    public boolean isSuccessConnect;
    @c_2("comment")
    public String comment;
}
