/*
 * Builds the settings tab. Once the view exists, it binds the banner widgets, hides the banner and
 * fills a list with fixed menu entries, and a click listener turns each entry's action code into a
 * screen, a share chooser, a rate dialog or a web page. Purchase state comes from the shared
 * PaymentManager singleton. checkAdRemoval shows the upgrade banner to users who neither bought ad
 * removal nor count as old users, then requests SKU details and reports or restores purchases in
 * the callback. When the fragment is shown again, the purchase LiveData values are set again so
 * their observers run once more.
 */
package com.obtazo.swiftlink.mirror.fragment;

import app.popup.RateMeDialog;
import app.popup.SpacingItemDecoration;

import app.util.ToastHelper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.AboutActivity;
import com.obtazo.swiftlink.mirror.activity.LoginTipActivity;
import com.obtazo.swiftlink.mirror.activity.MirrorSettingActivity;
import com.obtazo.swiftlink.mirror.activity.PermissionCheckActivity;
import com.obtazo.swiftlink.mirror.activity.ShopActivity;
import com.obtazo.uicommon.feedback.CreateTicketActivity;
import com.obtazo.swiftlink.mirror.ui.NoScrollLinearLayoutManager;

import analytics.Analytics;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import com.obtazo.swiftlink.mirror.pay.PaymentManager;
import com.obtazo.swiftlink.mirror.pay.PaymentResult;
import com.obtazo.swiftlink.mirror.pay.SkuDetailListener;

/**
 * The widget fields stay null until onViewCreated binds them, so every method that touches the
 * banner or the list must run after that.
 */
public class MineFragment extends Fragment {

    private TextView titleText;
    private TextView subtitleText;
    private ConstraintLayout bannerLayout;
    private Button upgradeButton;
    private TextView badgeText;
    private RecyclerView recyclerView;
    private ItemAdapter adapter;
    private ImageView iconView;
    private PaymentManager billingManager;
    private Logger logger;
    private boolean initialized;

    /**
     * The logger and billing manager are taken in the constructor, so they exist before any view
     * does and can be used from the SKU callback.
     */
    public MineFragment() {
        this.logger = Logger.getLogger("MineFragment");
        this.billingManager = PaymentManager.getInstance();
        this.initialized = false;
    }

    /**
     * These static helpers take the instance explicitly, so code holding a MineFragment reference
     * can reach its logger, billing manager and purchase check; action 12 in the menu listener
     * calls refreshPurchaseState this way.
     */
    static Logger getLogger(MineFragment mineFragment) {
        return mineFragment.logger;
    }

    static PaymentManager getBillingManager(MineFragment mineFragment) {
        return mineFragment.billingManager;
    }

    static void refreshPurchaseState(MineFragment mineFragment) {
        mineFragment.checkAdRemoval();
    }

    private void hideBanner() {
        bannerLayout.setVisibility(View.GONE);
    }

    /**
     * If hideBanner throws, setupRecyclerView is skipped and the list stays empty, but the
     * exception is only logged, so view creation still finishes.
     */
    private void setupViews(View view) {
        try {
            hideBanner();
            setupRecyclerView(view);
        } catch (Exception exception) {
            logger.error("initViews:" + exception.toString());
        }
    }

    /**
     * Runs in two stages: it decides right away whether to show the upgrade banner, then starts a
     * SKU detail request whose callback picks one of four outcomes in a fixed order.
     */
    private void checkAdRemoval() {
        logger.info("hasBoughtADRemove:" + PaymentManager.getInstance().hasBoughtADRemove().getValue() + "getIsOldUser:" + MirrorApplication.getInstance().isOldUser());
        // Both conditions must be false for the prompt to appear; a buyer of ad removal or an old
        // user keeps the banner as setupViews left it.
        if (!((Boolean) PaymentManager.getInstance().hasBoughtADRemove().getValue()).booleanValue() && !MirrorApplication.getInstance().isOldUser())
            showUpgradePrompt();
        billingManager.getSkuDetailData(getActivity(), getParentFragmentManager(), false, new SkuDetailListener() {
            @Override
            public void onSkuDetailUpdated(PaymentResult e, List list) {
                try {
                    logger.info("result:" + e);
                    if (e == PaymentResult.BillingNotSupport) {
                        // getString needs the fragment to be attached; if it is detached when the
                        // callback arrives, the exception is caught and logged below.
                        Toast.makeText(MirrorApplication.getInstance().getApplicationContext(), getString(R.string.billing_is_not_supoort_by_device), Toast.LENGTH_LONG).show();
                        return;
                    }
                    PaymentResult unknown = PaymentResult.Unknown;
                    // A non-empty order history together with any result other than Unknown counts
                    // as already restored, so only the success toast appears and restore is not
                    // called.
                    if (!PaymentManager.getInstance().getHistoryOrderInfos().isEmpty() && e != unknown) {
                        logger.info("onClick: return");
                        ToastHelper.getInstance().showShortResId(R.string.success_restore);
                        return;
                    }
                    // Checked only after the history test, so a VIP user with history orders sees
                    // the restore message rather than the already-have message.
                    if (MirrorApplication.getInstance().isVipOrAdFree()) {
                        logger.info("onClick: already get");
                        ToastHelper.getInstance().showShortResId(R.string.result_already_have_product);
                        return;
                    }
                    logger.info("onClick: trying");
                    // This is reached only when none of the earlier returns fired; the success
                    // toast is shown right after restore returns.
                    billingManager.restore(getActivity());
                    Toast.makeText(MirrorApplication.getInstance().getApplicationContext(), getString(R.string.success_restore), Toast.LENGTH_LONG).show();
                } catch (Exception exception) {
                    exception.printStackTrace();
                    logger.error("onSkuDetailUpdated Exception:" + exception.toString());
                }
            }
        });
    }

    /**
     * Each call adds one more spacing decoration to the same list, so it is meant to run once per
     * created view.
     */
    public void setupRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.recycle_setting);
        RecyclerView.LayoutManager layoutManager = new NoScrollLinearLayoutManager(getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        // The adapter builds its fixed entries in its constructor, so the rows exist as soon as it
        // is set.
        adapter = new ItemAdapter(getContext());
        recyclerView.setAdapter(adapter);
        int spacingInPixels = 10;
        recyclerView.addItemDecoration(new SpacingItemDecoration(spacingInPixels, 20, spacingInPixels, 20));
    }

    /**
     * Requires the fields bound in onViewCreated. The badge is made INVISIBLE rather than GONE, so
     * it keeps its place in the layout while the title and button appear.
     */
    public void showUpgradePrompt() {
        this.titleText.setVisibility(View.VISIBLE);
        this.upgradeButton.setVisibility(View.VISIBLE);
        this.badgeText.setVisibility(View.INVISIBLE);
        this.bannerLayout.setBackgroundResource(R.mipmap.upgrade_pro);
        this.subtitleText.setText(this.getText(R.string.upgrade_to_pro_banner_desc));
        this.subtitleText.setTextColor(Color.parseColor("#FF411388"));
        this.titleText.setTextColor(Color.parseColor("#FF411388"));
        this.titleText.setText(R.string.upgrade_to_pro_banner_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.menu_setting, container, false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // hidden is true when the fragment becomes hidden, so this block runs only when it is
        // shown again.
        if (!hidden) {
            try {
                // Re-post the current values so that observers refresh
                MutableLiveData mutableLiveData = (MutableLiveData) PaymentManager.getInstance().getSubscribeType();
                MutableLiveData mutableLiveData2 = (MutableLiveData) PaymentManager.getInstance().hasBoughtADRemove();
                // LiveData dispatches on every setValue even when the value is unchanged, and
                // setValue must run on the main thread, which onHiddenChanged does.
                mutableLiveData.setValue(mutableLiveData.getValue());
                mutableLiveData2.setValue( mutableLiveData2.getValue());
            } catch (Exception exception) {
                exception.printStackTrace();
                logger.error("onHiddenChanged:" + exception.toString());
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fields must be bound before setupViews, because hideBanner uses bannerLayout.
        this.titleText = view.findViewById(R.id.title_text);
        this.subtitleText = view.findViewById(R.id.subtitle_text);
        this.bannerLayout = view.findViewById(R.id.banner_view);
        this.upgradeButton = view.findViewById(R.id.upgrade_button);
        this.badgeText = view.findViewById(R.id.badge_text);
        this.iconView = view.findViewById(R.id.icon_image);
        this.upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), ShopActivity.class));
            }
        });
        this.setupViews(view);
    }

    /**
     * Rows come from a fixed list built once; a row's position indexes that list for both its
     * display and its click action.
     */
    class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        private Context context;
        private ArrayList items = new ArrayList();

        public ItemAdapter(Context context) {
            super();
            this.context = context;
            // The third argument is the action code that createClickListener switches on. For
            // example, row 0 gives action 6 and opens MirrorSettingActivity, and row 1 gives 13
            // and opens PermissionCheckActivity. getResources is the fragment's, so the fragment
            // must be attached when this runs.
            this.items.add(new MenuItem(R.mipmap.settings, getResources().getString(R.string.general), 6));
            this.items.add(new MenuItem(R.mipmap.error_reporting, getResources().getString(R.string.legal), 13));
            this.items.add(new MenuItem(R.mipmap.rate_me, getResources().getString(R.string.rate_me), 5));

            this.items.add(new MenuItem(R.mipmap.share_mine, getResources().getString(R.string.share_app), 2));
            // This entry shares action 5 with the rate entry, so tapping it also opens the rate
            // dialog.
            this.items.add(new MenuItem(R.mipmap.ic_version, getResources().getString(R.string.lite_version), 5));
            this.items.add(new MenuItem(R.mipmap.ic_apps_feature, getResources().getString(R.string.more_apps), 9));

            this.items.add(new MenuItem(R.mipmap.ic_apps_menu_information, getResources().getString(R.string.about), 4));
        }

        /**
         * The position is captured when the listener is made; bindItem installs a fresh listener
         * on every bind, so a recycled row never keeps an old position.
         */
        private View.OnClickListener createClickListener(final int position) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The switch has no default, so a code without a case does nothing.
                    switch (((MenuItem) items.get(position)).getAction()) {
                        case 13:
                            startActivity(new Intent(getActivity(), PermissionCheckActivity.class));
                            break;
                        case 1:// 反馈
                            Analytics.logEventName("Feedback");
                            startActivity(new Intent(getActivity(), CreateTicketActivity.class));
                            break;
                        case 2: // 分享

                            // The share text has three lines: the first phrase, the second phrase
                            // and then the link.
                            String shareContent = getResources().getString(R.string.share_word_1) + "\n";
                            shareContent += getResources().getString(R.string.share_word_2);
                            shareContent +="\nhttps://www.mirror-app.example/index.html";
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");

                            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_word_title_2));
                            intent.putExtra(Intent.EXTRA_TEXT, shareContent);
                            // The new-task flag goes on the inner send intent; the chooser wraps
                            // it and uses the host activity's title as its heading.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(Intent.createChooser(intent, getActivity().getTitle()));
                            break;

                        case 4: // 关于
                            startActivity(new Intent(getActivity(), AboutActivity.class));
                            break;

                        case 5:
                            Analytics.logEventName("Rate me");
                            RateMeDialog.getInstance(getActivity(), getActivity().getWindow()).show();
                            break;
                        case 6:
                            startActivity(new Intent(getActivity(), MirrorSettingActivity.class));
                            break;
                        case 7:

                            startActivity(new Intent(getActivity(), ShopActivity.class));
                            break;
                        case 8:
                            startActivity(new Intent(getActivity(), LoginTipActivity.class));
                            break;

                        case 9: //instagram
                            // In a restricted region the tap does nothing.
                            if (!MirrorApplication.getInstance().isRestrictedRegion()) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/example/")));

                            }
                            break;
                        case 12:

                            // Runs the whole purchase check again, which may show the upgrade
                            // banner and starts another SKU request.
                            refreshPurchaseState(MineFragment.this);

                        break;
                    }
                }
            };
        }

        @Override
        public void onBindViewHolder(ItemViewHolder viewHolder, int position) {
            bindItem(viewHolder, position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.new_menu_item, parent, false);
            return new ItemViewHolder(view);
        }

        /**
         * Label and icon are read from the entry at the same position that the listener uses; a
         * failure to set the listener is logged, and the row then keeps whatever listener it had.
         */
        public void bindItem(ItemViewHolder itemViewHolder, int position) {
            itemViewHolder.setLabel(((MenuItem) items.get(position)).getLabel());
            itemViewHolder.setIcon(((MenuItem) items.get(position)).getIconRes());
            try {
                itemViewHolder.itemView.setOnClickListener(createClickListener(position));
            } catch (Exception exception) {
                exception.printStackTrace();
                logger.error("onBindViewHolder:" + exception.toString());
            }

        }
    }

    /**
     * Looks up the icon and title once per inflated row, so rebinding only sets their contents.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView label;

        public ItemViewHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.item_icon);
            label = v.findViewById(R.id.item_title);
        }

        public void setIcon(int drawable) {
            icon.setImageResource(drawable);
        }

        public void setLabel(String text) {
            label.setText(text);
        }


    }

    /**
     * An immutable triple of icon resource, label text and action code; the adapter casts its raw
     * list entries to this type.
     */
    class MenuItem {
        private int iconRes;
        private String label;
        private int action;

        public MenuItem(int iconRes, String label, int action) {
            this.iconRes = iconRes;
            this.label = label;
            this.action = action;
        }

        public int getIconRes() {
            return this.iconRes;
        }

        public String getLabel() {
            return this.label;
        }

        public int getAction() {
            return this.action;
        }
    }
}
