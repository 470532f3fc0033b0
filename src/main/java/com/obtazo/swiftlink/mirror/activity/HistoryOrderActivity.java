/*
 * Lists the account's paid orders held by AccountManager, with a button on each row that copies
 * that order's trade number to the clipboard. initData registers on the default EventBus and asks
 * AccountManager to fetch the orders. The outcome arrives as a ResultEvent on the main thread.
 * Success re-reads the list into the adapter, updates the empty view and hides the progress bar;
 * an authorization failure opens a LoginDialog; any other status closes the screen with a
 * no-network toast. A successful LoginEvent repeats the fetch.
 */
package com.obtazo.swiftlink.mirror.activity;

import app.util.ToastHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import events.AuthStatus;
import events.LoginEvent;
import events.ResultEvent;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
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

import com.obtazo.swiftlink.mirror.Account.AccountManager;
import com.obtazo.swiftlink.mirror.Account.model.HistoryOrder;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.ui.Dialog.LoginDialog;
import com.obtazo.swiftlink.mirror.ui.ImgView.DraggableImageView;

import java.util.ArrayList;

public class HistoryOrderActivity extends BaseToolbarActivity {
    private HistoryOrderAdapter adapter;
    private RecyclerView orderList;
    private ProgressBar loadingBar;
    private ConstraintLayout emptyView;
    private DraggableImageView supportButton;

    class HistoryOrderViewHolder extends RecyclerView.ViewHolder {
        private TextView subject;
        private TextView totalAmount;
        private TextView outTradeNo;
        private TextView notifyTime;
        private TextView orderStatus;
        private ImageView copyButton;

        public HistoryOrderViewHolder(@NonNull View itemView) {
            super(itemView);
            subject = itemView.findViewById(R.id.order_subject);
            totalAmount = itemView.findViewById(R.id.order_total_amount);
            outTradeNo = itemView.findViewById(R.id.order_trade_no);
            notifyTime = itemView.findViewById(R.id.order_notify_time);
            orderStatus = itemView.findViewById(R.id.order_state);
            copyButton = itemView.findViewById(R.id.copy_button);

        }
    }

    /**
     * Keeps the list AccountManager returns. It is read again only by the constructor and
     * refreshOrders.
     */
    class HistoryOrderAdapter extends RecyclerView.Adapter {
        private ArrayList orders;
        private Activity context;

        public HistoryOrderAdapter(Activity activity) {
            this.context = activity;
            orders = AccountManager.getInstance().getHistoryOrders();
        }

        public void refreshOrders() {
            orders = AccountManager.getInstance().getHistoryOrders();
            notifyDataSetChanged();
        }

        /**
         * All five text views are overwritten on every bind, so recycled holders carry no stale
         * text.
         */
        public void bindOrder(HistoryOrderViewHolder vh, int position) {
            vh.outTradeNo.setText(((HistoryOrder)orders.get(position)).getOutTradeNo());
            vh.totalAmount.setText(((HistoryOrder)orders.get(position)).getTotalAmount());
            vh.subject.setText(((HistoryOrder)orders.get(position)).getSubject());
            vh.notifyTime.setText(((HistoryOrder)orders.get(position)).getNotifyTime());
            vh.orderStatus.setText(((HistoryOrder)orders.get(position)).getOrderStatus());

            // A new listener replaces the old one on every bind. It reads the trade number from
            // the text view at click time, so a recycled row copies the number it currently shows.
            vh.copyButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String orderNo = vh.outTradeNo.getText().toString();
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);  //获取剪贴板管理器
                    ClipData clip = ClipData.newPlainText("text", orderNo);    // 创建普通字符型ClipData
                    clipboard.setPrimaryClip(clip);         // 将ClipData内容放到系统剪贴板里。
                    ToastHelper.getInstance().showShortResId(R.string.str_copoied);
                }
            });
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new HistoryOrderViewHolder(LayoutInflater.from(context).inflate(R.layout.item_order, parent, false));
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows and makes the empty view appear.
            return orders == null ? 0 : orders.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindOrder((HistoryOrderViewHolder)holder, position);
        }
    }

    /**
     * Called only after adapter, emptyView and orderList are assigned. Exactly one of the empty
     * view and the list ends up visible.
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

    @Override
    protected void initData() {
        super.initData();

        EventBus.getDefault().register(this);
        // The result of this fetch is handled in onMessageEvent, which the registration above
        // makes reachable.
        AccountManager.getInstance().getHistoryPayOrderAsync(null);
    }
    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        setContentLayout(R.layout.activity_history_order);
        setTitle(R.string.str_order);

        orderList = findViewById(R.id.history_order_list);
        orderList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HistoryOrderAdapter(this);
        orderList.setAdapter(adapter);

        emptyView = findViewById(R.id.history_empty_view);
        loadingBar = findViewById(R.id.history_loading_bar);
        // The view with id refresh_button serves as the support button here: bindListeners makes
        // its click open the application's help, not a reload.
        supportButton = findViewById(R.id.refresh_button);
        // Reflects whatever orders AccountManager already holds before the fetch returns.
        updateEmptyState();
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        supportButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MirrorApplication.getInstance().openWechatHelp();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in initData. After it, neither event handler is called, and
        // the adapter they use is dropped next.
        EventBus.getDefault().unregister(this);
        adapter = null;
    }
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(LoginEvent loginEvent) {
        super.onLoginEvent(loginEvent);

        // The base class handling runs first for every status, but only a successful login repeats
        // the fetch.
        if(loginEvent.status == AuthStatus.Success)
            AccountManager.getInstance().getHistoryPayOrderAsync(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ResultEvent orderEvent) {

        if(orderEvent.status == AuthStatus.Success) {
            adapter.refreshOrders();
            updateEmptyState();
            // The bar is hidden only on success. After an authorization failure it stays visible
            // while the login dialog is open.
            loadingBar.setVisibility(View.GONE);
        }
        else if(orderEvent.status == AuthStatus.Authorization_Failed) {
            // A new dialog instance is shown for each authorization failure, under the fragment
            // tag login_dialog.
            new LoginDialog().show(getSupportFragmentManager(), "login_dialog");
        }
        else {
            // Any status other than Success or Authorization_Failed closes the screen before the
            // no-network toast is shown.
            finish();
            ToastHelper.getInstance().showShortResId(R.string.str_no_network);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}
