/*
 * Carries a DigitalAlbumError and a text; FileDownloadTask posts it on the EventBus.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

public class TextResult {
	public DigitalAlbumError error;
	public String text;

	public TextResult(DigitalAlbumError error, String text) {
		this.error = error;
		this.text = text;
	}
}
