/*
 * Specializes the mirror socket handler for audio links: a successful connect sends the plain-text
 * line AudioMirror:<uuid>:23 instead of the screen handshake. connectAppAudio reuses connect, so
 * on success the socket first receives that AudioMirror line and then an AppAudioMirror line with
 * the same UUID.
 */
package com.obtazo.swiftlink.mirror.socket;

import com.obtazo.swiftlink.mirror.MirrorApplication;

public class AudioSocketHandler extends MirrorSocketHandler {
    @Override
    public ConnectionState connect(String hostName, int port, long timeout) {
        ConnectionState result = socket.connect(hostName, port, timeout, true);
        if(ConnectionState.Connected == result) {
            String handShake = "AudioMirror:" + MirrorApplication.getInstance().getUuid() + ":23\r\n";
            socket.send(handShake.getBytes());
        }
        return result;
    }

    public ConnectionState connectAppAudio(String hostName, int port, long timeout) {
        ConnectionState result = connect(hostName, port, timeout);
        if(ConnectionState.Connected == result) {
            String handShake = "AppAudioMirror:" + MirrorApplication.getInstance().getUuid() + ":23\r\n";
            socket.send(handShake.getBytes());
        }
        return result;
    }
}
