/*
 * Receives an incoming screen mirror and shows it full screen. It sizes and creates a SurfaceView
 * or a rotated TextureView for the sender's screen, builds a video renderer and an audio player
 * chosen by client type, and feeds frames to the renderer. MirrorService drives it through
 * onMirrorInfoChanged, which calls launchRender; the surface callbacks created there call
 * startRender, and surface destruction and onDestroy lead back to stopRender. Frames enter through
 * onFrame and leave through nextConfigFrame and nextFrame, sharing frameQueue and configFrame,
 * while renderLock keeps renderer creation and teardown from overlapping. A draggable floating
 * button opens a menu where the fit mode and the fixed-landscape switch are chosen and applied
 * through applyViewType.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

import analytics.AnalyticsManager;
import app.util.UiUtil;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;


import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.entity.AudioFormatInfo;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.service.model.EventMirrorDurationForTV;
import com.obtazo.swiftlink.mirror.service.model.EventPairResult;
import com.obtazo.swiftlink.mirror.service.model.NeroMessage;
import com.obtazo.swiftlink.mirror.tv.ui.RoundedRectanglePopWindow;
import com.obtazo.swiftlink.mirror.tv.ui.TabItem;

import frame.FrameData;

import audio.playback.AudioDecoder;
import audio.playback.RawAudioPlayer;

import app.network.CommonUtils;
import app.network.DeviceInfo2;
import app.network.JsonUtil;
import app.network.MirrorStopEvent;
import app.network.PairAnswer;
import app.network.PairMessage;
import app.network.PairResult;
import app.network.PairType;
import app.network.SpeedListener;
import app.network.SpeedMonitor;

import app.audio.SocketCore;

import mirror.render.FrameSource;
import mirror.render.ImageRenderer;
import mirror.render.MediaCodecRender;
import mirror.render.Renderer;
import mirror.render.SyncMediaCodecRender;

import device.DeviceType;

import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registers itself with MirrorService for status and info callbacks in onCreate and removes itself
 * in onDestroy. As FrameSource it is passed to the renderer in startRender, so the renderer pulls
 * frames back through nextConfigFrame and nextFrame. As SpeedListener it is removed from
 * SpeedMonitor in onDestroy.
 */
public class MirrorActivity extends Activity implements MirrorService.MirrorStatusListener, MirrorService.MirrorInfoListener,
        FrameSource, View.OnClickListener, SpeedListener {
    private LinearLayout containerLayout;
    FrameLayout floatLayout;
    private LinearLayout settingsPanel;
    RadioGroup modeGroup;
    TextView exitText;
    TextView switchLabel;
    Switch toggleSwitch;
    private View popupView;
    Button confirmButton;
    private LinearLayout menuPanel;
    private TextureView textureView;
    private SurfaceView surfaceView;
    private TabItem tabItem;
    private ImageView closeButton;
    private LinearLayout loadingLayout;
    private View loadingView;
    private TextView titleText;
    private TextView subtitleText;

    /**
     * Set in startRender and cleared in stopRender. startRender refuses to build a second one
     * while it is set, onFrame drops every non-config frame while it is null, and
     * onMirrorInfoChanged checks its type to decide between rebuilding and resuming.
     */
    private Renderer renderer;
    /**
     * Created in startRender only for the iOS, MAC, Android and PC client types, stopped and
     * cleared in stopRender, and its track released in onDestroy.
     */
    private RawAudioPlayer audioPlayer = null;
    /**
     * Single-slot handoff for the latest type 2 frame, guarded by configLock. A newer type 2 frame
     * overwrites one the renderer has not read yet, and nextConfigFrame empties the slot after
     * each read.
     */
    private FrameData configFrame;
    /**
     * Unbounded queue between onFrame, which puts frames, and nextFrame, which takes them. It is
     * declared with a raw type, so nextFrame casts each element to FrameData.
     */
    private LinkedBlockingQueue frameQueue = new LinkedBlockingQueue<>();

    /**
     * Mirror info that the views are sized from. onMirrorInfoChanged stores it just before
     * launchRender, so startRender, computeViewSizeFromInfo, the surface callbacks and the
     * duration event in onDestroy all read the same value.
     */
    private ScreenMirrorProto.MirrorInfoEntity currentMiMirrorInfo;

    private Logger logger = Logger.getLogger("MirrorActivity");
    private DisplayMetrics dm;

    private Timer tTimer;
    private Timer waitForInitTimer;
    AudioManager audioManager;
    AudioFocusRequest audioFocusRequest;
    /**
     * Last view size in pixels, stored by launchRender when it builds a new view and by
     * applyViewType. surfaceCreated reads these fields rather than its own locals, so a later
     * resize is picked up.
     */
    private int mirrorWindowWidth = 0;
    private int mirrorWindowHeight = 0;

    private long lastTapTime = 0L;
    /**
     * Guards configFrame and serves as the monitor that nextConfigFrame waits on; putConfigFrame
     * and stopRender notify it.
     */
    private final Object configLock = new Object();
    /**
     * Serializes startRender and stopRender, so a surface callback and onMirrorInfoChanged cannot
     * create and tear down a renderer at the same time.
     */
    private final Object renderLock = new Object();
    private MirrorService mirrorService;
    private MirrorFramePool mirrorManager;
    private boolean audioRunning = false;
    private Handler handler = new Handler();

    /**
     * Set by onFirstFrameShown and never reset here. onMirrorInfoChanged uses it to resume an
     * existing ImageRenderer instead of relaunching.
     */
    private boolean firstFrameShown = false;
    Animation aniHide = null;
    /**
     * Long and short side of the physical display, taken from real metrics in onCreate. Because
     * they ignore the current rotation, computeViewSize gets the same inputs in either
     * orientation.
     */
    int portraitHeight = 0;
    int portraitWidth = 0;
    /**
     * Set once an ACTION_MOVE actually moves the floating button, so the click that ends a drag
     * does not open the menu.
     */
    boolean dragged = false;
    /**
     * Fit mode used by computeViewSize: 0 fits the whole source inside the display, 1 scales it to
     * cover the display and may overflow it, 2 takes the full display size. It is also the index
     * of the matching radio button in modeGroup.
     */
    int viewType = 0;
    boolean paused = false;
    boolean started = false;
    long createTime = System.currentTimeMillis();
    SurfaceHolder.Callback surfaceCallback = null;
    /**
     * Key of the form width##height##portraitFlag from the last launchRender. When the key repeats
     * and the old surface is still valid, launchRender reuses the view instead of rebuilding it.
     */
    String lastMirrorInfo = "";
    /**
     * Loaded from MirrorController in onCreate and changed only in applyViewType, which writes it
     * back to MirrorController. When true, computeViewSize lays the source out against the
     * display's landscape size.
     */
    boolean fixedScreen = true;

    /**
     * Same listener instance is used for requesting and for abandoning focus, which the pre-O
     * abandonAudioFocus call needs in order to match the earlier request.
     */
    AudioManager.OnAudioFocusChangeListener focusListener =
            focusChange -> onAudioFocusChange(focusChange);
    /**
     * Set when a frame of any type other than 1 or 2 is queued. The next type 1 frame empties the
     * queue before it is added, so it is not played behind older frames.
     */
    boolean needClear = false;

    private float touchDownX, touchDownY;
    private int viewStartX, viewStartY;
    /**
     * Static, so it is readable without an activity reference. It is set from the application's
     * angle only when an ImageRenderer is built, and reset to 0 in stopRender and onCreate.
     */
    public static int mirrorQuality = 0;

    /**
     * Returning false leaves the touch unconsumed, so the overlay's normal touch handling still
     * runs.
     */
    private static boolean passTouchOverlay(View target, MotionEvent event) {
        return false;
    }

    /**
     * Returning false leaves the touch unconsumed, so the floating image's normal touch handling
     * still runs.
     */
    private static boolean passTouchImage(View target, MotionEvent event) {
        return false;
    }

    /**
     * Ignores every focus change. The listener only gives the focus request a callback to register
     * and later abandon.
     */
    private static void onAudioFocusChange(int focusChange) {
    }

    /**
     * Stores the frame and wakes any renderer thread blocked in nextConfigFrame, all under
     * configLock so the waiter sees the new value.
     */
    private void putConfigFrame(FrameData frame) {
        logger.info("putConfigFrame");
        synchronized (configLock) {
            this.configFrame = frame;
            configLock.notifyAll();
        }

    }

    /**
     * Called from nextConfigFrame while configLock is already held; Java monitors are reentrant,
     * so taking the lock again does not block.
     */
    private void clearConfigFrame() {
        logger.info("clearConfigFrame");
        synchronized (configLock) {
            this.configFrame = null;
        }
    }

    /**
     * Returns null when the manager throws or when setting up the track throws. startRender passes
     * that result straight to RawAudioPlayer without checking it.
     */
    private AudioTrack createAndroidAudioTrack() {
        logger.info("Create New Android Audio Track");
        AudioTrack audioTrack = null;
        try {
            audioTrack = MirrorManager.getInstance().createAndroidAudioTrack();
            if (audioTrack != null) {
                audioTrack.setVolume(1.0f);
                audioTrack.getPlaybackParams().setSpeed(1.0f);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("getAndroidAudioTrack:" + e.toString());
            return null;
        }
        return audioTrack;
    }

    /**
     * Same pattern as createAndroidAudioTrack, using the manager's iOS track; used for both iOS
     * playback paths in startRender.
     */
    private AudioTrack createIOSAudioTrack() {
        logger.info("Create New IOS Audio Track");
        AudioTrack audioTrack = null;
        try {
            audioTrack = MirrorManager.getInstance().createIosAudioTrack();
            if (audioTrack != null) {
                audioTrack.setVolume(1.0f);
                audioTrack.getPlaybackParams().setSpeed(1.0f);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("getIOSAudioTrack:" + e.toString());
            return null;
        }
        return audioTrack;
    }

    /**
     * Same pattern as createAndroidAudioTrack, using the manager's Mac track.
     */
    private AudioTrack createMacAudioTrack() {
        logger.info("Create New Mac Audio Track");
        AudioTrack audioTrack = null;
        try {
            audioTrack = MirrorManager.getInstance().createMacAudioTrack();
            if (audioTrack != null) {
                audioTrack.setVolume(1.0f);
                audioTrack.getPlaybackParams().setSpeed(1.0f);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("getMacAudioTrack:" + e.toString());
            return null;
        }
        return audioTrack;
    }

    /**
     * Same pattern as createAndroidAudioTrack, using the manager's Windows track for PC senders.
     */
    private AudioTrack createWindowsAudioTrack() {
        logger.info("Create New Windows Audio Track");
        AudioTrack audioTrack = null;
        try {
            audioTrack = MirrorManager.getInstance().createWindowsAudioTrack();

            if (audioTrack != null) {
                audioTrack.setVolume(1.0f);
                audioTrack.getPlaybackParams().setSpeed(1.0f);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("getWindowsAudioTrack:" + e.toString());
            return null;
        }
        return audioTrack;
    }

    // Fits the mirrored screen into the display; computed sizes are rounded up to even values
    private int[] computeViewSize(int screenWidth, int screenHeight) {
        int width = 0;
        int height = 0;
        // Portrait means the sender's screen is taller than wide. It picks the branch when the
        // screen is not fixed, and it becomes the third element of the result.
        boolean isPortrait = screenHeight > screenWidth;
        logger.debug("getViewSize isPortrait:" + isPortrait + " mPortraitWidth:" + portraitWidth + " " +
                "mPortraitHeight:" + portraitHeight + " mCurrentViewType:" + viewType + "; mIsFixedScreen = " + fixedScreen);
        // In fixed mode the display is always treated as landscape: the long side is the width and
        // the short side is the height. Example on a 1920x1080 display with a 1080x2400 source and
        // type 0: the scaled height is 2400/1080*1920, about 4266, which exceeds 1080, so the
        // width becomes 1080/2400*1080 = 486 and the result is {486, 1080, 1}.
        if (fixedScreen) {
            // Type 0 fits the source: start at full width, and if the proportional height
            // overflows, fix the height and shrink the width instead. Only the computed side is
            // rounded up to even; the other side is a display dimension.
            if (viewType == 0) {
                width = portraitHeight;
                int scaledHeight = (int) ((float) screenHeight * 1.0f / screenWidth * width);
                height = portraitWidth;
                if (scaledHeight > height) {
                    width = (int) ((float) screenWidth * 1.0f / screenHeight * height);
                    if (width % 2 != 0) {
                        width++;
                    }
                } else {
                    height = scaledHeight % 2 == 0 ? scaledHeight : scaledHeight + 1;
                }
            } else if (viewType == 1) {
                width = portraitHeight;
                int scaledHeight = (int) ((float) screenHeight * 1.0f / screenWidth * width);
                height = portraitWidth;
                if (scaledHeight <= height) {
                    width = (int) ((float) screenWidth * 1.0f / screenHeight * height);
                    if (width % 2 != 0) {
                        width++;
                    }
                } else {
                    height = scaledHeight % 2 == 0 ? scaledHeight : scaledHeight + 1;
                }
            } else if (viewType == 2) {
                height = portraitWidth;
                width = portraitHeight;
            }
            logger.debug("getViewSize mirrorWindowWidth:" + width + " mirrorWindowHeight:" + height);
        } else if (isPortrait) {
            if (viewType == 0) {
                width = portraitWidth;
                int scaledHeight = (int) ((float) screenHeight * 1.0f / screenWidth * width);
                height = portraitHeight;
                if (scaledHeight > height) {
                    width = (int) ((float) screenWidth * 1.0f / screenHeight * height);
                    if (width % 2 != 0) {
                        width++;
                    }
                } else {
                    height = scaledHeight % 2 == 0 ? scaledHeight : scaledHeight + 1;
                }
            } else if (viewType == 1) {
                width = portraitWidth;
                int scaledHeight = (int) ((float) screenHeight * 1.0f / screenWidth * width);
                height = portraitHeight;
                if (scaledHeight <= height) {
                    width = (int) ((float) screenWidth * 1.0f / screenHeight * height);
                    if (width % 2 != 0) {
                        width++;
                    }
                } else {
                    height = scaledHeight % 2 == 0 ? scaledHeight : scaledHeight + 1;
                }
            } else if (viewType == 2) {
                height = portraitHeight;
                width = portraitWidth;
            }
            logger.debug("getViewSize mirrorWindowWidth:" + width + " mirrorWindowHeight:" + height);
        } else {
            if (viewType == 0) {
                width = portraitWidth;
                int scaledHeight = (int) ((float) screenWidth * 1.0f / screenHeight * width);
                height = portraitHeight;
                if (scaledHeight > height) {
                    width = (int) ((float) screenHeight * 1.0f / screenWidth * height);
                    if (width % 2 != 0) {
                        width++;
                    }
                } else {
                    height = scaledHeight % 2 == 0 ? scaledHeight : scaledHeight + 1;
                }
            } else if (viewType == 1) {
                width = portraitWidth;
                int scaledHeight = (int) ((float) screenWidth * 1.0f / screenHeight * width);
                height = portraitHeight;
                if (scaledHeight <= height) {
                    width = (int) ((float) screenHeight * 1.0f / screenWidth * height);
                    if (width % 2 != 0) {
                        width++;
                    }
                } else {
                    height = scaledHeight % 2 == 0 ? scaledHeight : scaledHeight + 1;
                }
            } else if (viewType == 2) {
                height = portraitWidth;
                width = portraitHeight;
            }
            logger.debug("getViewSize mirrorWindowWidth:" + width + " mirrorWindowHeight:" + height);
        }
        logger.debug("getViewSize; isPortrait: " + isPortrait
                + " mirrorInfoScreenHeight: " + screenHeight
                + " mirrorInfoScreenWidth: " + screenWidth
                + " mPortraitWidth: " + portraitWidth
                + " mPortraitHeight: " + portraitHeight);
        // The third element feeds the lastMirrorInfo key in launchRender.
        return new int[]{width, height, isPortrait ? 1 : 0};
    }

    /**
     * Needs currentMiMirrorInfo to be set; applyViewType returns early when it is null, before any
     * call here.
     */
    private int[] computeViewSizeFromInfo() {
        int mirrorInfoScreenWidth = currentMiMirrorInfo.getScreenWidth();
        int mirrorInfoScreenHeight = currentMiMirrorInfo.getScreenHeight();
        return computeViewSize(mirrorInfoScreenWidth, mirrorInfoScreenHeight);
    }

    /**
     * Tints the switch track and thumb for the checked and unchecked states. Any exception is
     * logged and not thrown, so a tint problem never blocks the menu.
     */
    private void applySwitchTint(boolean isChecked) {
        try {
            if (isChecked) {
                toggleSwitch.setTrackTintList(ColorStateList.valueOf(Color.parseColor("")));
                toggleSwitch.setThumbTintList(ColorStateList.valueOf(Color.parseColor("")));
            } else {
                toggleSwitch.setTrackTintList(ColorStateList.valueOf(Color.parseColor("")));
                toggleSwitch.setThumbTintList(ColorStateList.valueOf(Color.parseColor("")));
            }
        } catch (Exception e) {
            logger.error("Exception on UpdateSwitchButtonState, ex = " + e);
        }
    }

    /**
     * Builds the renderer and audio player for a view whose surface is ready, then starts the
     * renderer with this activity as its frame source. Callers are the SurfaceView and TextureView
     * callbacks and the reuse path in launchRender. The whole build runs under renderLock, and any
     * exception is logged and not rethrown.
     */
    private void startRender(View view, ScreenMirrorProto.MirrorInfoEntity info) {
        synchronized (renderLock) {
            if (renderer == null) {
                try {
                    logger.info("startRender, show loading");
                    loadingView.setVisibility(View.VISIBLE);
                    requestAudioFocus();
                    frameQueue.clear();
                    // Video capabilities decide the renderer type; stale frames are cleared just
                    // above so the new renderer starts from an empty queue.
                    ScreenMirrorProto.VideoCapabilities videoCapabilities = mirrorService.getVideoCapabilities();
                    logger.info("videoCapabilities : " + videoCapabilities.toString());
                    // Both rate limits at -1 select SyncMediaCodecRender when the sender provides
                    // codec info; any other pair selects MediaCodecRender.
                    boolean frameRate60 = videoCapabilities.getMaxFrameRate() == -1 && videoCapabilities.getMinFrameRate() == -1;
                    // Without codec info the frames go to ImageRenderer, and mirrorQuality then
                    // takes the application's angle.
                    if (info.hasCodecInfo()) {
                        logger.info("startRender, isHighPerformanceMode: SDK_INT:" + android.os.Build.VERSION.SDK_INT + " LOLLIPOP:" + android.os.Build.VERSION_CODES.LOLLIPOP);
                        if (frameRate60) {
                            renderer = new SyncMediaCodecRender();
                            logger.info("mMirrorRender is SyncMediaCodecRender because 60 Frame rate");
                        } else {
                            renderer = new MediaCodecRender();
                            logger.info("mMirrorRender is MediaCodecRender");
                        }
                    } else {
                        logger.info("mMirrorRender is ImageRender");
                        renderer = new ImageRenderer();
                    }
                    if (renderer instanceof ImageRenderer) {
                        mirrorQuality = MirrorApplication.getInstance().getAngle();
                    }
                    logger.info("startRender, mMirrorRender:" + renderer.getClass().toString());

                    // A TextureView needs a new Surface wrapped around its SurfaceTexture, while a
                    // SurfaceView already owns one through its holder.
                    Surface surface = !MirrorApplication.getInstance().isSurfaceView(view)
                            ? new Surface(((TextureView) view).getSurfaceTexture())
                            : ((SurfaceView) view).getHolder().getSurface();
                    // On API 31 and above the surface gets a 24 fps hint, applied only when the
                    // display can switch without a visible transition.
                    if (android.os.Build.VERSION.SDK_INT >= 31)
                        surface.setFrameRate(24, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT, Surface.CHANGE_FRAME_RATE_ONLY_IF_SEAMLESS);
                    // Audio setup depends on the sender's client type. Each known type overwrites
                    // the format with fixed raw-PCM values, and a client type outside the four
                    // handled below gets no audio player at all.
                    ScreenMirrorProto.ClientInfo clientInfo = mirrorService.getClientInfo();
                    ScreenMirrorProto.AudioInfoEntity audioCpInfo = clientInfo.getAudioCapabilities();
                    AudioFormatInfo audioFormatInfo = new AudioFormatInfo();
                    if (audioCpInfo != null) {
                        audioFormatInfo = new AudioFormatInfo(audioCpInfo.getType(), audioCpInfo.getFormatName(),
                                audioCpInfo.getSampleRate(), audioCpInfo.getChannels(), audioCpInfo.getBitRate());
                    }
                    if (renderer instanceof MediaCodecRender || renderer instanceof ImageRenderer || renderer instanceof SyncMediaCodecRender) {
                        // iOS plays 2-channel 44100 Hz output. The version check picks a player
                        // without a decoder when compareVersions returns zero or more for the
                        // reference version and the client version; otherwise an AAC AudioDecoder
                        // is built from the sender's capabilities.
                        if (clientInfo.getType().equals(ScreenMirrorProto.ClientType.iOS)) {
                            logger.debug(("MediaCodecRender iOS; sdk version = " + android.os.Build.VERSION.SDK_INT));
                            AudioDecoder audioDecoder = null;
                            AudioFormatInfo iosAudioFormatInfo = new AudioFormatInfo();
                            if (audioCpInfo != null)
                                iosAudioFormatInfo = new AudioFormatInfo(audioCpInfo.getType(), MediaFormat.MIMETYPE_AUDIO_AAC,
                                        audioCpInfo.getSampleRate(), audioCpInfo.getChannels(), audioCpInfo.getBitRate());
                            audioFormatInfo.setAudioFormat("audio/raw");
                            audioFormatInfo.setChannel(2);
                            audioFormatInfo.setSampleRate(44100);
                            audioFormatInfo.setBitRate(96000);
                            audioFormatInfo.setClientType(ScreenMirrorProto.ClientType.iOS);
                            // In both branches pairResult becomes "Yes"; onDestroy reports it in
                            // the mirror duration event.
                            if (CommonUtils.compareVersions("2.0.33(1)", clientInfo.getVersion()) >= 0) {
                                audioPlayer = new RawAudioPlayer(audioFormatInfo, createIOSAudioTrack(), this, 2, true);
                                audioPlayer.startPlayback();
                                pairResult = "Yes";
                            } else {
                                audioDecoder = new AudioDecoder(iosAudioFormatInfo, clientInfo.getType());
                                audioPlayer = new RawAudioPlayer(audioFormatInfo, createIOSAudioTrack(), this, audioDecoder, 2, false);
                                audioPlayer.startPlayback();
                                pairResult = "Yes";
                            }
                            MirrorManager.getInstance().setClientType(ScreenMirrorProto.ClientType.iOS);
                        } else if (clientInfo.getType().equals(ScreenMirrorProto.ClientType.MAC)) {
                            logger.debug(("MediaCodecRender MAC"));
                            audioFormatInfo.setAudioFormat("audio/raw");
                            audioFormatInfo.setChannel(1);
                            audioFormatInfo.setSampleRate(48000);
                            audioFormatInfo.setBitRate(96000);
                            audioFormatInfo.setClientType(ScreenMirrorProto.ClientType.MAC);
                            audioPlayer = new RawAudioPlayer(audioFormatInfo, createMacAudioTrack(), this, 4, false);
                            audioPlayer.startPlayback();
                            pairResult = "Yes";
                            MirrorManager.getInstance().setClientType(ScreenMirrorProto.ClientType.MAC);
                        } else if (clientInfo.getType().equals(ScreenMirrorProto.ClientType.Android)) {
                            String androidAudioFormat = "audio/mp4a-latm";
                            // A positive result from compareVersionParts for the client's version
                            // switches the format to raw, mono, 44100 Hz and skips the decoder.
                            if (CommonUtils.compareVersionParts("", clientInfo.getVersion()) > 0) {
                                androidAudioFormat = "audio/raw";
                            }
                            logger.debug(("MediaCodecRender android version:" + clientInfo.getVersion() + " audioFormat:" + androidAudioFormat));
                            if (androidAudioFormat == "audio/raw") {
                                audioFormatInfo.setAudioFormat(androidAudioFormat);
                                audioFormatInfo.setChannel(1);
                                audioFormatInfo.setSampleRate(44100);
                                audioFormatInfo.setBitRate(96000);
                                audioFormatInfo.setClientType(ScreenMirrorProto.ClientType.Android);
                                audioPlayer = new RawAudioPlayer(audioFormatInfo, createAndroidAudioTrack(), this);
                                audioPlayer.startPlayback();
                                pairResult = "Yes";
                            } else {
                                AudioDecoder AndroidDecoder = null;
                                AudioFormatInfo androidAudioFormatInfo = new AudioFormatInfo();
                                if (audioCpInfo != null)
                                    androidAudioFormatInfo = new AudioFormatInfo(audioCpInfo.getType(), androidAudioFormat,
                                            audioCpInfo.getSampleRate(), audioCpInfo.getChannels(), audioCpInfo.getBitRate());
                                AndroidDecoder = new AudioDecoder(androidAudioFormatInfo, clientInfo.getType());
                                audioPlayer = new RawAudioPlayer(audioFormatInfo, createAndroidAudioTrack(), this, AndroidDecoder, 2, false);
                                audioPlayer.startPlayback();
                                pairResult = "Yes";
                            }
                            MirrorManager.getInstance().setClientType(ScreenMirrorProto.ClientType.Android);
                        } else if (clientInfo.getType().equals(ScreenMirrorProto.ClientType.PC)) {
                            logger.debug(("MediaCodecRender PC"));
                            audioFormatInfo.setAudioFormat("audio/raw");
                            audioFormatInfo.setChannel(2);
                            audioFormatInfo.setSampleRate(48000);
                            audioFormatInfo.setBitRate(96000);
                            audioFormatInfo.setClientType(ScreenMirrorProto.ClientType.PC);
                            audioPlayer = new RawAudioPlayer(audioFormatInfo, createWindowsAudioTrack(), this);
                            audioPlayer.startPlayback();
                            pairResult = "Yes";
                            MirrorManager.getInstance().setClientType(ScreenMirrorProto.ClientType.PC);
                        }
                    }
                    // From here the renderer pulls frames through nextConfigFrame and nextFrame on
                    // its own schedule.
                    renderer.start(view, surface, info, this);
                    logger.debug("startRender end");
                } catch (Exception e) {
                    logger.error("startRender:" + e.toString());
                }
            } else {
                logger.error("startRender Render has already started");
            }
        }
    }

    /**
     * Stores the AudioManager and, on API 26 and above, the focus request, so stopRender can
     * abandon the same request later. The request result is only logged, so playback starts
     * whether or not focus was granted.
     */
    private void requestAudioFocus() {
        try {
            AudioManager manager = audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
            int result = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setAcceptsDelayedFocusGain(false)
                        .setOnAudioFocusChangeListener(focusListener)
                        .build();
                result = audioManager.requestAudioFocus(audioFocusRequest);
            } else {
                result = manager.requestAudioFocus(focusListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
            logger.info("stopOtherAppAudios result: " + result + "; "
                    + (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tears down in order: clear the config slot and wake any reader, push an end frame into the
     * queue, stop the renderer, then stop audio. Audio focus is abandoned only after all of these
     * succeed, because an exception returns early.
     */
    private void stopRender() {
        synchronized (renderLock) {
            mirrorQuality = 0;
            if (renderer != null) {
                logger.debug("stopRender");
                try {
                    clearConfigFrame();
                    // Wakes a renderer thread blocked in nextConfigFrame; the slot was just
                    // cleared, so that thread returns null instead of waiting forever.
                    synchronized (configLock) {
                        configLock.notifyAll();
                    }
                    // The type 4 frame with a null payload wakes a consumer blocked in nextFrame's
                    // take(), the same frame nextFrame returns when it fails.
                    frameQueue.put(new FrameData(null, 4, -1));
                    renderer.stop();
                    renderer = null;
                    if (audioPlayer != null) {
                        audioPlayer.stopPlayback();
                        audioPlayer = null;
                    }
                    logger.debug("stopRender end");
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    logger.debug("stopRender " + ex.toString());
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    logger.debug("stopRender " + ex.toString());
                    return;
                }
                // Abandons focus with the API matching the request made in requestAudioFocus.
                try {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        if (audioManager != null && audioFocusRequest != null) {
                            audioManager.abandonAudioFocusRequest(audioFocusRequest);
                        }
                    } else {
                        if (audioManager != null && focusListener != null) {
                            audioManager.abandonAudioFocus(focusListener);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                logger.error("stopRender Render has already stopped");
            }
        }


    }

    /**
     * Applies a menu choice. A change of the fixed-landscape switch is stored, saved to
     * MirrorController and followed by a codec restart, so the view is not resized here. A change
     * of fit mode alone resizes the current view in place. When neither value changed, nothing
     * happens.
     */
    private void applyViewType(int viewType, boolean screenMode) {
        boolean changed = fixedScreen != screenMode;
        if (changed) {
            fixedScreen = screenMode;
            MirrorController.getInstance().setFixedLandscapeScreen(fixedScreen);
            this.viewType = viewType;
            mirrorService.restartVideoCodec();
        } else if (this.viewType != viewType) {
            this.viewType = viewType;
            if (currentMiMirrorInfo == null) {
                return;
            }
            // A compatible screen uses the SurfaceView, which is resized from the new view type.
            // Otherwise the rotated TextureView is resized from the fit size.
            if (MirrorApplication.getInstance().isCompatibleScreen(fixedScreen, currentMiMirrorInfo)) {
                if (surfaceView != null) {
                    int[] viewSize = computeViewSizeFromInfo();
                    mirrorWindowWidth = viewSize[0];
                    mirrorWindowHeight = viewSize[1];
                    ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
                    if (fixedScreen) {
                        params.width = mirrorWindowWidth;
                        params.height = mirrorWindowHeight;
                    } else {
                        // An unfixed SurfaceView is laid out long side as width. Example: a
                        // computed {1080, 1920} becomes 1920 wide and 1080 high.
                        params.width = mirrorWindowWidth > mirrorWindowHeight ? mirrorWindowWidth : mirrorWindowHeight;
                        params.height = mirrorWindowWidth < mirrorWindowHeight ? mirrorWindowWidth : mirrorWindowHeight;
                    }
                    surfaceView.setLayoutParams(params);
                }
                // Only ImageRenderer supports a perspective mode, which is turned on for the
                // stretch type.
                if (renderer instanceof ImageRenderer) {
                    ((ImageRenderer) renderer).setUsePerspective(viewType == 2);
                }
            } else {
                if (textureView != null) {
                    // The cases below size from the fit (type 0) size, whichever type the view was laid out in
                    this.viewType = 0;
                    int[] fitSize = computeViewSizeFromInfo();
                    this.viewType = viewType;
                    mirrorWindowWidth = fitSize[0];
                    mirrorWindowHeight = fitSize[1];
                    ViewGroup.LayoutParams params = textureView.getLayoutParams();
                    // The TextureView is rotated by -90 degrees, so its width is set from the
                    // short side and its height from the long side.
                    switch (this.viewType) {
                        case 0:
                            params.width = mirrorWindowWidth < mirrorWindowHeight ? mirrorWindowWidth : mirrorWindowHeight;
                            params.height = mirrorWindowWidth > mirrorWindowHeight ? mirrorWindowWidth : mirrorWindowHeight;
                            textureView.setLayoutParams(params);
                            break;
                        case 1:
                            // Type 1 scales the fit size by the larger of the two display-to-view
                            // ratios so it covers the screen. Example on 1080x1920 with a fit size
                            // of {864, 1920}: the ratios are 1.25 and 1.0, so the view becomes
                            // 1080 by 2400.
                            float ratioX = (float) portraitWidth / mirrorWindowWidth;
                            float ratioY = (float) portraitHeight / mirrorWindowHeight;
                            float ratio = Math.max(ratioX, ratioY);
                            int width = mirrorWindowWidth < mirrorWindowHeight ? mirrorWindowWidth : mirrorWindowHeight;
                            int height = mirrorWindowWidth > mirrorWindowHeight ? mirrorWindowWidth : mirrorWindowHeight;
                            params.width = (int) (width * ratio);
                            params.height = (int) (height * ratio);
                            textureView.setLayoutParams(params);
                            break;
                        case 2:
                            // Type 2 simply takes the display's portrait dimensions.
                            params.width = portraitWidth;
                            params.height = portraitHeight;
                            textureView.setLayoutParams(params);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Drives the TextureView path: the renderer starts once the SurfaceTexture exists and stops
     * when it is destroyed.
     */
    TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            logger.debug("mTextureView->onSurfaceTextureAvailable, width = " + width + ", height = " + height);
            startRender(textureView, currentMiMirrorInfo);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            logger.debug("mTextureView->onSurfaceTextureSizeChanged, width = " + width + ", height = " + height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            logger.debug("mTextureView->onSurfaceTextureDestroyed");
            stopRender();
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    /**
     * Runs on the UI thread. It either restarts rendering on the existing view, when the size key
     * repeats and that view's surface is still valid, or replaces the container's content with a
     * new SurfaceView or a TextureView rotated by -90 degrees. In the replace case, rendering
     * starts later from the new view's surface callback. Both paths then start the frame pool and
     * tell the service to begin mirroring.
     */
    public void launchRender(ScreenMirrorProto.MirrorInfoEntity info) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logger.debug("LaunchRender: Start to getViewSize");
                int[] viewSize = computeViewSize(info.getScreenWidth(), info.getScreenHeight());
                int mirrorWindowWidth = viewSize[0];
                int mirrorWindowHeight = viewSize[1];
                // Key used to detect an unchanged layout, for example "486##1080##1".
                String mirrorInfo = mirrorWindowWidth + "##" + mirrorWindowHeight + "##" + viewSize[2];
                logger.debug("LaunchRender: getViewSize end, mirrorWindowWidth = " + mirrorWindowWidth + ", mMirrorWindowWidth = "
                        + MirrorActivity.this.mirrorWindowWidth + ", mirrorWindowHeight = " + mirrorWindowHeight + ", mMirrorWindowHeight = "
                        + MirrorActivity.this.mirrorWindowHeight + ", mLastMirrorInfo = " + lastMirrorInfo);
                View view = null;
                boolean valid = false;
                // Reuse needs the same key and a live surface of the view type the current screen
                // mode would pick; anything else rebuilds.
                if (mirrorInfo.equals(lastMirrorInfo)) {
                    if (MirrorApplication.getInstance().isCompatibleScreen(fixedScreen, info)) {
                        view = surfaceView;
                        if (surfaceView != null && surfaceView.getHolder() != null && surfaceView.getHolder().getSurface() != null && surfaceView.getHolder().getSurface().isValid()) {
                            valid = true;
                        }
                    } else {
                        view = textureView;
                        if (textureView != null && textureView.isAvailable()) {
                            valid = true;
                        }
                    }
                }

                logger.info("LaunchRender: view is " + (view == null ? "Null" : "Not Null") + "; isValid = " + valid);
                // Updated before the branch, so the next call compares against this layout even
                // when a rebuild follows.
                lastMirrorInfo = mirrorInfo;
                if (valid && view != null) {
                    logger.info("LaunchRender->startRender: View is Valid, start render again");
                    startRender(view, currentMiMirrorInfo);
                } else {
                    logger.debug("Create SurfaceView, width:" + mirrorWindowWidth + " height:" + mirrorWindowHeight);
                    MirrorActivity.this.mirrorWindowWidth = mirrorWindowWidth;
                    MirrorActivity.this.mirrorWindowHeight = mirrorWindowHeight;
                    // Every child is removed before the new view is added, so only one render view
                    // is ever in the container.
                    containerLayout.removeAllViews();
                    if (MirrorApplication.getInstance().isCompatibleScreen(fixedScreen, info)) {
                        if (textureView != null)
                            containerLayout.removeView(textureView);

                        logger.debug("Create new SurfaceView");
                        surfaceView = new SurfaceView(MirrorActivity.this);

                        // With a SurfaceView the overlays are not rotated; surfaceCreated may
                        // rotate them again to match the source's orientation.
                        floatLayout.setRotation(0);
                        loadingView.setRotation(0);
                        settingsPanel.setRotation(0);
                        view = surfaceView;

                    } else {
                        if (surfaceView != null)
                            containerLayout.removeView(surfaceView);

                        logger.debug("Create new TextureView");
                        // The TextureView and every overlay are rotated by -90 degrees so that
                        // portrait content fills a landscape display.
                        textureView = new TextureView(MirrorActivity.this);
                        textureView.setRotation(-90);

                        floatLayout.setRotation(-90);
                        loadingView.setRotation(-90);
                        settingsPanel.setRotation(-90);
                        view = textureView;
                    }
                    try {
                        // The view is added with the computed size; surfaceCreated and
                        // applyViewType may adjust the size later.
                        containerLayout.addView(view, mirrorWindowWidth, mirrorWindowHeight);
                    } catch (Exception e) {
                        logger.error("addView Exception:" + e.toString());
                    }
                    // The callback below is held in a field so onPause can detach it from the
                    // holder.
                    if (MirrorApplication.getInstance().isCompatibleScreen(fixedScreen, info)) {
                        surfaceCallback = new SurfaceHolder.Callback() {
                            private long lastChangeTime = 0;

                            @Override
                            public void surfaceCreated(SurfaceHolder holder) {
                                // Reapplies the stored size when the surface appears, using long
                                // side as width when the screen is not fixed, as in applyViewType.
                                ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
                                int windowWidth = MirrorActivity.this.mirrorWindowWidth;
                                int windowHeight = MirrorActivity.this.mirrorWindowHeight;
                                if (fixedScreen) {
                                    params.width = windowWidth;
                                    params.height = windowHeight;
                                } else {
                                    params.width = windowWidth > windowHeight ? windowWidth : windowHeight;
                                    params.height = windowWidth < windowHeight ? windowWidth : windowHeight;
                                }
                                surfaceView.setLayoutParams(params);
                                // Overlays rotate only for a portrait source on an unfixed screen.
                                if (currentMiMirrorInfo != null) {
                                    boolean isPortrait = currentMiMirrorInfo.getScreenWidth() < currentMiMirrorInfo.getScreenHeight();
                                    isPortrait = isPortrait && !fixedScreen;
                                    setRotationByOrientation(isPortrait);
                                }
                                logger.debug("LaunchRender: mSurfaceView->surfaceCreated, mMirrorWindowWidth = " + MirrorActivity.this.mirrorWindowWidth + ", mMirrorWindowHeight = " + MirrorActivity.this.mirrorWindowHeight);
                                startRender(surfaceView, currentMiMirrorInfo);
                            }

                            @Override
                            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                                logger.debug("LaunchRender: surfaceChanged, width = " + width + ", height = " + height);
                            }

                            @Override
                            public void surfaceDestroyed(SurfaceHolder holder) {
                                logger.debug("LaunchRender: surfaceDestroyed");
                                stopRender();
                            }
                        };
                        surfaceView.getHolder().addCallback(surfaceCallback);
                    } else {
                        textureView.setSurfaceTextureListener(surfaceTextureListener);
                    }
                }
                // Called in both the reuse and rebuild paths, so mirroring begins even when
                // rendering will start later from a surface callback.
                mirrorManager.start();
                mirrorService.beginMirror();
            }
        });
    }

    /**
     * Entry point for incoming frames. Type 2 frames go to the config slot even before a renderer
     * exists; other frames are queued only while a renderer is set and are dropped otherwise.
     * put() blocks only on interruption, because the queue is unbounded.
     */
    @Override
    public void onFrame(FrameData frame) {
        // Type 2 frames carry the configuration and are handed over separately
        if (frame.type == 2) {
            putConfigFrame(frame);

        } else if (renderer != null) {
            try {
                // A type 1 frame arriving after some other queued type empties the queue first,
                // dropping the frames the renderer has not consumed yet.
                if (frame.type == 1) {

                    if (needClear == true) {
                        frameQueue.clear();
                        needClear = false;
                        if (!frameQueue.isEmpty()) {
                            frameQueue.clear();
                        }
                    }

                } else if (frame.type != 2) {
                    needClear = true;
                }
                frameQueue.put(frame);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Blocks the renderer thread until a config frame is present, then hands it over and empties
     * the slot, so each config frame is returned once. It returns null when woken by stopRender,
     * which clears the slot before notifying, or when the wait is interrupted.
     */
    @Override
    public FrameData nextConfigFrame() {
        FrameData data;
        logger.info("getConfigFrame");
        synchronized (configLock) {
            if (configFrame == null) {
                try {
                    configLock.wait();
                } catch (InterruptedException e) {
                    logger.error("getConfigFrame:" + e.toString());
                }
            }
            logger.info("getConfigFrame return");
            data = configFrame;
            clearConfigFrame();
        }
        return data;
    }

    /**
     * Called by the renderer for each frame and blocks in take() while the queue is empty.
     */
    @Override
    public FrameData nextFrame() {
        try {
            // When the queue backs up, skip ahead to the next type 1 frame
            while (frameQueue.size() > 24) {
                FrameData frameData = (FrameData) frameQueue.take();
                if (frameData.type == 1)
                    return frameData;
            }
            // With 24 or fewer frames waiting, frames are returned in arrival order. If the
            // backlog loop drains to 24 without finding a type 1 frame, it falls through to this
            // plain take.
            return (FrameData) frameQueue.take();
        } catch (Exception ex) {
            logger.error("getMirrorFrame Exception:" + ex.toString());
            // Any failure returns the same type 4 end frame that stopRender queues.
            return new FrameData(null, 4, -1);
        }
    }

    /**
     * SpeedMonitor callbacks may come from another thread, so the UI work is posted to the UI
     * thread. The hide animation runs only when the layout was not already visible, and the layout
     * is then made visible.
     */
    @Override
    public void onSpeedUpdate() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lastTapTime = System.currentTimeMillis();
                if (loadingLayout.getVisibility() != View.VISIBLE) {
                    if (aniHide != null) {
                        loadingLayout.startAnimation(aniHide);
                    }
                }
                loadingLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Called by the renderer once it has shown a frame. The flag is written right away, while the
     * loading spinner is hidden on the UI thread.
     */
    @Override
    public void onFirstFrameShown() {

        logger.debug("onFirstFrameShowed ");
        this.firstFrameShown = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * tabItem registers this listener in onCreate, but clicks are ignored.
     */
    @Override
    public void onClick(View v) {

    }

    private float dragScale = 1.0F;

    /**
     * Turns the floating button, loading spinner and settings panel by -90 degrees for portrait
     * content and back to 0 otherwise. Each view is skipped when null, so it can run before
     * onCreate has found them.
     */
    public void setRotationByOrientation(boolean isPortrait) {
        if (floatLayout != null) {
            logger.info("setRotation: isPortrait = " + isPortrait);
            floatLayout.setRotation(isPortrait ? -90 : 0);
        }

        if (loadingView != null) {
            loadingView.setRotation(isPortrait ? -90 : 0);
        }

        if (settingsPanel != null) {
            settingsPanel.setRotation(isPortrait ? -90 : 0);
        }
    }

    /**
     * Stays null unless startRender built an audio player for a known client type; onDestroy sends
     * it as-is in the duration event.
     */
    private String pairResult;

    /**
     * Reacts to new mirror info from the service. Info with codec info always stops the current
     * renderer, so the instanceof check below fails and a full relaunch follows. Info without
     * codec info while an ImageRenderer has already shown a frame only restarts mirroring on the
     * existing renderer, leaving currentMiMirrorInfo unchanged.
     */
    @Override
    public void onMirrorInfoChanged(ScreenMirrorProto.MirrorInfoEntity info) {
        logger.debug("onMirrorInfoChanged:" + info);
        try {

            if (!isDestroyed()) {
                if (info != null) {
                    setRotationByOrientation(info.getScreenWidth() < info.getScreenHeight());
                }
                if (info.hasCodecInfo()) {
                    logger.debug("stopRender---onMirrorInfoChanged");
                    stopRender();
                }
                if (firstFrameShown && renderer instanceof ImageRenderer) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mirrorService.beginMirror();
                            mirrorManager.start();
                        }
                    });
                } else {
                    currentMiMirrorInfo = info;
                    launchRender(info);
                }
            }
        } catch (Exception ex) {
            logger.error("onMirrorInfoChanged:" + info);
        }
    }

    /**
     * Finishes the activity when the sender disconnects or the session returns to Prepared; every
     * other status is ignored. finish() is posted to the UI thread because the callback may come
     * from a service thread.
     */
    @Override
    public void onMirrorStatusChanged(MirrorStatus status, MirrorError statusInfo) {
        logger.debug("onMirrorStatusChanged:" + status + " " + statusInfo);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (status) {
                    case Disconnected: {
                        finish();
                        break;
                    }
                    case Prepared: {
                        logger.debug("onMirrorStatusChanged: " + status + " finish");
                        finish();
                        break;
                    }
                }
            }
        });
    }

    /**
     * Auto-accepts a pairing request: it posts Agree, stores the sender as the paired device and
     * reports a "Yes" pair result with the device type name.
     */
    private void acceptPairing(DeviceInfo2 deviceInfo) {
        DeviceType deviceType = DeviceType.fromType(deviceInfo.getDeviceType());
        EventBus.getDefault().post(new PairResult(PairAnswer.Agree));
        TargetDeviceInfo selectedTargetDevice = new TargetDeviceInfo();

        TargetInfo targetInfo = new TargetInfo();
        targetInfo.setId(deviceInfo.getDeviceId());
        // The stored target always uses port 6001, whatever port the request came from.
        targetInfo.setPort(6001);
        targetInfo.setIp(deviceInfo.getIp());
        targetInfo.setName(deviceInfo.getName());
        targetInfo.setType(deviceInfo.getDeviceType());

        selectedTargetDevice.setTargetInfo(targetInfo);
        MirrorApplication.getInstance().setPairedDevice(selectedTargetDevice, true);
        AnalyticsManager.getInstance().sendEvent(new EventPairResult("Yes", deviceType.name()).toJson(), NeroMessage.EVENT_PAIR_RESULT);
    }

    /**
     * Caps a panel to a square that fits the window. The width becomes the window's shorter side
     * minus a margin given in dp, and the height wraps its content but is clamped after layout.
     * Example: a 1920x1080 window, 30 dp margin and density 2 give 1080 - 60 = 1020 px.
     */
    public static void adjustViewSize(Activity activity, View view, int margin) {
        if (activity == null || view == null) {
            return;
        }
        int screenWidth;
        int screenHeight;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {// Android 11 and above
            WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            Rect bounds = metrics.getBounds();
            screenWidth = bounds.width();
            screenHeight = bounds.height();
        } else {// Before Android 11
            DisplayMetrics outMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            screenWidth = outMetrics.widthPixels;
            screenHeight = outMetrics.heightPixels;
        }

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();

        // Calculate the size of view
        int marginPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, margin, dm);
        // Never negative, even when the margin exceeds the shorter side.
        int viewSize = Math.max(0, Math.min(screenWidth, screenHeight) - marginPx);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = viewSize;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(layoutParams);
        }
        // The listener reruns on every layout and sets the height only when it overflows and is
        // not yet clamped, which stops the new layout from setting it again.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // 当布局高度大于view尺寸时，强制设置高度为view尺寸
                int height = bottom - top;
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if(params == null) {
                    return;
                }
                if (height > viewSize && params.height != viewSize) {
                    params.height = viewSize;
                    view.setLayoutParams(params);
                }
            }
        });
    }

    /**
     * Back first closes the popup if it is showing. While mirroring, a first press shows a hint
     * and a second press within 3 seconds exits; in any other status the activity closes
     * immediately.
     */
    @Override
    public void onBackPressed() {

        if (popupView.getVisibility() == View.VISIBLE) {
            popupView.setVisibility(View.INVISIBLE);
            return;
        }

        if (mirrorService.getMirrorStatus() == MirrorStatus.Mirroring) {
            long now = System.currentTimeMillis();

            // Example: presses 2 seconds apart exit; presses 4 seconds apart only refresh the
            // timestamp and show the hint again.
            if (now - lastBackPressTime < 3 * 1000) {
                super.onBackPressed();
            } else {
                lastBackPressTime = now;

                RoundedRectanglePopWindow popWindow = new RoundedRectanglePopWindow(this);
                popWindow.setInformation(getString(R.string.press_again_to_exit_screen_mirroring), MirrorApplication.getInstance().getAngle());
                popWindow.showAsDropCenter(containerLayout);
            }
        } else {
            super.onBackPressed();
        }
    }

    private long lastBackPressTime = 0;

    /**
     * Sets up a fullscreen, always-on window, finds and wires the views, derives the display's
     * portrait dimensions, then attaches to the running MirrorService. Rendering does not start
     * here; it waits for onMirrorInfoChanged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the application as mirroring before any view setup.
        MirrorApplication.getInstance().setMirroring(true);

        logger.info("onCreate start");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_mirror);
        // API 30 and above hides system bars through WindowInsetsController and lets content draw
        // behind them; older versions use the deprecated visibility flags below.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
            getWindow().setNavigationBarColor(0);
            getWindow().setStatusBarColor(0);
        } else {
            // Immersive full screen without status and navigation bars
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        }
        // On API 28 and above content also extends into the display cutout area.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        titleText = findViewById(R.id.titleText);
        subtitleText = findViewById(R.id.subtitleText);
        loadingLayout = findViewById(R.id.loading_layout);
        aniHide = AnimationUtils.loadAnimation(this, R.anim.loading_hide);
        containerLayout = findViewById(R.id.container_layout);
        popupView = findViewById(R.id.popup_view);


        tabItem = findViewById(R.id.tab_item);
        tabItem.setOnClickListener(this);
        loadingView = findViewById(R.id.loading);

        floatLayout = findViewById(R.id.float_layout);


        ImageView floatImg = findViewById(R.id.float_img);

        floatImg.setOnTouchListener((v, ev) -> passTouchImage(v, ev));
        View floatOverlay = findViewById(R.id.float_overlay);

        floatOverlay.setOnTouchListener((v, ev) -> passTouchOverlay(v, ev));
        menuPanel = findViewById(R.id.menu_panel);
        settingsPanel = findViewById(R.id.settings_panel);
        // Caps the settings panel to a square fitting the window with a 30 dp margin.
        adjustViewSize(this, settingsPanel, 30);
        confirmButton = findViewById(R.id.btn2);
        modeGroup = findViewById(R.id.mode_group);
        exitText = findViewById(R.id.exitText);
        UiUtil.setUnderline(exitText, getString(R.string.exit));
        closeButton = findViewById(R.id.closeButton);
        // The fixed-landscape setting must be loaded before any view size is computed.
        fixedScreen = MirrorController.getInstance().isFixedLandscapeScreen();

        // Acts on the first touch event it receives rather than waiting for a full click, and
        // always consumes it.
        exitText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                menuPanel.setVisibility(View.GONE);
                finish();
                return true;
            }
        });
        // Stored modes 1, 2 and 3 map to view types 0, 1 and 2; any other value keeps type 0 with
        // no radio button checked.
        if (MirrorApplication.getInstance().getReceiveMirrorAdaptationMode() == 1) {
            modeGroup.check(R.id.radio_fill_screen);
            viewType = 0;
        } else if (MirrorApplication.getInstance().getReceiveMirrorAdaptationMode() == 2) {
            modeGroup.check(R.id.radio_shape_screen);
            viewType = 1;
        } else if (MirrorApplication.getInstance().getReceiveMirrorAdaptationMode() == 3) {
            modeGroup.check(R.id.radio_vertical_screen);
            viewType = 2;
        }
        // Applies the checked radio button and switch state, then saves the mode with the reverse
        // mapping.
        confirmButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int checkedId = modeGroup.getCheckedRadioButtonId();
                RadioButton selectedRadioButton = findViewById(checkedId);
                // The view type is the radio button's position in modeGroup; indexOfChild returns
                // -1 for a null child, which maps to mode 1 below.
                int viewType = modeGroup.indexOfChild(selectedRadioButton);


                if (selectedRadioButton != null) {
                    applyViewType(viewType, toggleSwitch.isChecked());
                }
                // View types 0, 1 and 2 are saved as modes 1, 2 and 3, matching how onCreate reads
                // them back.
                int mode = 1;
                if (viewType == 0) {
                    mode = 1;

                } else if (viewType == 1) {
                    mode = 2;

                } else if (viewType == 2) {
                    mode = 3;

                }
                MirrorApplication.getInstance().setReceiveMirrorAdaptationMode(mode);

                menuPanel.setVisibility(View.GONE);

                return true;
            }
        });
        switchLabel = findViewById(R.id.switchLabel);
        toggleSwitch = findViewById(R.id.switchToggle);
        // Tapping the label flips the switch, which then runs the tint listener.
        switchLabel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                toggleSwitch.setChecked(!toggleSwitch.isChecked());
                return true;
            }
        });

        toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                applySwitchTint(isChecked);
            }
        });

        menuPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                menuPanel.setVisibility(View.GONE);
                return true;
            }
        });
        // Consumes every touch so touches on the settings panel are handled there rather than by
        // its parent views.
        settingsPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                return true;
            }
        });
        // Drags the floating button with the finger while keeping it inside the root view.
        floatLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dragged = false;
                        touchDownX = event.getRawX();
                        touchDownY = event.getRawY();
                        viewStartX = (int) view.getX();
                        viewStartY = (int) view.getY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float deltaX = event.getRawX() - touchDownX;
                        float deltaY = event.getRawY() - touchDownY;

                        float newX = viewStartX + deltaX;
                        float newY = viewStartY + deltaY;

                        // Keep view inside the root view bounds
                        newX = Math.max(0, Math.min(newX, view.getRootView().getWidth() - view.getWidth()));
                        newY = Math.max(0, Math.min(newY, view.getRootView().getHeight() - view.getHeight()));
                        // Within 120 px either side of the horizontal centre, the button is kept
                        // at least 30 px below the top edge. Example on a 1920 px root: x from 841
                        // to 1079 moves a y of 10 down to 30.
                        if (newX > view.getRootView().getWidth() / 2 - 120 && newX < view.getRootView().getWidth() / 2 + 120) {
                            if (newY >= 0 && newY < 30) {
                                newY = 30;
                            }
                        }

                        view.setX(newX);
                        view.setY(newY);
                        if (viewStartX != newX || viewStartY != newY) {
                            dragged = true;
                        }
                        break;
                }

                // Returning false lets the view's own click handling run, which is why the click
                // listener checks dragged.
                return false;
            }
        });

        // Opens the menu showing the current state: the radio button at the viewType index and the
        // switch set to fixedScreen.
        floatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!dragged) {
                    RadioButton selectedRadioButton = (RadioButton) modeGroup.getChildAt(viewType);
                    selectedRadioButton.setChecked(true);
                    toggleSwitch.setChecked(fixedScreen);
                    applySwitchTint(fixedScreen);
                    menuPanel.setVisibility(View.VISIBLE);
                }
            }
        });

        // Tapping the mirror area toggles the floating button's visibility.
        containerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (floatLayout.getVisibility() == View.VISIBLE) {
                    floatLayout.setVisibility(View.GONE);
                } else {
                    floatLayout.setVisibility(View.VISIBLE);
                }
            }
        });


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuPanel.setVisibility(View.GONE);
            }
        });

        // Real metrics include the system bar areas, matching the fullscreen window. Example:
        // 1920x1080 gives portraitHeight 1920 and portraitWidth 1080 in either orientation.
        dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getRealMetrics(dm);

        if (dm.heightPixels > dm.widthPixels) {
            portraitHeight = dm.heightPixels;
            portraitWidth = dm.widthPixels;
        } else {
            portraitHeight = dm.widthPixels;
            portraitWidth = dm.heightPixels;
        }

        logger.info("mMirrorService  ");
        // Without a running service the activity finishes, though the rest of onCreate still runs.
        mirrorService = MirrorManager.getInstance().getMirrorService();
        if (mirrorService != null) {

            mirrorManager = mirrorService.getFramePool();
            mirrorService.addMirrorStatusListener(this);
            mirrorService.addMirrorInfoListener(this);
            logger.info("mMirrorService end");
        } else {
            finish();
        }

        // Registered for the stop and pair events below; onDestroy unregisters.
        EventBus.getDefault().register(this);
        mirrorQuality = 0;
        createTime = System.currentTimeMillis();
        started = true;
    }

    /**
     * A MirrorStopEvent from anywhere in the app closes the mirror screen on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMirrorStopEvent(MirrorStopEvent event) {

        Log.e("got event !!!", "onGetMirrorStopEvent: ");
        finish();
    }

    /**
     * Handles pair requests only while this activity is in front.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetRequestEvent(PairMessage pairMessage) {
        if (MirrorApplication.getInstance().getCurrentActivity() != this) {
            return;
        }
        // Pair mode 1 accepts every request. Mode 2 answers Paired only for a device id already on
        // record, and posts nothing for unknown devices. Other modes post nothing here.
        if (pairMessage.type == PairType.PAIR) {
            String deviceId = pairMessage.device.getDeviceId();
            if (MirrorApplication.getInstance().getPairMode() == 1) {
                acceptPairing(pairMessage.device);
            } else if ((MirrorApplication.getInstance().getPairMode() == 2)) {
                if (deviceId != null && MirrorApplication.getInstance().isPairedDeviceId(deviceId, true)) {
                    EventBus.getDefault().post(new PairResult(PairAnswer.Paired));
                }
            }
        }
    }

    /**
     * Tears down the session in order: detach from SpeedMonitor and EventBus, stop the target
     * mirror, release audio, reset the service, stop rendering, drop the listeners, then report
     * the mirror duration. Any exception is caught so the destroy finishes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.debug("onDestroy start");
        try {
            SpeedMonitor.getInstance().removeListener(this);
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }

            if (mirrorService != null) {
                mirrorService.stopTargetMirror();
                mirrorService.lastMirrorInfo = null;
                if (audioPlayer != null)
                    audioPlayer.releaseTrack();

                // The client address is read before resetMirror so the duration event can still
                // report it.
                String clientAddress = SocketCore.getClientAddress();

                mirrorService.resetMirror();
                stopRender();
                mirrorService.removeMirrorStatusListener(this);
                mirrorService.removeMirrorInfoListener(this);

                long curTime = System.currentTimeMillis();

                if (currentMiMirrorInfo != null && currentMiMirrorInfo.getCodecInfo() != null) {

                    // The event type is "image" when the codec info prints as empty and "codec"
                    // otherwise.
                    String EventType = TextUtils.isEmpty(currentMiMirrorInfo.getCodecInfo().toString()) ? "image" : "codec";
                    boolean isHighPerformanceMode = this.renderer instanceof SyncMediaCodecRender;

                    EventMirrorDurationForTV event = new EventMirrorDurationForTV(
                            MirrorManager.getInstance().getStartTime(),
                            curTime, MirrorManager.getInstance().getMirrorService().getClientInfo(),
                            "",
                            pairResult,
                            clientAddress,
                            EventType,
                            isHighPerformanceMode,
                            MirrorApplication.getInstance().isConnected());

                    AnalyticsManager.getInstance().sendEvent(JsonUtil.toJson(event), NeroMessage.EVENT_MIRROR_DURATION);

                }
            }
            logger.debug("onDestroy end");

            if (tTimer != null)
                tTimer.cancel();

            if (waitForInitTimer != null)
                waitForInitTimer.cancel();

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Pauses the renderer and detaches the SurfaceView callback, so a surface destroyed while
     * paused does not call stopRender through it.
     */
    @Override
    protected void onPause() {
        logger.info("onPause");
        paused = true;
        try {
            if (renderer != null) {
                renderer.setStopped(true);
            }
            if (surfaceCallback != null) {
                if (surfaceView != null && surfaceView.getHolder() != null) {
                    surfaceView.getHolder().removeCallback(surfaceCallback);
                }
            }
        } catch (Exception e) {
            logger.error("exception on onPause: " + e);
        }
        logger.info("super.onPause()");
        super.onPause();
    }

    /**
     * Acts only after a pause: it resumes the renderer, restarts the video codec and resets
     * createTime and started.
     */
    @Override
    protected void onResume() {
        logger.info("onResume");
        super.onResume();
        if (paused) {
            paused = false;
            if (renderer != null) {
                renderer.setStopped(false);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mirrorService.restartVideoCodec();
                    createTime = System.currentTimeMillis();
                    started = true;
                }
            }
            ).run();
        }
    }
}
