/*
 * Stand-in for play-services-cast-framework's CastSession (the Cast SDK is not served): the session with
 * one Cast receiver, whose media it controls through RemoteMediaClient.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {
    private final CastDevice device;
    private final RemoteMediaClient remoteMediaClient;

    CastSession(CastDevice device, String sessionId) {
        super(sessionId);
        this.device = device;
        this.remoteMediaClient = new RemoteMediaClient(device);
    }

    public CastDevice getCastDevice() {
        return device;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }
}
