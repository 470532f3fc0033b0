/*
 * Shows a centered dialog announcing the coins just earned, with a button offering to double them.
 * When further watching is allowed, pressing the button plays a rewarded video through the
 * RewardPlatformManager singleton if one is ready and reports to the earn listener whether it
 * played. When watching is not allowed, it shows a toast instead. Either way the dialog then
 * closes, and back key or outside taps also dismiss it.
 */
package com.obtazo.reward.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.obtazo.reward.R;
import com.obtazo.reward.RewardPlatformManager;
import com.obtazo.reward.viewcontrols.RewardAccountView;

public class RewardDialog extends Dialog {
    private LayoutInflater mInflater;
    private Context mContext;
    private View mView;

    private Button mBtnDoubleCoin;
    private TextView mTxtCongratulation;

    private int mCoins;
    private boolean mCanWatchNext;

    private DialogListener mListener;

    private RewardAccountView.OnEarnClickListener mOnEarnClickListener;

    /**
     * canWatchNext is fixed for the dialog's lifetime and decides what the button does; listener
     * may be null.
     */
    public RewardDialog(@NonNull Context context, int coins, boolean canWatchNext, RewardAccountView.OnEarnClickListener listener) {
        super(context, R.style.DialogStyle);

        mCoins = coins;
        mContext = context;
        mCanWatchNext = canWatchNext;
        mOnEarnClickListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInflater = (LayoutInflater)mContext.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        mView = mInflater.inflate(R.layout.dialog_reward, null);
        setContentView(mView);
        setCancelable(true); //按返回键关闭dialog
        setCanceledOnTouchOutside(true); //点击外部关闭dialog

        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.CENTER);

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);

        mTxtCongratulation = mView.findViewById(R.id.txtCongratulation);
        mBtnDoubleCoin = mView.findViewById(R.id.btnDoubleCoin);

        // Fills the [count] placeholder; e.g. 30 coins turns every [count] into 30.
        mTxtCongratulation.setText(mContext.getResources().getString(R.string.congratulation_on_get).replace("[count]", mCoins + ""));
        mBtnDoubleCoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // showed stays false when no video is ready, so the listener still hears about the
                // press and can react to the missing video.
                if (mCanWatchNext) {
                    boolean showed = false;
                    if (RewardPlatformManager.getInstance().isContentReady()) {
                        // The dialog's context must be an Activity here, or this cast throws.
                        RewardPlatformManager.getInstance().showRewardedVideo((Activity) mContext);
                        showed = true;
                    }
                    if (mOnEarnClickListener != null) {
                        mOnEarnClickListener.onClick(showed);
                    }
                }
                else {
                    Toast.makeText(mContext, R.string.opportunity_everyday, Toast.LENGTH_SHORT).show();
                }
                // Runs on every branch, so the dialog never stays open after the button is
                // pressed.
                dismiss();
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void setDialogListener(DialogListener listener) {
        mListener = listener;
    }

    public interface DialogListener{
        void OnDismissListener(boolean reward);
    }
}
