/*
 * Carries a single EventResponse in a public, mutable field.
 */
package com.obtazo.swiftlink.mirror.tv.util;

public class EventResponseMessage {
    public EventResponse response;

    public EventResponseMessage(EventResponse response) {
        this.response = response;
    }
}
