/*
 * Shows a permission prompt whose title, content, button text and icon come from the argument
 * Bundle, and reports user choices through BaseDialog's result methods. Toggling the don't-show
 * check box immediately sends code 5 with the new checked state and marks the dialog as toggled.
 * The action button sends code 6 and dismisses, and the close icon only dismisses. onDismiss uses
 * the toggled flag to decide whether BaseDialog's dismiss notification fires.
 */
package com.obtazo.swiftlink.mirror.ui.Dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.obtazo.swiftlink.mirror.R;

public class OverlayPermissionDialog extends BaseDialog {

    static String TAG = OverlayPermissionDialog.class.toString();
    private Button actionButton;
    private ImageView closeImage;
    private TextView titleText;
    private TextView contentText;
    private ImageView iconImage;
    private CheckBox dontShowCheckBox;
    /**
     * Set on the first check box change and never reset, so checking and then unchecking still
     * counts as toggled.
     */
    private boolean checkBoxToggled = false;


    public static DialogFragment showPermissionDialog(
            String title, String content,
            String buttonText, int imageId,
            FragmentManager fm, String tag

    ) {
        if (fm.isDestroyed() || fm.isStateSaved()) {
            return null;
        }
        BaseDialog.showDialog(fm, tag);
        Bundle bundle = new Bundle();

        bundle.putString("TITLE", title);
        bundle.putString("CONTENT_TEXT", content);
        bundle.putString("BUTTON_TEXT", buttonText);
        bundle.putInt("IMAGE_ID", imageId);

        OverlayPermissionDialog dialog = new OverlayPermissionDialog();
        dialog.setArguments(bundle);
        dialog.show(fm, tag);
        return dialog;
    }

    /**
     * setNotifyOnDismiss is called before super.onDismiss so the flag is set when the base class
     * handles the dismissal. For example, if the user ticks the box and then taps close,
     * checkBoxToggled is true and notification is turned off; closing without touching the box
     * leaves it on.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        setNotifyOnDismiss(!checkBoxToggled);
        super.onDismiss(dialog);
    }

    @Override
    protected int getDialogType() {
        return 3;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_overlay_permission;
    }

    @Override
    protected void populateViews() {
        Bundle data = getArguments();
        if (data == null) {
            return;
        }
        // These reads have no fallback, so a missing key gives null text or image id 0.
        actionButton.setText(data.getString("BUTTON_TEXT"));
        titleText.setText(data.getString("TITLE"));
        contentText.setText(data.getString("CONTENT_TEXT"));
        iconImage.setImageResource(data.getInt("IMAGE_ID"));


    }

    @Override
    protected void setupListeners() {
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });

        dontShowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                checkBoxToggled = true;
                Bundle data = new Bundle();
                data.putBoolean("DATA_OVERLAY_PERMISSION_CHECKED", isChecked);
                sendResultWithData(5, data);
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result is sent before dismissing, and the toggled flag still decides whether
                // that dismissal also notifies.
                sendResult(6);
                dismissAllowingStateLoss();
            }
        });

    }

    @Override
    protected void bindViews(View v) {
        closeImage = v.findViewById(R.id.overlay_close);
        dontShowCheckBox = v.findViewById(R.id.overlay_check_box);
        actionButton = v.findViewById(R.id.button_confirm);
        titleText = v.findViewById(R.id.overlay_title);
        contentText = v.findViewById(R.id.overlay_message);
        iconImage = v.findViewById(R.id.icon_image);
    }


}
