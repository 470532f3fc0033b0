/*
 * Shows the signed-in user's profile and plan and routes the account actions. initData binds the
 * views, and initViews points every clickable view at the single onClick switch. initListeners
 * loads the avatar and nickname, registers on EventBus, and either draws the plan at once or shows
 * a spinner until data arrives. A PurchaseInfoEvent delivered on the main thread refreshes the
 * plan or reacts to a failed check, while dialog results come back through handleDialogAction to
 * close the screen or delete the account. Expiry times carry their own GMT offset and are shown
 * again in the phone's time zone.
 */
package com.obtazo.swiftlink.mirror.activity;

import app.util.ToastHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import events.AuthStatus;
import events.PurchaseInfoEvent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obtazo.swiftlink.mirror.Account.AccountManager;
import com.obtazo.swiftlink.mirror.Account.model.PurchasedInfo;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;
import com.obtazo.swiftlink.mirror.ui.ImgView.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.ThreadMode;

public class AccountActivity extends BaseToolbarActivity implements View.OnClickListener {

    private TextView nicknameText;
    private TextView historyText;
    private TextView deviceText;
    private Button logoutButton;
    private CircleImageView avatarImage;
    private TextView expiredTimeText;
    private ImageView planStatusIcon;
    private TextView planTitleText;
    private ProgressBar loadingBar;
    private TextView expiredLabelText;

    private Button deleteAccountButton;
    private View planDivider;

    private ImageView historyIconOne;
    private ImageView historyIconTwo;

    private ImageView deviceIconOne;
    private ImageView deviceIconTwo;

    private ImageView accountIconOne;
    private ImageView accountIconTwo;
    private TextView accountText;

    /**
     * Pulls the signed offset out of a "(GMT±N)" marker, so "... (GMT+08)" gives "+08". Only the
     * first match is used, and the sign is required. A string with no such marker throws
     * IllegalArgumentException, which convertTime catches.
     */
    public static String parseGmtOffset(String timeString) {
        // GMTの部分を正規表現で抜き取る
        Pattern pattern = Pattern.compile("\\(GMT([+-]\\d+)\\)");
        Matcher matcher = pattern.matcher(timeString);

        if (matcher.find()) {
            return matcher.group(1); // "+08"のような部分を返す
        } else {
            throw new IllegalArgumentException("Invalid time format: No GMT timezone found");
        }
    }

    /**
     * Chooses between three layouts. No info, or any status other than 1, shows the free plan with
     * the expiry row hidden. An expiry containing "9999" is treated as never expiring and shows
     * the plan title and VIP icon with no date. Any other expiry is converted to local time and
     * shown with its label.
     */
    private void showPurchasedInfo() {
        PurchasedInfo purchasedInfo = AccountManager.getInstance().getPurchasedInfo();
        if (purchasedInfo == null || purchasedInfo.getStatus() != 1) {
            planStatusIcon.setImageResource(R.drawable.ic_success_svg);
            planTitleText.setText(R.string.account_free_plan);
            expiredLabelText.setVisibility(View.GONE);
            expiredTimeText.setVisibility(View.GONE);
            planDivider.setVisibility(View.GONE);
        } else {
            if (purchasedInfo.getExpiredTime().contains("9999")) {
                expiredTimeText.setVisibility(View.GONE);
                expiredLabelText.setVisibility(View.GONE);
                planDivider.setVisibility(View.GONE);
                planTitleText.setText(purchasedInfo.getTitle());
                planStatusIcon.setImageResource(R.drawable.ic_vip_svg);
            } else {
                // convertTime catches its own errors, so an unparsable value is shown as the raw
                // server string.
                String expiredData = convertTime(purchasedInfo.getExpiredTime());
                expiredTimeText.setVisibility(View.VISIBLE);
                expiredTimeText.setText(expiredData);
                planTitleText.setText(purchasedInfo.getTitle());
                planStatusIcon.setImageResource(R.drawable.ic_vip_svg);
                expiredLabelText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * finish() does not return from this method, so after the null check the lines below still
     * run. Any exception they throw lands in the catch, which also calls finish().
     */
    @Override
    protected void initListeners() {
        super.initListeners();

        try{
            if (AccountManager.getInstance().getAccountInfo() == null) {
                Log.i(tag, "initData: AccountManager.getInstance().getAccountInfo() == null ");
                finish();
            }

            // Registered here and unregistered in onDestroy; onPurchaseInfoEvent only receives
            // events while the activity is registered.
            EventBus.getDefault().register(this);

            Uri uri = Uri.parse(AccountManager.getInstance().getAccountInfo().getHeadimgurl());
            Glide.with(this).load(uri).centerCrop().into(avatarImage);

            nicknameText.setText(AccountManager.getInstance().getAccountInfo().getNickname());
            // If AccountManager already holds the purchase data it is drawn now. Otherwise the
            // spinner stays visible until onPurchaseInfoEvent hides it.
            if (AccountManager.getInstance().isDataAcquired()) {
                loadingBar.setVisibility(View.GONE);
                showPurchasedInfo();
            } else {
                loadingBar.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e){
            Log.i(tag,"initData error : " + e.getMessage());
            finish();
        }


    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        setContentLayout(R.layout.activity_account);
        setTitle(R.string.account_title);

        nicknameText = (TextView) findViewById(R.id.account_nickname_text);
        historyText = (TextView) findViewById(R.id.account_order_history_text);
        deviceText = (TextView) findViewById(R.id.account_device_manage_text);
        logoutButton = (Button) findViewById(R.id.account_logout_button);
        avatarImage = (CircleImageView) findViewById(R.id.account_avatar_image);
        expiredTimeText = (TextView) findViewById(R.id.account_expired_time_text);
        planStatusIcon = (ImageView) findViewById(R.id.account_plan_status_icon);
        planTitleText = (TextView) findViewById(R.id.account_plan_title_text);
        loadingBar = (ProgressBar) findViewById(R.id.psb_account_rechecking);
        expiredLabelText = (TextView) findViewById(R.id.account_expired_label_text);
        deleteAccountButton = (Button) findViewById(R.id.account_delete_account_button);
        planDivider = findViewById(R.id.account_plan_divider);

        historyIconOne = (ImageView) findViewById(R.id.account_order_history_image_one);
        historyIconTwo = (ImageView) findViewById(R.id.account_order_history_image_two);
        deviceIconOne = (ImageView) findViewById(R.id.account_device_manage_image_one);
        deviceIconTwo = (ImageView) findViewById(R.id.account_device_manage_image_two);
        accountIconOne = (ImageView) findViewById(R.id.account_manage_icon_one);
        accountIconTwo = (ImageView) findViewById(R.id.account_manage_icon_two);
        accountText = (TextView)findViewById(R.id.account_manage_text);
    }

    /**
     * Every clickable view shares this activity as its listener, so each view ID needs a case in
     * onClick or its taps fall through to the default and do nothing.
     */
    @Override
    protected void initViews() {
        super.initViews();
        historyIconOne.setOnClickListener(this);
        historyIconTwo.setOnClickListener(this);
        historyText.setOnClickListener(this);
        deviceIconOne.setOnClickListener(this);
        deviceIconTwo.setOnClickListener(this);
        deviceText.setOnClickListener(this);
        accountIconOne.setOnClickListener(this);
        accountIconTwo.setOnClickListener(this);
        accountText.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        deleteAccountButton.setOnClickListener(this);
    }

    /**
     * Turns a server time shaped like "yyyy-MM-dd HH:mm:ss (GMT+08)" into "yyyy/MM/dd HH:mm" in
     * the phone's default zone. For example, 10:00:00 at GMT+08 is 02:00 UTC and is shown as 03:00
     * on a phone set to GMT+01. Any failure, including a missing GMT marker, returns the input
     * unchanged.
     */
    public String convertTime(String timeString) {
        try {
            // 从原始字符串中提取GMT偏移量
            String gmtOffset = parseGmtOffset(timeString);  // 从时间字符串中提取 GMT 偏移量

            // 去掉时间字符串中的 GMT 部分
            String timeWithoutZone = timeString.split("\\s+\\(")[0];

            // 原始用户的日志格式解析时区
            SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The zone ID is built by putting "GMT" in front of the extracted offset, giving for
            // example "GMT+08". Both formatters are created on each call, so no SimpleDateFormat
            // is shared between calls.
            originalFormat.setTimeZone(TimeZone.getTimeZone("GMT" + gmtOffset));

            // 解析为时间对象
            Date date = originalFormat.parse(timeWithoutZone);

            // 设置新格式，自动转换为用户手机时区
            SimpleDateFormat convertedFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            convertedFormat.setTimeZone(TimeZone.getDefault());  // 设置为用户手机默认时区

            // 返回转换后的时间字符串
            return convertedFormat.format(date);
        } catch (Exception e) {
            Log.i(tag, "convertTime: " + e.getMessage());
            // 如果出现异常，返回原始时间字符串
            return timeString;
        }
    }
    @Override
    public void onClick(View view) {
        // Several views map to one action: the two icons and the text of each row fall into the
        // same case.
        switch (view.getId()) {
            case R.id.account_logout_button:
                AccountManager.getInstance().logout();
                finish();
                break;
            case R.id.account_order_history_image_one:
            case R.id.account_order_history_image_two:
            case R.id.account_order_history_text:
                Intent orderHistoryIntent = new Intent(this, HistoryOrderActivity.class);
                startActivity(orderHistoryIntent);
                break;
            case R.id.account_device_manage_image_one:
            case R.id.account_device_manage_image_two:
            case R.id.account_device_manage_text:
                Intent deviceIntent = new Intent(this, LinkedDeviceActivity.class);
                startActivity(deviceIntent);
                break;
            case R.id.account_delete_account_button:
                // The delete-account button starts a fresh purchase check. The spinner shown here
                // is hidden again by onPurchaseInfoEvent once the result is posted.
                AccountManager.getInstance().verifyPurchasedInfo(null);
                loadingBar.setVisibility(View.VISIBLE);
                break;

            case R.id.account_manage_icon_one:
                case R.id.account_manage_icon_two:
                    case R.id.account_manage_text:
                        // These rows open the delete-account dialog. Its confirmation comes back
                        // through handleDialogAction with action type 2.
                        DialogManager.createDeleteAccountDialog(getSupportFragmentManager());
                        break;
            default:
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initListeners, so the bus stops delivering to this
        // activity once it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread, so views are touched directly. Events are ignored unless the
     * application reports this activity as the current one. Every branch hides the spinner:
     * success redraws the plan, failed authorization opens the expired dialog, too many devices
     * toasts the server message, and any other status closes the screen and toasts the message.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPurchaseInfoEvent(PurchaseInfoEvent event) {

        if (MirrorApplication.getInstance().getCurrentActivity() != this) {
            return;
        }

        if (event.status == AuthStatus.Success) {
            showPurchasedInfo();
            loadingBar.setVisibility(View.GONE);
        } else if (event.status == AuthStatus.Authorization_Failed) {
            loadingBar.setVisibility(View.GONE);
            DialogManager.createWechatExpiredDialog(getSupportFragmentManager());
        } else if (event.status == AuthStatus.Too_Much_Device) {
            loadingBar.setVisibility(View.GONE);
            ToastHelper.getInstance().showLongText(event.message);
        } else {
            loadingBar.setVisibility(View.GONE);
            finish();
            ToastHelper.getInstance().showLongText(event.message);
        }
    }

    /**
     * A missing or empty dialog tag ends handling. Type 1 from the expired dialog closes the
     * screen. Type 2 from the delete dialog deletes the account, then logs out, shows a success
     * toast and opens MainActivity; this activity is not finished here.
     */
    @Override
    protected void handleDialogAction(Bundle bundle) {
        super.handleDialogAction(bundle);

        int actionType = bundle.getInt("ACTION_TYPE");
        String dialogTag = bundle.getString("DIALOG_TAG");
        if (TextUtils.isEmpty(dialogTag)) {
            return;
        }

        switch (actionType) {
            case 1:
                if ("DIALOG_WECHAT_EXPIRED".equals(dialogTag)) {
                    finish();
                }
                break;
            case 2:
                //确认删除账号
                if ("DIALOG_DELETE_ACCOUNT".equals(dialogTag)) {
                    AccountManager.getInstance().deleteAccount();
                    AccountManager.getInstance().logout();
                    ToastHelper.getInstance().showLongResId(R.string.delete_account_success);
                    Intent intentToMain = new Intent(this, MainActivity.class);
                    startActivity(intentToMain);
                }

                break;
            default: break;
        }
    }

}
