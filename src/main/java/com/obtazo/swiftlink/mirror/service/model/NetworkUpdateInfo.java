/*
 * Plain public-field record of one network update: start and end times, whether the connection
 * succeeded, and a comment, each mapped to a snake_case JSON key.
 */
package com.obtazo.swiftlink.mirror.service.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NetworkUpdateInfo implements Serializable {
    @SerializedName("start_update_time")
    public long startUpdateTime;
    @SerializedName("end_update_time")
    public long endUpdateTime;
    @SerializedName("is_success_connect")
    public boolean isSuccessConnect;
    @SerializedName("comment")
    public String comment;
}
