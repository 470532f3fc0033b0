/*
 * Holds only public static final String constants for analytics: event identifiers, property keys,
 * and the values those properties may carry, grouped by the comments page, event, ad and property.
 * The class has no methods and no state, so nothing here depends on call order. Every constant is
 * a compile-time constant, so classes that read one keep its literal and must be rebuilt when a
 * value changes. Many constants share the same literal, so a string read back cannot show which
 * constant produced it.
 */
package com.obtazo.swiftlink.mirror.analytics;

/**
 * No private constructor is declared, so the default public one exists, but an instance has no
 * state and every member is reached statically.
 */
public class UMengKeys {
    // page
    public static final String PAGE_FILE_TRANSFER_SEND_RECEIVE = "send_receive_file_page";
	/**
	 * The literal differs from its constant name, so search for the string itself when matching
	 * these against stored data.
	 */
	public static final String PAGE_ID_DISPLAY = "show_page_id";

    // event
    public static final String EVENT_ID_SHOW_PAGE = "show_page";
	public static final String EVENT_ID_RECEIVE_FILE = "receive_file";
	public static final String EVENT_ID_SEND_FILE = "send_file";

	/**
	 * This literal uses underscores ("How_to_Use"), while VALUE_OPEN_WIFI_SETTING_HOW_TO_USE and
	 * VALUE_OPEN_USB_DEBUG_SETTING_HOW_TO_USE use spaces ("How to Use"), so they never compare
	 * equal.
	 */
	public static final String EVENT_ID_OPEN_HOW_TO_USE = "How_to_Use";
    public static final String EVENT_ID_NAVIGATION_MIRROR_FUNCTION = "navigation_mirror_function";
    public static final String EVENT_ID_OPEN_SETTINGS = "Open_Settings";
    public static final String EVENT_ID_CONFIG_SCREEN_MIRROR = "Config_Screen_Mirror";
    public static final String EVENT_ID_MIRROR_PHONE_SCREEN = "Mirror_Phone_Screen";
    public static final String EVENT_ID_OPEN_WIFI_SETTING = "Open_Wifi_Settings";
    public static final String EVENT_ID_USER_DEVICE = "User_Device";
    public static final String EVENT_ID_STOP_MIRROR = "Stop_Mirror_Screen";
    public static final String EVENT_ID_PING_FAILED = "Ping_Failed";
    public static final String EVENT_ID_SCAN_QR_CODE = "Scan_QR_Code_Result";
    public static final String EVENT_ID_PLAY_MEDIA = "Play_Media";

    public static final String EVENT_ID_MIRROR_QUALITY_END = "Mirror_Quality_End";
    public static final String EVENT_ID_MIRROR_DURATION_DETAIL = "mirror_duration_detail";
    /**
     * The literal does not repeat the constant name, so renaming either side alone breaks nothing
     * in Java, but the string is what ends up recorded.
     */
    public static final String EVENT_ID_CLICK_HOW_TO_USE = "click_how_to_open_file";
    public static final String EVENT_ID_TAP_TO_OPEN_FILE = "tap_to_open_file";
    public static final String EVENT_ID_RETRY_SEARCH_DEVICE = "retry_to_search_device";
    //ad
    public static final String EVENT_ID_REWARD_CLICK = "ad_rewards_click";
    public static final String EVENT_ID_REWARD_LOAD = "ad_rewards_load";
    public static final String EVENT_ID_REWARD_Error = "ad_rewards_error";
    public static final String EVENT_ID_REWARD_GOOGLE_CLICK = "ad_rewards_google_click";
    public static final String EVENT_ID_REWARD_GOOGLE_LOAD = "ad_rewards_google_load";
    public static final String EVENT_ID_REWARD_GOOGLE_Error = "ad_rewards_google_error";
    public static final String EVENT_ID_SERIAL_NUMBER_REMOVE_ADS = "serial_number_remove_ads";
    public static final String EVENT_ID_RATE_AFTER_MIRROR = "rate_after_mirror";
    public static final String EVENT_ID_MENU_ADS = "menu_ads";

    public static final String EVENT_ID_ADV_PROCESS_TYPE = "adv_process_type";
    public static final String EVENT_ID_MIRROR_WITH_SOUND = "mirror_with_sound";
    public static final String EVENT_ID_FILE_TRANSFER = "file_transfer";
    public static final String EVENT_ID_FILE_TRANSFER_PAIR_DEVICE = "file_transfer_pair_device";
    public static final String EVENT_ID_FUNCTION = "function";

    public static final String EVENT_ID_PLAY_YOUTUBE_VIDEO = "play_youtube_video";
    /**
     * Error identifiers come in pairs, one with a "google_" prefix and one without, for banner,
     * interstitial, reward and native, plus a single splash entry.
     */
    public static final String EVENT_ID_GOOGLE_BANNER_ADVERTISEMRNT_ERROR = "google_banner_advertisement_error";
    public static final String EVENT_ID_BANNER_ADVERTISEMRNT_ERROR = "banner_advertisement_error";
    public static final String EVENT_ID_GOOGLE_ADVERTISEMRNT_ERROR = "google_advertisement_error";
    public static final String EVENT_ID_SPLASH_ADVERTISEMRNT_ERROR = "splash_advertisement_error";
    public static final String EVENT_ID_GOOGLE_INTERSTITIAL_ADVERTISEMRNT_ERROR = "google_interstitial_advertisement_error";
    public static final String EVENT_ID_INTERSTITIAL_ADVERTISEMRNT_ERROR = "interstitial_advertisement_error";
    public static final String EVENT_ID_GOOGLE_REWARD_ADVERTISEMRNT_ERROR = "google_reward_advertisement_error";
    public static final String EVENT_ID_REWARD_ADVERTISEMRNT_ERROR = "reward_advertisement_error";
    public static final String EVENT_ID_GOOGLE_NATIVE_ADVERTISEMRNT_ERROR = "google_native_advertisement_error";
    public static final String EVENT_ID_NATIVE_ADVERTISEMRNT_ERROR = "native_advertisement_error";
    public static final String EVENT_ID_PAYMENT_DETAIL = "payment_detail";


    // property
    public static final String PROPERTY_STOP_MIRROR_TYPE = "type";
    /**
     * PROPERTY_STOP_MIRROR_TYPE and at least eleven other PROPERTY_ keys all equal "type", so
     * putting two of them into one key-value collection keeps only the last value.
     */
    public static final String PROPERTY_OPEN_USB_DEBUG_SETTING_TYPE = "type";
    public static final String PROPERTY_MIRROR_QUALITY_TYPE = "type";
    /**
     * The two duration keys carry their unit in the literal, seconds and minutes.
     */
    public static final String PROPERTY_MIRROR_DURATION_TOTAL_AVERAGE_SECOND = "Total_Average_Second";
    public static final String PROPERTY_MIRROR_DURATION_TOTAL_RANGE_MINUTE = "Total_Range_Minute";
    public static final String PROPERTY_HOW_TO_USE_TYPE = "type";
    /**
     * PROPERTY_QR_CODE_RESULT, PROPERTY_RESULT and VALUE_RESULT all equal "result" and are
     * interchangeable at runtime.
     */
    public static final String PROPERTY_QR_CODE_RESULT = "result";
    /**
     * Four outcomes for the QR result key, each prefixed "QR_Code_" so they stay distinct from the
     * generic "success" and "fail" values.
     */
    public static final String VALUE_QR_CODE_SUCCESSFUL = "QR_Code_Successful";
    public static final String VALUE_QR_CODE_CANCEL = "QR_Code_Cancel";
    public static final String VALUE_QR_CODE_INVALID = "QR_Code_Invalid";
    public static final String VALUE_QR_CODE_EMPTY = "QR_Code_Empty";
    public static final String VALUE_FEEDBACK = "feedback";
    public static final String VALUE_RATE = "rate";
    /**
     * This literal contains a space ("not rate"), unlike the underscored style of most other
     * values.
     */
    public static final String VALUE_NOT_RATE = "not rate";

    /**
     * The three stop-mirror values are space-separated phrases and pair with
     * PROPERTY_STOP_MIRROR_TYPE.
     */
    public static final String VALUE_STOP_MIRROR_NOTIFICATION_BUTTON = "Notification Stop Button";
    public static final String VALUE_STOP_MIRROR_STOP_BUTTON = "Stop Mirror Button";
    public static final String VALUE_STOP_MIRROR_TYPE_TWO_BACK_PRESS = "Two Back Press";
    public static final String VALUE_HOW_TO_USE_TYPE_USB = "USB";
    public static final String VALUE_HOW_TO_USE_TYPE_WIFI = "WiFi";
    /**
     * Quality values are capitalised words, so a lower-case level such as "high" does not equal
     * VALUE_MIRROR_QUALITY_TYPE_HIGH.
     */
    public static final String VALUE_MIRROR_QUALITY_TYPE_HIGH = "High";
    public static final String VALUE_MIRROR_QUALITY_TYPE_ULTRA = "Ultra";
    public static final String VALUE_MIRROR_QUALITY_TYPE_LOW = "Low";
    public static final String VALUE_MIRROR_QUALITY_TYPE_NORMAL = "Normal";
    public static final String PROPERTY_CLICK_ITEM = "Click_Item";
    /**
     * VALUE_MIRROR_SCREEN and VALUE_MIRROR_MEDIAS equal VALUE_EASY_STREAM_ITEM_MIRROR_SCREEN and
     * VALUE_EASY_STREAM_ITEM_MIRROR_MEIDAS.
     */
    public static final String VALUE_MIRROR_SCREEN = "Mirror_Screen";
    public static final String VALUE_MIRROR_MEDIAS = "Mirror_Medias";
    public static final String VALUE_FILE_TRANSFER = "File_Transfer";
    public static final String VALUE_YOUTUBE = "YouTube";
    public static final String PROPERTY_RESULT = "result";
    public static final String VALUE_RESULT = "result";
    public static final String VALUE_RESULT_FAIL = "fail";
    public static final String VALUE_RESULT_SUCCESS = "success";
    /**
     * These are capitalised, so String.valueOf(true) gives "true", which does not equal
     * VALUE_RESULT_TRUE under equals.
     */
    public static final String VALUE_RESULT_TRUE = "True";
    public static final String VALUE_RESULT_FALSE = "False";
    /**
     * These three share the "type_media_" prefix and differ only in the final word.
     */
    public static final String VALUE_PLAYED_MEDIA_TYPE = "type_media_played";
    public static final String VALUE_RECEIVE_MEDIA_FILE_TYPE = "type_media_file_receive";
    public static final String VALUE_SELECTED_MEDIA_FILE_TYPE = "type_media_file_send";


    public static final String VALUE_SEND_FILE_RESULT = "send_media_file_result";
    public static final String VALUE_RECEIVE_FILE_RESULT = "receive_media_file_result";

    /**
     * Receive and send each have a separate reason key, but both draw their values from the
     * VALUE_RESULT_REASON_ set below.
     */
    public static final String VALUE_RECEIVE_FILE_RESULT_REASON = "receive_media_file_reason";
    public static final String VALUE_RESULT_REASON_OK = "OK";
    public static final String VALUE_RESULT_REASON_UNPAIRED = "Unpaired";
    public static final String VALUE_RESULT_REASON_NOT_ENOUGH_SPACE = "NotEnoughSpace";
    /**
     * The literal ends with a space and contains an apostrophe, and both are part of the value, so
     * an equals check must match them exactly.
     */
    public static final String VALUE_RESULT_REASON_CREATE_FILE_WRONG = "CAN'T CREATE FILE ";
    public static final String VALUE_RESULT_REASON_NETWORK = "Network";

    public static final String VALUE_SEND_FILE_RESULT_REASON = "send_media_file_reason";

    /**
     * PROPERTY_SOURCE and PROPERTY_SELECT_TARGET_FROM both equal "from".
     */
    public static final String PROPERTY_SOURCE = "from";
    /**
     * The selected set alone has "File", and the receive set alone has "Other".
     */
    public static final String VALUE_SELECTED_MEDIA_TYPE_PHOTO = "Photo";
    public static final String VALUE_SELECTED_MEDIA_TYPE_VIDEO = "Video";
    public static final String VALUE_SELECTED_MEDIA_TYPE_MUSIC = "Music";
    public static final String VALUE_SELECTED_MEDIA_TYPE_FILE = "File";
    /**
     * These played-media literals equal the selected and received ones for Photo, Video and Music,
     * so the type string alone does not show the source.
     */
    public static final String VALUE_PLAYED_MEDIA_TYPE_PHOTO = "Photo";
    public static final String VALUE_PLAYED_MEDIA_TYPE_VIDEO = "Video";
    public static final String VALUE_PLAYED_MEDIA_TYPE_MUSIC = "Music";
    public static final String VALUE_RECEIVE_FILE_TYPE_PHOTO = "Photo";
    public static final String VALUE_RECEIVE_FILE_TYPE_VIDEO = "Video";
    public static final String VALUE_RECEIVE_FILE_TYPE_MUSIC = "Music";
    public static final String VALUE_RECEIVE_FILE_TYPE_OTHER = "Other";
    /**
     * The two selection modes use underscores and Title_Case.
     */
    public static final String VALUE_SELECT_MEDIA_MODE_TYPE_ALL_PLAY = "All_Play";
    public static final String VALUE_SELECT_MEDIA_MODE_TYPE_CHECKED_PLAY = "Checked_Play";


    public static final String PROPERTY_MIRROR_TYPE = "type";
    public static final String PROPERTY_MIRROR_DURATION = "duration";
    /**
     * The mirror target key is "to", which pairs with the "from" keys above.
     */
    public static final String PROPERTY_MIRROR_TARGET = "to";
    /**
     * Target sources are short upper-case tokens, distinct from the longer phrase values used for
     * recovery types.
     */
    public static final String VALUE_SELECT_TARGET_FROM_UPNP = "UPNP";
    public static final String VALUE_SELECT_TARGET_FROM_QR = "QR";
    public static final String PROPERTY_SELECT_TARGET_FROM = "from";
    public static final String PROPERTY_OPEN_SETTING_TYPE = "type";
    public static final String VALUE_SETTINGS_TYPE_MIRROR_SCREEN = "Mirror Screen Setting";
    /**
     * Recovery values ("retry connection", "Scan qr code") sit among the settings values but pair
     * with PROPERTY_CONNECTION_RECOVER_TYPE.
     */
    public static final String VALUE_RECOVER_TYPE_RETRY = "retry connection";
    public static final String VALUE_SETTINGS_TYPE_HELP = "Help";
    public static final String VALUE_SETTINGS_TYPE_Feedback = "Feedback";
    public static final String VALUE_SETTINGS_TYPE_RATE_ME = "Rate me";
    public static final String PROPERTY_OPEN_WIFI_SETTING_TYPE = "type";
    public static final String VALUE_RECOVER_TYPE_SCAN_QRCODE = "Scan qr code";
    public static final String PROPERTY_CONNECTION_RECOVER_TYPE = "type";
    /**
     * The Wi-Fi and USB-debug place values are pairwise identical, with "MainActivity" twice and
     * "How to Use" twice.
     */
    public static final String VALUE_OPEN_WIFI_SETTING_MAIN = "MainActivity";
    public static final String VALUE_OPEN_WIFI_SETTING_HOW_TO_USE = "How to Use";
    public static final String VALUE_OPEN_USB_DEBUG_SETTING_HOW_TO_USE = "How to Use";
    public static final String VALUE_OPEN_USB_DEBUG_SETTING_MAIN = "MainActivity";
    /**
     * Download-site values combine the connection type with "How to Use" in one spaced phrase.
     */
    public static final String VALUE_OPEN_DOWNLOAD_WEBSITE_TYPE_USB = "USB How to Use";
    public static final String VALUE_OPEN_DOWNLOAD_WEBSITE_TYPE_WIFI = "WiFi How to Use";
    public static final String PROPERTY_OPEN_DOWNLOAD_WEBSITE_TYPE = "type";
    public static final String VALUE_TARGET_TYPE_BROWSER = "Browser";
    public static final String PROPERTY_OPEN_ABOUT_LINK_TYPE = "type";
    /**
     * About-link values are free-form phrases with spaces and mixed case.
     */
    public static final String VALUE_ABOUT_TYPE_LICENSE = "License";
    public static final String VALUE_ABOUT_TYPE_PRIVACY = "Privacy Statement";
    public static final String VALUE_ABOUT_TYPE_QQ = "QQ";
    public static final String VALUE_ABOUT_TYPE_WECHAT = "WeChat";
    public static final String VALUE_ABOUT_TYPE_OFFICER_WEBSITE = "Officer Website";

    public static final String PROPERTY_DASHBOARD_OPTIONS_TYPE = "type";
    /**
     * Dashboard option values are spaced phrases whose capitalisation varies ("Send files" versus
     * "Manage Files").
     */
    public static final String VALUE_DASHBOARD_OPTIONS_SETTINGS = "Settings";
    public static final String VALUE_DASHBOARD_OPTIONS_SEND_FILES = "Send files";
    public static final String VALUE_DASHBOARD_OPTIONS_MANAGE_FILES = "Manage Files";
    public static final String PROPERTY_ERROR_ADV_PROCESS_TYPE = "type";
    /**
     * Ad process values are the five callback-style names, each starting "onAD".
     */
    public static final String VALUE_PROPERTY_ADV_PROCESS_TYPE_DISMISSED = "onADDismissed";
    public static final String VALUE_PROPERTY_ADV_PROCESS_TYPE_ERROR = "onADError";
    public static final String VALUE_PROPERTY_ADV_PROCESS_TYPE_PRESENT = "onADPresent";
    public static final String VALUE_PROPERTY_ADV_PROCESS_TYPE_EXPOSURE = "onADExposure";
    public static final String VALUE_PROPERTY_ADV_PROCESS_TYPE_CLICK = "onADClicked";
    public static final String PROPERTY_RATE_TYPE = "type";

    /**
     * Despite the VALUE_ prefix, this literal is a snake_case token like the event identifiers.
     */
    public static final String VALUE_DEVICE_TYPE = "device_type";

    public static final String VALUE_EASY_STREAM_ITEM_SETTING = "Setting";
    public static final String VALUE_EASY_STREAM_ITEM_MIRROR_SCREEN = "Mirror_Screen";
    public static final String VALUE_EASY_STREAM_ITEM_MIRROR_MEIDAS = "Mirror_Medias";
    public static final String PROPERTY_PLAY_MODE_TYPE = "Play_Mode_Type";
    /**
     * Play mode values pair with PROPERTY_PLAY_MODE_TYPE, whose key is "Play_Mode_Type" rather
     * than "type".
     */
    public static final String VALUE_PROPERTY_PLAY_MODE_ASCENDING = "Ascending";
    public static final String VALUE_PROPERTY_PLAY_MODE_DESCENDING = "Descending";
    public static final String VALUE_PROPERTY_PLAY_MODE_RANDOM = "Random";
    /**
     * YouTube outcomes are capitalised ("Success", "Failed") and so differ from
     * VALUE_RESULT_SUCCESS ("success") and VALUE_RESULT_FAIL ("fail").
     */
    public static final String VALUE_PROPERTY_PLAY_YOUTUBE_VIDEO_SUCCESS = "Success";
    public static final String VALUE_PROPERTY_PLAY_YOUTUBE_VIDEO_FAILED = "Failed";
    /**
     * These constant names are lower-case and equal their own literals.
     */
    public static final String floatview = "floatview";
    public static final String notification = "notification";
    /**
     * Refresh and add-device place values are the same two literals, "First_Page" and "Play_Page".
     */
    public static final String VALUE_REFRESH_PLACE_TYPE_FIRST_PAGE = "First_Page";
    public static final String VALUE_REFRESH_PLACE_TYPE_PLAY_PAGE = "Play_Page";
    public static final String VALUE_ADD_DEVICE_PLACE_TYPE_PLAY_PAGE = "Play_Page";
    public static final String VALUE_ADD_DEVICE_PLACE_TYPE_FIRST_PAGE = "First_Page";
    /**
     * Payment keys use Title_Case literals rather than "type" or "result".
     */
    public static final String PROPERTY_PAYMENT_CHANNEL = "Payment_Channel";
    public static final String PROPERTY_PAYMENT_RESULT = "Payment_Result";
    /**
     * Each capture and network mode value repeats its group name as a prefix, so the three capture
     * and three network values never collide with each other or with other values.
     */
    public static final String VALUE_CAPTURE_MODE_AUTO = "Capture_Mode_Auto";
    public static final String VALUE_CAPTURE_MODE_CODEC = "Capture_Mode_Codec";
    public static final String VALUE_CAPTURE_MODE_IMAGE = "Capture_Mode_Image";
    public static final String PROPERTY_CAPTURE_MODE = "Capture_Mode";
    public static final String VALUE_NETWORK_MODE_TCP = "Network_Mode_Tcp";
    public static final String VALUE_NETWORK_MODE_UDP = "Network_Mode_Udp";
    public static final String VALUE_NETWORK_MODE_AUTO = "Network_Mode_Auto";
    /**
     * Both names are lower-case and equal their literals, and they differ only by the "blacklist"
     * suffix.
     */
    public static final String serialnumber = "serialnumber";
    public static final String serialnumberblacklist = "serialnumberblacklist";

}
