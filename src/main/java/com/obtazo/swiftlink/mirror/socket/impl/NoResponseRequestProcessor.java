/*
 * Base for requests sent without waiting for a reply: needResponse returns false and onResult
 * ignores any feedback handed to it.
 */
package com.obtazo.swiftlink.mirror.socket.impl;

import com.obtazo.swiftlink.mirror.socket.PackageProto;

public abstract class NoResponseRequestProcessor extends BaseRequestProcessor {

    @Override
    public boolean needResponse() {
        return false;
    }

    @Override
    public void onResult(PackageProto.FeedbackEntity feedbackEntity) {
        //do nothing
    }
}
