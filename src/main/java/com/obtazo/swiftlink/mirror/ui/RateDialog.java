/*
 * A dialog fragment that shows the last mirror duration from MirrorController and offers three
 * choices: rate in the store, decline, or send feedback. onCreateView inflates the layout and sets
 * up a transparent, wrap-content, lightly dimmed window. onViewCreated then fills in the text and
 * wires the buttons. Each button logs its choice through Analytics.logRateAfterMirror and then
 * dismisses the dialog. Cancel by back press or outside touch is turned off once the activity is
 * created.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import analytics.Analytics;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.uicommon.feedback.CreateTicketActivity;

import org.apache.log4j.Logger;

public class RateDialog extends DialogFragment {
    private Logger logger = Logger.getLogger("RateDialog");

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Turning off back-press and outside-touch dismissal leaves the buttons as the way to
        // close the dialog.
        this.getDialog().setCancelable(false);
        this.getDialog().setCanceledOnTouchOutside(false);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Window window = this.getDialog().getWindow();
        // The layout is inflated against the window's content view only to get layout params, and
        // attachToRoot is false because the fragment attaches the returned view itself.
        View customView = inflater.inflate(R.layout.dialogfragment_rate, (ViewGroup)window.findViewById(android.R.id.content), false);
        // Removing the default window background means only the inflated layout is drawn over the
        // dimmed screen.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setDimAmount(0.35f);
        return customView;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView messageHint = (TextView) view.findViewById(R.id.hint);
        messageHint.setText(R.string.dlg_msg_after_mirror);

        TextView timeSpend = (TextView) view.findViewById(R.id.dialog_message);
        String time = getString(R.string.dlg_msg_time_spend);
        // Integer division truncates: a last duration of 150 s fills "[duration]" with "2", and
        // anything under 60 gives "0".
        time = time.replace("[duration]", String.valueOf(MirrorController.getInstance().getLastMirrorDurationSecond()/60));
        timeSpend.setText(time);

        Button rate = (Button) view.findViewById(R.id.rate_btn);
        Button notRate = (Button) view.findViewById(R.id.not_rate_btn);
        Button feedback = (Button) view.findViewById(R.id.feedback_btn);

        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // If no activity handles this market URI, startActivity throws and the catch
                    // logs it, so setRateMe(true) is skipped. Analytics still records "rate" and
                    // the dialog still closes.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    MirrorApplication.getInstance().setRateMe(true);
                } catch (Exception e) {
                    Log.e("RateDialog : ", e.toString());
                }
                Analytics.logRateAfterMirror("rate");
                RateDialog.this.dismiss();
            }
        });

        notRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logRateAfterMirror("not rate");
                RateDialog.this.dismiss();
            }
        });

        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logRateAfterMirror("feedback");
                // The feedback screen is started before dismiss, while the fragment still has its
                // host activity to supply the intent's context.
                RateDialog.this.startActivity(new Intent(RateDialog.this.getActivity(), CreateTicketActivity.class));
                RateDialog.this.dismiss();
            }
        });
    }
}
