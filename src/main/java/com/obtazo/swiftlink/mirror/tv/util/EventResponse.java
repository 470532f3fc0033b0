/*
 * The three answers an event can get: deny, agree or paired.
 */
package com.obtazo.swiftlink.mirror.tv.util;

public enum EventResponse {
        Deny,
        Agree,
        Paired
    }
