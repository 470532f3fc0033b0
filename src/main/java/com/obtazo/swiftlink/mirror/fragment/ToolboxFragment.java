/*
 * Hosts the toolbox screen: a native ad slot, a survey link in the tip text, and tiles for browser
 * mirroring, mirror settings, feedback and Wi-Fi help. onCreateView inflates frg_toolbox.
 * onViewCreated binds the views and listeners and stores adContainer. onActivityCreated then fills
 * that container with a native ad, and onDestroyView releases the ad. The browser tile opens
 * browser mirroring only when ad removal was bought or ads are skipped, and even then only after a
 * notification permission check. Otherwise it shows a subscription or reward-ad dialog instead.
 */
package com.obtazo.swiftlink.mirror.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.BrowserMirrorActivity;
import com.obtazo.swiftlink.mirror.activity.HelpActivity;
import com.obtazo.swiftlink.mirror.activity.MirrorSettingActivity;
import com.obtazo.swiftlink.mirror.ad.external.ExternalADManager;
import com.obtazo.uicommon.feedback.CreateTicketActivity;

import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;

import com.obtazo.swiftlink.mirror.pay.PaymentManager;

import org.greenrobot.eventbus.EventBus;

import app.promo.YellowPromoDialog;
import app.promo.YellowReturnUserDialog;

import org.apache.log4j.Logger;

import ad.AdDisplayer;

import app.popup.RewardAdDialog;

import analytics.Analytics;

public class ToolboxFragment extends Fragment {

    protected Logger logger = Logger.getLogger("ToolboxFragment");
    /**
     * Assigned in onViewCreated, which runs before onActivityCreated, so it is ready when the
     * native ad is shown there; onDestroyView closes the ad group held in it.
     */
    private ViewGroup adContainer;
    private TextView tipView;
    private AdDisplayer adDisplayer;

    public ToolboxFragment() {}

    /**
     * Shown when app notifications are off. Reject still opens browser mirroring, while Grant
     * sends the user to system settings and never opens the browser from here.
     */
    private void showNotificationDialog(Context context) {
        logger.warn("No notification permission, show dialog");
        //没有通知权限
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dlg_noti_per, null);
        Button btnReject = view.findViewById(R.id.btnNotReject);
        Button btnGrant = view.findViewById(R.id.btnNotGrant);

        // The custom view is set on the window after show(), because AlertDialog installs its own
        // content when it is first shown and would replace a view set earlier.
        final Dialog dialog = builder.create();
        // Cancelling with back runs neither button listener, so the dialog closes without opening
        // the browser or settings.
        dialog.setCancelable(true);
        dialog.show();
        dialog.getWindow().setContentView(view);

        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //拒绝授权通知权限
                logger.warn("User reject notification permission");
                // Notification permission is not required: a refusal still leads to the mirroring
                // screen.
                ToolboxFragment.this.openBrowser();
                dialog.dismiss();
            }
        });
        btnGrant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEventName("notification");

                //设置界面授权通知权限
                logger.warn("User grant notification permission");
                // The first attempt targets the app's notification settings, passing the package
                // and uid both under the Settings extra keys and under the plain
                // "app_package"/"app_uid" keys. If startActivity throws, the nested block falls
                // back to the app details screen, and a second failure is only logged.
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                    intent.putExtra("android.intent.extra.CHANNEL_ID", context.getApplicationInfo().uid);
                    intent.putExtra("app_package", context.getPackageName());
                    intent.putExtra("app_uid", context.getApplicationInfo().uid);
                    //跳转到App的通知设置界面
                    startActivity(intent);
                } catch (Exception e) {
                    logger.error("showNotificationDialog: " + e.toString());
                    try {
                        //跳转App信息界面
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                        startActivity(intent);
                    } catch (Exception e2) {
                        logger.error("showNotificationDialog: " + e2.toString());
                    }
                }
                // Dismissed on every path, whether or not a settings screen was opened.
                dialog.dismiss();
            }
        });
    }

    /**
     * Used directly when notifications are enabled and also after the user rejects the permission
     * dialog.
     */
    void openBrowser() {
        Analytics.logMirrorPhoneScreen(null, "Browser");
        startActivity(new Intent(getActivity(), BrowserMirrorActivity.class));
    }

    /**
     * 检查通知权限 并打开 Browser 界面
     */
    void checkNotificationAndOpenBrowser() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getActivity());
        // Checks the app-level notification switch; true goes straight to the browser, false asks
        // first through showNotificationDialog.
        if (notificationManager.areNotificationsEnabled()){
            //有通知权限
            openBrowser();
        } else {
            //没有通知权限，需要弹提示对话框询问用户授权通知
            showNotificationDialog(getActivity());
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Depends on adContainer from onViewCreated; if the view were not yet created this would
        // pass null.
        ExternalADManager.getInstance().showNative(getActivity(), ExternalADManager.PositionNative.Common, null, adContainer);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);

        // Releases the ad views attached to the container before the fragment's view hierarchy is
        // discarded.
        ExternalADManager.getInstance().closeNativeGroup(adContainer);
        ExternalADManager.getInstance().destroyBanner(adDisplayer);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adContainer = view.findViewById(R.id.list_container);

        tipView = view.findViewById(R.id.tv_survey_tip);
        // The text is set before the Link is built because the Link matches the same string, so
        // the whole tip text becomes the clickable area.
        tipView.setText(R.string.lb_survey_tip);
        Link surveyLink = new Link(getString(R.string.lb_survey_tip))
                .setTextColor(Color.parseColor("#007aff"))
                .setTextColorOfHighlightedLink(Color.parseColor("#0D3D0C"))
                .setHighlightAlpha(0.4f)
                .setUnderlined(true)
                .setBold(false)
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String content) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // ACTION_VIEW hands a fixed survey address to whatever app handles it; no
                        // handler makes startActivity throw, and that is not caught here.
                        intent.setData(Uri.parse("https://app.example/redirect/survey.html"));
                        startActivity(intent);
                    }
                });

        // Applies the link span and its colors to tipView's current text.
        LinkBuilder.on(tipView)
                .addLink(surveyLink)
                .build();

        view.findViewById(R.id.layout_browser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //已订阅或订阅插页广告开关关闭则打开浏览器界面
                if (PaymentManager.getInstance().HasPurchasedAdRemove() || ExternalADManager.getInstance().shouldSkipAd()) {
                    checkNotificationAndOpenBrowser();
                } else {
                    // Neither branch opens the browser directly. With payments supported,
                    // isOldUser picks the return-user dialog over the first-time promo dialog;
                    // without them, a reward-ad dialog is shown.
                    if (PaymentManager.getInstance().PaymentSupport) {
                        boolean isReturnUser = MirrorApplication.getInstance().isOldUser();
                        if(isReturnUser) {
                            //订阅提醒
                            YellowReturnUserDialog.getInstance().show6(getActivity(), false, null);
                        } else {
                            //订阅
                            YellowPromoDialog.getInstance().show5(getActivity(), false, null);
                        }
                    } else {
                        new RewardAdDialog().show(getActivity());
                    }
                }
            }
        });

        view.findViewById(R.id.layout_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logOpenSettings("Mirror Screen Setting");
                startActivity(new Intent(getActivity(), MirrorSettingActivity.class));
            }
        });

        view.findViewById(R.id.layout_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), CreateTicketActivity.class));
            }
        });

        view.findViewById(R.id.layout_how_to_use_wifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logHowToUse("WiFi");

            startActivity(new Intent(getActivity(), HelpActivity.class));
            }
        });
    }

    /**
     * Takes no arguments, so there is no Bundle state to restore.
     */
    public static ToolboxFragment newInstance() {
        return new ToolboxFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.frg_toolbox, container, false);
    }
}
