/*
 * A plain Dialog showing a message, an icon, a close button and an optional action button. The
 * static factories fill the fields and then call show(). onCreate reads those fields when it binds
 * the views, so they have to be set before the first show. showReminderIfEligible adds app-level
 * conditions and records that the reminder was shown.
 */
package com.obtazo.swiftlink.mirror.ui.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.service.NeroServiceManager;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;

public class ReminderDialog extends Dialog{
    private int messageResId;
    private String message;
    private int iconResId;

    private TextView messageView;
    private ImageButton closeButton;
    private View.OnClickListener actionListener;
    private Button actionButton;
    private ImageView iconView;

    public ReminderDialog(Context context) {
        super(context);
    }

    public static void showReminder(Context context, String message, int iconResId, View.OnClickListener listener){
        ReminderDialog dialog = new ReminderDialog(context);

        dialog.message = message;
        dialog.iconResId = iconResId;

        if (listener != null) {
            // The wrapper runs the caller's listener and then dismisses the dialog. With no
            // listener, the action button gets no click handler at all.
            dialog.setActionListener((v)->{listener.onClick(v);dialog.dismiss();});
        }

        dialog.show();
    }

    public static void showReminderIfEligible(Context context, String message, int iconResId, int stage, View.OnClickListener listener) {
        // Shows only when the dialog show count is above 5, the stage is 1, the survey flag is not
        // yet set and checkInfo passes. A count of exactly 5 returns early. After showing, it sets
        // the survey flag, so later calls return while that flag stays set.
        if (MirrorApplication.getInstance().getDialogShowTimes() <= 5 ||
            stage != 1 ||
            MirrorApplication.getInstance().isSurveyDialogShowed() ||
            !NeroServiceManager.getInstance().checkInfo(NeroServiceManager.AFTER_MIRROR_DIALOG_SHOW)) {
            return;
        }

        showReminder(context, message, iconResId, listener);
        MirrorApplication.getInstance().setSurveyDialogShowed();
    }

    public void setActionListener(View.OnClickListener listener) {
        this.actionListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.common_bg_radius));

        setContentView(R.layout.reminder_dialog);

        bindViews();
        bindListeners();
    }

    private void bindViews() {
        closeButton = findViewById(R.id.close_btn);
        actionButton = findViewById(R.id.feedback_btn);
        messageView = findViewById(R.id.message_txt);
        iconView = findViewById(R.id.reminder_icon);

        // A non-empty message string wins; otherwise messageResId is used if it is non-zero. In
        // any other case the view keeps its layout text.
        if (message != null && !message.isEmpty()) {
            messageView.setText(message);
        } else if (messageResId != 0) {
            messageView.setText(messageResId);
        }
        iconView.setBackgroundResource(iconResId);
    }

    private void bindListeners() {
        closeButton.setOnClickListener(this::onCloseClicked);

        if (actionListener != null) {
            actionButton.setOnClickListener(actionListener);
        }
    }

    private void onCloseClicked(View view) {
        dismiss();
    }
}
