/*
 * Base implementation of zzex in which each of the five operations throws
 * UnsupportedOperationException. Subclasses such as zzw and zzx override only the calls they
 * handle, and the rest fail at once. The constructor ignores its byte array, and both subclasses
 * pass null.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;
import android.view.Surface;

import com.google.android.gms.internal.cast.zzex;

import results.ResultCallback;

class zzy extends zzex {

    zzy(byte[] bytes) {}

    @Override
    public void zzb(int width, int height, Surface surface, ResultCallback callback) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void zzc(ResultCallback callback) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void zzd(int value, ResultCallback callback) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void zze(boolean enabled, ResultCallback callback) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void zzf(ResultCallback callback) throws RemoteException {
        throw new UnsupportedOperationException();
    }
}
