/*
 * Shows a modal privacy consent dialog and reports the user's choice through PrivacyListener. The
 * message comes from a string resource whose "/n" markers become line breaks. The first bracketed
 * title in it becomes a link to PrivacyActivity and the last one a link to TermsActivity. Confirm
 * closes the dialog and calls onConfirm, while cancel only calls onCancel and leaves the dialog
 * open.
 */
package app.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.PrivacyActivity;
import com.obtazo.swiftlink.mirror.activity.TermsActivity;

public class PrivacyDialog {
    public interface PrivacyListener{
        public void onCancel();
        public void onConfirm();
    }

    public static void show(final Context context, final PrivacyListener listener) {
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.Translucent_NoTitle).create();
        dialog.show();
        // Not cancelable, so back and outside touches leave it open; only the confirm button
        // closes it here.
        dialog.setCancelable(false);



        final Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.fragment_privacy);
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = window.getAttributes();

            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Assigns rather than adds, so FLAG_DIM_BEHIND replaces every flag the window had.
            lp.flags =  WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            lp.dimAmount = 0.35f;
            window.setAttributes(lp);

            TextView textView = window.findViewById(R.id.statement_conent_text_view);
            TextView textView_cancel = window.findViewById(R.id.btn_statement_cancel);
            Button btn = window.findViewById(R.id.btn_statement_confirm);

            textView_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCancel();
                }
            });

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is closed before onConfirm runs.
                    dialog.cancel();
                    listener.onConfirm();
                }
            });

            // Splits on the two-character text "/n", not on a newline, and ends every part with a
            // newline; for example, A/nB becomes A, newline, B, newline.
            String[] messageStr = context.getString(R.string.string_privacy).split("/n");
            String tipsMessage = "";
            for (String message : messageStr){
                if (tipsMessage.equals("")) {
                    tipsMessage = message + "\n";
                } else {
                    tipsMessage = tipsMessage + message + "\n";
                }
            }
            // Plain text first; it is replaced below by the spanned builder.
            textView.setText(tipsMessage);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(tipsMessage);
            // Full-width 《 》 brackets are tried first, and [ ] only when no 《 is present; in "see
            // 《P》 and 《T》" the first pair is found here and the last pair below.
            int from = tipsMessage.indexOf("《");
            int to = tipsMessage.indexOf("》");
            if (from == -1) {
                from = tipsMessage.indexOf("[");
                to = tipsMessage.indexOf("]");
            }
            if (from != -1) {
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        Intent intent = new Intent(context, PrivacyActivity.class);
                        context.startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        // Keeps the link colour from the default draw state but removes the
                        // underline.
                        ds.setUnderlineText(false);
                    }
                };
                // The end is to + 1 so the closing bracket is inside the link.
                builder.setSpan(clickableSpan, from, to + 1, 0);
            }
            // lastIndexOf finds the final pair; with only one pair, both spans cover the same
            // text.
            from = tipsMessage.lastIndexOf("《");
            to = tipsMessage.lastIndexOf("》");

            if (from == -1) {
                from = tipsMessage.lastIndexOf("[");
                to = tipsMessage.lastIndexOf("]");
            }
            if (from != -1) {
                ClickableSpan clickableSpan2 = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        Intent intent = new Intent(context, TermsActivity.class);
                        context.startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }
                };
                builder.setSpan(clickableSpan2, from, to + 1, 0);
            }

            // ClickableSpan taps are delivered only through LinkMovementMethod, so it is set
            // before the spanned text.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(builder, TextView.BufferType.SPANNABLE);
        }
    }


}
