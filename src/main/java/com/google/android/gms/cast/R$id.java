/*
 * Int resource id for the cast notification, assigned in the static initializer.
 */
package com.google.android.gms.cast;

public final class R$id {
    static {
        cast_notification_id = 2131296534;
    }

    private R$id() {
    }

    public static final int cast_notification_id
            ;
}
