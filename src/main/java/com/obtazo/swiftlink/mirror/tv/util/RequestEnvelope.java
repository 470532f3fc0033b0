/*
 * Bundles an event request kind with a PeerAddress in two mutable public fields.
 */
package com.obtazo.swiftlink.mirror.tv.util;

public class RequestEnvelope {
    public EventRequest request;
    public PeerAddress info;

    public RequestEnvelope(EventRequest request, PeerAddress info) {
        this.request = request;
        this.info = info;
    }
}
