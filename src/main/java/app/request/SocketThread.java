/*
 * Owns one TCP connection and reads length-prefixed frames from it on a TcpReceiveThread, passing
 * each complete frame to the DataListener and any read failure, mapped to a SocketError, to the
 * ErrorListener. Writes come from other threads through write(), which goes straight to the
 * buffered output stream. start() and stop() toggle a shared running flag: the receive loop checks
 * it between frames, and stop() closes the socket so a blocked read ends, then joins the receiver.
 * A failed read or bad header closes the socket and reports the error.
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

/**
 * socket线程, 负责不断监听socket的可读， 封装可读的数据回调给Listener
 */
class SocketThread {
    private BufferedOutputStream outputStream;
    private BufferedInputStream inputStream;
    private Socket socket;
    private DatagramSocket datagramSocket;
    private Logger logger = Logger.getLogger("SocketThread");
    /**
     * Cleared by stop() before the socket is closed; the receive loop tests it only between
     * frames, so a read in progress is ended by the close, not by the flag.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    private DataListener dataListener;
    private ErrorListener errorListener;
    private String tag;
    private TcpReceiveThread receiveThread;

    SocketThread(Socket socket, BufferedInputStream inputStream, String tag) {
        try {
            this.tag = tag;
            this.socket = socket;
            this.outputStream = new BufferedOutputStream(this.socket.getOutputStream());
            // Binds a UDP socket to the same local port as the TCP socket. If creation fails, the
            // socket is closed and start() reports the failure instead of running.
            this.datagramSocket = new DatagramSocket(this.socket.getLocalPort());
            this.inputStream = inputStream;
            logger.debug("create socket thread successful");
        } catch (IOException e) {
            logger.debug("create socket thread failed");
            logger.error(e.getMessage());
            closeSocket();
        }
    }

    /**
     * Called from the constructor on failure, from stop(), and from the receiver after an error;
     * sockets already closed are not closed again.
     */
    private void closeSocket() {
        try {
            logger.debug("closeSocket");
            if (null != socket) {
                if (!socket.isClosed()) {
                    socket.close();
                }
            }
            if (null != datagramSocket) {
                if (!datagramSocket.isClosed()) {
                    datagramSocket.close();
                }
            }
            if (null != outputStream) {
                outputStream.close();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Counts the frame length as traffic before delivering it, so frames are counted even when no
     * listener is set.
     */
    private void dispatchData(final byte[] body, int length, boolean report) {
        // 统计流量
        InternetSpeedMonitor.getInstance().recordTraffic(length, true);
        if (dataListener != null) {
            dataListener.onData(body, length, report);
        }
    }

    // 出现异常时候退出
    private void reportExit(SocketError error) {
        logger.debug("reportExit" + "  error:" + error);
        if (errorListener != null) {
            errorListener.onError(error);
        }
    }

    // 写失败返回false
    boolean write(byte[] bytes) {
        // Nothing is written once the socket is closed; the flush pushes the packet out of the
        // buffer at once rather than leaving it until the buffer fills.
        if (socket != null && !socket.isClosed() && outputStream != null) {
            try {
                outputStream.write(bytes);
                outputStream.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    void start() {
        // Needs both sockets from a successful constructor; calling again while running does
        // nothing.
        if (!running.get() && socket != null && datagramSocket != null) {
            logger.debug("start begin");
            running.set(true);
            receiveThread = new TcpReceiveThread();
            receiveThread.start();
            logger.debug("start end");
        } else if (!running.get() && datagramSocket == null) {
            reportExit(SocketError.Unknown);
        }
    }

    void stop(boolean isStopBeforeCreate) {
        if (running.get()) {
            logger.debug("stop begin,"+"  isStopBeforeCreate" + isStopBeforeCreate);
            // isStopBeforeCreate appears only in the log lines. The flag is cleared before
            // closeSocket() so the loop starts no new frame once the close breaks the blocked
            // read.
            running.set(false);
            closeSocket();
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
            logger.debug("stop end"+"  isStopBeforeCreate"+isStopBeforeCreate);
        }
    }

    void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    private class TcpReceiveThread extends Thread {
        @Override
        public void run() {
            logger.debug("TCPReceiveThread start");
            SocketError error = SocketError.Ok;
            BufferedInputStream tmpInputStream = null;
            try {
                tmpInputStream = inputStream;
                while (running.get()) {
                    // Frame layout: a 4-byte big-endian length that counts the header itself, then
                    // length minus 4 body bytes. A null or empty header read is treated as the
                    // peer closing.
                    byte[] fullLengthDatas = CommonUtils.readExactBytes(tmpInputStream, 4);
                    if (fullLengthDatas != null && fullLengthDatas.length > 0) {
                        int length = ByteBuffer.wrap(fullLengthDatas).getInt();
                        // A bad length sets an error, so the loop ends with a report and a
                        // closeSocket.
                        if (length < 4 || length > AppConstants.maxFileSize) {
                            // 错误的包头， 退出循环
                            error = SocketError.Unknown;
                            logger.error("Invalid package length:" + length);
                            break;
                        } else {
                            // Example: a header of 10 reads 6 more bytes and builds a 10-byte
                            // frame; a header of 4 skips the read and dispatches just the header.
                            int length2 = length - 4;
                            byte[] bodyData = length2 == 0 ? new byte[0]
                                    : CommonUtils.readExactBytes(tmpInputStream, length2);
                            // A null read, an empty body when bytes were expected, or a short read
                            // all count as the peer having closed mid-frame.
                            if (bodyData != null && (bodyData.length > 0 || length2 == 0)) {
                                if (bodyData.length < length2) {
                                    error = SocketError.TargetClosed;
                                    logger.error("error: TargetClosed, can't read remain data");
                                    break;
                                } else {
                                    // The listener gets the whole frame, header included, so
                                    // datas.length equals the header value.
                                    final byte[] datas = new byte[length];
                                    System.arraycopy(fullLengthDatas, 0, datas, 0, 4);
                                    System.arraycopy(bodyData, 0, datas, 4, length2);
                                    final int length3 = length;
                                    // Calling run() rather than start() executes dispatchData on
                                    // this receive thread, so each frame is fully handled before
                                    // the next header is read.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dispatchData(datas,length3,true);
                                        }
                                    }).run();
                                }
                            } else {
                                error = SocketError.TargetClosed;
                                logger.error("error: TargetClosed, can't read remain data");
                                break;
                            }
                        }
                    } else {
                        error = SocketError.TargetClosed;
                        logger.error("error: TargetClosed, can't read length firstline:" + tag);
                        break;
                    }
                }
                logger.debug("TCPReceiveThread quit loop, error:" + error);
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                // A read timeout is reported as the remote network being down.
                error = SocketError.TargetNetworkDown;
                logger.error("error: TargetNetworkDown:" + e);
            } catch (SocketException e) {
                logger.error("SocketException:" + e);
                if (e.getMessage().equals("Software caused connection abort")) {
                    error = SocketError.SelfNetworkDown;
                    logger.error("SelfNetworkDown:" + e);
                } else if (e.getMessage().equals("Socket closed")) {
                    // stop() closing the socket usually breaks a blocked read with this message,
                    // so it maps to Ok and no error is reported.
                    error = SocketError.Ok;
                } else {
                    // Any other socket exception message is treated as the peer closing.
                    error = SocketError.TargetClosed;
                }
            } catch (IOException e) {
                logger.error("IOException:" + e);
                e.printStackTrace();
                error = SocketError.Unknown;
            } finally {
                // The input stream is closed whatever the outcome, even though it was handed in by
                // the caller.
                try {
                    if (null != tmpInputStream) {
                        tmpInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Only a failure closes the socket and notifies the listener; an Ok exit does neither.
            if (SocketError.Ok != error) {
                logger.debug("TCPReceiveThread get exception" + ", error:" + error);
                closeSocket();
                reportExit(error);
            }
            logger.debug("TCPReceiveThread end");
        }
    }

    interface DataListener {
        /**
         * length equals packet.length for frames from this class, since the dispatched array is
         * exactly the frame.
         */
        void onData(byte[] packet, int length, boolean report);
    }

    interface ErrorListener {
        /**
         * Called from the receive thread on read failures, from start() when the UDP socket is
         * missing, and by SocketHandler's sender on a failed write.
         */
        void onError(SocketError error);
    }
}
