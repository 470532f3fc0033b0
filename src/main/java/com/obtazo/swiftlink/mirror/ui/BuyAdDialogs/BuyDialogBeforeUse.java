/*
 * Shows a full-screen offer before a feature is used, where dialogType 1, 2 or 3 selects the
 * feature. readArguments combines that type, whether the target supports business and a free-trial
 * flag from NeroServiceManager into dialogMode (1 business, 2 free trial, 3 locked) and a static
 * analytics scene name. setupViews binds the views, styles the card for the mode, links the
 * agreement text and, when no SKUs are loaded, requests them and lays out again once they arrive.
 * Tapping the card verifies the target device (mode 1) or calls ActionListener (mode 2), and a
 * purchase seen by adRemoveObserver also calls it while readyToNotify holds. onDismiss does its
 * work once, and skips close logging and DismissListener when the card led to the next step.
 */
package com.obtazo.swiftlink.mirror.ui.BuyAdDialogs;


import analytics.AnalyticsManager;
import events.DeviceType;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts;

import com.obtazo.swiftlink.mirror.service.NeroServiceManager;
import popup.RoundedBackgroundSpan;
import app.util.UiUtil;
import app.util.DrawableFactory;

import com.obtazo.swiftlink.mirror.Account.AccountManager;
import com.obtazo.swiftlink.mirror.Account.accountBody.VerifyBodyEncrypt;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.RenewTermsActivity;
import com.obtazo.swiftlink.mirror.activity.ServiceAgreementActivity;
import com.obtazo.swiftlink.mirror.activity.ShopActivity;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.pay.PaymentManager;
import com.obtazo.swiftlink.mirror.pay.PaymentResult;
import com.obtazo.swiftlink.mirror.pay.SkuDetailListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.purchase.PurchaseBase;

public class BuyDialogBeforeUse extends FullScreenDialogFragment {

    /**
     * Deserialized from the arguments in readArguments; refreshLayout does nothing while this is
     * null.
     */
    private TargetInfo targetInfo;

    // 1 = mirroring, 2 = files, 3 = album
    private int dialogType;

    /**
     * Copied from targetInfo and wrapped in VerifyBodyEncrypt when the business card is tapped.
     */
    private String targetId;

    /**
     * Called from the mode-2 card tap and from adRemoveObserver.
     */
    private ActionListener actionListener;

    /**
     * Called from onDismiss only while trackDismiss is still true.
     */
    private DismissListener dismissListener;

    private ImageView closeButton;

    private TextView restoreText;
    private TextView titleText;
    private TextView learnMoreText;
    private Button buyButton;

    private CheckBox checkBox;

    private ConstraintLayout introLayout;

    private TextView agreementText;

    /**
     * Static, so every instance shares it: each readArguments that gets arguments and a type of 1
     * to 3 overwrites it for all later analytics calls, and otherwise the last value set stays.
     */
    private static String sceneName = "promotion_full_screen_dialog_202409";

    // 1 = business, 2 = free trial, 3 = free trial not available
    private int dialogMode;

    private ConstraintLayout cardLayout;
    private ImageView tintIcon;
    private TextView badgeText;
    private ImageView iconView;
    private TextView priceText;

    /**
     * Gates adRemoveObserver. onLearnMoreClick clears it before opening the shop so a purchase
     * made there does not call onConfirm, and onShopResult sets it again only if the user is still
     * neither VIP nor ad-free.
     */
    private boolean readyToNotify = true;

    /**
     * Reset to true in readArguments and cleared when the card moves to the next step, so that
     * exit is not logged as a close and does not reach dismissListener.
     */
    private boolean trackDismiss;

    /**
     * Lets onDismiss run its body once per instance even if it is called more than once.
     */
    private AtomicBoolean dismissed = new AtomicBoolean(false);

    /**
     * Registered while the fragment is constructed, because the Activity Result API requires
     * registration before the fragment is created. Results go to onShopResult.
     */
    private final ActivityResultLauncher<Intent> shopLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onShopResult);

    /**
     * Attached with observeForever in bindListeners, so it is not tied to any lifecycle and must
     * be removed in onDismiss.
     */
    private Observer adRemoveObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean hasBought) {
            onAdRemoveChanged(hasBought);
        }

        public void onAdRemoveChanged(Boolean hasBought) {
            // Confirms only on a true purchase state, and not while the shop opened from this
            // dialog is deciding the outcome.
            if (hasBought && readyToNotify && actionListener != null) {
                actionListener.onConfirm();
            }
        }
    };

    /**
     * Observed only when setupViews finds no SKUs, bound to the view lifecycle, and redraws the
     * card once hasSkus turns true.
     */
    private Observer skuObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean change) {
            onSkuLoadChanged(change);
        }

        public void onSkuLoadChanged(Boolean change) {
            if (change) {
                refreshLayout();
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_dialog_buy_ad_remove;
    }

    @Override
    protected void readArguments() {
        super.readArguments();
        trackDismiss = true;
        Bundle args = getArguments();
        if (args != null && !args.isEmpty()) {
            targetInfo = (TargetInfo) args.getSerializable("KEY_DATA_TARGET_INFO");
            dialogType = args.getInt("KEY_DATA_DIALOG_TYPE");
            targetId = targetInfo.getId();

            // Types 1 and 2 use business mode when the target supports it and free trial
            // otherwise; type 3 always starts in free trial. For example, type 2 with a target
            // that does not support business gives mode 2.
            if (dialogType == 1) {
                dialogMode = targetInfo.isSupportBusiness() ? 1 : 2;
            } else if (dialogType == 3) {
                dialogMode = 2;
            } else if (dialogType == 2) {
                dialogMode = targetInfo.isSupportBusiness() ? 1 : 2;
            }

            if (dialogType == 3) {
                sceneName = "full_screen_dialog_album";
            } else if (dialogType == 2) {
                sceneName = "full_screen_dialog_files";
            } else if (dialogType == 1) {
                sceneName = "promotion_full_screen_dialog_202409";
            }

            // Every type downgrades free trial to locked mode 3 when NeroServiceManager does not
            // allow the free trial to show. For example, type 3 with that flag off ends in mode 3.
            if (dialogMode == 2) {
                if (dialogType == 1 && !NeroServiceManager.getInstance().checkInfo(NeroServiceManager.ALLOW_FREE_TRIAL_SHOW)) {
                    dialogMode = 3;
                } else if (dialogType == 2 && !NeroServiceManager.getInstance().checkInfo(NeroServiceManager.ALLOW_FREE_TRIAL_SHOW)){
                    dialogMode = 3;
                } else if (dialogType == 3 && !NeroServiceManager.getInstance().checkInfo(NeroServiceManager.ALLOW_FREE_TRIAL_SHOW)){
                    dialogMode = 3;
                }
            }

            // Logs the scene once per creation, after sceneName has been chosen for this type.
            AnalyticsManager.getInstance().logClassName(sceneName);
        }
    }

    /**
     * Must run before refreshLayout and bindListeners, which use these fields without null checks.
     */
    private void bindViews(View root) {
        closeButton = root.findViewById(R.id.ivClose);
        restoreText = root.findViewById(R.id.shop_restore);
        titleText = root.findViewById(R.id.tvTitle);
        learnMoreText = root.findViewById(R.id.btnLearnMore);
        checkBox = root.findViewById(R.id.service_agreement_checkbox);
        buyButton = root.findViewById(R.id.buyBtn);
        introLayout = root.findViewById(R.id.page_one);
        agreementText = root.findViewById(R.id.agreement_text);

        cardLayout = root.findViewById(R.id.ad_remove_card);
        tintIcon = root.findViewById(R.id.bg_ad_remove);
        badgeText = root.findViewById(R.id.tv_special_offer);
        iconView = root.findViewById(R.id.iv_ad_remove);
        priceText = root.findViewById(R.id.tv_ad_remove_price);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        closeButton.setOnClickListener(this::onCloseClick);
        restoreText.setOnClickListener(this::onRestoreClick);
        learnMoreText.setOnClickListener(this::onLearnMoreClick);
        buyButton.setOnClickListener(this::onBuyClick);
        cardLayout.setOnClickListener(this::onNextClick);

        // With observeForever, LiveData delivers any value it already holds at once, so an
        // existing purchase can call onConfirm as soon as the listeners are bound.
        PaymentManager.getInstance().hasBoughtADRemove().observeForever(adRemoveObserver);
    }

    @Override
    protected void setupViews(View root) {
        super.setupViews(root);
        bindViews(root);

        Drawable icon = ContextCompat.getDrawable(requireContext(), R.drawable.baseline_wifi_24);
        if (icon != null) {
            int px = (int) UiUtil.dpToPx(requireContext(), 16);
            int offsetPx = (int) UiUtil.dpToPx(requireContext(), 8);

            icon.setBounds(0, 0, px, px);

            String title = getString(R.string.ad_remove_card_title);
            if (dialogType == 1) {
                title = getString(R.string.ad_remove_card_title);
            } else if (dialogType == 3) {
                title = getString(R.string.ad_remove_card_title_album);
            } else if (dialogType == 2) {
                title = getString(R.string.ad_remove_card_title_files);
            }

            SpannableString spannable = new SpannableString(title);
            spannable.setSpan(new RoundedBackgroundSpan(icon, offsetPx), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Underlines the restore and learn-more labels.
        UiUtil.setUnderline(restoreText, getString(R.string.shop_restore));
        UiUtil.setUnderline(learnMoreText, getString(R.string.learn_more_pro));
        // Lays out the card with the SKU state known now; skuObserver calls this again if the SKUs
        // arrive later.
        refreshLayout();
        setupAgreementLinks();

        MirrorApplication.getInstance().tryCheckRight(getActivity());
        // Fetches only when hasSkus is explicitly false; a null value skips the request. On
        // success the list goes to PurchaseBase.onSkuDetailsLoaded, and failures are ignored here.
        if (Boolean.FALSE.equals(PurchaseBase.hasSkus.getValue())) {
            PurchaseBase.hasSkus.observe(getViewLifecycleOwner(), skuObserver);

            PaymentManager.getInstance().getSkuDetailData(requireActivity(), getParentFragmentManager(), false, new SkuDetailListener() {
                @Override
                public void onSkuDetailUpdated(PaymentResult result, List skuDetails) {
                    if(PaymentResult.Successful == result) {
                        PurchaseBase.onSkuDetailsLoaded(skuDetails);
                    }
                }
            });
        }

        // Fills "[year_price]" with the yearly SKU price, prefixed with "￥" outside China builds,
        // and hides the label when there is no yearly SKU. This happens only here; refreshLayout
        // does not touch priceText.
        String priceStringFormat = MirrorApplication.getInstance().getString(R.string.ad_remove_card_year_price);
        if (PurchaseBase.yearlySku != null) {
            if (MirrorApplication.getInstance().isChinaBuild()) {
                priceStringFormat = priceStringFormat.replace("[year_price]", PurchaseBase.yearlySku.price);
            } else {
                priceStringFormat = priceStringFormat.replace("[year_price]", "￥" + PurchaseBase.yearlySku.price);
            }
            priceText.setText(priceStringFormat);
        } else {
            priceText.setVisibility(View.GONE);
        }
    }

    /**
     * Closing leaves trackDismiss set, so onDismiss logs a close and notifies dismissListener.
     */
    private void onCloseClick(View view) {
        dismissSafely();
    }

    private void onRestoreClick(View view) {
        // Starts a restore and logs it under the current scene.
        PaymentManager.getInstance().restore(requireActivity(), true);
        AnalyticsManager.getInstance().logScreenEvent(sceneName, "restore", "restore");
    }

    /**
     * China builds open the shop directly; other builds open it only if checkLogin(true) returns
     * true. readyToNotify is cleared before launching so onShopResult alone decides what follows.
     */
    private void onLearnMoreClick(View view) {
        AnalyticsManager.getInstance().logScreenEvent(sceneName, "more", "lean_more");
        if (MirrorApplication.getInstance().isChinaBuild()) {
            readyToNotify = false;
            Intent intent = new Intent(this.requireContext(), ShopActivity.class);
            shopLauncher.launch(intent);
        } else {
            if (AccountManager.getInstance().checkLogin(true)) {
                readyToNotify = false;
                Intent intent = new Intent(this.requireContext(), ShopActivity.class);
                shopLauncher.launch(intent);
            }
        }
    }

    /**
     * Buys only outside China builds. No callback is passed, so this dialog sees the outcome only
     * through adRemoveObserver.
     */
    private void onBuyClick(View view) {
        if (!MirrorApplication.getInstance().isChinaBuild()) {
            PaymentManager.getInstance().buyProduct(requireActivity(), PurchaseBase.yearlySku, sceneName);
        }
    }

    /**
     * Mode 3 (locked) ignores the tap. Modes 1 and 2 clear trackDismiss first so a later dismissal
     * is not counted as a close. Neither branch dismisses the dialog itself.
     */
    private void onNextClick(View view) {
        if (dialogMode == 1) {
            AnalyticsManager.getInstance().logScreenEvent(sceneName, "business", "next_step");
            trackDismiss = false;

            VerifyBodyEncrypt bodyEncrypt = new VerifyBodyEncrypt(targetId);
            // Type 3 maps to Album, type 2 to File, and any other type stays Mirroring.
            DeviceType deviceType = DeviceType.Mirroring;
            if (dialogType == 3) {
                deviceType = DeviceType.Album;
            } else if (dialogType == 2) {
                deviceType = DeviceType.File;
            }
            AccountManager.getInstance().verifyTargetDevice(bodyEncrypt, deviceType);
        } else if (dialogMode == 2) {
            AnalyticsManager.getInstance().logScreenEvent(sceneName, "free_trial", "next_step");
            trackDismiss = false;

            if (actionListener != null) {
                actionListener.onConfirm();
            }
        }
    }

    /**
     * Ignores the result code and checks entitlement instead. If the user is now VIP or ad-free,
     * an empty bundle is posted to the parent under "KEY_SHOP_PAGE_RESULT" and readyToNotify stays
     * false, so adRemoveObserver does not also confirm.
     */
    private void onShopResult(ActivityResult result) {
        if (MirrorApplication.getInstance().isVipOrAdFree()) {
            getParentFragmentManager().setFragmentResult("KEY_SHOP_PAGE_RESULT", new Bundle());
        } else {
            readyToNotify = true;
        }
    }

    /**
     * Links the first bracketed span to the service agreement and the last to the renewal terms,
     * preferring 《》 and falling back to []. For "Read [Terms] and [Renewal]", the first link
     * covers indices 5 to 12 and the second 17 to 26. With only one pair, both links cover the
     * same range.
     */
    private void setupAgreementLinks() {
        String text = agreementText.getText().toString();
        SpannableStringBuilder spannable = new SpannableStringBuilder();

        spannable.append(text);

        int termStart = text.indexOf("《");
        int termEnd = text.indexOf("》");
        if (termStart == -1) {
            termStart = text.indexOf("[");
            termEnd = text.indexOf("]");
        }

        if (termStart != -1) {
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(requireActivity(), ServiceAgreementActivity.class);
                    startActivity(intent);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    // 设置其他样式，如下划线、文本颜色等
                    ds.setUnderlineText(false);
                    ds.setColor(MirrorApplication.getInstance().getColor(R.color.theme_green_color));
                }
            };
            // The end is the closing bracket's index plus one so that the bracket itself is part
            // of the link.
            spannable.setSpan(clickableSpan, termStart, termEnd + 1, 0);
        }

        int renewTermsStart = text.lastIndexOf("《");
        int renewTermsEnd = text.lastIndexOf("》");

        if (renewTermsStart == -1) {
            renewTermsStart = text.lastIndexOf("[");
            renewTermsEnd = text.lastIndexOf("]");
        }

        if (renewTermsStart != -1) {
            // 设置最后一个链接的点击事件
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(requireActivity(), RenewTermsActivity.class);
                    startActivity(intent);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    // 设置其他样式，如下划线、文本颜色等
                    ds.setUnderlineText(false);
                    ds.setColor(MirrorApplication.getInstance().getColor(R.color.theme_green_color));
                }
            };
            spannable.setSpan(clickableSpan, renewTermsStart, renewTermsEnd + 1, 0);
        }

        // ClickableSpan receives taps only when the TextView uses LinkMovementMethod.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        agreementText.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    /**
     * Can run twice, from setupViews and again from skuObserver, and each branch sets its views to
     * fixed values.
     */
    private void refreshLayout() {
        if (targetInfo == null) {
            return;
        }
        introLayout.setVisibility(View.GONE);
        buyButton.setText(getString(R.string.unlock_text));

        // Business mode uses the screen icon with 16dp vertical and 24dp horizontal margins on the
        // normal gradient, and hides the offer badge.
        if (dialogMode == 1) {
            titleText.setText(getResources().getString(R.string.buy_dialog_title_three));
            badgeText.setVisibility(View.GONE);
            iconView.setBackgroundResource(R.drawable.icon_ad_remove_screen);

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) iconView.getLayoutParams();
            layoutParams.topMargin = (int) UiUtil.dpToPx(requireContext(), 16);
            layoutParams.bottomMargin = (int) UiUtil.dpToPx(requireContext(), 16);
            layoutParams.setMarginStart((int) UiUtil.dpToPx(requireContext(), 24));
            layoutParams.setMarginEnd((int) UiUtil.dpToPx(requireContext(), 24));

            int gradStart = requireActivity().getColor(R.color.ad_remove_card_bg_start);
            int gradEnd = requireActivity().getColor(R.color.ad_remove_card_bg_end);
            cardLayout.setBackground(DrawableFactory.createGradient(requireContext(), gradStart, gradEnd, 16));
        } else if (dialogMode == 2) {
            // Free-trial mode uses the normal gradient and free icon with no badge.
            titleText.setText(getResources().getString(R.string.buy_dialog_title_one));
            badgeText.setVisibility(View.GONE);

            int gradStart = requireActivity().getColor(R.color.ad_remove_card_bg_start);
            int gradEnd = requireActivity().getColor(R.color.ad_remove_card_bg_end);
            cardLayout.setBackground(DrawableFactory.createGradient(requireContext(), gradStart, gradEnd, 16));
            iconView.setBackgroundResource(R.drawable.icon_free_ad_remove);
        } else if (dialogMode == 3) {
            // Locked mode uses the locked gradient, a white title, the visible badge, a tinted
            // background icon and a 56dp square icon.
            int gradStart = requireActivity().getColor(R.color.ad_remove_card_locked_bg_start);
            int gradEnd = requireActivity().getColor(R.color.ad_remove_card_locked_bg_end);
            cardLayout.setBackground(DrawableFactory.createGradient(requireContext(), gradStart, gradEnd, 16));
            titleText.setText(requireActivity().getResources().getString(R.string.buy_dialog_title_one));
            titleText.setTextColor(requireActivity().getColor(R.color.white));
            badgeText.setVisibility(View.VISIBLE);
            tintIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.item_icon_color_regular)));

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) iconView.getLayoutParams();
            layoutParams.width = (int) UiUtil.dpToPx(requireActivity(), 56);
            layoutParams.height = (int) UiUtil.dpToPx(requireActivity(), 56);

            iconView.setBackgroundResource(R.drawable.ad_remove_locked);
        }
    }

    /**
     * commit() is asynchronous, so listeners the caller sets on the returned instance in the same
     * main-thread pass are in place before onCreate runs.
     */
    public static BuyDialogBeforeUse newInstance(FragmentManager fragmentManager,
                                                 TargetInfo targetInfo, int dialogType) {
        BuyDialogBeforeUse fragment = new BuyDialogBeforeUse();
        Bundle args = new Bundle();
        args.putSerializable("KEY_DATA_TARGET_INFO", targetInfo);
        args.putInt("KEY_DATA_DIALOG_TYPE", dialogType);
        fragment.setArguments(args);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(fragment, "BuyDialogBeforeFunction");
        transaction.commit();

        return fragment;
    }

    /**
     * Uses dismissAllowingStateLoss when the fragment is not added or its state is already saved,
     * because dismiss() commits a transaction that throws after state is saved.
     */
    public void dismissSafely() {
        if (!isAdded() || isStateSaved()) {
            dismissAllowingStateLoss();
        } else {
            dismiss();
        }
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    public void setDismissListener(DismissListener listener) { dismissListener = listener; }

    /**
     * Removes the forever observer even when trackDismiss is false. Close logging and
     * dismissListener follow only when the dialog was not left through the card.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        if (dismissed.getAndSet(true)) {
            return;
        }

        super.onDismiss(dialog);
        PaymentManager.getInstance().hasBoughtADRemove().removeObserver(adRemoveObserver);
        if (trackDismiss) {
            AnalyticsManager.getInstance().logScreenEvent(sceneName, "close_or_back", "close");
        }

        if (dismissListener != null && trackDismiss) {
            dismissListener.onDismiss(dialog);
        }
    }

    /**
     * Receives the go-ahead from the free-trial card or from an observed ad-removal purchase.
     */
    public interface ActionListener {
        void onConfirm();
    }

    /**
     * Receives dismissals that were not caused by the card's next step.
     */
    public interface DismissListener {
        void onDismiss(DialogInterface dialog);
    }

}
