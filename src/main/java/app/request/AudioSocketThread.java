/*
 * Owns one TCP socket for an audio stream: a receive thread reads length-prefixed packages and
 * hands each to the data listener, and sendBytes writes outgoing bytes on the caller's thread. The
 * receive thread's exit is mapped to a SocketError and reported to the error listener only while
 * running is still set, so a close caused by stop is not reported. start requires a socket; stop
 * clears running, closes the sockets to unblock the pending read, then joins the thread.
 */
package app.request;

import com.obtazo.swiftlink.mirror.tv.socket.SocketError;
import com.obtazo.swiftlink.mirror.tv.util.AppConstants;
import com.obtazo.swiftlink.mirror.tv.util.CommonUtils;
import com.obtazo.swiftlink.mirror.tv.util.InternetSpeedMonitor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class AudioSocketThread {

    /**
     * Receives each full package with its length prefix; length always equals the array size.
     */
    interface DataListener {
        void onData(byte[] buffer, int length, boolean isTCP);
    }

    interface ErrorListener {
        void onError(SocketError error);
    }

    private Logger logger = Logger.getLogger("AudioSocketThread");
    private Socket socket;
    private BufferedOutputStream outputStream;
    private ReceiveThread receiveThread;
    private DatagramSocket udpSocket;
    private AtomicBoolean running = new AtomicBoolean(false);
    private DataListener dataListener;

    private ErrorListener errorListener;

    /**
     * Role name set at construction; its prefix decides whether received packages are dispatched.
     */
    String name;

    AudioSocketThread(Socket socket, String role) {
        try {
            this.name = role;
            this.socket = socket;
            // If the output stream cannot be opened it stays null and every sendBytes call returns
            // false.
            outputStream = new BufferedOutputStream(this.socket.getOutputStream());
            logger.debug("create socket thread successful");
        } catch (IOException e) {
            logger.debug("create socket thread failed");
            logger.error(e.getMessage());
        }
    }

    /**
     * Closes the TCP socket, its output stream and any UDP socket; all errors are caught and
     * printed, so callers never see a failure from here.
     */
    private void closeSocket(boolean isStopBeforeCreate) {
        try {
            logger.debug("closeSocket");
            if (this.socket != null && !this.socket.isClosed()) {
                this.socket.close();
            }

            if (this.outputStream != null) {
                this.outputStream.close();
            }

            if (this.udpSocket != null && !this.udpSocket.isClosed()) {
                this.udpSocket.close();
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    private void dispatchPackage(final byte[] packageData, final int totalPackageLength, final boolean isTCP) {
        // Counts the full package length, prefix included, in the shared speed monitor before
        // dispatch.
        InternetSpeedMonitor.getInstance().recordTraffic(totalPackageLength, false);
        // A local copy keeps the null check and the call on the same listener even if setHandler
        // runs concurrently.
        DataListener listener = this.dataListener;
        if (listener != null) {
            listener.onData(packageData, totalPackageLength, isTCP);
        }
    }

    private void reportExit(SocketError error) {
        this.logger.debug("reportExit  error:" + error);
        if (this.errorListener != null) {
            this.errorListener.onError(error);
        }
    }

    boolean sendBytes(byte[] data) {
        // A closed or missing socket, a missing stream or an IOException during write all return
        // false; true means the bytes were written and flushed.
        if (this.socket != null && !this.socket.isClosed() && this.outputStream != null) {
            try {
                this.outputStream.write(data);
                // Flushing after each write pushes every packet out at once instead of leaving it
                // in the buffer.
                this.outputStream.flush();

            } catch (IOException e) {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    void start() {
        // Does nothing when already running or when no socket was given.
        if (!this.running.get() && this.socket != null) {
            this.logger.debug("start begin");
            this.running.set(true);
            this.receiveThread = new ReceiveThread();
            this.receiveThread.start();
            this.logger.debug("start end");
        }

    }

    void stop(Boolean isStopBeforeCreate) {
        if (this.running.get()) {
            this.logger.debug("stop begin isStopBeforeCreate:" + isStopBeforeCreate);
            this.running.set(false);
            // Closing before joining makes a read blocked in the receive thread fail with a
            // SocketException, so the join can finish; running is already false, so that error is
            // not reported.
            this.closeSocket(isStopBeforeCreate);
            if (this.receiveThread.isAlive()) {
                this.logger.debug("join tcp thread start");
                this.receiveThread.interrupt();

                try {
                    this.receiveThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                this.logger.debug("join tcp thread end");
            }

            this.logger.debug("stop end, isStopBeforeCreate:" + isStopBeforeCreate);
        }

    }

    void setHandler(DataListener handler) {
        this.dataListener = handler;
    }

    void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    private class ReceiveThread extends Thread {
        private ReceiveThread() {
        }

        public void run() {
            AudioSocketThread.this.logger.debug("TCPReceiveThread start");
            SocketError exitError = SocketError.Ok;
            BufferedInputStream bufferedInputStream = null;

            try {
                bufferedInputStream = new BufferedInputStream(AudioSocketThread.this.socket.getInputStream());

                while (AudioSocketThread.this.running.get()) {
                    // 1. Read 4 bytes for package length (Big Endian)
                    byte[] lengthBytes = CommonUtils.readExactBytes(bufferedInputStream, 4);
                    if (lengthBytes == null || lengthBytes.length <= 0) {
                        AudioSocketThread.this.logger.error("error: TargetClosed, can't read length firstline:"
                                + AudioSocketThread.this.name);
                        exitError = SocketError.TargetClosed;
                        break;
                    }

                    ByteBuffer lengthBuffer = ByteBuffer.wrap(lengthBytes);

                    // Read as big-endian: bytes 00 00 00 1D give 29, so 25 more bytes are read.
                    final int totalPackageLength = lengthBuffer.getInt();
                    // Below 4 the remaining length would be negative; the upper bound limits
                    // allocation. Either ends the connection with an error.
                    if (totalPackageLength < 4 || totalPackageLength > AppConstants.maxFileSize) {
                        AudioSocketThread.this.logger.error("Invalid package length:" + totalPackageLength);
                        exitError = SocketError.Unknown;
                        break;
                    }

                    // 2. Read remaining data = total - 4
                    final int remainingLength = totalPackageLength - 4;
                    byte[] remainingData = remainingLength > 0
                            ? CommonUtils.readExactBytes(bufferedInputStream, remainingLength) : new byte[0];
                    // A 4-byte package has nothing left to read and yields an empty body; otherwise
                    // an empty read is treated as a close.
                    if (remainingData == null || (remainingLength > 0 && remainingData.length <= 0)) {
                        exitError = SocketError.TargetClosed;
                        AudioSocketThread.this.logger
                                .error("error: TargetClosed, can't read remainging data:" + AudioSocketThread.this.name);
                        break;
                    }

                    // 3. Build full package: [length(4)] + [remaining data]
                    final byte[] packageData = new byte[totalPackageLength];
                    System.arraycopy(lengthBytes, 0, packageData, 0, 4);
                    System.arraycopy(remainingData, 0, packageData, 4, remainingLength);

                    (new Thread(new Runnable() {
                        // Runs on the receive thread itself because the wrapper Thread is invoked
                        // with run(), not start(); the next length prefix is read only after the
                        // listener returns.
                        public void run() {
                            // Only roles starting with AppAudioMirror or AudioMirror are
                            // dispatched; packages for any other role, MicAudioMirror included,
                            // are read and discarded.
                            if (AudioSocketThread.this.name.startsWith("AppAudioMirror") ||
                                    AudioSocketThread.this.name.startsWith("AudioMirror")) {
                                AudioSocketThread.this.dispatchPackage(packageData, totalPackageLength, true);
                            } else if (AudioSocketThread.this.name.startsWith("MicAudioMirror")) {
                            }
                        }
                    })).run();
                }

                // Reached after a break with the reason in exitError, or with Ok when running was
                // cleared.
                AudioSocketThread.this.logger.debug("TCPReceiveThread quit loop, error:" + exitError);
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                // A read timeout, which occurs only if one is set on the socket, ends the loop as
                // a network failure.
                exitError = SocketError.TargetNetworkDown;
            } catch (SocketException e) {
                AudioSocketThread.this.logger.error("SocketException:" + e);
                // The exception text picks the error; Socket closed, the message seen when this
                // side closes the socket as stop does, counts as a normal exit.
                if (e.getMessage().equals("Software caused connection abort")) {
                    exitError = SocketError.SelfNetworkDown;
                    AudioSocketThread.this.logger.error("SelfNetworkDown");
                } else if (e.getMessage().equals("Socket closed")) {
                    exitError = SocketError.Ok;
                } else {
                    exitError = SocketError.TargetClosed;
                }
            } catch (IOException e) {
                e.printStackTrace();
                exitError = SocketError.Unknown;
            } finally {
                if (bufferedInputStream != null) {
                    try {
                        bufferedInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

            // When the remote side closes or the network fails while running, the socket is closed
            // here before the listener is told, so the owner learns of an already closed
            // connection.
            if (SocketError.Ok != exitError) {
                if (!AudioSocketThread.this.running.get()) {
                    AudioSocketThread.this.logger.debug("Ignore not running error:" + exitError);
                } else {
                    AudioSocketThread.this.logger.debug("TCPReceiveThread get exception, error:" + exitError);
                    AudioSocketThread.this.closeSocket(false);
                    AudioSocketThread.this.reportExit(exitError);
                }
            }

            AudioSocketThread.this.logger.debug("TCPReceiveThread end");
        }
    }
}
