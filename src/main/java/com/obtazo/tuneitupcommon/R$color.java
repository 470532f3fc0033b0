/*
 * Holds compile-time int IDs for color resources; code passes them to Android color lookups, so
 * each number is a handle for a resource, not an ARGB value. Each ID packs package byte, type byte
 * and entry index: abc_background_cache_hint_selector_material_dark is 2131099797, or 0x7F060095,
 * entry 149 under type 0x06, and the last field, tooltip_background_light, is 2131100285, or
 * 0x7F06027D, entry 637. In this class, fields appear in ascending name order and their IDs ascend
 * in the same order, with gaps where no field holds a value.
 */
package com.obtazo.tuneitupcommon;

/**
 * Every field is static final with a constant initializer, so javac inlines the number into
 * callers and allows these fields as switch case labels; after a value changes, classes compiled
 * against the old value keep it until they are rebuilt.
 */
public final class R$color {
    /**
     * Names that differ only in a final _dark or _light, such as these two, sit next to each other
     * because dark sorts before light, so the light ID is the dark one plus one: 2131099797 and
     * 2131099798.
     */
    public static final int abc_background_cache_hint_selector_material_dark = 2131099797;
    public static final int abc_background_cache_hint_selector_material_light = 2131099798;
    public static final int abc_btn_colored_borderless_text_material = 2131099799;
    public static final int abc_btn_colored_text_material = 2131099800;
    public static final int abc_color_highlight_material = 2131099801;
    public static final int abc_decor_view_status_guard = 2131099802;
    public static final int abc_decor_view_status_guard_light = 2131099803;
    public static final int abc_hint_foreground_material_dark = 2131099804;
    public static final int abc_hint_foreground_material_light = 2131099805;
    public static final int abc_primary_text_disable_only_material_dark = 2131099806;
    public static final int abc_primary_text_disable_only_material_light = 2131099807;
    public static final int abc_primary_text_material_dark = 2131099808;
    public static final int abc_primary_text_material_light = 2131099809;
    /**
     * abc_search_url_text sorts before its _normal, _pressed and _selected variants because a name
     * sorts before any longer name it begins, giving 2131099810 and then 2131099811 to 2131099813.
     */
    public static final int abc_search_url_text = 2131099810;
    public static final int abc_search_url_text_normal = 2131099811;
    public static final int abc_search_url_text_pressed = 2131099812;
    public static final int abc_search_url_text_selected = 2131099813;
    public static final int abc_secondary_text_material_dark = 2131099814;
    public static final int abc_secondary_text_material_light = 2131099815;
    public static final int abc_tint_btn_checkable = 2131099816;
    public static final int abc_tint_default = 2131099817;
    public static final int abc_tint_edittext = 2131099818;
    public static final int abc_tint_seek_thumb = 2131099819;
    public static final int abc_tint_spinner = 2131099820;
    public static final int abc_tint_switch_track = 2131099821;
    /**
     * After accent_material_light at 2131099823, the next field is 2131099833, so a loop over
     * consecutive IDs would reach nine values that have no field here.
     */
    public static final int accent_material_dark = 2131099822;
    public static final int accent_material_light = 2131099823;
    public static final int androidx_core_ripple_material_light = 2131099833;
    public static final int androidx_core_secondary_text_default_material_light = 2131099834;
    public static final int background_floating_material_dark = 2131099838;
    public static final int background_floating_material_light = 2131099839;
    public static final int background_material_dark = 2131099840;
    public static final int background_material_light = 2131099841;
    /**
     * black is 2131099850, which is 0x7F0600CA, entry 202 counted from 0x7F060000 at 2131099648.
     */
    public static final int black = 2131099850;
    public static final int bright_foreground_disabled_material_dark = 2131099851;
    public static final int bright_foreground_disabled_material_light = 2131099852;
    public static final int bright_foreground_inverse_material_dark = 2131099853;
    public static final int bright_foreground_inverse_material_light = 2131099854;
    public static final int bright_foreground_material_dark = 2131099855;
    public static final int bright_foreground_material_light = 2131099856;
    public static final int button_material_dark = 2131099857;
    public static final int button_material_light = 2131099858;
    public static final int cardview_dark_background = 2131099871;
    public static final int cardview_light_background = 2131099872;
    public static final int cardview_shadow_end_color = 2131099873;
    public static final int cardview_shadow_start_color = 2131099874;
    /**
     * checkbox_themeable_attribute_color at 2131099896 and radiobutton_themeable_attribute_color
     * at 2131100200 share a naming pattern but sit far apart, because order follows the whole name
     * from its first character.
     */
    public static final int checkbox_themeable_attribute_color = 2131099896;
    /**
     * The common_ group runs from 2131099930 to 2131099978, with 2131099942 through 2131099952
     * held by no field between common_dark_divider and common_gray.
     */
    public static final int common_app_bg = 2131099930;
    public static final int common_attention_bg_green = 2131099931;
    public static final int common_attention_bg_red = 2131099932;
    public static final int common_attention_bg_yellow = 2131099933;
    public static final int common_background_gray = 2131099934;
    public static final int common_black = 2131099935;
    public static final int common_btn_blue = 2131099936;
    public static final int common_colorAccent = 2131099937;
    public static final int common_colorPrimary = 2131099938;
    public static final int common_colorPrimaryDark = 2131099939;
    public static final int common_dark_blue = 2131099940;
    public static final int common_dark_divider = 2131099941;
    /**
     * Names compare by character code, so common_gray comes first because it begins the longer
     * names, and common_gray_666666 sorts before common_gray_dark because the digit 6 precedes the
     * letter d.
     */
    public static final int common_gray = 2131099953;
    public static final int common_gray_666666 = 2131099954;
    public static final int common_gray_dark = 2131099955;
    public static final int common_gray_translucent = 2131099956;
    public static final int common_green = 2131099957;
    public static final int common_list_item_bg = 2131099958;
    public static final int common_prompt_color = 2131099959;
    public static final int common_ring_progress_green = 2131099960;
    public static final int common_ring_progress_red = 2131099961;
    public static final int common_ring_progress_yellow = 2131099962;
    public static final int common_startBackgroundColor = 2131099963;
    public static final int common_status_bar_bg = 2131099964;
    /**
     * Uppercase letters sort before the underscore and the underscore before lowercase letters,
     * which is why common_textColor_FF6E6E6E (2131099965) and common_textViewGrayColor
     * (2131099966) come ahead of common_text_black (2131099967).
     */
    public static final int common_textColor_FF6E6E6E = 2131099965;
    public static final int common_textViewGrayColor = 2131099966;
    public static final int common_text_black = 2131099967;
    public static final int common_text_gray = 2131099968;
    public static final int common_text_gray_dark = 2131099969;
    public static final int common_text_light = 2131099970;
    public static final int common_text_middle_gray = 2131099971;
    public static final int common_text_normal = 2131099972;
    public static final int common_toolbar_bg = 2131099973;
    /**
     * common_transparent is an ID like the rest, 2131099974; the color it names is found only
     * through a resource lookup.
     */
    public static final int common_transparent = 2131099974;
    public static final int common_wave_color = 2131099975;
    public static final int common_wave_text_color_blue = 2131099976;
    public static final int common_wave_text_color_yellow = 2131099977;
    public static final int common_white = 2131099978;
    public static final int design_bottom_navigation_shadow_color = 2131099985;
    public static final int design_box_stroke_color = 2131099986;
    /**
     * The design_dark_default_color_ entries run from 2131099987 to 2131099999, and the
     * design_default_color_ entries follow at 2131100000 to 2131100012 with the same thirteen
     * suffixes in the same order, so each default ID is its dark counterpart plus 13.
     */
    public static final int design_dark_default_color_background = 2131099987;
    public static final int design_dark_default_color_error = 2131099988;
    public static final int design_dark_default_color_on_background = 2131099989;
    public static final int design_dark_default_color_on_error = 2131099990;
    public static final int design_dark_default_color_on_primary = 2131099991;
    public static final int design_dark_default_color_on_secondary = 2131099992;
    public static final int design_dark_default_color_on_surface = 2131099993;
    public static final int design_dark_default_color_primary = 2131099994;
    public static final int design_dark_default_color_primary_dark = 2131099995;
    public static final int design_dark_default_color_primary_variant = 2131099996;
    public static final int design_dark_default_color_secondary = 2131099997;
    public static final int design_dark_default_color_secondary_variant = 2131099998;
    public static final int design_dark_default_color_surface = 2131099999;
    public static final int design_default_color_background = 2131100000;
    public static final int design_default_color_error = 2131100001;
    public static final int design_default_color_on_background = 2131100002;
    public static final int design_default_color_on_error = 2131100003;
    public static final int design_default_color_on_primary = 2131100004;
    public static final int design_default_color_on_secondary = 2131100005;
    public static final int design_default_color_on_surface = 2131100006;
    public static final int design_default_color_primary = 2131100007;
    public static final int design_default_color_primary_dark = 2131100008;
    public static final int design_default_color_primary_variant = 2131100009;
    public static final int design_default_color_secondary = 2131100010;
    public static final int design_default_color_secondary_variant = 2131100011;
    public static final int design_default_color_surface = 2131100012;
    public static final int design_error = 2131100013;
    /**
     * The design_fab_ shadow and stroke entries take seven consecutive IDs, 2131100014 to
     * 2131100020, and design_error sits just before them at 2131100013 because e follows d in
     * design_default.
     */
    public static final int design_fab_shadow_end_color = 2131100014;
    public static final int design_fab_shadow_mid_color = 2131100015;
    public static final int design_fab_shadow_start_color = 2131100016;
    public static final int design_fab_stroke_end_inner_color = 2131100017;
    public static final int design_fab_stroke_end_outer_color = 2131100018;
    public static final int design_fab_stroke_top_inner_color = 2131100019;
    public static final int design_fab_stroke_top_outer_color = 2131100020;
    public static final int design_icon_tint = 2131100021;
    public static final int design_snackbar_background_color = 2131100022;
    /**
     * After design_snackbar_background_color at 2131100022, no field holds 2131100023 through
     * 2131100027; the dim_ entries resume at 2131100028.
     */
    public static final int dim_foreground_disabled_material_dark = 2131100028;
    public static final int dim_foreground_disabled_material_light = 2131100029;
    public static final int dim_foreground_material_dark = 2131100030;
    public static final int dim_foreground_material_light = 2131100031;
    public static final int error_color_material_dark = 2131100036;
    public static final int error_color_material_light = 2131100037;
    public static final int foreground_material_dark = 2131100043;
    public static final int foreground_material_light = 2131100044;
    public static final int highlighted_text_material_dark = 2131100056;
    public static final int highlighted_text_material_light = 2131100057;
    /**
     * The material_ entries fill 2131100068 to 2131100095 without a gap, twenty-eight IDs in all.
     */
    public static final int material_blue_grey_800 = 2131100068;
    public static final int material_blue_grey_900 = 2131100069;
    public static final int material_blue_grey_950 = 2131100070;
    public static final int material_deep_teal_200 = 2131100071;
    public static final int material_deep_teal_500 = 2131100072;
    public static final int material_grey_100 = 2131100073;
    public static final int material_grey_300 = 2131100074;
    /**
     * material_grey_50 gets 2131100075, after material_grey_300 at 2131100074, because names
     * compare character by character and 5 is greater than 3; numbers inside names do not sort
     * numerically.
     */
    public static final int material_grey_50 = 2131100075;
    public static final int material_grey_600 = 2131100076;
    public static final int material_grey_800 = 2131100077;
    public static final int material_grey_850 = 2131100078;
    public static final int material_grey_900 = 2131100079;
    public static final int material_on_background_disabled = 2131100080;
    public static final int material_on_background_emphasis_high_type = 2131100081;
    public static final int material_on_background_emphasis_medium = 2131100082;
    public static final int material_on_primary_disabled = 2131100083;
    public static final int material_on_primary_emphasis_high_type = 2131100084;
    public static final int material_on_primary_emphasis_medium = 2131100085;
    public static final int material_on_surface_disabled = 2131100086;
    public static final int material_on_surface_emphasis_high_type = 2131100087;
    public static final int material_on_surface_emphasis_medium = 2131100088;
    public static final int material_on_surface_stroke = 2131100089;
    public static final int material_slider_active_tick_marks_color = 2131100090;
    public static final int material_slider_active_track_color = 2131100091;
    public static final int material_slider_halo_color = 2131100092;
    public static final int material_slider_inactive_tick_marks_color = 2131100093;
    public static final int material_slider_inactive_track_color = 2131100094;
    public static final int material_slider_thumb_color = 2131100095;
    /**
     * The mtrl_ entries start at 2131100117; no field holds 2131100096 to 2131100116.
     */
    public static final int mtrl_bottom_nav_colored_item_tint = 2131100117;
    public static final int mtrl_bottom_nav_colored_ripple_color = 2131100118;
    public static final int mtrl_bottom_nav_item_tint = 2131100119;
    public static final int mtrl_bottom_nav_ripple_color = 2131100120;
    public static final int mtrl_btn_bg_color_selector = 2131100121;
    public static final int mtrl_btn_ripple_color = 2131100122;
    public static final int mtrl_btn_stroke_color_selector = 2131100123;
    public static final int mtrl_btn_text_btn_bg_color_selector = 2131100124;
    public static final int mtrl_btn_text_btn_ripple_color = 2131100125;
    public static final int mtrl_btn_text_color_disabled = 2131100126;
    public static final int mtrl_btn_text_color_selector = 2131100127;
    public static final int mtrl_btn_transparent_bg_color = 2131100128;
    public static final int mtrl_calendar_item_stroke_color = 2131100129;
    public static final int mtrl_calendar_selected_range = 2131100130;
    public static final int mtrl_card_view_foreground = 2131100131;
    public static final int mtrl_card_view_ripple = 2131100132;
    public static final int mtrl_chip_background_color = 2131100133;
    public static final int mtrl_chip_close_icon_tint = 2131100134;
    public static final int mtrl_chip_ripple_color = 2131100135;
    public static final int mtrl_chip_surface_color = 2131100136;
    public static final int mtrl_chip_text_color = 2131100137;
    /**
     * mtrl_choice_chip_ names follow all mtrl_chip_ names because, at the first differing
     * character, i precedes o.
     */
    public static final int mtrl_choice_chip_background_color = 2131100138;
    public static final int mtrl_choice_chip_ripple_color = 2131100139;
    public static final int mtrl_choice_chip_text_color = 2131100140;
    public static final int mtrl_error = 2131100141;
    public static final int mtrl_fab_bg_color_selector = 2131100142;
    public static final int mtrl_fab_icon_text_color_selector = 2131100143;
    public static final int mtrl_fab_ripple_color = 2131100144;
    public static final int mtrl_filled_background_color = 2131100145;
    public static final int mtrl_filled_icon_tint = 2131100146;
    public static final int mtrl_filled_stroke_color = 2131100147;
    public static final int mtrl_indicator_text_color = 2131100148;
    public static final int mtrl_navigation_item_background_color = 2131100149;
    public static final int mtrl_navigation_item_icon_tint = 2131100150;
    public static final int mtrl_navigation_item_text_color = 2131100151;
    public static final int mtrl_on_primary_text_btn_text_color_selector = 2131100152;
    public static final int mtrl_outlined_icon_tint = 2131100153;
    public static final int mtrl_outlined_stroke_color = 2131100154;
    public static final int mtrl_popupmenu_overlay_color = 2131100155;
    public static final int mtrl_scrim_color = 2131100156;
    public static final int mtrl_tabs_colored_ripple_color = 2131100157;
    public static final int mtrl_tabs_icon_color_selector = 2131100158;
    public static final int mtrl_tabs_icon_color_selector_colored = 2131100159;
    public static final int mtrl_tabs_legacy_text_color_selector = 2131100160;
    public static final int mtrl_tabs_ripple_color = 2131100161;
    /**
     * mtrl_text_btn_text_color_selector comes before the mtrl_textinput_ names because the
     * underscore after text sorts before the lowercase i.
     */
    public static final int mtrl_text_btn_text_color_selector = 2131100162;
    public static final int mtrl_textinput_default_box_stroke_color = 2131100163;
    public static final int mtrl_textinput_disabled_color = 2131100164;
    public static final int mtrl_textinput_filled_box_default_background_color = 2131100165;
    public static final int mtrl_textinput_focused_box_stroke_color = 2131100166;
    public static final int mtrl_textinput_hovered_box_stroke_color = 2131100167;
    /**
     * The notification_ entries occupy 2131100172 to 2131100174, after four values, 2131100168 to
     * 2131100171, that no field holds.
     */
    public static final int notification_action_color_filter = 2131100172;
    public static final int notification_icon_bg_color = 2131100173;
    public static final int notification_material_background_media_default_color = 2131100174;
    /**
     * primary_dark_material_dark and primary_dark_material_light are 2131100188 and 2131100189,
     * ahead of primary_material_ because d precedes m.
     */
    public static final int primary_dark_material_dark = 2131100188;
    public static final int primary_dark_material_light = 2131100189;
    public static final int primary_material_dark = 2131100190;
    public static final int primary_material_light = 2131100191;
    public static final int primary_text_default_material_dark = 2131100192;
    public static final int primary_text_default_material_light = 2131100193;
    public static final int primary_text_disabled_material_dark = 2131100194;
    public static final int primary_text_disabled_material_light = 2131100195;
    public static final int radiobutton_themeable_attribute_color = 2131100200;
    public static final int ripple_material_dark = 2131100208;
    public static final int ripple_material_light = 2131100209;
    public static final int secondary_text_default_material_dark = 2131100215;
    public static final int secondary_text_default_material_light = 2131100216;
    public static final int secondary_text_disabled_material_dark = 2131100217;
    public static final int secondary_text_disabled_material_light = 2131100218;
    public static final int switch_thumb_disabled_material_dark = 2131100240;
    public static final int switch_thumb_disabled_material_light = 2131100241;
    public static final int switch_thumb_material_dark = 2131100242;
    public static final int switch_thumb_material_light = 2131100243;
    public static final int switch_thumb_normal_material_dark = 2131100244;
    public static final int switch_thumb_normal_material_light = 2131100245;
    /**
     * test_mtrl_calendar_day and its _selected variant are public resource IDs, 2131100250 and
     * 2131100251, readable by any code the same way as every other field here.
     */
    public static final int test_mtrl_calendar_day = 2131100250;
    public static final int test_mtrl_calendar_day_selected = 2131100251;
    /**
     * tooltip_background_dark and tooltip_background_light hold the highest IDs here, 2131100284
     * and 2131100285; no field holds 2131100252 to 2131100283.
     */
    public static final int tooltip_background_dark = 2131100284;
    public static final int tooltip_background_light = 2131100285;

    /**
     * Private, and never called within this class, so no instance is created from shown code; the
     * fields are read statically.
     */
    private R$color() {
    }
}
