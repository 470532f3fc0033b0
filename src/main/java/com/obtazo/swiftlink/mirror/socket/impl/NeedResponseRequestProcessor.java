/*
 * Base for requests whose sender waits for a reply; needResponse always returns true.
 */
package com.obtazo.swiftlink.mirror.socket.impl;

public abstract class NeedResponseRequestProcessor extends BaseRequestProcessor {

    @Override
    public boolean needResponse() {
        return true;
    }
}
