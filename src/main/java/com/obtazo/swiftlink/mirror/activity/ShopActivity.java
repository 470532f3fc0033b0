/*
 * Shows the purchasable products for the app and starts a purchase for the one the user picks.
 * onCreate builds the layout, links in the tip text and the product list, registers as a
 * PaymentManager purchase listener and calls loadSkuDetails, whose callback fills ProductAdapter.
 * ProductAdapter filters and sorts the SKUs with ProductOrderComparator, picks a default selection
 * and writes it to the shared selectedSku field, which the buy button passes to PaymentManager.
 * The activity closes itself on a successful purchase, on some purchase-info and dialog outcomes,
 * or when loading fails. EventBus login and purchase events are received only between onStart and
 * onStop.
 */
package com.obtazo.swiftlink.mirror.activity;

import analytics.AnalyticsManager;
import app.util.ToastHelper;
import app.util.UiUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import events.AuthStatus;
import events.LoginEvent;
import events.PurchaseInfoEvent;


import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.pay.PaymentManager;
import com.obtazo.swiftlink.mirror.pay.PaymentResult;
import com.obtazo.swiftlink.mirror.pay.Product;
import com.obtazo.swiftlink.mirror.pay.PurchaseListener;
import com.obtazo.swiftlink.mirror.pay.SkuDetailData;
import com.obtazo.swiftlink.mirror.pay.SkuDetailListener;
import com.obtazo.swiftlink.mirror.pay.SubscriptionType;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;
import com.obtazo.swiftlink.mirror.ui.Dialog.LoginDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.ThreadMode;

public class ShopActivity extends BaseToolbarActivity implements PurchaseListener {

    private Logger logger = Logger.getLogger("ShopActivity");
    /**
     * Written by ProductAdapter.updateSkus for the default choice and by item clicks; read by the
     * buy button. It stays null until one of those assigns it.
     */
    private SkuDetailData selectedSku;
    private ProductAdapter productAdapter;
    private CheckBox checkBox;
    private ProgressBar loadingProgressBar;
    private TextView wxLogin;
    private boolean initialized = false;
    private ConstraintLayout memberLayout, guestLayout;
    private DialogFragment loadingDialog;
    /**
     * Set by the SKU callback when loading does not succeed; onActivityResult reads it to close
     * the screen once a launched activity returns.
     */
    private boolean finish = false;
    private PaymentManager paymentManager = PaymentManager.getInstance();

    private void openPrivacy(View view) {
        Intent intent = new Intent(this, PrivacyActivity.class);
        startActivity(intent);
    }

    private void openTerms(View view) {
        Intent intent = new Intent(this, TermsActivity.class);
        startActivity(intent);
    }

    private void openBusinessMember(View view) {
        Intent intent = new Intent(this, BusinessMemberActivity.class);
        startActivity(intent);
    }

    /**
     * Shows a loading dialog, then asks PaymentManager for SKU details; the listener below runs
     * when they arrive and is the only place the adapter gets data.
     */
    private void loadSkuDetails() {
        loadingDialog = DialogManager.createLoadingDialog(getString(R.string.loading), true, this.getSupportFragmentManager(), true);
        paymentManager.getSkuDetailData(this, getSupportFragmentManager(), true, new SkuDetailListener() {
            @Override
            public void onSkuDetailUpdated(PaymentResult result, List<SkuDetailData> skuDetailDataList) {
                logger.debug("onSkuDetailUpdated" + result);
                // The dialog may already be detached when the callback arrives, so the dismissal
                // is guarded and allows state loss instead of throwing after onSaveInstanceState.
                try {
                    if (loadingDialog != null) {
                        loadingDialog.dismissAllowingStateLoss();
                    }
                } catch (Exception e) {
                    logger.error("onSkuDetailUpdated : " + e.toString());
                }
                if (result == PaymentResult.Successful) {
                    // A successful call with no products is still treated as a network error: the
                    // user sees a toast and the screen closes, since there is nothing to buy.
                    if (skuDetailDataList == null || skuDetailDataList.isEmpty()) {
                        logger.info("skuDetailDataList is null");
                        ToastHelper.getInstance().showLongResId(R.string.network_error);
                        ShopActivity.this.finish();
                    }else {
                        // The whole data set is replaced, so a full refresh is used instead of
                        // per-item notifications.
                        productAdapter.updateSkus(skuDetailDataList);
                        productAdapter.notifyDataSetChanged();
                    }
                } else if (result != PaymentResult.NotLogin || result != PaymentResult.BillingNotSupport) {
                    logger.info("Not login result,finish " + result);
                    // Does not close right away; the flag is acted on in onActivityResult.
                    finish = true;
                }
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logger.info("onActivityResult: requestCode: " + requestCode);
        // A result for request code 3 reloads the product list; any other result closes the screen
        // only if an earlier load set the finish flag.
        if (requestCode == 3) {
            loadSkuDetails();

        } else {
            if (finish) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the static flag on PaymentManager each time this screen is created.
        PaymentManager.finish = false;
        setToolbarBackground(getDrawable(R.drawable.bg_shop));
        logger.debug("ShopActivity OnCreate");

        setContentLayout(R.layout.activity_shop);
        setTitle(R.string.text_product);
        setTitleColor(Color.WHITE);
        setStatusBarColor(this, R.color.main_color);
        setTitleRes(2131689491);
        checkBox = findViewById(R.id.activity_shop_checkbox);
        loadingProgressBar = findViewById(R.id.progress_loading);
        TextView tip = findViewById(R.id.tv_shop_tip);
        memberLayout = findViewById(R.id.layout_member);
        wxLogin = findViewById(R.id.tv_wx_login);
        RecyclerView productView = findViewById(R.id.recyclerview_product);
        guestLayout = findViewById(R.id.layout_guest);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        productView.setLayoutManager(layoutManager);
        ((SimpleItemAnimator) productView.getItemAnimator()).setSupportsChangeAnimations(false);
        productView.setAdapter(productAdapter = new ProductAdapter());
        TextView proxyserver_description = findViewById(R.id.tv_proxyserver_description);
        String description = getString(R.string.proxyserver_description);
        // The description string holds a [PRODUCT_NAME] placeholder that is swapped for the app
        // name string before display.
        description = description.replace("[PRODUCT_NAME]", getString(R.string.app_name_support));
        proxyserver_description.setText(description);

        Button btn = findViewById(R.id.acitivity_shop_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner is shown only outside the China build; onResume hides it again when
                // the screen comes back to the front.
                if (!MirrorApplication.getInstance().isChinaBuild()) {
                    loadingProgressBar.setVisibility(View.VISIBLE);
                }
                // Buys whatever selectedSku holds at click time, which may be the default picked
                // by updateSkus or the last item tapped.
                PaymentManager.getInstance().buyProduct(ShopActivity.this, selectedSku, "ShopActivity");
                AnalyticsManager.getInstance().logScreenEvent("ShopActivity", "", "pay");
            }
        });
        // The China build shows the member layout and hides the business-login link; other builds
        // do the reverse. The guest layout is hidden in both.
        if (MirrorApplication.getInstance().isChinaBuild()) {
            memberLayout.setVisibility(View.VISIBLE);
            wxLogin.setVisibility(View.GONE);
            guestLayout.setVisibility(View.GONE);
        } else {
            guestLayout.setVisibility(View.GONE);
            memberLayout.setVisibility(View.GONE);
            wxLogin.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.tv_bottom_tip).setVisibility(View.GONE);

        TextView privacy = findViewById(R.id.tv_privacy);
        UiUtil.setUnderline(privacy, getString(R.string.text_privacy));
        privacy.setOnClickListener(this::openPrivacy);
        TextView terms = findViewById(R.id.tv_terms);
        UiUtil.setUnderline(terms, getString(R.string.text_terms));
        terms.setOnClickListener(this::openTerms);
        UiUtil.setUnderline(wxLogin, getString(R.string.text_wx_bussiness_subscription));
        wxLogin.setOnClickListener(this::openBusinessMember);

        // The tip text is turned into two clickable regions. The first bracketed pair links to the
        // service agreement and the last pair links to the renewal terms.
        String tipString = tip.getText().toString();
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(tipString);

        int firstStart = tipString.indexOf("《");
        int firstEnd = tipString.indexOf("》");
        // Full-width 《 》 brackets are looked for first; if there is no 《, the code falls back to
        // square brackets.
        if (firstStart == -1) {
            firstStart = tipString.indexOf("[");
            firstEnd = tipString.indexOf("]");
        }
        if (firstStart != -1) {
            // The span runs from the opening bracket through the closing one inclusive, hence end
            // + 1; e.g. in "see 《A》", 《 is at index 4 and 》 at 6, so the span covers [4, 7). Flags
            // 0 use the default span behaviour.
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    startActivity(new Intent(ShopActivity.this, ServiceAgreementActivity.class));
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    // The link is drawn in the tip colour without the default underline.
                    ds.setUnderlineText(false);
                    ds.setColor(getResources().getColor(R.color.shop_tip_color));
                }
            }, firstStart, firstEnd + 1, 0);
        }

        // lastIndexOf picks the final bracket pair. When the text has only one pair, both spans
        // cover the same characters.
        int secondStart = tipString.lastIndexOf("《");
        int secondEnd = tipString.lastIndexOf("》");
        if (secondStart == -1) {
            secondStart = tipString.lastIndexOf("[");
            secondEnd = tipString.lastIndexOf("]");
        }
        if (secondStart != -1) {
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    startActivity(new Intent(ShopActivity.this, RenewTermsActivity.class));
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(getResources().getColor(R.color.shop_tip_color));
                }
            }, secondStart, secondEnd + 1, 0);
        }

        // LinkMovementMethod is needed for the ClickableSpans to receive taps.
        tip.setMovementMethod(LinkMovementMethod.getInstance());
        tip.setText(spannable, TextView.BufferType.SPANNABLE);
        // Registered before loading starts and removed in onDestroy, so purchase results arrive
        // for the whole life of the screen.
        paymentManager.addPurchaseListener(this);
        loadSkuDetails();

        AnalyticsManager.getInstance().logClassName("ShopActivity");
        // Outside the China build the IP-location view and the server description are hidden,
        // although the description text was set above.
        if (!MirrorApplication.getInstance().isChinaBuild()) {
            TextView ipbuyLayout = (TextView)findViewById(R.id.iplocation_layout);
            ipbuyLayout.setVisibility(View.GONE);
            TextView proxyserver_description1 = (TextView)findViewById(R.id.tv_proxyserver_description);
            proxyserver_description1.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addPurchaseListener in onCreate so PaymentManager no longer calls back into a
        // destroyed activity.
        paymentManager.removePurchaseListener(this);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(LoginEvent event) {
        if (event.status == AuthStatus.UnLogin) {
            // Events are posted to every registered subscriber, so only the activity currently in
            // front reacts and shows the login dialog.
            if (MirrorApplication.getInstance().getCurrentActivity() != this) {
                return;
            }
            if (loginDialog == null) {
                loginDialog = new LoginDialog();
                loginDialog.show(getSupportFragmentManager(), "login_dialog");
            } else if (!loginDialog.isResumed() && !loginDialog.isAdded()) {
                // When the held dialog instance is neither resumed nor added, the fragment manager
                // is checked by tag in case another instance is still showing.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("login_dialog");
                // the dialog is already on screen
                if (fragment instanceof LoginDialog &&
                        fragment.isAdded() && fragment.isVisible()) {
                    return;
                }
                // A stale LoginDialog under the same tag is removed and the transaction is run at
                // once, so the following show does not add a second fragment with that tag.
                if (fragment instanceof LoginDialog) {
                    getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    getSupportFragmentManager().executePendingTransactions();
                }

                loginDialog.show(getSupportFragmentManager(), "login_dialog");
            }
        } else if (event.status == AuthStatus.Authorization_Failed) {
            // On an authorization failure the purchase spinner is hidden and the expired-login
            // dialog is shown instead.
            loadingProgressBar.setVisibility(View.INVISIBLE);
            DialogManager.createWechatExpiredDialog(this.getSupportFragmentManager());
        }
    }


    @Override
    public void onProductPurchased(PaymentResult result, Product product) {
        // PurchaseListener callback from PaymentManager; only a successful purchase closes the
        // screen, and other results leave it open.
        if (result == PaymentResult.Successful) {
            finish();
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPurchaseInfoEvent(PurchaseInfoEvent event) {
        super.onPurchaseInfoEvent(event);
        // The base class handles the event first; this screen then reacts only if it is the
        // current activity.
        if (MirrorApplication.getInstance().getCurrentActivity() != this) {
            return;
        }
        // Both a successful purchase-info status and the too-many-devices status close the screen.
        if (event.status == AuthStatus.Success) {
            finish();
        } else if (event.status == AuthStatus.Too_Much_Device) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the spinner shown by the buy button when the user returns from the purchase flow.
        if (!MirrorApplication.getInstance().isChinaBuild()) {
            loadingProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so the @Subscribe methods run only
        // while the screen is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }


    @Override
    protected void handleDialogAction(Bundle args) {
        super.handleDialogAction(args);
        int dialogType = args.getInt("ACTION_TYPE");
        String dialogTag = args.getString("DIALOG_TAG");

        // A missing or empty tag returns early, because switching on a null string would throw.
        if (TextUtils.isEmpty(dialogTag)) return;
        switch (dialogTag) {
            case "DIALOG_GOOGLE_LOGIN":
                // Only action type 3 from the dialog tagged DIALOG_GOOGLE_LOGIN closes the screen.
                if (dialogType == 3) {
                    finish();
                }
                break;
        }
    }

    /**
     * Orders SKUs by their product. The result is decided mostly from o1's product: lifetime items
     * go before anything else, weekly items go after anything else, monthly items go before weekly
     * ones, and yearly items go before everything except lifetime ones.
     */
    private static class ProductOrderComparator implements Comparator<SkuDetailData> {
        @Override
        public int compare(SkuDetailData o1, SkuDetailData o2) {
            Product product = o1.product;
            Product other = o2.product;
            // When o1 is ADRemoveForever or DailyVIPLifeTime, it is placed first whatever o2 is.
            if (product == Product.ADRemoveForever || product == Product.DailyVIPLifeTime) {
                return -1;
            }
            // When o1 is a weekly product, it is placed after o2 whatever o2 is.
            if (product == Product.ADRemoveOneWeek
                    || product == Product.ADRemoveOneWeekForHuawei
                    || product == Product.ADRemoveOneWeekPlanA
                    || product == Product.ADRemoveOneWeekPlanB
                    || product == Product.VIPWeekly
                    || product == Product.DailyVIP7Days
                    || product == Product.VIPWeekly2025) {
                return 1;
            }
            if (product == Product.ADRemoveOneMonth
                    || product == Product.ADRemoveOneMonthForHuawei
                    || product == Product.VIPMonthly
                    || product == Product.DailyVIP30Days) {
                // Monthly vs weekly returns -1, so the monthly item comes first; against anything
                // else the monthly item goes after. E.g. VIPMonthly vs VIPWeekly gives -1.
                if (other == Product.ADRemoveOneWeek
                        || other == Product.ADRemoveOneWeekForHuawei
                        || other == Product.ADRemoveOneWeekPlanA
                        || other == Product.ADRemoveOneWeekPlanB
                        || other == Product.VIPWeekly
                        || other == Product.VIPWeekly2025
                        || other == Product.DailyVIP7Days) {
                    return -1;
                }
                return 1;
            }
            if (product == Product.ADRemoveOneYear
                    || product == Product.ADRemoveOneYear3ft
                    || product == Product.ADRemoveOneYear3ftForHuawei
                    || product == Product.ADRemoveOneYearPlanA
                    || product == Product.ADRemoveOneYearPlanB
                    || product == Product.ADRemoveOneYearSpecialOfferForHuawei
                    || product == Product.ADRemoveOneYearSpecialOffer
                    || product == Product.VIPYear3ft
                    || product == Product.VIPOneYearSpecialOffer
                    || product == Product.VIPYearly
                    || product == Product.VIPYearly2025
                    || product == Product.DailyVIP365Days) {
                // Yearly vs a lifetime product returns 1, so it goes after; against anything else
                // it returns -1. E.g. DailyVIP365Days vs DailyVIP30Days gives -1, so the yearly
                // item comes first.
                if (other == Product.ADRemoveForever
                        || other == Product.VIPLifetime
                        || other == Product.DailyVIPLifeTime) {
                    return 1;
                }
                return -1;
            }
            // Products not named above are always placed after o2.
            return 1;
        }
    }

    /**
     * Holds the filtered SKU list and the index of the highlighted row. It uses an inner class, so
     * it reads and writes the activity's selectedSku and logger directly.
     */
    public class ProductAdapter extends RecyclerView.Adapter {
        private List<SkuDetailData> skus;
        /**
         * Starts at 1, so updateSkus picks a default only when the list has at least two items.
         */
        private int selectedPosition = 1;
        private int previousPosition = -1;

        public void updateSkus(List<SkuDetailData> skuDetailDataList) {
            // A new list is built so that the caller's list is never filtered or sorted in place.
            // Null entries are skipped.
            List<SkuDetailData> skudataList = new ArrayList<>();
            for (SkuDetailData sku : skuDetailDataList) {
                if (sku == null) continue;
                logger.info("setSkuDetailDataList Observer group " + sku.product + " false");
                // Items are collected only outside the China build: the four DailyVIP products,
                // plus TestVIPOneMin in debug-mode config. In the China build the list stays
                // empty.
                if (!MirrorApplication.getInstance().isChinaBuild()) {
                    if (sku.product.equals(Product.DailyVIP7Days)) {
                        skudataList.add(sku);
                    }
                    if (sku.product.equals(Product.DailyVIP30Days)) {
                        skudataList.add(sku);
                    }
                    if (sku.product.equals(Product.DailyVIP365Days)) {
                        skudataList.add(sku);
                    }
                    if (sku.product.equals(Product.DailyVIPLifeTime)) {
                        skudataList.add(sku);
                    }
                    if (MirrorApplication.getInstance().isDebugModeConfig()) {
                        if (sku.product == Product.TestVIPOneMin) {
                            skudataList.add(sku);
                        }
                    }
                }
            }

            if (!skudataList.isEmpty()) {
                Collections.sort(skudataList, new ProductOrderComparator());
                SkuDetailData skuDetailData = skudataList.get(0);
                // If the first item after sorting is a one-time product the user already owns,
                // only that item is kept. E.g. a bought DailyVIPLifeTime sorts first, so
                // [Lifetime, Yearly, Monthly] becomes [Lifetime].
                if (!skuDetailData.product.isSubscription() && skuDetailData.hasBought && skudataList.size() > 1) {
                    skudataList = skudataList.subList(0, 1);
                }
            }
            // The sorted list replaces the old one; the caller must then notify the adapter.
            skus = skudataList;
            logger.warn("Observer ProductAdapter" + skudataList.size());
            // The default index is taken first, then the loop moves the selection to any
            // yearly-type item. The last yearly match wins: with three items, index 1 is chosen,
            // then a Daily365Day item at index 2 replaces it.
            if (selectedPosition < skus.size()) {
                selectedSku = skus.get(selectedPosition);
                for (int i = 0; i < skus.size(); ++i) {
                    //自动的更新默认选项,优先更新年订阅
                    SubscriptionType t = skus.get(i).product.getSubscriptionType();
                    if (t != null && (t.equals(SubscriptionType.OneYear) || t.equals(SubscriptionType.OneYear3ft)
                            || t.equals(SubscriptionType.Daily365Day))) {
                        logger.warn("Observer ProductAdapter" + t.toString());
                        selectedPosition = i;
                        selectedSku = skus.get(i);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // Returns 0 before the first update, so the RecyclerView can be attached before any
            // data arrives.
            return skus == null ? 0 : skus.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Only ProductViewHolder is ever created, so the cast holds.
            bindItem((ProductViewHolder) holder, position);
        }

        @Override
        public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ShopActivity.this).inflate(R.layout.recyclerview_product_item, parent, false);
            return new ProductViewHolder(view);
        }

        // 动态创建渐变背景
        private GradientDrawable createGradientBackground(int StrokeColor,int endColor,int startColor) {
            // Builds a rounded 10 dp rectangle with a 2 dp border and a linear gradient. Each call
            // creates a new drawable, so rows never share one background.
            GradientDrawable gradient = new GradientDrawable();
            gradient.setCornerRadius(UiUtil.dpToPx(ShopActivity.this, 10)); // 圆角
            gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            gradient.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);  // 渐变方向
            gradient.setDither(true);
            gradient.setStroke((int) UiUtil.dpToPx(ShopActivity.this, 2), StrokeColor); // 边框
            // The parameters arrive as (stroke, end, start) but the colours are set as {start,
            // end}. With RIGHT_LEFT orientation, startColor is drawn at the right edge.
            gradient.setColors(new int[]{startColor, endColor});
            return gradient;
        }

        /**
         * Sets the click handler, price, selection styling and title for one row. The styling
         * depends on whether the row's adapter position equals selectedPosition.
         */
        public void bindItem(ProductViewHolder holder, int position) {
            SkuDetailData skuDetailData = skus.get(position);
            logger.debug("current position:" +holder.getAdapterPosition()+"selposition:"+selectedPosition);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped SKU becomes the purchase target. A full data-set refresh rebinds
                    // every row, which removes the highlight from the previous row and draws it on
                    // this one.
                    selectedSku = skuDetailData;
                    previousPosition = selectedPosition;
                    selectedPosition = holder.getAdapterPosition();
                    holder.itemView.setSelected(true);
                    ProductAdapter.this.notifyDataSetChanged();
                }
            });
            // Outside the China build the price gets a ¥ prefix and the description is shown; in
            // the China build the price string is shown as is and the description is hidden.
            if (!MirrorApplication.getInstance().isChinaBuild()) {
                holder.priceView.setText("¥"+skuDetailData.price);
                holder.descriptionView.setText(skuDetailData.productDesc);
                holder.descriptionView.setVisibility(View.VISIBLE);
            } else {
                holder.priceView.setText(skuDetailData.price);
                holder.descriptionView.setVisibility(View.GONE);
            }

            // The selected row gets a gradient whose colours depend on its subscription type.
            // Products with no subscription type use the lifetime colours.
            if (holder.getAdapterPosition() == selectedPosition) {
                if (skuDetailData.product.getSubscriptionType() != null) {
                    switch (skuDetailData.product.getSubscriptionType()) {
                        case WeekNonAuto:
                            holder.itemView.setBackground(createGradientBackground(getResources().getColor(2131099918), getResources().getColor(2131099848),getResources().getColor(2131099932)));
                            holder.priceView.setTextColor(ContextCompat.getColor(ShopActivity.this, 2131099908));
                            break;
                        case TestVipOneMin:
                        case OneWeek:
                        case Daily7Day:
                            holder.itemView.setBackground(createGradientBackground(getResources().getColor(R.color.pay_item_select_end), getResources().getColor(2131099848),getResources().getColor(R.color.pay_item_select_stroke)));
                            holder.priceView.setTextColor(ContextCompat.getColor(ShopActivity.this, R.color.pay_item_price_select_end_color));
                            break;
                        case OneMonth:
                        case Daily30Day:
                            holder.itemView.setBackground(createGradientBackground(getResources().getColor(R.color.pay_item_select_end_med), getResources().getColor(2131099846),getResources().getColor(R.color.pay_item_select_stroke_med)));
                            holder.priceView.setTextColor(ContextCompat.getColor(ShopActivity.this, R.color.pay_item_price_select_end_med_color));
                            break;
                        case OneYearSpOffer:
                        case OneYear:
                        case OneYear3ft:
                        case HalfYear:
                        case Daily365Day:
                            holder.itemView.setBackground(createGradientBackground(getResources().getColor(R.color.pay_item_select_end_long), getResources().getColor(2131099850),getResources().getColor(R.color.pay_item_select_stroke_long)));
                            holder.priceView.setTextColor(ContextCompat.getColor(ShopActivity.this, R.color.pay_item_price_select_end_long_color));
                            break;
                        case Permanent:
                        case DailyLifetime:
                            holder.itemView.setBackground(createGradientBackground(getResources().getColor(R.color.pay_item_select_end_lifetime), getResources().getColor(2131099844),getResources().getColor(R.color.pay_item_select_stroke_lifetime)));
                            holder.priceView.setTextColor(ContextCompat.getColor(ShopActivity.this, R.color.pay_item_price_select_end_lifetime_color));
                            break;
                    }
                }else {
                    holder.itemView.setBackground(createGradientBackground(getResources().getColor(R.color.pay_item_select_end_lifetime), getResources().getColor(2131099844),getResources().getColor(R.color.pay_item_select_stroke_lifetime)));
                    holder.priceView.setTextColor(ContextCompat.getColor(ShopActivity.this, R.color.pay_item_price_select_end_lifetime_color));
                }
            } else {
               // Unselected rows all share the default gradient and price colour, whatever their
               // type.
               holder.itemView.setBackground(createGradientBackground(getResources().getColor(R.color.pay_item_def_end), getResources().getColor(R.color.text_color_01),getResources().getColor(R.color.text_color_01)));
               holder.priceView.setTextColor(getResources().getColor(R.color.pay_item_price_def_end_color));
            }
            // The title comes from a string resource or from the SKU's own product name, depending
            // on the subscription type. The badge is shown only for the yearly types.
            if (skuDetailData.product.getSubscriptionType() != null) {
                switch (skuDetailData.product.getSubscriptionType()) {
                    case TestVipOneMin:
                    case Daily7Day:
                        holder.titleView.setText(skuDetailData.productName);
                        holder.badgeLayout.setVisibility(View.INVISIBLE);
                        break;
                    case OneWeek:
                        holder.titleView.setText(ShopActivity.this.getString(R.string.text_weekly_subscription));
                        holder.badgeLayout.setVisibility(View.INVISIBLE);
                        break;
                    case WeekNonAuto:
                        holder.titleView.setText(ShopActivity.this.getString(R.string.text_weekly_non_auto_subscription));
                        holder.badgeLayout.setVisibility(View.INVISIBLE);
                        break;
                    case OneMonth:
                        holder.titleView.setText(ShopActivity.this.getString(R.string.text_monthly_subscription));
                        holder.badgeLayout.setVisibility(View.INVISIBLE);
                        break;
                    case Daily30Day:
                        holder.titleView.setText(skuDetailData.productName);
                        holder.badgeLayout.setVisibility(View.INVISIBLE);
                        break;
                    case HalfYear:
                        holder.titleView.setText(ShopActivity.this.getString(R.string.text_yearly_subscription));
                        holder.badgeLayout.setVisibility(View.INVISIBLE);
                        break;
                    // Special-offer yearly items also set the badge's offer text. Other badged
                    // types leave whatever text the layout or a recycled holder already has.
                    case OneYearSpOffer:
                        holder.titleView.setText(ShopActivity.this.getString(R.string.text_yearly_subscription));
                        holder.badgeLayout.setVisibility(View.VISIBLE);
                        holder.offerView.setText(ShopActivity.this.getString(R.string.proxyserver_half_off));
                        break;
                    case OneYear:
                    case OneYear3ft:
                        holder.titleView.setText(ShopActivity.this.getString(R.string.text_yearly_subscription));
                        holder.badgeLayout.setVisibility(View.VISIBLE);
                        break;
                    case Daily365Day:
                        holder.titleView.setText(skuDetailData.productName);
                        holder.badgeLayout.setVisibility(View.VISIBLE);
                        break;
                    case DailyLifetime:
                    case Permanent:
                        holder.titleView.setText(ShopActivity.this.getString(R.string.text_lifetime_purchase));
                        holder.badgeLayout.setVisibility(View.INVISIBLE);
                        break;
                }
            } else {
                // Products without a subscription type are titled as lifetime purchases, matching
                // the lifetime styling used for them above.
                holder.titleView.setText(ShopActivity.this.getString(R.string.text_lifetime_purchase));
                holder.badgeLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Caches the child views of one product row, so bindItem does not search the layout again on
     * each rebind.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView priceView;
        LinearLayout badgeLayout;
        TextView offerView;
        TextView descriptionView;

        ProductViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_item_title);
            priceView = itemView.findViewById(R.id.tv_item_price);
            badgeLayout = itemView.findViewById(R.id.linearlayout_bestuse);
            offerView = itemView.findViewById(R.id.tv_item_title_offer);
            descriptionView = itemView.findViewById(R.id.tv_item_description);
        }
    }

}
