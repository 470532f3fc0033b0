/*
 * Shows a thumbnail and a playing-on-device status line, and drives a ControllableRenderer for the
 * current MediaNode. It turns renderer callbacks into EventBus events. Two flags track progress:
 * playing records what the user asked for, and started records that the renderer has begun
 * reporting, which onTimeUpdate or prepare sets. play loads the node through startPlayback while
 * started is false and resumes the renderer otherwise. pause, stop and seekTo reach the renderer
 * only once started is true. setRenderer and setNode must come before play, because startPlayback
 * does nothing without both.
 */
package com.obtazo.swiftlink.mirror.ui.tvplay;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.dlna.eventbus.Events;
import com.obtazo.swiftlink.mirror.ui.GlideImageView;
import com.obtazo.swiftlink.mirror.util.TimeUtil;

import org.greenrobot.eventbus.EventBus;
import events.CompletedEvent;
import events.ErrorEvent;
import events.MediaPauseEvent;
import events.MediaPositionEvent;
import events.MediaStartEvent;

import org.apache.log4j.Logger;

import render.ControllableRenderer;

public class VideoRemoteView extends LinearLayout implements PlaybackController, RenderListener {
    private final static Logger logger = Logger.getLogger("VideoRemoteFragment");
    protected MediaNode currentNode;
    protected MediaNode nextNode;
    protected ControllableRenderer renderer;
    protected boolean playing = false;
    protected boolean started = false;
    /**
     * The last reported playback time, narrowed from long to int.
     */
    protected int position = 0;
    protected RenderSettings.SettingType settingType = RenderSettings.SettingType.LocalVideo;
    protected RenderSettings.Quality quality = RenderSettings.Quality.High;
    protected RenderSettings.Transcoding transcoding = RenderSettings.Transcoding.Auto;
    protected TextView statusView;
    protected GlideImageView thumbnailView;
    boolean enabled = true;
    Context context;

    public VideoRemoteView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_settings_video, this);
        statusView = findViewById(R.id.status_playing);
        thumbnailView = findViewById(R.id.img_preview);
    }

    @Override
    public void onRenderStateChanged(RenderState state, ResultState resultState) {
        // Any result other than Success counts as an error, whatever the state. The event carries
        // the render-limitation type only for that exact result, and Unknow for everything else.
        boolean error = resultState != ResultState.Success;
        if (error) {
            resetState();
            EventBus.getDefault().post(new ErrorEvent(currentNode,
                    true,
                    resultState == ResultState.Error_LimitationOfRender ? Events.ErrorType.Error_LimitationOfRender : Events.ErrorType.Unknow));
        } else {
            if (state == RenderState.PLAYING) {
            } else if (state == RenderState.PAUSE) {
                EventBus.getDefault().post(new MediaPauseEvent(currentNode));
            } else if (state == RenderState.STOPPED) {
                // Clearing the flags first means a later play call reloads the node through
                // startPlayback instead of resuming.
                resetState();
                CompletedEvent completedEvent = new CompletedEvent(currentNode);
                EventBus.getDefault().post(completedEvent);
            }
        }
    }

    @Override
    public void onTimeUpdate(long time) {
        // The first time report marks playback as started. Events are posted only while playing is
        // true, so updates after a pause are recorded but not broadcast.
        started = true;
        position = (int) time;
        if (playing) {
            EventBus.getDefault().post(new MediaStartEvent(currentNode, position));
        }
    }

    @Override
    public void seekTo(int position) {
        if (started && renderer != null) {
            // The position is treated as milliseconds and converted to the duration string that
            // the renderer takes.
            renderer.seekToTime(TimeUtil.millisToDurationString(position));
        }
    }

    protected void startPlayback() {
        if (renderer == null || currentNode == null) {
            return;
        }
        // Reset so that pause, stop and seek are ignored until the renderer reports time for this
        // load.
        started = false;
        // The listener is attached before loadAndPlay so the first callbacks from this load reach
        // this view.
        renderer.setListener(this);
        if (renderer.isAvailable()) {
            // The [DEVICE_NAME] placeholder in the string resource is replaced with the renderer's
            // name.
            String statusText = getResources().getString(R.string.playing_on_device).replace("[DEVICE_NAME]", renderer.getName());
            statusView.setText(statusText);
            statusView.setVisibility(VISIBLE);
        }
        renderer.loadAndPlay(currentNode);
    }


    protected void updateViews() {
        if (currentNode != null) {
            thumbnailView.loadFile(currentNode.getFile(), 0);
        }
        if (renderer != null && renderer.isAvailable()) {
            String statusText = getResources().getString(R.string.playing_on_device).replace("[DEVICE_NAME]", renderer.getName());
            statusView.setText(statusText);
        }
    }

    public void resetState() {
        playing = false;
        // Unlike stop, this sends nothing to the renderer and only resets local flags. started
        // stays set when no renderer is assigned.
        if (started && renderer != null) {
            started = false;
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateViews();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the image on detach; onAttachedToWindow reloads it through updateViews.
        thumbnailView.setImageResource(0);
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
        playing = false;
        if (started && renderer != null) {
            renderer.stop();
            started = false;
        }
    }

    @Override
    public void play() {
        playing = true;
        // Until the renderer has reported time, play loads the node from the start; after that it
        // resumes.
        if (!started) {
            startPlayback();
        } else {
            renderer.play();
        }
    }

    @Override
    public void pause() {
        playing = false;
        if (started && renderer != null) {
            renderer.pause();
        }
    }

    @Override
    public void prepare() {
        // Marks playback as started without a time update, so pause, stop and seek reach the
        // renderer immediately.
        started = true;
    }

    @Override
    public void clear() {

    }

    @Override
    public void onSeek(long position) {
        if (started) {
            EventBus.getDefault().post(new MediaPositionEvent(currentNode, (int) position));
        }
    }


    @Override
    public void setNode(MediaNode node) {
        this.currentNode = node;
        // A non-null node selects the MHVideo settings; LocalVideo applies only when the node is
        // cleared.
        settingType = RenderSettings.SettingType.LocalVideo;
        if (node != null) {
            settingType = RenderSettings.SettingType.MHVideo;
        }
        quality = RenderSettings.getSettings(settingType).getQuality();
        transcoding = RenderSettings.getSettings(settingType).getTranscoding();
        // Views are refreshed here only while attached; otherwise onAttachedToWindow does it.
        if (isAttachedToWindow()) {
            updateViews();
        }
    }

    public void setNextNode(MediaNode nextNode) {
        this.nextNode = nextNode;
    }


    @Override
    public void setRenderer(ControllableRenderer renderer) {
        this.renderer = renderer;
    }

    public void setViewPager(ViewPager viewPager) {
    }
}
