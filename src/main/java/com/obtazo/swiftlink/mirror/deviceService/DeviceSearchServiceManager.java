/*
 * Keeps one process-wide handle to DeviceSearchService: connect() starts the service and binds to
 * it with the application context, and the ServiceConnection callbacks store the bound instance,
 * or clear it, and post the same value to a LiveData. The atomic connecting flag stays true from
 * the start of a bind until a callback, a failed connect() or disconnect() resets it, so repeated
 * connect() calls issue at most one pending bind. serviceIntent is set by a successful connect()
 * and nulled by disconnect() or a failed connect(), and the polling thread in whenServiceReady
 * uses it to know whether a bind is still worth waiting for. Because binding is asynchronous,
 * getService() can return null right after it triggers a connect.
 */
package com.obtazo.swiftlink.mirror.deviceService;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.lifecycle.MutableLiveData;

import com.obtazo.swiftlink.mirror.MirrorApplication;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class DeviceSearchServiceManager {
    /**
     * Volatile so the double-checked locking in getInstance() cannot publish a partly built
     * instance to another thread.
     */
    private volatile static DeviceSearchServiceManager instance = null;
    /**
     * Static and shared by every caller; when setAppContext() was never called, connect() fills it
     * from MirrorApplication before first use.
     */
    private static Context appContext;
    /**
     * Prevents a second bindService while one is already pending; reset to false by both
     * callbacks, by a failed connect() and by disconnect().
     */
    private AtomicBoolean connecting = new AtomicBoolean(false);
    private static Logger logger = Logger.getLogger("DeviceSearchServiceManager");

    private DeviceSearchServiceManager() {
    }


    private volatile DeviceSearchService deviceSearchService;
    /**
     * Non-null means a connect() got past startService and bindService without throwing;
     * whenServiceReady's thread stops waiting as soon as this is null.
     */
    private volatile Intent serviceIntent = null;
    /**
     * Receives the bound service on connect and null on disconnect via postValue, which can be
     * called from any thread.
     */
    private MutableLiveData serviceLiveData = new MutableLiveData();

    public static DeviceSearchServiceManager getInstance() {
        if (instance == null) {
            synchronized (DeviceSearchServiceManager.class) {
                if (instance == null) {
                    instance = new DeviceSearchServiceManager();
                }
            }
        }
        return instance;
    }



    /**
     * A single shared connection object is required, because unbindService must be handed the same
     * ServiceConnection that bindService was given.
     */
    private ServiceConnection serviceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder rawBinder)
                {
                    logger.debug("DeviceSearchService onServiceConnected");
                    connecting.set(false);
                    // The cast works only when the binder is DeviceSearchService.LocalBinder, i.e.
                    // the service runs in this process and returns that binder.
                    DeviceSearchServiceManager.this.deviceSearchService = ((DeviceSearchService.LocalBinder) rawBinder).getService();
                    serviceLiveData.postValue(deviceSearchService);
                }

                @Override
                public void onServiceDisconnected(ComponentName classname) {
                    logger.debug("DeviceSearchService onServiceDisconnected");
                    connecting.set(false);
                    // Clearing the cached instance makes the next getService() or
                    // getServiceOrConnect() call run connect() again.
                    DeviceSearchServiceManager.this.deviceSearchService = null;
                    DeviceSearchServiceManager.this.serviceLiveData.postValue(null);
                }
            };



    public void connect()
    {
        logger.info("connect DeviceSearchService  IsConnecting:" + connecting.get());
        try
        {
            // Binds only when there is neither a bound service nor a pending bind; otherwise the
            // call is a no-op apart from the log line.
            if (deviceSearchService == null && !connecting.get())
            {
                connecting.set(true);
                if(appContext==null)
                {
                    appContext =  MirrorApplication.getInstance().getApplicationContext();
                }
                serviceIntent = new Intent(appContext, DeviceSearchService.class);
                // A started service keeps running until stopService, instead of being destroyed
                // when the last client unbinds, so disconnect() has to stop it explicitly.
                appContext.startService(serviceIntent);
                // BIND_AUTO_CREATE creates the service if needed; the binder arrives later in
                // onServiceConnected, not during this call.
                appContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                logger.info("connect DeviceSearchService finish");
            }

        }
        catch (Exception e)
        {
            logger.error("connectService" + e.toString());
            // Resetting both lets a later connect() try again and makes any whenServiceReady
            // thread return instead of polling forever.
            connecting.set(false);
            serviceIntent = null;
        }
    }


    public void disconnect()
    {
        logger.info("disconnect DeviceSearchService");
        // Acts once the binder has arrived or while the bind is still pending.
        if (deviceSearchService != null || connecting.get())
        {
            deviceSearchService = null;
            connecting.set(false);
            serviceIntent = null;
            try
            {
                // Each call sits in its own try so a failed unbind, for example when nothing is
                // registered, still lets stopService run.
                appContext.unbindService(serviceConnection);
            }
            catch (Exception e)
            {
                logger.error("disconnectService: " + e.toString());
            }
            try
            {
                appContext.stopService(new Intent(appContext, DeviceSearchService.class));
            }
            catch (Exception e)
            {
                logger.error("disconnectService: " + e.toString());
            }
        }
    }


    public DeviceSearchService getService()
    {
        logger.info("mDeviceSearchService getDeviceSearchServiceOnly");
        // When nothing is bound this starts a connect and, since the bind is asynchronous,
        // normally still returns null.
        return  deviceSearchService == null? getServiceOrConnect() : deviceSearchService;
    }


    public DeviceSearchService getServiceOrConnect()
    {
        // Callers that need a non-null result should use whenServiceReady or observe the LiveData
        // rather than rely on this return value.
        if (deviceSearchService == null) {
            connect();
            logger.error("mDeviceSearchService is null and start reconnect ");
        }
        logger.info("mDeviceSearchService : "+ deviceSearchService);
        return deviceSearchService;
    }


    /**
     * Writes the static field, so it replaces the context for every caller of the singleton.
     */
    public void setAppContext(Context appContext) {
        DeviceSearchServiceManager.appContext = appContext;
    }

    // Starts the binding if the service isn't bound yet, then waits on a background thread until
    // it is bound and hands it to the callback.
    public void whenServiceReady(ServiceReadyCallback callback)
    {
        connect();
        // A new thread per call; several waiting callers each poll on their own thread.
        Thread getServiceThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls every 10 ms. This thread ends once the service is bound, the bind is
                // dropped by disconnect() or a failed connect(), or the thread is interrupted.
                DeviceSearchService service;
                while ((service = deviceSearchService)==null)
                {
                    if (serviceIntent == null)
                    {
                        return;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                // The callback runs on this background thread, not on the main thread.
                callback.onServiceReady(service);
            }
        });
        getServiceThread.start();
    }

    /**
     * Handed the bound service once whenServiceReady's polling sees it.
     */
    public interface ServiceReadyCallback{
        public void onServiceReady(DeviceSearchService searchService);
    }


}
