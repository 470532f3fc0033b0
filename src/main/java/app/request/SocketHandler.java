/*
 * Bridges a connected socket to a request queue: the constructor wraps the socket in a
 * SocketThread and registers itself as its data listener, so each received frame is parsed here
 * and handed to the package listener. start() launches the receiver and a SendThread that drains
 * the queue head by head, writing each message as a packet. wakeSender() releases a permit so the
 * sender re-checks the queue without waiting out its 60-second timeout. stop() clears the shared
 * running flag, stops the socket, then interrupts and joins the sender.
 */
package app.request;

import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.tv.socket.SocketError;

import java.io.BufferedInputStream;
import java.net.Socket;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.mirror.PackageHandler;
import app.mirror.PackageListener;

import org.apache.log4j.Logger;

/**
 * 中间类， 负责SocketThread 和Send Thread的启停
 */
public class SocketHandler implements SocketThread.DataListener {
    private SocketThread socketThread;
    /**
     * Shared with whoever enqueues requests; the sender only peeks at and removes the head, so a
     * message stays queued until its write succeeds.
     */
    private RequestRepository sendQueue;
    private SocketThread.ErrorListener errorListener;
    private PackageListener packageListener;
    private Logger logger = Logger.getLogger("SocketHandler");
    /**
     * Set by start() and cleared by stop(); the SendThread loop polls it, so clearing it ends the
     * loop at its next check.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    private SendThread sendThread;
    /**
     * Starts with no permits; each wakeSender() adds one and each wait consumes one, so a wake
     * issued while the sender is busy is not lost but lets a later wait return at once.
     */
    private Semaphore sendPermits = new Semaphore(0);

    SocketHandler(Socket socket, BufferedInputStream inputStream, RequestRepository sendQueue, String tag) {
        this.sendQueue = sendQueue;
        socketThread = new SocketThread(socket, inputStream, tag);
        socketThread.setDataListener(this);
    }

    /**
     * Wraps the serialized protobuf bytes in an AudioPacket and writes the packet's bytes; the
     * result is SocketThread.write's, false when the socket is closed or the write throws.
     */
    private boolean sendPackage(GeneratedMessageV3 bodyMessage) {
        AudioPacket packet = AudioPacket.create(null, (byte) 0x0, bodyMessage.toByteArray());
        byte[] bytes = packet.toBytes();
        return socketThread.write(bytes);
    }

    /**
     * A positive timeout waits at most that long and ignores whether a permit arrived, since the
     * caller re-checks the queue either way; zero or less blocks until a permit. An interrupt, as
     * sent by stop(), ends the wait so the loop can see running is false.
     */
    private void waitForPermit(long timeMills) {
        try {
            if (timeMills > 0) {
                sendPermits.tryAcquire(timeMills, TimeUnit.MILLISECONDS);
            } else {
                sendPermits.acquire();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onData(byte[] body, int length, boolean report) {
        // Called by SocketThread with the whole frame, length header included; only a packet whose
        // extra is non-null is decoded as a PackageEntity, and undecodable ones are logged and
        // dropped.
        AudioPacket packet = AudioPacket.parse(body);
        if (packet.getExtra() != null && packageListener != null) {
            try {
                PackageProto.PackageEntity entity = PackageProto.PackageEntity.parseFrom(packet.getExtra());
                packageListener.onPackage(entity, report);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }
    }

    void setErrorListener(SocketThread.ErrorListener errorListener) {
        this.errorListener = errorListener;
        socketThread.setErrorListener(errorListener);
    }

    /**
     * Only a call made while stopped starts threads; a new SendThread is built each time because a
     * Thread object can be started only once.
     */
    void start() {
        if (!running.get()) {
            logger.debug("start begin");
            running.set(true);
            socketThread.start();
            sendThread = new SendThread();
            sendThread.start();
            logger.debug("start end");
        }
    }

    /**
     * Order matters: running is cleared before the socket stops so neither loop carries on, and
     * the sender is interrupted to break a permit wait of up to 60 seconds before join() waits for
     * it.
     */
    void stop(boolean isStopBeforeCreate) {
        if (running.get()) {
            logger.debug("stop begin");
            running.set(false);
            socketThread.stop(isStopBeforeCreate);
            if (sendThread.isAlive()) {
                // 中断send线程并等待其结束
                logger.debug("join send thread begin");
                sendThread.interrupt();
                try {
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
        // 唤醒send线程
        sendPermits.release();
    }

    void setPackageListener(PackageListener packageListener) {
        this.packageListener = packageListener;
    }

    private class SendThread extends Thread {
        @Override
        public void run() {
            logger.debug("SendThread start");
            while (running.get()) {
                PackageHandler packageHandler = sendQueue.peekNext();
                if (packageHandler == null) {
                    // sendQueue为空， 等待唤醒或超时
                    waitForPermit(60000L);
                    continue;
                }
                // On success the head is removed and the thread waits only if nothing is pending;
                // otherwise it loops straight to the next head.
                if (sendPackage(packageHandler.getMessage())) {
                    sendQueue.finishHead();
                    if (!sendQueue.hasPending()) {
                        // 无后续的request， 等待唤醒或超时
                        waitForPermit(60000L);
                    }
                } else {
                    // 发送失败， 结束当前socket并上报错误
                    socketThread.stop(false);
                    if (errorListener != null) {
                        errorListener.onError(SocketError.TargetNetworkDown);
                    }
                    break;
                }
            }
            logger.debug("SendThread end");
        }
    }
}
