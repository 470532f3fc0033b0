/*
 * Builds and shows a configurable message dialog. The layout variant, the texts, and the optional
 * close button and check box all travel in the fragment's argument Bundle. The create* methods
 * fill that Bundle. The show* methods return null when the FragmentManager is destroyed or has
 * saved its state; otherwise they call BaseDialog.showDialog with the tag, build the dialog and
 * show it. bindViews finds the views and then calls bindArguments, which reads the variant into
 * dialogType and applies visibility and text. setupListeners picks the cancel handler from that
 * same field, and every result goes through sendResult, which attaches the check box state.
 */
package com.obtazo.swiftlink.mirror.ui.Dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;

public class InformationDialog extends BaseDialog {

    private TextView titleText;
    private TextView messageText;
    private TextView secondMessageText;
    private View dividerView;
    private Button confirmButton;
    private Button cancelButton;
    private ImageButton closeButton;
    private Button additionButton;
    private TextView checkBoxText;
    private CheckBox checkBox;

    // 1: confirm only, 2: confirm and cancel, 3: two messages, 4: with addition button
    private int dialogType = 1;

    /**
     * Uses the button_login string as the confirm label and button_cancel as the cancel label. It
     * shows the close button, keeps the dialog cancelable, and passes no extra Bundle and no check
     * box.
     */
    public static InformationDialog createSimple(int dialogType, String title, String message) {

        return createWithBundle(dialogType, title, message,
                MirrorApplication.getInstance().getString(R.string.button_login),
                MirrorApplication.getInstance().getString(R.string.button_cancel), false, true, null);
    }

    /**
     * The dialogType is stored in the arguments, so it must be 1 to 4 for the switch in
     * bindArguments to adjust any views. Cancelable is set on the fragment itself, not in the
     * arguments.
     */
    public static InformationDialog createFull(int dialogType,
                                               String title, String message, String confirmText, String cancelText, String additionText,
                                               boolean needShowCloseBtn, boolean cancelable, Bundle bundle, boolean needShowCheckBox) {
        InformationDialog fragment = new InformationDialog();
        Bundle args = new Bundle();
        // These keys must match the ones bindArguments reads; a key that differs silently falls
        // back to that read's default.
        args.putString("TITLE", title);
        args.putString("MESSAGE_1", message);
        args.putString("CONFIRM_TEXT", confirmText);
        args.putString("CANCEL_TEXT", cancelText);
        args.putString("ADDITION_TEXT", additionText);
        args.putBoolean("NEED_SHOW_CHECK_BOX", needShowCheckBox);

        args.putBoolean("NEED_SHOW_CLOSE", needShowCloseBtn);
        // bindArguments reads this back into the dialogType field.
        args.putInt("INFORMATION_DIALOG_TYPE", dialogType);
        // The caller's Bundle is nested under DIALOG_BUNDLE_DATA only when one is given, so a null
        // bundle leaves that key absent.
        if (bundle != null) {
            args.putBundle("DIALOG_BUNDLE_DATA", bundle);
        }
        fragment.setArguments(args);
        fragment.setCancelable(cancelable);

        return fragment;
    }

    /**
     * Passes null as the addition text and turns the check box off. Bundle.getString with a
     * default returns that default for a stored null, so the null addition text never reaches
     * setText.
     */
    public static InformationDialog createWithBundle(int dialogType,
                                                     String title, String message, String confirmText, String cancelText,
                                                     boolean needShowCloseBtn, boolean cancelable, Bundle bundle) {
        return createFull(dialogType,
                title, message, confirmText, cancelText, null,
                needShowCloseBtn, cancelable, bundle, false);
    }


    /**
     * Always stores type 3, so bindArguments shows the second message and divider and hides the
     * cancel button. No CANCEL_TEXT or ADDITION_TEXT is stored.
     */
    public static InformationDialog createTwoMessage(String title,
                                                     String message1, String message2, String confirmText, boolean needShowCloseBtn,
                                                     boolean needShowCheckBox) {
        InformationDialog fragment = new InformationDialog();
        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putString("MESSAGE_1", message1);
        args.putString("MESSAGE_2", message2);
        args.putString("CONFIRM_TEXT", confirmText);
        args.putBoolean("NEED_SHOW_CHECK_BOX", needShowCheckBox);

        args.putBoolean("NEED_SHOW_CLOSE", needShowCloseBtn);
        args.putInt("INFORMATION_DIALOG_TYPE", 3);

        // setCancelable is never called here, so dialogs from this factory keep the DialogFragment
        // default.
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Runs at the end of bindViews, after every view field is assigned. Without arguments the
     * switch still runs with the current dialogType (1 unless changed), but no text, close button
     * or check box state is applied.
     */
    private void bindArguments() {
        Bundle bundle = getArguments();

        if (bundle != null) {
            dialogType = getArguments().getInt("INFORMATION_DIALOG_TYPE", 1);
        }
        // Values outside 1 to 4 match no case and leave every view as the layout declares it.
        // Types 2 and 4 never touch cancelButton, so it keeps its layout visibility there.
        switch (dialogType) {
            case 1:
                secondMessageText.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                additionButton.setVisibility(View.GONE);
                break;
            case 2:
                secondMessageText.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
                additionButton.setVisibility(View.GONE);
                break;
            case 3:
                cancelButton.setVisibility(View.GONE);
                secondMessageText.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.VISIBLE);
                additionButton.setVisibility(View.GONE);
                break;
            case 4:
                secondMessageText.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
                additionButton.setVisibility(View.VISIBLE);
                break;
        }

        if (bundle == null) {
            return;
        }
        // A missing NEED_SHOW_CLOSE reads as false, which hides the close button.
        boolean needShowClose = bundle.getBoolean("NEED_SHOW_CLOSE", false);
        if (needShowClose) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }

        // The check box and its label are always shown or hidden together.
        boolean needShowCheckBox = bundle.getBoolean("NEED_SHOW_CHECK_BOX", false);
        if (needShowCheckBox) {
            checkBoxText.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.VISIBLE);

        } else {
            checkBoxText.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
        }

        // Each getString falls back to its default both for a missing key and for a stored null
        // value.
        titleText.setText(bundle.getString("TITLE", ""));
        messageText.setText(bundle.getString("MESSAGE_1", ""));
        confirmButton.setText(bundle.getString("CONFIRM_TEXT", ""));
        // Cancel text is applied for every type, even when the button was hidden above.
        cancelButton.setText(bundle.getString("CANCEL_TEXT", ""));
        // MESSAGE_2 and ADDITION_TEXT are applied only for the types that show those views, 3 and
        // 4 respectively.
        if (dialogType == 3) {
            secondMessageText.setText(bundle.getString("MESSAGE_2", ""));
        }
        if (dialogType == 4) {
            additionButton.setText(bundle.getString("ADDITION_TEXT", ""));
        }

    }

    /**
     * Wired to the cancel button only for type 4. It sends code 8, while the type 4 addition
     * button and the cancel button of all other types send code 1.
     */
    private void onDismissClicked(View v) {
        dismissAllowingStateLoss();
        sendResult(8);
    }

    private void onAdditionClicked(View v) {
        dismissAllowingStateLoss();
        sendResult(1);
    }

    private void onCancelClicked(View v) {
        dismissAllowingStateLoss();
        sendResult(1);
    }

    /**
     * Only confirm calls setNotifyOnDismiss(false) before dismissing; it then sends code 2 with
     * the check box state.
     */
    private void onConfirmClicked(View v) {
        setNotifyOnDismiss(false);
        dismissAllowingStateLoss();
        sendResult(2);
    }

    /**
     * Close only dismisses and sends no result code from here.
     */
    private void onCloseClicked(View view) {
        dismissAllowingStateLoss();
    }


    /**
     * Always cancelable and forwards no Bundle. It returns null instead of a dialog when
     * showInternal declines to show.
     */
    public static DialogFragment showSimple(int dialogType,
                                            String title, String message, String confirmText, String cancelText, boolean needShowCloseBtn,
                                            FragmentManager fm, String tag) {
        return showInternal(dialogType,
                title, message, confirmText, cancelText, needShowCloseBtn,
                true, fm, tag, null);
    }

    public static DialogFragment showSimpleWithBundle(int dialogType,
                                                      String title, String message, String confirmText, String cancelText, boolean needShowCloseBtn,
                                                      FragmentManager fm, String tag, Bundle bundle) {
        return showInternal(dialogType,
                title, message, confirmText, cancelText, needShowCloseBtn,
                true, fm, tag, bundle);
    }



    /**
     * A destroyed FragmentManager, or one that has saved its state, would throw on the show
     * transaction, so null is returned and callers must check for it. BaseDialog.showDialog
     * receives the same tag before the new dialog is built and shown.
     */
    public static DialogFragment showInternal(int dialogType,
                                              String title, String message, String confirmText, String cancelText, boolean needShowCloseBtn,
                                              boolean cancelable, FragmentManager fm, String tag, Bundle bundle) {
        if (fm.isDestroyed() || fm.isStateSaved()) {
            return null;
        }
        BaseDialog.showDialog(fm, tag);
        InformationDialog dialog = InformationDialog.createWithBundle(dialogType,
                title, message, confirmText, cancelText, needShowCloseBtn, cancelable, bundle);
        dialog.show(fm, tag);
        return dialog;
    }

    /**
     * Supplies the button_cancel string as the cancel label; unlike showSimple, cancelability is
     * the caller's choice.
     */
    public static DialogFragment showDefaultCancel(int dialogType,
                                                   String title, String message, String confirmText, boolean needShowCloseBtn,
                                                   boolean cancelable, FragmentManager fm, String tag) {
        return showInternal(dialogType,
                title, message, confirmText, MirrorApplication.getInstance().getString(R.string.button_cancel),
                needShowCloseBtn, cancelable, fm, tag, null);
    }

    public static DialogFragment showDefaultCancelWithBundle(int dialogType,
                                                             String title, String message, String confirmText, boolean needShowCloseBtn,
                                                             boolean cancelable, FragmentManager fm, String tag, Bundle bundle) {
        return showInternal(dialogType,
                title, message, confirmText, MirrorApplication.getInstance().getString(R.string.button_cancel),
                needShowCloseBtn, cancelable, fm, tag, bundle);
    }

    /**
     * Repeats the FragmentManager state check but builds through createTwoMessage with the check
     * box off, so the result is always a type 3 dialog.
     */
    public static DialogFragment showTwoMessage(String title,
                                                String message1, String message2, String confirmText, boolean needShowCloseBtn,
                                                FragmentManager fm, String tag) {
        if (fm.isDestroyed() || fm.isStateSaved()) {
            return null;
        }
        BaseDialog.showDialog(fm, tag);
        InformationDialog dialog = InformationDialog.createTwoMessage(title, message1, message2, confirmText, needShowCloseBtn,
                false);

        dialog.show(fm, tag);
        return dialog;
    }

    /**
     * Exposes every option, including the check box. showFullWithBundle differs only in its
     * parameter order and in forcing the check box off.
     */
    public static InformationDialog showFull(int dialogType,
                                             String title, String message, String confirmText, String cancelText, String additionText, boolean needShowCloseBtn,
                                             boolean cancelable, Bundle bundle, boolean needShowCheckBox, FragmentManager fm,
                                             String tag) {
        if (fm.isDestroyed() || fm.isStateSaved()) {
            return null;
        }
        BaseDialog.showDialog(fm, tag);
        InformationDialog dialog = InformationDialog.createFull(dialogType,
                title, message, confirmText, cancelText, additionText, needShowCloseBtn, cancelable, bundle, needShowCheckBox);
        dialog.show(fm, tag);
        return dialog;
    }

    public static InformationDialog showFullWithBundle(int dialogType,
                                                       String title, String message, String confirmText, String cancelText, String additionText,
                                                       boolean needShowCloseBtn, boolean cancelable, FragmentManager fm,
                                                       String tag, Bundle bundle) {
        if (fm.isDestroyed() || fm.isStateSaved()) {
            return null;
        }
        BaseDialog.showDialog(fm, tag);
        InformationDialog dialog = createFull(dialogType,
                title, message, confirmText, cancelText, additionText, needShowCloseBtn, cancelable, bundle, false);
        dialog.show(fm, tag);
        return dialog;
    }

    /**
     * Reads checkBox even when it is hidden, so bindViews must have run first. The checked flag
     * travels under the key IS_CHECkED, which readers must match exactly.
     */
    @Override
    public void sendResult(int actionType) {
        Bundle data = new Bundle();
        data.putBoolean("IS_CHECkED", checkBox.isChecked());
        super.sendResultWithData(actionType, data);
    }

    /**
     * Returns a fixed 1, independent of the dialogType field that selects the layout variant.
     */
    @Override
    protected int getDialogType() {
        return 1;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_information;
    }

    /**
     * Left empty because bindArguments, called from bindViews, applies all text and visibility.
     */
    @Override
    protected void populateViews() {

    }

    /**
     * For type 4, cancel reports code 8 and the addition button gets a listener. For every other
     * type, only cancel is wired (to code 1) and the addition button has no listener. If this runs
     * before bindViews, dialogType is still its initial 1.
     */
    @Override
    protected void setupListeners() {
        if (dialogType == 4) {
            cancelButton.setOnClickListener(this::onDismissClicked);
            additionButton.setOnClickListener(this::onAdditionClicked);
        } else {
            cancelButton.setOnClickListener(this::onCancelClicked);
        }
        confirmButton.setOnClickListener(this::onConfirmClicked);
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    /**
     * bindArguments comes last because it sets visibility and text on every field assigned above.
     */
    @Override
    protected void bindViews(View v) {
        titleText = v.findViewById(R.id.info_dialog_title);
        messageText = v.findViewById(R.id.info_dialog_message);
        secondMessageText = v.findViewById(R.id.info_dialog_message_2);
        dividerView = v.findViewById(R.id.info_dialog_message_divider);
        confirmButton = v.findViewById(R.id.info_dialog_ok);
        cancelButton = v.findViewById(R.id.info_dialog_cancel);
        closeButton = v.findViewById(R.id.info_dialog_close);
        additionButton = v.findViewById(R.id.info_dialog_addition);
        checkBox = v.findViewById(R.id.check_box);
        checkBoxText = v.findViewById(R.id.check_box_text);

        bindArguments();
    }

}
