/*
 * Holds a k0_2 and two strings. Its a method calls C with a null, those strings, the client cast
 * to the internal c0_2 and the task cast to TaskSource. The constructor ignores its second
 * argument.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import tasks.TaskSource;

public final class b0_2 implements com.google.android.gms.common.api.internal.p_2 {
    public final k0_2 a;

    public final String b;

    public final String c;

    public b0_2(k0_2 castApi, String ignoredId, String appId, String realSessionId) {
        this.a = castApi;
        this.b = appId;
        this.c = realSessionId;
    }

    @Override
    public final void a(Object client, Object task) throws RemoteException {
        this.a.C(null, this.b, this.c, (com.google.android.gms.cast.internal.c0_2) client, (TaskSource) task);
    }
}
