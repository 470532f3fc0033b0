/*
 * Runs as a foreground Android service that streams a fixed block of bytes to each TCP client on
 * port 5050, so a client can time how long the transfer takes. onStartCommand opens the server
 * socket and calls startTestThread, whose accept loop hands each client to its own thread running
 * sendTestData. The serverSocket field is shared by all of these threads. Closing it through
 * closeTestServerSocket, which onDestroy and every error path call, ends the accept loop.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.obtazo.swiftlink.mirror.R;

import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class InternetSpeedTestService extends Service {
    private Logger logger = Logger.getLogger("InternetSpeedTestService");
    IBinder binder;

    /**
     * Sends 20 blocks of 1 MiB, 20,971,520 bytes in all, then closes the client. A failure here
     * closes only this client; the server socket keeps accepting others.
     */
    private void sendTestData(Socket client) {
        try {
            DataOutputStream outToClient = new DataOutputStream(client.getOutputStream());
            int currentPackage = 0;
            //单位为MB
            int total=20;
            while (currentPackage < total) {
                // Each pass builds a fresh buffer of 1048576 bytes, so each block sent carries the
                // same content.
                int bufferSize=1024*1024;
                byte[] buf = new byte[bufferSize];
                int index = 0;
                //1MB的固定数据
                while (index < buf.length) {
                    // The cast keeps the low 8 bits: index 200 gives -56 and index 256 gives 0.
                    // The block is therefore the pattern 0..255 repeated 4096 times.
                    buf[index] = (byte)index;
                    index++;
                }
                outToClient.write(buf, 0, index);
                // Flushing after each block pushes it onto the socket before the next buffer is
                // built.
                outToClient.flush();
                currentPackage++;
            }
            client.close();
            outToClient.close();
        } catch (Exception e) {
            // The client is closed on failure so a half-sent stream does not stay open. A failure
            // while closing is logged apart from the original error.
            try {
                client.close();
            } catch (Exception closeError) {
                logger.error("sendTestData" + closeError.toString());
            }
            logger.error("sendTestData" + e.toString());
        }
    }

    /**
     * This field is null until the first onStartCommand. It is read from the accept thread as well
     * as the main thread.
     */
    private ServerSocket serverSocket;
    public void closeTestServerSocket() {
        try {
            // The guard lets this run more than once, from onDestroy and from each error path,
            // without closing the socket twice.
            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
            }
        } catch (Exception e) {
            logger.error("closeTestServerSocket" + e.toString());
        }
    }

    /**
     * Accepts clients until the server socket is closed and serves each one on its own thread. The
     * one-second sleep admits at most about one new client per second. An accept failure closes
     * the server socket.
     */
    public void startTestThread() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Closing the socket from another thread makes the blocked accept throw. The
                    // catch then closes the socket, so this check fails and the loop ends.
                    while (!serverSocket.isClosed()) {
                        try {

                            // accept blocks until a client connects.
                            final Socket clientSocket = serverSocket.accept();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    sendTestData(clientSocket);
                                }
                            }).start();

                            Thread.sleep(1000);
                        } catch (Exception e) {
                            // Any failure here, including an interrupted sleep, stops the whole
                            // server rather than only this round.
                            closeTestServerSocket();
                            logger.error("startTestThread" + e.toString());
                        }
                    }
                }
            }).start();
        } catch (Exception e){
            closeTestServerSocket();
            logger.error("startTestThread" + e.toString());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = null;
        // From Android 8.0 a notification must name a channel, so the channel is created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//Android 8.0适配
            String channelId = "com.obtazo.swiftlink.mirror.tv.mirror";
            String channelDescription = "Channel Two";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(this).setChannelId(channelId);
        } else {
            builder = new NotificationCompat.Builder(this);
        }
        builder
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.app_name))
                .setWhen(java.lang.System.currentTimeMillis())
                .build();
        // Notification id 1 is the one the service runs in the foreground under.
        startForeground(1, builder.build());
    }

    @Override
    public void onDestroy() {
        closeTestServerSocket();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A new socket is opened only when none is open, so repeated start commands neither
            // rebind port 5050 nor start a second accept loop.
            if (serverSocket == null || serverSocket.isClosed()) {
                serverSocket = new ServerSocket(5050);
                startTestThread();
            }
        } catch (Exception e){
            // If binding fails, for example because the port is taken, the error is only logged.
            // The service keeps running without a server.
            closeTestServerSocket();
            logger.error("onStartCommand" + e.toString());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
