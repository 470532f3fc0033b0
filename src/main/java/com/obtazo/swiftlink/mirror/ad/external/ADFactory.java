/*
 * Builds a new BelreTorHandler on each call, so callers never share one handler instance.
 */
package com.obtazo.swiftlink.mirror.ad.external;

import com.obtazo.swiftlink.mirror.ad.external.tencent.BelreTorHandler;

public class ADFactory {
    public static ADHandler createADHandler() {
        return new BelreTorHandler();
    }
}
