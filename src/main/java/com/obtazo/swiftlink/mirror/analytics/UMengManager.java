/*
 * Reports app usage events through static methods. Most methods put their arguments into a HashMap
 * under a fixed key, pass it with an event name to the private sendEvent, and then call the
 * same-named GAManager method with the raw arguments. The only outside state read is the mirror
 * quality held by the MirrorApplication singleton. Ad errors go through two layers: small
 * per-provider methods add a fixed platform label and call one of five per-format methods. Those
 * send a parameterless event and leave the code, platform and message to GAManager alone.
 */
package com.obtazo.swiftlink.mirror.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.obtazo.swiftlink.mirror.MirrorApplication;

import java.util.HashMap;

/**
 * Holds no fields; every method is static and works only from its arguments, plus
 * MirrorApplication in sendStopMirrorEventData.
 */
public class UMengManager {

    // Start Mirror
    public static void sendStartMirrorScreen(String selectTargetFrom, String mirrorTarget) {
        HashMap<String, String> maps = new HashMap<>();

        // Null or empty strings are left out of the map, so the event carries only the keys that
        // were supplied. If both are empty, Mirror_Phone_Screen is still sent with no parameters.
        // GAManager still receives the raw values, empty ones included.
        if (!TextUtils.isEmpty(selectTargetFrom)) {
            maps.put("Select_Target_From", selectTargetFrom);
        }

        if (!TextUtils.isEmpty(mirrorTarget)) {
            maps.put("Mirror_Target", mirrorTarget);
        }

        sendEvent("Mirror_Phone_Screen", maps);

        GAManager.sendStartMirrorScreen(selectTargetFrom, mirrorTarget);
    }

    // Mirror Screen Duration
    public static void sendMirrorScreenDuration(int totalSeconds) {
        // The only map here with Integer values, because it holds the raw second count.
        HashMap<String, Integer> maps = new HashMap<>();
        maps.put("Total_Average_Second", totalSeconds);
        // Totals of a whole day (86400 seconds) or more are dropped from this event; for example,
        // 90000 seconds sends nothing here.
        if (totalSeconds < 24 * 60 * 60) {
            sendEvent("mirror_duration_detail", maps);
        }

        // Integer division truncates, so 119 seconds becomes 1 minute.
        int totalMinutes = totalSeconds / 60;

        HashMap<String, String> rangeMap = new HashMap<>();
        String range = "< 1";
        // Any total under 60 seconds, and any negative total, is reported as "< 1"; otherwise the
        // plain count is used, so 150 seconds gives "2".
        if (totalMinutes > 0) {
            range = totalMinutes + "";
        }
        rangeMap.put("Total_Range_Minute", range);

        // Uses the same one-day cutoff expressed as 1440 minutes, so for a non-negative total both
        // events are sent together or not at all. 86399 seconds (1439 minutes) sends both, and
        // 86400 seconds sends neither. Both use the event name mirror_duration_detail and differ
        // only in their map.
        if (totalMinutes < 24 * 60) {
            sendEvent("mirror_duration_detail", rangeMap);
        }

        // Sits outside both guards, so GAManager receives totals of a day or more as well.
        GAManager.sendMirrorScreenDuration(totalSeconds);
    }

    /**
     * Unlike sendStartMirrorScreen, no emptiness check is made here, so a null or empty result is
     * stored under QR_Code_Result as it is.
     */
    public static void sendScanQRCodeResult(String result) {
        HashMap<String, String> maps = new HashMap<>();
        maps.put("QR_Code_Result", result);

        sendEvent("Scan_QR_Code_Result", maps);

        GAManager.sendScanQRCodeResult(result);
    }

    public static void sendRecoverEventData(String type) {
        HashMap<String, String> maps = new HashMap<>();
        maps.put("Recover_Type", type);

        GAManager.sendRecoverEventData(type);
    }

    public static void sendHowToUseEventData(String type) {
        HashMap<String, String> maps = new HashMap<>();
        maps.put("How_to_Use_Type", type);

        sendEvent("How_to_Use", maps);

        GAManager.sendHowToUseEventData(type);
    }

    public static void sendOpenWiFiEventData(String type) {
        HashMap<String, String> maps = new HashMap<>();
        maps.put("Open_Wifi_Setting_Type", type);

        sendEvent("Open_Wifi_Settings", maps);

        GAManager.sendOpenWiFiEventData(type);
    }

    public static void sendOpenSettingsEventData(String type) {
        HashMap<String, String> maps = new HashMap<>();
        maps.put("Open_Setting_Type", type);

        sendEvent("Open_Settings", maps);

        GAManager.sendOpenSettingsEventData(type);
    }

    public static void sendStopMirrorEventData(String type) {
        HashMap<String, String> maps = new HashMap<>();
        maps.put("Stop_Mirror_Screen_Type", type);

        sendEvent("Stop_Mirror_Screen", maps);

        // Each stop also reports the quality held by MirrorApplication at that moment as its own
        // Mirror_Quality_End event. That method calls GAManager too, so one stop makes two
        // GAManager calls.
        sendMirrorQualityEndEventData(MirrorApplication.getInstance().getMirrorQuality());

        GAManager.sendStopMirrorEventData(type);
    }

    public static void sendPaymentResultEventData(String type) {
        HashMap<String, String> maps = new HashMap<>();
        maps.put("Payment_Result", type);

        sendEvent("payment_detail", maps);

        GAManager.sendPaymentResultEventData(type);
    }

    public static void sendMirrorQualityEndEventData(String type) {
        HashMap<String, String> maps = new HashMap<>();
        maps.put("Mirror_Quality_Type", type);

        sendEvent("Mirror_Quality_End", maps);

        GAManager.sendMirrorQualityEndEventData(type);
    }

    public static void sendUserDeviceEventData(String type) {
        HashMap<String, String> maps = new HashMap<>();
        sendEvent("User_Device", maps);

        GAManager.sendUserDeviceEventData(type);
    }

    public static void sendSelectMediaEventData(String type) {
        HashMap<String, String> maps = new HashMap<>();

        GAManager.sendSelectMediaEventData(type);
    }

    public static void sendPlayMediaEventData(String type) {
        // Called before the null check, so GAManager receives the type even when it is null.
        GAManager.sendPlayMediaEventData(type);

        // A null type returns here, before Play_Media is sent.
        if (type == null) {
            return;
        }

        if (type.contains("image")) {

        } else if (type.contains("video")) {

        } else if (type.contains("audio")) {

        }

        HashMap<String, String> maps = new HashMap<>();
        sendEvent("Play_Media", maps);

    }

    public static void sendSelectMediaModeEventData(String type) {
        HashMap<String, String> maps = new HashMap<>();
        GAManager.sendSelectMediaModeEventData(type);
    }

    public static void sendRefreshDeviceEventData(String type) {
        HashMap<String, String> maps = new HashMap<>();
        GAManager.sendRefreshDeviceEventData(type);
    }

    /**
     * The value passed in is stored under the key serialnumber and sent as the event
     * serialnumberblacklist.
     */
    public static void sendSerialNumber(String type) {
        HashMap<String, String> maps = new HashMap<>();
        maps.put("serialnumber", type);

        sendEvent("serialnumberblacklist", maps);

        GAManager.sendSerialNumber(type);
    }

    public static void sendAddDeviceEventData(String type) {
        HashMap<String, String> maps = new HashMap<>();

        GAManager.sendAddDeviceEventData(type);
    }

    public static void sendRateEventData(String type) {
        HashMap<String, String> maps = new HashMap<>();
        maps.put("Rate_Type", type);

        sendEvent("rate_after_mirror", maps);

        GAManager.sendRateEventData(type);
    }

    public static void sendNavigationMirrorEventData(String type) {
        HashMap<String, String> maps = new HashMap<>();
        maps.put("Mirror_Type", type);

        sendEvent("navigation_mirror_function", maps);

        GAManager.sendNavigationMirrorEventData(type);
    }

    /**
     * This method and the next three all use the key Result and are told apart only by their event
     * names.
     */
    public static void sendLoadRewardAdEventData(String type) {
        HashMap<String, String> maps = new HashMap<>();
        maps.put("Result", type);

        sendEvent("ad_rewards_load", maps);

        GAManager.sendLoadRewardAdEventData(type);
    }

    public static void sendRewardAdErrorEventData(String type) {
        HashMap<String, String> maps = new HashMap<>();
        maps.put("Result", type);

        sendEvent("ad_rewards_error", maps);

        GAManager.sendRewardAdErrorEventData(type);
    }

    public static void sendLoadGoogleRewardAdEventData(String type) {
        HashMap<String, String> maps = new HashMap<>();
        maps.put("Result", type);
        sendEvent("ad_rewards_google_load", maps);

        GAManager.sendLoadGoogleRewardAdEventData(type);
    }

    public static void sendRewardGoogleAdErrorEventData(String type) {
        HashMap<String, String> maps = new HashMap<>();
        maps.put("Result", type);
        sendEvent("ad_rewards_google_error", maps);

        GAManager.sendRewardGoogleAdErrorEventData(type);
    }

    public static void sendAdvErrorEventData(int adType, String error) {
        HashMap<String, String> maps = new HashMap<>();

        GAManager.sendAdvErrorEventData(adType, error);
    }

    /**
     * The provider methods from here through sendCSJBannerAdvErrorEventData differ only in which
     * per-format method they call and the fixed label they pass as platform. The error code and
     * message pass through unchanged.
     */
    public static void sendTencentBannerAdvErrorEventData(int errorCode, String errorInfo) {
        sendBannerAdvErrorEventData(errorCode, "TENCENT", errorInfo);
    }

    public static void sendXiaomiBannerAdvErrorEventData(int errorCode, String errorInfo) {
        sendBannerAdvErrorEventData(errorCode, "XIAOMI", errorInfo);
    }

    public static void sendGoogleBannerAdvErrorEventData(int errorCode, String errorInfo) {
        sendBannerAdvErrorEventData(errorCode, "GOOGLE", errorInfo);
    }

    public static void sendTencentNativeAdvErrorEventData(int errorCode, String errorInfo) {
        sendNativeAdvErrorEventData(errorCode, "TENCENT", errorInfo);

    }

    public static void sendXiaomiNativeAdvErrorEventData(int errorCode, String errorInfo) {
        sendNativeAdvErrorEventData(errorCode, "XIAOMI", errorInfo);
    }

    public static void sendGoogleNativeAdvErrorEventData(int errorCode, String errorInfo) {
        sendNativeAdvErrorEventData(errorCode, "GOOGLE", errorInfo);

    }

    public static void sendTencentRewardAdvErrorEventData(int errorCode, String errorInfo) {
        sendRewardAdvErrorEventData(errorCode, "TENCENT", errorInfo);

    }

    public static void sendXiaomiRewardAdvErrorEventData(int errorCode, String errorInfo) {
        sendRewardAdvErrorEventData(errorCode, "XIAOMI", errorInfo);
    }

    public static void sendGoogleRewardAdvErrorEventData(int errorCode, String errorInfo) {
        sendRewardAdvErrorEventData(errorCode, "GOOGLE", errorInfo);
    }

    public static void sendTencentInterstitialAdvErrorEventData(int errorCode, String errorInfo) {
        sendInterstitialAdvErrorEventData(errorCode, "TENCENT", errorInfo);

    }

    public static void sendXiaomiInterstitialAdvErrorEventData(int errorCode, String errorInfo) {
        sendInterstitialAdvErrorEventData(errorCode, "XIAOMI", errorInfo);
    }

    public static void sendGoogleInterstitialAdvErrorEventData(int errorCode, String errorInfo) {
        sendInterstitialAdvErrorEventData(errorCode, "GOOGLE", errorInfo);
    }

    public static void sendTencentSplashAdvErrorEventData(int errorCode, String errorInfo) {
        sendSplashAdvErrorEventData(errorCode, "TENCENT", errorInfo);
    }

    public static void sendXiaomiSplashAdvErrorEventData(int errorCode, String errorInfo) {
        sendSplashAdvErrorEventData(errorCode, "XIAOMI", errorInfo);
    }

    public static void sendHWSplashAdvErrorEventData(int errorCode, String errorInfo) {
        sendSplashAdvErrorEventData(errorCode, "HW", errorInfo);
    }

    public static void sendHWInterstitialAdvErrorEventData(int errorCode, String errorInfo) {
        sendInterstitialAdvErrorEventData(errorCode, "HW", errorInfo);
    }

    public static void sendHWRewardAdvErrorEventData(int errorCode, String errorInfo) {
        sendRewardAdvErrorEventData(errorCode, "HW", errorInfo);
    }

    public static void sendHWNativeAdvErrorEventData(int errorCode, String errorInfo) {
        sendNativeAdvErrorEventData(errorCode, "HW", errorInfo);
    }

    public static void sendHWBannerAdvErrorEventData(int errorCode, String errorInfo) {
        sendBannerAdvErrorEventData(errorCode, "HW", errorInfo);
    }

    public static void sendCSJSplashAdvErrorEventData(int errorCode, String errorInfo) {
        sendSplashAdvErrorEventData(errorCode, "CSJ", errorInfo);
    }

    public static void sendCSJInterstitialAdvErrorEventData(int errorCode, String errorInfo) {
        sendInterstitialAdvErrorEventData(errorCode, "CSJ", errorInfo);
    }

    public static void sendCSJRewardAdvErrorEventData(int errorCode, String errorInfo) {
        sendRewardAdvErrorEventData(errorCode, "CSJ", errorInfo);
    }

    public static void sendCSJNativeAdvErrorEventData(int errorCode, String errorInfo) {
        sendNativeAdvErrorEventData(errorCode, "CSJ", errorInfo);
    }

    public static void sendCSJBannerAdvErrorEventData(int errorCode, String errorInfo) {
        sendBannerAdvErrorEventData(errorCode, "CSJ", errorInfo);
    }

    /**
     * Sends its event with an empty map, so the error code, platform and message reach only
     * GAManager. The four per-format methods below follow the same shape with their own event
     * names.
     */
    public static void sendSplashAdvErrorEventData(int errorCode, String platform, String error) {
        sendEvent("splash_advertisement_error", new HashMap());

        GAManager.sendSplashAdvErrorEventData(errorCode, platform, error);
    }

    public static void sendInterstitialAdvErrorEventData(int errorCode, String platform, String error) {
        sendEvent("interstitial_advertisement_error", new HashMap());

        GAManager.sendInterstitialAdvErrorEventData(errorCode, platform, error);
    }

    public static void sendRewardAdvErrorEventData(int errorCode, String platform, String error) {
        sendEvent("reward_advertisement_error", new HashMap());

        GAManager.sendRewardAdvErrorEventData(errorCode, platform, error);
    }

    public static void sendNativeAdvErrorEventData(int errorCode, String platform, String error) {
        sendEvent("native_advertisement_error", new HashMap());

        GAManager.sendNativeAdvErrorEventData(errorCode, platform, error);
    }

    public static void sendBannerAdvErrorEventData(int errorCode, String platform, String error) {
        sendEvent("banner_advertisement_error", new HashMap());

        GAManager.sendBannerAdvErrorEventData(errorCode, platform, error);
    }

    /**
     * The process step arrives as free text under Adv_Process_Type, and there is no check for
     * null.
     */
    public static void sendAdvProcessEventData(String type) {
        HashMap<String, String> maps = new HashMap<>();
        maps.put("Adv_Process_Type", type);

        sendEvent("adv_process_type", maps);

        GAManager.sendAdvProcessEventData(type);
    }

    /**
     * Uses the shared Result key like the reward-ad methods, with its own event name
     * play_youtube_video.
     */
    public static void sendPlayYouTubeVideoEventData(String type) {
        HashMap<String, String> maps = new HashMap<>();
        maps.put("Result", type);

        sendEvent("play_youtube_video", maps);

        GAManager.sendPlayYouTubeVideoEventData(type);
    }

    public static void sendMirrorWithSoundEventData(String type) {
        HashMap<String, String> maps = new HashMap<>();
        maps.put("Result", type);

        sendEvent("mirror_with_sound", maps);

        GAManager.sendMirrorWithSoundEventData(type);

    }

    /**
     * Builds a map with one entry for callers that have a single parameter. HashMap accepts null
     * keys and values, so either is passed on unchanged.
     */
    public static void sendEvent(String event, String key, String value) {
        HashMap<String, String> maps = new HashMap<>();
        maps.put(key, value);
        sendEvent(event, maps);
    }

    private static void sendEvent(String event, HashMap keyValueMap) {
    }

    private static void sendEventValue(String event, HashMap keyValueMap, int value) {
    }

    public static void sendEvent(String event) {
    }

    public static void onPause(Context context) {
    }

    public static void onResume(Context context) {
    }
}
