/*
 * Base listener extending zzci in which each of the five overridden callbacks throws
 * UnsupportedOperationException, so a subclass such as zzz has to override every callback it
 * expects to be invoked.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;
import android.view.Surface;

import com.google.android.gms.internal.cast.zzci;

class zzab extends zzci {
    /**
     * castListener is neither stored nor read, so passing null, as zzz does, changes nothing.
     */
    zzab(g_2 castListener) {
    }

    @Override
    public void zzd(int code) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void zze(boolean b) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void zzf() throws RemoteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void zzb(int width, int height, Surface surface) throws RemoteException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void zzc() throws RemoteException {
        throw new UnsupportedOperationException();
    }
}
