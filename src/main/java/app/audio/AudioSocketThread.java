/*
 * Owns the socket of one audio channel. A ReceiveThread reads frames prefixed by a 4-byte
 * big-endian total length, rebuilds each full frame and passes frames from audio channels to the
 * FrameListener. writeBytes lets the sender write through a buffered output stream. start launches
 * the receiver, and stop clears running, closes the socket so a blocked read ends, then joins the
 * receiver. The receiver maps how its loop ended to an ErrorType and closes the socket itself if
 * the channel was still meant to run.
 */
package app.audio;

import app.network.AppConstants;
import app.network.CommonUtils;
import app.network.SpeedMonitor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class AudioSocketThread {
    private Logger logger = Logger.getLogger("AudioSocketThread");
    private AtomicBoolean running = new AtomicBoolean(false);
    private Socket socket;
    private BufferedInputStream input;
    	private BufferedOutputStream output;

    private DatagramSocket udpSocket;

    private ReceiveThread receiveThread;

    private FrameListener frameListener;

    /**
     * The prefix of this name decides whether received frames are dispatched at all.
     */
    String channelName;

    interface FrameListener {
        void onFrame(byte[] buffer, int length, boolean isAudioPacket);
    }

    private void dispatchFrame(byte[] buffer, int length, boolean isAudioPacket) {
        // Each dispatched frame is counted at its full length, including the 4-byte prefix.
        SpeedMonitor.getInstance().addBytes(length, false);

        if (frameListener != null) {
            frameListener.onFrame(buffer, length, isAudioPacket);
        }
    }

    private void reportExit(ErrorType errorType) {
        logger.debug("reportExit  error:" + errorType);
    }

    void setFrameListener(FrameListener listener) {
        frameListener = listener;
    }

    private class ReceiveThread extends Thread {
        @Override
        public void run() {
            logger.debug("TCPReceiveThread start");
            ErrorType errorType = ErrorType.Ok;
            BufferedInputStream bis = null;
            try {

                    // A stream passed to the constructor is reused, so any bytes it has already
                    // buffered are read first; otherwise a new buffered stream wraps the socket
                    // input.
                    bis = input != null ? input : new BufferedInputStream(socket.getInputStream());
                    byte[] lengthPrefix;

                    while (running.get()) {

                        lengthPrefix = CommonUtils.readFully(bis, 4);

                        // A null or empty result from readFully is treated as the peer having
                        // closed the connection.
                        if (lengthPrefix == null || lengthPrefix.length <= 0) {
                            logger.error("error: TargetClosed, can't read length firstline:" + channelName);
                            errorType = ErrorType.TargetClosed;
                            break;
                        }

                        // The prefix counts its own 4 bytes, which is why values below 4 cannot be
                        // valid.
                        int length = ByteBuffer.wrap(lengthPrefix).getInt();
                        // Lengths below 4 or above AppConstants.maxFileSize end the connection
                        // with an error.
                        if (length < 4 || length > AppConstants.maxFileSize) {
                            logger.error("Invalid package length:" + length);
                            errorType = ErrorType.Unknown;
                            break;
                        }

                        // Example: a prefix of 29 leaves a length of 25, so 25 more bytes are read
                        // and the rebuilt frame is 29 bytes, prefix included.
                        length -= 4;

                        byte[] remainData = CommonUtils.readFully(bis, length);

                        // A length of exactly 4 has an empty body, which is not a close.
                        if (remainData == null || (length > 0 && remainData.length <= 0)) {
                            logger.error("error: TargetClosed, can't read remainging data:" + channelName);
                            errorType = ErrorType.TargetClosed;
                            break;
                        }

                        try {
                            // The prefix is copied back in front so the listener receives the
                            // whole frame, which MessageFrame.parse reads from offset zero.
                            final byte[] body = new byte[length + 4];
                            System.arraycopy(lengthPrefix, 0, body, 0, 4);
                            System.arraycopy(remainData, 0, body, 4, length);

                            final int packageLength = length + 4;


                            // Calling run() rather than start() executes the Runnable on this
                            // receive thread, so frames are dispatched one at a time in arrival
                            // order and the next read waits until the listener returns.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Both audio prefixes dispatch alike as audio packets; frames
                                    // on channels matching none of the prefixes are read but not
                                    // dispatched.
                                    if (channelName.startsWith("AppAudioMirror")) {
                                        dispatchFrame(body, packageLength, true);

                                    } else if (channelName.startsWith("AudioMirror")) {
                                        dispatchFrame(body, packageLength, true);

                                    } else if (channelName.startsWith("MicAudioMirror")) {
                                        // microphone audio is not dispatched

                                    }
                                }
                            }).run();
                        } catch (Exception e) {
                            // A failure while building or dispatching one frame is printed, and
                            // the loop goes on to read the next frame.
                            e.printStackTrace();
                        }
                    }


                logger.debug("TCPReceiveThread quit loop, error:" + errorType);
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                errorType = ErrorType.TargetNetworkDown;
            } catch (SocketException e) {
                logger.error("SocketException:" + e);
                // The exception message chooses the error type, and "Socket closed" counts as a
                // normal exit rather than a failure.
                if (e.getMessage().equals("Software caused connection abort")) {
                    errorType = ErrorType.SelfNetworkDown;
                    logger.error("SelfNetworkDown");
                } else if (e.getMessage().equals("Socket closed")) {
                    errorType = ErrorType.Ok;
                } else {
                    errorType = ErrorType.TargetClosed;
                }
            } catch (IOException e) {
                e.printStackTrace();
                errorType = ErrorType.Unknown;
            } finally {
                // Runs whether the loop ended normally or by exception; closing the buffered
                // stream also closes the stream it wraps.
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // A stop in progress has already cleared running, so errors caused by its own socket
            // close are only logged. Otherwise the receiver closes the socket and reports the
            // exit, leaving running set so a later stop still runs its cleanup.
            if (ErrorType.Ok != errorType) {
                if (!running.get()) {
                    logger.debug("Ignore not running error:" + errorType);
                } else {
                    logger.debug("TCPReceiveThread get exception, error:" + errorType);
                    closeSocket(false);
                    reportExit(errorType);
                }
            }
            logger.debug("TCPReceiveThread end");
        }
    }

    AudioSocketThread(Socket socket, BufferedInputStream input, String channelName) {
        try {
            this.channelName = channelName;
            this.socket = socket;
            this.input = input;
            // If the socket cannot supply an output stream, the error is logged and output stays
            // null, so writeBytes always returns false.
            this.output = new BufferedOutputStream(this.socket.getOutputStream());
            logger.debug("create socket thread successful");
        } catch (IOException e) {
            logger.debug("create socket thread failed");
            logger.error(e.getMessage());
        }
    }

    void setListener(ConnectionListener listener) {
    }

    void start() {
        // Does nothing after an earlier start or when there is no socket.
        if (running.get() || socket == null) {
            return;
        }
        logger.debug("start begin");
        running.set(true);
        receiveThread = new ReceiveThread();
        receiveThread.start();
        logger.debug("start end");
    }

    private void closeSocket(boolean isStopBeforeCreate) {
        // 必须先关闭socket，否则如果receiveThread在read阻塞时，会导致stop无法唤醒receiveThread
        try {
            logger.debug("closeSocket");
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }

            OutputStream out = output;
            if (out != null) {
                out.close();
            }

            if (udpSocket != null && !udpSocket.isClosed()) {
                udpSocket.close();
            }


        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    void stop(Boolean isStopBeforeCreate /*是否是正在连接时调用stop(cancel)的情况*/) {
        if (!running.get()) {
            return;
        }

        logger.debug("stop begin " + "isStopBeforeCreate:" + isStopBeforeCreate);

        // Clearing running before closing the socket lets the receive thread treat the resulting
        // socket error as expected.
        running.set(false);
        closeSocket(isStopBeforeCreate);


        if (receiveThread.isAlive()) {
            logger.debug("join tcp thread start");
            receiveThread.interrupt();
            try {
                receiveThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            logger.debug("join tcp thread end");
        }

        logger.debug("stop end, " + "isStopBeforeCreate:" + isStopBeforeCreate);
    }


    /**
     * Returns false when the socket is closed, the output stream is missing or the write fails;
     * the send thread then stops the channel. Each message is flushed so it leaves at once.
     */
    boolean writeBytes(byte[] bytes) {
        if (socket != null && !socket.isClosed() && output != null) {
            try {
                output.write(bytes);
                output.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    interface ConnectionListener {

    }
}
