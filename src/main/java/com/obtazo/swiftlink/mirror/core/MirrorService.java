/*
 * Runs an Android foreground service that mirrors this device's screen and audio to a target
 * device over MirrorSocketCore, and also to browser clients through BrowserMirrorCore. A client
 * session runs in this order: setTargetInfo, then startMirror (which needs the stored projection
 * permission), then a Connected socket state that queues a client-info exchange. onClientInfo then
 * negotiates codec formats, builds the screen capture and queues the begin request, and captured
 * video and audio frames are forwarded to the socket core. Mirror state, status and quality live
 * in atomic references; updateStatus keeps the foreground notification and the registered
 * MirrorServiceListeners in step with them. Stops go through stopMirrorImpl, which reports a
 * duration analytics event before the state becomes Stopped.
 */
package com.obtazo.swiftlink.mirror.core;

import analytics.AnalyticsManager;
import app.mirror.encode.AudioCapture;
import app.mirror.encode.AudioCapture2;
import app.mirror.encode.AudioFrameListener;
import encoder.CaptureEventListener;
import app.mirror.encode.ScreenCapture;
import app.mirror.encode.ScreenCaptureDelegate;
import app.mirror.encode.ScreenFrameListener;

import app.mirror.DisableAudioProcessor;
import app.mirror.EnableAudioProcessor;
import app.mirror.MirrorFormatCalculator;
import app.mirror.MirrorMediaFormat;
import app.mirror.MirrorQuality;
import app.mirror.MirrorState;
import app.mirror.MirrorStatus;
import app.mirror.PeerType;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Range;
import android.view.WindowManager;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.MirrorPermissionActivity;
import com.obtazo.swiftlink.mirror.entity.CodecCapabilities;
import com.obtazo.swiftlink.mirror.entity.MirrorAudioFrameData;
import com.obtazo.swiftlink.mirror.entity.MirrorFrameData;
import com.obtazo.swiftlink.mirror.entity.ScreenCaptureInfo;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto.ClientInfo;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.pay.PaymentManager;
import com.obtazo.swiftlink.mirror.service.model.EventMirrorBegin;
import com.obtazo.swiftlink.mirror.service.model.EventMirrorDuration;
import com.obtazo.swiftlink.mirror.service.model.NeroMessage;
import com.obtazo.swiftlink.mirror.socket.ConnectionState;
import com.obtazo.swiftlink.mirror.socket.MirrorSocketCore;
import com.obtazo.swiftlink.mirror.socket.SocketError;
import com.obtazo.swiftlink.mirror.socket.SocketThread;

import app.util.AppUtil;
import com.obtazo.swiftlink.mirror.service.NeroServiceManager;
import dlna.DlnaManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Implements the socket, capture, browser-core and DLNA callback interfaces so that each of those
 * components calls back into this one instance; the service registers itself in onCreate,
 * initScreenCapture, initAudioCapture and startBrowserMirror.
 */
public class MirrorService extends Service implements SocketThread.StatusListener, ScreenFrameListener, AudioFrameListener, BrowserMirrorCore.MirrorStatusListener, DlnaManager.ConnectStatusListener, CaptureEventListener
{
    /**
     * Seconds of the last socket connection, from Connected to Disconnected, as measured in
     * onStatusChanged; startMirror resets it to 0 and getLastDurationSecond exposes it.
     */
    private int lastDurationSecond;
    private boolean isLandscape;
    /**
     * Wall-clock milliseconds at which startMirror started the socket; stopMirrorImpl sends it as
     * the start of the duration event.
     */
    private long mirrorStartTime;

    /**
     * State starts as Stopped with status Ok, quality Ultra and no target. The three command
     * strings are the intent-extra keys that onStartCommand checks; setPermissionData writes the
     * permission key as a literal, so the two must stay equal.
     */
    public MirrorService()
    {
        launchMainCommand = "command_launch_main_activity";
        stopMirrorCommand = "command_stop_mirror";
        mirrorPermissionCommand = "command_mirror_permission";
        landscapeOld = false;
        landscapeNew = false;
        logger = Logger.getLogger("MirrorService");
        mirrorState = new AtomicReference(MirrorState.Stopped);
        mirrorStatus = new AtomicReference(MirrorStatus.Ok);
        displayMetrics = new DisplayMetrics();
        listeners = new CopyOnWriteArraySet();
        targetRef = new AtomicReference();
        clientInfo = null;
        mirrorQuality = new AtomicReference(MirrorQuality.Ultra);
        lastConnectTime = 0L;
        lastDurationSecond = 0;
        isLandscape = false;
        mirrorStartTime = 0L;
        counter = 0;
    }

    /**
     * Pushes the current quality to every registered listener; the copy-on-write set iterates over
     * a snapshot, so listeners added or removed during the loop do not disturb this pass.
     */
    private void notifyMirrorQuality()
    {
        for (MirrorServiceListener listener : listeners)
        {
            listener.onMirrorQualityChanged(getMirrorQuality());
        }
    }

    /**
     * Does nothing when both state and status are unchanged, except for NoPermission, which is
     * re-announced every time so repeated permission refusals still reach listeners and the
     * browser core path. Stopped removes the foreground notification; any other state rebuilds it
     * with a target-specific text.
     */
    private void updateStatus(MirrorState newState, MirrorStatus newStatus)
    {
        if ((newStatus != MirrorStatus.NoPermission) && ((newState == this.mirrorState.get()) && (newStatus == this.mirrorStatus.get())))
        {
            return;
        }
        this.mirrorState.set(newState);
        this.mirrorStatus.set(newStatus);
        // With a target set, only Connecting, Mirroring and Disconnected pick a text; any other
        // non-Stopped state posts the notification with this null text.
        String foregroundNotificationText = null;
        if (newState == MirrorState.Stopped)
        {
            stopForeground(true);
        }
        else
        {
            if (this.targetRef.get() != null)
            {
                switch (newState)
                {
                    case Connecting:
                        // The string resources carry a "[device_name]" placeholder that is
                        // replaced by the target's name.
                        foregroundNotificationText = getString(R.string.wait_for_connection).replace("[device_name]", this.targetRef.get().getName());
                        break;
                    case Mirroring:
                        foregroundNotificationText = getString(R.string.mirror_to_target).replace("[device_name]", this.targetRef.get().getName());
                        break;
                    case Disconnected:
                        foregroundNotificationText = getString(R.string.failed_to_wait_for_connection).replace("[device_name]", this.targetRef.get().getName());
                        break;
                }
            }
            else
            {
                foregroundNotificationText = getString(R.string.notify_mirror_running);
            }
            startForegroundNotification(foregroundNotificationText, true);
        }
        for (MirrorServiceListener listener : this.listeners)
        {
            listener.onMirrorStatusChanged(newState, newStatus);
        }
    }

    /**
     * Uses the current capture's info object as the begin request; without a capture, or with a
     * null info, nothing is queued. Exceptions are logged here and not rethrown, so callers such
     * as resizeMirror still report success.
     */
    private void sendBeginRequest()
    {
        if (screenCapture == null)
        {
            return;
        }
        try
        {
            MirrorBeginRequestProcessor beginRequest = screenCapture.getCaptureInfo();
            logger.debug("send request  getMirrorBeginRequestProcessor :");
            if (beginRequest != null)
            {
                // The socket core's video queue is flushed before the begin request is added.
                socketCore.flushVideo();
                logger.debug("send request : sendBeginRequest()");
                socketCore.addRequest(beginRequest);
            }
        }
        catch (Exception e)
        {
            logger.error("fail to send MirrorBeginRequestProcessor :" + e.toString());
        }
    }

    /**
     * Static, so the flag is shared class-wide rather than per service instance; getStatusFlag
     * reads it back.
     */
    public static void setStatusFlag(boolean isFrozen)
    {
        sStatusFlag = isFrozen;
    }

    /**
     * Every call re-posts notification id 2, so each one replaces the text of the previous one and
     * re-promotes the service to the foreground. On API 26 and above the channel is created each
     * time; creating a channel that already exists with the same id does not create a second one.
     */
    private void startForegroundNotification(String foregroundNotificationText, boolean isRequestStartForeground)
    {
        logger.info("startForegroundService:" + foregroundNotificationText);
        if (Build.VERSION.SDK_INT >= 26)
        {
            NotificationChannel channel = new NotificationChannel("notification_channel_foreground", getString(R.string.notify_mirror_running), NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(false);
            channel.enableLights(false);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(foregroundNotificationText);
        builder.setSmallIcon(R.drawable.ic_stat_notify);
        builder.setColor(this.getColor(R.color.md_light_blue_A400));
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setOngoing(true);

        // MAIN and LAUNCHER with NEW_TASK and RESET_TASK_IF_NEEDED make a tap on the notification
        // bring the app's existing task forward rather than stack a new one.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null)
        {
            launchIntent.addCategory("android.intent.category.LAUNCHER");
            launchIntent.setAction("android.intent.action.MAIN");
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        }
        // FLAG_IMMUTABLE is required for pending intents on API 31 and above; FLAG_UPDATE_CURRENT
        // refreshes an existing pending intent with request code 0 instead of creating another.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        if (Build.VERSION.SDK_INT >= 26)
        {
            builder.setChannelId("notification_channel_foreground");
        }
        try
        {
            // From API 29 the service must run as a media-projection foreground service before a
            // MediaProjection can be used, so the type is passed explicitly there.
            if (Build.VERSION.SDK_INT >= 29)
            {
                logger.info("startForeground  FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION:" + foregroundNotificationText);
                startForeground(2, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            }
            else
            {
                logger.info("startForeground " + foregroundNotificationText);
                startForeground(2, builder.build());
            }
        }
        catch (RuntimeException e)
        {
            // If the system refuses the foreground promotion, the service ends itself instead of
            // continuing to run in the background.
            stopSelf();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.error("Fail to startForeground " + e);
        }
    }

    /**
     * Synchronized on the service so concurrent stops cannot both act on the same capture. After a
     * successful stop the field is null, which makes isConnectedWithCapture false; if stop throws,
     * the capture stays referenced and attached.
     */
    private synchronized void stopCaptureScreen()
    {
        if (screenCapture != null)
        {
            try
            {
                logger.debug("stopCaptureScreen start");
                screenCapture.stop();
                screenCapture.removeListener(this);
                screenCapture = null;
                logger.debug("stopCaptureScreen end");
            }
            catch (Exception e)
            {
                logger.error("stopCaptureScreen Exception:" + e.toString());
            }
        }
    }

    /**
     * Builds the ClientInfo message that describes this device to the peer: device name, app
     * version, locale, id, adaptive quality and the screen size from displayMetrics. A MediaCodec
     * is opened only to read its video capabilities for the configured MIME type; any failure
     * there marks NotSupportCodec as true instead of aborting.
     */
    private void createSelfClientInfo()
    {
        ClientInfo.Builder clientInfoBuilder = ClientInfo.newBuilder();
        clientInfoBuilder.setType(ScreenMirrorProto.ClientType.Android);
        clientInfoBuilder.setName(MirrorApplication.getInstance().getDeviceName());
        clientInfoBuilder.setVersion(AppUtil.getAppVersionName(this));
        clientInfoBuilder.setLanguage(AppUtil.getLocaleString());
        clientInfoBuilder.setScreenWidth(this.displayMetrics.widthPixels);
        clientInfoBuilder.setScreenHeight(this.displayMetrics.heightPixels);
        clientInfoBuilder.setId(MirrorApplication.getInstance().getUuid());
        clientInfoBuilder.setAdaptiveImageQuality(MirrorController.getInstance().getAdaptiveImageQuality());
        // Created in the try block and released in finally, so the codec instance is never held
        // past this method, even on failure.
        MediaCodec encoder = null;
        try
        {
            String mimeType = MirrorController.getInstance().getMimeType();
            encoder = MediaCodec.createDecoderByType(mimeType);
            MediaCodecInfo.VideoCapabilities capabilities = encoder.getCodecInfo().getCapabilitiesForType(mimeType).getVideoCapabilities();
            ScreenMirrorProto.VideoCapabilities.Builder videoCapabilitiesBuilder = ScreenMirrorProto.VideoCapabilities.newBuilder();
            videoCapabilitiesBuilder.setFormat(mimeType);
            Range<Integer> frameRateRange = capabilities.getSupportedFrameRates();
            // In 60 fps mode both frame-rate bounds are sent as -1; otherwise the codec's
            // supported range is sent, for example 1 to 60 gives min 1 and max 60.
            if (MirrorApplication.getInstance().getFramerateMode() == 60)
            {
                videoCapabilitiesBuilder.setMinFrameRate(-1);
                videoCapabilitiesBuilder.setMaxFrameRate(-1);
            }
            else
            {
                videoCapabilitiesBuilder.setMinFrameRate(frameRateRange.getLower().intValue());
                videoCapabilitiesBuilder.setMaxFrameRate(frameRateRange.getUpper().intValue());
            }
            // The advertised mirror size range is fixed at 0.25 to 1.0 whatever the codec reports.
            videoCapabilitiesBuilder.setMinMirrorSize(0.25f);
            videoCapabilitiesBuilder.setMaxMirrorSize(1.0f);
            Range<Integer> widthRange = capabilities.getSupportedWidths();
            Range<Integer> heightRange = capabilities.getSupportedHeights();
            clientInfoBuilder.setVideoCapabilities(videoCapabilitiesBuilder.build());
            clientInfoBuilder.setNotSupportCodec(false);
            clientInfoBuilder.setExpectEncode(true);
            clientInfoBuilder.setNotSupportCodec(false);
        }
        catch (Exception e)
        {
            this.logger.error("createSelfClientInfo: " + e.toString());
            clientInfoBuilder.setNotSupportCodec(true);
        }
        finally
        {
            if (encoder != null)
            {
                encoder.release();
            }
        }
        // buildClientInfo starts from this message, so the screen size and codec fields it sends
        // always come from the last setDisplayMetrics call.
        this.clientInfo = clientInfoBuilder.build();
    }

    /**
     * Any existing capture is stopped first, so at most one capture feeds the socket. A projection
     * is obtained lazily from the stored permission result; if quality or projection is missing,
     * the mirror is stopped with UnsupportedOperation and false is returned, which makes
     * onClientInfo skip the begin request.
     */
    private boolean initScreenCapture()
    {
        stopCaptureScreen();
        MirrorQuality mirrorQuality = getMirrorQuality();
        if (this.mediaProjection == null)
        {
            logger.info("initScreenCapture getMediaProjection");
            try
            {
                // A failure here leaves mediaProjection null, which the check below turns into a
                // stop.
                this.mediaProjection = this.projectionManager.getMediaProjection(this.resultCode, this.resultData);
            }
            catch (Exception exception)
            {
                logger.error("initScreenCapture getMediaProjection Exception:" + exception);
            }
        }
        if ((mirrorQuality == null) || (this.mediaProjection == null))
        {
            logger.error("initScreenCapture failed");
            stopMirrorImpl(MirrorStatus.UnsupportedOperation, "MirrorService-Unsupported[initScreenCapture failed]");
            return false;
        }
        try
        {
            logger.debug("initScreenCapture begin codec:" + "video/hevc".equals(MirrorController.getInstance().getMimeType()));
            // Orientation is re-read because formats are cached per quality and per orientation,
            // and the capture must use the one matching the current screen.
            this.isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            this.logger.error("mIsLandscape : " + this.isLandscape);
            // The capture size comes from the display metrics, the quality's percent and the
            // format negotiateCodec cached for this quality and orientation.
            ScreenCaptureInfo mirrorBeginInfo = ScreenCaptureInfo.getScreenCaptureInfo(this, this.displayMetrics, mirrorQuality.getPercent(), MirrorMediaFormat.getCachedFormat(mirrorQuality, this.isLandscape));
            logger.debug("initScreenCapture screenCaptureInfo captureWidth:" + mirrorBeginInfo.captureWidth + " captureHeight:" + mirrorBeginInfo.captureHeight);
            if ("video/hevc".equals(MirrorController.getInstance().getMimeType()))
            {
                this.screenCapture = new ScreenCaptureDelegate();
            }
            else
            {
                this.screenCapture = new ScreenCaptureDelegate();
            }
            // With the service attached as frame listener, onFrame forwards every encoded frame
            // straight to the socket core.
            this.screenCapture.addListener(this);
            this.screenCapture.setup(this.mediaProjection, mirrorBeginInfo);
            logger.debug("put ScreenInfo to requestMap \n" + this.screenCapture.getCaptureInfo().toString());
        }
        catch (Exception exception)
        {
            logger.error("initScreenCapture Exception:" + exception);
            stopMirrorImpl(MirrorStatus.UnsupportedOperation, "MirrorService-Unsupported(" + exception.getMessage() + ")");
            return false;
        }
        logger.debug("initScreenCapture end");
        return true;
    }

    /**
     * Guard shared by resizeMirror, rotateMirror and refreshScreenCapture: a capture change only
     * makes sense while the socket is connected and a capture exists.
     */
    private boolean isConnectedWithCapture()
    {
        return (this.socketCore.getSocketState() == ConnectionState.Connected) && (this.screenCapture != null);
    }

    public static boolean getStatusFlag()
    {
        return sStatusFlag;
    }

    /**
     * Computes and caches a video format for each quality from Ultra to Low, for both
     * orientations. It intersects this device's encoder size ranges, capped at sMaxWidth and
     * sMaxHeight, with the target's codecCapabilities ranges, and combines both sides' alignments.
     * Preconditions: targetRef holds a target with client info, and clientInfo has been built by
     * setDisplayMetrics.
     */
    void negotiateCodec()
    {
        // An adaptive image quality of 2 is turned into 0 and the encode limits are raised to 3840
        // by 3840 before they are read below.
        if (MirrorController.getInstance().getAdaptiveImageQuality() == 2)
        {
            MirrorController.getInstance().setAdaptiveImageQuality(0);
            MirrorApplication.getInstance().setEncodeMaxWidth(3840);
            MirrorApplication.getInstance().setEncodeMaxHeight(3840);
        }
        TargetInfo targetInfo = this.targetRef.get();
        // The target's rotation decides whether the limits are swapped: with encode maximums 1920
        // wide and 1080 high, an angle of 90 or 270 gives sMaxWidth 1080 and sMaxHeight 1920,
        // while 0 or 180 keeps 1920 by 1080.
        int rotateAngle = targetInfo.getClientInfo().getRotateAngle();
        if ((rotateAngle == 90) || (rotateAngle == 270))
        {
            sMaxWidth = MirrorApplication.getInstance().getEncodeMaxHeight();
            sMaxHeight = MirrorApplication.getInstance().getEncodeMaxWidth();
        }
        else
        {
            sMaxWidth = MirrorApplication.getInstance().getEncodeMaxWidth();
            sMaxHeight = MirrorApplication.getInstance().getEncodeMaxHeight();
        }
        try
        {
            String mimeType = MirrorController.getInstance().getMimeType();
            MediaCodec encoder = MediaCodec.createEncoderByType(mimeType);
            String encoderName = encoder.getName();
            logger.info("defaultEncoder:" + encoderName);
            MediaCodecInfo.VideoCapabilities videoCapabilities = encoder
                    .getCodecInfo()
                    .getCapabilitiesForType(mimeType)
                    .getVideoCapabilities();
            // The encoder is released as soon as its capabilities object has been obtained; only
            // that object is read afterwards.
            encoder.release();

            Range<Integer> widthRange = videoCapabilities.getSupportedWidths();
            // Caps the encoder's range at the limit: a supported width range of 64 to 4096 with
            // sMaxWidth 1920 becomes 64 to 1920.
            if (widthRange.getUpper() > sMaxWidth)
            {
                widthRange = new Range<>(widthRange.getLower(), sMaxWidth);
            }
            Range<Integer> heightRange = videoCapabilities.getSupportedHeights();
            if (heightRange.getUpper() > sMaxHeight)
            {
                heightRange = new Range<>(heightRange.getLower(), sMaxHeight);
            }

            // These defaults, a 0 to 0 range and alignment 2, apply only when codecCapabilities is
            // null; setTargetInfo always installs a fresh CodecCapabilities object.
            Range<Integer> specificWidthRange = new Range<>(0, 0);
            Range<Integer> specificHeightRange = new Range<>(0, 0);
            int widthAlignment = 2;
            int heightAlignment = 2;
            if (this.codecCapabilities != null)
            {
                specificWidthRange = this.codecCapabilities.getWidthRange();
                if (specificWidthRange.getUpper() > sMaxWidth)
                {
                    specificWidthRange = new Range<>(specificWidthRange.getLower(), sMaxWidth);
                }

                specificHeightRange = this.codecCapabilities.getHeightRange();
                if (specificHeightRange.getUpper() > sMaxHeight)
                {
                    // Unlike the width clamp, this keeps lower no greater than upper even when the
                    // target's lower bound exceeds the cap: lower 2000, upper 2400 and sMaxHeight
                    // 1920 give 1920 to 2000.
                    specificHeightRange = new Range<>(Math.min(specificHeightRange.getLower(), sMaxHeight), Math.max(specificHeightRange.getLower(), sMaxHeight));
                }

                // The target's alignments are raised to at least 2, so an alignment of 1 becomes 2
                // and 16 stays 16.
                widthAlignment = this.codecCapabilities.getWidthAlignment() > 2 ? this.codecCapabilities.getWidthAlignment() : 2;
                heightAlignment = this.codecCapabilities.getHeightAlignment() > 2 ? this.codecCapabilities.getHeightAlignment() : 2;
            }

            Range<Integer> usableWidthRange = MirrorFormatCalculator.intersectRanges(specificWidthRange, widthRange);
            Range<Integer> usableHeightRange = MirrorFormatCalculator.intersectRanges(specificHeightRange, heightRange);
            // Each final alignment is combined with this device's encoder alignment through
            // MirrorFormatCalculator.lcm, so the chosen sizes can satisfy both codecs.
            int widthLcm = MirrorFormatCalculator.lcm(widthAlignment, videoCapabilities.getWidthAlignment());
            int heightLcm = MirrorFormatCalculator.lcm(heightAlignment, videoCapabilities.getHeightAlignment());

            // These are this device's screen dimensions, taken from the clientInfo that
            // createSelfClientInfo built from displayMetrics.
            int clientHeight = this.clientInfo.getScreenHeight();
            int clientWidth = this.clientInfo.getScreenWidth();

            // Every quality is computed independently, so a null result for one of them does not
            // stop the others from being cached.
            List<MirrorQuality> qualities = new LinkedList();
            qualities.add(MirrorQuality.Ultra);
            qualities.add(MirrorQuality.High);
            qualities.add(MirrorQuality.Normal);
            qualities.add(MirrorQuality.Low);

            this.isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            for (MirrorQuality quality : qualities)
            {
                // The target only accepts a fixed 1920x1080 (or 1080x1920) size
                if (((specificWidthRange.getUpper() == 1920) && (specificWidthRange.getLower() == 1920) && (specificHeightRange.getLower() == 1080)) && (specificHeightRange.getUpper() == 1080) || (specificWidthRange.getUpper() == 1080 && specificWidthRange.getLower() == 1080 && specificHeightRange.getLower() == 1920 && specificHeightRange.getUpper() == 1920))
                {
                    // Called twice with height and width swapped, so formats for both orientations
                    // are cached for this quality; a null result leaves whatever was cached before
                    // for that quality.
                    MirrorMediaFormat mirrorMediaFormat = MirrorFormatCalculator.get1080PFormat(quality, clientHeight, clientWidth, usableHeightRange, usableWidthRange, videoCapabilities, widthLcm, heightLcm, this.codecCapabilities, this.logger);
                    if (mirrorMediaFormat != null)
                    {
                        MirrorMediaFormat.cacheFormat(quality, mirrorMediaFormat);
                    }
                    mirrorMediaFormat = MirrorFormatCalculator.get1080PFormat(quality, clientWidth, clientHeight, usableHeightRange, usableWidthRange, videoCapabilities, widthLcm, heightLcm, this.codecCapabilities, this.logger);
                    if (mirrorMediaFormat != null)
                    {
                        MirrorMediaFormat.cacheFormat(quality, mirrorMediaFormat);
                    }
                }
                else
                {
                    // Same pair of calls for targets without the fixed 1080p size, using the
                    // general format search instead.
                    MirrorMediaFormat mirrorMediaFormat = MirrorFormatCalculator.getUsableFormat(quality, clientHeight, clientWidth, usableHeightRange, usableWidthRange, videoCapabilities, widthLcm, heightLcm, this.codecCapabilities, this.logger);
                    Log.i("mIsLandscape", "negotiateCodec: " + this.isLandscape);
                    if (mirrorMediaFormat != null)
                    {
                        MirrorMediaFormat.cacheFormat(quality, mirrorMediaFormat);
                    }
                    mirrorMediaFormat = MirrorFormatCalculator.getUsableFormat(quality, clientWidth, clientHeight, usableHeightRange, usableWidthRange, videoCapabilities, widthLcm, heightLcm, this.codecCapabilities, this.logger);
                    if (mirrorMediaFormat != null)
                    {
                        MirrorMediaFormat.cacheFormat(quality, mirrorMediaFormat);
                    }
                }
            }
        }
        catch (IOException e)
        {
            this.logger.error(e);
            e.printStackTrace();
        }
    }

    /**
     * Browser-core callback: while a browser mirror runs, the notification shows the core's
     * current client count, which replaces "[client_count]" in the string resource; otherwise the
     * foreground notification is removed. The status and message arguments are not used here.
     */
    @Override
    public void onMirrorStatusChanged(boolean isBrowserMirror, MirrorStatus mirrorStatus, String errorMessage)
    {
        if (isBrowserMirror)
        {
            int clientCount = this.browserCore.getClientCount();
            startForegroundNotification(getResources().getString(R.string.browser_mirror_foreground_notification).replace("[client_count]", String.valueOf(clientCount)), true);
        }
        else
        {
            stopForeground(true);
        }
    }

    /**
     * The order matters: the client info must be stored first because negotiateCodec reads its
     * rotate angle; negotiation must run before initScreenCapture because the capture reads the
     * cached format; the begin request is sent only when a capture was actually built.
     */
    void onClientInfo(ClientInfo clientInfo)
    {
        this.targetRef.get().setClientInfo(clientInfo);
        negotiateCodec();
        if (initScreenCapture())
        {
            notifyMirrorQuality();
            sendBeginRequest();
        }
    }

    int getClientCount()
    {
        return this.browserCore.getClientCount();
    }

    /**
     * Forwards to the browser core, so these listeners receive the core's status callbacks
     * directly rather than through this service.
     */
    void registerCoreListener(BrowserMirrorCore.MirrorStatusListener listener)
    {
        this.browserCore.registerStatusListener(listener);
    }

    /**
     * A newly registered listener immediately receives the current state, status and quality, so
     * it need not wait for the next change; a null or already registered listener is ignored.
     */
    void registerListener(MirrorServiceListener listener)
    {
        if (listener != null)
        {
            logger.debug("register Mirror Status Listener start");
            if (!this.listeners.contains(listener))
            {
                this.listeners.add(listener);
                listener.onMirrorStatusChanged(getMirrorState(), getMirrorStatus());
                listener.onMirrorQualityChanged(getMirrorQuality());
            }
            logger.debug("register Mirror Status Listener end");
        }
    }

    /**
     * An exception from one listener ends the loop, so the listeners after it miss this update;
     * the exception is only logged.
     */
    public void notifyAudioCaptureState(boolean status)
    {
        try
        {
            for (MirrorServiceListener listener : listeners)
            {
                listener.onAudioCaptureChanged(status);
            }
        }
        catch (Exception exception)
        {
            logger.debug("reportCaptureAudioState Exception: " + exception.toString());
        }
    }

    /**
     * Passes the frame id and packet index of a lost packet to the socket core, which handles the
     * retransmission.
     */
    void resendFrame(int frameId, int packetIndex)
    {
        this.socketCore.resendFrame(frameId, packetIndex);
    }

    /**
     * Succeeds only while connected with a capture and when the quality actually changes. For
     * example, switching from Ultra to High stores High, resizes the capture with High's cached
     * format, resends the begin request and notifies listeners; asking for Ultra while already at
     * Ultra returns false and changes nothing. Because of short-circuiting, the quality is not
     * stored while disconnected.
     */
    boolean resizeMirror(MirrorQuality quality)
    {
        logger.debug("resizeMirror:" + quality);
        try
        {
            if (isConnectedWithCapture() && updateQuality(quality))
            {
                this.isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
                ScreenCaptureInfo mirrorBeginInfo = ScreenCaptureInfo.getScreenCaptureInfo(this, this.displayMetrics, quality.getPercent(), MirrorMediaFormat.getCachedFormat(quality, this.isLandscape));
                this.screenCapture.changeSize(mirrorBeginInfo);
                logger.debug("put ScreenInfo to requestMap \n" + this.screenCapture.getCaptureInfo());
                sendBeginRequest();
                notifyMirrorQuality();
                return true;
            }
        }
        catch (Exception exception)
        {
            logger.debug("resizeMirror Exception: " + exception.toString());
            return false;
        }
        return false;
    }

    /**
     * Keeps the current quality and only picks the cached format for the new orientation, so
     * listeners get no quality notification; without a connected capture this does nothing.
     */
    void rotateMirror()
    {
        logger.info("rotateMirror .");
        if (isConnectedWithCapture())
        {
            this.isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            ScreenCaptureInfo mirrorBeginInfo = ScreenCaptureInfo.getScreenCaptureInfo(this, this.displayMetrics, getMirrorQuality().getPercent(), MirrorMediaFormat.getCachedFormat(getMirrorQuality(), this.isLandscape));
            this.screenCapture.changeSize(mirrorBeginInfo);
            sendBeginRequest();
            logger.info("rotateMirror, end");
        }
    }

    /**
     * setTargetInfo replaces this object with a fresh one, so values set here take effect in
     * negotiateCodec only if this is called after setTargetInfo.
     */
    public void setCodecCapabilities(CodecCapabilities codecCapabilities)
    {
        this.codecCapabilities = codecCapabilities;
    }

    /**
     * Locks on the final displayMetrics object so the shared metrics and the clientInfo built from
     * them are updated together; the browser core receives the same metrics.
     */
    void setDisplayMetrics(DisplayMetrics metrics)
    {
        synchronized (this.displayMetrics)
        {
            this.displayMetrics.setTo(metrics);
            this.browserCore.setDisplayMetrics(metrics);
            createSelfClientInfo();
        }
    }

    /**
     * Returns true only when the quality changed, which resizeMirror uses to skip resizing when
     * the quality is the same.
     */
    boolean updateQuality(MirrorQuality quality)
    {
        if ((quality != getMirrorQuality()) && (this.mirrorQuality != null))
        {
            this.mirrorQuality.set(quality);
            return true;
        }
        return false;
    }

    /**
     * Stores the screen-capture consent result. Without valid permission the state becomes Stopped
     * with NoPermission, which updateStatus always announces, and a browser peer is told as well.
     * With permission the service starts itself with the permission extra, so onStartCommand turns
     * the result into a MediaProjection.
     */
    void setPermissionData(int resultCode, Intent resultData, PeerType peerType)
    {
        try
        {
            this.resultCode = resultCode;
            this.resultData = resultData;
            if (!hasPermission())
            {
                switch (peerType)
                {
                    case Client:
                        updateStatus(MirrorState.Stopped, MirrorStatus.NoPermission);
                        break;
                    case Browser:
                        updateStatus(MirrorState.Stopped, MirrorStatus.NoPermission);
                        this.browserCore.onNoPermission();
                        break;
                    default:
                        break;
                }
            }
            else
            {
                Intent intent = new Intent(this, MirrorService.class);
                // This literal must equal mirrorPermissionCommand, the key onStartCommand checks.
                intent.putExtra("command_mirror_permission", true);
                startService(intent);
            }
        }
        catch (Exception exception)
        {
            logger.info("setPermissionData error, e:" + exception.toString());
        }
    }

    /**
     * Only records the target and hands its IP, port and SSID to the socket core; connecting
     * happens in startMirror. The target's codec capabilities are reset so values from a previous
     * target cannot leak into negotiation.
     */
    void setTargetInfo(TargetInfo targetInfo)
    {
        logger.debug("setTargetInfo:" + targetInfo.getName() + " " + targetInfo.getIp() + " " + targetInfo.getPort());
        this.targetRef.set(targetInfo);
        this.codecCapabilities = new CodecCapabilities();
        this.socketCore.setIpAndPort(targetInfo.getIp(), targetInfo.getPort(), targetInfo.getSSID());
    }

    /**
     * Any running browser mirror is stopped first, and the notification is posted before
     * getMediaProjection, because from API 29 a media-projection foreground service must be
     * running when the projection is obtained. The service listens to the browser core only if its
     * start succeeded.
     */
    void startBrowserMirror()
    {
        try
        {
            stopBrowserMirror();
            startForegroundNotification(getString(R.string.starting_browser_mirror), true);
            logger.debug("Starting Browser Mirror");
            if (this.mediaProjection == null)
            {
                this.mediaProjection = projectionManager.getMediaProjection(this.resultCode, this.resultData);
            }
            if (this.browserCore.startMirror(this.mediaProjection))
            {
                this.browserCore.registerStatusListener(this);
            }
        }
        catch (IllegalArgumentException iae)
        {
            this.logger.error("Invalid arguments provided: " + iae.getMessage());
            iae.printStackTrace();
        }
        catch (SecurityException se)
        {
            this.logger.error("Permission issue: " + se.getMessage());
            se.printStackTrace();
        }
        catch (Exception exception)
        {
            this.logger.error("Unexpected error while starting Browser Mirror: " + exception);
            exception.printStackTrace();
        }
    }

    /**
     * Recording starts only after initAudioCapture succeeded; otherwise false is returned and
     * nothing is recorded.
     */
    public boolean startCaptureAudio()
    {
        logger.debug("startCaptureAudio begin");
        boolean initResult = initAudioCapture();
        if ((this.audioCapture != null) && initResult)
        {
            this.audioCapture.startRecording();
            return true;
        }
        return false;
    }

    /**
     * Starts frame production and moves the state to Mirroring; without a capture the session is
     * stopped as UnsupportedOperation instead.
     */
    void startCaptureScreen()
    {
        if (this.screenCapture != null)
        {
            logger.debug("startCaptureScreen begin");
            this.screenCapture.start();
            updateStatus(MirrorState.Mirroring, MirrorStatus.Ok);
            logger.debug("startCaptureScreen end");
        }
        else
        {
            logger.error("screen capture not init");
            stopMirrorImpl(MirrorStatus.UnsupportedOperation, "MirrorService-Unsupported[mScreenCapture == null]");
        }
    }

    /**
     * The text goes through startForegroundNotification, so each update also re-posts notification
     * id 2 in the foreground.
     */
    void updateNotificationText(String text)
    {
        startForegroundNotification(text, false);
    }

    /**
     * Quality is reset to Ultra for every start. Without permission, or when executeLater is set,
     * the permission activity is opened for a Client peer instead of connecting. With no target
     * the state becomes Stopped with Unknown. The analytics event is built after the socket has
     * started, and its failures are only logged, never affecting the session.
     */
    void startMirror(boolean executeLater)
    {
        this.logger.debug("startMirror check permission");
        this.mirrorQuality.set(MirrorQuality.Ultra);
        if (hasPermission() && !executeLater)
        {
            if (this.targetRef.get() != null)
            {
                this.logger.debug("startMirror");
                this.lastDurationSecond = 0;
                updateStatus(MirrorState.Connecting, MirrorStatus.Ok);
                this.socketCore.startMirror();
                this.mirrorStartTime = System.currentTimeMillis();
                try
                {
                    IntentFilter intentFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
                    // Registering a null receiver for BATTERY_CHANGED returns the last sticky
                    // battery broadcast without keeping a receiver registered.
                    Intent batteryStatusIntent = getApplicationContext().registerReceiver(null, intentFilter);
                    int batteryStatus = batteryStatusIntent.getIntExtra("status", -1);
                    // Status 2 and 5 are BatteryManager's charging and full values, both counted
                    // as charging.
                    boolean isCharging = (batteryStatus == 2 || batteryStatus == 5);
                    int batteryLevel = batteryStatusIntent.getIntExtra("level", -1);
                    int batteryScale = batteryStatusIntent.getIntExtra("scale", -1);
                    // Level 45 with scale 100 gives 45.0; if either extra is missing, its -1
                    // default goes into the division.
                    float batteryPercentage = (float) (batteryLevel * 100) / batteryScale;
                    // The setting is stored in milliseconds, so 30000 becomes 30 seconds; a
                    // missing setting throws, and the catch below logs it.
                    int screenOffTimeout = (Settings.System.getInt(getContentResolver(), "screen_off_timeout")) / 1000;
                    EventMirrorBegin mirrorBeginEvent = new EventMirrorBegin(this.targetRef.get().getClientInfo(), MirrorApplication.getInstance().getUuid(), this.targetRef.get().getIp(), this.targetRef.get().getSSID(), this.targetRef.get().getVersion(), batteryPercentage, isCharging, screenOffTimeout, MirrorApplication.getInstance().getInstanceId());

                    if (this.targetRef.get().getClientInfo() != null)
                    {
                        // The sound field is "Yes" or "NO" from the sound setting only when the
                        // target supports audio and the API level is above 29; every other case
                        // reports "NotSupport".
                        if (this.targetRef.get().getClientInfo().getSupportAudio() && Build.VERSION.SDK_INT > 29)
                        {
                            mirrorBeginEvent.setSound(MirrorController.getInstance().isSoundEnabled() ? "Yes" : "NO");
                        }
                        else
                        {
                            mirrorBeginEvent.setSound("NotSupport");
                        }
                    }
                    else
                    {
                        mirrorBeginEvent.setSound("NotSupport");
                    }
                    AnalyticsManager.getInstance().sendEvent(mirrorBeginEvent.toJson(), NeroMessage.EVENT_MIRROR_BEGIN);
                }
                catch (Exception e)
                {
                    this.logger.error("send EventMirrorBegin: " + e);
                }
            }
            else
            {
                updateStatus(MirrorState.Stopped, MirrorStatus.Unknown);
                this.logger.error("TargetInfo is null");
            }
        }
        else
        {
            this.logger.debug("startMirror but no permission or under Android Q");
            Intent intent = new Intent(this, MirrorPermissionActivity.class);
            intent.putExtra("key_mirror_type", PeerType.Client.ordinal());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * The projection is stopped here only when one of the application's browser mirror flags is
     * set; otherwise it is kept for client mirroring. The state then becomes Stopped with Unknown,
     * the browser core is stopped, and the service stops listening to it. Failures are logged, not
     * thrown.
     */
    void stopBrowserMirror()
    {
        try
        {
            stopForegroundNotification();
            if ((this.mediaProjection != null) && (MirrorApplication.getInstance().isMirrorBrowser() || MirrorApplication.getInstance().isMirrorTesla()))
            {
                this.mediaProjection.stop();
                this.mediaProjection = null;
                logger.debug("stopBrowserMirror, set mMediaProjection to null");
            }
            updateStatus(MirrorState.Stopped, MirrorStatus.Unknown);
            this.browserCore.stopMirror();
            this.browserCore.unregisterStatusListener(this);
            logger.debug("stopBrowserMirror END");
        }
        catch (Exception exception)
        {
            logger.error("stopBrowserMirror Exception:" + exception);
        }
    }

    /**
     * The listener is removed before the capture stops, so no further audio frames are forwarded
     * while stopping; the field is cleared only when both steps succeed.
     */
    public void stopCaptureAudio()
    {
        if (this.audioCapture != null)
        {
            try
            {
                logger.debug("stopCaptureAudio start");
                this.audioCapture.removeListener(this);
                this.audioCapture.stop();
                this.audioCapture = null;
                logger.debug("stopCaptureAudio end");
            }
            catch (Exception exception)
            {
                logger.error("stopCaptureAudio Exception:" + exception.toString());
            }
        }
    }

    /**
     * Every encoded video frame from the screen capture goes unchanged to the socket core.
     */
    @Override
    public void onFrame(MirrorFrameData data)
    {
        this.socketCore.sendVideoFrame(data);
    }

    /**
     * On Connected, the client-info exchange is queued and the connect time recorded. On
     * Disconnected the capture is stopped and the connection time accounted: 125 seconds counts
     * one mirror session, since it exceeds 90, and adds 125 to the total; 60 seconds only adds 60.
     * Resetting lastConnectTime to 0 keeps a second Disconnected from counting twice.
     */
    @Override
    public void onStatusChanged(ConnectionState socketState, SocketError socketError)
    {
        if (ConnectionState.Connected == socketState)
        {
            logger.debug("send request : onSocketStatusChanges to send MirrorRequest");
            this.socketCore.addRequest(new ExchangeClientInfoRequestProcessor());
            this.lastConnectTime = System.currentTimeMillis();
        }
        else if (ConnectionState.Disconnected == socketState)
        {
            stopCaptureScreen();
            if (this.lastConnectTime > 0L)
            {
                this.lastDurationSecond = ((int) ((System.currentTimeMillis() - this.lastConnectTime) / 1000L));
                if (this.lastDurationSecond > 90)
                {
                    MirrorApplication.getInstance().incrementMirrorScreenCount();
                }
                this.logger.info("Mirror mLastMirrorDurationSecond:" + this.lastDurationSecond);
                MirrorApplication.getInstance().addMirrorScreenTotalTime(this.lastDurationSecond);
                this.lastConnectTime = 0L;
            }
        }
        // State updates below happen only while the socket core is running. A server-closed
        // disconnect during mirroring ends the whole session, projection included; other
        // non-connected states are reported through updateStatus.
        if (this.socketCore.isRunning())
        {
            if ((this.mirrorState.get() == MirrorState.Mirroring) && (socketState == ConnectionState.Disconnected) && (socketError == SocketError.ServerClosed))
            {
                stopMirror("MirrorService-onSocketStatusChanged");
                return;
            }
            if (socketState != ConnectionState.Connected)
            {
                // Socket enums are mapped to mirror enums by ordinal. ConnectionState must keep
                // the same constant order as MirrorState, and SocketError the same order as
                // MirrorStatus. Reordering or inserting a constant in any of them silently changes
                // the state reported here.
                updateStatus(MirrorState.values()[socketState.ordinal()], MirrorStatus.values()[socketError.ordinal()]);
            }
        }
    }

    /**
     * Passing true also removes the notification, not just the foreground status.
     */
    void stopForegroundNotification()
    {
        this.logger.info("stopForeground: true");
        stopForeground(true);
    }

    /**
     * Every captured audio frame goes unchanged to the socket core.
     */
    @Override
    public void onAudioFrame(MirrorAudioFrameData data)
    {
        this.socketCore.sendAudioFrame(data);
    }

    /**
     * Stops the session with status Ok, then stops and drops the projection, so the next screen or
     * browser capture must build a new one from the stored permission result.
     */
    void stopMirror(String stopReason)
    {
        this.logger.debug("stopMirror, set mMediaProjection is null");
        stopMirrorImpl(MirrorStatus.Ok, stopReason);
        try
        {
            if (this.mediaProjection != null)
            {
                this.mediaProjection.stop();
                this.mediaProjection = null;
            }
        }
        catch (Exception e)
        {
            this.logger.error(e);
        }
    }

    /**
     * Capture errors stop the session with the reported status but, unlike stopMirror, keep the
     * MediaProjection.
     */
    @Override
    public void onError(MirrorStatus mirrorStatus)
    {
        stopMirrorImpl(mirrorStatus, "MirrorService-onError(" + mirrorStatus + ")");
    }

    /**
     * The socket is stopped first. The duration event is sent only when the state was not already
     * Stopped and a target exists, so repeated stops report once; the battery and timeout fields
     * are gathered as in startMirror. Finally the state becomes Stopped, which also removes the
     * foreground notification.
     */
    void stopMirrorImpl(MirrorStatus status, String errorMessage)
    {
        this.logger.debug("stopMirrorImpl:" + status);
        this.socketCore.stopMirror();
        if ((this.mirrorState.get() != MirrorState.Stopped) && (this.targetRef.get() != null))
        {
            try
            {
                IntentFilter intentFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
                Intent batteryStatusIntent = getApplicationContext().registerReceiver(null, intentFilter);
                int batteryStatus = batteryStatusIntent.getIntExtra("status", -1);
                boolean isCharging = (batteryStatus == 2 || batteryStatus == 5);
                int batteryLevel = batteryStatusIntent.getIntExtra("level", -1);
                int batteryScale = batteryStatusIntent.getIntExtra("scale", -1);
                float batteryPercentage = (float) (batteryLevel * 100) / batteryScale;
                int screenOffTimeout = (Settings.System.getInt(getContentResolver(), "screen_off_timeout")) / 1000;
                EventMirrorDuration mirrorDurationEvent = new EventMirrorDuration(Long.valueOf(this.mirrorStartTime), Long.valueOf(System.currentTimeMillis()), this.targetRef.get().getClientInfo(), MirrorApplication.getInstance().getUuid(), this.targetRef.get().getIp(), this.targetRef.get().getSSID(), this.targetRef.get().getVersion(), batteryPercentage, isCharging, screenOffTimeout, MirrorController.getInstance().getAdaptiveImageQuality(), errorMessage);

                if (this.targetRef.get().getClientInfo() != null)
                {
                    if (targetRef.get().getClientInfo().getSupportAudio() && Build.VERSION.SDK_INT > 29)
                    {
                        mirrorDurationEvent.setSound(MirrorController.getInstance().isSoundEnabled() ? "Yes" : "NO");
                    }
                    else
                    {
                        mirrorDurationEvent.setSound("NotSupport");
                    }
                }
                else
                {
                    mirrorDurationEvent.setSound("NotSupport");
                }
                AnalyticsManager.getInstance().sendEvent(mirrorDurationEvent.toJson(), NeroMessage.EVENT_MIRROR_DURATION);
                NeroServiceManager.getInstance().sendEventToServer();
            }
            catch (Exception e)
            {
                this.logger.error("get battery level: " + e);
            }
        }
        updateStatus(MirrorState.Stopped, status);
    }

    /**
     * Ties the DLNA HTTP server to the DLNA connection: started on connect, stopped on disconnect.
     */
    @Override
    public void onConnectStatusChanged(boolean isConnected)
    {
        if (isConnected)
        {
            DlnaManager.getInstance().startHttpServer();
        }
        else
        {
            DlnaManager.getInstance().stopHttpServer();
        }
    }

    void unregisterCoreListener(BrowserMirrorCore.MirrorStatusListener listener)
    {
        this.browserCore.unregisterStatusListener(listener);
    }

    /**
     * Relays capture-side audio availability to every service listener through
     * notifyAudioCaptureState.
     */
    @Override
    public void onAudioCaptureStateChanged(boolean status)
    {
        logger.debug("onAudioCaptureStateChanged, canCaptureAudio = " + status);
        notifyAudioCaptureState(status);
    }

    void unregisterListener(MirrorServiceListener listener)
    {
        if (listener != null)
        {
            logger.debug("unregister Mirror Status Listener start");
            this.listeners.remove(listener);
            logger.debug("unregister Mirror Status Listener end");
        }
    }

    @Override
    public void onMirrorStateChanged(MirrorQuality mirrorQuality)
    {
    }

    /**
     * Only tells listeners that sound is off; sending the option to the target is done by
     * sendSoundOption.
     */
    public boolean disableSound()
    {
        try
        {
            Iterator it = this.listeners.iterator();
            while (it.hasNext())
            {
                ((MirrorServiceListener) it.next()).onSoundChanged(false);
            }
        }
        catch (Exception exception)
        {
            logger.debug("DisableSound Exception: " + exception.toString());
        }
        return false;
    }

    /**
     * Only tells listeners that sound is on; any listener exception ends the loop and is logged.
     */
    public boolean enableSound()
    {
        try
        {
            Iterator it = this.listeners.iterator();
            while (it.hasNext())
            {
                ((MirrorServiceListener) it.next()).onSoundChanged(true);
            }
        }
        catch (Exception exception)
        {
            logger.debug("EnableSound Exception: " + exception.toString());
        }
        return false;
    }

    private int counter;

    /**
     * Restarts the current capture with its existing settings, then resends the begin request and
     * the quality, and only while the socket is connected with a capture.
     */
    public boolean refreshScreenCapture()
    {
        try
        {
            if (isConnectedWithCapture())
            {
                this.screenCapture.restart();
                logger.debug("put ScreenInfo to requestMap \n" + this.screenCapture.getCaptureInfo());
                sendBeginRequest();
                notifyMirrorQuality();
                return true;
            }
        }
        catch (Exception exception)
        {
            logger.debug("resizeMirror Exception: " + exception.toString());
            return false;
        }
        return false;
    }

    /**
     * Queues an audio enable or disable request on the socket core so the target learns the sound
     * option.
     */
    public void sendSoundOption(boolean isEnableSound)
    {
        logger.info("SendSoundOptionToTarget isEnableSound:" + isEnableSound);
        if (isEnableSound)
        {
            this.socketCore.addRequest(new EnableAudioProcessor());
        }
        else
        {
            this.socketCore.addRequest(new DisableAudioProcessor());
        }
    }

    public int getLastDurationSecond()
    {
        return this.lastDurationSecond;
    }

    MirrorStatus getMirrorStatus()
    {
        return this.mirrorStatus.get();
    }

    MirrorQuality getMirrorQuality()
    {
        return this.mirrorQuality.get();
    }

    /**
     * Each bind gets a new LocalBinder, but every binder returns this same service instance to the
     * caller in the same process.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder();
    }

    /**
     * Orientation is taken from the is_landscape_view resource, and the display's real metrics,
     * which include system bars, refresh the client info. A rotation is applied only when the
     * orientation differs from landscapeOld: to the browser core when it is mirroring, else to the
     * client mirror, which ignores it without a connected capture.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        this.logger.info("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        this.isLandscape = getResources().getBoolean(R.bool.is_landscape_view);
        this.logger.info("onConfigurationChanged: " + this.isLandscape);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(displayMetrics);
        setDisplayMetrics(displayMetrics);

        landscapeNew = isLandscape;
        logger.debug("is_land_new: " + landscapeNew + "  is_land_old:  " + landscapeOld);
        if (landscapeOld != landscapeNew)
        {
            if (browserCore.isMirroring())
            {
                // landscapeOld is updated in both branches, so the same orientation is not rotated
                // twice.
                landscapeOld = getResources().getBoolean(R.bool.is_landscape_view);
                browserCore.rotateMirror(this);
            }
            else
            {
                landscapeOld = getResources().getBoolean(R.bool.is_landscape_view);
                rotateMirror();
            }

        }
    }

    /**
     * Creates the projection manager, the socket core and the browser core, and registers the
     * service with the socket core and the DLNA manager; all of these must exist before any other
     * entry point is used. landscapeOld gets its baseline orientation here.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        this.logger.debug("Mirror service onCreate start");
        this.projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        this.socketCore = new MirrorSocketCore(this);
        this.socketCore.registerStatusListener(this);
        this.browserCore = new BrowserMirrorCore(this);
        DlnaManager.getInstance().addListener(this);
        this.logger.debug("Mirror service onCreate end");
        landscapeOld = getResources().getBoolean(R.bool.is_landscape_view);
        logger.debug("is_land ? " + landscapeOld);
        // Peer feedback is parsed as JSON: a message {"FrameInfo":{"Receive":30,"Decode":28}}
        // calls setDisplaySize(30, 28) on the current capture. Messages arriving without a capture
        // are ignored, and malformed ones are printed and dropped.
        socketCore.setMessageListener(new MirrorSocketCore.MessageListener()
        {
            @Override
            public void onMessage(String message)
            {
                if (screenCapture != null)
                {
                    try
                    {
                        JSONObject result = new JSONObject(message).getJSONObject("FrameInfo");
                        int FramePerSecondSent = result.getInt("Receive");
                        int FramePerSecondRecv = result.getInt("Decode");
                        screenCapture.setDisplaySize(FramePerSecondSent, FramePerSecondRecv);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The socket status listener is removed before stopMirror, so socket state changes caused by
     * stopping do not call back into a service being destroyed. stopMirror also releases the
     * projection and sends the duration event if a session was active.
     */
    @Override
    public void onDestroy()
    {
        this.logger.debug("onDestroy");
        super.onDestroy();
        this.socketCore.unregisterStatusListener(this);
        stopMirror("MirrorService-onDestroy");
        try
        {
            if (mediaProjection != null)
            {
                mediaProjection.stop();
                mediaProjection = null;
            }
        }
        catch (Exception e)
        {
            this.logger.error("onDestroy" + e);
        }
        DlnaManager.getInstance().removeListener(this);
        logger.debug("onDestroy");
    }

    /**
     * The three extras are checked independently and in order. A stop command stops the browser
     * mirror if it is running, otherwise the client mirror, and then ends the service. The
     * permission extra creates a projection only when none exists. The default start mode lets the
     * system restart the service with a null intent, which the null check covers.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if (intent.hasExtra(launchMainCommand))
            {
                AppUtil.launchOrShowMainActivity(this, null);
            }
            if (intent.hasExtra(stopMirrorCommand))
            {
                if (this.browserCore.isMirroring())
                {
                    this.browserCore.stopMirror();
                }
                else
                {
                    stopMirror("MirrorService-onStartCommand");
                }
                stopSelf();
            }
            if (intent.hasExtra(mirrorPermissionCommand) && this.mediaProjection == null)
            {
                try
                {
                    logger.info("OnStartCommand getMediaProjection:");
                    mediaProjection = this.projectionManager.getMediaProjection(this.resultCode, this.resultData);
                }
                catch (Exception e)
                {
                    logger.info("OnStartCommand : " + e.toString());
                }
            }
        }
        logger.debug("onStartCommand Finish");
        return super.onStartCommand(intent, flags, startId);
    }

    MirrorState getMirrorState()
    {
        return this.mirrorState.get();
    }

    /**
     * Adds the current payment info and adaptive quality to the stored client info and keeps the
     * result, so later calls build on it.
     */
    public ClientInfo buildClientInfo()
    {
        ClientInfo.Builder clientInfoBuilder = ClientInfo.newBuilder(this.clientInfo);
        clientInfoBuilder.setPaymentInfo(PaymentManager.getInstance().getPaymentInfo());
        clientInfoBuilder.setAdaptiveImageQuality(MirrorController.getInstance().getAdaptiveImageQuality());
        this.clientInfo = clientInfoBuilder.build();
        return this.clientInfo;
    }

    TargetInfo getTargetInfo()
    {
        return this.targetRef.get();
    }

    /**
     * -1 is Activity.RESULT_OK, so permission means the user accepted the capture dialog and its
     * result intent was kept.
     */
    boolean hasPermission()
    {
        return (this.resultCode == -1) && (this.resultData != null);
    }

    /**
     * Creates the audio capture, attaches the service as frame listener and starts it on the
     * current projection. Any exception returns false, so startCaptureAudio will not record; the
     * new object stays in audioCapture, so stopCaptureAudio can still detach it.
     */
    public boolean initAudioCapture()
    {
        try
        {
            this.audioCapture = new AudioCapture2();
            this.audioCapture.addListener(this);
            if (Build.VERSION.SDK_INT >= 29 && (checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED))
            {
                logger.debug("initAudioCapture end");
            }
            this.audioCapture.start(this.mediaProjection, null, null);
            return true;
        }
        catch (Exception exception)
        {
            logger.error(exception.getMessage());
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Reports only that a projection exists, not that screen or audio frames are currently being
     * produced.
     */
    public boolean isCapturing()
    {
        return this.mediaProjection != null;
    }

    /**
     * Binder for clients in the same process; getService hands out the live service so callers can
     * use its package-private methods directly.
     */
    public class LocalBinder extends Binder
    {
        public MirrorService getService()
        {
            return MirrorService.this;
        }
    }

    /**
     * The null check covers calls before onCreate has created the socket core.
     */
    boolean isSocketRunning()
    {
        return this.socketCore != null && this.socketCore.isRunning();
    }

    @Override
    public void onClientListChanged(List clientInfos)
    {
        // The client count is refreshed only while the browser core is mirroring.
        if (this.browserCore.isMirroring())
        {
            startForegroundNotification(getResources().getString(R.string.browser_mirror_foreground_notification).replace("[client_count]", String.valueOf(clientInfos.size())), true);
        }
    }

    /**
     * Callbacks for observers of this service: audio capture availability, quality changes, state
     * and status changes from updateStatus, and sound toggles from enableSound and disableSound.
     */
    public interface MirrorServiceListener
    {
        void onAudioCaptureChanged(boolean requestStatus);

        void onMirrorQualityChanged(MirrorQuality mirrorQuality);

        void onMirrorStatusChanged(MirrorState mirrorState, MirrorStatus mirrorStatus);

        void onSoundChanged(boolean isEnableSound);
    }

    /**
     * Static encode limits, 1920 by 1080 by default, overwritten on every negotiateCodec call from
     * the application's limits and swapped for targets rotated by 90 or 270 degrees.
     */
    private static int sMaxWidth = 1920;
    private static int sMaxHeight = 1080;
    /**
     * Orientation at the last handled rotation; onConfigurationChanged compares the new
     * orientation with it to decide whether to rotate.
     */
    private boolean landscapeOld;
    private boolean landscapeNew;
    private ScreenMirrorProto.ClientInfo clientInfo;
    /**
     * Final, because setDisplayMetrics locks on this object and copies new values into it instead
     * of replacing it.
     */
    private final DisplayMetrics displayMetrics;
    /**
     * Milliseconds of the last Connected socket event, or 0 when no connection period is open to
     * account.
     */
    private long lastConnectTime;
    private final String launchMainCommand;
    private final String stopMirrorCommand;
    private final String mirrorPermissionCommand;
    private final Logger logger;
    /**
     * Copy-on-write set, so notification loops may run while listeners register or unregister from
     * other threads.
     */
    private final CopyOnWriteArraySet<MirrorServiceListener> listeners;
    private AtomicReference<MirrorQuality> mirrorQuality;
    /**
     * State and status are always written together by updateStatus and read back by getters and
     * newly registered listeners.
     */
    private AtomicReference<MirrorState> mirrorState;
    private AtomicReference<MirrorStatus> mirrorStatus;
    private MirrorSocketCore socketCore;
    private BrowserMirrorCore browserCore;
    /**
     * Atomic holder for the current target; null means startMirror has no target and reports
     * Stopped with Unknown.
     */
    private AtomicReference<TargetInfo> targetRef;
    private com.obtazo.swiftlink.mirror.entity.CodecCapabilities codecCapabilities;
    private MediaProjection mediaProjection;
    private MediaProjectionManager projectionManager;
    /**
     * Consent result stored by setPermissionData and turned into a MediaProjection whenever
     * mediaProjection is null.
     */
    private int resultCode;
    private Intent resultData;
    private ScreenCapture screenCapture;
    private AudioCapture audioCapture;
    /**
     * Class-wide flag written by setStatusFlag and read by getStatusFlag; nothing else in this
     * class reads it.
     */
    private static boolean sStatusFlag = false;
}
