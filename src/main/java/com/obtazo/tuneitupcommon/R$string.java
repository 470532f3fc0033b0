/*
 * Declares a fixed table of named int constants, one per string entry, with no state, no methods
 * and no instances. Every value shares the same upper 16 bits, 0x7f12, and values rise strictly in
 * the order the names are listed, which is name order by character code. Each field is a static
 * final int set from a literal, so Java treats it as a constant variable and copies its value into
 * any class that reads it when that class is compiled. Changing a value here without recompiling
 * those readers leaves them holding the old number.
 */
package com.obtazo.tuneitupcommon;

/**
 * Final with a private constructor, so the class acts only as a namespace for its constants: it
 * cannot be subclassed, and only code inside it could create an instance.
 */
public final class R$string {
  /**
   * Constants prefixed abc_ run from 0x7f120012 to 0x7f12002c with no gaps, so in this run each
   * value is one more than the one before. No constant in this table uses a value below
   * 0x7f120012.
   */
  public static final int abc_action_bar_home_description=0x7f120012;
  public static final int abc_action_bar_up_description=0x7f120013;
  public static final int abc_action_menu_overflow_description=0x7f120014;
  public static final int abc_action_mode_done=0x7f120015;
  public static final int abc_activity_chooser_view_see_all=0x7f120016;
  public static final int abc_activitychooserview_choose_application=0x7f120017;
  public static final int abc_capital_off=0x7f120018;
  public static final int abc_capital_on=0x7f120019;
  public static final int abc_menu_alt_shortcut_label=0x7f12001a;
  public static final int abc_menu_ctrl_shortcut_label=0x7f12001b;
  public static final int abc_menu_delete_shortcut_label=0x7f12001c;
  public static final int abc_menu_enter_shortcut_label=0x7f12001d;
  public static final int abc_menu_function_shortcut_label=0x7f12001e;
  public static final int abc_menu_meta_shortcut_label=0x7f12001f;
  public static final int abc_menu_shift_shortcut_label=0x7f120020;
  public static final int abc_menu_space_shortcut_label=0x7f120021;
  public static final int abc_menu_sym_shortcut_label=0x7f120022;
  public static final int abc_prepend_shortcut_label=0x7f120023;
  public static final int abc_search_hint=0x7f120024;
  public static final int abc_searchview_description_clear=0x7f120025;
  public static final int abc_searchview_description_query=0x7f120026;
  public static final int abc_searchview_description_search=0x7f120027;
  public static final int abc_searchview_description_submit=0x7f120028;
  public static final int abc_searchview_description_voice=0x7f120029;
  public static final int abc_shareactionprovider_share_with=0x7f12002a;
  public static final int abc_shareactionprovider_share_with_application=0x7f12002b;
  public static final int abc_toolbar_collapse_description=0x7f12002c;
  /**
   * After the abc_ run the values jump from 0x7f12002c to 0x7f12004f. Identifiers are therefore
   * not contiguous across the table and cannot be reached by counting from a known constant.
   */
  public static final int appbar_scrolling_view_behavior=0x7f12004f;
  public static final int bottom_sheet_behavior=0x7f12005f;
  public static final int character_counter_content_description=0x7f1200c2;
  public static final int character_counter_overflowed_content_description=0x7f1200c3;
  public static final int character_counter_pattern=0x7f1200c4;
  public static final int chip_text=0x7f1200ca;
  public static final int clear_text_end_icon_content_description=0x7f1200cb;
  /**
   * Uppercase letters sort before lowercase by character code, which is why common_No at
   * 0x7f1200d6 comes before common_ad_back_to_pc at 0x7f1200d8. Java names are case-sensitive, so
   * common_No and common_no (0x7f12012a) are separate constants with different values, as are
   * common_Yes and common_yes (0x7f1200d7 and 0x7f120172). Code that picks one by spelling gets
   * that exact entry.
   */
  public static final int common_No=0x7f1200d6;
  public static final int common_Yes=0x7f1200d7;
  public static final int common_ad_back_to_pc=0x7f1200d8;
  public static final int common_ad_burn_on_pc=0x7f1200d9;
  public static final int common_ad_consolidate_all_your_devices=0x7f1200da;
  public static final int common_ad_consolidate_from_mobile_device=0x7f1200db;
  public static final int common_ad_get_nero_know_how=0x7f1200dc;
  public static final int common_ad_mirror_screen=0x7f1200dd;
  public static final int common_ad_nero_stream_stick=0x7f1200de;
  public static final int common_ad_play_to_mobile_from_pc=0x7f1200df;
  public static final int common_ad_play_to_tv=0x7f1200e0;
  public static final int common_ad_play_to_tv_from_pc=0x7f1200e1;
  public static final int common_ad_transfer_to_mobile_devices=0x7f1200e2;
  public static final int common_ad_transfer_to_pc=0x7f1200e3;
  public static final int common_all_rights_reserved_www_nero_com=0x7f1200e4;
  public static final int common_allow=0x7f1200e5;
  public static final int common_allow_access=0x7f1200e6;
  public static final int common_allow_access_description=0x7f1200e7;
  /**
   * common_app_name (0x7f1200e8) and common_common_app_name (0x7f1200ef) are likewise distinct
   * entries, even though their names overlap.
   */
  public static final int common_app_name=0x7f1200e8;
  public static final int common_ascending=0x7f1200e9;
  public static final int common_ask_close_now=0x7f1200ea;
  public static final int common_backup=0x7f1200eb;
  public static final int common_buy_now=0x7f1200ec;
  public static final int common_cancel=0x7f1200ed;
  public static final int common_close=0x7f1200ee;
  public static final int common_common_app_name=0x7f1200ef;
  public static final int common_connect_me=0x7f1200f0;
  public static final int common_continue=0x7f1200f1;
  public static final int common_copyright_2018_nero_ag_and_its_licensors=0x7f1200f2;
  public static final int common_delete=0x7f1200f3;
  public static final int common_descending=0x7f1200f4;
  public static final int common_device_type_mac=0x7f1200f5;
  public static final int common_device_type_mobile=0x7f1200f6;
  public static final int common_device_type_nero=0x7f1200f7;
  public static final int common_device_type_windows=0x7f1200f8;
  public static final int common_dialog_message=0x7f1200f9;
  public static final int common_dialog_title=0x7f1200fa;
  public static final int common_donnot_allow=0x7f1200fb;
  public static final int common_email=0x7f1200fc;
  public static final int common_end_user_license_agreement=0x7f1200fd;
  public static final int common_end_user_privacy=0x7f1200fe;
  public static final int common_error=0x7f1200ff;
  public static final int common_explore_nero_products=0x7f120100;
  public static final int common_faqs=0x7f120101;
  public static final int common_feedback=0x7f120102;
  public static final int common_feedback_fetch_failed=0x7f120103;
  public static final int common_feedback_message_hint_1=0x7f120104;
  public static final int common_feedback_message_hint_2=0x7f120105;
  public static final int common_feedback_send_failed=0x7f120106;
  public static final int common_feedback_send_feedback=0x7f120107;
  public static final int common_feedback_send_successfully=0x7f120108;
  public static final int common_feedback_tickets=0x7f120109;
  public static final int common_feedback_validate_email_error=0x7f12010a;
  public static final int common_feedback_validate_message_error=0x7f12010b;
  public static final int common_feedback_validate_message_incorrect_characters_count=0x7f12010c;
  public static final int common_feedback_validate_name_error=0x7f12010d;
  public static final int common_feedback_validate_subject_error=0x7f12010e;
  public static final int common_file_size=0x7f12010f;
  public static final int common_gather_data=0x7f120110;
  public static final int common_go_to_overview=0x7f120111;
  /**
   * Fifteen values are skipped between common_go_to_overview at 0x7f120111 and common_info at
   * 0x7f120121, another gap that rules out deriving an identifier by arithmetic.
   */
  public static final int common_info=0x7f120121;
  public static final int common_join_vip=0x7f120122;
  public static final int common_lose_reward=0x7f120123;
  public static final int common_message_ask_user=0x7f120124;
  public static final int common_message_user_like=0x7f120125;
  public static final int common_modification_date=0x7f120126;
  public static final int common_name=0x7f120127;
  public static final int common_nero_products=0x7f120128;
  public static final int common_new=0x7f120129;
  public static final int common_no=0x7f12012a;
  public static final int common_no_content=0x7f12012b;
  public static final int common_not_now=0x7f12012c;
  public static final int common_ok=0x7f12012d;
  /**
   * The value 0x7f12012e is skipped between common_ok and common_overhead_action2. There is no
   * common_overhead_action1 constant; the nearest name is common_textView_overhead_action1 at
   * 0x7f120169.
   */
  public static final int common_overhead_action2=0x7f12012f;
  /**
   * The three common_overhead_action_type constants are consecutive, 0x7f120130 to 0x7f120132, and
   * their single-digit suffixes sort the same as text and as numbers.
   */
  public static final int common_overhead_action_type1=0x7f120130;
  public static final int common_overhead_action_type2=0x7f120131;
  public static final int common_overhead_action_type3=0x7f120132;
  /**
   * The seventeen common_overhead_result constants are ordered by name as text, not by the number
   * in the name. result1 is 0x7f120133, result10 is 0x7f120134, and result2 only comes at
   * 0x7f12013c. A caller indexing them by suffix therefore has to map each index to its named
   * constant rather than add the index to result1.
   */
  public static final int common_overhead_result1=0x7f120133;
  public static final int common_overhead_result10=0x7f120134;
  public static final int common_overhead_result11=0x7f120135;
  public static final int common_overhead_result12=0x7f120136;
  public static final int common_overhead_result13=0x7f120137;
  public static final int common_overhead_result14=0x7f120138;
  public static final int common_overhead_result15=0x7f120139;
  public static final int common_overhead_result16=0x7f12013a;
  public static final int common_overhead_result17=0x7f12013b;
  public static final int common_overhead_result2=0x7f12013c;
  public static final int common_overhead_result3=0x7f12013d;
  public static final int common_overhead_result4=0x7f12013e;
  public static final int common_overhead_result5=0x7f12013f;
  public static final int common_overhead_result6=0x7f120140;
  public static final int common_overhead_result7=0x7f120141;
  public static final int common_overhead_result8=0x7f120142;
  public static final int common_overhead_result9=0x7f120143;
  /**
   * The common_overhead_state constants use the same seventeen suffixes in the same text order,
   * starting at 0x7f120144, right after result9 at 0x7f120143. With the values as listed, each
   * stateN equals resultN plus 0x11; for example, result5 is 0x7f12013f and state5 is 0x7f120150.
   */
  public static final int common_overhead_state1=0x7f120144;
  public static final int common_overhead_state10=0x7f120145;
  public static final int common_overhead_state11=0x7f120146;
  public static final int common_overhead_state12=0x7f120147;
  public static final int common_overhead_state13=0x7f120148;
  public static final int common_overhead_state14=0x7f120149;
  public static final int common_overhead_state15=0x7f12014a;
  public static final int common_overhead_state16=0x7f12014b;
  public static final int common_overhead_state17=0x7f12014c;
  public static final int common_overhead_state2=0x7f12014d;
  public static final int common_overhead_state3=0x7f12014e;
  public static final int common_overhead_state4=0x7f12014f;
  public static final int common_overhead_state5=0x7f120150;
  public static final int common_overhead_state6=0x7f120151;
  public static final int common_overhead_state7=0x7f120152;
  public static final int common_overhead_state8=0x7f120153;
  public static final int common_overhead_state9=0x7f120154;
  /**
   * common_overview at 0x7f120155 follows directly after the state block. Together, the result and
   * state blocks fill 0x7f120133 to 0x7f120154 without gaps, which is thirty-four values.
   */
  public static final int common_overview=0x7f120155;
  public static final int common_rating_content=0x7f120156;
  public static final int common_remove_ads=0x7f120157;
  public static final int common_reset=0x7f120158;
  public static final int common_resume=0x7f120159;
  public static final int common_sample_email_address=0x7f12015a;
  public static final int common_select_all=0x7f12015b;
  public static final int common_select_screenshot=0x7f12015c;
  public static final int common_select_video_minimize=0x7f12015d;
  public static final int common_settings=0x7f12015e;
  public static final int common_sign_in=0x7f12015f;
  /**
   * Two values, 0x7f120160 and 0x7f120161, are skipped between common_sign_in and common_signout.
   */
  public static final int common_signout=0x7f120162;
  public static final int common_status=0x7f120163;
  public static final int common_status_closed=0x7f120164;
  public static final int common_status_open=0x7f120165;
  public static final int common_status_pending=0x7f120166;
  public static final int common_status_resolved=0x7f120167;
  public static final int common_subject=0x7f120168;
  public static final int common_textView_overhead_action1=0x7f120169;
  public static final int common_unselect_all=0x7f12016a;
  public static final int common_untranslatable_lite=0x7f12016b;
  public static final int common_untranslatable_pro=0x7f12016c;
  public static final int common_untranslatable_pro_subscription=0x7f12016d;
  public static final int common_upgrade=0x7f12016e;
  public static final int common_upgrade_now=0x7f12016f;
  public static final int common_watch_video=0x7f120170;
  public static final int common_write_review=0x7f120171;
  public static final int common_yes=0x7f120172;
  /**
   * From here on the values jump between unrelated names, for example from common_yes at
   * 0x7f120172 to default_notification_channel_id at 0x7f120199, so large gaps are normal in this
   * table.
   */
  public static final int default_notification_channel_id=0x7f120199;
  public static final int error_icon_content_description=0x7f1201c5;
  public static final int exposed_dropdown_menu_content_description=0x7f1201d3;
  public static final int fab_transformation_scrim_behavior=0x7f1201d4;
  public static final int fab_transformation_sheet_behavior=0x7f1201d5;
  public static final int file_not_support=0x7f1201ed;
  public static final int hide_bottom_view_on_scroll_behavior=0x7f12021b;
  public static final int icon_content_description=0x7f120230;
  public static final int item_view_role_description=0x7f12024b;
  public static final int make_your_tv_smarter=0x7f120260;
  /**
   * material_slider_range_end (0x7f120265) comes before material_slider_range_start (0x7f120266)
   * because end sorts before start, so the lower value does not mark the start of a range.
   */
  public static final int material_slider_range_end=0x7f120265;
  public static final int material_slider_range_start=0x7f120266;
  /**
   * The mtrl_ constants form one gap-free run in name order, 0x7f1202d3 through 0x7f1202f5, which
   * is thirty-five values.
   */
  public static final int mtrl_badge_numberless_content_description=0x7f1202d3;
  public static final int mtrl_chip_close_icon_content_description=0x7f1202d4;
  public static final int mtrl_exceed_max_badge_number_content_description=0x7f1202d5;
  public static final int mtrl_exceed_max_badge_number_suffix=0x7f1202d6;
  public static final int mtrl_picker_a11y_next_month=0x7f1202d7;
  public static final int mtrl_picker_a11y_prev_month=0x7f1202d8;
  public static final int mtrl_picker_announce_current_selection=0x7f1202d9;
  public static final int mtrl_picker_cancel=0x7f1202da;
  public static final int mtrl_picker_confirm=0x7f1202db;
  public static final int mtrl_picker_date_header_selected=0x7f1202dc;
  public static final int mtrl_picker_date_header_title=0x7f1202dd;
  public static final int mtrl_picker_date_header_unselected=0x7f1202de;
  public static final int mtrl_picker_day_of_week_column_header=0x7f1202df;
  public static final int mtrl_picker_invalid_format=0x7f1202e0;
  public static final int mtrl_picker_invalid_format_example=0x7f1202e1;
  public static final int mtrl_picker_invalid_format_use=0x7f1202e2;
  public static final int mtrl_picker_invalid_range=0x7f1202e3;
  public static final int mtrl_picker_navigate_to_year_description=0x7f1202e4;
  public static final int mtrl_picker_out_of_range=0x7f1202e5;
  public static final int mtrl_picker_range_header_only_end_selected=0x7f1202e6;
  public static final int mtrl_picker_range_header_only_start_selected=0x7f1202e7;
  public static final int mtrl_picker_range_header_selected=0x7f1202e8;
  public static final int mtrl_picker_range_header_title=0x7f1202e9;
  public static final int mtrl_picker_range_header_unselected=0x7f1202ea;
  public static final int mtrl_picker_save=0x7f1202eb;
  public static final int mtrl_picker_text_input_date_hint=0x7f1202ec;
  public static final int mtrl_picker_text_input_date_range_end_hint=0x7f1202ed;
  public static final int mtrl_picker_text_input_date_range_start_hint=0x7f1202ee;
  public static final int mtrl_picker_text_input_day_abbr=0x7f1202ef;
  public static final int mtrl_picker_text_input_month_abbr=0x7f1202f0;
  public static final int mtrl_picker_text_input_year_abbr=0x7f1202f1;
  public static final int mtrl_picker_toggle_to_calendar_input_mode=0x7f1202f2;
  public static final int mtrl_picker_toggle_to_day_selection=0x7f1202f3;
  public static final int mtrl_picker_toggle_to_text_input_mode=0x7f1202f4;
  public static final int mtrl_picker_toggle_to_year_selection=0x7f1202f5;
  /**
   * password_toggle_content_description and the four path_password constants after it are
   * consecutive, 0x7f120336 through 0x7f12033a.
   */
  public static final int password_toggle_content_description=0x7f120336;
  public static final int path_password_eye=0x7f120337;
  public static final int path_password_eye_mask_strike_through=0x7f120338;
  public static final int path_password_eye_mask_visible=0x7f120339;
  public static final int path_password_strike_through=0x7f12033a;
  public static final int search_menu_title=0x7f1203e6;
  /**
   * The last constant holds the highest value in the table, 0x7f120417, as the strictly rising
   * order requires.
   */
  public static final int status_bar_notification_info_overflow=0x7f120417;

  /**
   * Private and empty, so no instance is created from outside the class; every member is static.
   */
  private R$string() {}
}
