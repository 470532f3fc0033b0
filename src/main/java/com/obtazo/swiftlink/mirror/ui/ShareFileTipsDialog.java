/*
 * Reuses MirrorScreenTipsDialog with a different layout: the three constructors pass their
 * arguments straight to the matching parent constructors, and getLayoutId is the only override.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obtazo.swiftlink.mirror.R;

public class ShareFileTipsDialog extends MirrorScreenTipsDialog {


    protected ShareFileTipsDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public ShareFileTipsDialog(@NonNull Context context) {
        super(context);
    }

    public ShareFileTipsDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected int getLayoutId() {
        // The share-file tips layout is the one point where this dialog differs.
        return R.layout.layout_share_file_tips_dialog;
    }
}
