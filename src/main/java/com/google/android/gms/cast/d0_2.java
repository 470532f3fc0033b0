/*
 * Runnable holding a zzbo and an int; when run, it passes the holder's zza to the static k0_2.Q
 * and calls b with the int on the result.
 */
package com.google.android.gms.cast;

public final class d0_2 implements Runnable {
    public final zzbo o;
    public final int p;

    public d0_2(zzbo sessionHolder, int taskId) {
        this.o = sessionHolder;
        this.p = taskId;
    }

    @Override
    public final void run() {
        zzbo holder = this.o;
        int id = this.p;
        k0_2.Q(holder.zza).b(id);
    }
}
