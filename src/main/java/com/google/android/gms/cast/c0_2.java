/*
 * Builds the cast client. The options argument is cast to a_2.c_2, which throws on any other type,
 * and is passed to j with a message saying it is required. A new internal c0_2 is then made from
 * the context, looper, settings, the options' o, r, q and s fields, and both callback objects.
 */
package com.google.android.gms.cast;

import android.content.Context;
import android.os.Looper;

final class c0_2 extends com.google.android.gms.common.api.a_2.a_3 {
    @Override
    public final com.google.android.gms.common.api.a_2.f_2 a(Context context, Looper mainLooper,
            com.google.android.gms.common.internal.d_2 settings, Object options,
            com.google.android.gms.common.api.d_2.a_2 callbacks, com.google.android.gms.common.api.d_2.b_2 listener) {
        a_2.c_2 castOptions = (a_2.c_2) options;
        com.google.android.gms.common.internal.h_2.j(castOptions, "Setting the API options is required.");
        return new com.google.android.gms.cast.internal.c0_2(context, mainLooper, settings, castOptions.o, castOptions.r, castOptions.q, castOptions.s, callbacks, listener);
    }

}
