/*
 * Drives a UPnP/DLNA media renderer for one device by sending play, pause, seek, stop and position
 * queries through the shared DlnaManager, with a callback object for each kind of request.
 * playItem builds a RenderSource for the item and loads it. PlayCallback reports PLAYING and
 * starts a one-second polling loop on a Handler. PositionCallback turns each position report into
 * ticks for the RemoteListener and a STOPPED event at the end of the track. setListener must be
 * called before playItem, because the listener is used without a null check in playItem and
 * PositionCallback.
 */
package app.cast;

import action.ActionResult;
import action.ResultCallback;
import app.remote.MediaNode;
import app.remote.PlayResult;
import app.remote.PlayerState;
import app.remote.RemoteListener;
import app.util.TimeUtils;

import android.os.Handler;
import android.util.Log;

import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchService;

import dlna.DlnaManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.jupnp.model.meta.Device;
import org.jupnp.support.model.PositionInfo;

public class UpnpRenderer implements Renderer {

    /**
     * Logs under a fixed name through log4j, separate from the android.util.Log call inside the
     * timer task.
     */
    private Logger logger = Logger.getLogger("UpnpRender");

    protected RemoteListener listener;
    protected DlnaManager dlna;
    protected PlayCallback playCallback = null;
    protected MediaNode currentItem;
    private StopCallback stopCallback = null;
    protected Device device;

    private String serviceUrl;

    private String userName;

    private PauseCallback pauseCallback = null;
    private SeekCallback seekCallback = null;
    private PositionCallback positionCallback=null;

    /**
     * A Handler built with no arguments posts to the Looper of the thread that constructs the
     * renderer, so polling runs on that thread.
     */
    private Handler handler = new Handler();
    private Runnable timerTask;
    /**
     * Checked by every timer run, so stopTimer also ends a loop whose next post has already been
     * dispatched.
     */
    private AtomicBoolean timerRunning = new AtomicBoolean(false);

    private RenderSource transport;
    private String password;

    public UpnpRenderer(Device device, String serviceUrl, String userName, String password) {
        this.device = device;
        this.dlna = DlnaManager.getInstance();
        this.password = password;
        this.serviceUrl = serviceUrl;
        this.userName = userName;
    }

    /**
     * Each run clears timerTask, polls once, then posts a fresh Runnable one second later.
     * timerTask therefore always points at the single pending post, which is the one stopTimer
     * removes.
     */
    private Runnable buildTimerTask() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    timerTask = null;
                    if (device != null && timerRunning.get()) {
                        refreshPosition();
                        timerTask = buildTimerTask();
                        handler.postDelayed(timerTask, 1000);
                    }
                } catch (Exception e) {
                    Log.e("UpnpRender: ", e.toString());
                }
            }
        };
    }
    private boolean ready = false;
    /**
     * Image items are never polled. Any earlier pending post is removed before the new loop
     * starts, so two loops never run side by side.
     */
    private void startTimer() {
        if (currentItem != null && currentItem.isImage()) {
            return;
        }
        logger.debug("startTimer");
        if (timerTask != null) {
            handler.removeCallbacks(timerTask);
        }
        timerRunning.set(true);
        timerTask = buildTimerTask();
        handler.post(timerTask);
    }

    private void stopTimer() {
        // This uses the same image check as startTimer, so start and stop stay paired for the same
        // currentItem.
        if (currentItem != null && currentItem.isImage()) {
            return;
        }
        logger.debug("stopTimer");
        timerRunning.set(false);
        if (timerTask != null) {
            handler.removeCallbacks(timerTask);
            timerTask = null;
        }
    }

    @Override
    public String getAddress() {
        return device.getDetails().getModelDetails().getModelDescription();
    }

    @Override
    public void seekTo(String time) {
        if (seekCallback == null) {
            seekCallback = new SeekCallback();
        }
        // For devices matched by DeviceSearchService the service URL and user name are passed to
        // DlnaManager. Other devices get nulls. pause, play, refreshPosition and stop follow the
        // same split.
        if (DeviceSearchService.isRokuDevice(device)) {
            dlna.seek(device, seekCallback, time, serviceUrl, userName);
        } else {
            dlna.seek(device, seekCallback, time, null, null);
        }
    }

    @Override
    public boolean canSeek() {
        return ready;
    }

    /**
     * Polling stops before currentItem changes, so queries for the old item do not run against the
     * new one. Polling starts again only from PlayCallback.
     */
    @Override
    public void playItem(MediaNode item) {
        stopTimer();
        currentItem = item;
        // The transport is rebuilt on every call from the item's own factory, so the device's
        // credentials go with it.
        transport = item.createRenderer(device, serviceUrl, userName, password);
        if (item.isAudioOrVideo()) {
            // The duration is stored on the item because PositionCallback later reads it as the
            // expected length in milliseconds.
            long duration = transport.getDuration(item);
            currentItem.setDuration(duration);
            listener.onDurationChanged(duration);
        }
        if (playCallback == null) {
            playCallback = new PlayCallback();

        }
        transport.setListener(playCallback);

        // Clears the started flag so an end-of-track check for the new item is not set off by a
        // zero elapsed time left over from the previous item.
        if(positionCallback != null) positionCallback.reset();
        if(positionCallback == null) {
            positionCallback = new PositionCallback();
        }
        // The same PositionCallback instance is reused across items and only re-pointed at the new
        // URL.
        positionCallback.setTrackUri(currentItem.getUrl());

        //try to cast
        transport.load(currentItem);
        if (device != null) {
            logger.info("mirror device: " + device.getDisplayString());
        }
    }

    @Override
    public void setMuted(boolean mute) {
        ready = mute;
    }

    @Override
    public void setListener(RemoteListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isConnected() {
        return device != null;
    }

    @Override
    public String getId() {
        return device.getIdentity().getUdn().getIdentifierString();
    }

    @Override
    public String getName() {
        return device.getDetails().getFriendlyName();
    }

    @Override
    public void pause() {
        if (pauseCallback == null) {
            pauseCallback = new PauseCallback();
        }
        if (DeviceSearchService.isRokuDevice(device)) {
            dlna.pause(device, pauseCallback, serviceUrl, userName);
        } else {
            dlna.pause(device, pauseCallback, null, null);
        }
    }

    @Override
    public void play() {
        if (playCallback == null) {
            playCallback = new PlayCallback();
        }
        if (DeviceSearchService.isRokuDevice(device)) {
            logger.info("play media");
            dlna.play(device, playCallback, serviceUrl, userName);
        } else {
            dlna.play(device, playCallback, null, null);
        }
    }

    public Device getDevice() {
        return device;
    }

    public void refreshPosition() {
        if (positionCallback == null) {
            positionCallback = new PositionCallback();
        }
        // currentItem must be set before this runs, because getUrl is called on it without a
        // check.
        positionCallback.setTrackUri(currentItem.getUrl());
        if (DeviceSearchService.isRokuDevice(device)) {
            dlna.getPositionInfo(device, positionCallback, serviceUrl, userName);
        } else {
            dlna.getPositionInfo(device, positionCallback, null, null);
        }
    }

    @Override
    public void stop() {
        if (stopCallback == null) {
            stopCallback = new StopCallback();
        }
        // Polling stops before the stop request goes out, so no position query races the device as
        // it stops.
        stopTimer();

        if (DeviceSearchService.isRokuDevice(device)) {
            dlna.stop(device, stopCallback, serviceUrl, userName);
        } else {
            dlna.stop(device, stopCallback, null, null);
        }
    }

    public class PlayCallback implements ResultCallback {
        @Override
        public void onResult(boolean success, ActionResult errorCode, Object result) {
            logger.info("PlayCallback:");
            PlayerState status = PlayerState.PLAYING;
            PlayResult playResult = PlayResult.Success;

            RemoteListener listener = UpnpRenderer.this.listener;
            if (listener != null) {
                listener.onStatusChanged(status, playResult);
                startTimer();
            }

        }
    }

    private class PauseCallback implements ResultCallback {
        @Override
        public void onResult(boolean success, ActionResult errorCode, Object object) {
            logger.info("PauseCallback:");
            stopTimer();
        }
    }

    private class SeekCallback implements ResultCallback {
        @Override
        public void onResult(boolean success, ActionResult errorCode, Object object) {
            logger.info("SeekCallback:" + errorCode.name());
        }
    }

    private class StopCallback implements ResultCallback {
        @Override
        public void onResult(boolean success, ActionResult errorCode, Object object) {
            logger.info("StopCallback:");
        }
    }

    /**
     * Turns position reports into ticks and an end-of-track event for the current item.
     */
    private class PositionCallback implements ResultCallback {

        private String trackUri;
        private boolean started = false;

        /**
         * Takes the larger of the item's duration and the device-reported duration, both divided
         * by 1000 to match elapsed seconds. For example, item 180000 and reported 182000 give 182.
         */
        private long maxDurationSeconds(PositionInfo info) {
            long expectedDuration = currentItem.getDuration() / 1000;
            long actualDuration = TimeUtils.durationToLong(info.getTrackDuration()) / 1000;
            return actualDuration >= expectedDuration ? actualDuration : expectedDuration;
        }

        /**
         * A track ends when elapsed equals a positive maximum exactly. Once playback has started, it also
         * ends when elapsed or the reported duration drops back to 0.
         */
        private boolean isFinished(PositionInfo info, long maxDuration) {
            long trackElapsed = info.getTrackElapsedSeconds();
            if (maxDuration > 0 && trackElapsed == maxDuration) {
                return true;
            }

            // The started flag keeps a report of 0 at the very beginning of playback from counting
            // as the end of the track.
            if (started && (trackElapsed == 0 || TimeUtils.durationToLong(info.getTrackDuration()) == 0)) {
                return true;
            }
            return false;
        }

        /**
         * A report is dropped only when all three values are positive and the durations differ by
         * more than one second. For example, an expected 120 against a reported 122 at elapsed 5
         * gives a difference of 2, so the report is ignored and no tick is sent. If any value is
         * 0, the report is accepted.
         */
        private boolean isValid(PositionInfo info) {
            long expectedDuration = currentItem.getDuration() / 1000;
            long actualDuration = TimeUtils.durationToLong(info.getTrackDuration()) / 1000;
            long trackElapsed = info.getTrackElapsedSeconds();

            if (expectedDuration > 0 && actualDuration > 0 && trackElapsed > 0) {
                long diff = Math.abs(expectedDuration - actualDuration);
                return diff <= 1;
            }
            return true;
        }

        @Override
        public void onResult(boolean success, ActionResult errorCode, Object object) {
            if (success && errorCode == ActionResult.Ok && object instanceof PositionInfo) {
                PositionInfo info = (PositionInfo) object;

                if (info == null) {
                    return;
                }

                if (!isValid(info)) {
                    return;
                }

                long trackElapsed = info.getTrackElapsedSeconds();
                long maxDuration = maxDurationSeconds(info);

                // A tick is sent only while elapsed does not go past the maximum. The relative
                // time is passed through durationToLong rather than as elapsed seconds.
                if (trackElapsed > 0 && maxDuration > 0) {
                    started = true;
                    if (trackElapsed <= maxDuration) {
                        listener.onTick(TimeUtils.durationToLong(info.getRelTime()));
                    }
                }

                // This is checked after the tick, so a report at exactly the maximum sends its
                // last tick and then the STOPPED event.
                if (isFinished(info, maxDuration)) {
                    logger.info("Play Finished");
                    started = false;
                    stopTimer();
                    listener.onStatusChanged(PlayerState.STOPPED, PlayResult.Success);
                }
            } else {
                // A String payload is handled even when success is false. The first
                // space-separated token is parsed as the position, for example "42 of 300" gives a
                // tick of 42. Parse errors are printed and swallowed.
                if (object instanceof String) {
                    String positionStr = ((String) object);
                    try {
                        long position = Long.valueOf(positionStr.split(" ")[0]);
                        listener.onTick(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public void reset() {
            started = false;
        }

        public void setTrackUri(String trackUri) {
            this.trackUri = trackUri;
        }
    }
}
