/*
 * Holds compile-time int IDs for animator resources, packed like other Android resource IDs with
 * package byte 0x7F and type byte 0x02: design_appbar_state_list_animator is 2130837508, or
 * 0x7F020004, entry 4. Values run one apart in name order up to 0x7F020018.
 */
package com.obtazo.tuneitupcommon;

/**
 * The constants are inlined into callers at compile time, so a changed value only reaches
 * dependent code once that code is rebuilt.
 */
public final class R$animator {
    public static final int design_appbar_state_list_animator = 2130837508;
    public static final int design_fab_hide_motion_spec = 2130837509;
    public static final int design_fab_show_motion_spec = 2130837510;
    public static final int fragment_close_enter = 2130837511;
    public static final int fragment_close_exit = 2130837512;
    public static final int fragment_fade_enter = 2130837513;
    public static final int fragment_fade_exit = 2130837514;
    public static final int fragment_open_enter = 2130837515;
    public static final int fragment_open_exit = 2130837516;
    public static final int mtrl_btn_state_list_anim = 2130837517;
    public static final int mtrl_btn_unelevated_state_list_anim = 2130837518;
    public static final int mtrl_card_state_list_anim = 2130837519;
    public static final int mtrl_chip_state_list_anim = 2130837520;
    public static final int mtrl_extended_fab_change_size_motion_spec = 2130837521;
    public static final int mtrl_extended_fab_hide_motion_spec = 2130837522;
    public static final int mtrl_extended_fab_show_motion_spec = 2130837523;
    public static final int mtrl_extended_fab_state_list_animator = 2130837524;
    public static final int mtrl_fab_hide_motion_spec = 2130837525;
    public static final int mtrl_fab_show_motion_spec = 2130837526;
    public static final int mtrl_fab_transformation_sheet_collapse_spec = 2130837527;
    public static final int mtrl_fab_transformation_sheet_expand_spec = 2130837528;

    /**
     * Private constructor keeps outside code from creating instances.
     */
    private R$animator() {
    }
}
