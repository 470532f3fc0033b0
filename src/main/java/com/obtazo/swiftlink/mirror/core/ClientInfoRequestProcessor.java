/*
 * Sends this device's client info as an ExchangeClientInfo request and handles the peer's reply.
 * The local ClientInfo, which carries payment data, is read once from the MirrorService when the
 * object is built, and is reused for the request payload and toString. On a Data feedback,
 * onFeedback parses the peer's ClientInfo and, on Android 10 and later, may show the web video
 * views. It builds a negotiated CodecCapabilities from the peer's video capabilities, then passes
 * the peer's id and its encode and UDP preferences to the application, MirrorManager and
 * MirrorService. Any other feedback type, or a reply that does not parse, stops mirroring with
 * MirrorError.Unknown.
 */
package com.obtazo.swiftlink.mirror.core;

import android.os.Build;
import android.util.Pair;
import android.util.Range;

import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.activity.MirroringActivity;
import com.obtazo.swiftlink.mirror.entity.CodecCapabilities;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.util.AppUtil;

import processor.RequestProcessor;

import org.apache.log4j.Logger;

public class ClientInfoRequestProcessor extends RequestProcessor {

    /**
     * Local client info, captured in the constructor and sent as the request. Its notSupportCodec
     * flag also gates codec negotiation when the reply arrives.
     */
    private ScreenMirrorProto.ClientInfo clientInfo;
    private static Logger logger = Logger.getLogger("ExchangeClientInfoRequestProcessor");

    public ClientInfoRequestProcessor() {
        super();
        clientInfo = MirrorManager.getInstance().getService().getClientInfoWithPayment();
    }

    /**
     * Only a Data feedback whose result parses as a ClientInfo reaches the early return. Every
     * other path falls through to stopMirror(Unknown).
     */
    @Override
    public void onFeedback(PackageProto.FeedbackEntity feedbackEntity) {
        MirrorManager mirrorManager = MirrorManager.getInstance();
        if (feedbackEntity.getType() == PackageProto.FeedbackType.Data) {
            try {
                MirrorService mirrorService = mirrorManager.getService();
                ScreenMirrorProto.ClientInfo tvClientInfo = ScreenMirrorProto.ClientInfo.parseFrom(feedbackEntity.getResult());
                boolean supportAudio = tvClientInfo.getSupportAudio();

                // TV, Android and iOS peers always trigger the web video views. MAC, AppleTV and
                // PC peers also need supportAudio and must pass AppUtil.compareVersion against
                // their own fixed version string.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (tvClientInfo.getType().equals(ScreenMirrorProto.ClientType.TV) ||
                            tvClientInfo.getType().equals(ScreenMirrorProto.ClientType.Android)) {
                        MirroringActivity.showWebVideoViews();
                    }
                    if (tvClientInfo.getType().equals(ScreenMirrorProto.ClientType.iOS)) {
                        MirroringActivity.showWebVideoViews();
                    }
                    if (tvClientInfo.getType().equals(ScreenMirrorProto.ClientType.MAC) && supportAudio &&
                            AppUtil.compareVersion("2.0.1", tvClientInfo
                                    .getVersion()) >= 0) {
                        MirroringActivity.showWebVideoViews();
                    }
                    if (tvClientInfo.getType().equals(ScreenMirrorProto.ClientType.AppleTV) && supportAudio &&
                            AppUtil.compareVersion("1.0.22", tvClientInfo
                                    .getVersion()) >= 0) {
                        MirroringActivity.showWebVideoViews();
                    }
                    if (tvClientInfo.getType().equals(ScreenMirrorProto.ClientType.PC) && supportAudio &&
                            AppUtil.compareVersion("6.3.0.0", tvClientInfo
                                    .getVersion()) >= 0) {
                        MirroringActivity.showWebVideoViews();
                    }
                }

                logger.info("Receive client info:" + tvClientInfo.toString());

                // The alignment defaults of 2 are never used on their own. Without peer
                // capabilities the width stays null, so no codec range is built.
                Range<Float> frameRate = null;
                Range<Integer> width = null;
                Range<Integer> height = null;
                int widthAlign = 2;
                int heightAlign = 2;

                // Capabilities are read only when neither side sets notSupportCodec and the peer
                // sent VideoCapabilities. For example, a peer minWidth of 320 and maxWidth of 1920
                // give the width Range [320, 1920].
                if (!tvClientInfo.getNotSupportCodec() && !clientInfo.getNotSupportCodec()) {
                    clientInfo.getVideoCapabilities();
                    if (tvClientInfo.hasVideoCapabilities()) {
                        ScreenMirrorProto.VideoCapabilities videoCapabilities = tvClientInfo.getVideoCapabilities();
                        width = new Range<>(videoCapabilities.getMinWidth(), videoCapabilities.getMaxWidth());
                        height = new Range<>(videoCapabilities.getMinHeight(), videoCapabilities.getMaxHeight());

                        widthAlign = videoCapabilities.getWidthAlignment();
                        heightAlign = videoCapabilities.getHeightAlignment();

                        frameRate = new Range<>(videoCapabilities.getMinFrameRate(),
                                videoCapabilities.getMaxFrameRate());
                    }
                }

                CodecCapabilities codecRange = null;

                // Width and height are always set together, so codecRange is non-null exactly when
                // the peer's capabilities were read. The two null arguments are left unset here.
                if (width != null && height != null) {
                    codecRange = new CodecCapabilities(frameRate,
                            null,
                            null,
                            width,
                            height, widthAlign, heightAlign);
                }

                if (frameRate != null && codecRange != null) {
                    codecRange.SetFrameRate(frameRate);
                }

                // Called after every successful parse, with null when no capabilities were
                // negotiated.
                mirrorService.setNegotiatedCodec(codecRange);

                if (codecRange == null) {
                    logger.error("Invalid codec range, quality:" + width + " frame:" + frameRate + " except frame:" + width);
                }

                // Records the peer as the last mirrored device and applies its expected encode and
                // UDP overrides before applyClientInfo hands over the full peer info.
                MirrorApplication.getInstance().setLastMirrorScreenDevice(tvClientInfo.getId());
                mirrorManager.setCodecOverride(tvClientInfo.getExpectEncode());
                mirrorManager.setUdpOverride(tvClientInfo.getExpectUdp());
                mirrorService.applyClientInfo(tvClientInfo);
                return;
            } catch (InvalidProtocolBufferException e) {
                logger.error("mirrorManager : " + e.toString());
            }
        }
        // Reached for a non-Data feedback or a parse failure.
        mirrorManager.getService().stopMirror(MirrorError.Unknown);
    }

    @Override
    protected Pair<PackageProto.EntityType, GeneratedMessageV3> getRequestEntity() {
        // The request is the local clientInfo tagged ExchangeClientInfo.
        return new Pair<>(PackageProto.EntityType.ExchangeClientInfo, clientInfo);
    }

    @Override
    public String toString() {
        // Adds the local client info to the base description for logging.
        return super.toString() + clientInfo.toString();
    }
}
