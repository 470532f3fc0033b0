/*
 * Int resource ids for the cast notification drawables; the private constructor keeps the class
 * from being instantiated.
 */
package com.google.android.gms.cast;

public final class R$drawable {
    public static final int cast_ic_notification_0 = 2131230913;
    public static final int cast_ic_notification_1 = 2131230914;
    public static final int cast_ic_notification_2 = 2131230915;
    public static final int cast_ic_notification_connecting = 2131230916;
    public static final int cast_ic_notification_on = 2131230921;

    private R$drawable() {
    }
}
