/* Stand-in for the Pangle ad SDK (see TTAdSdk): the ad manager. */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public interface TTAdManager {
    TTAdNative createAdNative(Context context);

    void requestPermissionIfNecessary(Context context);
}
