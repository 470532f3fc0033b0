/*
 * Kinds of event request; PAIR is the only one declared.
 */
package com.obtazo.swiftlink.mirror.tv.util;

public enum EventRequest {
        PAIR
    }
