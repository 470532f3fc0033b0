/*
 * Runs one audio channel over a socket in two directions. On the receive side, an
 * AudioSocketThread reads frames and hands them to onFrame, which unwraps each MessageFrame body
 * into a PackageEntity for the registered PackageListener. On the send side, a SendThread drains a
 * RequestRepository and writes each message as a frame, sleeping on a semaphore that producers
 * release through signalSend. start and stop are guarded by the shared running flag, so repeated
 * calls do nothing.
 */
package app.audio;

import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import java.io.BufferedInputStream;
import java.net.Socket;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

import app.mirror.PackageHandler;
import app.mirror.PackageListener;

public class AudioSocketHandler implements AudioSocketThread.FrameListener {
    private SendThread sendThread;
    private Logger logger = Logger.getLogger("AudioSocketHandler");
    private AtomicBoolean running = new AtomicBoolean(false);
    private Semaphore sendSignal = new Semaphore(0);
    private RequestRepository sendQueue;
    private AudioSocketThread socketThread;

    private PackageListener listener;

    private boolean writeMessage(GeneratedMessageV3 message) {
        // Outgoing frames carry no header and kind 0, so each frame is the 9 fixed bytes plus the
        // serialized message.
        MessageFrame messageFrame = MessageFrame.create(null, (byte) 0, message.toByteArray());
        return socketThread.writeBytes(messageFrame.toBytes());
    }

    /**
     * A positive timeout bounds the wait, while zero or less waits until a permit arrives; an
     * interrupt is swallowed, so the caller simply rechecks running.
     */
    private void waitForSignal(long timeout) {
        try {
            if (timeout > 0) {
                sendSignal.tryAcquire(timeout, TimeUnit.MILLISECONDS);
            } else {
                sendSignal.acquire();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The buffer starts with its own 4-byte length, as rebuilt by the receive thread, which is
     * what MessageFrame.parse expects at offset zero; frames with no body are ignored.
     */
    @Override
    public void onFrame(byte[] buffer, int length, boolean isAudioPacket) {
        // parse frame
        MessageFrame frame = MessageFrame.parse(buffer);

        // parse package
        if (frame.getBody() != null) {
            if (listener != null) {
                try {
                    PackageProto.PackageEntity packageEntity = PackageProto.PackageEntity.parseFrom(frame.getBody());
                    listener.onPackage(packageEntity, isAudioPacket);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    void signalSend() {
        sendSignal.release();
    }

    void setListener(PackageListener listener) {
        this.listener = listener;
    }

    void setEventListener(AudioSocketThread.ConnectionListener listener) {
        socketThread.setListener(listener);
    }

    AudioSocketHandler(Socket socket, BufferedInputStream input, RequestRepository sendQueue,String channelName) {
        this.sendQueue = sendQueue;
        socketThread = new AudioSocketThread(socket, input, channelName);
        socketThread.setFrameListener(this);
    }

    void start() {
        if (running.get()) {
            return;
        }
        logger.debug("start begin");
        // Set before the send thread starts, so its loop condition is already true on the first
        // check.
        running.set(true);
        socketThread.start();
        sendThread = new SendThread();
        sendThread.start();
        logger.debug("start end");
    }

    // cancel
    void stop(boolean isStopBeforeCreate) {
        if (!running.get()) {
            return;
        }

        logger.debug("stop begin");
        running.set(false);
        socketThread.stop(isStopBeforeCreate);

        if (sendThread.isAlive()) {
            logger.debug("join send thread begin");
            try {
                sendThread.interrupt();
                // Both the interrupt and the extra permit wake a SendThread waiting on the
                // semaphore, so it rechecks running, leaves its loop and lets join return.
                signalSend();
                sendThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            logger.debug("join send thread end");
        }

        logger.debug("stop end");
    }

    private class SendThread extends Thread {
        @Override
        public void run() {
            logger.debug("SendThread start");
            while (running.get()) {
                // The item is only peeked here and leaves the queue only after a successful write,
                // so a failed write keeps it queued.
                PackageHandler handleResult = sendQueue.peekNext();
                if (handleResult == null) {
                    waitForSignal(60 * 1000);
                    continue;
                }

                if (!writeMessage(handleResult.getMessage())) {
                    // A failed write closes the socket and ends the send loop, but leaves this
                    // handler's running flag set.
                    socketThread.stop(false);
                    break;
                }
                sendQueue.removeNext();
                // After a send, the thread waits only when the queue is empty, for up to 60
                // seconds before polling again; permits released in the meantime make the wait
                // return at once.
                if (!sendQueue.hasPending()) {
                    waitForSignal(60 * 1000);
                }
            }
            logger.debug("SendThread end");
        }
    }
}
