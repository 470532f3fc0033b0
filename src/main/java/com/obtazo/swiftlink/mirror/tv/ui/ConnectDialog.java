/*
 * Confirmation dialog that shows caller text with accept and deny buttons wired to listeners the
 * caller supplies. Every constructor calls init, which stores those values and starts a one-shot
 * 15-second timer that shows a timeout toast and dismisses the dialog. The views are bound in
 * onCreate. Showing the dialog turns remote mirroring on in MirrorApplication, and dismissing it
 * turns it off. Cancelling the dialog also stops the timer.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;

import java.util.Timer;
import java.util.TimerTask;

import app.network.ToastHelper;

public class ConnectDialog extends Dialog {
    private Timer timer;

    public ConnectDialog(@NonNull Context context, String text, View.OnClickListener acceptListener, View.OnClickListener denyListener) {
        super(context);
        init(text, acceptListener, denyListener);
    }
    private void init(String text, View.OnClickListener acceptListener, View.OnClickListener denyListener) {
        this.text = text;
        this.acceptListener = acceptListener;
        this.denyListener = denyListener;
        // A fresh Timer per dialog; its task runs on the timer's own background thread.
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                ToastHelper.getInstance().showToast(R.string.accept_time_out);
                dismiss();
            }
        };
        // 15 * 1000 = 15000 ms; the task runs once.
        timer.schedule(timerTask, 15 * 1000);
    }
    @Override
    public void cancel() {
        super.cancel();
        // Stopping the timer stops the timeout toast and the second dismiss from firing after the
        // dialog was cancelled.
        timer.cancel();
    }
    protected ConnectDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener, String text, View.OnClickListener acceptListener, View.OnClickListener denyListener) {
        super(context, cancelable, cancelListener);
        init(text, acceptListener, denyListener);
    }
    public ConnectDialog(@NonNull Context context, @StyleRes int themeResId, String text, View.OnClickListener acceptListener, View.OnClickListener denyListener) {
        super(context, themeResId);
        init(text, acceptListener, denyListener);
    }
    /**
     * Assigned by init during construction and read later in onCreate, so they are set before the
     * views are bound.
     */
    private String text;
    private View.OnClickListener acceptListener;
    private View.OnClickListener denyListener;

    private TextView mTextView;
    private Button mAccept;
    private Button mDeny;

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.connect_alert_dialog);
        mTextView = findViewById(R.id.title_dialog);
        mAccept = findViewById(R.id.accept);
        mDeny = findViewById(R.id.deny);
        mTextView.setText(text);
        mAccept.setOnClickListener(acceptListener);
        mDeny.setOnClickListener(denyListener);
        // Initial key focus lands on the accept button.
        mAccept.requestFocus();
        // Registered in onCreate, which runs before the first show, so the first show already
        // toggles remote mirroring.
        setOnShowListener(dialog -> MirrorApplication.getInstance().setRemoteMirrorEnabled(true));
        setOnDismissListener(dialog -> MirrorApplication.getInstance().setRemoteMirrorEnabled(false));
    }

}
