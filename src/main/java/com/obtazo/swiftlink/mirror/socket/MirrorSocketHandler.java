/*
 * Wraps a SocketThread for the screen-mirror link. Connecting sends a ScreenMirror handshake line
 * carrying the app UUID. Outgoing protobuf messages are framed as SocketPacket bytes. Each
 * incoming data block is unframed and parsed as a PackageEntity for the registered listener.
 * Connection state and status callbacks are passed straight through to the socket.
 */
package com.obtazo.swiftlink.mirror.socket;

import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.MirrorApplication;

import org.apache.log4j.Logger;

import com.obtazo.swiftlink.mirror.socket.impl.PackageEntityListener;

public class MirrorSocketHandler implements SocketThread.DataListener {
    protected Logger log = Logger.getLogger("SocketHandler");
    private String tag = "SocketHandler d";
    protected PackageEntityListener listener;
    protected SocketThread socket;

    /**
     * Registers this handler as the socket's data listener, so every block the socket delivers
     * arrives in onData; subclasses use the same socket.
     */
    protected MirrorSocketHandler() {
        socket = new SocketThread();
        socket.setDataListener(this);
    }

    @Override
    public void onData(byte[] data) {
        SocketPacket packet = SocketPacket.parse(data);
        // A packet with no payload, such as a block under eight bytes, is dropped silently, as is
        // any data while no listener is set; a payload that is not a valid PackageEntity is logged
        // and dropped.
        if(packet.getPayload() != null && listener != null) {
            try {
                listener.onPackageEntityReceived(PackageProto.PackageEntity.parseFrom(packet.getPayload()));
            } catch (InvalidProtocolBufferException e) {
                log.error(e.getMessage());
            }
        }
    }

    public ConnectionState connect(String host, int port, long timeout) {
        ConnectionState result = socket.connect(host, port, timeout, false);
        if(ConnectionState.Connected == result) {
            String handShake = "ScreenMirror:" + MirrorApplication.getInstance().getUuid() + "\r\n";
            // The handshake is written as raw text, not wrapped in a SocketPacket, and only after
            // a Connected result.
            socket.send(handShake.getBytes());
        }
        return result;
    }

    public void disconnect() {
        socket.disconnect();
    }

    public ConnectionState getState() {
        return socket.getState();
    }

    public boolean isConnected() {
        return getState() == ConnectionState.Connected;
    }

    public boolean send(GeneratedMessageV3 mirrorMessage) {
        // Frames the message with no body and type 0; the boolean returned is whatever the socket
        // send reports.
        SocketPacket packet = SocketPacket.create(null, (byte)0x00, mirrorMessage.toByteArray());
        byte[] sendData = packet.toBytes();
        return socket.send(sendData);
    }

    public void setListener(PackageEntityListener listener) {
        this.listener = listener;
    }

    public void setCallback(SocketThread.StatusListener callback) {
        socket.setStatusListener(callback);
    }
}
