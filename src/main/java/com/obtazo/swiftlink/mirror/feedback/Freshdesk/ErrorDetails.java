/*
 * Gson fills these public fields from an error answer's JSON, and a key the body lacks stays null.
 * Each FieldError gives one refused field with its message and code; InvalidParamsReport embeds
 * the whole object.
 */
package com.obtazo.swiftlink.mirror.feedback.Freshdesk;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The helpdesk's error body: a description and the fields it refused.
 */
public class ErrorDetails {
    @SerializedName("code")
    public String code;
    @SerializedName("description")
    public String description;
    @SerializedName("errors")
    public List<FieldError> errors;

    public static class FieldError {
        @SerializedName("field")
        public String field;
        @SerializedName("message")
        public String message;
        @SerializedName("code")
        public String code;
    }
}
