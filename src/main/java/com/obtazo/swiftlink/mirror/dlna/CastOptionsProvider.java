/*
 * Supplies the Cast framework's options: a fixed receiver application ID and no extra session
 * providers.
 */
package com.obtazo.swiftlink.mirror.dlna;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        return new CastOptions.Builder().setReceiverApplicationId("CC1AD845").build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returning null instead of a list means no additional session providers are registered.
        return null;
    }
}
