/*
 * Shows one audio track playing on a remote renderer: album art, an "artist - album" title, the
 * renderer's device name and a play-mode toggle. The host drives it through PlaybackController
 * calls (setRenderer, setNode, play, pause, stop), and the renderer reports back through the
 * RenderListener callbacks. Both paths end as media events posted on the default EventBus. The
 * connected flag decides what play() does: when false it calls connect(), which starts
 * loadAndPlay. It becomes true again through onTimeUpdate or prepare(). setRenderer and setNode
 * must come before play(), because connect() returns early without a renderer and a node.
 */
package com.obtazo.swiftlink.mirror.ui.tvplay;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.dlna.eventbus.Events;
import com.obtazo.swiftlink.mirror.ui.GlideImageView;
import com.obtazo.swiftlink.mirror.util.TimeUtil;

import events.ErrorEvent;
import events.MediaPauseEvent;
import events.MediaPositionEvent;
import events.MediaStartEvent;
import events.MediaStopEvent;

import org.apache.log4j.Logger;

import render.ControllableRenderer;
import org.greenrobot.eventbus.EventBus;

public class AudioRemoteView extends LinearLayout implements PlaybackController, RenderListener {

    private static Logger logger = Logger.getLogger("AudioRemoteFragment");
    /**
     * Counts constructed views, and each view takes the current value as its instanceId.
     */
    public static int instanceCount = 0;
    protected GlideImageView imageView;
    protected ControllableRenderer renderer;
    protected View loadingView;
    protected TextView titleView;
    protected ImageButton playModeButton;
    protected TextView deviceNameView;
    protected MediaNode node;
    /**
     * Set by play() and cleared by pause, stop and release. onTimeUpdate posts start events only
     * while it is true.
     */
    protected boolean playRequested = false;
    protected boolean connected = false;
    /**
     * Last position from onTimeUpdate. play() sends it with the MediaStartEvent when it resumes an
     * existing connection.
     */
    protected int position = 0;
    /**
     * Key into RenderSettings. setNode resets it to LocalAudio.
     */
    protected RenderSettings.SettingType settingType = RenderSettings.SettingType.LocalAudio;
    protected RenderSettings.PlayMode playMode = RenderSettings.PlayMode.NormalPlayback;
    protected RenderSettings.Transcoding transcoding = RenderSettings.Transcoding.Auto;
    protected Handler handler = new Handler();
    Context context;
    boolean visible = true;
    private int instanceId = 0;
    private float touchStartX = 0, touchStartY = 0;
    private boolean dragging = false;

    public AudioRemoteView(Context context) {
        super(context);
        this.context = context;
        this.instanceId = instanceCount++;
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.dlna_audio_remote_mars, this);
        loadingView = findViewById(R.id.progress);
        loadingView.setVisibility(View.GONE);

        // Configurations at least 600dp wide count as wide. There the art container shrinks to two
        // thirds of the screen width and gets a top margin of a quarter of that, e.g. 1200 gives
        // an 800 by 800 square with a 200 margin.
        boolean wide = false;
        Resources res = getResources();
        if (res != null && res.getConfiguration() != null && res.getConfiguration().screenWidthDp >= 600) {
            wide = true;
        }


        int width = MirrorApplication.getInstance().getScreenWidth();
        if (wide) {
            width = width * 2 / 3;
        }

        FrameLayout imageContainer = findViewById(R.id.center_image_parent);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
        if (wide) {
            lp.topMargin = width / 4;
        }
        lp.gravity = Gravity.CENTER_HORIZONTAL;

        imageContainer.setLayoutParams(lp);

        imageView = findViewById(R.id.center_image);
        titleView = findViewById(R.id.music_title);
        playModeButton = findViewById(R.id.play_mode);
        deviceNameView = findViewById(R.id.render_device_view);

        playModeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cycles Normal, RepeatOne, Random and back to Normal, updating the icon to match.
                switch (playMode) {
                    case NormalPlayback:
                        playMode = RenderSettings.PlayMode.RepeatOnePlayback;
                        playModeButton.setBackgroundResource(R.drawable.icon_repeat_one);
                        break;
                    case RepeatOnePlayback:
                        playMode = RenderSettings.PlayMode.RandomPlayback;
                        playModeButton.setBackgroundResource(R.drawable.icon_shuffle);
                        break;
                    case RandomPlayback:
                        playMode = RenderSettings.PlayMode.NormalPlayback;
                        playModeButton.setBackgroundResource(R.drawable.icon_repeat);
                        break;
                    default:
                        break;
                }

                // Persists the new mode for the current setting type, so setNode and start() read
                // it back later.
                RenderSettings.get(settingType).setPlayMode(playMode);
            }
        });
    }

    @Override
    public void onRenderStateChanged(RenderState state, ResultState resultState) {
        boolean error = false;
        // Any result other than Success is an error, and the state delivered with it is ignored.
        error = resultState != ResultState.Success;

        if (error) {
            release();

            // Error_LimitationOfRender keeps its own error type; every other failure is posted as
            // Unknow.
            EventBus.getDefault().post(new ErrorEvent(
                    node,
                    true,
                    resultState == ResultState.Error_LimitationOfRender ?
                            Events.ErrorType.Error_LimitationOfRender :
                            Events.ErrorType.Unknow)
            );
            return;
        }

        switch (state) {
            // PLAYING posts nothing here; start events come from onTimeUpdate instead.
            case PLAYING:
                break;
            case PAUSE:
                EventBus.getDefault().post(new MediaPauseEvent(node));
                break;
            case TRANSITIONING:
                break;
            case STOPPED:
                // release() clears playRequested so later time updates stop posting start events.
                release();
                EventBus.getDefault().post(new MediaStopEvent(node));
                break;
        }
    }

    @Override
    public void onTimeUpdate(long position) {
        // A time report proves the renderer is playing, so it marks the view connected.
        connected = true;
        this.position = (int) position;

        if (playRequested) {
            // Posts on every time update while playback is requested, so subscribers receive a
            // stream of start events that carry the current position.
            EventBus.getDefault().post(new MediaStartEvent(node, this.position));
        }
    }

    @Override
    public void seekTo(int position) {
        if (connected && renderer != null && renderer.isAvailable()) {
            // The position is in milliseconds and is converted to a duration string for the
            // renderer. Seeks are dropped while not connected.
            renderer.seekToTime(TimeUtil.millisToDurationString(position));
        }
    }

    @Override
    public void prepare() {
        if (renderer != null && renderer.isAvailable() && node != null) {
            renderer.setListener(this);
        }
        connected = true;
        position = (int) TimeUtil.durationToMillis("10000");
    }

    protected void connect() {
        if (renderer == null || !renderer.isAvailable() || node == null) {
            return;
        }
        // Stays false until the renderer's first time update, so play() calls made before that
        // would connect again.
        connected = false;
        renderer.setListener(this);

        if (renderer.isAvailable()) {
            String text = getResources().getString(R.string.mars_render_device_name_title);

            String deviceName = renderer.getName();
            // Fills the [DEVICE_NAME] placeholder of the localized label with the renderer's name.
            text = text.replace("[DEVICE_NAME]", deviceName);
            deviceNameView.setText(text);
            deviceNameView.setVisibility(View.VISIBLE);
        }

        renderer.loadAndPlay(node);
    }

    protected void refreshUi() {
        if (node == null) {
            return;
        }
        String artist = node.getArtist();
        String album = node.getAlbum();

        // The title is "artist - album", with no track name.
        titleView.setText(artist + " - " + album);
        imageView.loadFileTransformed(node.getFile(), R.drawable.android_noimage);

        if (renderer != null && renderer.isAvailable()) {
            String text = getResources().getString(R.string.mars_render_device_name_title);
            String deviceName = renderer.getName();
            text = text.replace("[DEVICE_NAME]", deviceName);
            deviceNameView.setText(text);
            deviceNameView.setVisibility(View.VISIBLE);
        }

        // Same mode-to-icon mapping as the click handler and start().
        switch (playMode) {
            case NormalPlayback:
                playModeButton.setBackgroundResource(R.drawable.icon_repeat);
                break;
            case RepeatOnePlayback:
                playModeButton.setBackgroundResource(R.drawable.icon_repeat_one);
                break;
            case RandomPlayback:
                playModeButton.setBackgroundResource(R.drawable.icon_shuffle);
                break;

            default:
                break;
        }
    }

    public void release() {
        playRequested = false;

        // connected is cleared only while the renderer is still available; otherwise the flag
        // keeps its value.
        if (connected && renderer != null && renderer.isAvailable()) {
            connected = false;
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Applies a node that was set before the view was attached.
        refreshUi();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        loadingView.setVisibility(GONE);
    }

    @Override
    public void pause() {
        // Cleared even when nothing is sent to the renderer, so pending time updates no longer
        // post start events.
        playRequested = false;

        if (connected && renderer != null && renderer.isAvailable()) {
            renderer.pause();
            EventBus.getDefault().post(new MediaPauseEvent(node));
        }
    }

    @Override
    public void play() {
        playRequested = true;

        // Without a connection, loadAndPlay starts playback, and the start event follows from
        // onTimeUpdate. With one, the renderer resumes and the event is posted at once with the
        // last known position. This branch assumes a renderer is set whenever connected is true.
        if (!connected) {
            connect();
        } else {
            renderer.play();
            EventBus.getDefault().post(new MediaStartEvent(node, position));
        }
    }

    @Override
    public void onSeek(long time) {
        if (connected) {
            EventBus.getDefault().post(new MediaPositionEvent(node, (int) time));
        }
    }

    @Override
    public void setNode(MediaNode fileNode) {
        this.node = fileNode;

        // Resets the setting type to LocalAudio and loads its play mode and transcoding. The UI
        // refreshes now only if attached; otherwise onAttachedToWindow does it.
        RenderSettings setting = RenderSettings.get(settingType = RenderSettings.SettingType.LocalAudio);
        playMode = setting.getPlayMode();
        transcoding = setting.getTranscoding();

        if (isAttachedToWindow()) {
            refreshUi();
        }
    }

    @Override
    public void start() {
        // Re-reads the play mode, so changes saved in RenderSettings elsewhere show on the button.
        RenderSettings setting = RenderSettings.get(settingType);

        playMode = setting.getPlayMode();

        switch (playMode) {
            case NormalPlayback:
                playModeButton.setBackgroundResource(R.drawable.icon_repeat);
                break;
            case RepeatOnePlayback:
                playModeButton.setBackgroundResource(R.drawable.icon_repeat_one);
                break;
            case RandomPlayback:
                playModeButton.setBackgroundResource(R.drawable.icon_shuffle);
                break;

            default:
                break;
        }
    }

    @Override
    public void stop() {
        playRequested = false;

        if (connected && renderer != null && renderer.isAvailable()) {
            renderer.stop();
            // Clearing connected makes the next play() go through connect() and loadAndPlay again,
            // not resume.
            connected = false;
            EventBus.getDefault().post(new MediaStopEvent(node));
        }
    }

    @Override
    public void clear() {
        if (renderer != null && renderer.isAvailable()) {

        }
    }

    public void setNextNode(MediaNode next) {
        this.nextNode = next;
    }

    MediaNode nextNode;

    public void setViewPager(ViewPager vp) {

    }


    @Override
    public void setRenderer(ControllableRenderer renderer) {
        // Only stores the renderer; the listener is attached in connect() or prepare().
        this.renderer = renderer;
    }
}
