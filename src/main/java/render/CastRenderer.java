/*
 * Plays a MediaNode on the media route it was given, through the Cast framework, and reports
 * state, position and duration to a RenderListener. load selects the route, marks the renderer
 * TRANSITIONING, then either pushes the item into the current session at once or leaves
 * sessionListener to do it when a session callback arrives. play, pause, seekTo and stop act on
 * that session's client only when a session and client exist. The fields state, position and
 * currentItem are shared between these calls and the three listener objects, which rewrite them
 * from callbacks. load and stop both call detachListeners first.
 */
package render;

import android.net.Uri;
import android.util.Log;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.a_2;
import com.google.android.gms.cast.framework.b_2;
import com.google.android.gms.cast.framework.g_2;
import com.google.android.gms.cast.framework.i_2;
import com.google.android.gms.cast.framework.media.e_2;
import com.google.android.gms.common.images.WebImage;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.ui.tvplay.MediaNode;
import com.obtazo.swiftlink.mirror.ui.tvplay.RenderListener;
import com.obtazo.swiftlink.mirror.ui.tvplay.RenderState;
import com.obtazo.swiftlink.mirror.ui.tvplay.ResultState;
import com.obtazo.swiftlink.mirror.util.TimeUtil;
import dlna.DlnaManager;

public class CastRenderer implements ControllableRenderer {

    /**
     * Starts STOPPED. load sets it to TRANSITIONING, and mediaListener, the session callbacks and
     * detachListeners rewrite it.
     */
    private RenderState state = RenderState.STOPPED;
    private RenderListener listener;
    private MediaNode currentItem;
    /**
     * Last known playback position. seekTo and positionListener set it, detachListeners resets it
     * to 0, and loadIntoSession passes it to the client, so a seek made before any session exists
     * is kept.
     */
    private long position = 0;
    private MediaRouter.RouteInfo route = null;

    /**
     * Attached with a period of 1000, and only for audio or video. Each callback stores the
     * progress, which play's end-of-item check and later loads then read, and forwards it through
     * onSeek. The duration argument is ignored.
     */
    private e_2.e_3 positionListener = new e_2.e_3() {
        @Override
        public void a(long progress,long duration) {
            position = progress;
            if (listener != null) {
                listener.onSeek(position);
            }
        }
    };

    /**
     * Attached by load only when no session exists yet. h and k push the current item, j and m
     * report STOPPED with Error, and the other callbacks do nothing. It stays attached until
     * detachListeners runs, so each later h or k call loads the item again.
     */
    private i_2<g_2> sessionListener = new i_2<g_2>() {
        @Override
        public void d(g_2 session, int error) {
        }

        @Override
        public void e(g_2 session, String error) {
        }

        @Override
        public void f(g_2 session, int error) {
        }

        @Override
        public void h(g_2 session, String connectError) {
            loadIntoSession();
        }

        @Override
        public void j(g_2 session, int error) {
            state = RenderState.STOPPED;
            if (listener != null) {
                listener.onRenderStateChanged(state, ResultState.Error);
            }
        }

        @Override
        public void k(g_2 session, boolean wasSuspended) {
            loadIntoSession();
        }

        @Override
        public void m(g_2 session, int error) {
            state = RenderState.STOPPED;
            if (listener != null) {
                listener.onRenderStateChanged(state, ResultState.Error);
            }
        }

        @Override
        public void n(g_2 session) {
        }

        @Override
        public void o(g_2 session) {
        }
    };
    /**
     * Attached by loadIntoSession. It maps the client's integer player state onto RenderState and
     * reports the result on every call, even when the state has not changed.
     */
    private e_2.a_2 mediaListener = new e_2.a_2() {
        @Override
        public void g() {
            super.g();
            // The session is looked up again on each callback rather than kept, so a callback that
            // arrives after the session is gone just returns.
            b_2 session = a_2.e(MirrorApplication.getInstance().getApplicationContext()).c().d();
            e_2 remoteMediaClient;

            if (session == null) {
                return;
            }

            remoteMediaClient = session.r();
            if (remoteMediaClient == null) {
                return;
            }

            // Cast player states: 0 unknown, 1 idle, 2 playing, 3 paused
            int castState = remoteMediaClient.m();
            boolean error = false;
            // Idle counts as stopped only when something was playing or paused and the item is not
            // an image. State 0 in that situation is reported as an error. Any other combination
            // leaves the state unchanged.
            if (castState == 3) {
                state = RenderState.PAUSE;
            } else if (castState == 2) {
                state = RenderState.PLAYING;
            } else if (castState == 1
                    && (state == RenderState.PLAYING || state == RenderState.PAUSE)
                    && currentItem.isImage() == false) {
                state = RenderState.STOPPED;
            } else if (castState == 0 && (state == RenderState.PLAYING || state == RenderState.PAUSE)) {
                state = RenderState.STOPPED;
                error = true;
            }
            // For an image, idle while still TRANSITIONING means the load finished. With state
            // TRANSITIONING and castState 1, every branch above is skipped, this branch sets
            // PLAYING, and Success is reported.
            if (castState == 1 && state == RenderState.TRANSITIONING && currentItem.isImage()) {
                state = RenderState.PLAYING;
            }
            if (listener != null) {
                listener.onRenderStateChanged(state, error ? ResultState.Error : ResultState.Success);
            }
        }
    };

    private CastRenderer() {
    }

    /**
     * A null route makes isAvailable return false. setRoute can replace the route later.
     */
    public CastRenderer(MediaRouter.RouteInfo route) {

        this.route = route;
    }

    /**
     * The file is served through DlnaManager, so the receiver fetches it by URL. Only audio items
     * get a cover image, built from the thumbnail URL. Audio, image and other items get metadata
     * types 3, 4 and 1. The genre is stored under the series title key.
     */
    private MediaInfo buildMediaInfo(MediaNode item) {
        String mime = item.getMimeType();
        String url = DlnaManager.getInstance().getFileUrl(item.getFile());
        String cover = null;
        int mediaType;


        if (item.isAudio()) {
            cover = DlnaManager.getInstance().getResourceUrl(item.getThumbnailPath());
            mediaType = 3;
        } else {
            mediaType = item.isImage() ? 4 : 1;
        }
        MediaMetadata metaData = new MediaMetadata(mediaType);
        metaData.putString(MediaMetadata.KEY_TITLE, item.getTitle());
        metaData.putString(MediaMetadata.KEY_ALBUM_TITLE, item.getAlbum());
        metaData.putString(MediaMetadata.KEY_ARTIST, item.getArtist());
        metaData.putString(MediaMetadata.KEY_SERIES_TITLE, item.getGenre());
        if (cover != null) {
            metaData.addImage(new WebImage(Uri.parse(cover)));
        }
        long duration = item.getDuration();
        // The builder receives the URL, STREAM_TYPE_BUFFERED, the MIME type, the metadata and the
        // item's duration.
        return new MediaInfo.a_2(url)
                .e(MediaInfo.STREAM_TYPE_BUFFERED)
                .b(mime).c(metaData)
                .d(duration).a();
    }

    /**
     * Pushes currentItem to the current session's client. With no item it returns silently, while
     * a missing session or client reports STOPPED with Error. On success it attaches
     * mediaListener, attaches positionListener only for audio or video, and sends a non-negative
     * duration through onTimeUpdate.
     */
    private void loadIntoSession() {
        if (currentItem == null) {
            return;
        }
        b_2 session = a_2.e(MirrorApplication.getInstance().getApplicationContext()).c().d();
        if (session == null) {
            state = RenderState.STOPPED;
            if (listener != null) {
                listener.onRenderStateChanged(state, ResultState.Error);
            }
            return;
        }

        MediaInfo item = buildMediaInfo(currentItem);
        e_2 client = session.r();
        if (client == null) {
            state = RenderState.STOPPED;
            if (listener != null) {
                listener.onRenderStateChanged(state, ResultState.Error);
            }
            return;
        }
        // position is 0 right after load, unless seekTo ran while waiting for a session. In that
        // case the stored value becomes the start point.
        client.w(item, true, position);
        client.E(mediaListener);
        if (currentItem.isAudio() || currentItem.isVideo()) {
            client.c(positionListener, 1000);
        }
        if (listener != null && currentItem.getDuration() >= 0) {
            listener.onTimeUpdate(currentItem.getDuration());
        }
    }

    @Override
    public void seekToTime(String time) {
        // TimeUtil turns the time string into the long value that seekTo stores.
        long position = TimeUtil.durationToMillis(time);
        seekTo(position);
    }

    @Override
    public void loadAndPlay(MediaNode item) {
        // If no session exists yet, play finds none and leaves the receiver alone. Only the later
        // loadIntoSession call from sessionListener reaches it.
        load(item);
        play();
    }

    @Override
    public void stop() {
        // detachListeners runs first, which resets position to 0 and state to STOPPED without
        // telling the listener.
        detachListeners();
        b_2 session = a_2.e(MirrorApplication.getInstance().getApplicationContext()).c().d();
        if (session != null) {
            e_2 client = session.r();
            if (client != null) {
                client.N();
            }
        }
    }

    /**
     * Earlier registrations go through detachListeners before the new item is stored, so the
     * callbacks set up below belong to this item only.
     */
    public void load(MediaNode item) {
        detachListeners();
        this.currentItem = item;
        MediaRouter router = MediaRouter.getInstance(MirrorApplication.getInstance().getApplicationContext());
        // The comparison is by reference, so the route is selected again only when the router
        // holds a different RouteInfo object.
        if (router.getSelectedRoute() != route) {
            router.selectRoute(route);
        }
        // TRANSITIONING is reported as Success when the load starts. mediaListener later moves it
        // to PLAYING or another state.
        state = RenderState.TRANSITIONING;
        if (listener != null) {
            listener.onRenderStateChanged(state, ResultState.Success);
        }
        a_2 castContext = a_2.e(MirrorApplication.getInstance().getApplicationContext());
        // With a session present, the item goes out at once. Otherwise sessionListener waits and
        // loads it from its h or k callback.
        if (castContext.c().d() != null) {
            loadIntoSession();
        } else {
            castContext.c().a(sessionListener);
        }
    }

    /**
     * The position is stored even without a session, so a later load starts there. The client
     * receives the seek only when a session and client exist.
     */
    public void seekTo(long time) {
        position = time;
        b_2 session = a_2.e(MirrorApplication.getInstance().getApplicationContext()).c().d();
        if (session != null) {
            e_2 client = session.r();
            if (client != null) {
                client.I(time);
            }
        }
    }

    @Override
    public void play() {
        try {
            // Audio or video near its end restarts from 0. For example, with duration 180000 and
            // position 179500 the gap is 500, which is below 2000, so seekTo(0) runs before the
            // client call.
            if ((currentItem.isAudio() || currentItem.isVideo()) && Math.abs(position - currentItem.getDuration()) < 2000) {
                seekTo(0);
            }
            b_2 session = a_2.e(MirrorApplication.getInstance().getApplicationContext()).c().d();
            if (session != null) {
                e_2 client = session.r();
                if (client != null) {
                    client.A();
                    if (currentItem.isAudio() || currentItem.isVideo()) {
                        // positionListener is passed to c again because pause hands it to G.
                        client.c(positionListener, 1000);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including one from a null currentItem, is only logged.
            Log.e("play:", e.toString());
        }
    }

    @Override
    public void pause() {
        b_2 session = a_2.e(MirrorApplication.getInstance().getApplicationContext()).c().d();
        if (session != null) {
            e_2 client = session.r();
            if (client != null) {
                client.y();
                // The same call that detachListeners makes for positionListener. play attaches the
                // listener again with c.
                client.G(positionListener);
            }
        }
    }

    @Override
    public boolean isAvailable() {
        return route != null;
    }

    @Override
    public String getId() {
        return route.getId();
    }

    @Override
    public String getName() {
        return "ChromeCast-" + route.getName();
    }

    /**
     * position and state are reset before any Cast call, so they are cleared even if a later call
     * throws, and every exception is swallowed. sessionListener goes to the session-manager call
     * that pairs with load's registration. The client listeners are handled only when a session
     * and client exist.
     */
    protected void detachListeners() {
        try {
            position = 0;
            state = RenderState.STOPPED;

            a_2 castContext = a_2.e(MirrorApplication.getInstance().getApplicationContext());
            castContext.c().f(sessionListener);
            b_2 session = castContext.c().d();
            if (session != null) {
                e_2 client = session.r();
                if (client != null) {
                    client.G(positionListener);
                    client.Q(mediaListener);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Two renderers are equal when both are CastRenderer and their route ids match, ignoring case.
     * A null id on this object gives false unless both references point to the same object.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        CastRenderer cast = (CastRenderer) other;
        if (this.getId() == null) {
            return false;
        }
        if (!this.getId().equalsIgnoreCase(cast.getId())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String id = this.getId();
        if (id == null) {
            return System.identityHashCode(this);
        }
        int h = 0;
        for (char c : id.toCharArray()) {
            // Each character is folded through upper case and then lower case, so ids that
            // equalsIgnoreCase matches hash the same, which keeps hashCode consistent with equals.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(c));
        }
        return h;
    }

    @Override
    public void setListener(RenderListener listener) {
        this.listener = listener;
    }

    @Override
    public String getDescription() {
        return route.getDescription();
    }

    /**
     * Replaces the route without selecting it. The next load call selects it.
     */
    public void setRoute(MediaRouter.RouteInfo route) {
        this.route = route;
    }


}
