/*
 * Serves the device screen to web browsers as a stream of JPEG frames. startMirror starts the HTTP
 * server, a FrameSenderThread and the screen capture. onFrame queues each captured frame, and the
 * thread writes it as one multipart part to every response added through addClientConnection. The
 * client map is copied on each change under clientsLock and swapped through a volatile field, so
 * the thread reads a snapshot without locking. Network changes refresh the advertised address,
 * stopWithReason tears everything down once, and status and client changes go to the registered
 * MirrorStatusListeners.
 */
package com.obtazo.swiftlink.mirror.core;

import analytics.AnalyticsManager;
import app.util.NetworkMonitor;

import app.mirror.MirrorQuality;
import app.mirror.MirrorStatus;

import app.mirror.encode.ImageScreenCapture;
import app.mirror.encode.ScreenFrameListener;


import com.obtazo.swiftlink.mirror.entity.BrowserClientInfo;
import com.obtazo.swiftlink.mirror.entity.MirrorFrameData;
import com.obtazo.swiftlink.mirror.entity.ScreenCaptureInfo;
import com.obtazo.swiftlink.mirror.service.model.EventMirrorBegin;
import com.obtazo.swiftlink.mirror.service.model.EventMirrorDuration;
import com.obtazo.swiftlink.mirror.service.model.NeroMessage;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.koushikdutta.async.AsyncNetworkSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataSink;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class BrowserMirrorCore implements ScreenFrameListener, NetworkMonitor.ConnectivityListener, NetworkMonitor.ApStateListener {
   private Logger log = Logger.getLogger("BrowserMirrorCore");

   private BrowserMirrorServer httpServer;
   private ImageScreenCapture frameDispatcher;

   private MirrorService service;
   private DisplayMetrics displayMetrics;
   /**
    * Unbounded queue of JPEG buffers from onFrame to the sender thread, so put never waits for
    * space; frames are still taken when no client is connected, and are then simply dropped.
    */
   private LinkedBlockingQueue frameQueue = new LinkedBlockingQueue();
   private FrameSenderThread workerThread;
   private AtomicBoolean running = new AtomicBoolean(false);
   /**
    * Holds the latest status: Ok after start or a normal stop, otherwise the reason that ended or
    * disrupted mirroring, such as NoPermission or ClientNetworkDown.
    */
   private AtomicReference stopReason = new AtomicReference(MirrorStatus.Ok);
   private CopyOnWriteArraySet statusListeners = new CopyOnWriteArraySet();
   /**
    * Never changed in place: putClient, takeClient and clearClients build a new map and swap the
    * reference, so code that iterates it needs no lock.
    */
   private volatile LinkedHashMap clients = new LinkedHashMap();
   private final Object clientsLock = new Object();
   private AtomicReference mirrorQuality = new AtomicReference(MirrorQuality.Normal);
   /**
    * Host used in the stream URL; null when neither a hotspot nor a LAN connection is available.
    */
   private AtomicReference address = new AtomicReference<>(null);
   private NetworkMonitor networkManager = NetworkMonitor.getInstance();
   private long startTime = 0;

   BrowserMirrorCore(MirrorService mirrorService) {
      service = mirrorService;
      httpServer = new BrowserMirrorServer(mirrorService, this);
      frameDispatcher = new ImageScreenCapture();
   }

   private class FrameSenderThread extends Thread {
      @Override
      public void run() {
         log.debug("WorkThread started");

         // The loop ends when stopWithReason clears running and interrupts the blocking take; the
         // interrupt is only logged, and the running check then exits.
         while (running.get() && !isInterrupted()) {
            try {
               ByteBuffer jpegData = (ByteBuffer) frameQueue.take();

               // Iterates the map held at this moment, so clients added or removed meanwhile take
               // effect from the next frame.
               Iterator itClient = clients.values().iterator();
               while (itClient.hasNext()) {
                  DataSink client = ((AsyncHttpServerResponse) itClient.next());

                  try {
                     // The same buffer goes to every client, so its position is reset before each
                     // write; a 20000-byte frame gives Content-Length: 20000 for every client.
                     jpegData.rewind();
                     ByteBufferList body = new ByteBufferList();
                     // Each frame becomes one multipart part: the boundary line, the Content-Type
                     // and Content-Length headers, a blank line, the JPEG bytes and two CRLFs.
                     body.add(ByteBuffer.wrap(("--y5exa7CYPPqoASFONZJMz4Ky\r\n" + "Content-Type: image/jpeg\r\n" + "Content-Length: " + jpegData.remaining() + "\r\n" + "\r\n").getBytes()));
                     body.add(jpegData);
                     body.add(ByteBuffer.wrap("\r\n".getBytes()));
                     body.add(ByteBuffer.wrap("\r\n".getBytes()));
                     client.write(body);
                  } catch (Exception e) {
                     log.error("WorkThread : " + e.toString());
                  }
               }
            } catch (InterruptedException e) {
               log.error("WorkThread : " + e.toString());
            }
         }

         log.debug("WorkThread exit");
      }
   }

   private void notifyStatusListeners() {
      Iterator itListener = statusListeners.iterator();
      while (itListener.hasNext()) {
         ((MirrorStatusListener) itListener.next()).onMirrorStatusChanged(isMirroring(), getMirrorStatus(), buildStreamUrl());
      }
   }

   private void setClients(LinkedHashMap map) {
      clients = map;
   }

   private void stopWithReason(MirrorStatus reason) {
      // compareAndSet lets only the first of repeated or concurrent stop calls do the teardown;
      // later calls just log a warning.
      if (running.compareAndSet(true, false)) {
         log.debug("BrowserMirrorCore stop begin, Error:" + reason);
         running.set(false);
         stopReason.set(reason);

         // Capture is detached and stopped before the worker is interrupted, so no new frames are
         // queued; join then waits up to one second for the thread.
         frameDispatcher.removeListener(this);
         frameDispatcher.stop();

         try {
            workerThread.interrupt();
            workerThread.join(1000);
         } catch (InterruptedException e) {
            log.debug("BrowserMirrorCore stop begin, Error:" + e.toString());
         }

         httpServer.stop();

         // report the mirror duration
         EventMirrorDuration eventMirrorDuration = new EventMirrorDuration(startTime, System.currentTimeMillis(), "NO");
         AnalyticsManager.getInstance().sendEvent(eventMirrorDuration.toJson(),
                 NeroMessage.EVENT_MIRROR_DURATION);

         // Clients are ended after the server stops, and the network listeners added in
         // startMirror are removed before the final status notification.
         disconnectClients();

         networkManager.removeConnectivityListener(this);
         networkManager.removeApListener(this);

         notifyStatusListeners();
         log.debug("BrowserMirrorCore stop end");
      } else {
         log.warn("BrowserMirrorCore already stopped");
      }
   }

   private void addClient(AsyncHttpServerResponse socketClient) {

      log.info("addClient");
      InetSocketAddress remoteAddress = ((AsyncNetworkSocket) socketClient.getSocket()).getRemoteAddress();
      BrowserClientInfo clientInfo = new BrowserClientInfo();
      clientInfo.setIp(remoteAddress.getHostString());
      clientInfo.setPort(remoteAddress.getPort());

      putClient(clientInfo, socketClient);

      notifyClientsChanged();
      // The response is looked up by the clientInfo captured here. If disconnectClients already
      // emptied the map, takeClient returns null and the response is neither ended again nor
      // reported twice.
      socketClient.setClosedCallback(new CompletedCallback() {
         @Override
         public void onCompleted(Exception e) {
            AsyncHttpServerResponse deleteClient = takeClient(clientInfo);
            if (deleteClient != null) {
               deleteClient.end();
               notifyClientsChanged();
            }
         }
      });
   }

   private void putClient(BrowserClientInfo client, AsyncHttpServerResponse socket) {
      synchronized (clientsLock) {
         LinkedHashMap copy = new LinkedHashMap(getClients());
         copy.put(client, socket);
         setClients(copy);
      }
   }

   private void clearClients() {
      synchronized (clientsLock) {
         setClients(new LinkedHashMap());
      }
   }

   /**
    * The map is replaced by an empty one and the clients it held are then closed. The listeners
    * hear about it once.
    */
   private void disconnectClients() {
      LinkedHashMap old;
      synchronized (clientsLock) {
         old = getClients();
         clearClients();
      }
      // An empty old map leads to no listener call at all.
      if (!old.isEmpty()) {

         Iterator itClient = old.values().iterator();
         while (itClient.hasNext()) {
            ((AsyncHttpServerResponse) itClient.next()).end();
         }

         notifyClientsChanged();
      }
   }

   void rotateMirror(Context context) {
      log.info("rotateMirror");
      if (running.get()) {
         // Recomputes the capture size from the stored display metrics and the current quality
         // percentage, then restarts capture; when not running, nothing happens.
         ScreenCaptureInfo screenCaptureInfo = ScreenCaptureInfo.getScreenCaptureInfo(service, displayMetrics, getMirrorQuality().getPercent(), null);
         frameDispatcher.changeSize(screenCaptureInfo);
         log.debug("put ScreenInfo to requestMap \n" + frameDispatcher.getCaptureInfo().toString());
         frameDispatcher.start();
      }
   }

   void setDisplayMetrics(DisplayMetrics metrics) {
      displayMetrics = metrics;
   }

   void onNoPermission() {
      // Records the reason without changing running, so listeners can see NoPermission together
      // with the current mirroring flag.
      stopReason.set(MirrorStatus.NoPermission);
      notifyStatusListeners();
   }

   private String buildStreamUrl() {
      if (isMirroring() && !TextUtils.isEmpty((String) address.get())) {
         return "http://" + (String) address.get() + ":" + getPort();
      }

      return null;
   }

   @Override
   public void onFrame(MirrorFrameData frame) {
      // Frames that arrive after a stop are dropped rather than queued.
      if (running.get()) {
         try {
            frameQueue.put(frame.getData());
         } catch (InterruptedException e) {
            log.error("onFrameAvailable : " + e.toString());
         }
      }
   }

   @Override
   public void onError(MirrorStatus reason) {
      if (running.get()) {
         stopWithReason(reason);
      }
   }

   private LinkedHashMap getClients() {
      return clients;
   }

   private MirrorQuality getMirrorQuality() {
      return (MirrorQuality) mirrorQuality.get();
   }

   private int getPort() {
      return httpServer.getPort();
   }

   private AsyncHttpServerResponse takeClient(BrowserClientInfo client) {
      synchronized (clientsLock) {
         LinkedHashMap copy = new LinkedHashMap(getClients());
         AsyncHttpServerResponse removed = (AsyncHttpServerResponse) copy.remove(client);
         setClients(copy);
         return removed;
      }
   }

   private void notifyClientsChanged() {
      Iterator itListener = statusListeners.iterator();
      while (itListener.hasNext()) {
         ((MirrorStatusListener) itListener.next()).onClientListChanged(getClientList());
      }
   }

   @Override
   public void onApChanged(boolean enabled, String ssid, String ip) {
      refreshAddress();
   }

   @Override
   public void onConnectivityChanged(boolean isConnected, int networkType, String ssid, String ip) {
      refreshAddress();
   }

   private void refreshAddress() {
      // The hotspot address takes priority over LAN. With neither, clients are dropped and the
      // status becomes ClientNetworkDown, but running stays true and capture keeps going.
      if (networkManager.isApEnabled()) {
         address.set(networkManager.getApIp());
         Log.d("getAddress:", "getApIp" + networkManager.getConnectedIp());
      } else if (networkManager.isLanConnected()) {
         Log.d("getAddress:", "isLAN" + networkManager.getConnectedIp());
         address.set(networkManager.getConnectedIp());
      } else {
         Log.d("getAddress:", "null" + networkManager.getConnectedIp());
         address.set(null);
         stopReason.set(MirrorStatus.ClientNetworkDown);
         disconnectClients();
      }
      notifyStatusListeners();
   }

   List getClientList() {
      // Returns a new list of the keys, so callers never hold the live map.
      return new ArrayList<>(getClients().keySet());
   }

   int getClientCount() {
      return getClients().size();
   }

   MirrorStatus getMirrorStatus() {
      return (MirrorStatus) stopReason.get();
   }

   boolean isMirroring() {
      return running.get();
   }

   boolean startMirror(MediaProjection mediaProjection) {
      if (!running.get()) {
         // Returns false when the projection is null or the server fails to start. running is set
         // before the worker starts because its loop exits as soon as running is false.
         if (mediaProjection != null && httpServer.start()) {
            running.set(true);
            stopReason.set(MirrorStatus.Ok);
            workerThread = new FrameSenderThread();
            workerThread.start();

            frameDispatcher.addListener(this);

            ScreenCaptureInfo screenCaptureInfo = ScreenCaptureInfo.getScreenCaptureInfo(service, displayMetrics, getMirrorQuality().getPercent(), null);
            frameDispatcher.setup(mediaProjection, screenCaptureInfo);
            frameDispatcher.start();
            log.debug("BrowserMirrorCore start successfully");

            networkManager.addConnectivityListener(this, false);
            networkManager.addApListener(this, true);
            // Start time for the duration event that stopWithReason sends.
            startTime = System.currentTimeMillis();

            notifyStatusListeners();

            // report the mirror start
            EventMirrorBegin eventMirrorBegin = new EventMirrorBegin("NO");
            AnalyticsManager.getInstance().sendEvent(eventMirrorBegin.toJson(),
                    NeroMessage.EVENT_MIRROR_BEGIN);
            return true;

         }
      } else {
         log.warn("BrowserMirrorCore already started");
      }

      return false;
   }

   void stopMirror() {
      stopWithReason(MirrorStatus.Ok);
   }

   void addClientConnection(AsyncHttpServerResponse socketClient) {
      addClient(socketClient);
   }

   void registerStatusListener(MirrorStatusListener listener) {
      if (listener != null) {
         log.debug("register Mirror Status Listener start");
         // A new listener at once receives the current status, quality and client list;
         // registering the same listener again has no effect.
         if (!statusListeners.contains(listener)) {
            statusListeners.add(listener);
            listener.onMirrorStatusChanged(isMirroring(), getMirrorStatus(), buildStreamUrl());
            listener.onMirrorStateChanged(getMirrorQuality());
            listener.onClientListChanged(getClientList());
         }
         log.debug("register Mirror Status Listener end");
      }
   }

   void unregisterStatusListener(MirrorStatusListener listener) {
      if (listener != null) {
         log.debug("unregister Mirror Status Listener start");
         statusListeners.remove(listener);
         log.debug("unregister Mirror Status Listener end");
      }
   }

   public interface MirrorStatusListener {
      void onMirrorStatusChanged(boolean mirroring, MirrorStatus status, String streamUrl);

      void onMirrorStateChanged(MirrorQuality mirrorState);

      void onClientListChanged(List clientList);
   }
}
