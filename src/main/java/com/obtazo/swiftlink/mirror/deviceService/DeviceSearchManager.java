/*
 * Keeps one process-wide link to DeviceSearchService by starting and binding it through a stored
 * application context. The bound service arrives later in the ServiceConnection callback, which
 * fills the shared volatile service field and clears the connecting flag. connect() only issues
 * the request, so getServiceOnly and getServiceOrReconnect can still return null right after
 * triggering it, while getServiceAsync hands the service over once it is set. disconnect() unbinds
 * and stops the service only while a service reference is held.
 */
package com.obtazo.swiftlink.mirror.deviceService;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.obtazo.swiftlink.mirror.MirrorApplication;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class DeviceSearchManager {
    /**
     * Volatile so the double-checked locking in getInstance never publishes a partly built
     * instance to another thread.
     */
    private volatile static DeviceSearchManager INSTANCE = null;
    private static Logger logger = Logger.getLogger("DeviceSearchManager");
    /**
     * Volatile because it is written by the binder callback and read from other threads, including
     * the waiting thread in getServiceAsync.
     */
    private volatile DeviceSearchService service;
    /**
     * Static and shared by all calls; set by setContext, or filled from MirrorApplication on the
     * first connect() if still null.
     */
    private static Context appContext;
    private Intent deviceSearch = null;

    /**
     * True from the bind request until a connection callback or a failed connect, so repeated
     * connect() calls do not bind twice.
     */
    private AtomicBoolean connecting = new AtomicBoolean(false);
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            logger.debug( "DeviceSearchService onServiceConnected");
            connecting.set(false);

            // The cast requires the bound service to return its in-process LocalBinder from
            // onBind.
            DeviceSearchService.LocalBinder binder = (DeviceSearchService.LocalBinder) iservice;
            service = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            logger.debug( "DeviceSearchService onServiceDisconnected");
            connecting.set(false);
            service = null;
        }
    };

    private DeviceSearchManager() {
    }

    public static DeviceSearchManager getInstance() {
        if (INSTANCE == null) {
            synchronized (DeviceSearchManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new DeviceSearchManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Compares class names among at most 100 running services, independent of whether this manager
     * is bound.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(100)) {
            if (runningServiceInfo.service.getClassName().equals(DeviceSearchService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    public interface ServiceCallback {
        void onServiceReady(DeviceSearchService service);
    }

    /**
     * The callback runs on the newly started thread, not the caller's, and only after the service
     * field becomes non-null.
     */
    public void getServiceAsync(ServiceCallback callback) {
        // 启动异步线程来等待service初始化完成
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (service == null) {
                }
                callback.onServiceReady(service);
            }
        }).start();
    }

    public void connect() {
        logger.info("connect DeviceSearchService  IsConnecting:" + connecting.get());

        try {
            // Skipped when a service is already held or a bind is still pending.
            if (service == null && !connecting.get()) {
                connecting.set(true);
                if (appContext == null) {
                    appContext = MirrorApplication.getInstance().getApplicationContext();
                }

                // Create intent used to bind to service
                deviceSearch = new Intent(appContext, DeviceSearchService.class);
                // Start service
                appContext.startService(deviceSearch);
                // Bind to service
                appContext.bindService(deviceSearch, connection, Context.BIND_AUTO_CREATE);
                logger.info("connect DeviceSearchService finish");
            }
        } catch (Exception e) {
            logger.error("connectService" + e.toString());
            // Reset so a later connect() can retry after a failed start or bind.
            connecting.set(false);
        }
    }

    public void disconnect() {
        logger.info("disconnect DeviceSearchService");

        // Does nothing if a bind is still pending and no service has arrived yet.
        if (service != null) {
            // Cleared here because onServiceDisconnected is not called for an unbind the app
            // requests itself.
            service = null;
            connecting.set(false);
            try {
                appContext.unbindService(connection);
            } catch (Exception e) {
                logger.error("disconnectService: " + e.toString());
            }

            try {
                appContext.stopService(new Intent(appContext, DeviceSearchService.class));
            } catch (Exception e) {
                logger.error("disconnectService: " + e.toString());
            }
        }
    }

    public DeviceSearchService getServiceOnly() {
        logger.info("mDeviceSearchService getDeviceSearchServiceOnly");
        // Reads the volatile field once, so the null check and the returned value refer to the
        // same reference.
        DeviceSearchService current = service;
        return current == null ? this.getServiceOrReconnect() : current;
    }

    public DeviceSearchService getServiceOrReconnect() {
        // connect() returns before binding finishes, so the first call usually still returns null.
        if (service == null) {
            connect();
            logger.error("mDeviceSearchService is null and start reconnect ");
        }
        logger.info("mDeviceSearchService : " + service);
        return service;
    }

    public void setContext(Context context) {
        appContext = context;
    }
}
