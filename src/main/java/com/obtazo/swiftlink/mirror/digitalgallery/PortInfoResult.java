/*
 * Pairs a DigitalAlbumError with an EndpointInfo in public fields set by the constructor.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

public class PortInfoResult {

	public DigitalAlbumError error;
	public EndpointInfo endpoint;

	public PortInfoResult(DigitalAlbumError error, EndpointInfo endpoint) {
		this.error = error;
		this.endpoint = endpoint;
	}
}
