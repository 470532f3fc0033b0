/*
 * Maps each constant to the MIME string sent as a request's content type; the upload init request
 * uses App_Json.
 */
package com.obtazo.swiftlink.mirror.http;

public enum ContentType {

    Text_Plain("text/plain"),
    App_Json("application/json"),
    App_Stream("application/binary"),
    App_Urlencoded("application/x-www-form-urlencoded");

    private String contentType;

    ContentType(String type) {
        contentType = type;
    }

    public String getContentType() {
        return contentType;
    }
}
