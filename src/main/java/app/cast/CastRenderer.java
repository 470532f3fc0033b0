/*
 * Plays a MediaNode on a Cast receiver chosen by a MediaRouter route, using the current
 * CastSession and RemoteMediaClient of the shared CastContext. setItem resets state and selects
 * the route, then either loads the item at once or waits for sessionListener to call loadMedia
 * when a session starts or resumes. After a load, remoteListener maps the receiver's player state
 * into state, and progressListener copies positions into position. Both report to the single
 * RemoteListener. reset detaches all three listeners, so setItem and stop go through it before
 * anything else.
 */
package app.cast;

import android.net.Uri;
import android.util.Log;

import app.remote.MediaNode;
import app.remote.PlayerState;
import app.remote.PlayResult;
import app.remote.RemoteListener;

import app.util.TimeUtils;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import com.obtazo.swiftlink.mirror.MirrorApplication;

import androidx.mediarouter.media.MediaRouter;

import dlna.DlnaManager;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.images.WebImage;

public class CastRenderer implements Renderer {
    private RemoteListener listener;
    private MediaNode item;
    private MediaRouter.RouteInfo device;
    /**
     * Starts as STOPPED. Only this class changes it, and the value before a status update decides
     * how an idle or unknown receiver state is read.
     */
    private PlayerState state = PlayerState.STOPPED;
    /**
     * Milliseconds from the last progress tick or seek. loadMedia uses it as the start offset, and
     * play compares it with the duration.
     */
    private long position = 0;

    /**
     * Registered only for audio or video, with ticks every 1000 ms. It is removed on pause and
     * reset and added again on play.
     */
    private RemoteMediaClient.ProgressListener progressListener = new RemoteMediaClient.ProgressListener() {
        @Override
        public void onProgressUpdated(long position, long duration) {
            CastRenderer.this.position = position;
            if (CastRenderer.this.listener != null) {
                CastRenderer.this.listener.onTick(CastRenderer.this.position);
            }
        }
    };

    /**
     * Added only by setItem when no session exists yet. A start or resume triggers loadMedia, and
     * a failed start or a suspension reports STOPPED with Error. The other callbacks do nothing.
     */
    private SessionManagerListener sessionListener = new SessionManagerListener(){
        @Override
        public void onSessionEnded(Session session, int arg) {

        }

        @Override
        public void onSessionResuming(Session session, String arg) {

        }

        @Override
        public void onSessionResumeFailed(Session session, int arg) {

        }

        @Override
        public void onSessionStarted(Session session, String arg) {
            loadMedia();
        }

        @Override
        public void onSessionStartFailed(Session session, int arg) {
            state = PlayerState.STOPPED;
            if (listener != null) {
                listener.onStatusChanged(state, PlayResult.Error);
            }
        }

        @Override
        public void onSessionResumed(Session session, boolean arg) {
            loadMedia();
        }

        @Override
        public void onSessionSuspended(Session session, int arg) {
            state = PlayerState.STOPPED;
            if (listener != null) {
                listener.onStatusChanged(state, PlayResult.Error);
            }
        }

        @Override
        public void onSessionEnding(Session session) {

        }

        @Override
        public void onSessionStarting(Session session) {
        }
    };

    /**
     * Reads the current session again on each status update and always reports the resulting
     * state, which may be unchanged. An error is flagged only when an active player goes to the
     * unknown state.
     */
    private RemoteMediaClient.Callback remoteListener = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            super.onStatusUpdated();
            CastSession castSession = CastContext.getSharedInstance(MirrorApplication.getInstance().getApplicationContext()).getSessionManager()
                    .getCurrentCastSession();
            if (castSession != null) {
                RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                if (remoteMediaClient != null) {
                    int playerState = remoteMediaClient.getPlayerState();
                    boolean occurredError = false;
                    // map the remote player state onto ours
                    if (playerState == MediaStatus.PLAYER_STATE_PAUSED) {
                        state = PlayerState.PAUSE;
                    }
                    else if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
                        state = PlayerState.PLAYING;
                    }
                    else if (playerState == MediaStatus.PLAYER_STATE_IDLE && (state == PlayerState.PLAYING ||
                            state == PlayerState.PAUSE) && !item.isImage()) {
                        state = PlayerState.STOPPED;
                    }
                    else if (playerState == MediaStatus.PLAYER_STATE_UNKNOWN && (state == PlayerState.PLAYING
                            || state == PlayerState.PAUSE)) {
                        state = PlayerState.STOPPED;
                        occurredError = true;
                    }

                    // an image stays idle once shown, so treat it as playing
                    if (playerState == MediaStatus.PLAYER_STATE_IDLE && state == PlayerState.TRANSITIONING && item.isImage()) {
                        state = PlayerState.PLAYING;
                    }

                    if (listener != null) {
                        listener.onStatusChanged(state, occurredError ? PlayResult.Error :
                                PlayResult.Success);
                    }
                }
            }
        }
    };

    /**
     * Defaults to a movie. Audio becomes a music track with a poster built from its thumbnail
     * path, and an image becomes a photo. The genre is stored under the series title key, and the
     * item's own duration is passed as the stream duration.
     */
    private MediaInfo buildMediaInfo(MediaNode item) {
        int type = MediaMetadata.MEDIA_TYPE_MOVIE;
        String mime = item.getMimeType();
        String url = DlnaManager.getInstance().getFileUrl(item.getFile());
        String posterUrl = null;
        if (item.isAudio()) {
            type = MediaMetadata.MEDIA_TYPE_MUSIC_TRACK;
            posterUrl = DlnaManager.getInstance().getUrl(item.getThumbnailPath());
        } else if (item.isImage()) {
            type = MediaMetadata.MEDIA_TYPE_PHOTO;
        }
        MediaMetadata metadata = new MediaMetadata(type);
        metadata.putString(MediaMetadata.KEY_TITLE, item.getTitle());
        metadata.putString(MediaMetadata.KEY_ALBUM_TITLE, item.getAlbum());
        metadata.putString(MediaMetadata.KEY_ARTIST, item.getArtist());
        metadata.putString(MediaMetadata.KEY_SERIES_TITLE, item.getGenre());
        if (posterUrl != null) {
            metadata.addImage(new WebImage(Uri.parse(posterUrl)));
        }

        long duration = item.getDuration();

        return new MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(mime)
                .setMetadata(metadata)
                .setStreamDuration(duration)
                .build();
    }

    /**
     * Does nothing without an item. With no session or no remote client it reports STOPPED with
     * Error instead of loading.
     */
    private void loadMedia() {
        if (item == null) {
            return;
        }

        CastSession castSession = CastContext.getSharedInstance(MirrorApplication.getInstance().getApplicationContext()).getSessionManager().getCurrentCastSession();
        if (castSession != null) {
            MediaInfo info = buildMediaInfo(item);
            RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            if (remoteMediaClient == null) {
                state = PlayerState.STOPPED;
                if (listener != null) {
                    listener.onStatusChanged(state, PlayResult.Error);
                }
                return;
            }
            // Autoplay starts at position. That is 0 after reset unless seekTo changed it before
            // this load ran.
            remoteMediaClient.load(info, true, this.position);
            // Without this callback, state would stay TRANSITIONING, because only remoteListener
            // moves it on.
            remoteMediaClient.registerCallback(remoteListener);
            if (item.isAudio() || item.isVideo()) {
                remoteMediaClient.addProgressListener(progressListener, 1000);
            }
            if (listener != null) {
                // A negative duration is not reported.
                if (item.getDuration() >= 0) {
                    listener.onDurationChanged(item.getDuration());
                }
            }

        } else {
            state = PlayerState.STOPPED;
            if (listener != null) {
                listener.onStatusChanged(state, PlayResult.Error);
            }
        }
    }

    public CastRenderer(MediaRouter.RouteInfo device) {
        this.device = device;
    }

    @Override
    public String getAddress() {
        // Takes the CastDevice stored in the route's extras and returns its IP address as text.
        return CastDevice.getFromBundle(device.getExtras()).getIpAddress().getHostAddress();
    }

    @Override
    public void seekTo(String time) {
        this.seekTo(TimeUtils.durationToLong(time));
    }

    @Override
    public boolean canSeek() {
        return false;
    }

    @Override
    public void playItem(MediaNode item) {
        // play runs at once. If setItem is still waiting for a session, play finds none and does
        // nothing, and the autoplay in loadMedia starts playback later.
        this.setItem(item);
        this.play();
    }

    @Override
    public void setMuted(boolean muted) {

    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        CastRenderer cast = (CastRenderer) other;
        // A renderer whose id is null equals only itself, through the identity check above.
        if (this.getId() == null) {
            return false;
        }
        return this.getId().equalsIgnoreCase(cast.getId());
    }

    @Override
    public int hashCode() {
        String id = this.getId();
        if (id == null) {
            return System.identityHashCode(this);
        }
        int h = 0;
        for (char c : id.toCharArray()) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(c));
        }
        return h;
    }

    @Override
    public void setListener(RemoteListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isConnected() {
        // Only checks that a route is set, not that a session exists.
        return this.device != null;
    }

    @Override
    public String getId() {
        return device.getId();
    }

    @Override
    public String getName() {
        return "ChromeCast-" + device.getName();
    }

    public MediaRouter.RouteInfo getDevice() {
        return device;
    }

    @Override
    public void pause() {
        CastSession castSession = CastContext.getSharedInstance(MirrorApplication.getInstance().getApplicationContext()).getSessionManager()
                .getCurrentCastSession();
        if (castSession != null) {
            RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            if (remoteMediaClient != null) {
                remoteMediaClient.pause();
                // Stops the ticks until play adds the listener again.
                remoteMediaClient.removeProgressListener(progressListener);
            }
        }
    }

    @Override
    public void play() {
        try {
            // Rewinds audio or video that is within 2 s of its end. For example, at position
            // 179000 with a duration of 180000 the gap is 1000, so it seeks to 0. Any exception,
            // including one from a null item, is logged and not rethrown.
            if ((item.isAudio() || item.isVideo()) && (Math.abs(position - item.getDuration()) < 2000)) {
                seekTo(0);
            }
            CastSession castSession = CastContext.getSharedInstance(MirrorApplication.getInstance().getApplicationContext()).getSessionManager()
                    .getCurrentCastSession();
            if (castSession != null) {
                RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                if (remoteMediaClient != null) {
                    remoteMediaClient.play();
                    if (item.isAudio() || item.isVideo()) {
                        remoteMediaClient.addProgressListener(progressListener, 1000);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("play:", e.toString());
        }
    }

    /**
     * Clears position and state without telling the listener. It then detaches the session
     * listener, the progress listener and the status callback, and swallows any failure.
     */
    protected void reset() {
        this.position = 0;
        this.state = PlayerState.STOPPED;
        try {
            CastContext context = CastContext.getSharedInstance(MirrorApplication
                    .getInstance().getApplicationContext());
            context.getSessionManager().removeSessionManagerListener(sessionListener);
            CastSession castSession = context.getSessionManager().getCurrentCastSession();
            if (castSession != null) {
                RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                if (remoteMediaClient != null) {
                    remoteMediaClient.removeProgressListener(progressListener);
                    remoteMediaClient.unregisterCallback(remoteListener);
                }
            }
        } catch (Exception e) {

        }
    }

    public void seekTo(long position) {
        // The position is stored even without a session, so a seek made after setItem but before
        // the session starts sets the load offset. A seek made before setItem is cleared by its
        // reset.
        this.position = position;
        CastSession castSession = CastContext.getSharedInstance(MirrorApplication.getInstance().getApplicationContext()).getSessionManager()
                .getCurrentCastSession();
        if (castSession != null) {
            RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            if (remoteMediaClient != null) {
                remoteMediaClient.seek(position);
            }
        }
    }

    @Override
    public void stop() {
        // reset runs first, so the status callback is already unregistered when the receiver stops
        // and state stays STOPPED.
        reset();
        CastSession castSession = CastContext.getSharedInstance(MirrorApplication
                .getInstance().getApplicationContext()).getSessionManager().getCurrentCastSession();
        if (castSession != null) {
            RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            if (remoteMediaClient != null) {
                remoteMediaClient.stop();
            }
        }
    }

    public void setItem(MediaNode item) {
        // Reset first, so the previous item's listeners and position don't carry over.
        this.reset();

        this.item = item;
        MediaRouter registry = MediaRouter.getInstance(MirrorApplication.getInstance()
                .getApplicationContext());
        MediaRouter.RouteInfo selectedDevice = registry.getSelectedRoute();
        // Compares the routes by reference and selects this one only when another is selected.
        if (selectedDevice != this.device) {
            registry.selectRoute(this.device);
        }

        // Reported as Success before any load. The image rule in remoteListener depends on this
        // TRANSITIONING value.
        state = PlayerState.TRANSITIONING;
        if (listener != null) {
            listener.onStatusChanged(state, PlayResult.Success);
        }
        CastContext context = CastContext.getSharedInstance(MirrorApplication
                .getInstance().getApplicationContext());
        CastSession session = context.getSessionManager().getCurrentCastSession();
        if (session != null) {
            loadMedia();
        } else {
            // sessionListener calls loadMedia once the session starts or resumes.
            context.getSessionManager().addSessionManagerListener(sessionListener);
        }
    }

    public void setDevice(MediaRouter.RouteInfo device) {
        // id, equals and hashCode all read the route, so replacing it changes this renderer's
        // identity.
        this.device = device;
    }
}
