/*
 * Handles the reply to the client-info exchange of a mirroring session. The local client info is
 * built from the mirror service when the processor is created and is sent as the request body. The
 * peer's client info in the reply then configures the session. From the reply the processor
 * decides whether to show the web video view, derives the codec limits given to the service, and
 * passes codec, transport, decoder and target settings to the MirrorController before notifying
 * the service. A reply that is not data, or that cannot be parsed, stops mirroring with an unknown
 * status.
 */
package com.obtazo.swiftlink.mirror.core;

import app.mirror.MirrorStatus;

import app.util.AppUtil;

import android.os.Build;
import android.util.Pair;
import android.util.Range;

import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.activity.MirroringActivity;
import com.obtazo.swiftlink.mirror.entity.CodecCapabilities;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import com.obtazo.swiftlink.mirror.socket.impl.NeedResponseRequestProcessor;

import org.apache.log4j.Logger;

public class ExchangeClientInfoRequestProcessor extends NeedResponseRequestProcessor {
    private ScreenMirrorProto.ClientInfo clientInfo;
    private static Logger logger = Logger.getLogger("ExchangeClientInfoRequestProcessor");

    public ExchangeClientInfoRequestProcessor() {
        // Needs the controller's service to exist already; the info is taken once here and sent as
        // it was at construction.
        this.clientInfo = MirrorController.getInstance().getService().buildClientInfo();
    }

    @Override
    public void onResult(PackageProto.FeedbackEntity feedbackEntity) {
        MirrorController controller = MirrorController.getInstance();

        // Only a Data reply carries a ClientInfo payload; every other feedback type falls through
        // to the stop call at the end.
        if (feedbackEntity.getType() == PackageProto.FeedbackType.Data) {
            try {
                MirrorService service = controller.getService();
                ScreenMirrorProto.ClientInfo receivedClientInfo = ScreenMirrorProto.ClientInfo.parseFrom(feedbackEntity.getResult());
                boolean isAudioSupport = receivedClientInfo.getSupportAudio();
                // From Android 10 on, these clients are played through the web video view
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (receivedClientInfo.getType().equals(ScreenMirrorProto.ClientType.TV) || receivedClientInfo.getType().equals(ScreenMirrorProto.ClientType.Android)) {
                        MirroringActivity.showWebVideoView();
                    }
                    if (receivedClientInfo.getType().equals(ScreenMirrorProto.ClientType.iOS)) {
                        MirroringActivity.showWebVideoView();
                    }
                    // MAC, AppleTV and PC peers also need audio support and a non-negative version
                    // comparison against a fixed version string for their kind; TV, Android and
                    // iOS peers need neither.
                    if (receivedClientInfo.getType().equals(ScreenMirrorProto.ClientType.MAC) &&
                            isAudioSupport && AppUtil.compareVersion("2.0.1", receivedClientInfo.getVersion()) >= 0) {
                        MirroringActivity.showWebVideoView();
                    }
                    if (receivedClientInfo.getType().equals(ScreenMirrorProto.ClientType.AppleTV) &&
                            isAudioSupport && AppUtil.compareVersion("1.0.22", receivedClientInfo.getVersion()) >= 0) {
                        MirroringActivity.showWebVideoView();
                    }
                    if (receivedClientInfo.getType().equals(ScreenMirrorProto.ClientType.PC) &&
                            isAudioSupport && AppUtil.compareVersion("6.3.0.0", receivedClientInfo.getVersion()) >= 0) {
                        MirroringActivity.showWebVideoView();
                    }
                }
                logger.info("Receive client info:" + receivedClientInfo.toString());
                Range<Integer> widthRange = null;
                Range<Integer> heightRange = null;
                Range frameRateRange = null;
                String defaultDecoderName = null;

                // Fallback values. They are only used together with the ranges, and the ranges are
                // only set in the branch below that also overwrites these values with the peer's.
                int widthAlignment = 2, heightAlignment = 2, expectFrameRate = 24;

                // Capabilities are taken only when neither side flags missing codec support and
                // the peer sent video capabilities. Otherwise every range stays null and the
                // service receives a null capability.
                if (!receivedClientInfo.getNotSupportCodec() && !clientInfo.getNotSupportCodec() && receivedClientInfo.hasVideoCapabilities()) {
                    ScreenMirrorProto.VideoCapabilities videoCapabilities = receivedClientInfo.getVideoCapabilities();
                    // Example: a minimum width of 320 and a maximum of 1920 give the range [320,
                    // 1920]; Range requires the minimum not to exceed the maximum.
                    widthRange = new Range<>(videoCapabilities.getMinWidth(), videoCapabilities.getMaxWidth());
                    heightRange = new Range<>(videoCapabilities.getMinHeight(), videoCapabilities.getMaxHeight());
                    widthAlignment = videoCapabilities.getWidthAlignment();
                    heightAlignment = videoCapabilities.getHeightAlignment();
                    frameRateRange = new Range<>(videoCapabilities.getMinFrameRate(), videoCapabilities.getMaxFrameRate());
                    defaultDecoderName = videoCapabilities.getDefaultDecoderName();
                    videoCapabilities.getDefaultDecoderFormat();
                    expectFrameRate = videoCapabilities.getExpectFrameRate();
                }
                CodecCapabilities codecCapabilities = null;
                if (null != widthRange && null != heightRange) {
                    codecCapabilities = new CodecCapabilities(frameRateRange, null, null, widthRange, heightRange, widthAlignment, heightAlignment, expectFrameRate);
                }
                if (null != frameRateRange && null != codecCapabilities) {
                    codecCapabilities.SetFrameRate(frameRateRange);
                }
                // Called on every parsed reply, with null when no capabilities were taken from the
                // peer.
                service.setCodecCapabilities(codecCapabilities);
                if (null == codecCapabilities) {
                    logger.error("Invalid codec range, quality:" + null + " frame:" + frameRateRange + " except frame:" + null);
                }
                // These settings are applied before service.onClientInfo, so they are already in
                // place when the service is notified.
                MirrorApplication.getInstance().setLastMirrorScreenDevice(receivedClientInfo.getId());
                controller.setCaptureCodec(receivedClientInfo.getExpectEncode());
                controller.setAutoNetworkFlag(receivedClientInfo.getExpectUdp());
                controller.setDecoderName(defaultDecoderName);
                controller.setTargetName(receivedClientInfo.getType().name());
                service.onClientInfo(receivedClientInfo);
                // Returning here is what keeps a parsed reply away from the stop call below.
                return;
            } catch (InvalidProtocolBufferException e) {
                logger.error("mirrorManager : " + e.toString());
            }
        }
        // Reached for any non-Data feedback and for a payload that fails to parse.
        controller.getService().stopMirrorImpl(MirrorStatus.Unknown, "ExchangeClientInfoRequestProcessor-onResult");
    }

    @Override
    protected Pair createContentEntity() {
        // The stored local info forms the request body, tagged with the ExchangeClientInfo entity
        // type.
        return new Pair<>(PackageProto.EntityType.ExchangeClientInfo, this.clientInfo);
    }

    @Override
    public String toString() {
        return super.toString() + this.clientInfo.toString();
    }
}
