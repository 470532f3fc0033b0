/*
 * Shows the user's order history from PaymentManager as a list, and swaps in an empty view when
 * there are no orders. initData registers the activity on the default EventBus. initView builds
 * the list and calls loadOrders, which asks PaymentManager to update the orders and shows a
 * progress bar. The result comes back as a ResultEvent on the main thread: success re-reads the
 * orders into the adapter and recomputes the empty state, while any other status closes the screen
 * with a no-network toast. The loading flag, shared by loadOrders and the event handler, stops a
 * new request from starting while one is pending.
 */
package com.obtazo.swiftlink.mirror.activity;

import app.util.ToastHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import events.AuthStatus;
import events.ResultEvent;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.pay.HistoryOrderInfo;
import com.obtazo.swiftlink.mirror.pay.PaymentManager;
import com.obtazo.swiftlink.mirror.ui.ImgView.DraggableImageView;

import java.util.List;

public class HGHistoryOrderActivity extends BaseToolbarActivity
{
    private HGHistoryOrderAdapter adapter;
    private RecyclerView orderList;
    private ProgressBar loadingBar;
    private ConstraintLayout emptyView;
    private DraggableImageView supportButton;
    /**
     * Set by loadOrders and cleared by any ResultEvent delivered to onMessageEvent, whatever its
     * status. While it is true, further loadOrders calls return at once.
     */
    private boolean loading = false;

    class HGHistoryOrderViewHolder extends RecyclerView.ViewHolder {
        private TextView productName;
        private TextView price;
        private TextView orderNo;
        private TextView purchaseTime;
        private TextView status;
        private ImageView copyButton;
        private TextView remark;
        private TextView detail;
        public HGHistoryOrderViewHolder(@NonNull View itemView) {
            super(itemView);
            productName = itemView.findViewById(R.id.product_name);
            price = itemView.findViewById(R.id.product_price);
            orderNo = itemView.findViewById(R.id.order_no);
            purchaseTime = itemView.findViewById(R.id.purchase_time);
            status = itemView.findViewById(R.id.order_status);
            copyButton = itemView.findViewById(R.id.copy_button);
            remark = itemView.findViewById(R.id.order_remark);
            detail = itemView.findViewById(R.id.order_detail);
        }
    }

    class HGHistoryOrderAdapter extends RecyclerView.Adapter {
        private List orders;
        private Activity context;

        public HGHistoryOrderAdapter(Activity activity) {
            this.context = activity;
            // Holds the list PaymentManager returns at construction time. It is read again only in
            // refreshOrders, so rows change only after a successful ResultEvent.
            orders = PaymentManager.getInstance().getHistoryOrderInfos();
        }

        /**
         * Only the product name and purchase time are shown. The other six views are set to GONE
         * on every bind, so a recycled holder never shows stale values in them.
         */
        public void bindOrder(HGHistoryOrderViewHolder vh, int position) {
            vh.productName.setText(((HistoryOrderInfo)orders.get(position)).getProductName());
            vh.purchaseTime.setText(((HistoryOrderInfo)orders.get(position)).getPurchaseTime());

            vh.orderNo.setVisibility(View.GONE);
            vh.price.setVisibility(View.GONE);
            vh.status.setVisibility(View.GONE);
            vh.copyButton.setVisibility(View.GONE);
            vh.remark.setVisibility(View.GONE);
            vh.detail.setVisibility(View.GONE);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new HGHistoryOrderViewHolder(LayoutInflater.from(context).inflate(R.layout.item_hg_order, parent, false));
        }

        public void refreshOrders() {
            orders = PaymentManager.getInstance().getHistoryOrderInfos();
            // Redraws every row, since no item-level difference between the old and new lists is
            // computed.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero items, which makes updateEmptyState show the empty view.
            return orders == null ? 0 : orders.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindOrder((HGHistoryOrderViewHolder)holder, position);
        }
    }

    /**
     * Needs adapter, emptyView and orderList all assigned first, as initView does. Exactly one of
     * the empty view and the list ends up visible.
     */
    private void updateEmptyState() {
        if(adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            orderList.setVisibility(View.GONE);
        }
        else {
            emptyView.setVisibility(View.GONE);
            orderList.setVisibility(View.VISIBLE);
        }
    }

    private void loadOrders() {
        if(loading)
            return;

        loading = true;
        PaymentManager.getInstance().updateHistoryOrderInfo(this);
        // The bar is hidden again only in onMessageEvent, so it stays visible until a ResultEvent
        // arrives.
        loadingBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initData() {
        super.initData();

        // Without this registration onMessageEvent would never receive the result of
        // updateHistoryOrderInfo. onDestroy undoes it.
        EventBus.getDefault().register(this);
    }
    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        setContentLayout(R.layout.activity_hg_history_order);
        setTitle(R.string.str_hg_order);

        orderList = findViewById(R.id.hg_order_list);
        loadingBar = findViewById(R.id.hg_loading_bar);

        orderList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HGHistoryOrderAdapter(this);
        orderList.setAdapter(adapter);

        emptyView = findViewById(R.id.hg_empty_view);
        supportButton = findViewById(R.id.support_button);
        // Reflects the orders PaymentManager already holds, before the first load returns.
        // onMessageEvent recomputes it after a successful update.
        updateEmptyState();

        // The toast is shown on every click, but the reload itself is skipped while an earlier
        // load is still pending.
        setRightText(getString(R.string.str_hg_order_contact_support), new OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastHelper.getInstance().showShortResId(R.string.str_hg_order_no_refresh);
                reloadOrders(HGHistoryOrderActivity.this);
            }
        });

        loadOrders();
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        supportButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the application's help channel through MirrorApplication.
                MirrorApplication.getInstance().openWechatHelp();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in initData. After it, onMessageEvent, which dereferences
        // adapter, no longer receives events, and the adapter is dropped next.
        EventBus.getDefault().unregister(this);
        adapter = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ResultEvent orderEvent) {

        // Cleared on every outcome so that a later loadOrders can start a new request.
        loading = false;
        if(orderEvent.status == AuthStatus.Success) {
            adapter.refreshOrders();
            updateEmptyState();
        }
        else {
            // On any status other than Success the screen closes instead of showing an outdated
            // list.
            finish();
            ToastHelper.getInstance().showShortResId(R.string.str_no_network);
        }

        loadingBar.setVisibility(View.GONE);
    }

    /**
     * Static helper that lets the toolbar's click listener reach the private loadOrders.
     */
    static void reloadOrders(HGHistoryOrderActivity activity) {
        activity.loadOrders();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}
