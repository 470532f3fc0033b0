/*
 * Shows a photo in a gesture-enabled image view while the same node is loaded on a remote
 * renderer, then advances after a timed delay. When a rotation gesture ends, the angle snaps to
 * the nearest quarter turn. A changed angle is registered with the DLNA server for the file path,
 * and the node is loaded on the renderer again. ready becomes true on the handler once the
 * renderer reports PLAYING. Together with playRequested it arms a one-shot hideTask that posts a
 * CompletedEvent after the configured photo duration. pause, stop and clear cancel the pending
 * task.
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

import com.alexvasilkov.gestures.views.GestureImageView;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.dlna.eventbus.Events;

import d0.i_2;
import dlna.DlnaManager;
import events.CompletedEvent;
import events.ErrorEvent;

import org.apache.log4j.Logger;

import render.ControllableRenderer;
import org.greenrobot.eventbus.EventBus;

public class ImageRemoteView extends LinearLayout implements PlaybackController, RenderListener {

    private static Logger logger = Logger.getLogger("ImageRemoteFragment");
    protected MediaNode node;
    protected ControllableRenderer renderer;
    protected GestureImageView imageView;
    protected View loadingView;
    protected boolean playRequested = false;
    /**
     * Set when the renderer first reports PLAYING after a load; saveRotation and stop clear it.
     */
    protected boolean ready = false;
    /**
     * Non-null exactly while a completion is pending; cleared when it runs, in pause() and in
     * stop().
     */
    protected Runnable hideTask;
    protected Handler handler = new Handler();
    protected RenderSettings.SettingType settingType = RenderSettings.SettingType.LocalPhoto;
    protected RenderSettings.Quality quality = RenderSettings.Quality.High;
    protected RenderSettings.Resolution resolution = RenderSettings.Resolution.FullHD;
    private int hideDelayMs = 1000;
    private long lastRotateTime = 0, startTime = 0;
    private long holdDelayMs = 1500;
    private boolean rotating = false;
    /**
     * Last snapped angle sent to the server, in degrees: 0, 90, 180 or 270.
     */
    private int rotation = 0;
    boolean scaling = false, gesturesEnabled = true;
    private boolean zoomLocked = false;
    private float minZoom = 1, lastX = 0, lastY = 0;

    public ImageRemoteView(Context context) {
        super(context);
        initGestures();
    }

    private void initGestures() {
        LayoutInflater.from(getContext()).inflate(R.layout.dlna_image_remote_mars, this);
        loadingView = findViewById(R.id.progress);
        loadingView.setVisibility(GONE);
        imageView = findViewById(R.id.center_image);

        imageView.getController().getSettings().setRotationEnabled(true);
        imageView.getController().getSettings().setRestrictRotation(true);
        imageView.getController().setLongPressEnabled(true);

        imageView.getController().setOnGesturesListener(new com.alexvasilkov.gestures.GestureController.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                logger.error("event text onDoubleTap");

                return super.onDoubleTap(e);
            }

            @Override
            public void onUpOrCancel(MotionEvent e) {
                // Runs when the finger lifts. Only a changed snapped angle triggers a reload, so a
                // pan or zoom does not reload the renderer.
                int bestRotateAngle = snapRotation(getRotateAngle());
                if (rotation != bestRotateAngle) {
                    rotation = bestRotateAngle;
                    saveRotation();
                }
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public void onDown(MotionEvent ev) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                return false;
            }
        });
    }

    private int snapRotation(float r) {
        float bestRotation = 0;
        // Adding 360 before the modulo maps angles down to -360 into 0..360, e.g. -100 becomes 260
        // and snaps to 270. Boundaries belong to the lower quarter: 45 gives 0 and 135 gives 90.
        r = ((r + 360) % 360);
        if (r > 45 && r <= 135) {
            bestRotation = 90;
        } else if (r > 135 && r <= 225) {
            bestRotation = 180;
        } else if (r > 225 && r <= 315) {
            bestRotation = 270;
        } else {
            bestRotation = 0;
        }

        return (int) bestRotation;
    }

    @Override
    public void onRenderStateChanged(final RenderState state, ResultState resultState) {
        boolean error = false;
        error = resultState != ResultState.Success;

        // stop() clears ready before the error is posted. The state that came with a failed
        // result is not handled.
        if (error) {
            stop();

            EventBus.getDefault().post(new ErrorEvent(
                    node,
                    true,
                    resultState == ResultState.Error_LimitationOfRender ?
                            Events.ErrorType.Error_LimitationOfRender :
                            Events.ErrorType.Unknow)
            );
            return;
        }

        // Once ready, later state reports are ignored, including STOPPED.
        if (ready) {
            return;
        }

        // Handling moves onto the handler's Looper, the one of the thread that built the view. The
        // inner ready check repeats because several reports can be queued before the first one
        // runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state == RenderState.PLAYING) {
                    if (ready == false) {
                        ready = true;
                        scheduleAutoHide();
                    }
                }

                if (state == RenderState.STOPPED) {
                    EventBus.getDefault().post(new CompletedEvent(node));
                }
            }
        });
    }

    protected void scheduleAutoHide() {
        // Arms at most one timer, and only after the renderer is playing and playback was
        // requested.
        if (!ready || !playRequested || hideTask != null) {
            return;
        }

        // The photo duration is in seconds, e.g. 3 gives a 3000 ms delay.
        int duration = RenderSettings.get(settingType).getPhotoDuration() * 1000;
        hideTask = new Runnable() {
            @Override
            public void run() {
                hideTask = null;
                EventBus.getDefault().post(new CompletedEvent(node));
            }
        };
        handler.postDelayed(hideTask, duration);
    }

    @Override
    public void onTimeUpdate(long time) {
    }

    @Override
    public void seekTo(int position) {
    }

    @Override
    public void prepare() {
    }

    public float getMinZoomValue() {
        if (imageView != null) {
            com.alexvasilkov.gestures.StateController state = imageView.getController().getStateController();
            if (state != null) {
                return state.getEffectiveMinZoom();
            }
        }
        // Falls back to 1 when there is no view or state controller.
        return 1.0f;
    }

    public float getRotateAngle() {
        if (imageView != null) {
            // Current gesture rotation in degrees, which may be negative or beyond 360 until
            // snapped.
            return imageView.getController().getState().getRotation();
        }
        return 0.0f;
    }

    protected void saveRotation() {
        if (renderer == null || !renderer.isAvailable()) {
            return;
        }
        if (renderer == null || node == null) {
            return;
        }
        // Clearing ready lets the renderer's next PLAYING report arm the auto-hide timer again.
        ready = false;
        renderer.setListener(this);
        // Registers the file path with the current rotation before the renderer is asked to load
        // the node.
        DlnaManager.getInstance().getServer().register(node.getFile().getPath(), rotation);
        renderer.loadAndPlay(node);
    }


    protected void loadImage() {

        // Without a node nothing is loaded. Called on attach, and from setNode only while
        // attached.
        if (node == null) {
            return;
        }

        i_2.t(getContext()).w(node.getFile().getPath()).j0().p(imageView);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        loadImage();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Records when the orientation changed, but only between start() and stop().
            if (rotating) {
                lastRotateTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        loadingView.setVisibility(GONE);
        // Drops the drawable so a detached view holds no image.
        imageView.setImageDrawable(null);
    }

    @Override
    public void pause() {
        playRequested = false;
        if (hideTask != null) {
            handler.removeCallbacks(hideTask);
            hideTask = null;
        }
    }

    @Override
    public void play() {
        // Cancels any pending timer first, so each play() starts a full photo duration.
        pause();

        playRequested = true;

        // Not ready means the renderer must load the photo first, and the timer is armed when
        // PLAYING arrives.
        if (!ready) {
            saveRotation();
        } else {
            scheduleAutoHide();
        }
    }

    @Override
    public void onSeek(long time) {
    }

    @Override
    public void setNode(MediaNode fileNode) {
        this.node = fileNode;
        // Resets the setting type to LocalPhoto and loads its quality and resolution.
        RenderSettings mars_setting = RenderSettings.get(settingType = RenderSettings.SettingType.LocalPhoto);
        quality = mars_setting.getQuality();
        resolution = mars_setting.getResolution();

        if (isAttachedToWindow()) {
            loadImage();
        }
    }

    @Override
    public void start() {
        rotating = true;
    }

    @Override
    public void stop() {
        rotating = false;
        playRequested = false;
        // Clearing ready makes the next play() reload the photo on the renderer.
        ready = false;

        if (hideTask != null) {
            handler.removeCallbacks(hideTask);
            hideTask = null;
        }
    }

    @Override
    public void clear() {
        stop();
    }

    public void setNextNode(MediaNode next) {
        //not implements
    }

    public void setViewPager(ViewPager vp) {
        //not implements
    }

    @Override
    public void setRenderer(ControllableRenderer renderer) {
        this.renderer = renderer;
    }

}
