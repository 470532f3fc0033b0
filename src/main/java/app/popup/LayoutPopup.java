/*
 * Supplies the layout_popup layout to the inherited tips dialog, passing the context and theme
 * straight to its constructor.
 */
package app.popup;

import android.content.Context;

import androidx.annotation.NonNull;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.ui.MirrorScreenTipsDialog;

public class LayoutPopup extends MirrorScreenTipsDialog {
    public LayoutPopup(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_popup;
    }
}
