/*
 * Stand-in for play-services-cast-framework's SessionManager (the Cast SDK is not served): selecting a
 * Cast route in MediaRouter starts a CastSession with that receiver, unselecting it ends the session.
 */
package com.google.android.gms.cast.framework;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts and ends sessions synchronously inside the MediaRouter callback, calling starting and
 * started back to back, whereas the Cast SDK first connects to the receiver; the session class a
 * listener is added with is ignored.
 */
public class SessionManager {
    private final List<SessionManagerListener> listeners = new ArrayList<>();
    private CastSession current;
    private int sessions;

    SessionManager(MediaRouter router, MediaRouteSelector selector) {
        router.addCallback(selector, new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                CastDevice device = CastDevice.getFromBundle(route.getExtras());
                if (device != null) {
                    endCurrentSession(false);
                    current = new CastSession(device, "session-" + (++sessions));
                    for (SessionManagerListener listener : new ArrayList<>(listeners)) {
                        listener.onSessionStarting(current);
                        listener.onSessionStarted(current, current.getSessionId());
                    }
                }
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
                if (CastDevice.getFromBundle(route.getExtras()) != null) {
                    endCurrentSession(false);
                }
            }
        });
    }

    public CastSession getCurrentCastSession() {
        return current;
    }

    public void addSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.add(listener);
    }

    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.remove(listener);
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    public void endCurrentSession(boolean stopCasting) {
        CastSession session = current;
        if (session == null) {
            return;
        }
        if (stopCasting) {
            session.getRemoteMediaClient().stop();
        }
        current = null;
        session.connected = false;
        session.getRemoteMediaClient().release();
        for (SessionManagerListener listener : new ArrayList<>(listeners)) {
            listener.onSessionEnding(session);
            listener.onSessionEnded(session, 0);
        }
    }
}
