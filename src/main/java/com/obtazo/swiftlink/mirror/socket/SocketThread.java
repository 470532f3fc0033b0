/*
 * Runs one TCP client connection: connect opens a socket, records each state change and starts a
 * receiver thread that reads length-prefixed packets and hands every complete packet to the data
 * listener. send writes through a buffered stream, but only while the recorded state is Connected.
 * The state and last error are shared between the caller's thread and the receiver, and the
 * running flag tells the receiver loop when to stop. Listeners run on whichever thread reports,
 * which may be the receiver. A new connect goes ahead only from Disconnected, so disconnect or a
 * receiver failure must come first.
 */
package com.obtazo.swiftlink.mirror.socket;

import event.ConnectEvent;
import app.util.EncodeUtil;
import com.obtazo.swiftlink.mirror.core.MirrorController;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;

public class SocketThread {
    /**
     * Gets the new state and its error code, called outside stateLock from the connecting thread,
     * from disconnect's caller or from the receiver thread.
     */
    public interface StatusListener {
        void onStatusChanged(ConnectionState state, SocketError status);
    }

    /**
     * Gets each complete packet, including its 4-byte length header, on the receiver thread, so a
     * slow listener delays the next read.
     */
    public interface DataListener {
        void onData(byte[] data);
    }

    private StatusListener statusListener;
    private DataListener dataListener;

    private Socket socket;
    /**
     * Volatile because a finishing receiver compares itself with this field to learn whether a
     * newer connect has replaced it.
     */
    private volatile ReceiveThread receiveThread;
    private BufferedOutputStream outputStream;
    /**
     * Volatile so that the unlocked fallback write in reportStatus is still seen by other threads.
     */
    private volatile ConnectionState state = ConnectionState.Disconnected;
    private SocketError lastError = SocketError.Ok;
    /**
     * Serializes socket closing between connect, disconnect and the receiver thread.
     */
    private final Object closeLock = new Object();
    private final ReentrantLock stateLock = new ReentrantLock();

    /**
     * Set true just before the receiver starts. It is cleared by stopReceiveThread or by the
     * current receiver as it exits, and it is the receiver loop's condition.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    private Logger log = Logger.getLogger("SocketThread");

    SocketThread() {
    }

    /**
     * The socket is closed before the stream. Closing the buffered stream flushes it first, which
     * can fail once the socket is closed, and the Throwable catch only logs that failure.
     */
    private void closeSocketAndStream() {
        synchronized (closeLock) {
            try {
                if (socket != null && !socket.isClosed()) {
                    log.debug("close socket");
                    socket.close();
                } else {
                    log.debug("Socket has already closed");
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
            catch (Throwable t) {
                log.error("SocketThread: " + t.toString());
            }
        }
    }

    private void deliverData(byte[] data) {
        if (dataListener != null) {
            dataListener.onData(data);
        }
    }

    private void reportState(ConnectionState state) {
        reportStatus(state, SocketError.Ok, true);
    }

    private void reportStatus(ConnectionState state, SocketError error, boolean notifyListener) {
        log.info("reportStatus:" + state.toString());
        boolean locked = false;
        try {
            // A timed wait, so a state report is held up by at most 100 ms when another thread
            // holds the lock.
            locked = stateLock.tryLock(100, TimeUnit.MILLISECONDS);
            if (locked) {
                this.state = state;
                this.lastError = error;
            } else {
                log.warn("reportStatus:Failed to acquire lock quickly, updating state unsynchronized");
                // 仍然更新状态，避免丢失重要状态变化
                this.state = state;
                this.lastError = error;
            }
        } catch (InterruptedException e) {
            // If the wait is interrupted, neither field changes and the interrupt flag is
            // restored, but the listener below is still notified.
            Thread.currentThread().interrupt();
        } finally {
            if (locked) {
                stateLock.unlock();
            }
        }

        // 监听器在锁外调用
        if (statusListener != null && notifyListener) {
            // Passes the state and error given to this call, not the fields, and runs with
            // stateLock already released.
            statusListener.onStatusChanged(state, error);
        }
    }

    private void stopReceiveThread() {
        log.debug("shut down receive thread Thread ID:" + Thread.currentThread().getId());
        // Does nothing but warn unless running is set and the receiver is alive. Callers close the
        // socket first, so a receiver blocked in a read is woken by the closed socket as well as
        // by the interrupt.
        if (running.get() && (receiveThread != null && receiveThread.isAlive())) {
            log.debug("join receive thread start");
            running.set(false);
            try {
                EventBus.getDefault().post(new ConnectEvent(1));

                // 中断接收线程
                receiveThread.interrupt();

                // 短时间等待线程结束，避免长时间阻塞
                receiveThread.join(100);

                // The join waits at most 100 ms, so a receiver that is still running keeps going
                // on its own. After a connect replaces it, the current check at its end stops it
                // from changing the flag or reporting.
                EventBus.getDefault().post(new ConnectEvent(2));
            } catch (Throwable t) {
                log.error("SocketThread: " + t.toString());
            }

            log.debug("join receive thread end");
        } else {
            log.warn("Receive thread has already dead");
        }
    }

    void setDataListener(DataListener listener) {
        dataListener = listener;
    }

    void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    /**
     * The check, the Connecting report and the new socket and receiver all happen under this
     * object's lock, so two concurrent connects cannot both pass the Disconnected check. The
     * blocking connect runs outside that lock, so disconnect can still enter.
     */
    ConnectionState connect(String host, int port, long sessionId, boolean primary) {
        synchronized (this) {
            ConnectionState state = getState();
            if (ConnectionState.Disconnected != state) {
                log.debug("wrong connect status:" + state);
                return state;
            }

            log.debug("start connect, ip:" + host + " port:" + port + " Thread ID:" + Thread.currentThread().getId());

            reportState(ConnectionState.Connecting);

            // Clears any previous socket and receiver before new ones are created.
            closeSocketAndStream();

            stopReceiveThread();

            socket = new Socket();
            // The receiver is created here but started only after the socket connects and running
            // is set.
            receiveThread = new ReceiveThread(primary, sessionId);
        }

        ConnectionState res = ConnectionState.Disconnected;
        try {
            socket.setTcpNoDelay(true);
            // Linger on with a zero timeout makes close drop unsent data and reset the connection
            // rather than close gracefully.
            socket.setSoLinger(true, 0);

            socket.setKeepAlive(true);
            // Waits at most 10000 ms. A timeout is reported as ServerNetworkDown.
            socket.connect(new InetSocketAddress(host, port), 10000);
            outputStream = new BufferedOutputStream(socket.getOutputStream());

            res = ConnectionState.Connected;
            reportState(res);

            // Set before start, so the receiver's first loop check sees true.
            running.set(true);

            receiveThread.start();

            log.debug("  connected, ip:" + host + " port:" + port + " Thread ID:" + Thread.currentThread().getId());
        } catch (SocketTimeoutException e) {
            log.error("SocketTimeoutException:" + e);
            reportStatus(ConnectionState.Disconnected, SocketError.ServerNetworkDown, true);
        } catch (ConnectException e) {
            log.error("ConnectException:" + e);
            // A refused connection maps to ServerClosed, and any other connect failure maps to
            // ClientNetworkDown.
            if (e.getMessage().equals("Connection refused")) {
                reportStatus(ConnectionState.Disconnected, SocketError.ServerClosed, true);
            } else {
                reportStatus(ConnectionState.Disconnected, SocketError.ClientNetworkDown, true);
            }
        } catch (IOException e) {
            log.error("IOException:" + e);
            e.printStackTrace();

            reportStatus(ConnectionState.Disconnected, SocketError.Unknown, true);
        }
        finally {
            // On every failure path the state was set to Disconnected, and the receiver never
            // started, so this socket has no other user and is closed here.
            if (ConnectionState.Connected != getState()) {

                try {
                    if (!socket.isClosed()) {
                        socket.close();
                    }
                }
                catch (IOException e) {
                    log.error("finally IOException:" + e);
                    e.printStackTrace();
                }
            }
        }

        // Returns the recorded state, which the receiver may already have changed after Connected
        // was reported.
        return getState();
    }

    /**
     * Reports Disconnected outside this object's lock and notifies the listener even when the
     * connection was already down.
     */
    void disconnect() {
        log.debug("disconnect socket synchronized start Thread ID:" + Thread.currentThread().getId());
        synchronized (this) {
            closeSocketAndStream();

            stopReceiveThread();
        }
        log.debug("disconnect socket synchronized end Thread ID:" + Thread.currentThread().getId());
        reportState(ConnectionState.Disconnected);
    }

    /**
     * Unlike reportStatus, this waits on the lock with no time limit.
     */
    ConnectionState getState() {
        stateLock.lock();
        try {
            return state;
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Can be called from any thread. It returns false when not Connected or when writing fails,
     * and in both cases leaves the state unchanged.
     */
    public boolean send(byte[] contents) {
        if (ConnectionState.Connected != getState()) {
            log.warn("send data, but socket has disconnected");
            return false;
        }

        try {
            outputStream.write(contents);
            outputStream.flush();
            return true;
        } catch (IOException e) {
            log.error(e);
            return false;
        }
    }

    /**
     * Holds the role and session id so that, on failure, it can tell whether its connection is
     * still the controller's current session for that role.
     */
    private class ReceiveThread extends Thread {
        private boolean primary;
        private long sessionId;

        ReceiveThread(boolean primary, long sessionId) {
            this.primary = primary;
            this.sessionId = sessionId;
        }

        @Override
        public void run() {
            log.debug("start receive thread Thread ID:" + Thread.currentThread().getId());
            SocketError error = SocketError.Ok;
            boolean isCurrentSession = false;

            BufferedInputStream inputStream = null;
            try {
                inputStream = new BufferedInputStream(socket.getInputStream());
                while (running.get()) {
                    // 每次循环先读取长度为4个字节的头，先获得真正内容的长度，为分配下一次读做准备
                    byte[] lengthHeader = EncodeUtil.readFully(inputStream, 4);
                    // A null or empty header ends the loop as ServerClosed.
                    if (lengthHeader != null && lengthHeader.length > 0) {
                        // Read as a big-endian int that counts the 4 header bytes too. For
                        // example, bytes 00 00 00 0C give 12, so bodyLength is 8 and the delivered
                        // packet is 12 bytes.
                        int packetLength = ByteBuffer.wrap(lengthHeader).getInt();
                        // 如果接收到的消息长度小于头部长度4或超过 10 * 1024 * 1024（即10MB），则记录错误日志，并跳出循环
                        if (packetLength < 4 || packetLength > 10 * 1024 * 1024) {
                            log.error("invalid length:" + packetLength + ", stop it");
                            error = SocketError.Unknown;
                            break;
                        }
                        // 计算消息主体的真实长度
                        int bodyLength = packetLength - 4;

                        // 读取实际的消息内容，其长度由 packetLength 决定。
                        byte[] body = EncodeUtil.readFully(inputStream, bodyLength);
                        // A length of exactly 4 asks for an empty body. Unless readFully returns a
                        // non-empty array for it, this check fails and the loop ends as
                        // ServerClosed.
                        if (body != null && body.length > 0) {
                            // 将消息头与主体合并为完整的字节数组 (packet)
                            byte[] packet = new byte[packetLength];
                            // 先把之前读取的头部信息复制到 packet 数组中。
                            System.arraycopy(lengthHeader, 0, packet, 0, 4);
                            // 把主体内容也复制到 packet 数组中
                            System.arraycopy(body, 0, packet, 4, bodyLength);
                            // 用来处理完整的字节数据（packet）
                            deliverData(packet);
                        } else {
                            error = SocketError.ServerClosed;
                            break;
                        }
                    } else {
                        error = SocketError.ServerClosed;
                        break;
                    }
                }

                log.debug("receive thread quit loop, error:" + error);
            } catch (SocketTimeoutException e) {
                e.toString();
                log.warn("SocketTimeoutException:" + e);
                e.printStackTrace();
                error = SocketError.ServerNetworkDown;
            } catch(SocketException e) {
                e.toString();
                e.printStackTrace();
                log.warn("SocketException:" + e);

                // "Socket closed" comes from a local close such as closeSocketAndStream, so it
                // counts as Ok and is not reported. "Software caused connection abort" counts as a
                // client network failure, and any other message counts as the server closing.
                if(e.getMessage().equals("Software caused connection abort")){
                    error = SocketError.ClientNetworkDown;
                }
                else if(e.getMessage().equals("Socket closed")){
                    error = SocketError.Ok;
                }
                else {
                    error = SocketError.ServerClosed;
                }
            } catch (IOException e) {
                e.toString();
                log.warn("IOException:" + e);
                e.printStackTrace();
                error = SocketError.Unknown;
            } finally {
                try {
                    // Closing the input stream in finally also closes the socket it came from.
                    if (inputStream != null)
                        inputStream.close();
                }
                catch (IOException e) {
                    log.error("SocketThread: " + e.toString());
                }
            }

            // Cleared here so a later stopReceiveThread sees this thread as finished. A thread
            // already replaced by a newer connect leaves the flag and the state to that connection.
            boolean current = receiveThread == this;
            if (current) {
                running.set(false);
            }

            log.info("receiver thread stop , error:" + error);

            // Only the current receiver reports a failure. Ok, which includes a local close,
            // produces no report.
            if (SocketError.Ok != error && current) {
                if ((primary && sessionId == MirrorController.getInstance().getPrimarySessionId())
                    || (!primary && sessionId == MirrorController.getInstance().getSecondarySessionId())){
                    isCurrentSession = true;
                }

                log.debug("receive thread get exception, error:" + error);

                // A receiver from an older session closes nothing and records Disconnected without
                // notifying the listener.
                if (isCurrentSession) {
                    closeSocketAndStream();
                }

                log.debug("report Socket Status from receive thread Thread ID:" + Thread.currentThread().getId());
                reportStatus(ConnectionState.Disconnected, error, isCurrentSession);
            }

            log.debug("receive thread exit Thread ID:" + Thread.currentThread().getId());
        }
    }
}
