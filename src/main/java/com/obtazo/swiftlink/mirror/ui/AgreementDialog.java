/*
 * Shows a dimmed, full-width dialog that cannot be dismissed by back or outside taps, with
 * agreement text from a string resource. A cancel label and an agree button report to the
 * listener. Literal "/n" markers in the text become line breaks. The first and last bracketed
 * phrases, using 《》 or else [], become clickable links that open the privacy and terms screens.
 */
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

public class AgreementDialog {
    public static void startDialog(Context context, AgreementDialogClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dialog);
        AlertDialog dialog = builder.create();
        // The custom layout is put into the dialog's window after show(); all view lookups below
        // depend on that layout being in place.
        dialog.show();
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.dialog_intimate);
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Assigning flags replaces every existing window flag with just FLAG_DIM_BEHIND, which
            // pairs with dimAmount to darken the screen behind the dialog by 35%.
            params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.dimAmount = 0.35f;
            window.setAttributes(params);
            TextView tv_agreement = (TextView) window.findViewById(R.id.tv_1);
            TextView tv_cancel = (TextView) window.findViewById(R.id.tv_cancel);
            Button bt_agree = (Button) window.findViewById(R.id.bt_agree);
            // The cancel label only notifies the listener; it does not close the dialog, so the
            // listener decides what happens next.
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDialogCancelClick();
                }
            });
            bt_agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is closed before the listener runs, so the callback sees it
                    // already gone.
                    dialog.cancel();
                    listener.onDialogAgreeClick();
                }
            });
            String useStr = context.getString(R.string.agreement_str);
            // Splits on the two characters slash and n, not on a newline; each piece then gets a
            // real newline appended, so "A/nB" becomes "A\nB\n", including a trailing break.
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
            SpannableStringBuilder spannableAgreement = new SpannableStringBuilder();
            spannableAgreement.append(agreement);
            // The first 《 and 》 mark the privacy link; [ and ] are searched only when no 《 exists
            // at all. The span end is the closing index plus one so the bracket itself is
            // clickable, e.g. 《 at 4 and 》 at 12 give span 4 to 13.
            int privacyStart = agreement.indexOf("《");
            int privacyEnd = agreement.indexOf("》");
            if (privacyStart == -1) {
                privacyStart = agreement.indexOf("[");
                privacyEnd = agreement.indexOf("]");
            }
            if (privacyStart != -1) {
                spannableAgreement.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        context.startActivity(new Intent(context, PrivacyActivity.class));
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        // Keeps the link colour set by the superclass but drops the underline.
                        ds.setUnderlineText(false);
                    }
                }, privacyStart, privacyEnd + 1, 0);
            }
            // lastIndexOf takes the last bracket pair for the terms link, so with two pairs the
            // first opens privacy and the second opens terms.
            int termsStart = agreement.lastIndexOf("《");
            int termsEnd = agreement.lastIndexOf("》");
            if (termsStart == -1) {
                termsStart = agreement.lastIndexOf("[");
                termsEnd = agreement.lastIndexOf("]");
            }
            if (termsStart != -1) {
                spannableAgreement.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        context.startActivity(new Intent(context, TermsActivity.class));
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }
                }, termsStart, termsEnd + 1, 0);
            }
            // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
            tv_agreement.setMovementMethod(LinkMovementMethod.getInstance());
            // Replaces the plain text set earlier with the spannable version that carries the
            // links.
            tv_agreement.setText(spannableAgreement, TextView.BufferType.SPANNABLE);
        }
    }


    /**
     * Callbacks for the two dialog actions; agree fires after the dialog is closed, cancel while
     * it stays open.
     */
    public interface AgreementDialogClickListener {
        void onDialogAgreeClick();

        void onDialogCancelClick();
    }
}
