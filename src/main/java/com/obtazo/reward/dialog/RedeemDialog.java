/*
 * Shows a centered result dialog for a coin redemption: a smile or cry image plus text from a
 * string resource whose [coins] and [time] placeholders are filled from the constructor arguments.
 * Which variant appears depends on the flag set through setRedeemed, which defaults to false. Only
 * the back key or the close button dismisses it.
 */
package com.obtazo.reward.dialog;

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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obtazo.reward.R;

public class RedeemDialog extends Dialog{
    private LayoutInflater       mInflater;
    private Context              mContext;
    private View                 mView;

    private int mCoins;
    private boolean mIsRedeemed;
    private String mTimeDescription;

    private TextView            mTxtRedeemedOrNot;
    private TextView            mTxtRedeemResult;
    private ImageView           mImgHead;

    private ImageView           mBtnClose;

    /**
     * time is substituted with String.replace, which throws on a null replacement, so it must not
     * be null.
     */
    public RedeemDialog(@NonNull Context context, int coins, String time) {
        super(context, R.style.DialogStyle);

        mCoins = coins;
        mContext = context;
        mTimeDescription = time;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflating without a parent drops the root's layout params, so the window size is forced
        // to wrap content below.
        mInflater = (LayoutInflater)mContext.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        mView = mInflater.inflate(R.layout.dialog_redeem, null);

        setContentView(mView);
        setCancelable(true); //按返回键关闭dialog
        setCanceledOnTouchOutside(false); //点击外部不关闭dialog

        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.CENTER);

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);

        mTxtRedeemedOrNot = mView.findViewById(R.id.txtRedeemedOrNot);
        mTxtRedeemResult = mView.findViewById(R.id.txtRedeemResult);
        mImgHead = mView.findViewById(R.id.imgHead);
        mBtnClose = mView.findViewById(R.id.btnClose);
        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        if (mIsRedeemed) {
            mImgHead.setImageResource(R.drawable.ic_smile);
            mTxtRedeemedOrNot.setText(R.string.congratulation);
            // For example, coins 50 turns every [coins] into 50, and every [time] becomes the time
            // string passed in.
            mTxtRedeemResult.setText(mContext.getString(R.string.successfully_redeemed).replace("[coins]", mCoins + "").replace("[time]", mTimeDescription));
        } else {
            mImgHead.setImageResource(R.drawable.ic_cry);
            mTxtRedeemedOrNot.setText(R.string.redeemed_failed);
            mTxtRedeemResult.setText(mContext.getString(R.string.redeemed_failed).replace("[coins]", mCoins + "").replace("[time]", mTimeDescription));
        }
    }
    /**
     * onCreate reads this flag once, so it must be set before the dialog is first shown; later
     * calls do not change texts already displayed.
     */
    public void setRedeemed(boolean redeem) {
        mIsRedeemed = redeem;
    }
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
