/*
 * Needs a response, and on failure returns itself once and null afterwards; because the base
 * caches the package, the second attempt reuses the same request id.
 */
package com.obtazo.swiftlink.mirror.socket.impl;

import com.obtazo.swiftlink.mirror.socket.SocketError;

public abstract class RetryRequestProcessor extends NeedResponseRequestProcessor {
    private boolean mHasRetried = false;

    @Override
    public RequestProcessor onFailed(SocketError error) {
        // The flag is never reset, so only the first failure of this instance yields a retry.
        if (!mHasRetried) {
            mHasRetried = true;
            return this;
        }
        return null;
    }

}
