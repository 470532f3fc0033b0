/*
 * Stand-in for play-services-cast-framework's OptionsProvider (the Cast SDK is not served): the app names
 * its implementation in the manifest meta-data OPTIONS_PROVIDER_CLASS_NAME, and CastContext reads it.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
