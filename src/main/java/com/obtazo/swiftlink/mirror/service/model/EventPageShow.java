package com.obtazo.swiftlink.mirror.service.model;

import app.util.JsonUtil;

import json.JsonField;

/**
 * Page-view payload keyed by class_name, with the from value supplied by the caller.
 */
public class EventPageShow {


    @JsonField("class_name")
    private String className; //string

    @JsonField("language")
    private String language; //string
    @JsonField("from")
    private String from; //string

    public EventPageShow(String className, String from) {
        this.className = className;
        this.language = language;
        this.from = from;
    }

    public String toJson() {
        return JsonUtil.toJson(this);
    }
}
