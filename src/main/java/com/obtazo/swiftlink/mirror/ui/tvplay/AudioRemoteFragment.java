/*
 * Displays one audio item as a page, showing artist, album and artwork and letting the user cycle
 * the repeat mode, while forwarding playback commands to an IRenderControl device and reporting
 * progress over EventBus. Callers supply the item through setNode and the device through
 * setRenderer; setupView fills the UI once the view is attached. The first play() goes through
 * playto(), which registers this object as the renderer's callback and asks the device to play the
 * node. The device answers through the RenderCallback methods, and durationAvailable marks the
 * audio ready so later play, pause, seek and stop go straight to the renderer. isAudioReady and
 * isPlaying are the shared state that gate these calls and the events they post.
 */
package com.obtazo.swiftlink.mirror.ui.tvplay;

import android.content.Context;
import android.content.res.Configuration;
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
import com.obtazo.swiftlink.mirror.activity.PlayerActivity;
import com.obtazo.swiftlink.mirror.dlna.IRenderControl;
import com.obtazo.swiftlink.mirror.dlna.eventbus.Events;
import com.obtazo.swiftlink.mirror.ui.GlideImageView;
import com.obtazo.swiftlink.mirror.util.TimeUtil;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;

public class AudioRemoteFragment extends LinearLayout implements PreviewPage, RenderCallback {
    private static Logger Log4j = Logger.getLogger(AudioRemoteFragment.class);

    /**
     * Shared counter across all instances; each constructor copies the current value into ind and
     * then increments it.
     */
    public static int index = 0;

    Context mContext;
    protected MediaNode node;
    protected TextView titleTextView;
    protected TextView musicDeviceTextview;
    protected View loading;
    protected GlideImageView mImgMusicThumbnail;
    protected IRenderControl mRenderControl;
    protected ImageButton playModeButton;
    protected boolean isPlaying = false;

    /**
     * True only after durationAvailable or showNextView; until then pause, seek and stop are
     * ignored and play starts fresh through playto.
     */
    protected boolean isAudioReady = false;
    protected int audioDuration = 0;
    protected RenderSettings.SettingType type = RenderSettings.SettingType.LocalAudio;
    protected RenderSettings.PlayMode playMode = RenderSettings.PlayMode.NormalPlayback;
    /**
     * Snapshot of the transcoding setting taken in hide and setNode; show compares it with the
     * live setting to detect a change.
     */
    protected RenderSettings.Transcoding currentTrans = RenderSettings.Transcoding.Auto;
    private int ind = 0;
    protected Handler handler = new Handler();
    private float mStartY = 0, mStartX = 0;
    private boolean mIsSendMoveEvent = false;
    boolean isFirstSetNextItem = true;
    private static final float MaxDistance = 300;

    public AudioRemoteFragment(Context context) {
        super(context);
        mContext = context;
        // Post-increment, so the first instance gets 0, the second 1, and so on.
        ind = AudioRemoteFragment.index ++;
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.fragment_audiopreview, this);
        mImgMusicThumbnail = (GlideImageView)findViewById(R.id.musicThumbnail);
        titleTextView = (TextView) findViewById(R.id.musicTitleTextview);
        playModeButton = (ImageButton) findViewById(R.id.btnPlayMode);
        musicDeviceTextview = (TextView) findViewById(R.id.musicDeviceTextview);
        loading = findViewById(R.id.loading);
        loading.setVisibility(GONE);

        // Screens at least 600dp wide are treated as tablets.
        boolean isTableview = false;
        Resources res = getResources();
        if(res != null) {
             Configuration cfg = res.getConfiguration();
            if (cfg != null && cfg.screenWidthDp >= 600) {
                isTableview = true;
            }
        }

        int width = MirrorApplication.getInstance().getScreenWidth();

        // On tablets the square thumbnail is two thirds of the screen width and pushed down by a
        // quarter of that, e.g. width 1200 gives an 800 square with a 200 top margin.
        if(isTableview) {
            width =  width * 2 / 3;
        }
        FrameLayout frame = (FrameLayout) findViewById(R.id.thumbnailView);
        LayoutParams lp = new LayoutParams(width, width);
        lp.topMargin  = isTableview ? width / 4: 0;
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        frame.setLayoutParams(lp);

        playModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles Normal → RepeatOne → Random → Normal, updating the icon, then stores the
                // mode in the shared LocalAudio settings.
                switch (playMode) {
                    case NormalPlayback:
                        playMode = RenderSettings.PlayMode.RepeatOnePlayback;
                        playModeButton.setBackgroundResource(R.mipmap.tableview_music_repeatone);
                        break;
                    case RepeatOnePlayback:
                        playMode = RenderSettings.PlayMode.RandomPlayback;
                        playModeButton.setBackgroundResource(R.mipmap.tableview_music_shuffle);
                        break;
                    case RandomPlayback:
                        playMode = RenderSettings.PlayMode.NormalPlayback;
                        playModeButton.setBackgroundResource(R.mipmap.tableview_music_repeat);
                        break;
                }
                RenderSettings.getInstance(type).setPlayMode(playMode);
            }
        });
    }


    private void setNextItemToDevice() {
        if (isFirstSetNextItem && mNextNode != null) {
            if (mContext instanceof PlayerActivity) {
                PlayerActivity playerActivity = (PlayerActivity) mContext;
                playerActivity.getIsAutoPlay();
            }
        }
    }

    @Override
    public void setNode(MediaNode node) {
        // Play mode and transcoding are read from the settings here; the view is refreshed now
        // only if attached, otherwise onAttachedToWindow does it.
        this.node = node;
        type = RenderSettings.SettingType.LocalAudio;
        this.playMode = RenderSettings.getInstance(type).getPlayMode();
        this.currentTrans = RenderSettings.getInstance(type).getTranscoding();
        if (isAttachedToWindow()) {
            setupView();
        }
    }

    MediaNode mNextNode;

    @Override
    public void setNextNode(MediaNode node) {
        mNextNode = node;
    }

    @Override
    public void setRenderer(IRenderControl render) {
        mRenderControl = render;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Deferred view setup for a node set before attachment.
        setupView();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        loading.setVisibility(GONE);
    }

    @Override
    public void play() {
        // isPlaying is set first so durationAvailable knows to post the start event once the
        // device reports readiness.
        isPlaying = true;
        if (!isAudioReady) {
            playto();
        } else {
            mRenderControl.play();
            EventBus.getDefault().post(new Events.MediaStartEvent(node, audioDuration));
        }
    }

    @Override
    public void nextItemPrepared(String nextItemUri) {
        Log4j.debug("nextItemPrepared currentUri = " + nextItemUri);

        Events.MediaFinishEvent event = new Events.MediaFinishEvent(node);
        event.mIsNextItemStarting = true;
        EventBus.getDefault().post(event);
    }

    @Override
    public void pause() {
        // isPlaying is cleared even when the command is skipped, so a later durationAvailable will
        // not post a start event.
        isPlaying = false;
        if (isAudioReady && mRenderControl != null && mRenderControl.hasReady()) {
            mRenderControl.pause();
            EventBus.getDefault().post(new Events.MediaPauseEvent(node));
        }
    }

    @Override
    public void seek(int ms) {

            if (isAudioReady && mRenderControl != null && mRenderControl.hasReady()) {
                // Milliseconds are converted to the renderer's time string before sending.
                mRenderControl.seek(TimeUtil.durationToString(ms));
            }

    }

    @Override
    public void showNextView() {
        // Registers this page as the renderer's callback when a node and a ready renderer exist,
        // and marks the audio ready in all cases.
        if (mRenderControl != null && mRenderControl.hasReady() && node != null) {
            mRenderControl.setCallback(this);
        }
        isAudioReady = true;
        audioDuration = (int) TimeUtil.durationToLong("10000");

    }

    @Override
    public void  start() {
        // Re-reads the mode because another page may have changed the shared setting.
        this.playMode = RenderSettings.getInstance(type).getPlayMode();
        switch (playMode) {
            case NormalPlayback:
                playModeButton.setBackgroundResource(R.mipmap.tableview_music_repeat);
                break;
            case RepeatOnePlayback:
                playModeButton.setBackgroundResource(R.mipmap.tableview_music_repeatone);
                break;
            case RandomPlayback:
                playModeButton.setBackgroundResource(R.mipmap.tableview_music_shuffle);
                break;
        }

    }
    @Override
    public void clear() {
        if (mRenderControl != null) {
            mRenderControl.hasReady();
        }
    }

    @Override
    public void stop() {
        isPlaying = false;
        if (isAudioReady && mRenderControl != null && mRenderControl.hasReady()) {
            mRenderControl.stop();
            // Clearing readiness sends the next play() back through playto to restart on the
            // device.
            isAudioReady = false;
            EventBus.getDefault().post(new Events.MediaStopEvent(node));
        }
    }

    public void stopRender (){
        // Resets readiness like stop() but sends nothing to the device and posts no event;
        // stateUpdated uses it when the device has already stopped or failed.
        isPlaying = false;
        if (isAudioReady && mRenderControl != null && mRenderControl.hasReady()) {
            isAudioReady = false;
        }
    }

    @Override
    public void show() {
        // If transcoding changed while hidden and audio is playing, playback restarts from
        // position 0: stop clears readiness, so play goes through playto.
        if (RenderSettings.getInstance(type).getTranscoding() != currentTrans) {
            if (isPlaying) {
                EventBus.getDefault().post(new Events.MediaPauseEvent(node));
                EventBus.getDefault().post(new Events.MediaPositionEvent(node, 0));
                stop();
                play();
            }
        }
    }

    @Override
    public void hide() {
        this.currentTrans = RenderSettings.getInstance(type).getTranscoding();
    }

    protected void setupView() {

        // Without a node there is nothing to show.
        if (node == null) return;
        String artist = node.getArtist();
        String album = node.getAlbum();

        titleTextView.setText(artist + " - " + album);
        mImgMusicThumbnail.setAudioImage(node.getMediaItem(), R.mipmap.tableview_music);

        if (mRenderControl != null && mRenderControl.hasReady()) {
            String tip = getResources().getString(R.string.starting_playback_on_device_name);
            // The localized string carries a [DEVICE_NAME] placeholder that is filled with the
            // renderer's name.
            tip = tip.replace("[DEVICE_NAME]", mRenderControl.getName());
            musicDeviceTextview.setText(tip);
            musicDeviceTextview.setVisibility(VISIBLE);
        }

        switch (playMode) {
            case NormalPlayback:
                playModeButton.setBackgroundResource(R.mipmap.tableview_music_repeat);
                break;
            case RepeatOnePlayback:
                playModeButton.setBackgroundResource(R.mipmap.tableview_music_repeatone);
                break;
            case RandomPlayback:
                playModeButton.setBackgroundResource(R.mipmap.tableview_music_shuffle);
                break;
        }
    }


    protected void playto() {
        if (mRenderControl != null && mRenderControl.hasReady() && node != null) {
            // Readiness is cleared and the callback is set before play(node), so every device
            // response reaches this page and commands wait for durationAvailable.
            isAudioReady = false;
            mRenderControl.setCallback(this);
            if (mRenderControl != null && mRenderControl.hasReady()) {
                String tip = getResources().getString(R.string.starting_playback_on_device_name);
                tip = tip.replace("[DEVICE_NAME]", mRenderControl.getName());
                musicDeviceTextview.setText(tip);
                musicDeviceTextview.setVisibility(VISIBLE);
            }

            mRenderControl.play(node);
        }
    }

    @Override
    public void setViewPager(ViewPager pager) {
    }

    @Override
    public void positionChanged(long position) {
        // Positions are posted only once ready, narrowed from long to int.
        if (isAudioReady)
            EventBus.getDefault().post(new Events.MediaPositionEvent(node, (int) position));
    }

    @Override
    public void stateUpdated(RenderState state, ResultState result) {
        // Any result other than Success is an error; LimitationOfRender keeps its own error type
        // and everything else maps to Unknow.
        boolean error = result != ResultState.Success;
        if (error) {
            stopRender();
            EventBus.getDefault().post(new Events.MediaErrorEvent(node, true,
                    result == ResultState.Error_LimitationOfRender ? Events.ErrorType.Error_LimitationOfRender : Events.ErrorType.Unknow));
        } else {

            // PLAYING needs no event, PAUSE posts a pause event, and STOPPED resets readiness and
            // posts a stop event.
            if (state == RenderState.PLAYING) {
                // nothing to do while playing
            } else if (state == RenderState.PAUSE) {
                EventBus.getDefault().post(new Events.MediaPauseEvent(node));
            } else if (state == RenderState.STOPPED) {
                stopRender();
                EventBus.getDefault().post(new Events.MediaStopEvent(node));
            }
        }
    }

    @Override
    public void durationAvailable(long duration) {
        // Marks the audio ready and posts the start event only if playback is still wanted, so a
        // pause issued before the device answered suppresses it.
        isAudioReady = true;
        audioDuration = (int) duration;
        if (isPlaying) {
            EventBus.getDefault().post(new Events.MediaStartEvent(node, audioDuration));
        }
    }
}
