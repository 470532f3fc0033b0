/*
 * Holds a TCP socket with its buffered output stream and a UDP socket bound to the same local port
 * number. A receive thread reads length-prefixed frames from the given input stream and hands each
 * complete frame to the PacketListener on that same thread. sendBytes writes on the caller's
 * thread. When reading ends for a reason other than a local close, the error is sorted into an
 * ErrorType, the sockets are closed, and the ErrorListener gets a TVReceiverInfo describing the
 * run.
 */
package app.audio;

import com.obtazo.swiftlink.mirror.service.model.TVReceiverInfo;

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

import app.network.AppConstants;
import app.util.EncodeUtil;
import app.network.SpeedMonitor;

class SocketThread {
  private Socket socket; // both write & read
  private DatagramSocket datagramSocket; // udp
  private BufferedOutputStream outputStream; // write
  private BufferedInputStream inputStream; // tcp
  private Logger logger = Logger.getLogger("SocketThread");
  /**
   * Set by start and cleared by stop; the read loop checks it before each frame.
   */
  private AtomicBoolean running = new AtomicBoolean(false);
  private ReceiveThread receiveThread;
  private String threadName;

  private PacketListener packetListener;

  private ErrorListener errorListener;

  /**
   * The UDP socket takes the TCP socket's local port number. If that port cannot be bound,
   * datagramSocket stays null and start reports Unknown.
   */
  SocketThread(Socket socket, BufferedInputStream inputStream, String threadName) {
    try {
      this.threadName = threadName;
      this.socket = socket;
      this.outputStream = new BufferedOutputStream(socket.getOutputStream());
      this.datagramSocket = new DatagramSocket(this.socket.getLocalPort());
      this.inputStream = inputStream;
      logger.debug("create socket thread successful");
    } catch (IOException e) {
      logger.debug("create socket thread failed");
      logger.error((e.getMessage()));
      // The socket is released here; start() reports the failure to the error listener.
      closeSockets();
      return;
    }
  }

  /**
   * A single try covers all three closes, so the first throw skips the rest. The isClosed checks
   * let this run again, both from stop and from the receive thread's error path.
   */
  private void closeSockets() {
    try {
      logger.debug("closeSocket");
      if (socket != null && !socket.isClosed()) {
        socket.close();
      }

      if (datagramSocket != null && !datagramSocket.isClosed()) {
        datagramSocket.close();
      }

      if (outputStream != null) {
        outputStream.close();
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }

  }


  private void deliverPacket(byte[] buffer, int dataLen,  boolean tcp) {
    // Bytes are counted before delivery, using the full frame length including its 4-byte header.
    SpeedMonitor.getInstance().addBytes(dataLen, true);
    if (packetListener != null) {
      packetListener.onPackage(buffer, dataLen, tcp);
    }
  }

  private void reportError(ErrorType errorType, TVReceiverInfo info) {
    logger.debug("reportExit  error:" + errorType);
    if (errorListener != null) {
      errorListener.onError(errorType, info);
    }
  }

  public boolean isConnected() {
    // False once stop runs or any path closes the socket.
    return running.get() && socket != null && !socket.isClosed();
  }

  void setPacketListener(PacketListener packetListener) {
    this.packetListener = packetListener;
  }

  void setErrorListener(ErrorListener errorListener) {
    this.errorListener = errorListener;
  }

  /**
   * A write exception is swallowed and reported only as false.
   */
  boolean sendBytes(byte[] buffer) {
    if (socket != null && !socket.isClosed() && outputStream != null) {
      try {
        outputStream.write(buffer);
        outputStream.flush();
        return true;
      } catch (IOException e) {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Three cases: a normal start; a failed constructor (null UDP socket), reported as Unknown; or
   * already running, where nothing happens.
   */
  void start() {
    if (!running.get() && socket != null && datagramSocket != null) {
      logger.debug("start begin");
      running.set(true);
      receiveThread = new ReceiveThread();
      receiveThread.start();
      logger.debug("start end");
    } else if (!running.get() && datagramSocket == null) {
      TVReceiverInfo info = new TVReceiverInfo();
      info.fromThread = threadName;
      // Stored as an ordinal, so reordering ErrorType changes the reported numbers.
      info.socketError = ErrorType.Unknown.ordinal();
      reportError(ErrorType.Unknown, info);
    }

  }

  /**
   * Sockets close first so a read blocked on the socket's stream fails, then the thread is
   * interrupted and joined.
   */
  void stop(boolean isStopBeforeCreate) {
    if (running.get()) {
      logger.debug("stop begin,  isStopBeforeCreate" + isStopBeforeCreate);
      running.set(false);
      closeSockets();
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

      logger.debug("stop end  isStopBeforeCreate" + isStopBeforeCreate);
    }
  }

  interface PacketListener {
    void onPackage(byte[] buffer, int dataLen, boolean tcp);
  }

  interface ErrorListener {
    void onError(ErrorType type, TVReceiverInfo info);
  }

  private class ReceiveThread extends Thread {
    private void read() {
      TVReceiverInfo info = new TVReceiverInfo();
      info.fromThread = "TCPReceiveThread";
      info.startTime = System.currentTimeMillis();
      logger.debug("TCPReceiveThread start");

      ErrorType errorType = ErrorType.Ok;
      BufferedInputStream reader = null;
      try {
        info.comment = "start thread;";
        reader = inputStream;
        while (running.get()) {
          byte[] lenBuffer;
          // A frame is a 4-byte big-endian length that counts itself, followed by that length
          // minus 4 bytes. A null or empty header read is taken as the peer closing.
          if ((lenBuffer = EncodeUtil.readFully(reader, 4)) != null && lenBuffer.length > 0) {
            int pkgLen = ByteBuffer.wrap(lenBuffer).getInt();
            // The stream cannot be resynchronised after a bad length, so the loop ends as Unknown.
            if (pkgLen < 4 || pkgLen > AppConstants.maxFileSize) {
              logger.error("Invalid package length:" + pkgLen);
              errorType = ErrorType.Unknown;
              info.comment += "\r\nInvalid package length:" + pkgLen;
              break;
            } else {
              // Example: a header value of 16 means 12 more bytes, which are rebuilt into a
              // 16-byte packet with the header copied back.
              int leftLen = pkgLen - 4;
              byte[] dataBuffer =  EncodeUtil.readFully(reader, leftLen);
              if (dataBuffer != null && dataBuffer.length >= leftLen) // read all
              {
                byte[] packet = new byte[pkgLen];
                System.arraycopy(lenBuffer, 0, packet, 0, 4);
                System.arraycopy(dataBuffer, 0, packet, 4, leftLen);

                // Calling run rather than start executes delivery on this receive thread, so the
                // next frame is not read until the listener returns.
                new Thread(new Runnable() {
                  @Override
                  public void run() {
                    deliverPacket(packet, pkgLen, true);
                  }
                }).run();

              } else {
                errorType = ErrorType.TargetClosed;
                logger.error("error: TargetClosed, can't read remain data");
                info.comment += "\r\nFailed to read remain data;";
                break;
              }
            }
          } else {
            errorType = ErrorType.TargetClosed;
            logger.error("error: TargetClosed, can't read length firstline:" + threadName);
            info.comment += "\r\nread nothing;";
            break;
          }
        }
        // Reached with Ok only when stop cleared running between frames.
        logger.debug("TCPReceiveThread quit loop, error:" + errorType);
        info.comment += "\r\nTCPReceiveThread quit loop(" + errorType + ");";
      } catch (SocketTimeoutException timeoutException) {
        timeoutException.printStackTrace();
        errorType = ErrorType.TargetNetworkDown;
        logger.error("error: TargetNetworkDown:" + timeoutException);
        info.comment += "\r\nSocketTimeoutException;";
      } catch (SocketException socketException) {
        logger.error("SocketException:" + socketException);
        // A socket closed locally, for example by stop, gives Ok, so no error is reported. Any
        // other socket message counts as the target closing.
        if (socketException.getMessage().equals("Software caused connection abort")) {
          errorType = ErrorType.SelfNetworkDown;
          logger.error("SelfNetworkDown:" + socketException);
        } else if (socketException.getMessage().equals("Socket closed")) {
          errorType = ErrorType.Ok;
        } else {
          errorType = ErrorType.TargetClosed;
        }
        info.comment += "\r\nSocketException[error = " + errorType + "]: " +  socketException.getMessage() + ";";
      } catch (IOException ioException) {
        logger.error("IOException:" + ioException);
        ioException.printStackTrace();
        errorType = ErrorType.Unknown;
        info.comment += "\r\nIOException: " +  ioException.getMessage() + ";";
      } finally {
        // The given input stream is always closed when reading ends, whatever the outcome.
        if (reader != null) {
          try {
            reader.close();
          } catch (IOException closeErr) {
            closeErr.printStackTrace();
          }
        }

        info.endTime = System.currentTimeMillis();
        info.socketError = errorType.ordinal();
      }

      // An Ok ending is quiet. Any error ending closes the sockets from this thread and notifies
      // the listener, while running stays true.
      if (ErrorType.Ok != errorType) {
        logger.debug("TCPReceiveThread get exception, error:" + errorType);
        closeSockets();
        reportError(errorType, info);
      }

      logger.debug("TCPReceiveThread end");
    }

    @Override
    public void run() {
      read();
    }
  }
}
