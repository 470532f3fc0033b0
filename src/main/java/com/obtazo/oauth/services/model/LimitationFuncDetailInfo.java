/*
 * Gson model of one limitation entry: a single boolean from the key value, false when absent.
 */
package com.obtazo.oauth.services.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LimitationFuncDetailInfo implements Serializable {
    @SerializedName("value")
    private boolean value;

    public boolean isValue() {
        return value;
    }
}
