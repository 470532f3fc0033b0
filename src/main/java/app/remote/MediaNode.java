/*
 * Wraps a media item that is either a local file or a URL string. For a file, the constructor
 * derives the MIME type, display name and thumbnail path. The metadata getters open a
 * MediaMetadataRetriever, store what they read, and fall back to the localized none string when a
 * tag is empty or reading fails. createRenderer builds one RenderSource, local for files and
 * remote for URLs, and keeps it for later calls.
 */
package app.remote;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;

import java.io.File;

import org.jupnp.model.meta.Device;

import app.cast.LocalRenderSource;
import app.cast.RemoteRenderSource;
import app.cast.RenderSource;
import app.util.FileUtils;

/**
 * A local media file, or a stream URL (YouTube's). Album, artist, genre, title and duration of a
 * file are read lazily with MediaMetadataRetriever and cached.
 */
public class MediaNode {

	private File file;
	private String url;

	private String mimeType;
	private String name;
	private String thumbnailPath;
	/**
	 * Created by the first createRenderer call that finds a file or URL, then returned unchanged.
	 */
	private RenderSource renderer;
	private String album = null;
	private String artist = null;
	private String title = null;
	private String genre = null;
	/**
	 * Milliseconds as read from the retriever. Zero or less means the duration is not yet known.
	 */
	private long duration = 0;
	private long position;

	public MediaNode(File file) {
		this.file = file;

		this.mimeType = FileUtils.getMimeType(file.getPath());
		this.name = file.getName();
		// Example: the file /sdcard/a.jpg gives the path /thumbnail/sdcard/a.jpg.
		this.thumbnailPath = "/thumbnail" + file.getAbsolutePath();
	}

	public MediaNode(String url) {
		// URL nodes leave file, mimeType and name null, so isAudio, isImage and isVideo return
		// false.
		this.url = url;
	}

	/**
	 * Compares files only. Two URL nodes, or a URL node with any node, never match.
	 */
	public boolean matches(MediaNode node) {
		if (node == null) {
			return false;
		}

		if (node.getFile() != null && node.getFile().equals(file)) {
			return true;
		}

		return false;
	}

	public String getAlbum() {
		// The stored value is reused only when it is non-empty, so a file without an album tag is
		// read again on each call.
		if (!TextUtils.isEmpty(album)) {
			return album;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getPath());
			album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		} catch (Exception e) {
			// A read failure returns the none string without storing anything.
			return MirrorApplication.getInstance().getString(R.string.none);
		} finally {
			releaseQuietly(retriever);
		}
		if (TextUtils.isEmpty(album)) {
			return MirrorApplication.getInstance().getString(R.string.none);
		}
		return album;
	}

	public String getArtist() {
		if (!TextUtils.isEmpty(artist)) {
			return artist;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getPath());
			artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		} catch (Exception e) {
			return MirrorApplication.getInstance().getString(R.string.none);
		} finally {
			releaseQuietly(retriever);
		}
		if (TextUtils.isEmpty(artist)) {
			return MirrorApplication.getInstance().getString(R.string.none);
		}
		return artist;
	}

	public long getDuration() {
		if (duration <= 0) {
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			try {
				mmr.setDataSource(getFile().getPath());
				// parseLong throws when the tag is missing. The empty catch leaves duration
				// unchanged, so the next call tries again.
				duration = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			} catch (Exception e) {

			} finally {
				releaseQuietly(mmr);
			}
		}
		return duration;
	}

	public String getGenre() {
		if (!TextUtils.isEmpty(genre)) {
			return genre;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getPath());
			genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		} catch (Exception e) {
			return MirrorApplication.getInstance().getString(R.string.none);
		} finally {
			releaseQuietly(retriever);
		}
		if (TextUtils.isEmpty(genre)) {
			return MirrorApplication.getInstance().getString(R.string.none);
		}
		return genre;
	}

	public File getFile() {
		return file;
	}

	public String getUrl() {
		return url;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getName() {
		return name;
	}

	/**
	 * Later calls return the first source even when the arguments differ. The result is null when
	 * the node has neither a file nor a URL.
	 */
	public RenderSource createRenderer(Device renderDevice, String host, String path, String context) {
		if (renderer != null) {
			return this.renderer;
		}
		if (file != null) {
			this.renderer = new LocalRenderSource(renderDevice, host, path, context);
		} else if (!TextUtils.isEmpty(this.url)) {
			this.renderer = new RemoteRenderSource(renderDevice);
		}
		return this.renderer;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public String getTitle() {
		if (!TextUtils.isEmpty(title)) {
			return title;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getPath());
			title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			if (TextUtils.isEmpty(title)) {
				// An untagged file shows its file name. The empty title is not reused, so the file
				// is read again next time.
				return file.getName();
			}
		} catch (Exception e) {
		} finally {
			releaseQuietly(retriever);
		}
		return title;
	}

	public boolean isAudio() {
		// This is a substring test, so any MIME type containing audio, such as audio/mpeg, counts.
		return !TextUtils.isEmpty(mimeType) && mimeType.contains("audio");
	}

	public boolean isImage() {
		return !TextUtils.isEmpty(mimeType) && mimeType.contains("image");
	}

	public boolean isAvailable() {
		return file != null || !TextUtils.isEmpty(this.url);
	}

	public boolean isVideo() {
		return !TextUtils.isEmpty(mimeType) && mimeType.contains("video");
	}

	public boolean isAudioOrVideo() {
		return isAudio() || isVideo();
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setPosition(long position) {
		this.position = position;
	}

	/**
	 * Swallows any exception from release, so the getters' finally blocks cannot replace their
	 * return values.
	 */
	private static void releaseQuietly(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
		}
	}
}
