/*
 * Casts a video to a remote renderer through IRenderControl while showing a cover image and the
 * target device's name. Play, pause, seek and stop are forwarded to the renderer once isVideoReady
 * is set. Readiness comes from the renderer's duration report or from showNextView, and stop or a
 * reported error or stop clears it. Renderer callbacks become EventBus events for start with
 * duration, position, pause, finish, next-item start and error. Settings snapshots taken in
 * setNode and hide let show restart playback when quality or transcoding changed.
 */
package com.obtazo.swiftlink.mirror.ui.tvplay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.PlayerActivity;
import com.obtazo.swiftlink.mirror.dlna.IRenderControl;
import com.obtazo.swiftlink.mirror.dlna.eventbus.Events;
import com.obtazo.swiftlink.mirror.ui.GlideImageView;
import com.obtazo.swiftlink.mirror.util.TimeUtil;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;

public class VideoRemoteFragment extends LinearLayout implements PreviewPage, RenderCallback {
    private static Logger Log4j = Logger.getLogger(VideoRemoteFragment.class);

    protected GlideImageView mImgVideoCover;
    protected TextView mTxtPlayedDevice;

    protected boolean isPlaying = false;
    protected boolean isVideoReady = false;
    protected RenderSettings.SettingType type = RenderSettings.SettingType.LocalVideo;

    protected RenderSettings.Quality currentQuality = RenderSettings.Quality.High;
    protected RenderSettings.Transcoding currentTrans = RenderSettings.Transcoding.Auto;

    protected MediaNode mMediaNode;
    protected MediaNode mNextNode;
    protected IRenderControl mRenderControl = null;

    protected int mVideoDuration = 0;
    Context mContext = null;

    public VideoRemoteFragment(Context context) {
        super(context);
        mContext = context;
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.fragment_videoremotepreview, this);

        mTxtPlayedDevice = (TextView) findViewById(R.id.txtPlayedDevice);
        mImgVideoCover = (GlideImageView) findViewById(R.id.imgVideoCover);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setupView();
    }

    /**
     * Shows the node's cover. When a renderer is set and ready, replaces the [DEVICE_NAME] token
     * of the playback string with the renderer's name.
     */
    protected void setupView() {
        if (null != mMediaNode) {
            mImgVideoCover.setImage(mMediaNode.getMediaItem(), 0);
        }

        // 设置正在播放的设备名称
        if (mRenderControl != null && mRenderControl.hasReady()) {
            String str = getResources().getString(R.string.starting_playback_on_device_name);
            str = str.replace("[DEVICE_NAME]", mRenderControl.getName());
            mTxtPlayedDevice.setText(str);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the cover with resource 0 drops the image while detached; onAttachedToWindow
        // restores it.
        mImgVideoCover.setImageResource(0);
    }

    @Override
    public void setNode(MediaNode node) {
        this.mMediaNode = node;
        // A non-null node selects the MHVideo settings and a null one LocalVideo; quality and
        // transcoding are then snapshotted for show to compare against.
        type = RenderSettings.SettingType.LocalVideo;
        if (null != mMediaNode) {
            type = RenderSettings.SettingType.MHVideo;
        }
        currentQuality = RenderSettings.getInstance(type).getQuality();
        currentTrans = RenderSettings.getInstance(type).getTranscoding();
        if (isAttachedToWindow()) {
            setupView();
        }
    }

    @Override
    public void setNextNode(MediaNode node) {
        this.mNextNode = node;
    }

    @Override
    public void setRenderer(IRenderControl control) {
        this.mRenderControl = control;
    }

    @Override
    public void play() {
        // Before readiness, the whole node is cast again through playto; after it, play without
        // arguments resumes the current item.
        isPlaying = true;
        if (!isVideoReady) {
            playto();
        } else {
            mRenderControl.play();
        }
    }

    @Override
    public void showNextView() {
        // Marks the video ready without a renderer report, so later pause, seek, stop and play go
        // straight to the renderer.
        isVideoReady = true;
    }

    @Override
    public void pause() {
        isPlaying = false;
        // Pause, seek and stop reach the renderer only once it is ready; before that they only
        // update the local flag or do nothing.
        if (isVideoReady) {
            if (mRenderControl != null) {
                mRenderControl.pause();
            }
        }
    }

    @Override
    public void seek(int progress) {
        if (isVideoReady) {
            if (mRenderControl != null) {
                // TimeUtil.durationToString turns the progress into the string form the renderer's
                // seek takes.
                mRenderControl.seek(TimeUtil.durationToString(progress));
            }
        }
    }

    @Override
    public void stop() {
        isPlaying = false;
        if (isVideoReady) {
            if (mRenderControl != null) {
                mRenderControl.stop();
                isVideoReady = false;
            }
        }
    }

    /**
     * Clears the same flags as stop but sends no command, for when the renderer itself has already
     * reported stopping or failing.
     */
    public void stopRender() {
        isPlaying = false;
        if (isVideoReady) {
            if (mRenderControl != null) {
                isVideoReady = false;
            }
        }
    }

    @Override
    public void clear() {
    }

    @Override
    public void show() {
        // Only a playing page is restarted, and only when quality or transcoding differ from the
        // snapshot taken in setNode or hide.
        if (isPlaying) {
            RenderSettings.Quality qualityTmp = RenderSettings.getInstance(type).getQuality();
            RenderSettings.Transcoding transTmp = RenderSettings.getInstance(type).getTranscoding();
            if (qualityTmp != currentQuality || transTmp != currentTrans) {
                stop();
                play();
            }
        }
    }

    @Override
    public void nextItemPrepared(String currentUri) {
        Log4j.debug("nextItemPrepared currentUri = " + currentUri);
        // The mIsNextItemStarting flag tells listeners the device has already moved on to the
        // prepared next item.
        Events.MediaFinishEvent event = new Events.MediaFinishEvent(mMediaNode);
        event.mIsNextItemStarting = true;
        EventBus.getDefault().post(event);
    }


    @Override
    public void hide() {
        currentQuality = RenderSettings.getInstance(type).getQuality();
        currentTrans = RenderSettings.getInstance(type).getTranscoding();
    }

    @Override
    public void setViewPager(ViewPager viewPager) {

    }

    @Override
    public void start() {

    }

    protected void playto() {
        if (mRenderControl != null && mMediaNode != null) {
            // Readiness is reset so commands wait for the next duration report. The device-name
            // label shows only when the renderer reports ready, but the node is sent either way.
            isVideoReady = false;
            mRenderControl.setCallback(this);

            if (mRenderControl.hasReady()) {
                String str = getResources().getString(R.string.starting_playback_on_device_name);
                str = str.replace("[DEVICE_NAME]", mRenderControl.getName());
                mTxtPlayedDevice.setText(str);
                mTxtPlayedDevice.setVisibility(View.VISIBLE);
            }
            mRenderControl.play(mMediaNode);
        }
    }

    @Override
    public void positionChanged(long positionMillis) {
        // Positions are forwarded only after readiness, with the milliseconds narrowed to int.
        if (isVideoReady) {
            EventBus.getDefault().post(
                    new Events.MediaPositionEvent(mMediaNode, (int) positionMillis));
        }
    }

    boolean isFirstSetNextItem = true;

    private void setNextItemToDevice() {
        if (isFirstSetNextItem && mNextNode != null) {
            boolean isAutoPlay = false;
            if (mContext instanceof PlayerActivity) {
                isAutoPlay = ((PlayerActivity) mContext).getIsAutoPlay();
            }
            if (isAutoPlay) {
                isFirstSetNextItem = false;
                mRenderControl.setNextItem(mNextNode);
            }
        }
    }

    @Override
    public void stateUpdated(final RenderState state, final ResultState result) {
        // Handled on the calling thread. Errors clear local state and post an error event. PAUSE
        // and STOPPED map to pause and finish events, and PLAYING posts nothing because the start
        // event comes from durationAvailable.
        boolean isErrorOccur = result == ResultState.Success ? false
                : true;
        if (isErrorOccur == true) {
            stopRender();
            EventBus
                    .getDefault()
                    .post(
                            new Events.MediaErrorEvent(
                                    mMediaNode,
                                    true,
                                    result == ResultState.Error_LimitationOfRender ? Events.ErrorType.Error_LimitationOfRender
                                            : Events.ErrorType.Unknow));
        } else if (state != RenderState.PLAYING) {
            if (state == RenderState.PAUSE) {
                EventBus.getDefault().post(new Events.MediaPauseEvent(mMediaNode));
            } else if (state == RenderState.STOPPED) {
                stopRender();
                Events.MediaFinishEvent event = new Events.MediaFinishEvent(mMediaNode);
                EventBus.getDefault().post(event);
            }
        }
    }

    @Override
    public void durationAvailable(long durationMillis) {
        // The duration report marks the video ready; the start event, carrying the duration in
        // milliseconds, is posted only if playback is still wanted.
        isVideoReady = true;
        mVideoDuration = (int) durationMillis;
        if (isPlaying) {
            EventBus.getDefault().post(
                    new Events.MediaStartEvent(mMediaNode, mVideoDuration));
        }
    }

}
