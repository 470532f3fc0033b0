package com.obtazo.lib.dlna.entity;

public interface TransportStateListener {
    /**
     * Called with the new state each time the transport state changes.
     */
    public void onTransportStateChanged(TransportState state);
}
