/*
 * Drives a Google Cast receiver as a render target, taking its identity (id, name, description,
 * icon) from a MediaRouter route. Each playback command looks up the current CastSession through
 * the shared CastContext and acts on that session's RemoteMediaClient, so nothing is cached
 * between calls. setItem resets state, selects the route, reports TRANSITIONING, then loads media
 * at once when a session exists or registers a session listener that loads it when a session
 * starts or resumes. A progress listener keeps position current and a status callback maps the
 * receiver's player state to RenderState, both reporting to the RenderCallback and both mutating
 * the shared renderState and position fields.
 */
package com.obtazo.swiftlink.mirror.dlna;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;
import android.view.SurfaceHolder;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.obtazo.lib.dlna.manager.DLNAManager;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.ui.tvplay.MediaNode;
import com.obtazo.swiftlink.mirror.ui.tvplay.RenderCallback;
import com.obtazo.swiftlink.mirror.ui.tvplay.RenderState;
import com.obtazo.swiftlink.mirror.ui.tvplay.ResultState;
import com.obtazo.swiftlink.mirror.util.TimeUtil;

import java.io.IOException;

public class ChromeCastRender implements IRenderControl {

    /**
     * Starts STOPPED and is changed by reset, setItem, failed loads, failed session start or
     * resume, and the status callback.
     */
    private RenderState renderState = RenderState.STOPPED;
    /**
     * Playback position in milliseconds; used as the start offset in loadMedia, set by seek and
     * the progress listener, and zeroed by reset.
     */
    private long position = 0;
    /**
     * Source of this render's id, name, description and icon; hasReady reports whether one is set.
     */
    private MediaRouter.RouteInfo mRouteInfo = null;
    private RenderCallback callback;
    private MediaNode item;

    /**
     * Kept private so a render is only built with a route.
     */
    private ChromeCastRender() {
    }

    public ChromeCastRender(MediaRouter.RouteInfo routeInfo) {
        mRouteInfo = routeInfo;
    }

    public void setRouteInfo(MediaRouter.RouteInfo routeInfo) {
        mRouteInfo = routeInfo;
    }

    @Override
    public String getId() {
        return mRouteInfo.getId();
    }

    @Override
    public String getName() {
        // The prefix marks the route as a Cast target, e.g. route "Living Room" is shown as
        // "ChromeCast-Living Room".
        return "ChromeCast-" + mRouteInfo.getName();
    }

    @Override
    public String getModelName() {
        // Model name and model number both report the route's description.
        return mRouteInfo.getDescription();
    }

    @Override
    public String getModelNumber() {
        return mRouteInfo.getDescription();
    }

    @Override
    public String getIcon() {
        Uri iconUri = mRouteInfo.getIconUri();
        return iconUri != null ? iconUri.toString() : null;
    }

    @Override
    public String getRemote() {
        CastContext castContext = CastContext.getSharedInstance(MirrorApplication.getInstance().getApplicationContext());
        CastSession session = castContext
                .getSessionManager().getCurrentCastSession();
        if (session != null) {
            try {
                CastDevice device = session.getCastDevice();
                if (device != null) {
                    return device.getInetAddress().getHostAddress();
                }
            } catch (Exception e) {
                Log.e("getRemote : ", e.toString());
            }
        }
        return "127.0.0.1";
    }

    @Override
    public String getLocal() {
        // The phone's own Wi-Fi address, converted from the int WifiInfo returns into dotted text.
        final WifiManager wifiManager = (WifiManager) MirrorApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return Formatter.formatIpAddress(wifiInfo.getIpAddress());
    }


    /**
     * Two renders are equal when they are the same class and their route ids match ignoring case;
     * a render whose id is null equals only itself.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChromeCastRender that = (ChromeCastRender) o;
        if (getId() == null) {
            return false;
        }

        if (!getId().equalsIgnoreCase(that.getId())) {
            return false;
        }
        return true;
    }

    @Override
    public void setCallback(RenderCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns to a stopped state at position 0 and detaches the session listener, progress
     * listener and status callback, so a previous item's listeners stop reporting and are not
     * registered twice when loadMedia adds them again. Any exception is swallowed so reset never
     * throws.
     */
    protected void reset() {
        position = 0;
        renderState = RenderState.STOPPED;

        try {
            CastContext castContext = CastContext.getSharedInstance(MirrorApplication.getInstance().getApplicationContext());
            castContext
                    .getSessionManager()
                    .removeSessionManagerListener(
                            sessionManagerListener);
            CastSession session = castContext
                    .getSessionManager().getCurrentCastSession();
            if (session != null) {
                RemoteMediaClient remoteMediaClient = session
                        .getRemoteMediaClient();
                if (remoteMediaClient != null) {
                    remoteMediaClient
                            .removeProgressListener(progressListener);
                    remoteMediaClient.unregisterCallback(remoteCallback);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads the current item into the session's media client; with no session or no media client
     * it reports STOPPED with an Error result instead.
     */
    private void loadMedia() {
        if (item == null) return;

        CastContext castContext = CastContext.getSharedInstance(MirrorApplication.getInstance().getApplicationContext());
        CastSession session = castContext
                .getSessionManager().getCurrentCastSession();

        if (session != null) {
            MediaInfo mediaInfo = getUrlInfo(item);
            RemoteMediaClient remoteMediaClient = session
                    .getRemoteMediaClient();
            if (remoteMediaClient == null) {
                renderState = RenderState.STOPPED;
                if(callback!=null){
                    callback.stateUpdated(renderState, ResultState.Error);
                }
                return;
            }

            // Autoplay is on and playback starts at position, which is 0 straight after setItem
            // but keeps any value seek stored while no session existed.
            remoteMediaClient.load(mediaInfo, true, position);
            remoteMediaClient.registerCallback(remoteCallback);
            // Progress is polled every 1000 ms, and only for audio and video since an image has no
            // timeline.
            if (item.isAudio() || item.isVideo())
                remoteMediaClient.addProgressListener(progressListener, 1000);

            // Duration is reported only when non-negative.
            if (callback != null && item.getDuration() >= 0) {
                callback.durationAvailable(item
                        .getDuration());
            }

        } else {
            renderState = RenderState.STOPPED;
            if(callback!=null){
                callback.stateUpdated(renderState, ResultState.Error);
            }
        }
    }

    /**
     * Builds the Cast MediaInfo from the node, with URLs resolved through DLNAManager. The media
     * type is chosen by kind: audio gives a music track and also gets a thumbnail image, an image
     * gives a photo, anything else is a movie. The genre is stored under the series-title key, and
     * the stream is marked buffered with the node's duration.
     */
    private MediaInfo getUrlInfo(MediaNode item) {
        String mimeType = item.getMimeType();
        String url = DLNAManager.getInstance().getMediaUrl(item.getMediaItem());
        boolean isAudio = item.isAudio();
        String thumbnailUrl = null;
        int mediaType;
        if (isAudio) {
            thumbnailUrl =DLNAManager.getInstance().getMediaUrl(item.getThumbnailUrl());
            mediaType = MediaMetadata.MEDIA_TYPE_MUSIC_TRACK;
        } else if (item.isImage()) {
            mediaType = MediaMetadata.MEDIA_TYPE_PHOTO;
        } else {
            mediaType = MediaMetadata.MEDIA_TYPE_MOVIE;
        }
        MediaMetadata mediaMetadata = new MediaMetadata(mediaType);
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, item.getTitle());
        mediaMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE,
                item.getAlbum());
        mediaMetadata.putString(MediaMetadata.KEY_ARTIST, item.getArtist());
        mediaMetadata.putString(MediaMetadata.KEY_SERIES_TITLE, item.getGenre());

        if (thumbnailUrl != null) {
            mediaMetadata
                    .addImage(new WebImage(Uri.parse(thumbnailUrl)));
        }
        long duration = item.getDuration();

        return new MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(mimeType).setMetadata(mediaMetadata)
                .setStreamDuration(duration).build();
    }

    @Override
    public void setItem(MediaNode mediaItem) {
        // Reset runs first so the old item's listeners are gone and position is 0 before the new
        // item is loaded.
        reset();
        item = mediaItem;

        MediaRouter mediaRouter = MediaRouter.getInstance(MirrorApplication.getInstance().getApplicationContext());
        MediaRouter.RouteInfo routeInfo = mediaRouter.getSelectedRoute();
        // The comparison is by reference, so a different RouteInfo object for the same route still
        // triggers selectRoute.
        if (routeInfo != mRouteInfo) {
            mediaRouter.selectRoute(mRouteInfo);
        }

        // TRANSITIONING is reported as a success before any load is attempted; a later failure
        // arrives as a separate STOPPED Error update.
        renderState = RenderState.TRANSITIONING;
        if(callback!=null){
            callback.stateUpdated(renderState, ResultState.Success);
        }

        CastContext castContext = CastContext.getSharedInstance(MirrorApplication.getInstance().getApplicationContext());
        CastSession session = castContext.getSessionManager().getCurrentCastSession();
        if (session != null) {
            loadMedia();
        } else {
            // Media is loaded once a session starts or resumes
            castContext.getSessionManager().addSessionManagerListener(
                    sessionManagerListener);
        }
    }

    @Override
    public void setNextItem(MediaNode mediaItem) {
    }

    /**
     * Restarts a finished item: for audio or video, a position within 2000 ms of the duration
     * seeks to 0 first, e.g. duration 180000 and position 179500 differ by 500, so playback starts
     * over. The progress listener is added again because pause removes it. Any exception is only
     * logged.
     */
    @Override
    public void play() {
        try {
            if ((item.isAudio() || item.isVideo())
                    && Math.abs(position - item.getDuration()) < 2000) {
                seek(0);
            }

            CastContext castContext = CastContext.getSharedInstance(MirrorApplication.getInstance().getApplicationContext());
            CastSession session = castContext
                    .getSessionManager().getCurrentCastSession();
            if (session != null) {
                RemoteMediaClient remoteMediaClient = session
                        .getRemoteMediaClient();
                if (remoteMediaClient != null) {
                    remoteMediaClient.play();
                    if (item.isAudio() || item.isVideo())
                        remoteMediaClient.addProgressListener(progressListener,
                                1000);
                }

            }
        } catch (Exception e) {
            Log.e("play:", e.toString());
        }

    }

    @Override
    public void play(MediaNode node) {
        setItem(node);
        play();
    }

    @Override
    public void pause() {
        CastContext castContext = CastContext.getSharedInstance(MirrorApplication.getInstance().getApplicationContext());
        CastSession session = castContext
                .getSessionManager().getCurrentCastSession();
        if (session != null) {
            RemoteMediaClient remoteMediaClient = session
                    .getRemoteMediaClient();
            if (remoteMediaClient != null) {
                remoteMediaClient.pause();
                // Removing the listener stops position updates while paused; play adds it back.
                remoteMediaClient.removeProgressListener(progressListener);
            }

        }
    }

    @Override
    public void stop() {
        // Reset runs before the remote stop, so the status callback is already unregistered and
        // the stop's status change does not reach the RenderCallback; this method reports nothing
        // itself.
        reset();
        CastContext castContext = CastContext.getSharedInstance(MirrorApplication.getInstance().getApplicationContext());
        CastSession session = castContext
                .getSessionManager().getCurrentCastSession();
        if (session != null) {
            RemoteMediaClient remoteMediaClient = session
                    .getRemoteMediaClient();
            if (remoteMediaClient != null) {
                remoteMediaClient.stop();
            }

        }
    }

    @Override
    public void seek(String duration) {
        seek(TimeUtil.durationToLong(duration));
    }

    @Override
    public void seek(long duration) {
        // Stored even without a session, so a later loadMedia starts from this point.
        position = duration;

        CastContext castContext = CastContext.getSharedInstance(MirrorApplication.getInstance().getApplicationContext());
        CastSession session = castContext
                .getSessionManager().getCurrentCastSession();
        if (session != null) {
            RemoteMediaClient remoteMediaClient = session
                    .getRemoteMediaClient();
            if (remoteMediaClient != null) {
                remoteMediaClient.seek(duration);
            }
        }
    }

    @Override
    public Volume getVolume() {

        CastContext castContext = CastContext.getSharedInstance(MirrorApplication.getInstance().getApplicationContext());
        CastSession session = castContext
                .getSessionManager().getCurrentCastSession();
        if (session != null) {
            try {
                // Cast volume runs from 0.0 to 1.0 and is scaled to 0–100 and truncated, e.g.
                // 0.456 becomes 45.
                return new Volume(100, 0, (int) (session.getVolume() * 100),
                        session.isMute());
            } catch (Exception e) {
                Log.e("ChromeCastRender", e.toString());
            }
        }
        // With no session, or if reading the volume throws, a zero, unmuted volume is returned.
        return new Volume(100, 0, 0, false);
    }

    @Override
    public void setVolume(int volume) {

        CastContext castContext = CastContext.getSharedInstance(MirrorApplication.getInstance().getApplicationContext());
        CastSession session = castContext
                .getSessionManager().getCurrentCastSession();
        if (session != null) {
            // Dividing by 100.0 keeps the fraction, e.g. 45 becomes 0.45; integer division would
            // give 0 for every value below 100.
            double dvolume = (double) (volume / 100.0);
            try {
                session.setVolume(dvolume);
            } catch (IOException e) {
                Log.e("ChromeCastRender", e.toString());
            }
        }
    }

    @Override
    public void setMute(boolean isMute) {

        CastContext castContext = CastContext.getSharedInstance(MirrorApplication.getInstance().getApplicationContext());
        CastSession session = castContext
                .getSessionManager().getCurrentCastSession();
        if (session != null) {
            try {
                session.setMute(isMute);
            } catch (Exception e) {
                Log.e("ChromeCastRender", e.toString());
            }
        }
    }

    @Override
    public void getPosition() {
    }

    /**
     * True once a route is set.
     */
    @Override
    public boolean hasReady() {
        return mRouteInfo != null;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public String getProtocolInfo() {
        // Fixed list of formats offered in http-get form: MP4 and HLS video, MP3, AAC, MPEG and
        // HLS audio, and JPEG and PNG images.
        return "http-get:*:video/mp4:*,http-get:*:video/vnd.apple.mpegURL:*,http-get:*:application/vnd.apple.mpegURL:*,http-get:*:audio/mp3:*,http-get:*:audio/aac:*,http-get:*:audio/mpeg:*,http-get:*:audio/vnd.apple.mpegURL:*,http-get:*:image/jpg:*,http-get:*:image/jpeg:*,http-get:*:image/png:*,";
    }

    @Override
    public void setHolder(SurfaceHolder holder) {

    }

    /**
     * Copies each progress report into position and forwards it; the second value passed in is
     * ignored.
     */
    private RemoteMediaClient.ProgressListener progressListener = new RemoteMediaClient.ProgressListener() {

        @Override
        public void onProgressUpdated(long progressMs, long aLong) {
            position = progressMs;
            if (callback != null)
                callback.positionChanged(position);
        }
    };

    /**
     * Registered by setItem only when no session exists, and removed by reset. Started and resumed
     * sessions load the pending item; failed starts and resumes report STOPPED with Error; all
     * other session events are ignored.
     */
    private SessionManagerListener<Session> sessionManagerListener = new SessionManagerListener<Session>() {

        @Override
        public void onSessionStarting(Session session) {
        }

        @Override
        public void onSessionStarted(Session session, String sessionId) {
            loadMedia();
        }

        @Override
        public void onSessionStartFailed(Session session, int i) {
            renderState = RenderState.STOPPED;
            if(callback!=null){
                callback.stateUpdated(renderState, ResultState.Error);
            }
        }

        @Override
        public void onSessionEnding(Session session) {
        }

        @Override
        public void onSessionEnded(Session session, int error) {
        }

        @Override
        public void onSessionResuming(Session session, String sessionId) {
        }

        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {
            loadMedia();
        }

        @Override
        public void onSessionResumeFailed(Session session, int i) {
            renderState = RenderState.STOPPED;
            if(callback!=null){
                callback.stateUpdated(renderState, ResultState.Error);
            }
        }

        @Override
        public void onSessionSuspended(Session session, int reason) {
        }
    };

    /**
     * Called for every status change from the receiver while registered by loadMedia.
     */
    private RemoteMediaClient.Callback remoteCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            super.onStatusUpdated();
            CastContext castContext = CastContext.getSharedInstance(MirrorApplication.getInstance().getApplicationContext());
            CastSession session = castContext
                    .getSessionManager().getCurrentCastSession();
            if (session == null) {
                return;
            }
            RemoteMediaClient remoteMediaClient = session
                    .getRemoteMediaClient();
            if (remoteMediaClient == null) {
                return;
            }
            // PAUSED and PLAYING map directly. IDLE after playing or pausing a non-image means
            // playback ended and becomes STOPPED, while UNKNOWN in that situation becomes STOPPED
            // with an error. Any other combination keeps the previous state.
            int status = remoteMediaClient.getPlayerState();
            boolean error=false;
            if (status == MediaStatus.PLAYER_STATE_PAUSED) {
                renderState = RenderState.PAUSE;
            } else if (status == MediaStatus.PLAYER_STATE_PLAYING) {
                renderState = RenderState.PLAYING;
            } else if (status == MediaStatus.PLAYER_STATE_IDLE
                    && (renderState == RenderState.PLAYING || renderState == RenderState.PAUSE) && !item.isImage()) {
                renderState = RenderState.STOPPED;

            }else if (status == MediaStatus.PLAYER_STATE_UNKNOWN
                    && (renderState == RenderState.PLAYING || renderState == RenderState.PAUSE)) {
                renderState = RenderState.STOPPED;
                error=true;
            }

            // An image stays idle once shown, so treat it as playing
            if (status == MediaStatus.PLAYER_STATE_IDLE
                    && renderState == RenderState.TRANSITIONING && item.isImage()) {
                renderState = RenderState.PLAYING;
            }

            // The callback fires on every status update, even when the state did not change.
            if(callback!=null){
                callback.stateUpdated(renderState, error?ResultState.Error:ResultState.Success);
            }
        }

    };
}
