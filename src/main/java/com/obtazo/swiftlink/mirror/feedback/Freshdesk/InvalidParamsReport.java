/*
 * Holds an e-mail, the HTTP status, the parsed ErrorDetails and the ticket's tags only to be
 * serialized. Gson writes them under the snake_case keys, and since there are no getters nothing
 * in this class reads them back.
 */
package com.obtazo.swiftlink.mirror.feedback.Freshdesk;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Error report sent when the helpdesk refuses a new ticket's parameters.
 */
public class InvalidParamsReport {
    @SerializedName("email")
    private String email;
    @SerializedName("http_code")
    private int httpCode;
    @SerializedName("error")
    private ErrorDetails error;
    @SerializedName("tags")
    private List<String> tags;

    public InvalidParamsReport(String email, int httpCode, ErrorDetails error, List<String> tags) {
        this.email = email;
        this.httpCode = httpCode;
        this.error = error;
        this.tags = tags;
    }
}
