/*
 * Callback for a d_2 client and an h_2 result holder. zzd and zzf each pass a message to the
 * object returned by d_2.w, call d_2.y on the client, then give s_2.a a Status along with the
 * holder: RESULT_INTERNAL_ERROR on zzd and RESULT_SUCCESS on zzf. The other callbacks still throw
 * from zzab.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

import i2.h_2;

final class zzz extends zzab {
    final d_2 zzb;
    final h_2 zza;

    zzz(d_2 client, h_2 resultHolder) {
        super(null);
        this.zzb = client;
        this.zza = resultHolder;
    }

    @Override
    public final void zzd(int code) throws RemoteException {
        d_2.w(this.zzb).a("onError: %d", code);
        d_2.y(this.zzb);
        com.google.android.gms.common.api.internal.s_2.a(Status.RESULT_INTERNAL_ERROR, this.zza);
    }

    @Override
    public final void zzf() throws RemoteException {
        d_2.w(this.zzb).a("onDisconnected");
        d_2.y(this.zzb);
        com.google.android.gms.common.api.internal.s_2.a(Status.RESULT_SUCCESS, this.zza);
    }
}
