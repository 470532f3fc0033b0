/*
 * Lists the account's linked devices in a RecyclerView and updates it as results arrive over
 * EventBus. initListeners registers for events and asks AccountManager to pull the list. A
 * LinkedDeviceEvent then either reloads the adapter from AccountManager, opens a DialogManager
 * dialog on authorization failure, or finishes the screen with a toast for any other status. A
 * successful LoginEvent starts another pull. The adapter labels the row whose device id equals
 * this app's client id and picks an icon from the platform code.
 */
package com.obtazo.swiftlink.mirror.activity;

import app.util.ToastHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import events.AuthStatus;
import events.LinkedDeviceEvent;
import events.LoginEvent;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.Account.AccountManager;
import com.obtazo.swiftlink.mirror.Account.model.LinkedDeviceInfo;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

public class LinkedDeviceActivity extends BaseToolbarActivity {
    private RecyclerView recyclerView;
    /**
     * Owns the current device list, which it reads from AccountManager at creation and again on
     * each refresh.
     */
    private DeviceAdapter adapter;

    /**
     * Registers before pulling, so a result event posted by the pull reaches this activity.
     */
    @Override
    protected void initListeners() {
        super.initListeners();
        EventBus.getDefault().register(this);
        AccountManager.getInstance().pullLinkedDevice();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        setContentLayout(2131492915);
        setTitle(2131886566);
        recyclerView = findViewById(R.id.recycler_view);
        adapter = new DeviceAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void initViews() {
        super.initViews();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Unregisters so EventBus stops delivering events to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread; after the base class handles the login, a successful login pulls
     * the device list again.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(LoginEvent loginEvent) {
        super.onLoginEvent(loginEvent);
        if (loginEvent.status == AuthStatus.Success) {
            AccountManager.getInstance().pullLinkedDevice();
        }
    }

    /**
     * Success reloads the rows from AccountManager; Authorization_Failed opens a dialog and keeps
     * the screen open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LinkedDeviceEvent linkedDeviceEvent) {
        if (linkedDeviceEvent.status == AuthStatus.Success) {
            adapter.refreshDevices();
        } else if (linkedDeviceEvent.status == AuthStatus.Authorization_Failed) {
            DialogManager.createWechatExpiredDialog(getSupportFragmentManager());
        } else {
            // Any other status closes the screen and shows a long toast.
            LinkedDeviceActivity.this.finish();
            ToastHelper.getInstance().showLongResId(2131886313);
        }
    }

    class DeviceViewHolder extends RecyclerView.ViewHolder {
        private ImageView platformIcon;
        private TextView nameView;
        private TextView currentDeviceLabel;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            platformIcon = itemView.findViewById(R.id.device_platform_icon);
            nameView = itemView.findViewById(R.id.device_name_text);
            currentDeviceLabel = itemView.findViewById(R.id.current_device_text_view);
        }

    }

    /**
     * Declared with the raw Adapter type, so onBindViewHolder gets the base holder and casts it;
     * the cast holds because onCreateViewHolder only creates DeviceViewHolder.
     */
    class DeviceAdapter extends RecyclerView.Adapter {
        private Activity activity;
        private ArrayList<LinkedDeviceInfo> devices;

        public DeviceAdapter(Activity activity) {
            this.activity = activity;
            // May be null before the first pull completes; getItemCount treats null as an empty
            // list.
            devices = AccountManager.getInstance().getLinkedDeviceInfos();
        }

        /**
         * Replaces the list reference and redraws every row, since there is no per-item diff.
         */
        public void refreshDevices() {
            devices = AccountManager.getInstance().getLinkedDeviceInfos();
            notifyDataSetChanged();
        }

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates against the parent for layout params without attaching, because
            // RecyclerView attaches the row itself.
            View view = LayoutInflater.from(activity)
                    .inflate(2131493083, parent, false);
            return new DeviceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindDevice((DeviceViewHolder) holder, position);
        }

        public void bindDevice(DeviceViewHolder holder, int position) {
            // equals is called on the client id, so a null device id on the row simply hides the
            // label.
            if (MirrorApplication.getInstance().getClientId().equals(devices.get(position).getDeviceId())) {
                holder.currentDeviceLabel.setVisibility(View.VISIBLE);
            } else {
                holder.currentDeviceLabel.setVisibility(View.GONE);
            }
            LinkedDeviceInfo item = devices.get(position);
            holder.nameView.setText(devices.get(position).getDeviceName());
            // pick the icon by the device platform code
            switch (devices.get(position).getPlatform()) {
                // Codes 0 to 5 each set an icon; any other code sets none here, so a reused holder
                // keeps its previous image.
                case 0:
                    holder.platformIcon.setImageResource(2131689557);
                    break;
                case 1:
                    holder.platformIcon.setImageResource(2131689553);
                    break;
                case 2:
                    holder.platformIcon.setImageResource(2131689556);
                    break;
                case 3:
                    holder.platformIcon.setImageResource(2131689552);
                    break;
                case 4:
                    holder.platformIcon.setImageResource(2131689555);
                    break;
                case 5:
                    holder.platformIcon.setImageResource(2131689554);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows, so the list shows empty until a refresh brings
            // data.
            return devices == null ? 0 : devices.size();
        }
    }
}
