package devicelist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.BrowserMirrorActivity;
import com.obtazo.swiftlink.mirror.activity.TeslaMirrorActivity;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The function list of the home screen and of a device's home. A tap on a row hands its id to the
 * ItemSelectListener; the browser and car mirror rows of the home screen open their screens here,
 * after the notification check that MainActivity answers on request codes 103 and 102.
 */
public class DeviceListPresenter extends RecyclerView.Adapter<DeviceListPresenter.ItemHolder> {

    public interface ItemSelectListener {
        /** Home screen rows: 2 send files, 3 TV album, 4 TV receiver, 5 media cast, 6 remote, 7 signage. */
        default void onMenuItemSelected(int menuID) {
        }

        /** Device home rows: 1 mirror, 2 send files, 3 TV album, 7 signage. */
        default void onItemSelected(int type) {
        }
    }

    static final int MENU_BROWSER_MIRROR = 100;
    static final int MENU_CAR_MIRROR = 101;

    static class Item {
        final int id;
        final int iconResId;
        final int titleResId;

        Item(int id, int iconResId, int titleResId) {
            this.id = id;
            this.iconResId = iconResId;
            this.titleResId = titleResId;
        }
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        ItemHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.home_menu_icon);
            title = view.findViewById(R.id.home_menu_title);
        }
    }

    private final Context context;
    private final RecyclerView recyclerView;
    private final ItemSelectListener listener;
    private final boolean deviceHome;
    private final List<Item> items = new ArrayList<>();

    DeviceListPresenter(RecyclerView recyclerView, Context context, ItemSelectListener listener, boolean deviceHome) {
        this.recyclerView = recyclerView;
        this.context = context;
        this.listener = listener;
        this.deviceHome = deviceHome;
    }

    void add(int id, int iconResId, int titleResId) {
        items.add(new Item(id, iconResId, titleResId));
    }

    /** Shows the list in its RecyclerView. */
    public void attach(Context owner) {
        recyclerView.setLayoutManager(new LinearLayoutManager(owner));
        recyclerView.setAdapter(this);
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_menu, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        Item item = items.get(position);
        holder.icon.setImageResource(item.iconResId);
        holder.title.setText(item.titleResId);
        holder.itemView.setOnClickListener(v -> onItemClicked(item.id));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    void onItemClicked(int id) {
        if (deviceHome) {
            listener.onItemSelected(id);
        } else if (id == MENU_BROWSER_MIRROR) {
            openAfterNotificationCheck(BrowserMirrorActivity.class, 6, 103);
        } else if (id == MENU_CAR_MIRROR) {
            openAfterNotificationCheck(TeslaMirrorActivity.class, 7, 102);
        } else {
            listener.onMenuItemSelected(id);
        }
    }

    /**
     * Mirroring runs in a foreground service that shows a notification. Without notifications the
     * dialog asks for them; the request code in its bundle brings the user back to this screen.
     */
    private void openAfterNotificationCheck(Class<? extends Activity> screen, int requestCode, int settingsRequestCode) {
        Activity activity = (Activity) context;
        if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            activity.startActivityForResult(new Intent(activity, screen), requestCode);
        } else {
            Bundle data = new Bundle();
            data.putInt("NotificationDialogRequestCode", settingsRequestCode);
            DialogManager.getInstance().createNotificationDialog(((FragmentActivity) activity).getSupportFragmentManager(), data);
        }
    }
}
