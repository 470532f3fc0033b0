package analytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.obtazo.swiftlink.mirror.MirrorApplication;

/**
 * Analytics class.
 */
public class Analytics {

    private static Analytics instance;

    private final static Object lock = new Object();

    private Analytics() {
    }

    /**
     * Creates the single instance lazily, checking again under lock so concurrent first callers
     * share one.
     */
    public static Analytics getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new Analytics();
                }
            }
        }
        return instance;
    }

    /**
     * Null until initLogger runs. Until then every log method still builds its bundle, but the
     * event is dropped.
     */
    private static AnalyticsLogger logger;

    // Initialize the logger with SDK.
    public void initLogger(Context context) {
        // Sets a static field from an instance method. Calling it again replaces the logger for
        // all callers.
        logger = new FirebaseLogger(context);
    }

    /**
     * Log ads process type.
     * @param type process type.
     */
    public static void logAdvProcessType(String type) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        logEvent("adv_process_type", bundle);
    }

    /**
     * Log the name of event.
     * @param eventName Event's name
     */
    public static void logEventName(String eventName) {
        // Sends an empty bundle rather than null when there are no parameters.
        if (logger != null) {
            logger.logEvent(eventName, new Bundle());
        }
    }

    /**
     * Log the event.
     *
     * @param eventName Event's name
     * @param data Data of the event.
     */
    public static void logEvent(String eventName, Bundle data) {
        if (logger != null) {
            logger.logEvent(eventName, data);
        }
    }

    /**
     * Log the event with the param.
     * @param event Event's name
     * @param param name of the param.
     * @param value value of the event.
     */
    public static void logEventParam(String event, String param, String value) {
        Bundle b = new Bundle();
        b.putString(param, value);
        logEvent(event, b);
    }

    /**
     * Log How to use screen is viewed by user.
     * @param number type of the view.
     */
    public static void logHowToUse(String number) {
        Bundle bundle = new Bundle();
        bundle.putString("type", number);
        logEvent("How_to_Use", bundle);
    }

    /**
     * Log ads load.
     * @param offerwall load result.
     */
    public static void logAdRewardsLoad(String offerwall) {
        Bundle bundle = new Bundle();
        bundle.putString("result", offerwall);
        logEvent("ad_rewards_load", bundle);
    }

    /**
     * Log ads load by google.
     * @param result load result.
     */
    public static void logAdRewardsGoogleLoad(String result) {

        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        logEvent("ad_rewards_google_load", bundle);
    }

    /**
     * Log how long the mirror lasted.
     *
     * @param duration Seconds of mirrored.
     */
    public static void logMirrorDuration(int duration) {

        /*
         * Total_Average_Second
         */
        String logType = "mirror_duration_detail";
        Bundle bundle = new Bundle();
        // Sends the same event name twice: first the raw seconds, then a minute bucket.
        bundle.putInt("Total_Average_Second", duration);
        logEvent(logType, bundle);

        /*
         * Total_Range_Minute
         */
        duration /= 60;
        // Integer division truncates toward zero. 150 s gives "2", 45 s gives "< 1", and any
        // negative duration also gives "< 1".
        String durationMinute = duration > 0 ? String.valueOf(duration): "< 1";
        bundle = new Bundle();
        bundle.putString("Total_Range_Minute", durationMinute);
        logEvent(logType, bundle);
    }

    public static void sendScanQrCodeResult(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        logEvent("Scan_QR_Code_Result", bundle);
    }
    public static void sendMediaFileType(String sendMediaFileType) {
        Bundle bundle = new Bundle();
        bundle.putString("type_media_file_send", sendMediaFileType);
        // Shares the send_file event name with sendMediaFileResult; only the parameter keys tell
        // them apart.
        logEvent("send_file", bundle);
    }

    public static void sendMediaFileResult(String result, String fileUri) {
        Bundle bundle = new Bundle();
        bundle.putString("send_media_file_result", result);
        bundle.putString("send_media_file_reason", fileUri);
        logEvent("send_file", bundle);
    }

    /**
     * A null result logs nothing. Otherwise the first substring found wins: "video/mp4" gives
     * Video, "text/plain" gives unknown.
     */
    public static void logPlayMedia(String result) {
        if (result != null) {
            String typeMediaPlayed = "unknown";
            // Order matters: a string containing both "image" and "video" counts as Photo.
            if(result.contains("image"))
                typeMediaPlayed = "Photo";
            else if(result.contains("video"))
                typeMediaPlayed = "Video";
            else if(result.contains("audio"))
                typeMediaPlayed = "Music";

            Bundle bundle = new Bundle();
            bundle.putString("type_media_played", typeMediaPlayed);
            logEvent("Play_Media", bundle);
        }
    }
    /**
     * Log ad rewards error.
     * @param result error result.
     */
    public static void sendAdRewardsError(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        logEvent("ad_rewards_error", bundle);
    }

    /**
     * Log ad rewards error by google.
     * @param result error result.
     */
    public static void sendAdRewardsGoogleError(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        logEvent("ad_rewards_google_error", bundle);
    }

    /**
     * Log mirror function chosen in navigation.
     */
    public static void logNavigationMirrorFunction(String type) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        logEvent("navigation_mirror_function", bundle);
    }

    /**
     * Log opening of settings.
     * @param action open action.
     */
    public static void logOpenSettings(String action) {
        Bundle bundle = new Bundle();
        bundle.putString("type", action);
        logEvent("Open_Settings", bundle);
    }

    /**
     * Log opening of wifi settings.
     * @param action open action.
     */
    public static void logOpenWifiSettings(String action) {
        Bundle bundle = new Bundle();
        bundle.putString("type", action);
        logEvent("Open_Wifi_Settings", bundle);
    }

    /**
     * Log devices pair successfully or not.
     * @param deviceMac device type.
     * @param pairConnected pair result.
     */
    public static void logFileTransferPairDevice(String deviceMac,String pairConnected) {
        Bundle bundle = new Bundle();
        bundle.putString("device_type", deviceMac);
        bundle.putString("result",pairConnected);
        logEvent("file_transfer_pair_device", bundle);
    }

    /**
     * Log buy pro
     * @param result buy pro successfully or not.
     */
    public static void logPaymentDetail(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("Payment_Result", result);
        logEvent("payment_detail", bundle);
    }
    public static void sendUserDevice(String result) {
        Bundle bundle = new Bundle();
        // A null result still sends the file_transfer event, with an empty bundle. logReceiveFile
        // does the same.
        if (result!=null)
            bundle.putString("User_Device", result);
        logEvent("file_transfer", bundle);
    }
    public static void logRateAfterMirror(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("type", result);
        logEvent("rate_after_mirror", bundle);
    }

    public static void logPlayYoutubeVideo(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        logEvent("play_youtube_video", bundle);
    }

    /**
     * Log devices transferred file successfully or not.
     * @param result file is received successfully or not.
     */
    public static void logReceiveFile(String result) {
        Bundle bundle = new Bundle();
        if (result!=null)
             bundle.putString("receive_file", result);
        logEvent("file_transfer", bundle);
    }

    /**
     * Log mirror stop action, then the device the mirror ended on.
     */
    public static void logStopMirrorScreen(String type) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        logEvent("Stop_Mirror_Screen", bundle);
        // Sends a second event carrying the selected device. This needs MirrorApplication's
        // instance to be set.
        logMirrorQualityEnd(MirrorApplication.getInstance().getMirrorQuality());
    }
    /**
     * Log mirror start
     */
    public static void logMirrorPhoneScreen(String type_mirror_media, String media_source_name) {
        Bundle bundle = new Bundle();
        // Null or empty values are left out rather than sent empty. With both empty, the event has
        // no parameters.
        if (!TextUtils.isEmpty(type_mirror_media))
            bundle.putString("from", type_mirror_media);
        if (!TextUtils.isEmpty(media_source_name))
            bundle.putString("to", media_source_name);
        logEvent("Mirror_Phone_Screen", bundle);
    }
    /**
     * Log mirror End
     */
    public static void logMirrorQualityEnd(String device_name) {
        Bundle bundle = new Bundle();
        bundle.putString("type", device_name);
        logEvent("Mirror_Quality_End", bundle);
    }
    /**
     * Log receive File
     * @param result
     */
    public static void logReceiveFileType(String result) {
        Bundle bundle = new Bundle();
        if (result!=null)
        {
            // Same matching order as logPlayMedia, but the fallback here is "Other". A null result
            // sends nothing.
            String typeMediaFileSend = result.contains("image") ? "Photo": result.contains("video") ? "Video" : result.contains("audio") ? "Music" : "Other";
            bundle.putString("type_media_file_receive", typeMediaFileSend);
            logEvent("receive_file", bundle);
        }

    }

    public static void logMirrorWithSound(String result){
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        logEvent("mirror_with_sound", bundle);
    }
    /**
     * Shares the receive_file event name with logReceiveFileType.
     */
    public  static  void logReceiveFileResult(String status,String reason){
        Bundle bundle = new Bundle();
        bundle.putString("receive_media_file_result", status);
        bundle.putString("receive_media_file_reason", reason);
        logEvent("receive_file", bundle);
    }

    public static void discardTypeEvent(String type) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
    }


    public static void discardEvent(String eventName) {
        Bundle bundle = new Bundle();
    }

    public static void discardNamedEvent(String eventName) {
        Bundle bundle = new Bundle();
    }

    public static void discardButtonEvent(int type, String button) {
        Bundle bundle = new Bundle();
    }

     public static void discardPlainEvent(String eventName) {
         Bundle bundle = new Bundle();
     }

    public static void discardResultEvent(int type, String result) {
        Bundle bundle = new Bundle();
    }

    public static void discardTypedResult(int type, String result) {
        Bundle bundle = new Bundle();
    }

    public static void discardCodedResult(int type, String result) {
        Bundle bundle = new Bundle();
    }



}
