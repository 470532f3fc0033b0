/*
 * Opens the audio socket and, only when the connection succeeds, sends a one-line text greeting
 * with the stream kind and this device's UUID, ending in CRLF.
 */
package com.obtazo.swiftlink.mirror.socket;

import com.obtazo.swiftlink.mirror.MirrorApplication;

public class AudioMirrorSocketClient extends SocketHandler {

    @Override
    public SocketStatus connect(String ip, int port) {
        SocketStatus socketStatus = socketClient.connect(ip, port);
        if (SocketStatus.Connected == socketStatus) {
            String clientInfo = "AudioMirror:" + MirrorApplication.getInstance().getDeviceUuid() + ":23\r\n";
            socketClient.send(clientInfo.getBytes());
        }
        return socketStatus;
    }

    /**
     * Calls connect first, so a success sends the AudioMirror greeting and then the AppAudioMirror
     * greeting on the same socket.
     */
    public SocketStatus connectAppAudioMirror(String ip, int port) {
        SocketStatus socketStatus = connect(ip, port);
        if (SocketStatus.Connected == socketStatus) {
            String clientInfo = "AppAudioMirror:" + MirrorApplication.getInstance().getDeviceUuid() + ":23\r\n";
            socketClient.send(clientInfo.getBytes());
        }
        return socketStatus;
    }
}
