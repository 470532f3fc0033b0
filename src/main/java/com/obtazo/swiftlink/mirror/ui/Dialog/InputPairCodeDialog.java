/*
 * Shows a pair-code entry for the device name passed in the arguments and reports the typed code
 * back through BaseDialog. showPairCodeDialog stores the name under DEVICE_NAME and shows the
 * dialog with a fixed tag, and populateViews puts the name on screen. The code view's change
 * listener enables confirm only when every position is filled, and onConfirmClicked sends code 7
 * with the text and dismisses.
 */
package com.obtazo.swiftlink.mirror.ui.Dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.ui.VerificationCodeView;

public class InputPairCodeDialog extends BaseDialog {

    private VerificationCodeView codeInput;
    private Button confirmButton;
    private TextView deviceNameText;

    @Override
    protected int getDialogType() {
        return 5;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_input_pair_code;
    }

    @Override
    protected void populateViews() {
        Bundle data = getArguments();

        if (data == null) {
            return;
        }

        deviceNameText.setText(data.getString("DEVICE_NAME", ""));
    }

    @Override
    protected void setupListeners() {

        codeInput.setOnCodeChangedListener(new VerificationCodeView.CodeChangedListener() {
            @Override
            public void onCodeChanged(StringBuilder code, int codeLength) {
                // Confirm is enabled only when the code is complete. Example: with codeLength 6,
                // five characters keep it disabled.
                if (code.length() == codeLength) {
                    confirmButton.setEnabled(true);
                } else {
                    confirmButton.setEnabled(false);
                }
            }
        });
        confirmButton.setOnClickListener(this::onConfirmClicked);
    }

    @Override
    protected void bindViews(View v) {
        codeInput = v.findViewById(R.id.code_input);
        confirmButton = v.findViewById(R.id.pair_code_confirm);
        deviceNameText = v.findViewById(R.id.input_pair_device_name);
        // Focus is requested in a posted Runnable, so it runs after the current setup work on the
        // main thread has finished rather than during bindViews.
        codeInput.post(new Runnable() {
            @Override
            public void run() {
                codeInput.requestFocus();
            }
        });

    }

    /**
     * Returns null without showing when the FragmentManager is destroyed or has saved its state.
     * Because the tag is fixed, every call passes the same tag to BaseDialog.showDialog.
     */
    public static DialogFragment showPairCodeDialog(String deviceName, FragmentManager fm) {
        if (fm.isDestroyed() || fm.isStateSaved()) {
            return null;
        }
        final String tag = "InputPairCodeDialog";

        BaseDialog.showDialog(fm, tag);

        Bundle bundle = new Bundle();
        bundle.putString("DEVICE_NAME", deviceName);


        DialogFragment dialog = new InputPairCodeDialog();
        dialog.setArguments(bundle);
        dialog.show(fm, tag);
        return dialog;
    }


    /**
     * The dismiss notification is turned off first. The code, stored under DATA_INPUT_CODE_VALUE,
     * is sent before the dialog dismisses.
     */
    private void onConfirmClicked(View v) {
        setNotifyOnDismiss(false);
        Bundle data = new Bundle();
        data.putString("DATA_INPUT_CODE_VALUE", codeInput.getText());
        sendResultWithData(7, data);
        dismissAllowingStateLoss();
    }

}
