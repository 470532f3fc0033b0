/*
 * Runs one TCP connection on top of a SocketThread. Incoming frames are unwrapped by MessageFrame,
 * parsed as a PackageEntity and passed to the PackageListener. Outgoing traffic comes from a
 * SendThread that drains the shared RequestRepository and sleeps on a semaphore until releaseSend
 * or sixty seconds pass. A failed write stops the socket thread and reports TargetNetworkDown to
 * the error listener. start and stop act only once each, through the running flag.
 */
package app.audio;

import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.service.model.TVReceiverInfo;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import java.io.BufferedInputStream;
import java.net.Socket;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

import app.mirror.PackageHandler;
import app.mirror.PackageListener;

public class SocketHandler implements SocketThread.PacketListener {
  // tcp
  private SocketThread socketThread;
  /**
   * Shared with the code that queues work; only SendThread reads from it here.
   */
  private RequestRepository requestRepository;
  private PackageListener listener;
  private Logger logger = Logger.getLogger("SocketHandler");
  private AtomicBoolean running = new AtomicBoolean(false);
  private SendThread sendThread;

  // resource
  private Semaphore sendSignal = new Semaphore(0);
  /**
   * Kept here as well as given to the socket thread, because SendThread reports its own send
   * failures.
   */
  private SocketThread.ErrorListener errorListener;

  /**
   * The socket thread is created but not started. setErrorListener must come before start so that
   * a creation failure, which SocketThread reports in start, reaches the listener.
   */
  SocketHandler(Socket socket, BufferedInputStream inputStream, RequestRepository requestRepository,
      String threadName) {
    this.requestRepository = requestRepository;
    this.socketThread = new SocketThread(socket, inputStream, threadName);
    this.socketThread.setPacketListener(this);
  }

  @Override
  public void onPackage(byte[] buffer, int dataLen, boolean tcp) {
    // Frames without a body are dropped. Protobuf parse errors are printed and the packet is
    // skipped, and with no listener set nothing is parsed.
    MessageFrame frame = MessageFrame.parse(buffer);
    if (frame.getBody() == null) {
      return;
    }
    if (listener != null) {
      try {
        PackageProto.PackageEntity packageEntity = PackageProto.PackageEntity
            .parseFrom(frame.getBody());
        listener.onPackage(packageEntity, tcp);
      } catch (InvalidProtocolBufferException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * When TCP disconnect, this will return false
   */
  public boolean isConnected() {
    return socketThread != null && socketThread.isConnected();
  }

  private boolean sendPacket(GeneratedMessageV3 message) {
    // The frame is written synchronously on the calling thread; false means the socket was closed
    // or the write threw.
    MessageFrame frame = MessageFrame.create(null, (byte) 0, message.toByteArray());
    return socketThread.sendBytes(frame.toBytes());
  }

  void releaseSend() {
    // Semaphore permits accumulate, so a release made before SendThread waits makes its next wait
    // return at once.
    sendSignal.release();
  }

  private void waitForSignal(long timeoutMillis) {
    try {
      // The tryAcquire result is ignored, so a timeout just sends the loop back to peekNext. An
      // interrupt from stop ends the wait, and the loop then sees running is false.
      if (timeoutMillis > 0L) {
        sendSignal.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS);
      } else {
        sendSignal.acquire();
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

  }

  void setListener(PackageListener listener) {
    this.listener = listener;
  }

  void setErrorListener(SocketThread.ErrorListener errorListener) {
    this.errorListener = errorListener;
    socketThread.setErrorListener(errorListener);
  }

  /**
   * The receive thread starts before the send thread; a second call while running does nothing.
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
   * The flag is passed on only for logging. stop must not be called from SendThread itself,
   * because join would then wait on the current thread forever.
   */
  void stop(boolean isStopBeforeCreate) {
    if (running.get()) {
      logger.debug("stop begin");
      running.set(false);

      socketThread.stop(isStopBeforeCreate);

      if (sendThread.isAlive()) {
        logger.debug("join send thread begin");
        // The interrupt wakes SendThread if it is blocked in the semaphore wait.
        sendThread.interrupt();
        try {
          sendThread.join();
        } catch (Exception e) {
          logger.debug("join InterruptedException:" + e.toString());
        }
        logger.debug("join send thread end");
      }

      logger.debug("stop end");
    }
  }

  private class SendThread extends Thread {
    @Override
    public void run() {
      TVReceiverInfo info = new TVReceiverInfo();
      info.fromThread = "SendThread";
      info.startTime = System.currentTimeMillis();
      logger.debug("SendThread start");
      while (running.get()) {
        // Each pass sends at most one item. It waits only when the queue is empty, so queued items
        // go out back to back.
        PackageHandler handleResult = requestRepository.peekNext();
        if (handleResult == null) {
          waitForSignal(60L * 1000);
        } else if (sendPacket(handleResult.getMessage())) {
          // Removal happens only after a successful write, so the item is not lost between
          // peekNext and the send.
          requestRepository.removeNext();
          if (!requestRepository.hasPending()) {
            waitForSignal(60L * 1000);
          }
        } else {
          // The unsent item stays in the repository, where a timeout or clearAll later fails it,
          // and this loop ends for good.
          ErrorType errorType = ErrorType.TargetNetworkDown;
          info.socketError = errorType.ordinal();
          info.comment = "failed to sendPackage";
          info.endTime = System.currentTimeMillis();
          socketThread.stop(false);
          if (errorListener != null) {
            errorListener.onError(errorType, info);
          }
          break;
        }
      }
      logger.debug("SendThread end");
    }
  }
}
