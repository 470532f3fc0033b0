/*
 * Carries a DigitalAlbumError and a file list; FileListTask posts null files on every error.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import java.util.ArrayList;

public class FileListResult {
	public DigitalAlbumError error;
	public ArrayList<FileEntry> files;

	public FileListResult(DigitalAlbumError error, ArrayList<FileEntry> files) {
		this.error = error;
		this.files = files;
	}
}
