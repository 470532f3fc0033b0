/*
 * Shows a rewards screen with the user's coin balance and redeemable items, driven by the
 * RewardPlatformManager singleton. onCreate binds the views, registers this activity for
 * connection, video-load, currency and ad-display events, then asks for the balance with the
 * progress view showing; onDestroy unregisters the same four. Redeeming an item calls
 * spendCurrency, and dismissing a reward ad awards a computed coin amount and bumps the watch
 * counter. Each currency callback moves to the UI thread, writes the returned total into both
 * views and hides the progress view. Subclasses hook in through onEarnClick,
 * onSpendCurrencyFinished and the watch-count methods.
 */
package com.obtazo.reward.activty;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obtazo.reward.OnConnectionListener;
import com.obtazo.reward.OnCurrencyResponseListener;
import com.obtazo.reward.OnLoadRewardVideoListener;
import com.obtazo.reward.OnRewardAdvDisplayListener;
import com.obtazo.reward.R;
import com.obtazo.reward.RewardPlatformManager;
import com.obtazo.reward.coins.IRewardCoin;
import com.obtazo.reward.coins.RandomRewardCoin;
import com.obtazo.reward.dialog.RedeemDialog;
import com.obtazo.reward.dialog.RewardDialog;
import com.obtazo.reward.entity.RewardItem;
import com.obtazo.reward.viewcontrols.RewardAccountView;
import com.obtazo.reward.viewcontrols.RewardsView;
import com.tapjoy.Tapjoy;

/**
 * 自定义积分商城完整页面
 */
public class RewardsActivity extends AppCompatActivity implements
        OnConnectionListener, OnLoadRewardVideoListener, OnCurrencyResponseListener, OnRewardAdvDisplayListener {

    private Toolbar mToolBar;
    private TextView mTxtTitle;
    private RewardAccountView mRewardAccountView;
    private RewardsView mRewardsView;
    /**
     * Replaced by a new dialog on every finished redemption in onSpendCurrencyFinished; never read
     * elsewhere here.
     */
    private RedeemDialog mRedeemDialog = null;
    private View mProgressView;
    /**
     * Chooses how many coins a finished video is worth; assigned only in onAdvDismiss, where it is
     * created on first use.
     */
    private IRewardCoin mRewardCoin;
    /**
     * Count of fully watched reward videos, fed to the coin calculation and compared with five
     * when the reward dialog is built.
     */
    private int mRewardTimes = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWindowStatusBarColor(RewardsActivity.this, R.color.main_theme_color);
        setContentView(R.layout.activity_rewards);
        mTxtTitle = (TextView) findViewById(R.id.txtTitle);
        mToolBar = (Toolbar)findViewById(R.id.toolbar);
        mRewardAccountView = (RewardAccountView)findViewById(R.id.rewardAccountView);
        mRewardsView = (RewardsView)findViewById(R.id.rewardsView);
        mProgressView = findViewById(R.id.progress);

        setSupportActionBar(mToolBar);
        // The toolbar's own title is hidden because the title is shown in mTxtTitle instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        setBackArrow();
        // A String argument selects this class's setTitle(String) overload, so it must run after
        // mTxtTitle has been found.
        setTitle(getString(R.string.get_rewards));

        mRewardsView.setOnRewardsClickListener(new RewardsView.onClickListener() {
            @Override
            public void onRedeem(RewardItem item) {
                // Stays visible until onSpendCurrencyResponse hides it.
                showProgress(true);
                RewardPlatformManager.getInstance().spendCurrency(item);
            }
        });
        mRewardAccountView.setOnEarnClickListener(mOnEarnClickListener);

        // A failure while registering or requesting the balance is only logged; the screen still
        // opens, but the progress view may then stay visible.
        try{
            //register listeners
            RewardPlatformManager.getInstance().registerOnConnectionListeners(this);
            RewardPlatformManager.getInstance().registerOnAwardVideoLoadListeners(this);
            RewardPlatformManager.getInstance().registerOnCurrencyListeners(this);
            RewardPlatformManager.getInstance().registerOnRewardAdvDisplayListeners(this);

            //get currency balance
            getCurrency();
        }
        catch (Exception ex){
            Log.e("onCreate:", ex.toString());
        }
    }

    private void getCurrency(){
        showProgress(true);
        RewardPlatformManager.getInstance().getCurrency();
    }

    private void showProgress(boolean show){
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    @Override
    protected void onStart() {
        super.onStart();
        Tapjoy.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Tapjoy.onActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //unregister listeners
        RewardPlatformManager.getInstance().unregisterOnConnectionListeners(this);
        RewardPlatformManager.getInstance().unregisterOnAwardVideoLoadListeners(this);
        RewardPlatformManager.getInstance().unregisterOnCurrencyListeners(this);
        RewardPlatformManager.getInstance().unregisterOnRewardAdvDisplayListeners(this);
    }

    /**
     * 连接TapJoy状态变化
     * @param connected true：连接，false：连接已断开
     */
    @Override
    public void onConnectionChanged(boolean connected) {

    }

    /**
     * 激励视频加载完成/激励视频播放错误回调
     * @param loaded true：加载成功,false：加载失败
     */
    @Override
    public void onLoadRewardVideo(boolean loaded) {

    }

    /**
     * 当使用积分兑换时，积分兑换完成回调
     * @param isFailed 积分兑换失败则true
     * @param currentCurrency 兑换后用户当前积分总额
     * @param rewardItem 兑换的礼券物品模型
     */
    @Override
    public void onSpendCurrencyResponse(final boolean isFailed, final int currentCurrency,final RewardItem rewardItem) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The account view's coin count is read before it is overwritten below, so
                // onSpendCurrencyFinished receives the balance from before the spend alongside the
                // new one.
                onSpendCurrencyFinished(mRewardAccountView.getCoins(),
                        currentCurrency, isFailed, rewardItem);
                mRewardsView.setCurrentCoins(currentCurrency);
                mRewardAccountView.setCoins(currentCurrency);
                showProgress(false);
            }
        });
    }

    /**
     * 积分赠送完成回调
     * @param isFailed 积分赠送失败则true
     * @param message 积分文案消息
     * @param totalCoins 用户当前积分总额
     */
    @Override
    public void onAwardCurrencyResponse(final boolean isFailed, int amount, String message, final int totalCoins) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The total is written into both views even when the award failed, so they always
                // show whatever total the platform reports.
                mRewardsView.setCurrentCoins(totalCoins);
                mRewardAccountView.setCoins(totalCoins);
                showProgress(false);
                if(isFailed){
                    Toast.makeText(RewardsActivity.this,R.string.fail_get_your_coins, Toast.LENGTH_LONG).show();
                }else{
                    // Reads the intended amount from the account view, which awardCurrency set
                    // before the request; after an ad dismissal that is the awarded coins plus
                    // one.
                    int intendCoins = mRewardAccountView.getIntendRewardCoins();
                    // The dialog is skipped once the activity is finishing, since the callback can
                    // arrive after the user has left. The third argument is true only while fewer
                    // than five videos have been watched.
                    if(!isFinishing())
                        new RewardDialog(RewardsActivity.this,intendCoins,mRewardTimes<5,mOnEarnClickListener).show();
                }
            }
        });
    }

    /**
     * 当获取用户积分后，积分获取完成回调
     * @param isFailed 如若获取失败为true
     * @param currencyName 积分别称
     * @param amount 用户当前积分总额
     */
    @Override
    public void onGetCurrencyBalanceResponse(final boolean isFailed, String currencyName, final int amount) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs for both success and failure, so a failed fetch still writes the reported
                // amount into the views.
                mRewardsView.setCurrentCoins(amount);
                mRewardAccountView.setCoins(amount);
                showProgress(false);
                if(isFailed){
                    Toast.makeText(RewardsActivity.this,R.string.fail_get_your_coins, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    protected void onEarnClick(boolean toWatch){

    }

    /**
     * Default handling for a finished redemption, overridable by subclasses. The coins argument is
     * unused here; the dialog takes the item's own coin cost and time string and is marked
     * redeemed only on success.
     */
    protected void onSpendCurrencyFinished(int coins,int remainCoins,boolean failed,RewardItem item){
        if(!isFinishing()){
            mRedeemDialog = new RedeemDialog(this,item.getCoins(),
                    item.getTimeString());
            mRedeemDialog.setRedeemed(!failed);
            mRedeemDialog.show();
        }
    }

    public void setExpireDate(String date){
        mRewardsView.setExpireDate(date);
    }

    public void setTitle(String title){
        // A null or empty title leaves the current text unchanged.
        if(!TextUtils.isEmpty(title))
            mTxtTitle.setText(title);
    }

    private void setBackArrow(){
        // Replaces the default up arrow with the library's mipmap; tapping the navigation icon
        // closes the activity.
        Drawable drawable = getResources().getDrawable(com.obtazo.reward.R.mipmap.reward_arrow_right);
        getSupportActionBar().setHomeAsUpIndicator(drawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        /** 设置返回监听 */
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void setWindowStatusBarColor(Activity activity, int colorId) {
        try{
            // setStatusBarColor exists only from API 21, so older devices keep their default
            // status bar; any exception is printed and ignored.
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = activity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(activity.getResources().getColor(colorId));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 设置用户播放免费激励视频的次数
     */
    protected void setWatchRewardTimes(int times){
        // Also pushes the new count to the account view so its display stays in step with this
        // field.
        mRewardTimes = times;
        mRewardAccountView.setWatchRewardTimes(mRewardTimes);
    }

    /**
     * 获取用户播放免费激励视频的次数
     */
    protected int getWatchRewardTimes(){
        return mRewardTimes;
    }

    /**
     * 用户完整播放了一个激励视频后，增加播放的次数
     */
    protected void increaseRewardTimes(){
        // Called after each dismissed reward ad; the view is updated with the new count.
        mRewardTimes = mRewardTimes + 1;
        mRewardAccountView.setWatchRewardTimes(mRewardTimes);
    }

    @Override
    public void onAdvDismiss() {
        // Created lazily, so the first dismissed ad always uses RandomRewardCoin.
        if(mRewardCoin==null)
            mRewardCoin = new RandomRewardCoin();
        showProgress(true);
        // The coin amount is calculated from the count before it is increased, so the first video
        // passes 0 and the count then becomes 1.
        awardCurrency(mRewardCoin.calculate(mRewardTimes), 1);
        increaseRewardTimes();
    }

    /**
     * Requests the award and records the intended amount as coins plus interval; for example, 20
     * coins with interval 1 stores 21, while the protected overload passes 0 and stores 20.
     */
    private void awardCurrency(int coins,int interval){
        RewardPlatformManager.getInstance().awardCurrency(coins);
        mRewardAccountView.setIntendRewardCoins(coins + interval);
    }

    protected void awardCurrency(int coins){
        awardCurrency(coins,0);
    }

    /**
     * One listener is shared by the account view and every RewardDialog, so both earn buttons end
     * up in onEarnClick.
     */
    RewardAccountView.OnEarnClickListener mOnEarnClickListener = new RewardAccountView.OnEarnClickListener() {
        @Override
        public void onClick(boolean toWatch) {
            onEarnClick(toWatch);
        }
    };
}
