/*
 * Subclass of zzy that keeps a VideoSink and overrides zzb through zze, the calls that take a
 * Surface with its size, a bare callback, an int or a boolean. Its constructor and each override
 * end in throw null, which raises a NullPointerException.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;
import android.view.Surface;

import com.google.android.gms.internal.cast.S0_2;

import results.ResultCallback;
import video.VideoSink;

final class zzw extends zzy {

    S0_2 zzb;
    g_2 zzc;
    x_2 zzd;
    final VideoSink zza;

    zzw(g_2 videoSinkChannel, VideoSink videoSink, S0_2 castSession, x_2 castListener) {
        // zzy's constructor ignores its byte array, so null is passed.
        super(null);
        zza = videoSink;
        throw null;
    }

    @Override
    public final void zzb(int width, int height, Surface surface, ResultCallback callback) throws RemoteException {
        throw null;
    }

    @Override
    public final void zzc(ResultCallback callback) {
        throw null;
    }

    @Override
    public final void zzd(int value, ResultCallback callback) throws RemoteException {
        throw null;
    }

    @Override
    public final void zze(boolean enabled, ResultCallback callback) {
        throw null;
    }
}
