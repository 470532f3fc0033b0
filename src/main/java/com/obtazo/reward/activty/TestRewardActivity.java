/*
 * Provides a manual test screen for the reward platform. onCreate gets the platform from
 * RewardPlatformManager, connects it with the application context, turns on the SDK's debug
 * logging and registers for connection, video-load and currency callbacks, which onDestroy removes
 * again. The buttons show a rewarded video, ask for the balance or award the typed amount, and
 * each callback writes its state or the resulting total into a label, using green and red text for
 * loaded or connected states. onStart and onStop pass the activity lifecycle to Tapjoy.
 */
package com.obtazo.reward.activty;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obtazo.reward.OnConnectionListener;
import com.obtazo.reward.OnCurrencyResponseListener;
import com.obtazo.reward.OnLoadOfferwallListener;
import com.obtazo.reward.OnLoadRewardVideoListener;
import com.obtazo.reward.R;
import com.obtazo.reward.RewardPlatform;
import com.obtazo.reward.RewardPlatformManager;
import com.obtazo.reward.dialog.RewardDialog;
import com.obtazo.reward.entity.RewardItem;
import com.tapjoy.Tapjoy;

public class TestRewardActivity extends AppCompatActivity implements OnConnectionListener, OnLoadOfferwallListener, OnLoadRewardVideoListener, OnCurrencyResponseListener {
    /**
     * Taken from the manager singleton, so the listeners registered here join those of any other
     * screen using the same platform.
     */
    private RewardPlatform mRewardPlatform;
    private TextView txtConnectStatus;
    private TextView txtOfferwall;
    private TextView txtRewardVideo;

    private TextView txtCurrencyHint;
    private EditText editTxtCurrency;
    private Button btnGet;
    private Button btnSpend;
    private Button btnAward;

    private TextView btnOfferwall;
    private TextView btnRewardVideo;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adv);

        setTitle("Tapjoy");
        txtConnectStatus = (TextView)findViewById(R.id.txtConnectStatus);
        txtOfferwall = (TextView)findViewById(R.id.txtOfferwall);
        txtRewardVideo = (TextView)findViewById(R.id.txtRewardVideo);

        txtCurrencyHint = (TextView)findViewById(R.id.txtCurrencyHint);
        editTxtCurrency = (EditText)findViewById(R.id.editTxtCurrency);
        btnGet = (Button)findViewById(R.id.btnGet);
        btnSpend = (Button)findViewById(R.id.btnSpend);
        btnAward = (Button)findViewById(R.id.btnAward);

        btnOfferwall = (TextView)findViewById(R.id.btnOfferwall);
        btnRewardVideo = (TextView)findViewById(R.id.btnRewardVideo);

        mRewardPlatform = RewardPlatformManager.getInstance().getRewardPlatform();
        // Connects with the application context, which outlives this activity.
        mRewardPlatform.connect(getApplicationContext());

        btnOfferwall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        btnRewardVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is requested from the platform; the outcome is reported back through
                // the registered callbacks.
                mRewardPlatform.showRewardedVideo(TestRewardActivity.this);
            }
        });

        btnGet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRewardPlatform.getCurrency();
                // The balance request is asynchronous; the dialog shows a fixed 5 coins with no
                // earn listener, whatever the balance turns out to be.
                new RewardDialog(TestRewardActivity.this,5,false,null).show();
            }
        });

        btnSpend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTxtCurrency.getText().toString();
            }
        });

        btnAward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text that is not a decimal integer, e.g. an empty field, awards nothing. The
                // value is passed on unchanged, including zero or a negative number.
                int value;
                try {
                    value = Integer.parseInt(editTxtCurrency.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                mRewardPlatform.awardCurrency(value);
            }
        });

        // Debug logging is enabled before the listeners are registered, so output from their
        // callbacks is included.
        Tapjoy.setDebugEnabled(true);
        mRewardPlatform.registerOnConnectionListeners(this);
        mRewardPlatform.registerOnAwardVideoLoadListeners(this);
        mRewardPlatform.registerOnCurrencyListeners(this);
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        // True shows green "connected" text; false shows red text.
        if(connected){
            txtConnectStatus.setText("Have been connected");
            txtConnectStatus.setTextColor(getResources().getColor(R.color.green));
        }else{
            txtConnectStatus.setText("Have not been connected");
            txtConnectStatus.setTextColor(getResources().getColor(R.color.red));
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Paired with Tapjoy.onActivityStop in onStop so the SDK sees each visible period of this
        // screen.
        Tapjoy.onActivityStart(this);
    }


    @Override
    protected void onStop()
    {
        super.onStop();
        Tapjoy.onActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the same three listeners registered in onCreate, so the platform stops calling
        // back into the destroyed activity.
        mRewardPlatform.unregisterOnConnectionListeners(this);
        mRewardPlatform.unregisterOnAwardVideoLoadListeners(this);
        mRewardPlatform.unregisterOnCurrencyListeners(this);
    }

    @Override
    public void onLoadOfferwall(boolean loaded) {
        // Updates the offerwall label only when such a callback arrives.
        if(loaded){
            txtOfferwall.setText("Loaded offerwall");
            txtOfferwall.setTextColor(getResources().getColor(R.color.green));
        }else{
            txtOfferwall.setText("Not loaded offerwall");
            txtOfferwall.setTextColor(getResources().getColor(R.color.red));
        }
    }

    @Override
    public void onLoadRewardVideo(boolean loaded) {
        if(loaded){
            txtRewardVideo.setText("Loaded reward video");
            txtRewardVideo.setTextColor(getResources().getColor(R.color.green));
        }else{
            txtRewardVideo.setText("Not loaded reward video");
            txtRewardVideo.setTextColor(getResources().getColor(R.color.red));
        }
    }

    @Override
    public void onSpendCurrencyResponse(boolean isFailed, int currentCurrency, RewardItem item) {
        txtCurrencyHint.setText("Spend, Current Currency:"+currentCurrency);
    }

    @Override
    public void onAwardCurrencyResponse(boolean isFailed, int currentCurrency, String message, int amount) {
        // Shows the fourth argument, the position that RewardsActivity treats as the user's
        // running total rather than the awarded amount.
        txtCurrencyHint.setText("Award, Current Currency:"+amount);
    }

    @Override
    public void onGetCurrencyBalanceResponse(boolean isFailed, String message, int amount) {
        // The label shows the reported amount even when isFailed is true.
        txtCurrencyHint.setText("Get, Current Currency:"+amount);
    }
}
