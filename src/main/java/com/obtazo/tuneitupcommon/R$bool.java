/*
 * Holds int IDs for boolean resources, from 2131034112 (0x7F050000) upward in name order; no field
 * holds 2131034115 or 2131034116.
 */
package com.obtazo.tuneitupcommon;

public final class R$bool {
    public static final int abc_action_bar_embed_tabs = 2131034112;
    public static final int abc_config_actionMenuItemAllCaps = 2131034113;
    public static final int isTablet = 2131034114;
    public static final int mtrl_btn_textappearance_all_caps = 2131034117;

    private R$bool() {
    }
}
