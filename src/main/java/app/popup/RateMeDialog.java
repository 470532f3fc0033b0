/*
 * Shows a one-time rating prompt as a popup along the bottom of the current activity, and dims a
 * supplied window while the prompt is open. Callers get the shared instance from getInstance,
 * which rebinds it to their activity and window. They may then set a dismiss listener and call
 * show. show builds a new popup on every call, then posts a runnable to its content view; that
 * runnable dims the window, wires the buttons and sets the app-wide rate-me flag. Every way of
 * closing the popup goes through one dismiss listener, which restores full opacity before it calls
 * the caller's listener.
 */
package app.popup;

import analytics.AnalyticsManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;


import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.uicommon.feedback.CreateTicketActivity;

import org.apache.log4j.Logger;

public class RateMeDialog {

    /**
     * Process-wide single instance, created lazily by getInstance and kept for the life of the
     * process.
     */
    private static RateMeDialog sInstance;
    private Activity activity;
    private Window window;
    /**
     * Optional caller listener, called after the window alpha is restored; it stays null until
     * setOnDismissListener is called.
     */
    private PopupWindow.OnDismissListener dismissListener = null;
    private Logger logger = Logger.getLogger(RateMeDialog.class.getSimpleName());

    private RateMeDialog(Activity activity, Window window) {
        this.activity = activity;
        this.window = window;
    }

    /**
     * The activity and window are replaced on every call, so dimming applies to the caller's
     * window.
     */
    public static RateMeDialog getInstance(Activity activity, Window window) {
        if (null == sInstance) {
            sInstance = new RateMeDialog(activity, window);
        }
        sInstance.activity = activity;
        sInstance.window = window;
        return sInstance;
    }

    /**
     * The prompt is offered only when the application reports neither a Spanish setting nor an
     * earlier rating prompt; the second flag is set by show.
     */
    public static boolean shouldShowRateMe() {
        return !MirrorApplication.getInstance().isSpanish() && !MirrorApplication.getInstance().isRateMe();
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        dismissListener = listener;
    }

    public void show() {
        // Nothing is shown when the stored activity is finishing, destroyed or no longer the
        // application's current activity, so an instance rebound to a stale activity stays silent.
        if (activity.isFinishing() || activity.isDestroyed() || MirrorApplication.getInstance().getCurrentActivity() != activity) {
            return;
        }

        View v = LayoutInflater.from(activity).inflate(R.layout.rate_me_pop_up, null);
        PopupWindow mPopupWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Focusable plus outside-touchable means a tap outside the popup or the back key dismisses
        // it, and both paths run the dismiss listener below.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setAnimationStyle(R.style.Animation);
        // The popup is anchored to the activity's decor view at the bottom edge, spanning the full
        // width with content height.
        mPopupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        View contentView = mPopupWindow.getContentView();
        // The dismiss handler, the dimming and the button wiring run only after the content view
        // has processed its queued message, that is, once the popup is attached.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                // Restoring alpha to 1 here undoes the dim from setWindowAlpha(0.8f) on every kind
                // of close, whether by a button, the back key or an outside tap.
                mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        setWindowAlpha(1f);
                        if (dismissListener != null)
                            dismissListener.onDismiss();
                    }
                });

                // Lowers the supplied window to 80% opacity behind the popup.
                setWindowAlpha(0.8f);
                ImageView noButton = v.findViewById(R.id.vp_rate_me_no);
                // The vp_rate_me_no button logs logRateDialog(true) and then opens the app's store
                // listing.
                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            AnalyticsManager.getInstance().logRateDialog(true);
                            // When the device brand equals the literal shown, it uses that
                            // vendor's store detail action with the package name as an extra;
                            // otherwise it uses the generic market URI.
                            if (Build.BRAND.equals("HUAWEI")) {
                                Intent intent = new Intent("com.huawei.appmarket.intent.action.AppDetail");
                                intent.setPackage("com.huawei.appmarket");
                                intent.putExtra("APP_PACKAGENAME", activity.getPackageName());
                                activity.startActivity(intent);
                            } else {
                                Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intent);
                            }
                        } catch (Exception e) {
                            Log.e("MineFragment : ", e.toString());
                        }
                        mPopupWindow.dismiss();
                    }
                });

                // The vp_rate_me_later button only closes the popup and leaves the analytics
                // untouched.
                ImageView btnBack = v.findViewById(R.id.vp_rate_me_later);
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPopupWindow.dismiss();
                    }
                });

                ImageView yesButton = v.findViewById(R.id.vp_rate_me_yes);
                // The vp_rate_me_yes button opens the feedback ticket screen, closes the popup and
                // logs logRateDialog(false).
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, CreateTicketActivity.class);
                        activity.startActivity(intent);
                        mPopupWindow.dismiss();
                        AnalyticsManager.getInstance().logRateDialog(false);
                    }
                });

                // From here on shouldShowRateMe returns false, because the flag is set as soon as
                // the popup's content has been laid out, whether or not the user presses a button.
                MirrorApplication.getInstance().setRateMe(true);
            }
        });
    }

    /**
     * Changes the alpha of the stored window, which may differ from the activity's own window, and
     * adds FLAG_DIM_BEHIND so the system dims content behind it.
     */
    private void setWindowAlpha(Float alpha) {
        final WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = alpha;
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setAttributes(lp);
    }
}
