/*
 * Stand-in for play-services-cast-framework's CastContext (the Cast SDK is not served). Cast receivers are
 * found through the setting "cast.devices" (a system property: name@host:port, comma separated) and
 * published as MediaRouter routes of the receiver application's category; selecting one starts a
 * CastSession (see SessionManager).
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

/**
 * Builds one shared instance whose selector and SessionManager follow the routes of the receiver's
 * cast category, while this stub's provider publishes receivers from a system property instead of
 * discovering them on the network.
 */
public class CastContext {
    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext instance;

    private final MediaRouteSelector selector;
    private final SessionManager sessionManager;

    private CastContext(Context context, CastOptions options) {
        String category = "com.google.android.gms.cast.CATEGORY_CAST/" + options.getReceiverApplicationId();
        selector = new MediaRouteSelector.Builder().addControlCategory(category).build();
        MediaRouter router = MediaRouter.getInstance(context);
        router.addProvider(new CastRouteProvider(context, category));
        sessionManager = new SessionManager(router, selector);
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) {
            CastOptions options = new CastOptions.Builder().build();
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                String provider = info.metaData == null ? null : info.metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
                // With no provider named in the meta-data, this stub falls back to default
                // options, whereas the Cast SDK throws.
                if (provider != null) {
                    options = ((OptionsProvider) Class.forName(provider).newInstance()).getCastOptions(context);
                }
            } catch (Exception e) {
                throw new IllegalStateException("Failed to initialize CastContext.", e);
            }
            instance = new CastContext(context.getApplicationContext(), options);
        }
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public MediaRouteSelector getMergedSelector() {
        return selector;
    }

    /** Publishes one route per receiver named by "cast.devices", once discovery is asked for. */
    private static class CastRouteProvider extends MediaRouteProvider {
        private final String category;

        CastRouteProvider(Context context, String category) {
            super(context);
            this.category = category;
        }

        @Override
        public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
            MediaRouteProviderDescriptor.Builder descriptor = new MediaRouteProviderDescriptor.Builder();
            String devices = System.getProperty("cast.devices", "");
            for (String device : devices.split(",")) {
                int at = device.indexOf('@');
                int colon = device.lastIndexOf(':');
                if (at < 0 || colon < at) {
                    continue;
                }
                Bundle extras = new Bundle();
                new CastDevice(device.substring(0, at), device.substring(at + 1, colon), Integer.parseInt(device.substring(colon + 1))).putInBundle(extras);
                IntentFilter filter = new IntentFilter();
                filter.addCategory(category);
                filter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
                descriptor.addRoute(new MediaRouteDescriptor.Builder("cast:" + device, device.substring(0, at))
                        .addControlFilter(filter)
                        .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                        .setExtras(extras)
                        .setConnectionState(MediaRouter.RouteInfo.CONNECTION_STATE_DISCONNECTED)
                        .setEnabled(true)
                        .build());
            }
            setDescriptor(descriptor.build());
        }
    }
}
