/*
 * Shows a short-lived popup with a message, rotated by a given angle and centered over an anchor
 * view, that closes itself about a second later. Callers set the text and angle with
 * setInformation first, because showAsDropCenter rebuilds the content from those fields on every
 * call and then starts the dismiss timer.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.obtazo.swiftlink.mirror.tv.R;

public class RoundedRectanglePopWindow extends PopupWindow {
    private String information;
    private int angle;
    private Activity mContext;
    /**
     * Runs 1000 ms and acts only on finish, so the popup is dismissed about one second after each
     * show.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(1000, 500) {
        public void onTick (long millisUntilFinished) {

        }

        public void onFinish () {
            dismiss();
        }
    };

    public RoundedRectanglePopWindow (Activity context) {
        super(context);
        mContext = context;
    }

    private void initView () {
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = LayoutInflater.from(mContext).inflate(R.layout.rounded_layout, null, false);
        TextView tvInformation = view.findViewById(R.id.tv_information);
        ConstraintLayout conSuccess = view.findViewById(R.id.converstion_rec);
        tvInformation.setText(information);


        // Equal start and end angles make this a fixed rotation about the view's center, held by
        // fillAfter.
        RotateAnimation rotateAnimation = new RotateAnimation(angle, angle,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);//参数：fromDegrees代表起始角度，toDegrees代表结束。pivotXType:0代表绝对位置，1代表相对自己控件位置
        rotateAnimation.setDuration(10);//设置动画执行时间
        rotateAnimation.setFillAfter(true);//参数：boolean fillAfter，true代表动画播放完更新保持结束状态，否则恢复起始状态
        conSuccess.startAnimation(rotateAnimation);
        this.setContentView(view);
    }

    public void setInformation (String info, int angle) {
        this.information = info;
        this.angle = angle;
    }

    public void showAsDropCenter (View parent) {
        initView();
        int xOffset = 0;
        int yOffset = 0;
        // Zero specs are UNSPECIFIED, giving the content's natural size; the anchor must already
        // be measured.
        getContentView().measure(0, 0);
        // showAsDropDown places content below the anchor's bottom-left, so shifting up by half of
        // both heights and right by half the width difference centers it: anchor 200x100 and
        // content 80x40 give x 60, y -70.
        yOffset -= parent.getMeasuredHeight() / 2;
        yOffset -= getContentView().getMeasuredHeight() / 2;
        xOffset += parent.getMeasuredWidth() / 2;
        xOffset -= getContentView().getMeasuredWidth() / 2;

        showAsDropDown(parent, xOffset, yOffset);
        countDownTimer.start();
    }
}
