/*
 * Shows a bottom popup over the given window, dims the window to alpha 0.8 and starts a 3-second
 * countdown whose finish dismisses it. The PopupWindow is created on the first show and reused by
 * later shows while this instance lives. A show while it is visible does nothing. Its dismiss
 * listener puts the window alpha back to 1 before the shared field is released.
 */
package app.popup;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.obtazo.swiftlink.mirror.R;

/**
 * Shared bottom popup that closes itself after 3 s. Each getInstance call replaces the context
 * and the window. The content view is inflated once per instance, from the first context;
 * a dismiss drops the instance.
 */
public class AutoDismissPopup {
    private static AutoDismissPopup instance;
    private Context context;
    private PopupWindow popup;
    private Window window;

    private View contentView = null;

    /**
     * Started only by showPopup, after popup has been assigned, so onFinish always has a popup to
     * dismiss; the 500 ms ticks do nothing.
     */
    private CountDownTimer timer =   new CountDownTimer(3000, 500) {
        //每过500ms会回调一次
        @Override
        public void onTick(long millisUntilFinished) {
        }
        @Override
        public void onFinish() {
            //倒计时结束
           popup.dismiss();
        }
    };


    private AutoDismissPopup(Context context, Window window ){
        this.context = context;
        this.window = window;
        // Field initialisers run before this body, so contentView is still null here and the view
        // is always inflated from the constructor's context.
        if(contentView == null){
            this.inflateView();
        }
    }

    private void setWindowAlpha(Float alpha){
        WindowManager.LayoutParams lp = this.window.getAttributes();
        lp.alpha = alpha;
        this.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        this.window.setAttributes(lp);
    }

    public static AutoDismissPopup getInstance(Context context, Window window){
        if(instance == null){
            instance = new AutoDismissPopup(context, window);
        }else {
            instance.context = context;
            instance.window = window;
        }
        return instance;
    }

    private void showPopup() {
        popup.showAtLocation(window.getDecorView(), Gravity.BOTTOM, 0, 0);
        timer.start();
        this.setWindowAlpha(0.8f);
    }

    public void show() {

        if (popup == null) {
            popup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);
            popup.setOutsideTouchable(true);
            popup.setTouchable(true);
            popup.setAnimationStyle(R.style.BottomPopupAnimation);
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setWindowAlpha(1f);
                    // Only clears the shared field while it still points at this object, so an
                    // instance created later is kept.
                    if (instance == AutoDismissPopup.this) {
                        instance = null;
                    }
                }
            });
            showPopup();
        } else {
            // Returning here keeps a visible popup from being shown twice or having its timer
            // restarted.
            if (popup.isShowing()) {
                return;
            }

            showPopup();
        }
    }

    private void inflateView(){
        contentView = LayoutInflater.from(context).inflate(R.layout.remains_view,null);

    }
}
