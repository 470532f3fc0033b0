/*
 * Audio player panel that plays a MediaNode on a remote Renderer and reports playback to the rest
 * of the app as EventBus events. The caller supplies node and renderer through setNode and
 * setRenderer. play either starts playback through startPlayback, which registers this view as the
 * renderer's listener and plays the node, or resumes an already-ready renderer. The renderer calls
 * back into onDurationChanged, onTick and onStatusChanged, which update the rendererReady and
 * playRequested flags and post start, seek, pause, stop or error events. The repeat button cycles
 * the play mode and saves it in RenderSettings for the current source type.
 */
package app.remote;

import app.cast.Renderer;
import app.util.TimeUtils;

import events.ErrorEvent;
import events.ErrorType;
import events.MediaStartEvent;
import events.MediaStopEvent;
import events.PauseEvent;
import events.SeekEvent;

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
import com.obtazo.swiftlink.mirror.ui.ImgView.GlideImageView;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;

public class AudioRemoteView extends LinearLayout implements RemoteController, RemoteListener {
    private static Logger log = Logger.getLogger("AudioRemoteFragment");
    /**
     * Incremented on each construction and never decremented; each view takes the value before the
     * increment as its index, so the first view gets 0.
     */
    public static int instanceCount = 0;
    /**
     * Set by play and cleared by pause, stop and markIdle; onDurationChanged posts a start event
     * only while this is true.
     */
    protected boolean playRequested = false;
    /**
     * seekTo, pause, stop and onTick act only while this is true. play goes through startPlayback
     * while it is false and resumes the renderer while it is true.
     */
    protected boolean rendererReady = false;
    protected int duration = 0;
    protected RenderSettings.SourceType sourceType = RenderSettings.SourceType.LocalAudio;
    protected RenderSettings.PlayMode playbackMode;
    protected RenderSettings.AutoMode orderMode;
    protected View progressView;
    protected MediaNode node;
    protected Renderer renderer;
    protected GlideImageView coverImage;
    protected TextView titleText;
    protected ImageButton repeatButton;
    protected TextView statusText;
    MediaNode nextNode;
    Context context;
    protected Handler handler = new Handler();
    private int index = 0;
    private float offsetX = 0.0F;
    private float offsetY = 0.0F;
    private boolean paused = false;
    boolean autoAdvance = true;

    public AudioRemoteView(Context context) {
        super(context);
        this.playbackMode = RenderSettings.PlayMode.NormalPlayback;
        this.orderMode = RenderSettings.AutoMode.Auto;
        this.context = context;
        this.index = instanceCount++;
        this.initViews();
    }

    /**
     * Inflates the layout into this view itself, hides the progress controller, and sizes the
     * cover panel as a square whose size depends on screen width.
     */
    private void initViews() {
        LayoutInflater.from(this.getContext()).inflate(R.layout.audio_player_layout, this);
        this.progressView = this.findViewById(R.id.remote_play_controller);
        this.progressView.setVisibility(GONE);
        // 获取当前的 Resources 对象（资源管理器）
        Resources resources = this.getResources();
        boolean isTablet = false;

        //   Configuration 表示资源配置。这是应用程序资源（如布局、字符串、图像、字符串等）的特定设备的配置集
        if(resources != null) {
            // getConfiguration(): 获取系统资源的当前配置
            Configuration configuration = resources.getConfiguration();
            if(configuration != null) {
                // screenWidthDp
                // 设备当前的屏幕宽度（以dp为单位）
                if(configuration.screenWidthDp >= 600) {
                    isTablet = true;
                }
            }
        }

        int coverWidth = MirrorApplication.getInstance().getScreenWidth();
        if(isTablet) {
            // Example: a screen width of 1200 gives an 800 cover on a tablet, and the top margin
            // below becomes 800 / 4 = 200; on a phone the cover is 1200 with no margin.
            coverWidth = coverWidth * 2 / 3;
        }

        FrameLayout coverLayout = (FrameLayout) this.findViewById(R.id.remote_content_panel);
        LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(coverWidth, coverWidth);
        coverParams.topMargin = isTablet ? coverWidth / 4 : 0;
        coverParams.gravity = Gravity.CENTER_HORIZONTAL;
        coverLayout.setLayoutParams(coverParams);
        this.coverImage = (GlideImageView) this.findViewById(R.id.image);
        this.titleText = (TextView) this.findViewById(R.id.title);
        this.repeatButton = (ImageButton) this.findViewById(R.id.btn_repeat_playback);
        this.statusText = (TextView) this.findViewById(R.id.playback_state);
        this.repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles normal, repeat-one, random and back to normal, changing the button
                // background at each step; any other mode is left as is and saved unchanged below.
                switch(AudioRemoteView.this.playbackMode) {
                    case NormalPlayback:
                        AudioRemoteView.this.playbackMode = RenderSettings.PlayMode.RepeatOnePlayback;
                        AudioRemoteView.this.repeatButton.setBackgroundResource(R.drawable.cicreple);
                        break;
                    case RepeatOnePlayback:
                        AudioRemoteView.this.playbackMode = RenderSettings.PlayMode.RandomPlayback;
                        AudioRemoteView.this.repeatButton.setBackgroundResource(R.drawable.shuffle);
                        break;
                    case RandomPlayback:
                        AudioRemoteView.this.playbackMode = RenderSettings.PlayMode.NormalPlayback;
                        AudioRemoteView.this.repeatButton.setBackgroundResource(R.drawable.crepeat);
                }

                // Saved per source type so that setNode and start read the same mode back later.
                RenderSettings.getInstance(AudioRemoteView.this.sourceType).setPlayMode(AudioRemoteView.this.playbackMode);
            }
        });
    }

    @Override
    public void onStatusChanged(PlayerState state, PlayResult result) {
        // Any result other than Success idles the view and posts an error event.
        // Error_LimitationOfRender keeps its own error type; every other failure becomes Unknow.
        if(result != PlayResult.Success) {
            this.markIdle();
            EventBus.getDefault().post(new ErrorEvent(this.node, true, result == PlayResult.Error_LimitationOfRender ? ErrorType.Error_LimitationOfRender : ErrorType.Unknow));
        } else if(state != PlayerState.PLAYING) {
            if(state == PlayerState.PAUSE) {
                EventBus.getDefault().post(new PauseEvent(this.node));
            } else if(state == PlayerState.STOPPED) {
                this.markIdle();
                EventBus.getDefault().post(new MediaStopEvent(this.node));
            }
        }

    }

    @Override
    public void seekTo(int time) {
        if(this.rendererReady && this.renderer != null && this.renderer.isConnected()) {
            // TimeUtils.durationToString turns the int time into the string form the renderer's
            // seekTo takes; nothing happens unless the renderer is ready and connected.
            this.renderer.seekTo(TimeUtils.durationToString(time));
        }

    }

    @Override
    public void onTick(long time) {
        // Progress is forwarded only while ready, so ticks arriving after stop has cleared the
        // flag are dropped.
        if(this.rendererReady) {
            EventBus.getDefault().post(new SeekEvent(this.node, (int) time));
        }

    }

    @Override
    public void clear() {
        if(this.renderer != null && this.renderer.isConnected()) {
            ;
        }

    }

    @Override
    public void onDurationChanged(long time) {
        // A duration from the renderer is what marks it ready again after startPlayback cleared
        // the flag. The start event is posted only if play was requested, carrying the new
        // duration cast to int.
        this.rendererReady = true;
        this.duration = (int) time;
        if(this.playRequested) {
            EventBus.getDefault().post(new MediaStartEvent(this.node, this.duration));
        }

    }

    @Override
    public void prepare() {
        if(this.renderer != null && this.renderer.isConnected() && this.node != null) {
            this.renderer.setListener(this);
        }

        // The ready flag and a fixed duration are set even when no renderer or node is present;
        // the listener is registered only when both are.
        this.rendererReady = true;
        this.duration = (int) TimeUtils.durationToLong("10000");
    }

    protected void startPlayback() {
        if(this.renderer != null && this.renderer.isConnected() && this.node != null) {
            // Clearing the flag first means further play calls keep taking the startPlayback path
            // until onDurationChanged sets it again.
            this.rendererReady = false;
            this.renderer.setListener(this);

            if(this.renderer.isConnected()) {
                String statusString = this.getResources().getString(R.string.status_playing_on_device);
                // The [DEVICE_NAME] placeholder in the string resource is replaced with the
                // renderer's name.
                statusString = statusString.replace("[DEVICE_NAME]", this.renderer.getName());
                if(this.statusText != null) {
                    this.statusText.setText(statusString);
                    this.statusText.setVisibility(VISIBLE);
                }
            }
            this.renderer.playItem(this.node);
        }

    }

    protected void refreshView() {
        // Without a node nothing is shown. Otherwise it shows artist and album, loads the cover
        // with a fallback drawable, shows the device status when connected, and sets the repeat
        // icon for the current mode.
        if(this.node == null) {
        } else {
            String artist = this.node.getArtist();
            String album = this.node.getAlbum();
            this.titleText.setText(artist + " - " + album);
            this.coverImage.loadFile(this.node.getFile(), R.drawable.discplay);
            if(this.renderer != null && this.renderer.isConnected()) {
                String statusString = this.getResources().getString(R.string.status_playing_on_device);
                statusString = statusString.replace("[DEVICE_NAME]", this.renderer.getName());
                this.statusText.setText(statusString);
                this.statusText.setVisibility(VISIBLE);
            }

            switch(this.playbackMode) {
                case NormalPlayback:
                    this.repeatButton.setBackgroundResource(R.drawable.crepeat);
                    break;
                case RepeatOnePlayback:
                    this.repeatButton.setBackgroundResource(R.drawable.cicreple);
                    break;
                case RandomPlayback:
                    this.repeatButton.setBackgroundResource(R.drawable.shuffle);
            }

        }
    }

    /**
     * Clears the play request. rendererReady is cleared only while a connected renderer is set, so
     * without one the view stays ready.
     */
    public void markIdle() {
        this.playRequested = false;
        if(this.rendererReady && this.renderer != null && this.renderer.isConnected()) {
            this.rendererReady = false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // setNode skips refreshView while detached, so the view is filled here once it is
        // attached.
        this.refreshView();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.progressView.setVisibility(GONE);
    }

    @Override
    public void pause() {
        this.playRequested = false;
        if(this.rendererReady && this.renderer != null && this.renderer.isConnected()) {
            this.renderer.pause();
            // The pause event is posted here directly, apart from any PAUSE status the renderer
            // may report through onStatusChanged.
            EventBus.getDefault().post(new PauseEvent(this.node));
        }

    }

    @Override
    public void play() {
        // Any exception while starting or resuming is logged and swallowed, and playRequested
        // stays true.
        try {
            this.playRequested = true;
            if(!this.rendererReady) {
                this.startPlayback();
            } else {
                if(this.renderer != null) {
                    this.renderer.play();
                }

                // Posted even when no renderer is set, with the duration last recorded.
                EventBus.getDefault().post(new MediaStartEvent(this.node, this.duration));
            }
        } catch(Exception e) {
            log.error("Exception on play, exception = " + e);
        }

    }

    public void setNextNode(MediaNode node) {
        this.nextNode = node;
    }

    @Override
    public void setNode(MediaNode node) {
        this.node = node;
        // Every node switches the source to LocalAudio and reloads the play and auto modes saved
        // for it, so a mode chosen on the button carries over to the next node.
        this.sourceType = RenderSettings.SourceType.LocalAudio;
        this.playbackMode = RenderSettings.getInstance(this.sourceType).getPlayMode();
        this.orderMode = RenderSettings.getInstance(this.sourceType).getAutoMode();
        if(this.isAttachedToWindow()) {
            this.refreshView();
        }

    }

    @Override
    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public void setViewPager(ViewPager viewPager) {
    }

    @Override
    public void start() {
        // Reloads the saved mode and updates only the button icon; playback is not started here.
        this.playbackMode = RenderSettings.getInstance(this.sourceType).getPlayMode();
        switch(this.playbackMode) {
            case NormalPlayback:
                this.repeatButton.setBackgroundResource(R.drawable.crepeat);
                break;
            case RepeatOnePlayback:
                this.repeatButton.setBackgroundResource(R.drawable.cicreple);
                break;
            case RandomPlayback:
                this.repeatButton.setBackgroundResource(R.drawable.shuffle);
        }
    }

    @Override
    public void stop() {
        this.playRequested = false;
        // Only a ready, connected renderer is stopped and a MediaStopEvent posted; otherwise only
        // the play request is cleared.
        if(this.rendererReady && this.renderer != null && this.renderer.isConnected()) {
            this.renderer.stop();
            this.rendererReady = false;
            EventBus.getDefault().post(new MediaStopEvent(this.node));
        }

    }
}
