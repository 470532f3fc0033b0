/*
 * Carries one survey answer (chosen options, free-text comments and an email) as Gson-mapped
 * strings and turns it into JSON through JsonUtil; the constructor sets all three, and setters can
 * replace any of them before toJson is called.
 */
package com.obtazo.swiftlink.mirror.service.model;

import app.util.JsonUtil;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EventSurvey implements Serializable {

    @SerializedName("options")
    private String options;
    @SerializedName("comments")
    private String comments;
    @SerializedName("email")
    private String email;

    public EventSurvey(String options, String comments, String email) {
        this.options = options;
        this.comments = comments;
        this.email = email;
    }

    public String getComments() {
        return comments;
    }

    public String getEmail() {
        return email;
    }

    public String getOptions() {
        return options;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public String toJson() {
        return JsonUtil.toJson(this);
    }
}
