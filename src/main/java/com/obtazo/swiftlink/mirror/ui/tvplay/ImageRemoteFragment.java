/*
 * Shows a local photo in a zoomable, rotatable view and casts it to a remote renderer through
 * IRenderControl, as one page of a slideshow. playto registers the photo path and its snapped
 * rotation with the DLNA HTTP server, then asks the renderer to play the node. When the renderer's
 * stateUpdated reply reports PLAYING, the image is marked ready and checkRun schedules a
 * MediaFinishEvent after the configured photo duration. pause and stop cancel that pending timer.
 * show and hide compare render settings, so a change made while the page was hidden restarts the
 * cast.
 */
package com.obtazo.swiftlink.mirror.ui.tvplay;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.alexvasilkov.gestures.GestureController;
import com.alexvasilkov.gestures.StateController;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.bumptech.glide.Glide;
import dlna.DlnaManager;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.dlna.IRenderControl;
import com.obtazo.swiftlink.mirror.dlna.eventbus.Events;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;

public class ImageRemoteFragment extends LinearLayout implements PreviewPage, RenderCallback {
    private static Logger Log4j = Logger.getLogger(ImageRemoteFragment.class);
    protected boolean isPlaying = false;
    protected boolean isImageReady = false;
    protected View loading;
    /**
     * Runs the slide timer and renderer replies on the thread that built this view, since
     * Handler() binds to that thread's looper.
     */
    protected Handler handler = new Handler();
    protected GestureImageView gestureView;
    protected RenderSettings.SettingType type = RenderSettings.SettingType.LocalPhoto;
    protected MediaNode node;
    /**
     * Quality and resolution snapshot taken by setNode and hide; show restarts the cast when the
     * live settings differ from it.
     */
    protected RenderSettings.Quality currentQaulity = RenderSettings.Quality.High;
    protected RenderSettings.Resolution currentResolution = RenderSettings.Resolution.FullHD;

    /**
     * Pending slide-advance task; non-null means a finish event is scheduled, and checkRun relies
     * on null to avoid scheduling twice.
     */
    protected Runnable runnable;
    protected IRenderControl mRenderControl;

    public ImageRemoteFragment(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.fragment_imagepreview, this);
        loading = findViewById(R.id.loading);
        loading.setVisibility(View.GONE);
        gestureView = (GestureImageView) findViewById(R.id.gestureView);
        gestureView.getController().getSettings().setRotationEnabled(true).setRestrictRotation(true);
        gestureView.getController().setLongPressEnabled(true);

        gestureView.getController().setOnGesturesListener(new GestureController.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                Log4j.error("event text onDoubleTap");
                return super.onDoubleTap(event);
            }

            @Override
            public void onDown(MotionEvent event) {
            }

            @Override
            public void onMoveToDragAndDrop(MotionEvent event) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                return false;

            }

            @Override
            public void onUpOrCancel(MotionEvent event) {
                // When a gesture ends, the rotation is snapped to a quarter turn and the photo is
                // cast again only if that angle changed, so plain pans and zooms send nothing to
                // the renderer.
                int angle = convertRotateAngle(getRotateAngle());
                if (mLastAngle != angle) {
                    mLastAngle = angle;
                    playto();
                }
            }

        });
    }


    private int TIME = 1000;
    private long mCurrentTimeMillis = 0;
    private long mLastTimeMillis = 0;
    private long MaxTimeMillis = 1500;
    private boolean mIsCurrentPage = false;

    /**
     * Returns the controller's effective minimum zoom, or 1.0 when the view, controller or state
     * controller is missing.
     */
    public float getMinZoomValue() {
        float GestureValue = 1.0f;

        if (null != gestureView) {
            GestureController controller = gestureView.getController();
            if (null != controller) {
                StateController stateController = controller.getStateController();
                if (null != stateController) {
                    GestureValue = stateController.getEffectiveMinZoom();
                }
            }
        }

        return GestureValue;
    }

    /**
     * Raw rotation in degrees from the gesture state, not yet snapped; 0 when there is no view.
     */
    public float getRotateAngle() {
        if (null != gestureView) {
            return gestureView.getController().getState().getRotation();
        }

        return 0;
    }

    @Override
    public void setNode(MediaNode node) {
        // Snapshots the LocalPhoto settings for show to compare against; the bitmap loads now only
        // if attached, otherwise onAttachedToWindow loads it.
        this.node = node;
        type = RenderSettings.SettingType.LocalPhoto;
        currentQaulity = RenderSettings.getInstance(type).getQuality();
        currentResolution = RenderSettings.getInstance(type).getResolution();
        if (isAttachedToWindow()) {
            setupView();
        }
    }

    @Override
    public void setNextNode(MediaNode node) {

    }

    @Override
    public void setRenderer(IRenderControl control) {
        this.mRenderControl = control;
    }

    @Override
    public void play() {
        // Calling pause first cancels any pending timer, so repeated play calls never leave two
        // finish tasks. If the renderer has not confirmed the image, it is cast again; otherwise
        // only the slide timer restarts.
        pause();
        isPlaying = true;
        if (!isImageReady) {
            playto();

        } else {
            checkRun();
        }
    }

    @Override
    public void showNextView() {

    }

    @Override
    public void show() {
        RenderSettings.Quality qualityTmp = RenderSettings.getInstance(type).getQuality();
        RenderSettings.Resolution ResolutionTmp = RenderSettings.getInstance(type).getResolution();
        // While playing, changed settings stop the renderer and the local state, then cast again
        // so the new quality or resolution applies.
        if ((qualityTmp != currentQaulity || ResolutionTmp != currentResolution)) {
            if (isPlaying) {
                mRenderControl.stop();
                stop();
                play();
            }
        }
    }

    @Override
    public void seek(int position) {

    }

    boolean mIsConfigurationChanged = false;
    boolean mIsFitWindow = true;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
                newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Records the time of an orientation change only for the page currently shown.
            if (mIsCurrentPage) {
                mCurrentTimeMillis = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void clear() {
        stop();
    }

    @Override
    public void hide() {
        // Refreshing the snapshot on hide means the next show reacts only to settings changed
        // while this page was hidden.
        currentQaulity = RenderSettings.getInstance(type).getQuality();
        currentResolution = RenderSettings.getInstance(type).getResolution();
    }

    @Override
    public void setViewPager(ViewPager viewPager) {

    }

    @Override
    public void pause() {
        isPlaying = false;
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            runnable = null;
        }
    }

    @Override
    public void start() {
        mIsCurrentPage = true;
    }

    @Override
    public void stop() {
        // Unlike pause, stop also forgets readiness, so the next play casts the image again
        // instead of only restarting the timer.
        mIsCurrentPage = false;

        isPlaying = false;
        isImageReady = false;
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            runnable = null;
        }
    }

    protected void checkRun() {
        if (isImageReady && isPlaying && runnable == null) {
            // The photo duration is multiplied by 1000 to give milliseconds; for example, a
            // duration of 5 waits 5000 ms before the finish event.
            int Time = RenderSettings.getInstance(type).getPhotoDuration() * TIME;
            runnable = new Runnable() {

                @Override
                public void run() {
                    // Cleared before posting so a later checkRun can schedule again.
                    runnable = null;
                    EventBus.getDefault().post(new Events.MediaFinishEvent(node));
                }
            };
            handler.postDelayed(runnable, Time);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setupView();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the image and the loading indicator while detached; onAttachedToWindow reloads the
        // image through setupView.
        loading.setVisibility(View.GONE);
        gestureView.setImageDrawable(null);
    }

    protected void setupView() {
        if (node == null) {
            return;
        }
        // Glide loads the media path as a bitmap straight into the gesture view; a null node
        // leaves the view unchanged.
        Glide.with(getContext()).load(node.getMediaItem().getPath())
                .asBitmap().into(gestureView);
    }

    protected void playto() {
        if (mRenderControl != null) {
            // Nothing is sent unless a renderer is set, reports ready and a node exists. Readiness
            // is reset so the slide timer waits for the renderer's new PLAYING report.
            if (mRenderControl.hasReady()) {
                if (node != null) {
                    isImageReady = false;
                    mRenderControl.setCallback(this);
                    // Registers the path with the last snapped angle on the DLNA HTTP server
                    // before asking the renderer to play the node.
                    DlnaManager.getInstance().getHttpServer().addImageNode(node.getMediaItem().getPath(), mLastAngle);
                    mRenderControl.play(node);
                }
            }
        }
    }

    @Override
    public void stateUpdated(final RenderState state, final ResultState result) {
        final boolean isErrorOccur = result == ResultState.Success ? false : true;
        // The result is handled on the handler's thread, where the slide timer also runs.
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Any result other than Success stops the page and reports an error, mapping
                // Error_LimitationOfRender to its own type and everything else to Unknow.
                if (isErrorOccur) {
                    stop();
                    EventBus
                            .getDefault()
                            .post(
                                    new Events.MediaErrorEvent(
                                            node,
                                            true,
                                            result == ResultState.Error_LimitationOfRender ? Events.ErrorType.Error_LimitationOfRender
                                                    : Events.ErrorType.Unknow));
                }
                // After the first PLAYING report, later states are ignored so repeats do not
                // restart the timer; a STOPPED report before that counts as the slide finishing.
                if (isImageReady) {
                    return;
                }
                if (state == RenderState.PLAYING && !isImageReady) {
                    isImageReady = true;
                    checkRun();
                }
                if (state == RenderState.STOPPED) {
                    EventBus.getDefault().post(new Events.MediaFinishEvent(node));
                }

            }
        });

    }

    @Override
    public void nextItemPrepared(String currentUri) {

    }

    @Override
    public void positionChanged(long positionMillis) {

    }

    @Override
    public void durationAvailable(long durationMillis) {

    }

    /**
     * Last quarter-turn angle sent with the image; starts at 0, the unrotated photo.
     */
    private int mLastAngle = 0;

    /**
     * Adds 360, takes the remainder and picks the nearest quarter turn, with each upper boundary
     * included: 100 gives 90, -100 becomes 260 and gives 270, 45 gives 0, and 315 gives 270.
     */
    private int convertRotateAngle(float angle) {
        float angleTmp = (angle + 360) % 360;
        if (angleTmp > 45 && angleTmp <= 135) {
            return 90;
        } else if (angleTmp > 135 && angleTmp <= 225) {
            return 180;
        } else if (angleTmp > 225 && angleTmp <= 315) {
            return 270;
        } else {
            return 0;
        }
    }


    private boolean mIsNeedSetZoomAndOffect = false;
    private float mSetZoom = 1.0f, mSetLeft = 0, mSetTop = 0;

}
