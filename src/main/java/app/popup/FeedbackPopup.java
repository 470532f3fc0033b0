/*
 * Asks the user to rate the app through a bottom popup over the current window. show dims the
 * window to alpha 0.8 and wires three image buttons. Good logs a positive rating and opens the
 * store page for this package. Bad opens the ticket activity and logs a negative rating, and close
 * only dismisses. Each path ends in a dismiss, whose listener restores alpha 1. Nothing here
 * resets the shared instance.
 */
package app.popup;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import analytics.AnalyticsManager;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.uicommon.feedback.CreateTicketActivity;

/**
 * Later calls to getInstance replace both context and window.
 */
public class FeedbackPopup {
    private static FeedbackPopup instance;
    private Context context;
    private Window window;

    private FeedbackPopup(Context context, Window window ){
        this.context = context;
        this.window = window;

    }

    /**
     * Sets the window's alpha and adds FLAG_DIM_BEHIND; it is called with 0.8 while the popup
     * shows and with 1 on dismiss.
     */
    private void setWindowAlpha(Float alpha){
        WindowManager.LayoutParams lp = this.window.getAttributes();
        lp.alpha = alpha;
        this.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        this.window.setAttributes(lp);
    }

    public static FeedbackPopup getInstance(Context context, Window window){
        if(instance == null){
            instance = new FeedbackPopup(context, window);
        }else {
            instance.context = context;
            instance.window = window;
        }
        return instance;
    }

    public void show() {
        // Each call inflates its own view and PopupWindow, and the handlers below act on that
        // popup alone; no check is made for one already showing.
        final View contentView = LayoutInflater.from(context).inflate(R.layout.item_feedback_popup,null);
        PopupWindow popup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setTouchable(true);
        popup.setAnimationStyle(R.style.BottomPopupAnimation);
        // The popup is shown before its dismiss listener is set; the listener still covers every
        // later dismissal.
        popup.showAtLocation(window.getDecorView(), Gravity.BOTTOM, 0, 0);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });
        setWindowAlpha(0.8f);
        ImageView good = contentView.findViewById(R.id.feedback_popup_good);
        good.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AnalyticsManager.getInstance().logRateDialog(true);
                    Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // NEW_TASK lets the store activity start even when context is not an Activity.
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(goToMarket);
                } catch (Exception e) {
                    // A failure to start, such as no app handling the market scheme, is only
                    // logged, and the popup is still dismissed below.
                    Log.e("MineFragment : ", e.toString());
                }
                popup.dismiss();
            }
        });

        ImageView bad = contentView.findViewById(R.id.feedback_popup_bad);
        bad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CreateTicketActivity.class);
                context.startActivity(intent);
                popup.dismiss();
                AnalyticsManager.getInstance().logRateDialog(false);
            }
        });

        ImageView close = contentView.findViewById(R.id.feedback_popup_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
    }


}
