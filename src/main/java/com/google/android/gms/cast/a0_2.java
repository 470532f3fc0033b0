/*
 * Holds a k0_2 and two strings. Its a method calls z with those strings, a null, the client cast
 * to the internal c0_2 and the task cast to TaskSource. The zzbq argument is never stored.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import tasks.TaskSource;

public final class a0_2 implements com.google.android.gms.common.api.internal.p_2 {
    public final k0_2 a;
    public final String b;

    public final String c;

    public a0_2(k0_2 castApi, String appId, String sessionId, zzbq extra) {
        this.a = castApi;
        this.b = appId;
        this.c = sessionId;
    }

    @Override
    public final void a(Object client, Object task) throws RemoteException {
        this.a.z(this.b, this.c, null, (com.google.android.gms.cast.internal.c0_2) client, (TaskSource) task);
    }
}
