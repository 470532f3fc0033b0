/*
 * Lists DeviceItem entries in a RecyclerView, one card per item showing its title and left icon,
 * and forwards a tapped card's item to a single registered OnItemClickListener. The items list is
 * the one shared state: addItem, removeDevice and clearItems change it and then redraw the whole
 * list, while onBindViewHolder reads it by position.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.entity.gallery.DeviceItem;

import java.util.ArrayList;

import org.jupnp.model.meta.Device;

public class DeviceMenuAdapter extends RecyclerView.Adapter{

    /**
     * Backing list in display order, so an adapter position is also the list index.
     */
    private ArrayList<DeviceItem> items = new ArrayList<>();
    private Context context;


    private OnItemClickListener listener = null;

    public interface OnItemClickListener{
        public void onItemClick(DeviceItem item);
    }

    public DeviceMenuAdapter(Context context) {
        this.context = context;
    }

    public void addItem(DeviceItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * Removes only the first item whose IP matches the device, and still refreshes the list when
     * no item matches.
     */
    public void removeDevice(final Device device) {
        DeviceItem deviceItem = null;
        for (DeviceItem item : items) {
            if (item.isEqualIp(device)) {
                deviceItem = item;
                break;
            }
        }

        if (deviceItem != null) {
            items.remove(deviceItem);
        }

        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The click handler reads the list again at this bound position when the card is tapped,
        // so it gets whatever item sits there at that moment.
        final int cb_pos = position;
        MenuItemViewHolder item = (MenuItemViewHolder)holder;
        DeviceItem data = items.get(position);
        item.title.setText(data.getTitle());
        item.icon.setImageResource(data.getDrawableLeftResId());
        item.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are dropped while no listener is set.
                if(listener != null) listener.onItemClick(items.get(cb_pos));
            }
        });
    }

    /**
     * Replaces any earlier listener; passing null turns click forwarding off.
     */
    public void setItemClickListener(OnItemClickListener clickListener) {
        listener = clickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each row inflates layout_popup_item without attaching it to the parent, since
        // RecyclerView adds the view itself.
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View convertView = layoutInflater.inflate(R.layout.layout_popup_item, parent, false);
        return new MenuItemViewHolder(convertView);
    }

    public class MenuItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        CardView card;
        ImageView icon;
        TextView title;
        public MenuItemViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            card = itemView.findViewById(R.id.layout_item);
        }

        @Override
        public void onClick(View view) {

        }
    }
}
