/*
 * Turns app actions into named analytics events, each built as a Bundle of string or int
 * parameters and passed to one shared FireBaseAnalyticHandler. The handler is held in a static
 * field that only init sets, so init must run on the singleton before any event is recorded. Until
 * then every send is dropped without error. The static helpers that log pass through one of the
 * sendEvent overloads, and each overload checks for the handler. Some event names are shared by
 * several helpers, which are told apart only by their parameter keys.
 */
package com.obtazo.swiftlink.mirror.analytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.obtazo.swiftlink.mirror.MirrorApplication;

public class GAManager {
    /**
     * Created lazily by getInstance; the constructor is private, so no other code can create an
     * instance.
     */
    private static GAManager _instance = null;
    /**
     * Static and null until init, and shared by every static sender; calling init again replaces
     * it.
     */
    private static FireBaseAnalyticHandler mFirebaseAnalytics;
    private static final Object mLocker = new Object();

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating an instance.
     */
    public static GAManager getInstance() {
        if (_instance == null) {
            synchronized (mLocker) {
                if (_instance == null) {
                    _instance = new GAManager();
                }
            }
        }
        return _instance;
    }

    private GAManager() {
    }

    /**
     * Must run before events are wanted, because events sent earlier are dropped rather than
     * queued.
     */
    public void init(Context context){
        mFirebaseAnalytics = new FirebaseAnalyticImpl(context);
    }


    /**
     * TextUtils.isEmpty is true for both null and an empty string, so either side can be left out
     * of the bundle.
     */
    public static void sendStartMirrorScreen(String from, String to){
        Bundle bundle =new Bundle();
        if (!TextUtils.isEmpty(from))bundle.putString("from",from);
        if (!TextUtils.isEmpty(to))bundle.putString("to",to);
        sendEvent("Mirror_Phone_Screen",bundle);
    }

    /**
     * Logs two separate events under the same name: one with the raw seconds and one with a
     * whole-minute bucket. For 150 seconds, minute is 2 and the second event carries "2". For 45
     * seconds, minute is 0 and it carries "< 1". Integer division truncates, so 119 seconds
     * reports "1".
     */
    public static void sendMirrorScreenDuration(int duration){
        Bundle bundle =new Bundle();
        bundle.putInt("Total_Average_Second",duration);
        sendEvent("mirror_duration_detail",bundle);
        int minute = duration/60;
        Bundle rangeBundle = new Bundle();
        rangeBundle.putString("Total_Range_Minute",minute > 0? String.valueOf(minute) : "< 1");
        sendEvent("mirror_duration_detail",rangeBundle);
    }

    /**
     * The result string is stored exactly as given.
     */
    public static void sendScanQRCodeResult(String result){
        Bundle bundle =new Bundle();
        bundle.putString("result",result);
        sendEvent("Scan_QR_Code_Result",bundle);
    }


    public static void sendRecoverEventData(String type) {
        Bundle bundle =new Bundle();
        bundle.putString("type",type);
    }

    public static void sendSerialNumber(String type) {
        Bundle bundle =new Bundle();
        bundle.putString("serialnumber",type);
        sendEvent("serialnumberblacklist",bundle);
    }


    public static void sendHowToUseEventData(String type) {
        Bundle bundle =new Bundle();
        bundle.putString("type",type);
        sendEvent("How_to_Use",bundle);
    }

    public static void sendOpenWiFiEventData(String type) {
        Bundle bundle =new Bundle();
        bundle.putString("type",type);
        sendEvent("Open_Wifi_Settings",bundle);
    }

    public static void sendOpenSettingsEventData(String type) {
        Bundle bundle =new Bundle();
        bundle.putString("type",type);
        sendEvent("Open_Settings",bundle);
    }

    /**
     * After the stop event, logs a second event with the mirror quality read from the application
     * singleton at the moment of stopping.
     */
    public static void sendStopMirrorEventData(String type) {
        Bundle bundle =new Bundle();
        bundle.putString("type",type);
        sendEvent("Stop_Mirror_Screen",bundle);
        sendMirrorQualityEndEventData(MirrorApplication.getInstance().getMirrorQuality());
    }

    public static void sendPaymentResultEventData(String paymentResult) {
        Bundle bundle =new Bundle();
        bundle.putString("Payment_Result",paymentResult);
        sendEvent("payment_detail",bundle);
    }

    public static void sendMirrorQualityEndEventData(String quality) {
        Bundle bundle =new Bundle();
        bundle.putString("type",quality);
        sendEvent("Mirror_Quality_End",bundle);
    }

    /**
     * A null type still logs the event, with an empty bundle.
     */
    public static void sendUserDeviceEventData(String type) {
        Bundle bundle =new Bundle();
        if(type != null){
            bundle.putString("User_Device",type);
        }
        sendEvent("file_transfer",bundle);
    }

    /**
     * The type string is sent as given, while sendPlayMediaEventData first maps its input to a
     * category.
     */
    public static void sendSelectMediaEventData(String type) {
        Bundle bundle =new Bundle();
        bundle.putString("type_media_file_send",type);
        sendEvent("send_file",bundle);
    }

    /**
     * Both keys are put on every call, even when a value is null.
     */
    public static void sendSelectMediaResultEventData(String result,String error) {
        Bundle bundle =new Bundle();
        bundle.putString("send_media_file_result",result);
        bundle.putString("send_media_file_reason",error);
        sendEvent("send_file",bundle);
    }

    /**
     * Maps a content type by substring, checked in the order image, video, audio, and the first
     * match wins. For example, "video/mp4" gives Video and "application/pdf" gives Other. contains
     * is case-sensitive, so "Image/PNG" also gives Other. A null type logs nothing.
     */
    public static void sendReceiveFileEventData(String type) {
        Bundle bundle =new Bundle();
        if(type != null){
            String mediaType = type.contains("image") ? "Photo" : (type.contains("video") ? "Video" : (type.contains("audio") ? "Music" : "Other"));
            bundle.putString("type_media_file_receive",mediaType);
            sendEvent("receive_file",bundle);
        }
    }

    /**
     * Both keys are put on every call, even when a value is null.
     */
    public static void sendReceiveFileResultEventData(String result,String error) {
        Bundle bundle =new Bundle();
        bundle.putString("receive_media_file_result",result);
        bundle.putString("receive_media_file_reason",error);
        sendEvent("receive_file",bundle);
    }

    /**
     * Uses the same mapping as sendReceiveFileEventData but falls back to "unknown"; the bundle is
     * built only for a non-null type, and a null type logs nothing.
     */
    public static void sendPlayMediaEventData(String type) {

        if(type != null){
            String mediaType = type.contains("image") ? "Photo" : (type.contains("video") ? "Video" : (type.contains("audio") ? "Music" : "unknown"));
            Bundle bundle =new Bundle();
            bundle.putString("type_media_played",mediaType);
            sendEvent("Play_Media",bundle);
        }
    }

    public static void sendSelectMediaModeEventData(String type) {
        Bundle bundle =new Bundle();
    }

    public static void sendRefreshDeviceEventData(String type) {
        Bundle bundle =new Bundle();
    }

    public static void sendAddDeviceEventData(String type) {
        Bundle bundle =new Bundle();
    }

    public static void sendRateEventData(String type) {
        Bundle bundle =new Bundle();
        bundle.putString("type",type);
        sendEvent("rate_after_mirror",bundle);
    }

    public static void sendNavigationMirrorEventData(String type) {
        Bundle bundle =new Bundle();
        bundle.putString("type",type);
        sendEvent("navigation_mirror_function",bundle);
    }

    /**
     * This helper and the three reward-ad helpers after it each log their result under the key
     * "result" and differ only in event name.
     */
    public static void sendLoadRewardAdEventData(String result) {
        Bundle bundle =new Bundle();
        bundle.putString("result",result);
        sendEvent("ad_rewards_load",bundle);
    }

    public static void sendRewardAdErrorEventData(String result) {
        Bundle bundle =new Bundle();
        bundle.putString("result",result);
        sendEvent("ad_rewards_error",bundle);
    }

    public static void sendLoadGoogleRewardAdEventData(String result) {
        Bundle bundle =new Bundle();
        bundle.putString("result",result);
        sendEvent("ad_rewards_google_load",bundle);
    }

    public static void sendRewardGoogleAdErrorEventData(String result) {
        Bundle bundle =new Bundle();
        bundle.putString("result",result);
        sendEvent("ad_rewards_google_error",bundle);
    }


    public static void sendAdvErrorEventData(int errorCode, String errorMsg) {
        Bundle bundle =new Bundle();
    }
    public static void sendTencentAdvErrorEventData(int errorCode, String errorMsg) {
        Bundle bundle =new Bundle();
    }
    public static void sendGoogleAdvErrorEventData(int errorCode, String errorMsg) {
        Bundle bundle =new Bundle();
        sendEvent("google_advertisement_error",bundle);
    }
    public static void sendTencentBannerAdvErrorEventData(int errorCode, String errorMsg) {
        Bundle bundle =new Bundle();
    }

    public static void sendGoogleBannerAdvErrorEventData(int errorCode, String errorMsg) {
        Bundle bundle =new Bundle();
        sendEvent("google_banner_advertisement_error",bundle);
    }
    public static void sendTencentNativeAdvErrorEventData(int errorCode, String errorMsg) {
        Bundle bundle =new Bundle();
    }
    public static void sendGoogleNativeAdvErrorEventData(int errorCode, String errorMsg) {
        Bundle bundle =new Bundle();
        sendEvent("google_native_advertisement_error",bundle);
    }
    public static void sendTencentRewardAdvErrorEventData(int errorCode, String errorMsg) {
        Bundle bundle =new Bundle();
    }
    public static void sendGoogleRewardAdvErrorEventData(int errorCode, String errorMsg) {
        Bundle bundle =new Bundle();
        sendEvent("google_reward_advertisement_error",bundle);
    }
    public static void sendTencentInterstitialAdvErrorEventData(int errorCode, String errorMsg) {
        Bundle bundle =new Bundle();
    }
    public static void sendGoogleInterstitialAdvErrorEventData(int errorCode, String errorMsg) {
        Bundle bundle =new Bundle();
        sendEvent("google_interstitial_advertisement_error",bundle);
    }

    public static void sendTencentSplashAdvErrorEventData(int errorCode, String errorMsg) {
        Bundle bundle =new Bundle();
    }
    public static void sendHWSplashAdvErrorEventData(int errorCode, String errorMsg) {
        Bundle bundle =new Bundle();
    }
    public static void sendHWInterstitialAdvErrorEventData(int errorCode, String errorMsg) {
        Bundle bundle =new Bundle();
    }
    public static void sendHWRewardAdvErrorEventData(int errorCode, String errorMsg) {
        Bundle bundle =new Bundle();
    }
    public static void sendHWNativeAdvErrorEventData(int errorCode, String errorMsg) {
        Bundle bundle =new Bundle();
    }
    public static void sendHWBannerAdvErrorEventData(int errorCode, String errorMsg) {
        Bundle bundle =new Bundle();
    }

    public static void sendSplashAdvErrorEventData(int errorCode, String platform,String errorMsg) {
        Bundle bundle =new Bundle();
        sendEvent("splash_advertisement_error",bundle);
    }

    public static void sendInterstitialAdvErrorEventData(int errorCode, String platform,String errorMsg) {
        Bundle bundle =new Bundle();
        sendEvent("interstitial_advertisement_error",bundle);
    }

    public static void sendRewardAdvErrorEventData(int errorCode, String platform,String errorMsg) {
        Bundle bundle =new Bundle();
        sendEvent("reward_advertisement_error",bundle);
    }

    public static void sendNativeAdvErrorEventData(int errorCode, String platform,String errorMsg) {
        Bundle bundle =new Bundle();
        sendEvent("native_advertisement_error",bundle);
    }

    public static void sendBannerAdvErrorEventData(int errorCode, String platform,String errorMsg) {
        Bundle bundle =new Bundle();
        sendEvent("banner_advertisement_error",bundle);
    }

    public static void sendAdvProcessEventData(String type) {
        Bundle bundle =new Bundle();
        bundle.putString("type",type);
        sendEvent("adv_process_type",bundle);
    }

    public static void sendPlayYouTubeVideoEventData(String result) {
        Bundle bundle =new Bundle();
        bundle.putString("result",result);
        sendEvent("play_youtube_video",bundle);
    }

    public static void sendMirrorWithSoundEventData(String result) {
        Bundle bundle =new Bundle();
        bundle.putString("result",result);
        sendEvent("mirror_with_sound",bundle);
    }

    /**
     * Shares the file_transfer event name with sendUserDeviceEventData and
     * sendClickOpenFileEventData; only the "function" key marks this one.
     */
    public static void sendClickEventData(String type) {
        Bundle bundle =new Bundle();
        bundle.putString("function",type);
        sendEvent("file_transfer",bundle);
    }

    /**
     * A null type logs file_transfer with no parameters, which looks the same as a null call to
     * sendUserDeviceEventData.
     */
    public static void sendClickOpenFileEventData(String type) {
        Bundle bundle =new Bundle();
        if(type != null){
            bundle.putString("receive_file",type);
        }
        sendEvent("file_transfer",bundle);
    }

    /**
     * Logs the device type and the pairing result together in one event.
     */
    public static void sendPairDeviceEventData(String type,String result) {
        Bundle bundle =new Bundle();
        bundle.putString("device_type",type);
        bundle.putString("result",result);
        sendEvent("file_transfer_pair_device",bundle);
    }

    public static void sendShowPageEventData(String pageId) {
        Bundle bundle =new Bundle();
        bundle.putString("show_page_id",pageId);
        sendEvent("show_page",bundle);
    }

    /**
     * Shorthand for an event that carries a single string parameter.
     */
    public static void sendEvent(String event,String key,String value){
        Bundle bundle =new Bundle();
        bundle.putString(key,value);
        sendEvent(event,bundle);
    }

    /**
     * Every helper that logs through a bundle ends here, and the null check drops events until
     * init has set the handler.
     */
    public static void sendEvent(String event,Bundle bundle){
        if(mFirebaseAnalytics != null){
            mFirebaseAnalytics.logEvent(event,bundle);
        }
    }

    /**
     * Logs the event with an empty bundle rather than a null one.
     */
    public static void sendEvent(String event){
        if(mFirebaseAnalytics != null){
            Bundle bundle = new Bundle();
            mFirebaseAnalytics.logEvent(event,bundle);
        }
    }

}
