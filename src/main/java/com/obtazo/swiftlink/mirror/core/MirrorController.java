/*
 * Keeps one process-wide controller that starts and binds the mirroring service, then forwards
 * mirror commands and queries to it once it is bound. Most methods first check whether the service
 * is bound. When it is not, they return a fixed default such as false, 0, null, Stopped or Ok, so
 * callers may use them before binding completes. User settings are read from and written to a
 * private preferences file opened by init. init must run before connectRemoteService or
 * connectAsync, because it supplies the context and the single-thread executor. connectAsync posts
 * connect events around a background applyTargetInfo call and reports the outcome to a listener.
 */
package com.obtazo.swiftlink.mirror.core;

import app.util.SharedPrefsHelper;

import app.mirror.MirrorStatus;
import app.mirror.MirrorQuality;
import app.mirror.MirrorState;
import app.mirror.PeerType;

import event.ConnectEvent;

import org.greenrobot.eventbus.EventBus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.lifecycle.MutableLiveData;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class MirrorController {
    /**
     * volatile is required for the double-checked locking in getInstance, so another thread never
     * sees a reference to a half-built controller.
     */
    private static volatile MirrorController instance = null;
    private Context context;
    private MutableLiveData<Boolean> liveData;
    private MirrorService service;
    private TargetDeviceInfo targetDevice;
    String sessionKey;

    private SharedPrefsHelper prefs;

    private long startTimeMillis;

    private boolean captureCodec = false;
    /**
     * The network mode that isUdpMode uses while the auto-network preference is on.
     * setAutoNetworkFlag changes it only in that mode.
     */
    private boolean autoNetwork = false;
    private boolean udpDisabled = false;
    /**
     * Starts true, and resetMirror sets it back to true after a stop.
     */
    private boolean ready = true;
    /**
     * Set by tryStartMirror once the socket is running, and cleared by resetMirror. While it is
     * set, tryStartMirror returns at once.
     */
    private boolean started = false;

    private boolean recycled = false;

    /**
     * A fair lock that guards only targetDevice. Writers use the write lock and getTargetDevice
     * uses the read lock.
     */
    private final ReentrantReadWriteLock lock;

    private boolean connectionChecked = false;

    /**
     * service connection
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            logger.debug("MirrorService onServiceConnected");
            // The cast assumes a local, in-process binder from MirrorService.LocalBinder. From
            // here on, every forwarding method reaches this instance.
            service = ((MirrorService.LocalBinder) iBinder).getService();
            // Clearing the pending flag lets a later connectRemoteService call bind again.
            connecting.set(false);
            notifyConnectStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            logger.debug("MirrorService onServiceDisconnected");
            // With service null, every forwarding method falls back to its unbound default.
            service = null;
            connecting.set(false);
            notifyConnectStatus();
        }
    };

    private void notifyConnectStatus() {
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            it.next();
            logger.debug("onMirrorConnectStatusChanged:" + (service != null));
            throw null;
        }
    }

    /**
     * private constructor
     */
    private MirrorController() {
        // true makes the lock fair: waiting threads get it in roughly the order they asked.
        lock = new ReentrantReadWriteLock(true);
        // Holds no value until setLiveValue posts one.
        liveData = new MutableLiveData<>();
    }

    private String targetName;
    private String remoteName = "";
    private String targetId_T;
    private String mirrorSource;

    private ArrayList listeners = new ArrayList<>();

    private ExecutorService executor;
    /**
     * Set while a bind is pending, so a second connectRemoteService call does not bind twice. The
     * connect and disconnect callbacks clear it, and so does a failed bind.
     */
    private AtomicBoolean connecting = new AtomicBoolean(false);

    private long connectTime;
    private Logger logger = Logger.getLogger("MirrorManager");

    /**
     * get instance
     */
    public static MirrorController getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (MirrorController.class) {
                if (instance == null) {
                    instance = new MirrorController();
                }
            }
        }
        return instance;
    }


    /**
     * connectTarget calls this from the executor's background thread, not the main thread.
     */
    public interface ConnectStateListener {
        void onPrepareMirror(boolean success, TargetInfo targetInfo);
    }

    public void setTargetName(String targetName){
        this.targetName = targetName;
    }

    /**
     * Where the coming session was started from (e.g. "TV_remote").
     */
    public void setMirrorSource(String mirrorSource) {
        this.mirrorSource = mirrorSource;
    }

    public String getMirrorBy() {
        return mirrorSource;
    }

    public String getRemoteName() {
        return remoteName;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }

    /**
     * Does nothing when no service is bound, so the listener is not kept for a later bind.
     */
    public void addStatusListener(BrowserMirrorCore.MirrorStatusListener statusListener) {
        if(service!=null){
            service.registerCoreListener(statusListener);
        }
    }
    /**
     * Removes a listener added through addServiceListener. It is ignored while unbound.
     */
    public void removeServiceListener(MirrorService.MirrorServiceListener statusListener) {
        if(service!=null){
            service.unregisterListener(statusListener);
        }
    }

    public int getClientCount(){
        if(service!=null){
            return service.getClientCount();
        }
        return 0;
    }

    public void registerMirrorListener(BrowserMirrorCore.MirrorStatusListener mirrorStatusListener){
        if(service!=null){
            service.registerCoreListener(mirrorStatusListener);
        }
    }


    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isConnectionChecked() {
        return connectionChecked;
    }

    public void setConnectionChecked(boolean checked) {
        connectionChecked = checked;
    }

    public void removeStatusListener(BrowserMirrorCore.MirrorStatusListener listener){
        if(service!=null){
            service.unregisterCoreListener(listener);
        }
    }

    public MirrorState getMirrorState() {
        if (service != null) {
            return service.getMirrorState();
        }
       // Unbound is reported as Stopped.
       return MirrorState.Stopped;
    }

    /**
     * Returns false when there is no target info or the target lacks codec support. isCodecForced
     * always returns false, so the answer otherwise comes from the capture-mode preference, which
     * defaults to true.
     */
    public boolean supportsCodec() {
        TargetInfo targetInfo = getTargetInfo();
        if (targetInfo == null || !targetInfo.supportCodec()) {
            return false;
        }
        return isCodecForced() ? captureCodec : isCaptureModeCodec();
    }

    public MirrorStatus getMirrorStatus() {
       if(service!=null){
           return service.getMirrorStatus();
       }
        // Unbound is reported as Ok.
        return MirrorStatus.Ok;
    }

    void setCaptureCodec(boolean captureCodec) {
        if (isCodecForced()) {
            this.captureCodec = captureCodec;
        }
    }

    public boolean isCodecForced() {
        return false;
    }

    /**
     * A null quality throws even while unbound. Otherwise the result is false when unbound, or
     * whatever resizeMirror returns.
     */
    public boolean applyQuality(MirrorQuality quality) {
        if (quality == null) {
            throw new InvalidParameterException();
        }
        return service!=null && service.resizeMirror(quality);
    }

    public void pauseMirror() {
        if (service!=null) {
            service.stopForegroundNotification();
        }
    }

    /**
     * udpDisabled overrides everything. In auto mode, which is on by default, the autoNetwork flag
     * decides. Otherwise the UDP preference decides, with false as its default. With fresh
     * preferences the result is therefore autoNetwork, which starts false.
     */
    public boolean isUdpMode() {
        if (udpDisabled) {
            return false;
        }
        return isNetworkModeAuto() ? autoNetwork : isNetworkModeUdp();
    }

    /**
     * Ignored when the auto-network preference is off.
     */
    void setAutoNetworkFlag(boolean autoNetwork) {
        if (isNetworkModeAuto()) {
            this.autoNetwork = autoNetwork;
        }
    }


    /**
     * start mirror
     *
     * @return true, succeed
     */
    public boolean tryStartMirror() {
        // Once started, this returns true without asking the service again.
        if(started){
            return true;
        }
        if(service!=null){
            // The socket is checked right after startMirror(false). started is latched only if the
            // socket is already running at that moment; otherwise the call returns false and a
            // later call tries again.
            service.startMirror(false);
            boolean result = service.isSocketRunning();
            if(result){
                setStarted(true);
            }
            return result;
        }
        return false;
    }


    /**
     * @param size resolution
     */
    public void setDisplayMetrics(DisplayMetrics size) {
        if(service!=null){
            service.setDisplayMetrics(size);
        }
    }

    public boolean isServiceBound() {
        return service != null;
    }


    /**
     * paused is passed straight to the service. Nothing happens while unbound.
     */
    public void startMirrorService(boolean paused) {
        logger.info("start  mMirrorService");
        if (service !=null) {
            service.startMirror(paused);
        }
    }

    public void stopMirrorService(String reason) {
        logger.info("stop  mMirrorService");
        if (service !=null) {
            service.stopMirror(reason);
        }
        // The old-user flag is cleared even when no service is bound.
        MirrorApplication.getInstance().setOldUserFlag(false);
    }



    public boolean isReady() {
        return this.ready;
    }



    /**
     * Forwards a screen-capture permission result from an activity. The result is dropped when
     * unbound.
     */
    public void onActivityResult(int resultCode, Intent data, PeerType type) {
        if (service!=null) {
            service.setPermissionData(resultCode, data, type);
        }
    }

    public void setTargetDevice(TargetDeviceInfo targetDevice) {
        // The write lock keeps getTargetDevice readers from reading while the reference is being
        // replaced.
        lock.writeLock().lock();
        try {
            this.targetDevice = targetDevice;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public long getStartTimeMillis() {
        return this.startTimeMillis;
    }

    public void setStartTimeMillis(long startTimeMillis) {
        this.startTimeMillis = startTimeMillis;
    }

    public long getConnectTime() {
        return this.connectTime;
    }

    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }

    public TargetInfo getTargetInfo() {
        if(service!=null){
            return service.getTargetInfo();
        }
        return null;
    }

    /**
     * Must run before the connect methods. Each call opens the private preferences file and makes
     * a new single-thread executor.
     */
    public void init(Context context) {
        this.context = context;
        prefs = new SharedPrefsHelper(context, "pref_file_screen_mirror", Context.MODE_PRIVATE);
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * True only when the stored value is 1. A missing key reads as 2, which gives false. Before
     * init, with no preferences, it returns true.
     */
    public boolean isAdaptiveImageQualityReceive() {
        SharedPrefsHelper sharedPrefsHelper = this.prefs;
        if (sharedPrefsHelper == null) {
            return true;
        }
        if (sharedPrefsHelper.getInt("pref_key_adaptive_image_quality_receive", 2) == 1) {
            return true;
        }
        return false;
    }



    public boolean isPaused() {
        if(service!=null){
            // Paused means bound but not capturing. Unbound counts as not paused.
            return !service.isCapturing();
        }
        return false;
    }

    /**
     * Defaults to true whether the key is missing or init has not run.
     */
    public boolean isNetworkModeAuto() {
        SharedPrefsHelper sharedPrefsHelper = this.prefs;
        if (sharedPrefsHelper != null) {
            return sharedPrefsHelper.getBoolean("pref_key_network_mode_auto", true);
        }
        return true;
    }

    public String getMimeType() {
        return "video/avc";
    }

    /**
     * Defaults to false whether the key is missing or init has not run.
     */
    public boolean isNetworkModeUdp() {
        SharedPrefsHelper sharedPrefsHelper = this.prefs;
        if (sharedPrefsHelper != null) {
            return sharedPrefsHelper.getBoolean("pref_key_network_mode_udp", false);
        }
        return false;
    }



    public boolean isMirrorActive() {
        if (service != null) {
            return service.isCapturing();
        }
        return false;
    }

    /**
     * Active means bound and in any state other than Stopped.
     */
    public boolean isRemoteServiceActive() {
        if (service != null) {
            return service.getMirrorState() != MirrorState.Stopped;
        }
        return false;
    }


    public boolean isConnected() {
       if(service!=null){
           return service.isSocketRunning();
       }
       return false;
    }


    /**
     * Makes the same service call as stopMirroring, without the log line.
     */
    public void clearServiceState() {
        if(service!=null){
            service.stopBrowserMirror();
        }
    }

    public boolean isShowFloatView() {
        SharedPrefsHelper sharedPrefsHelper = this.prefs;
        if (sharedPrefsHelper != null) {
            return sharedPrefsHelper.getBoolean("pref_key_is_show_float_view", false);
        }
        return false;
    }

    public String getSessionKey() {
        return this.sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }
    public void  setStarted(boolean started){
        this.started = started;
    }
    public boolean isStarted(){
        return started;
    }

    /**
     * The session counts as active when the bound service holds capture permission.
     */
    public boolean isSessionActive() {
        if(service!=null){
            return service.hasPermission();
        }
        return false;
    }

    public TargetDeviceInfo getTargetDevice() {
        // Returns the reference read under the read lock.
        lock.readLock().lock();
        TargetDeviceInfo targetDeviceInfo = this.targetDevice;
        lock.readLock().unlock();
        return targetDeviceInfo;
    }

    /**
     * Defaults to true whether the key is missing or init has not run.
     */
    public boolean isCaptureModeCodec() {
        SharedPrefsHelper sharedPrefsHelper = this.prefs;
        if (sharedPrefsHelper != null) {
            return sharedPrefsHelper.getBoolean("pref_key_capture_mode_codec", true);
        }
        return true;
    }

    public void setDeviceInfo(String deviceInfo) {
        if(service!=null){
            service.updateNotificationText(deviceInfo);
        }
    }

    /** Puts the running-mirror notification text back after setDeviceInfo. */
    public void resetStatus() {
        if (service != null) {
            // Reads the running-mirror text from the service's own resources.
            service.updateNotificationText(service.getString(com.obtazo.swiftlink.mirror.R.string.notify_mirror_running));
        }
    }





    /**
     * The stored value defaults to false, but before init, with no preferences, this returns true.
     */
    public boolean isFixedLandscapeScreen() {
        SharedPrefsHelper sharedPrefsHelper = this.prefs;
        if (sharedPrefsHelper != null) {
            return sharedPrefsHelper.getBoolean("pref_key_is_fixed_landscape_screen", false);
        }
        return true;
    }

    /**
     * The stored value defaults to 1, but before init, with no preferences, this returns 0.
     */
    public int getAdaptiveImageQuality() {
        SharedPrefsHelper sharedPrefsHelper = this.prefs;
        if (sharedPrefsHelper != null) {
            return sharedPrefsHelper.getInt("pref_key_adaptive_image_quality", 1);
        }
        return 0;
    }

    public void setAdaptiveImageQualityReceive(int adaptiveImageQualityReceive) {
        SharedPrefsHelper sharedPrefsHelper = this.prefs;
        if (sharedPrefsHelper != null) {
            // Writes only after init. Before it, the value is discarded.
            sharedPrefsHelper.putInt2("pref_key_adaptive_image_quality_receive", adaptiveImageQualityReceive);
        }
    }

    public void setAdaptiveImageQuality(int adaptiveImageQuality) {
        SharedPrefsHelper sharedPrefsHelper = this.prefs;
        if (sharedPrefsHelper != null) {
            sharedPrefsHelper.putInt2("pref_key_adaptive_image_quality", adaptiveImageQuality);
        }
    }

    public void setShowFloatView(boolean showFloatView) {
        SharedPrefsHelper sharedPrefsHelper = this.prefs;
        if (sharedPrefsHelper != null) {
            sharedPrefsHelper.putBoolean2("pref_key_is_show_float_view", showFloatView);
        }
    }

    /**
     * After storing the preference, a bound service has its quality reset to Normal.
     */
    public void setCaptureModeCodec(boolean captureModeCodec) {
        SharedPrefsHelper sharedPrefsHelper = this.prefs;
        if (sharedPrefsHelper != null) {
            sharedPrefsHelper.putBoolean2("pref_key_capture_mode_codec", captureModeCodec);
        }
        if (service != null) {
            service.updateQuality(MirrorQuality.Normal);
        }
    }

    public void setFixedLandscapeScreen(boolean fixedLandscapeScreen) {
        SharedPrefsHelper sharedPrefsHelper = this.prefs;
        if (sharedPrefsHelper != null) {
            sharedPrefsHelper.putBoolean2("pref_key_is_fixed_landscape_screen", fixedLandscapeScreen);
        }
    }

    /**
     * Binds only when no service is bound and no bind is pending. startService comes first, so the
     * service stays started after an unbind until stopService. On an exception, the pending flag
     * is cleared so a later call can retry.
     */
    public void connectRemoteService() {
        logger.debug("ConnectRemoteService:" + (this.service == null) + " " + this.connecting.get());
        try {
            if (this.service == null && !this.connecting.get()) {
                this.connecting.set(true);
                Intent serviceIntent = new Intent(this.context, MirrorService.class);
                this.context.startService(serviceIntent);
                this.context.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception exception) {
            this.logger.error("ConnectRemoteService:" + exception);
            this.connecting.set(false);
        }
    }


    /**
     * Android does not call onServiceDisconnected for a deliberate unbindService, so the reference
     * and pending flag are cleared here. stopService runs even when nothing was bound, because the
     * service may still be started.
     */
    public void disconnectRemoteService() {
        logger.debug("disconnectRemoteService:" + (this.service != null));
        if (service != null) {
            this.service = null;
            connecting.set(false);
            try {
                this.context.unbindService(this.serviceConnection);
            } catch (Exception exception) {
                this.logger.error("disconnectService: " + exception.toString());
            }
        }
        try {
            this.context.stopService(new Intent(this.context, MirrorService.class));
        } catch (Exception exception) {
            this.logger.error("disconnectService: " + exception.toString());
        }
    }

    /**
     * Only while bound: it stops the mirror and resets started to false and ready to true.
     */
    public void resetMirror() {
        if(service!=null){
            service.stopMirror("MirrorController-resetMirror");
            setStarted(false);
            setReady(true);
        }
    }

    /**
     * ConnectEvent(1) is posted on the caller's thread. The work is queued on the single-thread
     * executor, so several calls run one after another in order.
     */
    public void connectAsync(Context context, TargetInfo targetInfo,ConnectStateListener connectStateListener) {
         EventBus.getDefault().post(new ConnectEvent(1));
         executor.submit(()->connectTarget(targetInfo,connectStateListener));
    }

    private void connectTarget(TargetInfo targetInfo,ConnectStateListener connectStateListener) {
        boolean applied = applyTargetInfo(targetInfo);
        logger.info("setTargetInfo_debug success dismiss");
        // ConnectEvent(2) is posted whether or not the target was applied, and the listener is
        // then told the result on this background thread.
        EventBus.getDefault().post(new ConnectEvent(2));
        connectStateListener.onPrepareMirror(applied, targetInfo);
    }


    public String getTargetId_T() {
        return targetId_T;
    }


    public void setTargetId_T(String targetId_T) {
        this.targetId_T = targetId_T;
    }

    public MutableLiveData<Boolean> getLiveData() {
        return liveData;
    }

    /**
     * postValue may be called from any thread; observers receive the value on the main thread.
     */
    public void setLiveValue(boolean value){
        liveData.postValue(Boolean.valueOf(value));
    }

    public MirrorService getService() {
        return service;
    }

    /**
     * Rules applied in order. A port of 0 is replaced with 6001 on the caller's own object. An
     * empty ip or a negative port gives false. An unbound service gives false. Otherwise the info
     * is passed to the service and the result is true. Example: a non-empty ip with port 0 becomes
     * port 6001 and returns true when bound.
     */
    public boolean applyTargetInfo(TargetInfo targetInfo) {
        if (targetInfo.getPort() == 0) {
            targetInfo.setPort(6001);
        }
        if (TextUtils.isEmpty(targetInfo.getIp()) || targetInfo.getPort() <= 0) {
            this.logger.debug("setTargetInfo Error : TargetInfo/ip/port == null ");
            return false;
        } else if (this.service == null) {
            return false;
        } else {
            service.setTargetInfo(targetInfo);
            return true;
        }
    }

    /**
     * Ids of the socket core's video and audio send threads. A receive thread reports its end
     * only while its session id is still the current one.
     */
    private long primarySessionId;
    private long secondarySessionId;

    /**
     * The video thread id is stored as the primary session id.
     */
    public void setVideoThreadId(long id) {
        this.primarySessionId = id;
    }

    /**
     * The audio thread id is stored as the secondary session id.
     */
    public void setAudioThreadId(long id) {
        this.secondarySessionId = id;
    }

    public long getPrimarySessionId() {
        return primarySessionId;
    }

    public long getSecondarySessionId() {
        return secondarySessionId;
    }

    private String decoderName;
    private boolean audioEnabled = true;
    private boolean soundEnabled = false;
    private boolean audioRunning = false;

    public void setDecoderName(String decoderName) {
        this.decoderName = decoderName;
    }

    public String getDecoderName() {
        return decoderName;
    }

    /**
     * Whether the receiver is asked to play the phone's audio; sent in the begin request.
     */
    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    /**
     * The sound switch: stored, and passed on to the receiver while a service is bound.
     */
    public void setSoundEnabled(boolean soundEnabled) {
        // The value is stored even while unbound, but it reaches the receiver only if a service is
        // bound at this moment.
        this.soundEnabled = soundEnabled;
        if (service != null) {
            service.sendSoundOption(soundEnabled);
        }
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public boolean startAudioCapture() {
        // false when unbound or when the service fails to start audio capture.
        audioRunning = service != null && service.startCaptureAudio();
        return audioRunning;
    }

    public void stopAudioCapture() {
        // The flag is cleared first, so it reads false even when no service is bound.
        audioRunning = false;
        if (service != null) {
            service.stopCaptureAudio();
        }
    }

    public boolean isAudioRunning() {
        return audioRunning;
    }

    public void enableSound() {
        if (service != null) {
            service.enableSound();
        }
    }

    public void disableSound() {
        if (service != null) {
            service.disableSound();
        }
    }

    /**
     * false when unbound. Otherwise it returns what refreshScreenCapture reports.
     */
    public boolean restartVideoCodec() {
        return service != null && service.refreshScreenCapture();
    }

    public void addServiceListener(MirrorService.MirrorServiceListener listener) {
        if (service != null) {
            service.registerListener(listener);
        }
    }

    public void startBrowserMirror() {
        if (service != null) {
            service.startBrowserMirror();
        }
    }

    /**
     * The frame rate chosen in the mirror settings; 0 there means automatic, which is 24 frames a
     * second.
     */
    public int getFrameRate() {
        // Example: a mode of 30 returns 30. A mode of 0, or any value below 1, returns 24.
        int mode = MirrorApplication.getInstance().getFramerateMode();
        return mode > 0 ? mode : 24;
    }

    public int getLastMirrorDurationSecond() {
        if (service != null) {
            // 0 when unbound.
            return service.getLastDurationSecond();
        }
        return 0;
    }

    /**
     * Stops through stopBrowserMirror, not stopMirror, so started and ready are left as they are.
     */
    public void stopMirroring() {
        if (service!=null) {
            logger.debug("start to stop Mirror");
            service.stopBrowserMirror();
        }
    }
}
