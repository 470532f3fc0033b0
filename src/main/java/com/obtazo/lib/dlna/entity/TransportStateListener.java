/*
 * Listener told the new PlaybackState each time the transport state changes.
 */
package com.obtazo.lib.dlna.entity;

import action.PlaybackState;

public interface TransportStateListener {
    public void onTransportStateChanged(PlaybackState state);
}
