/*
 * Bundles a DigitalAlbumError with the EndpointInfo it concerns, in public mutable fields.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

public class EndpointResult {

    public DigitalAlbumError error;
    public EndpointInfo endpoint;

    public EndpointResult(DigitalAlbumError error, EndpointInfo endpoint) {
        this.error = error;
        this.endpoint = endpoint;
    }
}
