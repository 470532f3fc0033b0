/*
 * Records which screen was shown, where it was opened from and the language of the application's
 * locale, and serializes those three values to JSON through JsonUtil.
 */
package com.obtazo.swiftlink.mirror.service.model;

import app.util.JsonUtil;

import com.obtazo.swiftlink.mirror.MirrorApplication;

import com.google.gson.annotations.SerializedName;

public class EventPageShow {


    @SerializedName("class_name")
    private String className; //string

    @SerializedName("language")
    private String language; //string
    @SerializedName("from")
    private String from; //string

    public EventPageShow(String className, String from) {
        this.className = className;
        // Language is taken from the application's locale at construction, not passed in by the
        // caller.
        this.language = MirrorApplication.getInstance().getLocale().getLanguage();
        this.from = from;
    }

    public String toJson() {
        return JsonUtil.toJson(this);
    }
}
