/*
 * Builds a profile screen with a status card, which shows whether the user owns an ad-removal plan
 * or account membership, and a menu list of actions below it. initData inflates the layout, binds
 * the views, builds the menu adapter, lets initPaymentState pick one of three card setups, and
 * then registers with EventBus. The card is driven by observers on PaymentManager's LiveData
 * values, which all lead into updateSubscriptionUi; that method falls back to resetProfileUi when
 * the value is false. onResume re-emits those values and reloads the menu. Login and purchase
 * events show or hide a progress overlay, but only while this activity is the current one.
 */
package com.obtazo.swiftlink.mirror.activity;

import app.popup.RateMeDialog;
import app.popup.SpacingItemDecoration;
import app.util.UiUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import events.AuthStatus;
import events.LoginEvent;
import events.PurchaseInfoEvent;
import events.SyncRightEvent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.Account.AccountManager;
import com.obtazo.swiftlink.mirror.Account.model.PurchasedInfo;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.uicommon.feedback.CreateTicketActivity;
import com.obtazo.swiftlink.mirror.pay.PaymentFactory;
import com.obtazo.swiftlink.mirror.pay.PaymentManager;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;
import com.obtazo.swiftlink.mirror.ui.Dialog.InformationDialog;
import com.obtazo.swiftlink.mirror.ui.NoScrollLinearLayoutManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The views found in initData are held in fields and restyled by resetProfileUi and
 * updateSubscriptionUi, so initData must have run before either method is called.
 */
public class ProfileActivity extends BaseToolbarActivity {

    /**
     * Logs errors caught during view setup, binding and resume, and the purchase state when a
     * restore starts.
     */
    private Logger profileLogger = Logger.getLogger("MineFragment");

    /**
     * Holds the menu list; it is looked up and configured in initRecyclerView.
     */
    private RecyclerView recyclerView;

    /**
     * Created in initRecyclerView; null until then, which is why updateSubscriptionUi checks it
     * before reloading.
     */
    private MenuAdapter adapter;

    /**
     * Title paid.
     */
    private TextView titleView3;

    /**
     * Description paid.
     */
    private TextView descriptionView;
    /**
     * Time validity.
     */
    private TextView expiryView;

    /**
     * Opens ShopActivity; hidden once a plan or membership is shown and made visible again by
     * resetProfileUi.
     */
    private Button actionButton;

    /**
     * The card background, which is swapped per plan through setBackgroundResource.
     */
    private ConstraintLayout container;

    /**
     * The validity hint; resetProfileUi keeps its space as INVISIBLE, while the paid states remove
     * it with GONE.
     */
    private TextView hintView;

    private ImageView iconView;

    /**
     * The spinner inside progressContainer; the login and purchase event handlers change both
     * views together.
     */
    private ProgressBar progressBar;

    /**
     * An overlay shown while a login request is in progress; its click listener swallows taps.
     */
    private View progressContainer;

    /**
     * Captured once at construction; restore and the subscription-management call go through this
     * field, while the rest of the class calls PaymentManager.getInstance() directly.
     */
    private PaymentManager paymentManager = PaymentManager.getInstance();

    /**
     * A link that opens the order history; every styling path in this class sets it GONE.
     */
    private TextView manageView;

    /**
     * Picks the card setup once at startup: a non-China build with payment support observes both
     * LiveData values, a non-China build without support shows a static card with a tappable
     * restore link, and a China build observes only the ad-removal flag. The expiry text starts
     * hidden, and resetProfileUi applies the default styling before any observer fires.
     */
    private void initPaymentState() {
        expiryView.setVisibility(View.INVISIBLE);

        resetProfileUi();

        if (!MirrorApplication.getInstance().isChinaBuild()) {
            // Both checks must pass: general payment support, and support for the payment object
            // that the factory creates for the application context.
            if (PaymentManager.getInstance().isSupportPayment() && PaymentManager.getInstance().isPaymentSupport(
                    PaymentFactory.createPayment(MirrorApplication.getInstance().getApplicationContext()))) {
                container.setVisibility(View.VISIBLE);
                titleView3.setVisibility(View.VISIBLE);
                descriptionView.setVisibility(View.VISIBLE);
                // observeForever delivers the current value as soon as a value is set, so the card
                // is restyled straight away and again on every change, regardless of lifecycle
                // state.
                PaymentManager.getInstance().hasBoughtADRemove().observeForever(new Observer<Boolean>() {
                    @Override
                    public void onChanged(Boolean value) {
                        updateSubscriptionUi(value);
                    }
                });

                // Any non-zero subscribe type counts as subscribed; 0 is passed to
                // updateSubscriptionUi as false, which resets the card.
                PaymentManager.getInstance().getSubscribeType().observeForever(new Observer<Integer>() {
                    @Override
                    public void onChanged(Integer value) {
                        updateSubscriptionUi(value != 0);
                    }
                });
            } else {
                expiryView.setVisibility(View.INVISIBLE);
                titleView3.setVisibility(View.INVISIBLE);
                actionButton.setVisibility(View.INVISIBLE);
                hintView.setVisibility(View.GONE);
                descriptionView.setVisibility(View.VISIBLE);

                // With no payment support there is nothing to observe, so the card keeps the
                // new-user look and only the description text and the restore link are shown.
                container.setBackgroundResource(R.drawable.profile_card_new);
                iconView.setBackgroundResource(R.mipmap.profile_icon_new);

                // The restore link text is appended last, after a newline, so that it alone can be
                // made clickable by measuring from the end of the message.
                String message = getText(R.string.profile_no_payment_msg) + "\n" + getString(R.string.profile_restore_link);
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append(message);

                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        restorePurchaseState();
                    }
                };
                // The span covers the last linkLength characters. For example, a 20-character
                // message whose link text is 7 characters long gets a span from 13 to 20, so only
                // the link part triggers restorePurchaseState.
                builder.setSpan(clickableSpan, message.length() - getString(R.string.profile_restore_link).length(),
                        message.length(), 0);
                descriptionView.setText(builder, TextView.BufferType.SPANNABLE);
                // Without LinkMovementMethod the TextView would draw the span but never deliver
                // taps to ClickableSpan.onClick.
                descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
                descriptionView.setTextColor(Color.parseColor("#FF411388"));
                titleView3.setTextColor(Color.parseColor("#FF411388"));
            }
        } else {
            // The China build skips the payment-support check and the subscribe-type observer, so
            // the card reacts only to the ad-removal flag.
            descriptionView.setVisibility(View.VISIBLE);
            PaymentManager.getInstance().hasBoughtADRemove().observeForever(new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean value) {
                    updateSubscriptionUi(value);
                }
            });
        }
    }

    /**
     * Does nothing on purpose; registering any click listener makes the overlay clickable, so
     * touches stop there instead of reaching the views beneath it.
     */
    private static void ignoreClick(View view) {
    }

    /**
     * Shown from the toolbar title, whose click listener is installed in onResume.
     */
    private void showTipsDialog(View v) {
        InformationDialog.showDefaultCancel(1, "tips", "message1", "ok", true, true,
                this.getSupportFragmentManager(), "tag");
    }

    /**
     * Starts a purchase restore from the menu or from the card link. The card is reset first only
     * when neither an ad-removal purchase nor old-user status applies, so an existing paid or
     * old-user card stays on screen while the restore runs.
     */
    private void restorePurchaseState() {
        profileLogger.info("hasBoughtADRemove:" + PaymentManager.getInstance().hasBoughtADRemove().getValue() +
                "getIsOldUser:" + MirrorApplication.getInstance().isOldUser());
        if (!(boolean) PaymentManager.getInstance().hasBoughtADRemove().getValue()
                && !MirrorApplication.getInstance().isOldUser()) {
            resetProfileUi();
        }
        paymentManager.restore(this, true);
    }

    /**
     * The single sink for both LiveData observers. It reloads the menu (whose login or account row
     * depends on account state) and then restyles the card: false resets it, an ad-removal
     * purchase styles it by subscribe type, and account membership styles it from AccountManager's
     * purchased info. When value is true but neither check holds, the card is left unchanged.
     */
    private void updateSubscriptionUi(boolean value) {
        // The adapter may not exist yet if initRecyclerView threw; once built, loadItems always
        // fills it with at least seven rows.
        if (adapter != null && adapter.getItemCount() != 0) {
            adapter.loadItems();
        }
        if (!value) {
            resetProfileUi();
        } else if (MirrorApplication.getInstance().isAdRemoveBought()) {
            manageView.setVisibility(View.GONE);
            /*remove ad payment*/
            descriptionView.setText(R.string.profile_paid_desc);
            actionButton.setVisibility(View.INVISIBLE);
            hintView.setVisibility(View.GONE);
            // Reads the current subscribe type directly instead of using the observer's argument,
            // because this method is also reached from the boolean observer.
            int y = (int) PaymentManager.getInstance().getSubscribeType().getValue();
            if (y == 1) {
                titleView3.setText(R.string.profile_plan_1);
                iconView.setBackgroundResource(R.mipmap.profile_icon_1);
                container.setBackgroundResource(R.drawable.profile_card_1);
                descriptionView.setTextColor(Color.parseColor("#FF7E5F5F"));
                descriptionView.setText(R.string.profile_paid_desc);
                titleView3.setTextColor(Color.parseColor("#FF860422"));
            } else if (y == 2) {
                titleView3.setText(R.string.profile_plan_2);
                container.setBackgroundResource(R.drawable.profile_card_2);
                iconView.setBackgroundResource(R.mipmap.profile_icon_2);
                descriptionView.setTextColor(Color.parseColor("#FF7E695F"));
                descriptionView.setText(R.string.profile_paid_desc);
                titleView3.setTextColor(Color.parseColor("#FF862704"));
            } else if (y == 3) {
                titleView3.setText(R.string.profile_plan_3);
                container.setBackgroundResource(R.drawable.profile_card_3);
                iconView.setBackgroundResource(R.mipmap.profile_icon_3);
                descriptionView.setTextColor(Color.parseColor("#FF596C80"));
                descriptionView.setText(R.string.profile_paid_desc);
                titleView3.setTextColor(Color.parseColor("#FF1F5288"));
            } else if (y == 5) {
                titleView3.setText(getString(R.string.profile_plan_2));
                container.setBackgroundResource(R.drawable.profile_card_2);
                iconView.setBackgroundResource(R.mipmap.profile_icon_2);
                descriptionView.setTextColor(Color.parseColor("#FF7E695F"));
                descriptionView.setText(R.string.profile_paid_desc);
                titleView3.setTextColor(Color.parseColor("#FF862704"));
            } else if (y == 4) {
                titleView3.setText(R.string.profile_plan_4);
                container.setBackgroundResource(R.drawable.profile_card_4);
                iconView.setBackgroundResource(R.mipmap.profile_icon_4);
                descriptionView.setTextColor(Color.parseColor("#FF411388"));
                descriptionView.setText(R.string.profile_paid_desc);
                titleView3.setTextColor(Color.parseColor("#FF570CCC"));
            } else if (y == 6) {
                // Type 6 has its own title but shares the type 3 card, icon and colours.
                titleView3.setText(R.string.profile_plan_6);
                container.setBackgroundResource(R.drawable.profile_card_3);
                iconView.setBackgroundResource(R.mipmap.profile_icon_3);
                descriptionView.setTextColor(Color.parseColor("#FF596C80"));
                descriptionView.setText(R.string.profile_paid_desc);
                titleView3.setTextColor(Color.parseColor("#FF1F5288"));
            }
        } else if (MirrorApplication.getInstance().isAccountVip()) {
            manageView.setVisibility(View.GONE);
            actionButton.setVisibility(View.INVISIBLE);
            hintView.setVisibility(View.GONE);
            titleView3.setVisibility(View.VISIBLE);
            // Membership details come from the account rather than from PaymentManager; the title
            // and expiry both come from the purchased info.
            PurchasedInfo info = AccountManager.getInstance().getPurchasedInfo();
            titleView3.setText(info.getTitle());
            container.setBackgroundResource(R.drawable.profile_card_2);
            iconView.setBackgroundResource(R.mipmap.profile_icon_2);
            updateExpiryText(info.getExpiredTime());
            descriptionView.setTextColor(Color.parseColor("#FF7E695F"));
            descriptionView.setText(R.string.profile_paid_desc);
            titleView3.setTextColor(Color.parseColor("#FF862704"));
        }
    }

    /**
     * Shows the expiry line only for a usable value; null, empty, or any string containing the
     * substring 9999 leaves the view as it was, which after resetProfileUi or initPaymentState is
     * INVISIBLE.
     */
    private void updateExpiryText(String expiredTime) {
        if (expiredTime == null || expiredTime.isEmpty()) {
            return;
        }
        if (expiredTime.contains("9999")) {
            return;
        }
        expiryView.setVisibility(View.VISIBLE);
        // The formatted time is followed by a space and the localised suffix; if parsing fails,
        // formatExpiredTime returns the raw text, which is shown instead.
        String expire = formatExpiredTime(expiredTime) + " " + getString(R.string.profile_expire_suffix);
        expiryView.setText(expire);
    }

    private void openManageSubscription() {
        paymentManager.showManageSubscription(this, 3);
    }

    /**
     * Runs the setup in a fixed order: the content layout must be set before any findViewById, the
     * menu must be built before initPaymentState because its observers reload the adapter, and
     * EventBus registration comes last so handlers find the views ready.
     */
    @Override
    protected void initData(Bundle bundle) {
        super.initData(bundle);
        setContentLayout(R.layout.activity_profile);

        setTitle(R.string.profile_title);

        setTitleColor(getColor(R.color.profile_toolbar_title));

        titleView3 = (TextView) findViewById(R.id.titleView3);

        descriptionView = findViewById(R.id.descriptionView);
        expiryView = findViewById(R.id.expiryView);

        container = findViewById(R.id.layout);

        actionButton = findViewById(R.id.btAction);
        hintView = findViewById(R.id.valid_for_hint);
        iconView = findViewById(R.id.statusIcon);
        progressBar = findViewById(R.id.progressBar);
        progressContainer = findViewById(R.id.progressContainer);
        manageView = findViewById(R.id.manageView);

        progressContainer.setOnClickListener(v -> ignoreClick(v));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the China build the shop opens only when checkLogin(true) reports a logged-in
                // account; otherwise the tap is dropped.
                if (MirrorApplication.getInstance().isChinaBuild()
                        && !AccountManager.getInstance().checkLogin(true)) {
                    return;
                }
                startActivity(new Intent(ProfileActivity.this, ShopActivity.class));
            }
        });
        UiUtil.setUnderline(manageView, getString(R.string.profile_manage_orders));
        manageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProfileActivity.this, HGHistoryOrderActivity.class));
            }
        });

        // A failure in the menu or card setup is logged rather than thrown, so the activity still
        // opens and still registers for events.
        try {
            initRecyclerView(this);
            initPaymentState();
        } catch (Exception e) {
            profileLogger.error("initViews:" + e.toString());
        }

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration at the end of initData so the bus drops its reference to this
        // activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onLoginEvent(LoginEvent event) {
        super.onLoginEvent(event);

        if (MirrorApplication.getInstance().getCurrentActivity() != this) return;

        if (event.status == AuthStatus.Cancel) {
            progressBar.setVisibility(View.GONE);
            progressContainer.setVisibility(View.GONE);
        } else if (event.status == AuthStatus.Authorization_Failed) {
            progressBar.setVisibility(View.GONE);
            progressContainer.setVisibility(View.GONE);
        } else if (event.status == AuthStatus.Requesting) {
            progressBar.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.VISIBLE);
        } else {
            if (event.status == AuthStatus.Success || event.status == AuthStatus.UnLogin) {
            } else {
                progressBar.setVisibility(View.GONE);
                progressContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onPurchaseInfoEvent(PurchaseInfoEvent event) {
        super.onPurchaseInfoEvent(event);

        if (MirrorApplication.getInstance().getCurrentActivity() != this) return;

        progressBar.setVisibility(View.GONE);
        progressContainer.setVisibility(View.GONE);

        if (event.status == AuthStatus.Success) {
            adapter.loadItems();
        } else if (event.status == AuthStatus.Too_Much_Device) {
            DialogManager.createMessageDialog(MirrorApplication.getInstance().getAppName(), event.message,
                    this.getSupportFragmentManager());
        }
    }

    /**
     * Runs each time the screen returns to the foreground, so purchases made in other screens show
     * up here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {

            // The getters are cast to MutableLiveData because setValue is needed for the re-emit;
            // a getter that returned another LiveData type would throw here and be caught below.
            MutableLiveData<Integer> liveData =
                    (MutableLiveData<Integer>) PaymentManager.getInstance().getSubscribeType();
            MutableLiveData<Boolean> isADRemove =
                    (MutableLiveData<Boolean>) PaymentManager.getInstance().hasBoughtADRemove();
            // re-emit the current values so observers refresh the UI
            liveData.setValue(liveData.getValue());
            // Each setValue triggers updateSubscriptionUi through its observer, so the card is
            // restyled twice: once from the subscribe type and once from the ad-removal flag.
            isADRemove.setValue(isADRemove.getValue());
            adapter.loadItems();
            // The shared static flag requests one restore; it is cleared right after the call, so
            // the next resume does not repeat it.
            if (BaseActivity.needRestorePurchase) {
                paymentManager.restore(this, true);
                BaseActivity.needRestorePurchase = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            profileLogger.error("onHiddenChanged:" + e.toString());
        }

        // Set on every resume; a new listener replaces the previous one.
        setTitleClickListener(v -> this.showTipsDialog(v));
    }

    @Override
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onSyncRightEvent(SyncRightEvent event) {
        super.onSyncRightEvent(event);

        throw null;
    }

    /**
     * Uses a plain LinearLayoutManager and adds spacing through SpacingItemDecoration. Creating
     * the adapter fills the menu, because the MenuAdapter constructor calls loadItems.
     */
    public void initRecyclerView(Activity activity) {

        recyclerView = findViewById(R.id.mainRecyclerView);
        NoScrollLinearLayoutManager manager = new NoScrollLinearLayoutManager(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new MenuAdapter(activity);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SpacingItemDecoration(10, 20, 10, 20));
    }

    /**
     * Keeps MenuItem rows in a raw list and maps each row's action code to a screen or a call in
     * createClickListener.
     */
    class MenuAdapter extends RecyclerView.Adapter {

        private ArrayList items = new ArrayList();

        private Activity activity;

        /**
         * Load all item into item menu.
         */
        public void loadItems() {
            // Clearing first makes loadItems idempotent: each call rebuilds the full list instead
            // of appending duplicates.
            items.clear();

            // An account row (code 15) or a login row (code 14) is added only when shouldShowAds
            // is true. Because the list was just cleared, insertion at index 0 places the row
            // first, just as add would.
            if (MirrorApplication.getInstance().shouldShowAds(activity)) {
                /* Login IN/OUT */
                if (AccountManager.getInstance().getAccountInfo() != null) {
                    items.add(0,
                            new MenuItem(R.mipmap.profile_menu_ic_account, getResources().getString(R.string.profile_menu_account),
                                    15));

                } else {
                    items.add(new MenuItem(R.mipmap.profile_menu_ic_login, getResources().getString(R.string.profile_menu_login), 14));
                }
            }

            // The fixed rows follow in this order with these action codes: restore 12, settings 6,
            // permissions 13, help 0, feedback 1, WeChat 9 and about 4.
            items.add(new MenuItem(R.mipmap.profile_menu_ic_restore,
                    getResources().getString(R.string.profile_menu_restore), 12));

            items.add(new MenuItem(R.mipmap.profile_menu_ic_settings,
                    getResources().getString(R.string.profile_menu_settings), 6));

            items.add(new MenuItem(R.mipmap.profile_menu_ic_permissions,
                    getResources().getString(R.string.profile_menu_permissions), 13));

            items.add(new MenuItem(R.mipmap.profile_menu_ic_help,
                    getResources().getString(R.string.profile_menu_help), 0));
            items.add(new MenuItem(R.mipmap.profile_menu_ic_feedback,
                    getResources().getString(R.string.profile_menu_feedback), 1));
            items.add(new MenuItem(R.mipmap.profile_menu_ic_wechat,
                    getResources().getString(R.string.profile_menu_wechat), 9));

            items.add(new MenuItem(R.mipmap.profile_menu_ic_about,
                    getResources().getString(R.string.profile_menu_about), 4));

            // A full refresh rebinds every visible row, which also replaces the position-based
            // click listeners.
            notifyDataSetChanged();
        }

        /**
         * Stores the activity before loadItems, because shouldShowAds receives it.
         */
        public MenuAdapter(Activity activity) {
            super();
            this.activity = activity;
            loadItems();
        }

        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(activity).inflate(R.layout.item_profile_menu, parent, false);
            return new MenuViewHolder(itemView);
        }

        /**
         * Reads title and icon from the item at this position and attaches a listener built for
         * that position; an exception while attaching is logged and the row remains without a new
         * listener.
         */
        public void bindViewHolder(MenuViewHolder holder, final int position) {
            holder.setLabel(((MenuItem) items.get(position)).getTitle());
            holder.setIcon(((MenuItem) items.get(position)).getIconRes());
            try {
                holder.itemView.setOnClickListener(createClickListener(position));
            } catch (Exception e) {
                e.printStackTrace();
                profileLogger.error("onBindViewHolder:" + e.toString());
            }
        }

        /**
         * The position is captured when the listener is created and the item is looked up again at
         * click time, so the code that runs depends on the list contents at that moment.
         */
        private View.OnClickListener createClickListener(int position) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;

                    // Dispatches on the action code stored in the MenuItem, not on the row's
                    // position; codes without a case fall through to default and do nothing.
                    switch (((MenuItem) items.get(position)).getAction()) {

                        case 0:
                            MirrorApplication.getInstance().openInAppHelp(ProfileActivity.this);
                            break;
                        case 1:
                            intent = new Intent(activity, CreateTicketActivity.class);
                            startActivity(intent);
                            break;
                        case 2:
                            String contentString =
                                    getResources().getString(R.string.profile_share_hi) + "\n";
                            // Builds the share text from a greeting line, the body text and a
                            // fixed web address.
                            contentString += getResources().getString(R.string.profile_share_body) +
                                    "\nhttps://www.app-site.example/index.html";
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.profile_share_subject));
                            shareIntent.putExtra(Intent.EXTRA_TEXT, contentString);
                            // NEW_TASK is set on the inner share intent; the chooser itself is
                            // started from this activity.
                            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ProfileActivity.this.startActivity(
                                    Intent.createChooser(shareIntent, activity.getTitle()));
                            break;
                        case 4:
                            intent = new Intent(activity, AboutActivity.class);
                            startActivity(intent);
                            break;
                        case 5:
                            RateMeDialog.getInstance(activity, activity.getWindow()).show();
                            break;
                        case 6:
                            startActivity(new Intent(activity, MirrorSettingActivity.class));
                            break;
                        case 7:
                            startActivity(new Intent(activity, ShopActivity.class));
                            break;
                        case 9:
                            MirrorApplication.getInstance().openWechatHelp();
                            break;
                        case 12:
                            restorePurchaseState();
                            break;
                        case 13:
                            startActivity(new Intent(activity, PermissionCheckActivity.class));
                            break;
                        case 14: /* Login */
                            AccountManager.getInstance().weChatLogin(getSupportFragmentManager());
                            break;
                        case 15: /* Verify and open my account activity */
                            // Starts a purchased-info check with a null argument and opens the
                            // account screen at once, without waiting for the result.
                            AccountManager.getInstance().verifyPurchasedInfo(null);
                            startActivity(new Intent(activity, AccountActivity.class));
                            break;
                        case 16: /* open subscription management */
                            openManageSubscription();
                            break;
                        default:
                            break;
                    }
                }
            };
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((MenuViewHolder) holder, position);
        }

        /**
         * An immutable row value: icon resource, display title, and the action code read by the
         * click listener.
         */
        class MenuItem {
            private int iconRes;
            private String title;
            private int action;

            public int getIconRes() {
                return iconRes;
            }

            public String getTitle() {
                return title;
            }

            public int getAction() {
                return action;
            }

            public MenuItem(int iconRes, String title, int action) {
                super();
                this.iconRes = iconRes;
                this.title = title;
                this.action = action;
            }
        }

    }

    /**
     * Caches the icon and label views of one inflated item_profile_menu row so that rebinding
     * avoids repeated lookups.
     */
    class MenuViewHolder extends RecyclerView.ViewHolder {

        private TextView labelView;

        private ImageView iconView;

        public MenuViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.menuItemIcon);
            labelView = (TextView) itemView.findViewById(R.id.menuItemLabel);
        }

        public void setIcon(int iconRes) {
            iconView.setImageResource(iconRes);
        }

        public void setLabel(String label) {
            labelView.setText(label);
        }
    }

    /**
     * Restores the unpaid card: hides the expiry text and the manage link and shows the shop
     * button. Old users get the old-user card and texts, and everyone else gets the new-user card
     * and texts. It is also called from restorePurchaseState and from updateSubscriptionUi when
     * the observed value is false.
     */
    public void resetProfileUi() {
        expiryView.setVisibility(View.INVISIBLE);
        if (MirrorApplication.getInstance().isOldUser()) {
            titleView3.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.VISIBLE);
            manageView.setVisibility(View.GONE);
            hintView.setVisibility(View.INVISIBLE);
            container.setBackgroundResource(R.drawable.profile_card_old);
            iconView.setBackgroundResource(R.mipmap.profile_icon_old);
            descriptionView.setText(getText(R.string.profile_old_user_desc));
            descriptionView.setTextColor(Color.parseColor("#FF717171"));
            titleView3.setTextColor(Color.parseColor("#FF565656"));
            titleView3.setText(R.string.profile_old_user_title);
        } else {
            titleView3.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.VISIBLE);
            manageView.setVisibility(View.GONE);
            hintView.setVisibility(View.INVISIBLE);
            descriptionView.setVisibility(View.VISIBLE);
            container.setBackgroundResource(R.drawable.profile_card_new);
            iconView.setBackgroundResource(R.mipmap.profile_icon_new);
            descriptionView.setText(getText(R.string.profile_new_user_desc));
            descriptionView.setTextColor(Color.parseColor("#FF411388"));
            titleView3.setTextColor(Color.parseColor("#FF411388"));
            titleView3.setText(R.string.profile_new_user_title);
        }
    }

    /**
     * Converts a server time string into a shorter display form. Only the first 19 characters are
     * kept, which is exactly the length of yyyy-MM-dd HH:mm:ss, so trailing fractions or zone text
     * are dropped. The value is parsed as GMT+8 and printed in the device's default time zone.
     */
    public String formatExpiredTime(String expiredTime) {
        try {
            // A string shorter than 19 characters throws here, and the catch returns it unchanged.
            expiredTime = expiredTime.substring(0, 19);
            expiredTime = expiredTime.strip();
            /** convert time yyyy-MM-dd HH:mm:ss to yyyy/MM/dd HH:mm **/
            DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format1.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            Date dt1 = format1.parse(expiredTime);
            DateFormat format2 = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            return format2.format(dt1);
        } catch (Exception e) {
            e.printStackTrace();
            // Returns whatever the variable holds when the failure occurs: the original text if
            // substring threw, or the truncated and stripped text if parsing failed.
            return expiredTime;
        }
    }

}
