/*
 * Shows a rate-the-app bottom popup with like, unlike and close buttons over a caller's window.
 * getInstance keeps one shared instance but swaps in each caller's context and window. Every
 * showBottomPopupWindow call inflates a new view and a new PopupWindow, so nothing from an earlier
 * popup is reused. The window is faded to 0.8 alpha while the popup shows. Each button's path ends
 * in popupWindow.dismiss, which runs the dismiss listener that sets the alpha back to 1.
 */
package com.obtazo.swiftlink.mirror.ui;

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

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.analytics.NeroAnalyticsManager;
import com.obtazo.uicommon.feedback.CreateTicketActivity;

public class RateMeDialog {
    private static RateMeDialog mInstance;

    private Context mContext;
    private Window mWindow;

    /**
     * Later calls replace the context and the window, so the caller's window is the one dimmed.
     */
    public static RateMeDialog getInstance(Context context, Window window) {
        if (mInstance == null) {
            mInstance = new RateMeDialog(context, window);
        } else {
            mInstance.mContext = context;
            mInstance.mWindow = window;
        }
        return mInstance;
    }

    private RateMeDialog(Context context, Window window) {
        mContext = context;
        mWindow = window;
    }

    public void showBottomPopupWindow() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.popup_dialog_rate, null);
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setAnimationStyle(R.style.bottomPopupWindow_anim_style);
        // The popup is shown before its dismiss listener is attached, but both happen in this one
        // call, so the listener is in place before any button can be tapped.
        popupWindow.showAtLocation(mWindow.getDecorView(), Gravity.BOTTOM, 0, 0);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                darkenBackground(1f);
            }
        });
        darkenBackground(0.8f);

        ImageView likeButton = view.findViewById(R.id.popup_dialog_rate_like);
        likeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    NeroAnalyticsManager.getInstance().sendRateMeEvent(true);
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName()));
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(marketIntent);
                } catch (Exception e){
                    Log.e("MineFragment : ", e.toString());
                }
                popupWindow.dismiss();
            }
        });


        ImageView unlikeButton = view.findViewById(R.id.popup_dialog_rate_unlike);
        unlikeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order is fixed: the ticket screen starts first, then the popup closes, then
                // sendRateMeEvent(false) runs.
                mContext.startActivity(new Intent(mContext, CreateTicketActivity.class));
                popupWindow.dismiss();
                NeroAnalyticsManager.getInstance().sendRateMeEvent(false);
            }
        });

        ImageView closeButton = view.findViewById(R.id.popup_dialog_rate_close);
        closeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without any analytics call; the dismiss listener still restores the
                // window alpha.
                popupWindow.dismiss();
            }
        });

    }


    private void darkenBackground(Float alpha) {
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.alpha = alpha;
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mWindow.setAttributes(lp);
    }
}
