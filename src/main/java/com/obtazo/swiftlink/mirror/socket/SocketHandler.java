/*
 * Wraps a SocketThread to connect, send a text handshake carrying the device UUID, frame outgoing
 * protobuf messages as SocketPackets, and turn incoming packets back into PackageEntity messages
 * for the registered MessageListener. The constructor makes this object the thread's data
 * listener, so received bytes arrive through onData. A listener set later replaces the earlier
 * one.
 */
package com.obtazo.swiftlink.mirror.socket;

import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.MirrorApplication;

import org.apache.log4j.Logger;

import protocol.MessageListener;

public class SocketHandler implements SocketThread.DataListener {
    protected Logger logger = Logger.getLogger("SocketHandler");
    protected SocketThread socketClient;
    protected MessageListener messageListener;

    /**
     * Protected, so instances come only from subclasses or this package; registering here routes
     * every received chunk to onData.
     */
    protected SocketHandler() {
        socketClient = new SocketThread();
        socketClient.setDataListener(this);
    }

    @Override
    public void onData(byte[] data) {
        SocketPacket p;
        try {
            p = SocketPacket.parse(data);
        } catch (IllegalArgumentException e) {
            logger.error(e.getMessage());
            return;
        }
        // Only the payload is read, as a PackageEntity, and nothing is parsed without a listener.
        if (p.getPayload() != null && messageListener != null) {
            try {
                PackageProto.PackageEntity entity = PackageProto.PackageEntity.parseFrom(p.getPayload());
                messageListener.onMessage(entity);
            } catch (InvalidProtocolBufferException e) {
                logger.error(e.getMessage());
            }
        }
    }

    public SocketStatus connect(String address, int port) {
        SocketStatus s = socketClient.connect(address, port);
        if (SocketStatus.Connected == s) {
            // Sent only after a successful connect, as one text line of prefix, device UUID and
            // CRLF, encoded with the platform default charset.
            String handShakeKey = "ScreenMirror:" + MirrorApplication.getInstance().getDeviceUuid() + "\r\n";
            socketClient.send(handShakeKey.getBytes());
        }
        return s;
    }

    public boolean sendMessage(GeneratedMessageV3 message) {
        // The message travels as payload with no body and type 0, so totalLength is 9 plus the
        // message size.
        byte[] data = SocketPacket.create(null, (byte) 0x00, message.toByteArray()).toBytes();
        return socketClient.send(data);
    }


    public void disconnect() {
        socketClient.disconnect();
    }

    public SocketStatus getStatus() {
        return socketClient.getStatus();
    }

    public boolean isConnected() {
        // Any status other than Connected counts as not connected.
        return getStatus() == SocketStatus.Connected;
    }

    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }


    public void setConnectionListener(SocketThread.StatusListener listener) {
        socketClient.setStatusListener(listener);
    }


}
