/*
 * Process-wide singleton that binds to MirrorService, fronts it for the rest of the app, and keeps
 * mirror settings in a private preferences file. init must run first, because it supplies the
 * Context used for binding and creates the preferences helper. connectService starts and binds the
 * service; the ServiceConnection callbacks store or clear the service reference and notify every
 * connect listener. Most other methods forward to the bound service and quietly do nothing, or
 * return a neutral default, while it is unbound. Codec and UDP choices combine target
 * capabilities, stored preferences and in-memory overrides.
 */
package com.obtazo.swiftlink.mirror.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.annotation.RequiresApi;

import com.obtazo.swiftlink.mirror.entity.CodecCapabilities;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.util.SharedPrefsHelper;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class MirrorManager {
    private final static int MIRROR_DEFAULT_FRAMERATE = 24;
    private Context context;
    /**
     * Each listener is told the bound state on every connect and disconnect; addConnectListener
     * keeps out duplicates.
     */
    private ArrayList<MirrorConnectListener> connectListeners = new ArrayList<>();
    /**
     * Set while a bind is in flight so a second connectService call does not bind again; cleared
     * on connect, disconnect or a failed attempt.
     */
    private AtomicBoolean connecting = new AtomicBoolean(false);
    private Logger logger = Logger.getLogger("MirrorManager");
    /**
     * Null while unbound; set only in onServiceConnected and cleared on disconnect.
     */
    private MirrorService mirrorService;
    private SharedPrefsHelper prefs;
    private boolean codecOverride = false;
    private boolean udpOverride = false;
    private boolean udpDisabled = false;
    private String targetIp = "";
    private String deviceName = "";
    private boolean captureStarted = false;
    private boolean restartPending = false;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile MirrorManager instance;

    private MirrorManager() {
    }

    public static MirrorManager getInstance() {
        if (instance == null) {
            synchronized (MirrorManager.class) {
                // Second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (instance == null) {
                    instance = new MirrorManager();
                }
            }
        }
        return instance;
    }


    public interface MirrorConnectListener {
        void onConnectStatusChanged(boolean isConnected);
    }


    /**
     * The target must support the codec. Because isCodecOverrideAllowed returns false, the stored
     * capture-mode preference then decides. For example, a capable target with no stored
     * preference gives true, since that preference defaults to true.
     */
    public boolean canUseCodec() {
        TargetInfo info = getTargetInfo();
        if (info == null || !info.supportCodec()) {
            return false;
        }
        if (isCodecOverrideAllowed()) {
            return codecOverride;
        }
        return isCaptureModeCodec();
    }


    /**
     * A disable from setTargetInfo wins outright. In auto network mode (the default) the in-memory
     * override decides; otherwise the stored UDP preference (default false) does. Fresh prefs and
     * no override give auto, udpOverride false, so false.
     */
    public boolean isUdpEnabled() {
        if (udpDisabled) {
            return false;
        }
        if (isNetworkModeAuto()) {
            return udpOverride;
        }
        return isNetworkModeUdp();
    }


    public boolean consumeRestartPending() {
        // Returns false only when adaptive quality is 1 and no restart was marked; the mark is
        // cleared on every call, so it counts once. Quality 1 and marked gives true, then false on
        // the next call. Quality 2, or 0 before init, always gives true.
        boolean pending = getAdaptiveQuality() == 1 && !restartPending;
        restartPending = false;
        return !pending;
    }


    public void registerFrameListener(BrowserMirrorCore.MirrorStatusListener listener) {
        if (mirrorService != null) {
            mirrorService.setBrowserListener(listener);
        }
    }


    public void registerServiceCallback(MirrorService.MirrorStatusListener listener) {
        if (mirrorService != null) {
            mirrorService.registerStatusListener(listener);
        }
    }


    public void addConnectListener(MirrorConnectListener listener) {
        if (listener == null) {
            return;
        }
        // A repeated listener is not added twice, but it still gets the immediate callback below.
        if (!connectListeners.contains(listener)) {
            connectListeners.add(listener);
        }
        logger.debug("onMirrorConnectStatusChanged:" + (mirrorService != null));
        // A new listener learns the current state at once instead of waiting for the next bind or
        // unbind.
        listener.onConnectStatusChanged(mirrorService != null);
    }


    public boolean startWithQuality(MirrorQuality quality) {
        if (quality == null) {
            // Null quality throws even when the service is unbound.
            throw new InvalidParameterException();
        }
        if (mirrorService != null) {
            return mirrorService.resizeMirror(quality);
        }
        return false;
    }


    public void updateScreenMetrics(DisplayMetrics metrics) {
        if (mirrorService != null) {
            mirrorService.updateDisplayMetrics(metrics);
        }
    }


    public void saveAdaptiveQuality(int quality) {
        if (prefs != null) {
            // Before init there is no prefs helper, so the value is dropped silently; the same
            // holds for the other setters here.
            prefs.putInt2("pref_key_adaptive_image_quality", quality);
        }
    }


    public void saveAdaptiveQualityReceive(int quality) {
        if (prefs != null) {
            prefs.putInt2("pref_key_adaptive_image_quality_receive", quality);
        }
    }


    public void setCaptureModeCodec(boolean useCodec) {
        if (prefs != null) {
            prefs.putBoolean2("pref_key_capture_mode_codec", useCodec);
        }
        if (mirrorService != null) {
            // Switching capture mode also resets a running service to Normal quality.
            mirrorService.setQuality(MirrorQuality.Normal);
        }
    }


    public void setNetworkModeAuto(boolean isAuto) {
        if (prefs != null) {
            prefs.putBoolean2("pref_key_network_mode_auto", isAuto);
        }
    }


    void setCodecOverride(boolean useCodec) {
        // No effect while isCodecOverrideAllowed returns false.
        if (isCodecOverrideAllowed()) {
            this.codecOverride = useCodec;
        }
    }

    public boolean isCodecOverrideAllowed() {
        return false;
    }

    void setUdpOverride(boolean useUdp) {
        // The override is only kept in auto network mode, the same mode in which isUdpEnabled
        // reads it.
        if (isNetworkModeAuto()) {
            this.udpOverride = useUdp;
        }
    }

    public void handleProjectionResult(int resultCode, Intent data, MirrorType mirrorType) {
        if (mirrorService != null) {
            mirrorService.handleProjectionResult(resultCode, data, mirrorType);
        }
    }


    public boolean setTargetInfo(TargetInfo targetInfo, boolean disableUdp) {
        // Rejects a null target, an empty IP or a port of 0 or less. udpDisabled changes only when
        // the service is bound, so a rejected or unbound call keeps the earlier setting.
        if (targetInfo == null || TextUtils.isEmpty(targetInfo.getIp()) || targetInfo.getPort() <= 0) {
            logger.debug("setTargetInfo Error : TargetInfo/ip/port == null ");
            return false;
        }
        if (mirrorService != null) {
            this.udpDisabled = disableUdp;
            mirrorService.setTargetInfo(targetInfo);
            return true;
        }
        return false;
    }


    public void startCapture() {
        if (mirrorService != null) {
            mirrorService.startBrowserMirror();
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void startScreenCapture() {
        if (mirrorService != null) {
            mirrorService.startCaptureAudio();
            // The started flag changes only when a bound service actually received the call.
            setCaptureStarted(true);
        }
    }


    public void setRemoteName(String remoteName) {
        if (mirrorService != null) {
            mirrorService.showNotificationNoAlert(remoteName);
        }
    }


    public void resetService() {
        logger.error("mirrorService : " + mirrorService);
        if (mirrorService != null) {
            mirrorService.startMirror();
        }
    }


    public boolean isServiceRunning() {
        if (mirrorService != null) {
            return mirrorService.refreshMirror();
        }
        return false;
    }


    public void stopMirror() {
        if (mirrorService != null) {
            logger.debug("start to stop Mirror");
            mirrorService.stopBrowserMirror();
        }
    }


    public void stopCapture() {
        if (mirrorService != null) {
            mirrorService.stopCaptureAudio();
            setCaptureStarted(false);
        }
    }


    public void pauseCapture() {
        if (mirrorService != null) {
            mirrorService.hideNotification();
        }
    }


    public void resumeCapture() {
        if (mirrorService != null) {
            mirrorService.stopProjection();
        }
    }


    public void unregisterFrameListener(BrowserMirrorCore.MirrorStatusListener listener) {
        if (mirrorService != null) {
            mirrorService.removeBrowserListener(listener);
        }
    }


    public void connectService() {
        logger.debug("ConnectRemoteService:" + (mirrorService == null) + " " + connecting.get());
        try {
            // startService before bindService keeps the service alive after unbinding until
            // disconnectService calls stopService.
            if (mirrorService == null && !connecting.get()) {
                connecting.set(true);
                Intent intent = new Intent(context, MirrorService.class);
                context.startService(intent);
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
            logger.error("ConnectRemoteService:" + e);
            // Clearing the flag after any failure lets a later connectService call try again.
            connecting.set(false);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            logger.debug("MirrorService onServiceConnected");
            // The binder from the service must implement MirrorEventListener, or this cast throws
            // ClassCastException.
            MirrorService.MirrorEventListener eventListener = (MirrorService.MirrorEventListener) service;
            mirrorService = eventListener.getService();
            connecting.set(false);
            notifyConnectStatus();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            logger.debug("MirrorService onServiceDisconnected");
            // Clearing the reference turns every forwarding method into a no-op, and clearing
            // connecting allows a fresh bind.
            mirrorService = null;
            connecting.set(false);
            notifyConnectStatus();
        }
    };

    private void notifyConnectStatus() {
        // Walks the live listener list, so callbacks must not add or remove connect listeners
        // while it runs.
        Iterator<MirrorConnectListener> iterator = connectListeners.iterator();
        while (iterator.hasNext()) {
            MirrorConnectListener layout = iterator.next();
            logger.debug("onMirrorConnectStatusChanged:" + (mirrorService != null));
            layout.onConnectStatusChanged(mirrorService != null);
        }
    }


    public void unregisterServiceCallback(MirrorService.MirrorStatusListener listener) {
        if (mirrorService != null) {
            mirrorService.unregisterStatusListener(listener);
        }
    }


    public void disconnectService() {
        logger.debug("disconnectRemoteService:" + (mirrorService != null));
        if (mirrorService != null) {
            // The reference is cleared here because unbindService does not call
            // onServiceDisconnected, so connect listeners are not notified on this path.
            mirrorService = null;
            connecting.set(false);
            try {
                context.unbindService(serviceConnection);
            } catch (Exception e) {
                logger.error("disconnectService: " + e.toString());
            }
        }
        // Runs even when not bound, so a started but unbound service is still stopped.
        try {
            Intent intent = new Intent(context, MirrorService.class);
            context.stopService(intent);
        } catch (Exception e) {
            logger.error("disconnectService: " + e.toString());
        }
    }


    public void removeConnectListener(MirrorConnectListener listener) {
        if (listener != null && connectListeners.contains(listener)) {
            connectListeners.remove(listener);
        }
    }


    // The codec's default frame rate is queried, but the fixed default is always returned.
    public int getFrameRate() {
        if (mirrorService != null && canUseCodec()){
            CodecCapabilities codecCapabilities = mirrorService.getCodecCapabilities();
            if (codecCapabilities != null) {
                codecCapabilities.GetDefaultFrameRate();
            }
        }
        return MIRROR_DEFAULT_FRAMERATE;
    }


    public String getCodecMimeType() {
        return "video/avc";
    }


    public int getServiceStatus() {
        if (mirrorService != null) {
            // Reports the service's last mirror duration; 0 when unbound.
            return mirrorService.getLastMirrorDuration();
        }
        return 0;
    }


    public MirrorError getError() {
        if (mirrorService != null) {
            return mirrorService.getError();
        }
        // Ok is reported while unbound.
        return MirrorError.Ok;
    }


    public TargetInfo getTargetInfo() {
        if (mirrorService != null) {
            return mirrorService.getTargetInfo();
        }
        return null;
    }


    public void init(Context mContext) {
        this.context = mContext;
        // Must run before connectService, which uses this context to start and bind the service.
        this.prefs = new SharedPrefsHelper(mContext, "pref_file_screen_mirror", Context.MODE_PRIVATE);
    }


    public int getAdaptiveQuality() {
        if (prefs != null) {
            // Defaults to 1 when nothing is stored, and 0 before init.
            return prefs.getInt("pref_key_adaptive_image_quality", 1);
        }
        return 0;
    }


    public boolean isAdaptiveQualityReceive() {
        // True before init; afterwards true only when the stored value is 1, so the unset default
        // of 2 gives false.
        return prefs == null || prefs.getInt("pref_key_adaptive_image_quality_receive", 2) == 1;
    }


    public boolean isServiceBound() {
        return mirrorService != null;
    }

    public boolean isCaptureModeCodec() {
        if (prefs != null) {
            return prefs.getBoolean("pref_key_capture_mode_codec", true);
        }
        return true;
    }

    public boolean isNetworkModeAuto() {
        if (prefs != null) {
            return prefs.getBoolean("pref_key_network_mode_auto", true);
        }
        return true;
    }

    public boolean isNetworkModeUdp() {
        if (prefs != null) {
            return prefs.getBoolean("pref_key_network_mode_udp", false);
        }
        return false;
    }

    public boolean isFloatViewShown() {
        // Reflects the service's socket connection, not the float view preference.
        return mirrorService != null && mirrorService.isSocketConnected();
    }


    public boolean isFloatViewEnabled() {
        if (prefs != null) {
            return prefs.getBoolean("pref_key_is_show_float_view", false);
        }
        return false;
    }

    public boolean isCaptureStarted() {
        return captureStarted;
    }

    public void markRestartPending() {
        // Consumed and cleared by consumeRestartPending.
        restartPending = true;
    }

    public void setCaptureStarted(boolean started) {
        this.captureStarted = started;
    }

    public void setTargetIp(String targetIp) {
        this.targetIp = targetIp;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getTargetIp() {
        return targetIp;
    }

    public MirrorService getService() {
        return mirrorService;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
