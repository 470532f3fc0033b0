/*
 * Wraps one media item, either a local file or a URL, so it can be cast to a renderer. The file
 * constructor works out the MIME type, file name and thumbnail path at once. Album, artist, genre,
 * title and duration are read later, on demand, from the file with a MediaMetadataRetriever and
 * kept in fields once found. The MIME type drives the audio, video and image checks.
 * createRenderer builds a local or remote render source on the first call and hands back the same
 * one on later calls.
 */
package com.obtazo.swiftlink.mirror.ui.tvplay;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import app.util.FileUtils;

import java.io.File;

import org.jupnp.model.meta.Device;

import render.LocalRenderSource;
import render.RemoteRenderSource;
import render.RenderSource;

public class MediaNode {

    /**
     * Metadata caches: a null or empty value means the getter asks the retriever again on its next
     * call.
     */
    private String album = null;
    private String artist = null;
    private String genre = null;
    private String title = null;
    /**
     * Zero or less means unknown, so getDuration repeats the lookup until a positive value is
     * stored.
     */
    private long duration = 0l;


    private File file;
    private String url;
    private String mimeType;
    private String fileName;
    private String thumbnailPath;
    private RenderSource player;
    private long position;

    /**
     * For a URL-only node, the file, MIME type, file name and thumbnail path stay null, so the
     * type checks return false and the metadata getters use their fallbacks.
     */
    public MediaNode(String url) {
        this.url = url;
    }

    public MediaNode(File file) {
        this.file = file;
        this.mimeType = FileUtils.getMimeType(file.getPath());
        fileName = file.getName();
        // Example: a file at /sdcard/a.mp4 gives the thumbnail path /thumbnail/sdcard/a.mp4.
        thumbnailPath = "/thumbnail" + file.getAbsolutePath();
    }

    /**
     * Compares by File equality, so a null argument or any URL-only node never matches.
     */
    public boolean isSameFile(MediaNode trackInfo) {
        if (null == trackInfo || null == trackInfo.getFile()) {
            return false;
        }
        return trackInfo.getFile().equals(file);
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

    public String getFileName() {
        return fileName;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }


    public String getAlbum() {
        if (!TextUtils.isEmpty(album)) {
            return album;
        } else {
            // For a URL-only node the file is null, so the getPath call throws inside the try and
            // the catch returns the localized unknown string.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getPath());
                album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                // An empty result is still stored in the field, so the next call queries the file
                // again instead of caching the fallback text.
                if (TextUtils.isEmpty(album)) {
                    return MirrorApplication.getInstance().getString(R.string.unknown);
                } else return album;
            } catch (Exception e) {
                return MirrorApplication.getInstance().getString(R.string.unknown);
            } finally {
                // Runs on every path, including the early returns, so the native retriever is
                // released on each call.
                releaseQuietly(retriever);
            }
        }
    }

    public String getArtist() {
        if (!TextUtils.isEmpty(artist)) {
            return artist;
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getPath());
                artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                if (TextUtils.isEmpty(artist)) {
                    return MirrorApplication.getInstance().getString(R.string.unknown);
                } else return artist;
            } catch (Exception e) {
                return MirrorApplication.getInstance().getString(R.string.unknown);
            } finally {
                releaseQuietly(retriever);
            }
        }
    }

    public String getGenre() {
        if (!TextUtils.isEmpty(genre)) {
            return genre;
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getPath());
                genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                if (TextUtils.isEmpty(genre)) {
                    return MirrorApplication.getInstance().getString(R.string.unknown);
                } else return genre;
            } catch (Exception e) {
                return MirrorApplication.getInstance().getString(R.string.unknown);
            } finally {
                releaseQuietly(retriever);
            }
        }

    }

    public String getTitle() {
        if (!TextUtils.isEmpty(title)) {
            return title;
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getPath());
                title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                if (TextUtils.isEmpty(title)) {
                    // Unlike the other getters, a missing title falls back to the file name rather
                    // than to the unknown string.
                    return file.getName();
                } else return title;
            } catch (Exception e) {
                return title;
            } finally {
                releaseQuietly(retriever);
            }
        }
    }

    public boolean isAudio() {
        // This is a substring match on the MIME type, so audio/mpeg counts as audio. A null or
        // empty type makes all three type checks false.
        return !TextUtils.isEmpty(mimeType) && mimeType.contains("audio");
    }

    public boolean isImage() {
        return !TextUtils.isEmpty(mimeType) && mimeType.contains("image");
    }

    public boolean hasSource() {
        return null != file || !TextUtils.isEmpty(url);
    }

    public boolean isVideo() {
        return !TextUtils.isEmpty(mimeType) && mimeType.contains("video");
    }

    public boolean isMedia() {
        return isAudio() || isVideo();
    }

    public void setPosition(long mPosition) {
        this.position = mPosition;
    }

    public long getDuration() {
        // A missing duration key, a parse failure or a null file leaves duration at zero. The
        // exception is swallowed and zero is returned.
        if (duration <= 0) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(getFile().getPath());
                duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception e) {

            } finally {
                releaseQuietly(retriever);
            }
        }
        return duration;
    }

    public void setDuration(long mDuration) {
        this.duration = mDuration;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }


    public RenderSource createRenderer(Device device, String host, String infoid, String localHost) {
        // The first renderer created is cached and returned on every later call, even when a
        // different device or host is passed.
        if (player != null) {
            return player;
        }
        // A local file takes precedence over a URL. With neither, player stays null and null is
        // returned, so the next call tries again.
        if (null != file) {
            player = new LocalRenderSource(device, host, infoid, localHost);;
        } else if (!TextUtils.isEmpty(url)) {
            player = new RemoteRenderSource(device);
        }
        return player;
    }

    /**
     * Failures from release are ignored, so cleanup in the finally blocks cannot replace the
     * getter's result.
     */
    private static void releaseQuietly(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
        }
    }
}
