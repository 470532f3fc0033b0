/*
 * Keeps three id-ordered maps: unsent responses, unsent requests, and sent requests still waiting
 * for a reply. The send thread drains the first two through peekNext and removeNext, which prefer
 * responses over requests. removeNext moves a sent request that expects a reply into the waiting
 * map, and removeMatching later removes it when a received body matches it. One timeout task,
 * posted on a Handler and guarded by cleanupScheduled, fails every entry older than timeoutMs and
 * reposts itself for the oldest one still alive. Each package-level method and the timeout task
 * synchronize on the repository.
 */
package app.audio;

import android.os.Handler;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

import app.mirror.PackageHandler;
import com.obtazo.swiftlink.mirror.tv.socket.SocketError;

/**
 * Queues outgoing items and tracks sent requests awaiting a reply. Each entry is Pair(enqueue
 * time, PackageHandler) under an id from nextId, and an id sits in one map at a time, so ascending
 * keys follow enqueue order.
 */
class RequestRepository {
  /**
   * Age at which any entry times out, and also the first delay of the cleanup task.
   */
  private final int timeoutMs = 10 * 1000;
  /**
   * Timeout onError callbacks run on this pool, so they run after the repository lock is released
   * and off the handler thread.
   */
  private final Executor callbackExecutor = Executors
      .newFixedThreadPool(Runtime.getRuntime().availableProcessors());
  private final Logger logger = Logger.getLogger("RequestRepository");
  /**
   * Shared by both add methods so responses and requests get one increasing key sequence; clearAll
   * resets it to 0.
   */
  private int nextId = 0;
  /**
   * Unsent requests, keyed by id, each value a Pair of enqueue time and handler.
   */
  private final TreeMap requestMap;
  /**
   * Sent requests that expect a reply, kept under their original id and enqueue time.
   */
  private final TreeMap targetRequestMap;
  /**
   * Unsent responses; peekNext serves these before any request.
   */
  private final TreeMap responseMap;
  /**
   * Entry handed out by the latest peekNext and consumed by removeNext; null means there is
   * nothing to remove.
   */
  private Map.Entry pendingEntry;
  private final Handler handler;
  /**
   * True while a timeout task is posted or running, so at most one is queued on the handler.
   */
  private AtomicBoolean cleanupScheduled;
  private Runnable timeoutTask;
  /**
   * Disconnected whenever a sent request times out waiting for its reply.
   */
  private SocketCore socketCore;

  RequestRepository(SocketCore core) {
    this.requestMap = new TreeMap();
    this.targetRequestMap = new TreeMap();
    this.responseMap = new TreeMap();
    // A Handler built with no argument binds to the Looper of the constructing thread, so the
    // timeout task runs there and the constructor must run on a thread that has a Looper.
    this.handler = new Handler();
    this.cleanupScheduled = new AtomicBoolean(false);
    this.timeoutTask = new Runnable() {

      @Override
      public void run() {
        // Holding the lock keeps adds, sends and matches from changing the maps during the scan.
        synchronized (RequestRepository.this) {
          long now = System.currentTimeMillis();
          ArrayList<Integer> timeoutKeys = new ArrayList<Integer>();
          // Each id lives in one map only, so the union loses nothing and lists every entry in
          // ascending id order.
          TreeMap mergeMap = new TreeMap();
          mergeMap.putAll(targetRequestMap);
          mergeMap.putAll(requestMap);
          mergeMap.putAll(responseMap);

          // 取第一个key，如果没过期，按时间计算下一次执行的timeoutTask；
          long nextDelayTime = 0;
          if (!mergeMap.isEmpty()) {
            Iterator<Integer> iterator = mergeMap.keySet().iterator();
            while (iterator.hasNext()) {
              Integer keyId = iterator.next();
              Pair entry = (Pair) mergeMap.get(keyId);
              // Because ids follow enqueue order, the scan stops at the first unexpired entry.
              // Example: enqueued at 1000, now 8000, age 7000 below 10000, so the next run comes
              // after 1000 + 10000 - 8000 = 3000 ms.
              if (now - (long) entry.first >= timeoutMs) {
                timeoutKeys.add(keyId);
              } else {
                nextDelayTime = (long) entry.first + timeoutMs - now;
                break;
              }
            }
          }

          if (!timeoutKeys.isEmpty()) {
            for (Integer keyId : timeoutKeys) {
              int id = keyId.intValue();
              PackageHandler resultCore;
              ErrorType errorType;
              // Unsent items time out as SelfNetworkDown. Sent requests still waiting for a reply
              // time out as TargetNetworkDown and also disconnect socketCore.
              if (responseMap.containsKey(id)) {
                resultCore = (PackageHandler) ((Pair) responseMap.remove(id)).second;
                errorType = ErrorType.SelfNetworkDown;
                logger.error("mResponseMap timeout SelfNetworkDown:");
              } else if (requestMap.containsKey(id)) {
                resultCore = (PackageHandler) ((Pair) requestMap.remove(id)).second;
                errorType = ErrorType.SelfNetworkDown;
                logger.error("mRequestMap timeout SelfNetworkDown:");
              } else {
                resultCore = (PackageHandler) ((Pair) targetRequestMap.remove(id)).second;
                errorType = ErrorType.TargetNetworkDown;
              }

              // Only handlers that expect a reply are told of the timeout; other timed-out entries
              // are just dropped.
              if (resultCore != null) {
                if (resultCore.expectsReply()) {
                  PackageHandler finalResultCore = resultCore;
                  ErrorType finalErrorType = errorType;
                  callbackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                      // The ErrorType is turned into a SocketError by constant name, so
                      // SocketError needs matching SelfNetworkDown and TargetNetworkDown constants
                      // or valueOf throws.
                      finalResultCore.onError(SocketError.valueOf(finalErrorType.name()));
                    }
                  });
                }

                // Called once per timed-out waiting request, while the lock is still held.
                if (ErrorType.TargetNetworkDown == errorType) {
                  socketCore.disconnect();
                }
              }
            }
          }

          // When nothing unexpired is left, the flag is cleared so the next add posts a fresh
          // task. This cannot race an add, because both run under the same lock.
          if (nextDelayTime > 0) {
            handler.postDelayed(timeoutTask, nextDelayTime);
          } else {
            cleanupScheduled.set(false);
          }

        }
      }
    };
    this.socketCore = core;
  }

  /**
   * The first run waits the full timeout; this is enough because the flag is only false after a
   * scan left no live entries, so the new entry is the oldest.
   */
  private void scheduleCleanup() {
    if (!cleanupScheduled.getAndSet(true)) {
      handler.postDelayed(timeoutTask, timeoutMs);
    }
  }

  /**
   * The new id is larger than all current keys, so the request queues behind earlier ones.
   */
  void addRequest(PackageHandler request) {
    synchronized (this) {
      requestMap.put(nextId++, new Pair(System.currentTimeMillis(), request));
      scheduleCleanup();
    }
  }

  /**
   * Responses draw from the same counter as requests, which keeps the merged timeout scan in
   * enqueue order.
   */
  void addResponse(PackageHandler response) {
    synchronized (this) {
      responseMap.put(nextId++, new Pair(System.currentTimeMillis(), response));
      scheduleCleanup();
    }
  }

  /**
   * Unlike timeouts, onError runs here synchronously on the caller thread while the lock is held.
   * A posted timeout task is not cancelled; it later finds the maps empty and clears its flag.
   */
  void clearAll() {
    synchronized (this) {
      // Unsent responses are dropped without any callback.
      if (!responseMap.isEmpty()) {
        responseMap.clear();
      }

      // Unsent requests fail as SelfNetworkDown; sent ones still waiting fail as TargetNetworkDown
      // below.
      if (!requestMap.isEmpty()) {
        Iterator<Pair> iterator = requestMap.values().iterator();
        while (iterator.hasNext()) {
          Pair pair = iterator.next();
          if (((PackageHandler) pair.second).expectsReply()) {
            ((PackageHandler) pair.second).onError(SocketError.SelfNetworkDown);
          }
        }
        requestMap.clear();
      }
      if (!targetRequestMap.isEmpty()) {
        Iterator<Pair> iterator = targetRequestMap.values().iterator();
        while (iterator.hasNext()) {
          Pair pair = iterator.next();
          if (((PackageHandler) pair.second).expectsReply()) {
            ((PackageHandler) pair.second).onError(SocketError.TargetNetworkDown);
          }
        }
        targetRequestMap.clear();
      }
      pendingEntry = null;
      nextId = 0;
    }
  }

  /**
   * Searches only sent requests, oldest id first, and removes and returns the first handler whose
   * matchesId accepts the body; returns null when none matches.
   */
  PackageHandler removeMatching(byte[] body) {
    synchronized (this) {
      if (!targetRequestMap.isEmpty()) {
        Iterator<Integer> iterator = targetRequestMap.keySet().iterator();
        while (iterator.hasNext()) {
          Integer key = iterator.next();
          PackageHandler candidate = (PackageHandler) ((Pair) targetRequestMap.get(key)).second;
          if (candidate.matchesId(body)) {
            return (PackageHandler) ((Pair) targetRequestMap.remove(key)).second;
          }
        }
      }
      return null;
    }
  }

  /**
   * Returns the next handler to send without removing it; a later call replaces the remembered
   * entry.
   */
  PackageHandler peekNext() {
    synchronized (this) {
      pendingEntry = null;
      if (!responseMap.isEmpty()) {
        pendingEntry = responseMap.firstEntry();
      } else if (!requestMap.isEmpty()) {
        pendingEntry = requestMap.firstEntry();
      }
      if (pendingEntry == null) {
        return null;
      } else {
        return (PackageHandler) ((Pair) pendingEntry.getValue()).second;
      }
    }
  }

  /**
   * Counts unsent work only; requests waiting for a reply are not included.
   */
  boolean hasPending() {
    synchronized (this) {
      return responseMap.size() > 0 || requestMap.size() > 0;
    }
  }

  /**
   * Removes the peeked entry only if it is still first in its map; if a timeout or clearAll
   * removed it after peekNext, nothing is removed. A response added after a request was peeked
   * does not match, so the request branch still handles it.
   */
  void removeNext() {
    synchronized (this) {
      if (pendingEntry != null) {
        if (!responseMap.isEmpty() && ((Pair) responseMap.firstEntry().getValue())
            .equals(pendingEntry.getValue())) {
          responseMap.remove(pendingEntry.getKey());
        } else if (!requestMap.isEmpty() && ((Pair) requestMap.firstEntry().getValue())
            .equals(pendingEntry.getValue())) {
          requestMap.remove(pendingEntry.getKey());
          // The request keeps its enqueue time, so its reply timeout counts from enqueue, not from
          // the send. Example: enqueued at 0 and sent at 4000, it fails as TargetNetworkDown at
          // 10000.
          if (((PackageHandler) ((Pair) pendingEntry.getValue()).second).expectsReply()) {
            targetRequestMap
                .put((Integer) pendingEntry.getKey(), (Pair) pendingEntry.getValue());
          }
        }
        pendingEntry = null;
      }
    }
  }
}
