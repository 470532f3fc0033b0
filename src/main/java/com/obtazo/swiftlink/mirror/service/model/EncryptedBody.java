package com.obtazo.swiftlink.mirror.service.model;

import com.obtazo.swiftlink.mirror.util.JsonUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Carries a single string; no encryption happens in this class.
 */
public class EncryptedBody implements Serializable {

    @SerializedName("Message")
    private String Message;

    public String toJson() {
        return JsonUtils.toJson(this);
    }

    public EncryptedBody(String message) {
        Message = message;
    }
}
