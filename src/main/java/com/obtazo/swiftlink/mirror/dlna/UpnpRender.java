/*
 * Drives one UPnP render device. play(node) picks a render source from the node, reports the
 * duration and asks the source to mirror; transport commands go straight to the DLNA manager with
 * per-action callbacks created once and reused. Once the play callback fires, a handler-posted
 * loop requests the position every second. The position callback forwards times to the
 * RenderCallback, and the loop stops on pause, stop, a new play or a detected end.
 */
package com.obtazo.swiftlink.mirror.dlna;

import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import com.obtazo.lib.dlna.entity.DLNAActionCallback;
import com.obtazo.lib.dlna.entity.DLNAError;
import com.obtazo.lib.dlna.manager.DLNAManager;
import com.obtazo.lib.dlna.manager.DeviceManager;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchService;
import com.obtazo.swiftlink.mirror.ui.tvplay.MediaNode;
import com.obtazo.swiftlink.mirror.ui.tvplay.RenderCallback;
import com.obtazo.swiftlink.mirror.ui.tvplay.RenderState;
import com.obtazo.swiftlink.mirror.ui.tvplay.ResultState;
import com.obtazo.swiftlink.mirror.util.TimeUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.jupnp.model.meta.Device;
import org.jupnp.support.model.PositionInfo;

public class UpnpRender implements IRenderControl {
    private Logger Log4j = Logger.getLogger(UpnpRender.class);
    protected RenderCallback callback;
    private DeviceManager mDeviceManager;
    protected MediaNode mMediaNode;
    protected Device mDevice;
    private IRenderSource mRenderSource;
    protected DLNAManager mDLNAManager;
    protected PlayCallback mPlayCallback = null;
    private PauseCallback mPauseCallback = null;
    private SeekCallback mSeekCallback = null;
    private StopCallback mStopCallback = null;
    private PositionCallback mPositionCallback = null;
    private String mIp;
    private String mPort;
    /**
     * Bound to the thread that constructs this object, which therefore needs a Looper; all polling
     * ticks run there.
     */
    private Handler mHandler = new Handler();
    private Runnable mTransportRunnable;
    /**
     * Cleared by stopTimer and checked by every tick, so a tick already queued ends itself once
     * the flag is false.
     */
    private AtomicBoolean mIsStartTimer = new AtomicBoolean(false);
    private String mAppId;


    private UpnpRender() {
        //prohibit construction
    }

    public UpnpRender(Device device,String ip,String port,String appId) {
        mDevice = device;
        mDLNAManager = DLNAManager.getInstance();
        mAppId = appId;
        mIp = ip;
        mPort = port;

    }

    /**
     * Pushes this render's device and manager into the new source so both target the same device;
     * play(node) replaces the source again.
     */
    public void setRenderSource(IRenderSource renderSource) {
        mRenderSource = renderSource;
        mRenderSource.setDevice(mDevice);
        mRenderSource.setDLNAManager(mDLNAManager);
    }

    public Device getDevice() {
        return mDevice;
    }

    public void setDevice(Device device) {
        mDevice = device;
    }

    @Override
    public void play(MediaNode node) {
        // Stops polling before the node is swapped; the image check inside stopTimer still looks
        // at the previous node.
        stopTimer();
        mMediaNode = node;
        mRenderSource = mMediaNode.getRenderSource(mDevice, mIp, mPort, mAppId);
        // Needs setCallback first, since durationAvailable is called with no null check for audio
        // and video nodes.
        if (mMediaNode.isVideoAudio()) {
            long duration = mRenderSource.getMetaDataDuration(mMediaNode);
            mMediaNode.setDuration(duration);
            callback.durationAvailable(duration);
        }

        if (mPlayCallback == null) {
            mPlayCallback = new PlayCallback();
        }
        mRenderSource.setPlayCallback(mPlayCallback);
        // Resetting mIsStarted keeps an early zero-elapsed reading of the new item from counting
        // as the end.
        if (mPositionCallback != null) {
            mPositionCallback.reset();
        }
        if (mPositionCallback == null) {
            mPositionCallback = new PositionCallback();
        }
        mPositionCallback.setMedia(mMediaNode.getName());
        // Polling does not start here; only PlayCallback.onResult starts it.
        mRenderSource.setMirror(mMediaNode);

        if (mDevice != null) {
            Log4j.info("mirror device: " + mDevice.getDisplayString());
        }
    }

    @Override
    public void play() {
        if (mPlayCallback == null) {
            mPlayCallback = new PlayCallback();
        }

            // Roku devices get the stored IP and port; every other device gets nulls. The same
            // split repeats in pause, stop, seek and getPosition.
            if (DeviceSearchService.isRokuDevice(mDevice)) {
                Log4j.info("play media");
                mDLNAManager.play(mDevice, mPlayCallback, mIp, mPort);
            } else {
                mDLNAManager.play(mDevice, mPlayCallback, null, null);
            }

    }

    @Override
    public void pause() {
        if (mPauseCallback == null) {
            mPauseCallback = new PauseCallback();
        }
        if (DeviceSearchService.isRokuDevice(mDevice)) {
            mDLNAManager.pause(mDevice, mPauseCallback, mIp, mPort);
        } else {
            mDLNAManager.pause(mDevice, mPauseCallback, null, null);
        }
    }

    @Override
    public void stop() {
        if (mStopCallback == null) {
            mStopCallback = new StopCallback();
        }
        // Polling stops immediately rather than in StopCallback, so no position request follows
        // the stop command.
        stopTimer();
        if (DeviceSearchService.isRokuDevice(mDevice)) {
            mDLNAManager.stop(mDevice, mStopCallback, mIp, mPort);
        } else {
            mDLNAManager.stop(mDevice, mStopCallback, null, null);
        }
    }

    @Override
    public void seek(long second) {

    }

    @Override
    public void seek(String time) {
        if (mSeekCallback == null) {
            mSeekCallback = new SeekCallback();
        }
        if (DeviceSearchService.isRokuDevice(mDevice)) {
            mDLNAManager.seek(mDevice, mSeekCallback, time, mIp, mPort);
        } else {
            mDLNAManager.seek(mDevice, mSeekCallback, time, null, null);
        }
    }

    @Override
    public void setMute(boolean flag) {
    }

    @Override
    public void setVolume(int volume) {
    }

    @Override
    public boolean isReady() {
        return false;
    }

    /**
     * Ready only means a device has been set; the device itself is not asked.
     */
    @Override
    public boolean hasReady() {
        return mDevice != null;
    }

    @Override
    public Volume getVolume() {
        return null;
    }

    /**
     * Needs a current node, because its name is read. The answer arrives later through
     * PositionCallback, not as a return value.
     */
    @Override
    public void getPosition() {
        if (mPositionCallback == null) {
            mPositionCallback = new PositionCallback();
        }
        mPositionCallback.setMedia(mMediaNode.getName());
        if (DeviceSearchService.isRokuDevice(mDevice)) {
            mDLNAManager.getPositionInfo(mDevice, mPositionCallback, mIp, mPort);
        } else {
            mDLNAManager.getPositionInfo(mDevice, mPositionCallback, null, null);
        }
    }

    @Override
    public void setCallback(RenderCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setHolder(SurfaceHolder holder) {

    }

    @Override
    public void setItem(MediaNode node) {

    }

    @Override
    public void setNextItem(MediaNode node) {
        mMediaNode = node;
    }

    @Override
    public String getIcon() {
        return null;
    }

    @Override
    public String getId() {
        // This UDN identifier string is the id RenderManager uses to dedupe and look up devices.
        return mDevice.getIdentity().getUdn().getIdentifierString();
    }

    @Override
    public String getLocal() {
        return null;
    }

    @Override
    public String getRemote() {
        return null;
    }

    @Override
    public String getProtocolInfo() {
        return null;
    }

    @Override
    public String getName() {
        return mDevice.getDetails().getFriendlyName();
    }

    @Override
    public String getModelName() {
        return mDevice.getDetails().getModelDetails().getModelDescription();
    }

    @Override
    public String getModelNumber() {
        return null;
    }

    /**
     * Image nodes never poll. Any queued tick is removed before a new one is posted, so at most
     * one loop runs, and its first tick runs immediately.
     */
    private void startTimer() {

        if (mMediaNode != null && mMediaNode.isImage()) {
            return;
        }
        Log4j.debug("startTimer");

        if(mTransportRunnable != null) {
            mHandler.removeCallbacks(mTransportRunnable);
        }
        mIsStartTimer.set(true);
        mTransportRunnable = createTransport();
        mHandler.post(mTransportRunnable);
    }

    private void stopTimer() {

        if (mMediaNode != null && mMediaNode.isImage()) {
            return;
        }
        Log4j.debug("stopTimer");

        mIsStartTimer.set(false);
        if(mTransportRunnable != null) {
            mHandler.removeCallbacks(mTransportRunnable);
            mTransportRunnable = null;
        }
    }

    // Polls the playback position once a second while the timer is running
    private Runnable createTransport(){
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // Clearing first keeps the field pointing at the pending tick, or at null when
                    // there is none. If getPosition throws, nothing is reposted and the loop ends.
                    mTransportRunnable = null;

                    if (mDevice != null && mIsStartTimer.get()) {
                        getPosition();
                        mTransportRunnable = createTransport();
                        mHandler.postDelayed(mTransportRunnable, 1000);
                    }
                }
                catch(Exception e)
                {
                    Log.e("UpnpRender: ", e.toString());
                }
            }
        };
    }

    /**
     * Public so render sources can receive it. It reports PLAYING with Success whatever success
     * and error say, and starts polling only when a RenderCallback is set.
     */
    public class PlayCallback implements DLNAActionCallback {
        @Override
        public void onResult(boolean success, DLNAError error, Object extra) {
            Log4j.info("PlayCallback:");
            RenderState state = RenderState.PLAYING;
            ResultState result = ResultState.Success;
            if (callback != null) {
                callback.stateUpdated(state, result);
                startTimer();
            }
        }
    }

    private class PauseCallback implements DLNAActionCallback {
        @Override
        public void onResult(boolean success, DLNAError error, Object extra) {
            Log4j.info("PauseCallback:");
            // Pause ends polling once the device answers, whatever the result.
            stopTimer();
        }
    }

    private class SeekCallback implements DLNAActionCallback {
        @Override
        public void onResult(boolean success, DLNAError error, Object extra) {
            Log4j.info("SeekCallback:" + error.name());
        }
    }

    private class StopCallback implements DLNAActionCallback {
        @Override
        public void onResult(boolean success, DLNAError error, Object extra) {
            Log4j.info("StopCallback:");
        }
    }

    /**
     * Interprets position replies. A PositionInfo is checked against the node's duration,
     * forwarded as a position and tested for end of playback; a String reply is parsed for a
     * leading number.
     */
    private class PositionCallback implements DLNAActionCallback {
        private String mMedia;
        /**
         * Set once a reply shows positive elapsed time and duration; from then on, a zero reading
         * counts as the end.
         */
        private boolean mIsStarted = false;
        @Override
        public void onResult(boolean success, DLNAError error, Object extra) {
            if (success && error == DLNAError.Ok && extra instanceof PositionInfo && extra != null) {
                PositionInfo positionInfo = (PositionInfo) extra;
                // Replies whose duration disagrees with the node's are dropped whole, so neither a
                // position nor an end is reported from them.
                if (!isValidated(positionInfo)) return;
                long currentSeconds = positionInfo.getTrackElapsedSeconds();
                long durationSeconds = getDuration(positionInfo);
                // Positions are reported only within the duration: elapsed 30 of 120 s is
                // forwarded, while 130 of 120 s sets mIsStarted but forwards nothing.
                if (currentSeconds > 0 && durationSeconds > 0) {
                    mIsStarted = true;
                    if (currentSeconds <= durationSeconds) {
                        callback.positionChanged(TimeUtil.durationToLong(positionInfo.getRelTime()));
                    }
                }
                // Checked even when no position was forwarded. For example, elapsed 120 of 120 s
                // stops polling and sends STOPPED.
                if (isPlayFinished(positionInfo, durationSeconds)) {
                    Log4j.info("Play Finished");
                    mIsStarted = false;
                    stopTimer();
                    RenderState state = RenderState.STOPPED;
                    ResultState result = ResultState.Success;
                    callback.stateUpdated(state, result);
                }
            } else if (extra instanceof String) {
                try {
                    String[] values = ((String) extra).split(" ");
                    long position = Long.valueOf(values[0]);
                    callback.positionChanged(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Accepts the reply unless all three values are positive and the two durations, cut to
         * whole seconds, differ by more than 1. For example, node 120500 / 1000 = 120 against
         * reported 122 gives a gap of 2, so the reply is rejected.
         */
        private boolean isValidated(PositionInfo info) {
            long originDuration = mMediaNode.getDuration() / 1000;
            String durationStr = info.getTrackDuration();
            long reportedDuration = TimeUtil.durationToLong(durationStr) / 1000;
            long currentSeconds = info.getTrackElapsedSeconds();
            if (originDuration <= 0 || reportedDuration <= 0 || currentSeconds <= 0) {
                return true;
            }
            if (Math.abs(originDuration - reportedDuration) > 1) {
                return false;
            }
            return true;
        }

        /**
         * The second argument holds the duration in seconds. Elapsed equal to a positive duration
         * means finished. Once started, a zero elapsed or zero reported duration also means
         * finished.
         */
        private boolean isPlayFinished(PositionInfo info, long currentSeconds) {
            long playoutSeconds = info.getTrackElapsedSeconds();
            if (currentSeconds > 0 && playoutSeconds == currentSeconds) {
                return true;
            }
            return mIsStarted && (playoutSeconds == 0 || TimeUtil.durationToLong(info.getTrackDuration()) == 0);
        }

        /**
         * Takes the larger of the reported and node durations in whole seconds, so a device
         * reporting 0 still yields the node's value: 0 against 95 gives 95.
         */
        private long getDuration(PositionInfo info) {
            long defaultSeconds = mMediaNode.getDuration()/1000;
            long reportedSeconds = TimeUtil.durationToLong(info.getTrackDuration())/1000;
            return reportedSeconds >= defaultSeconds?reportedSeconds:defaultSeconds;
        }

        public void reset() {
            mIsStarted = false;
        }

        public void setMedia(String name) {
            mMedia = name;
        }
    }
}
