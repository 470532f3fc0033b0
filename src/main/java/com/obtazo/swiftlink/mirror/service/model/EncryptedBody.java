/*
 * Wraps a single string under the JSON key "Message" for sending. The field has no getter, so
 * toJson is the only way to read the value back out.
 */
package com.obtazo.swiftlink.mirror.service.model;

import app.util.JsonUtil;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EncryptedBody implements Serializable {

    @SerializedName("Message")
    private String Message;

    public String toJson() {
        return JsonUtil.toJson(this);
    }

    public EncryptedBody(String message) {
        Message = message;
    }
}
