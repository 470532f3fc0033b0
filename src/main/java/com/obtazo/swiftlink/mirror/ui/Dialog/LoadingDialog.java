/*
 * Shows a loading dialog with an animated GIF and a title, always under the static LoadingDialog
 * tag. showLoading returns null if the FragmentManager is destroyed or has saved its state, and
 * otherwise sets cancelability and the TEXT_TITLE argument. populateViews starts the GIF and fills
 * in the title.
 */
package com.obtazo.swiftlink.mirror.ui.Dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.obtazo.swiftlink.mirror.R;

public class LoadingDialog extends BaseDialog {
    private ImageView loadingImage;
    private TextView titleText;
    private static String TAG = "LoadingDialog";

    public static DialogFragment showLoading(String title, boolean cancelable, FragmentManager fm, boolean showNow) {

        if (fm.isDestroyed() || fm.isStateSaved()) {
            return null;
        }

        BaseDialog.showDialog(fm, TAG);

        LoadingDialog fragment = new LoadingDialog();
        fragment.setCancelable(cancelable);

        Bundle bundle = new Bundle();
        bundle.putString("TEXT_TITLE", title);
        fragment.setArguments(bundle);
        // showNow commits the transaction synchronously, so the fragment is added before this
        // method returns; show only schedules the commit.
        if (showNow) {
            fragment.showNow(fm, TAG);
        } else {
            fragment.show(fm, TAG);
        }

        return fragment;
    }

    @Override
    protected int getDialogType() {
        return 4;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_loading;
    }

    @Override
    protected void populateViews() {


        com.bumptech.glide.Glide.with(this)
                .asGif()
                .load(R.drawable.loading_image)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC)
                .into(loadingImage);
        // The GIF starts before this check, so it runs even without arguments. A null or missing
        // title falls back to the loading string.
        Bundle data = getArguments();

        if (data == null) {
            return;
        }

        titleText.setText(data.getString("TEXT_TITLE", getString(R.string.loading)));
    }

    @Override
    protected void setupListeners() {

    }

    @Override
    protected void bindViews(View v) {
        loadingImage = v.findViewById(R.id.loading_image);
        titleText = v.findViewById(R.id.loading_text);
    }
}
