package com.obtazo.swiftlink.mirror.service.model;

import app.util.JsonUtil;

import d2.c_2;

import java.io.Serializable;

/**
 * Carries a single string; no encryption happens in this class.
 */
public class EncryptedBody implements Serializable {

    @c_2("Message")
    private String Message;

    public String toJson() {
        return JsonUtil.toJson(this);
    }

    public EncryptedBody(String message) {
        Message = message;
    }
}
