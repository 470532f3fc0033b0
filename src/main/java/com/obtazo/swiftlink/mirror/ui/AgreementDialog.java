package com.obtazo.swiftlink.mirror.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.PrivacyActivity;
import com.obtazo.swiftlink.mirror.activity.TermsActivity;

/**
 * Consent dialog. Back and outside taps cannot close it, so only the two buttons end it.
 */
public class AgreementDialog {
    public static void startDialog(Context context, AgreementDialogClickListener l) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dialog);
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.setCancelable(false);
        // The window content is replaced only after show(), which installs the dialog's own layout
        // first.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.dialog_intimate);
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.dimAmount = 0.35f;
            window.setAttributes(params);
            TextView tv_agreement = (TextView) window.findViewById(R.id.tv_1);
            TextView tv_cancel = (TextView) window.findViewById(R.id.tv_cancel);
            Button bt_agree = (Button) window.findViewById(R.id.bt_agree);
            // Cancel does not close the dialog itself; the listener decides.
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    l.onDialogCancelClick();
                }
            });
            bt_agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Agree closes the dialog before notifying the listener.
                    dialog.cancel();
                    l.onDialogAgreeClick();
                }
            });
            String useStr = context.getString(R.string.agreement_str);
            // The resource marks line breaks with the literal "/n". Each piece gets a real
            // newline, including the last one.
            String[] array = useStr.split("/n");
            String agreement = "";
            for (String s : array) {
                if (agreement.equals("")) {
                    agreement = s + "\n";
                } else {
                    agreement += s + "\n";
                }
            }
            tv_agreement.setText(agreement);
            SpannableStringBuilder builder2 = new SpannableStringBuilder();
            builder2.append(agreement);
            // The first bracketed name opens the privacy page. Book-title brackets are tried
            // first, then square brackets.
            int privacyStart = agreement.indexOf("《");
            int privacyEnd = agreement.indexOf("》");
            if (privacyStart == -1) {
                privacyStart = agreement.indexOf("[");
                privacyEnd = agreement.indexOf("]");
            }
            if (privacyStart != -1) {
                builder2.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(context, PrivacyActivity.class);
                        context.startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }
                }, privacyStart, privacyEnd + 1, 0);
            }
            // The last bracketed name opens the terms page. With only one bracketed name, both
            // links cover the same text.
            int touristsStart = agreement.lastIndexOf("《");
            int touristsEnd = agreement.lastIndexOf("》");
            if (touristsStart == -1) {
                touristsStart = agreement.lastIndexOf("[");
                touristsEnd = agreement.lastIndexOf("]");
            }
            if (touristsStart != -1) {
                builder2.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(context, TermsActivity.class);
                        context.startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }
                }, touristsStart, touristsEnd + 1, 0);
            }
            // Spans only react to taps when LinkMovementMethod is set.
            tv_agreement.setMovementMethod(LinkMovementMethod.getInstance());
            tv_agreement.setText(builder2, TextView.BufferType.SPANNABLE);
        }
    }


    public interface AgreementDialogClickListener {
        void onDialogAgreeClick();

        void onDialogCancelClick();
    }
}
