/*
 * Maps string resource names to the integer identifiers that Android lookups such as
 * Context.getString or TextView.setText accept, so code in this package can refer to text by a
 * named constant instead of a literal number. Apart from the private constructor, every member is
 * a public static final int, so the class holds no mutable state and needs no call order.
 */
package com.obtazo.commonandroid;

/**
 * Because each field is a compile-time constant, Java copies its value into any class that reads
 * it, so a change to a value here reaches callers only after they are rebuilt.
 */
public final class R$string {
  /**
   * Fields are listed in ASCII name order, and their values ascend in that same order, from
   * 2131886098 here to 2131887127 at the end; the 27 abc_ values are consecutive, one apart,
   * running up to 2131886124.
   */
  public static final int abc_action_bar_home_description = 2131886098;
  
  public static final int abc_action_bar_up_description = 2131886099;
  
  public static final int abc_action_menu_overflow_description = 2131886100;
  
  public static final int abc_action_mode_done = 2131886101;
  
  public static final int abc_activity_chooser_view_see_all = 2131886102;
  
  public static final int abc_activitychooserview_choose_application = 2131886103;
  
  public static final int abc_capital_off = 2131886104;
  
  public static final int abc_capital_on = 2131886105;
  
  public static final int abc_menu_alt_shortcut_label = 2131886106;
  
  public static final int abc_menu_ctrl_shortcut_label = 2131886107;
  
  public static final int abc_menu_delete_shortcut_label = 2131886108;
  
  public static final int abc_menu_enter_shortcut_label = 2131886109;
  
  public static final int abc_menu_function_shortcut_label = 2131886110;
  
  public static final int abc_menu_meta_shortcut_label = 2131886111;
  
  public static final int abc_menu_shift_shortcut_label = 2131886112;
  
  public static final int abc_menu_space_shortcut_label = 2131886113;
  
  public static final int abc_menu_sym_shortcut_label = 2131886114;
  
  public static final int abc_prepend_shortcut_label = 2131886115;
  
  public static final int abc_search_hint = 2131886116;
  
  public static final int abc_searchview_description_clear = 2131886117;
  
  public static final int abc_searchview_description_query = 2131886118;
  
  public static final int abc_searchview_description_search = 2131886119;
  
  public static final int abc_searchview_description_submit = 2131886120;
  
  public static final int abc_searchview_description_voice = 2131886121;
  
  public static final int abc_shareactionprovider_share_with = 2131886122;
  
  public static final int abc_shareactionprovider_share_with_application = 2131886123;
  
  public static final int abc_toolbar_collapse_description = 2131886124;
  
  /**
   * The common_ block runs from 2131886294 here to 2131886449 at common_write_review. Unlike the
   * abc_ block, its values skip numbers: 2131886312 is followed by 2131886314, and 2131886380 by
   * 2131886422. A neighbour's value therefore cannot be found by adding one.
   */
  public static final int common_No = 2131886294;
  
  /**
   * common_No and common_Yes sort ahead of common_ad_back_to_pc because uppercase letters come
   * before lowercase ones in ASCII, and their values, 2131886294 and 2131886295, are the lowest in
   * the block to match.
   */
  public static final int common_Yes = 2131886295;
  
  public static final int common_ad_back_to_pc = 2131886296;
  
  public static final int common_ad_burn_on_pc = 2131886297;
  
  public static final int common_ad_consolidate_all_your_devices = 2131886298;
  
  public static final int common_ad_consolidate_from_mobile_device = 2131886299;
  
  public static final int common_ad_get_nero_know_how = 2131886300;
  
  public static final int common_ad_mirror_screen = 2131886301;
  
  public static final int common_ad_nero_stream_stick = 2131886302;
  
  public static final int common_ad_play_to_mobile_from_pc = 2131886303;
  
  public static final int common_ad_play_to_tv = 2131886304;
  
  public static final int common_ad_play_to_tv_from_pc = 2131886305;
  
  public static final int common_ad_transfer_to_mobile_devices = 2131886306;
  
  public static final int common_ad_transfer_to_pc = 2131886307;
  
  public static final int common_all_rights_reserved_www_nero_com = 2131886308;
  
  public static final int common_allow = 2131886309;
  
  public static final int common_allow_access = 2131886310;
  
  public static final int common_allow_access_description = 2131886311;
  
  public static final int common_app_name = 2131886312;
  
  public static final int common_ask_close_now = 2131886314;
  
  public static final int common_close = 2131886318;
  
  public static final int common_connect_me = 2131886320;
  
  public static final int common_copyright_2018_nero_ag_and_its_licensors = 2131886322;
  
  public static final int common_device_type_mac = 2131886325;
  
  public static final int common_device_type_mobile = 2131886326;
  
  public static final int common_device_type_nero = 2131886327;
  
  public static final int common_device_type_windows = 2131886328;
  
  public static final int common_donnot_allow = 2131886331;
  
  public static final int common_email = 2131886332;
  
  public static final int common_end_user_license_agreement = 2131886333;
  
  public static final int common_end_user_privacy = 2131886334;
  
  public static final int common_error = 2131886335;
  
  public static final int common_explore_nero_products = 2131886336;
  
  public static final int common_faqs = 2131886337;
  
  public static final int common_feedback = 2131886338;
  
  public static final int common_feedback_fetch_failed = 2131886339;
  
  public static final int common_feedback_message_hint_1 = 2131886340;
  
  public static final int common_feedback_message_hint_2 = 2131886341;
  
  public static final int common_feedback_send_failed = 2131886342;
  
  public static final int common_feedback_send_feedback = 2131886343;
  
  public static final int common_feedback_send_successfully = 2131886344;
  
  public static final int common_feedback_tickets = 2131886345;
  
  public static final int common_feedback_validate_email_error = 2131886346;
  
  public static final int common_feedback_validate_message_error = 2131886347;
  
  public static final int common_feedback_validate_message_incorrect_characters_count = 2131886348;
  
  public static final int common_feedback_validate_name_error = 2131886349;
  
  public static final int common_feedback_validate_subject_error = 2131886350;
  
  public static final int common_lose_reward = 2131886371;
  
  public static final int common_message_ask_user = 2131886372;
  
  public static final int common_message_user_like = 2131886373;
  
  public static final int common_name = 2131886375;
  
  public static final int common_nero_products = 2131886376;
  
  public static final int common_new = 2131886377;
  
  public static final int common_no_content = 2131886379;
  
  public static final int common_not_now = 2131886380;
  
  public static final int common_rating_content = 2131886422;
  
  public static final int common_reset = 2131886424;
  
  public static final int common_resume = 2131886425;
  
  public static final int common_sample_email_address = 2131886426;
  
  public static final int common_select_screenshot = 2131886428;
  
  public static final int common_settings = 2131886430;
  
  public static final int common_status = 2131886435;
  
  public static final int common_status_closed = 2131886436;
  
  public static final int common_status_open = 2131886437;
  
  public static final int common_status_pending = 2131886438;
  
  public static final int common_status_resolved = 2131886439;
  
  public static final int common_subject = 2131886440;
  
  public static final int common_untranslatable_lite = 2131886443;
  
  public static final int common_untranslatable_pro = 2131886444;
  
  public static final int common_untranslatable_pro_subscription = 2131886445;
  
  public static final int common_upgrade = 2131886446;
  
  public static final int common_upgrade_now = 2131886447;
  
  public static final int common_watch_video = 2131886448;
  
  public static final int common_write_review = 2131886449;
  
  /**
   * Like every field here, this is the identifier of a string, not the channel id text itself; the
   * actual id comes only from a resource lookup such as getString with this value.
   */
  public static final int default_notification_channel_id = 2131886489;
  
  public static final int file_not_support = 2131886573;
  
  public static final int make_your_tv_smarter = 2131886688;
  
  /**
   * Between make_your_tv_smarter at 2131886688 and this entry at 2131887078 the values jump by
   * 390, another place where the order holds but the spacing does not.
   */
  public static final int search_menu_title = 2131887078;
  
  /**
   * This entry is last by name and also carries the largest value in the class, which keeps name
   * order and value order the same from top to bottom.
   */
  public static final int status_bar_notification_info_overflow = 2131887127;
  
  /**
   * Private, so nothing outside the class can create an instance; together with final, this leaves
   * the class usable only through its static constants.
   */
  private R$string() {}
}
