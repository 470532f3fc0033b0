/*
 * Subclass of zzy holding a VideoSink that overrides only zzd and zzf, both ending in throw null.
 * Calls to zzb, zzc and zze keep zzy's UnsupportedOperationException.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import results.ResultCallback;
import video.VideoSink;

final class zzx extends zzy {

    g_2 zzb;
    final VideoSink zza;

    zzx(g_2 videoSinkChannel, VideoSink videoSink) {
        super(null);
        zza = videoSink;
        throw null;
    }

    @Override
    public final void zzd(int value, ResultCallback callback) throws RemoteException {
        throw null;
    }

    @Override
    public final void zzf(ResultCallback callback) throws RemoteException {
        throw null;
    }
}
