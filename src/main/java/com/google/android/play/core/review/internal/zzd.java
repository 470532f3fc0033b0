/*
 * Client proxy that sends one request over a binder: it fills a Parcel from the base class with a
 * string, a present-flag of 1, the Bundle and a callback binder, then hands it to the base class
 * with code 2.
 */
package com.google.android.play.core.review.internal;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class zzd extends zza implements zzf {
    zzd(IBinder binder) {
        super(binder, "com.google.android.play.core.inappreview.protocol.IInAppReviewService");
    }

    @Override
    public final void zzc(String s, Bundle bundle, zzh zzh) throws RemoteException {
        Parcel parcel = zza();
        parcel.writeString(s);
        int versionCode = a_2.a;
        parcel.writeInt(1);
        bundle.writeToParcel(parcel, 0);
        parcel.writeStrongBinder((IBinder) zzh);
        zzb(2, parcel);
    }
}
