/*
 * Keeps one shared static dialog that dismiss cancels when it is set.
 */
package app.promo;

import android.app.Dialog;

public class DialogHelper extends PromoBase {



    public static Dialog dialog;




    public static void dismiss() {
        if (dialog != null)
            dialog.cancel();
    }
}
