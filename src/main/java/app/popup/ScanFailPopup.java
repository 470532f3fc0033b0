/*
 * Reports a failed scan in a bottom popup whose text opens ScanFailActivity. The content view,
 * with its text coloured white, is inflated once per instance in the constructor. Each show that
 * finds no visible popup builds a new PopupWindow around that view, anchors it to the bottom of
 * the window and starts a 3-second timer. show does not change the window alpha; the dismiss
 * listener sets it to 1.
 */
package app.popup;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.ScanFailActivity;

/**
 * Shared popup. When the timer finishes, every reference, including instance, is cleared, so the
 * next getInstance builds a new one. Until then getInstance replaces activity and window.
 */
public class ScanFailPopup {
    private static ScanFailPopup instance;
    private Activity activity;
    private Window window;

    private PopupWindow popup;
    private View contentView = null;

    /**
     * The 500 ms ticks do nothing; onFinish is the only place the shared state is torn down, and
     * show also calls it directly when showing fails.
     */
    private CountDownTimer timer =   new CountDownTimer(3000, 500) {
        //每过500ms会回调一次
        @Override
        public void onTick(long l) {
        }
        @Override
        public void onFinish() {
            //倒计时结束
            if(popup != null){
                popup.dismiss();
            }

            popup = null;
            contentView = null;
            activity = null;
            instance = null;
            window = null;


        }
    };


    private ScanFailPopup(Activity activity, Window window ){
        this.activity = activity;
        this.window = window;
        this.setupView();

    }

    private void setWindowAlpha(Float alpha){
        WindowManager.LayoutParams lp = this.window.getAttributes();
        lp.alpha = alpha;
        this.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        this.window.setAttributes(lp);
    }

    public static ScanFailPopup getInstance(Activity activity, Window window){
        if(instance == null){
            instance = new ScanFailPopup(activity, window);
        }else {
            // The click handlers read the activity field when tapped, so they use the activity
            // given last, while the content view stays inflated from the first one.
            instance.activity = activity;
            instance.window = window;
        }
        return instance;
    }
    private void setupView(){
        // Inflated with no parent; the PopupWindow supplies full width and wrapped height.
        contentView = LayoutInflater.from(activity).inflate(R.layout.items_scan_fail_popup,null);
        TextView tv = contentView.findViewById(R.id.scan_fail_popup_info);
        String text = activity.getString(R.string.popup_click_here_to_acquire);
        SpannableString styledText = new SpannableString(text);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(activity.getColor(R.color.white));
        styledText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(activity, ScanFailActivity.class);
                activity.startActivity(intent);
                popup.dismiss();
            }
        }, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledText.setSpan(colorSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(styledText);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result handler finishes the activity it receives once a result arrives.
                Intent intent = ScanFailActivity.createIntent(activity, new ScanFailActivity.ActivityResultHandler() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data, Activity context) {
                        context.finish();
                    }
                }, true);
                activity.startActivity(intent);
                // Dismissing does not stop the timer; its finish still tears down the shared
                // state.
                popup.dismiss();
            }
        });

    }
    private void showPopup() {
        popup.showAtLocation(window.getDecorView(), Gravity.BOTTOM, 0, 0);
        timer.start();
    }

    public void show() {

        // A visible popup is left alone; otherwise a new PopupWindow wraps the same content view,
        // which the previous popup no longer shows.
        if (popup != null && popup.isShowing()) {
            return;
        }
        popup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setTouchable(true);
        popup.setAnimationStyle(R.style.BottomPopupAnimation);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });
        // An error from showAtLocation, for example with a finished activity, is printed. The
        // timer then never starts, so the references are cleared here.
        try{
            showPopup();
        }catch (Exception e ) {
            e.printStackTrace();
            // Called as a plain method, since the timer itself never started.
            timer.onFinish();
        }


    }

}
