/*
 * Drives one audio connection in both directions on top of an AudioSocketThread. Incoming frames
 * arrive through onData, are parsed as AudioPacket, and their extra bytes are decoded as a package
 * entity for the listener. Outgoing messages are pulled by a send thread from the request
 * repository, wrapped as the extra part of an AudioPacket and written to the socket. start and
 * stop bring up and tear down the connection and the send thread together, guarded by the running
 * flag.
 */
package app.request;

import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.tv.socket.SocketError;

import java.net.Socket;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

import app.mirror.PackageHandler;
import app.mirror.PackageListener;

public class AudioSocketHandler implements AudioSocketThread.DataListener {

    private Logger logger = Logger.getLogger("AudioSocketHandler");

    private RequestRepository socketThread;

    private AudioSocketThread socketConnection;

    private SendThread sendThread;
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Starts with no permits; each wakeSender adds one, so a wake that comes before the sender
     * waits lets its next wait return at once.
     */
    private Semaphore sendPermits = new Semaphore(0);

    private PackageListener listener;
    private AudioSocketThread.ErrorListener errorListener;

    AudioSocketHandler(Socket socket, RequestRepository socketThread, String role) {
        this.socketThread = socketThread;
        socketConnection = new AudioSocketThread(socket, role);
        socketConnection.setHandler(this);
    }

    private boolean sendMessage(GeneratedMessageV3 content) {
        // No body and type 0; the serialized message becomes the extra bytes, the same slot onData
        // reads from.
        AudioPacket packet = AudioPacket.create(null, (byte) 0, content.toByteArray());
        return socketConnection.sendBytes(packet.toBytes());
    }

    private void waitForSend(long timeout) {
        try {
            // The tryAcquire result is not checked: a timeout and a permit both just return
            // control to the loop, which polls the repository again.
            if (timeout > 0)
                sendPermits.tryAcquire(timeout, TimeUnit.MILLISECONDS);
            else
                sendPermits.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onData(byte[] buffer, int length, boolean isTcp) {
        AudioPacket packet = AudioPacket.parse(buffer);

        // Packets without extra bytes, including any shorter than 9 bytes, and packets that arrive
        // before a listener is set are dropped.
        if (packet.getExtra() != null && listener != null) {
            try {
                PackageProto.PackageEntity packageEntity = PackageProto.PackageEntity.parseFrom(packet.getExtra());
                listener.onPackage(packageEntity, isTcp);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }
    }

    void setErrorListener(AudioSocketThread.ErrorListener errorListener) {
        this.errorListener = errorListener;
        socketConnection.setErrorListener(errorListener);
    }

    void start() {
        if (!running.get()) {
            logger.debug("start begin");
            running.set(true);
            socketConnection.start();
            sendThread = new SendThread();
            sendThread.start();
            logger.debug("start end");
        }
    }

    void stop(boolean isStopBeforeCreate) {
        if (running.get()) {
            logger.debug("stop begin");
            // Clearing the flag first makes the send loop exit instead of polling again once it
            // wakes.
            running.set(false);
            socketConnection.stop(isStopBeforeCreate);
            if (sendThread.isAlive()) {
                logger.debug("join send thread begin");
                try {
                    // Interrupting and releasing a permit together wake the sender whether it is
                    // blocked in acquire or in the timed wait.
                    sendThread.interrupt();
                    wakeSender();
                    sendThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                logger.debug("join send thread end");
            }
            logger.debug("stop end");
        }
    }

    void wakeSender() {
        sendPermits.release();
    }

    void setListener(PackageListener listener) {
        this.listener = listener;
    }

    private class SendThread extends Thread {

        @Override
        public void run() {
            PackageHandler packageHandler;
            logger.debug("SendThread start");
            while (running.get()) {
                packageHandler = socketThread.peekNext();
                if (packageHandler == null) {
                    waitForSend(60 * 1000);
                    continue;
                }

                if (sendMessage(packageHandler.getMessage())) {
                    socketThread.finishHead();
                    // With nothing more pending the thread idles up to 60 seconds or until
                    // wakeSender; otherwise it sends the next message at once.
                    if (!socketThread.hasPending())
                        waitForSend(60 * 1000);
                } else {
                    // A failed write closes the connection, reports TargetNetworkDown and ends the
                    // send thread.
                    socketConnection.stop(false);
                    if (errorListener != null)
                        errorListener.onError(SocketError.TargetNetworkDown);
                    break;
                }
            }
            logger.debug("SendThread end");
        }
    }

}
