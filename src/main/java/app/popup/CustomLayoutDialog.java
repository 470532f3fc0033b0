/*
 * Gives the MirrorScreenTipsDialog base class the disconnect-tips layout by returning it from the
 * overridden getLayoutId.
 */
package app.popup;

import android.content.Context;

import androidx.annotation.NonNull;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.ui.MirrorScreenTipsDialog;

public class CustomLayoutDialog extends MirrorScreenTipsDialog {
    public CustomLayoutDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_disconnect_tips;
    }


}
