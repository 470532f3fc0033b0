/*
 * Tips dialog that keeps the parent's behaviour with the given theme and supplies
 * custom_cast_dialog_tips_view through getLayoutId.
 */
package app.popup;

import android.content.Context;

import androidx.annotation.NonNull;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.ui.MirrorScreenTipsDialog;

public class ThemedDialog extends MirrorScreenTipsDialog {
    public ThemedDialog(@NonNull Context context, int themeId) {
        super(context, themeId);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.custom_cast_dialog_tips_view;
    }

}
