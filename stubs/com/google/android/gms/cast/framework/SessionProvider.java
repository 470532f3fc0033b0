/*
 * Stand-in for play-services-cast-framework's SessionProvider (the Cast SDK is not served): only named by
 * OptionsProvider.
 */
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
