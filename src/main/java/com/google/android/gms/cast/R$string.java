/*
 * Int resource ids for the cast strings. cast_notification_default_channel_name is a blank final
 * given its value in the static initializer rather than inline, and the private constructor blocks
 * instances.
 */
package com.google.android.gms.cast;

public final class R$string {
    static {
        cast_notification_default_channel_name = 2131886253;
    }

    private R$string() {
    }

    public static final int cast_dynamic_group_name_format = 2131886234;
    public static final int cast_notification_connected_message = 2131886251;
    public static final int cast_notification_connecting_message = 2131886252;
    public static final int cast_notification_default_channel_name
            ;
    public static final int cast_notification_disconnect = 2131886254;
}
