/*
 * Keeps one shared manager per process that binds to MirrorService, tracks whether it is bound and
 * reports that to ServiceStateListener callbacks. It also creates PCM AudioTracks for each sender
 * platform and builds the ClientInfo message that describes this receiver's screen and video
 * decoder limits. setContext must run before connectService or disconnectService, because both use
 * appContext. connectService starts and binds the service, and serviceConnection stores the bound
 * instance, clears the connecting flag and notifies listeners. buildClientInfo needs
 * setDisplayMetrics first, and it probes the decoder through queryVideoCapabilities in up to three
 * stages.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Range;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;

import app.network.CommonUtils;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class MirrorManager {
    /**
     * volatile so that, with the double-checked lock in getInstance, another thread never sees a
     * reference to a partly built instance.
     */
    private static volatile MirrorManager instance = null;
    private ScreenMirrorProto.ClientType clientType;
    /**
     * Each of the four track fields holds the last track made by its create method;
     * closeAudioTrack releases them and sets them back to null.
     */
    private AudioTrack iosAudioTrack;
    private AudioTrack macAudioTrack;
    private AudioTrack androidAudioTrack;
    private AudioTrack windowsAudioTrack;

    /**
     * Receives true while a MirrorService is bound and false otherwise, once when added and again
     * after each bind, unbind or disconnect.
     */
    public interface ServiceStateListener {
        void onServiceStateChanged(boolean connected);
    }

    /**
     * A copy-on-write set lets notifyListeners iterate while other threads add or remove
     * listeners, without a ConcurrentModificationException; adding the same listener twice keeps
     * one entry.
     */
    private final CopyOnWriteArraySet<ServiceStateListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Supplies this device's screen size to buildClientInfo, which returns null while this is
     * unset.
     */
    private DisplayMetrics displayMetrics;
    /**
     * Stops a second bind while one is pending: connectService sets it, and it is cleared by
     * either serviceConnection callback, by disconnectService or by a failed connect.
     */
    private AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * Non-null only between onServiceConnected and either disconnectService or
     * onServiceDisconnected, so every method that uses it checks for null first.
     */
    private MirrorService mirrorService;
    /**
     * Wall-clock milliseconds written by recordStartTime; it stays 0 until that is called.
     */
    private long startTime = 0;
    private Context appContext;

    private Logger logger = Logger.getLogger("MirrorManager_4TV");
    private String connectionKey = null;

    /**
     * Rewritten on each buildClientInfo call from its streamChannel argument, so the most recent
     * call decides the value.
     */
    private boolean useEncoding = true;        // 判断是否是使用编码模式，还是直接传输模式

    /**
     * volatile so that a value written by setMirroring on one thread is visible to other threads.
     */
    private volatile boolean mirroring = false;

    public void setMirroring(boolean mirroring) {
        this.mirroring = mirroring;
    }

    private MirrorManager() {
    }

    /**
     * Checks instance once without the lock for speed and again inside it, so two threads racing
     * here create only one manager.
     */
    public static MirrorManager getInstance() {
        if (instance == null) {
            synchronized (MirrorManager.class) {
                if (instance == null) {
                    instance = new MirrorManager();
                }
            }
        }
        return instance;
    }

    public void setConnectionKey(String connectionKey) {
        this.connectionKey = connectionKey;
    }

    public void setClientType(ScreenMirrorProto.ClientType type) {
        clientType = type;
    }
    /**
     * Asks the decoder for this MIME type what it can handle, in up to three stages: the sender's
     * exact size, then that size scaled so its longer side is 1920, then a fixed 1920x1080 or
     * 1080x1920. It returns null only if every stage it reaches fails; device and streamChannel do
     * not affect the result.
     */
    private ScreenMirrorProto.VideoCapabilities queryVideoCapabilities(String type, int mirrorScreenWidth, int mirrorScreenHeight, ScreenMirrorProto.ClientType device, int streamChannel) {

        ScreenMirrorProto.VideoCapabilities.Builder builder = ScreenMirrorProto.VideoCapabilities.newBuilder();
        logger.info("getVideoCapabilities  mirrorScreenWidth" + mirrorScreenWidth + " mirrorScreenHeight:" + mirrorScreenHeight);
        // Set once a stage configures the decoder; each later stage runs only while this is still
        // false.
        boolean configured = false;
        MediaCodec decoder = null;
        try {
            decoder = MediaCodec.createDecoderByType(type);
            logger.info("Try to create decoder by sender size : " + mirrorScreenWidth + "*" + mirrorScreenHeight);
            MediaFormat format = MediaFormat.createVideoFormat(type, mirrorScreenWidth, mirrorScreenHeight);
            logger.info("after create decoder by sender size : " + mirrorScreenWidth + "*" + mirrorScreenHeight);
            // configure throws if the decoder rejects this size, which jumps to the catch and
            // leaves configured false, so the scaled retry runs.
            decoder.configure(format, null, null, 0);

            MediaCodecInfo decoderInfo = decoder.getCodecInfo();
            MediaCodecInfo.VideoCapabilities videoCaps = decoderInfo.getCapabilitiesForType(type).getVideoCapabilities();

            // On success this stage reports the decoder's full supported ranges, not the sender's
            // size.
            Range<Integer> range = videoCaps.getSupportedFrameRates();
            builder.setMinFrameRate(range.getLower());
            builder.setMaxFrameRate(range.getUpper());

            Range<Integer> widthRange = videoCaps.getSupportedWidths();
            builder.setMaxWidth(widthRange.getUpper());
            builder.setMinWidth(widthRange.getLower());

            Range<Integer> heightRange = videoCaps.getSupportedHeights();
            builder.setMaxHeight(heightRange.getUpper());
            builder.setMinHeight(heightRange.getLower());

            builder.setWidthAlignment(videoCaps.getWidthAlignment());
            builder.setHeightAlignment(videoCaps.getHeightAlignment());

            // The mirror size bounds are the same fixed 0.25 to 1.0 in all three stages.
            builder.setMinMirrorSize(0.25f);
            builder.setMaxMirrorSize(1.0f);

            configured = true;
        } catch (Exception e) {
            logger.error("create decoder by size:" + mirrorScreenWidth + "*" + mirrorScreenHeight + "Exception:" + e.toString());
        } finally {
            // The probe decoder is released whether configure succeeded or threw; none is kept
            // past this method.
            if (decoder != null) {
                decoder.release();
                decoder = null;
            }
        }
        // Second stage: scale the longer side down to 1920, keep the aspect ratio, align the other
        // side, then configure again.
        if (configured == false) {
            try {
                decoder = MediaCodec.createDecoderByType(type);
                logger.info("Try under 1920 again: mirrorScreenWidth: " + mirrorScreenWidth + "  mirrorScreenHeight:" + mirrorScreenHeight);

                MediaCodecInfo decoderInfo = decoder.getCodecInfo();
                MediaCodecInfo.VideoCapabilities videoCaps = decoderInfo.getCapabilitiesForType(type).getVideoCapabilities();
                int widthAlignment = videoCaps.getWidthAlignment();
                int heightAlignment = videoCaps.getHeightAlignment();

                if (mirrorScreenWidth > mirrorScreenHeight && mirrorScreenWidth > 1920) {
                    // Landscape: limit the width to 1920 and keep the aspect ratio
                    mirrorScreenHeight = (int) (1920.0f / mirrorScreenWidth * mirrorScreenHeight);
                    // Example: 2532x1170 gives 1920/2532*1170 = 887.2, which the cast truncates to
                    // 887, so the size becomes 1920x887 before the alignment loop.
                    mirrorScreenWidth = 1920;
                    logger.info("Landscape before calculate  mirrorScreenWidth:1920 mirrorScreenHeight:" + mirrorScreenHeight);
                    int height = mirrorScreenHeight;
                    // The loop runs only while the height is not a multiple of the alignment. It
                    // steps the height down toward the alignment, and it steps down no lower
                    // than the decoder's minimum height.
                    while (height % heightAlignment != 0) {
                        try {
                            MediaFormat.createVideoFormat(type, 1920, height);
                            // Both the normal path and the catch stop at the decoder's minimum
                            // height, so the loop cannot go below it even if no aligned height is
                            // found.
                            if (height > videoCaps.getSupportedHeights().getLower()) {
                                height--;
                            } else {
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (height > videoCaps.getSupportedHeights().getLower()) {
                                height--;
                            } else {
                                break;
                            }
                        }
                    }
                    // With a height alignment of 2, the example's 887 steps down once to 886,
                    // giving 1920x886.
                    mirrorScreenHeight = height;
                    logger.info("Landscape after calculate:  mirrorScreenWidth:1920 mirrorScreenHeight:" + mirrorScreenHeight);
                } else if (mirrorScreenHeight > mirrorScreenWidth && mirrorScreenHeight > 1920) {
                    // Portrait: limit the height to 1920 and keep the aspect ratio
                    mirrorScreenWidth = (int) (1920.0f / mirrorScreenHeight * mirrorScreenWidth);
                    // Example: 1170x2532 gives a width of 887, and with a width alignment of 2 the
                    // loop below brings it to 886, giving 886x1920.
                    mirrorScreenHeight = 1920;
                    logger.info("Vertical before calculate:  mirrorScreenWidth:" + mirrorScreenWidth + " mirrorScreenHeight:1920");
                    int width = mirrorScreenWidth;
                    // Mirrors the landscape loop, stepping the width down until it meets the width
                    // alignment or reaches the decoder's minimum width.
                    while (width % widthAlignment != 0) {
                        try {
                            MediaFormat.createVideoFormat(type, width, 1920);
                            if (width > videoCaps.getSupportedWidths().getLower()) {
                                width--;
                            } else {
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (width > videoCaps.getSupportedWidths().getLower()) {
                                width--;
                            } else {
                                break;
                            }
                        }
                    }
                    mirrorScreenWidth = width;
                    logger.info("Vertical after calculate:  mirrorScreenWidth:" + mirrorScreenWidth + " mirrorScreenHeight:1920");
                }

                // If neither side exceeds 1920, or both sides are equal, the size is left
                // unchanged and configure is tried again with it.
                logger.info("Try under 1920 --> New size: mirrorScreenWidth: " + mirrorScreenWidth + "  mirrorScreenHeight:" + mirrorScreenHeight);
                MediaFormat format = MediaFormat.createVideoFormat(type, mirrorScreenWidth, mirrorScreenHeight);
                decoder.configure(format, null, null, 0);

                Range<Integer> range = videoCaps.getSupportedFrameRates();
                builder.setMinFrameRate(range.getLower());
                builder.setMaxFrameRate(range.getUpper());

                Range<Integer> widthRange = videoCaps.getSupportedWidths();
                // Reports the longer side as the maximum width when it fits under the decoder's
                // width limit. For 1920x886 with a limit of 4096, the maximum width is 1920 rather
                // than the decoder's 4096.
                if (Math.max(mirrorScreenWidth, mirrorScreenHeight) < widthRange.getUpper()) {
                    builder.setMaxWidth(Math.max(mirrorScreenWidth, mirrorScreenHeight));
                } else {
                    builder.setMaxWidth(mirrorScreenWidth);
                }
                builder.setMinWidth(widthRange.getLower());

                Range<Integer> heightRange = videoCaps.getSupportedHeights();
                // Does the same for height, so in the 1920x886 example the maximum height is also
                // 1920 when the decoder's height limit is above that.
                if (Math.max(mirrorScreenWidth, mirrorScreenHeight) < heightRange.getUpper()) {
                    builder.setMaxHeight(Math.max(mirrorScreenWidth, mirrorScreenHeight));
                } else {
                    builder.setMaxHeight(mirrorScreenHeight);
                }
                builder.setMinHeight(heightRange.getLower());

                builder.setWidthAlignment(videoCaps.getWidthAlignment());
                builder.setHeightAlignment(videoCaps.getHeightAlignment());

                builder.setMinMirrorSize(0.25f);
                builder.setMaxMirrorSize(1.0f);

                configured = true;
            } catch (Exception e) {
                logger.error("getVideoCapabilities:" + mirrorScreenWidth + "*" + mirrorScreenHeight + "Exception:" + e.toString());
            } finally {
                if (decoder != null) {
                    decoder.release();
                    decoder = null;
                }
            }
        }
        // This check also covers a size that passed the first stage. A 540x960 sender that
        // configured fine is still sent to the fixed-size stage because 540 is below 600.
        if (mirrorScreenWidth < 600 || mirrorScreenHeight < 600) {
            logger.info("The size is too small mirrorScreenWidth: " + mirrorScreenWidth + "  mirrorScreenHeight:" + mirrorScreenHeight + " Rollback to use safe size");
            configured = false;
        }
        // Third stage: orientation comes from the current, possibly scaled, size, and a square
        // size takes the portrait branch. Minimum and maximum are set equal, so only that one size
        // is reported.
        if (configured == false)
        {
            try {
                decoder = MediaCodec.createDecoderByType(type);

                MediaCodecInfo decoderInfo = decoder.getCodecInfo();
                MediaCodecInfo.VideoCapabilities videoCaps = decoderInfo.getCapabilitiesForType(type).getVideoCapabilities();

                if (mirrorScreenWidth > mirrorScreenHeight) {
                    MediaFormat format = MediaFormat.createVideoFormat(type, 1920, 1080);
                    logger.info("Try 1920*1080");
                    decoder.configure(format, null, null, 0);

                    videoCaps.getSupportedWidths();
                    builder.setMaxWidth(1920);
                    builder.setMinWidth(1920);

                    videoCaps.getSupportedHeights();
                    builder.setMaxHeight(1080);
                    builder.setMinHeight(1080);

                } else {
                    logger.info("Try 1080*1920");
                    MediaFormat format = MediaFormat.createVideoFormat(type, 1080, 1920);
                    decoder.configure(format, null, null, 0);

                    videoCaps.getSupportedWidths();
                    builder.setMaxWidth(1080);
                    builder.setMinWidth(1080);

                    videoCaps.getSupportedHeights();
                    builder.setMaxHeight(1920);
                    builder.setMinHeight(1920);

                }

                // Frame rates and alignments still come from the decoder, so only width and height
                // are fixed in this stage.
                Range<Integer> range = videoCaps.getSupportedFrameRates();
                builder.setMinFrameRate(range.getLower());
                builder.setMaxFrameRate(range.getUpper());
                builder.setWidthAlignment(videoCaps.getWidthAlignment());
                builder.setHeightAlignment(videoCaps.getHeightAlignment());
                builder.setMinMirrorSize(0.25f);
                builder.setMaxMirrorSize(1.0f);

                configured = true;
            } catch (Exception e) {
                logger.error("fail to getVideoCapabilities for 1920*1080:" + e.toString());
            } finally {
                if (decoder != null) {
                    decoder.release();
                    decoder = null;
                }
            }
        }

        // A null result makes buildClientInfo mark the codec as unsupported instead of sending
        // capabilities.
        if (configured == false)
            return null;
        return builder.build();
    }

    /**
     * Must be set before buildClientInfo, which returns null while no metrics are stored.
     */
    public void setDisplayMetrics(DisplayMetrics metrics) {
        synchronized (MirrorManager.this) {
            this.displayMetrics = metrics;
        }
    }

    /**
     * Adds the listener to the bound service only; a listener passed before binding is not kept,
     * so register after a ServiceStateListener reports true.
     */
    public void setServiceListener(MirrorService.MirrorStatusListener listener) {
        if (mirrorService != null) {
            mirrorService.addMirrorStatusListener(listener);
        }
    }

    public void clearServiceListener(MirrorService.MirrorStatusListener listener) {
        if (mirrorService != null) {
            mirrorService.removeMirrorStatusListener(listener);
        }
    }

    /**
     * Calls the new listener once right away with the current state, so it does not have to wait
     * for the next change.
     */
    public void addListener(ServiceStateListener listener) {
        if (listener != null) {
            listeners.add(listener);
            listener.onServiceStateChanged(mirrorService != null);
        }
    }

    public void removeListener(ServiceStateListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Reads mirrorService again for each listener, so every listener gets the bound state at the
     * moment it is called.
     */
    private void notifyListeners() {
        for (ServiceStateListener listener : listeners) {
            listener.onServiceStateChanged(mirrorService != null);
        }
    }


    /**
     * iOS senders: 44.1 kHz stereo 16-bit PCM in stream mode, with a buffer twice the platform
     * minimum for that format.
     */
    public AudioTrack createIosAudioTrack() {
        int sampleRate = 44100;
        int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        int bufferSize = minBufferSize * 2;
        logger.info("CreateIOSAudioTrack: bufferSize = " + bufferSize);
        iosAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);
        return iosAudioTrack;
    }

    /**
     * Mac senders: 48 kHz mono 16-bit PCM, with the same doubled minimum buffer.
     */
    public AudioTrack createMacAudioTrack() {
        int sampleRate = 48000;
        int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        int bufferSize = minBufferSize * 2;
        logger.info("CreateMacAudioTrack: bufferSize = " + bufferSize);
        macAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);
        return macAudioTrack;
    }

    /**
     * Android senders: 44.1 kHz mono 16-bit PCM, with the same doubled minimum buffer.
     */
    public AudioTrack createAndroidAudioTrack() {
        int sampleRate = 44100;
        int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        int bufferSize = minBufferSize * 2;
        logger.info("CreateNewAndroidAudioTrack: bufferSize = " + bufferSize);
        androidAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);
        return androidAudioTrack;
    }

    /**
     * Windows senders: 48 kHz stereo 16-bit PCM, with the same doubled minimum buffer.
     */
    public AudioTrack createWindowsAudioTrack() {
        int sampleRate = 48000;
        int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        int bufferSize = minBufferSize * 2;
        logger.info("CreateWindowsAudioTrack: bufferSize = " + bufferSize);
        windowsAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);
        windowsAudioTrack.getPlaybackParams().setSpeed(1.0f);
        return windowsAudioTrack;
    }


    /**
     * Calls removeUpnpDevice on the bound service; stopMirroring calls addUpnpDevice. Both do
     * nothing while unbound.
     */
    public void startMirroring() {
        if (mirrorService != null) {
            mirrorService.removeUpnpDevice();
        }
    }

    public void stopMirroring() {
        if (mirrorService != null) {
            mirrorService.addUpnpDevice();
        }
    }

    /**
     * Releases at most one track per call, checking Android, then Mac, then Windows, then iOS; a second call
     * releases the next non-null track.
     */
    public void closeAudioTrack() {
        logger.info("CloseAudioTrack");
        if (androidAudioTrack != null) {
            try {
                androidAudioTrack.release();
                // The field is cleared only after release returns, so if release throws, the track
                // stays set and the next call tries it again.
                androidAudioTrack = null;
                logger.info("release mAndroidAudioTrack ... ");
            } catch (Exception e) {
            }
        } else if (macAudioTrack != null) {
            try {
                macAudioTrack.release();
                macAudioTrack = null;
                logger.info("release mMacAudioTrack ... ");
            } catch (Exception e) {
                logger.error("mMacAudioTrack, release error");
            }
        } else if (windowsAudioTrack != null) {
            try {
                windowsAudioTrack.release();
                windowsAudioTrack = null;
                logger.info("release mWindowsAudioTrack ... ");
            } catch (Exception e) {
                logger.error("mWindowsAudioTrack, release error");
            }
        } else if (iosAudioTrack != null) {
            try {
                iosAudioTrack.release();
                iosAudioTrack = null;
                logger.info("release mIosAudioTrack ... ");
            } catch (Exception e) {
                logger.error("mIosAudioTrack, release error");
            }
        }

    }

    /**
     * Starts the service before binding it, so it stays started after an unbind until
     * disconnectService calls stopService. The whole call does nothing while a bind is pending or
     * a running service is already bound.
     */
    public void connectService() {
        try {
            logger.info("connectService mIsConnecting:" + connecting.get() + "; " + (mirrorService == null) + "; " + (mirrorService == null || mirrorService.isStopped()));

            if ((mirrorService == null || mirrorService.isStopped()) && !connecting.get()) {
                connecting.set(true);

                Intent intent = new Intent(appContext, MirrorService.class);

                appContext.startService(intent);
                appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

                logger.info("connectService END:");
            }
        } catch (Exception e) {
            logger.error("connectService Exception:" + e.toString());
            // Clears the pending flag after a failed start or bind, so a later connectService call
            // can try again.
            connecting.set(false);
        }
    }

    /**
     * 停止镜像服务
     */
    public void disconnectService() {
        logger.info("disconnectService");
        // Clears the reference and notifies listeners before unbinding, so listeners see false
        // even if unbindService throws. An explicit unbind does not trigger onServiceDisconnected.
        if (mirrorService != null) {
            mirrorService = null;
            connecting.set(false);
            notifyListeners();
            try {
                logger.info("unbindService ");
                appContext.unbindService(serviceConnection);
            } catch (Exception e) {
                logger.error("unbindService Exception:" + e.toString());
            }
        }

        // Runs even when nothing is bound, so a service that was started but never bound is still
        // stopped.
        try {
            logger.info("stopService ");
            appContext.stopService(new Intent(appContext, MirrorService.class));
        } catch (Exception e) {
            logger.error("stopService Exception:" + e.toString());
        }

    }

    /**
     * Returns null while unbound; otherwise the bound service builds the info.
     */
    public ConnectionInfo getConnectionInfo() {
        return mirrorService != null ? mirrorService.buildConnectionInfo() : null;
    }

    public String getConnectionKey() {
        return connectionKey;
    }

    public MirrorService getMirrorService() {
        return mirrorService;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public MirrorStatus getMirrorState() {
        // Reports Idle while no service is bound instead of returning null.
        return this.mirrorService != null ? this.mirrorService.getMirrorStatus() : MirrorStatus.Idle;
    }

    /**
     * Returns null when display metrics are missing or the sender size is zero or negative. The
     * message carries this device's own screen size; the sender's size and the MIME type only feed
     * the decoder probe.
     */
    ScreenMirrorProto.ClientInfo  buildClientInfo(String type, int mirrorScreenWidth, int mirrorScreenHeight, ScreenMirrorProto.ClientType device, int streamChannel, String remoteVersion)
    {
        if (displayMetrics == null || mirrorScreenWidth<=0 || mirrorScreenHeight<=0) {
            return null;
        }

        ScreenMirrorProto.ClientInfo.Builder clientBuilder = ScreenMirrorProto.ClientInfo.newBuilder();
        clientBuilder.setType(ScreenMirrorProto.ClientType.Android);
        clientBuilder.setName(MirrorApplication.getInstance().getDeviceName());
        clientBuilder.setVersion(CommonUtils.getAppVersionName(MirrorApplication.getInstance()));
        clientBuilder.setLanguage(CommonUtils.getLocaleCode());
        clientBuilder.setScreenWidth(displayMetrics.widthPixels);
        clientBuilder.setScreenHeight(displayMetrics.heightPixels);
        // Adaptive image quality is 1 while the application reports itself connected, otherwise 2.
        clientBuilder.setAdaptiveImageQuality(MirrorApplication.getInstance().isConnected() ? 1 : 2);

        // Both branches set audio support to true, so every client type gets audio support.
        if (device == ScreenMirrorProto.ClientType.PC || device == ScreenMirrorProto.ClientType.MAC) {
            clientBuilder.setSupportAudio(true);
        } else {
            if (device == ScreenMirrorProto.ClientType.iOS) {
                CommonUtils.compareVersions("2.0.33(1)", remoteVersion);
            }
            clientBuilder.setSupportAudio(true);
        }

        clientBuilder.setId(MirrorApplication.getInstance().getDeviceUuid());

        // A null or empty MIME type skips the probe and marks the codec as unsupported.
        if (!TextUtils.isEmpty(type)) {
            ScreenMirrorProto.VideoCapabilities videoCapabilities = queryVideoCapabilities(
                    type, mirrorScreenWidth,mirrorScreenHeight, device, streamChannel);
            if (videoCapabilities != null) {
                clientBuilder.setVideoCapabilities(videoCapabilities);
                clientBuilder.setNotSupportCodec(false);
            } else {
                clientBuilder.setNotSupportCodec(true);
            }
        } else {
            clientBuilder.setNotSupportCodec(true);
        }

        // Stream channel 2 turns useEncoding off and any other value turns it on; isUseEncoding
        // reads the result.
        if (streamChannel == 2)
            useEncoding = false;
        else
            useEncoding = true;
        String currentBrandName = Build.BRAND;
        currentBrandName.contains("XGIMI");
        currentBrandName.contains("Samsung");
        currentBrandName.contains("Amazon");

        // expectEncode is set to true whatever useEncoding was just set to.
        clientBuilder.setExpectEncode(true);
        return clientBuilder.build();
    }


    /**
     * connectService and disconnectService use this context, so it must be set before either of
     * them is called.
     */
    public void setContext(Context context) {
        this.appContext = context;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Casts to MirrorService.LocalBinder, which works only for a binder returned by a
            // service in this same process.
            mirrorService = ((MirrorService.LocalBinder) iBinder).getService();
            logger.info("Create a new mirror service");
            connecting.set(false);
            notifyListeners();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this when the connection is lost, not on an explicit unbind; clearing
            // the reference makes every method treat the service as unbound and lets
            // connectService bind again.
            mirrorService = null;
            logger.info("set mirror service to null");
            connecting.set(false);
            notifyListeners();
        }
    };

    public boolean isUseEncoding() {
        return useEncoding;
    }

    /**
     * Stores the current wall-clock time in milliseconds; getStartTime returns it, or 0 before the
     * first call.
     */
    public void recordStartTime() {
        startTime = System.currentTimeMillis();
    }

}
