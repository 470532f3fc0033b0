/* Stand-in for the Pangle ad SDK (see TTAdSdk): constants. */
package com.bytedance.sdk.openadsdk;

public interface TTAdConstant {
    enum RitScenes {
        CUSTOMIZE_SCENES
    }
}
