/*
 * Lists permissions in a RecyclerView. Each row shows a title, a description and an action link
 * whose wording and color depend on whether the permission is already granted. bindView reads a
 * PermissionListInfo from the untyped list. A tap on the action text reports the row's position to
 * the OnPermissionActionListener set through setListener. After the caller changes an item's
 * state, updateItem makes RecyclerView rebind that row so the link text and color match.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.entity.PermissionListInfo;

import java.util.List;

import app.popup.ClickCallback;

public class PermissionListAdapter extends RecyclerView.Adapter {
    /**
     * Untyped list whose entries must be PermissionListInfo, as bindView casts each one; stored
     * without copying.
     */
    private List items;
    private PermissionListAdapter.OnPermissionActionListener listener;
    private Context context;

    public PermissionListAdapter(Context context, List items) {
        this.items = items;// 1.app传入权限状态和内容给items
        this.context = context;
    }

    @Override
    public PermissionListAdapter.PermissionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.permission_list_item, parent, false);
        return new PermissionListAdapter.PermissionViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindView((PermissionListAdapter.PermissionViewHolder)holder, position);
    }

    /**
     * The position captured for the click handler is the index the row had when bound, so the list
     * must be rebound after rows move for it to stay accurate.
     */
    public void bindView(PermissionListAdapter.PermissionViewHolder permissionHolder, final int position) {
        PermissionListInfo permissionItem = (PermissionListInfo)this.items.get(position);

        // 2.列表设置让用户知道需要开哪些权限
        permissionHolder.titleText.setText(permissionItem.getName());
        permissionHolder.descriptionText.setText(permissionItem.getContent());

        // 3. 列表设置权限状态（链接文字）
        if(permissionItem.isState()) {
            permissionHolder.actionText.setText(this.context.getResources().getString(R.string.permission_action_settings));
            permissionHolder.actionText.setTextColor(this.context.getResources().getColor(R.color.base_text_heighlight));
        } else {
            permissionHolder.actionText.setText(this.context.getResources().getString(R.string.permission_action_allow));
            permissionHolder.actionText.setTextColor(this.context.getResources().getColor(R.color.base_bg_shadow));
        }

        // 4. 设置点击监听
        permissionHolder.actionText.setOnClickListener(new ClickCallback() {
            @Override
            public void onSingleClick(View v) {
                // Taps before setListener is called are dropped.
                if(PermissionListAdapter.this.listener != null) {
                    PermissionListAdapter.this.listener.onActionClick(position);
                }
            }
        });
    }

    public void setListener(PermissionListAdapter.OnPermissionActionListener listener) {
        this.listener = listener;
    }

    /** Redraws one row after its permission state changed. */
    public void updateItem(int position) {
        // This only schedules a rebind, so the caller must update the item's state in the list
        // first; bindView reads the state from there.
        notifyItemChanged(position);
    }

    public interface OnPermissionActionListener {
        void onActionClick(int position);
    }

    public static class PermissionViewHolder extends RecyclerView.ViewHolder {
        TextView descriptionText;
        TextView actionText;
        TextView titleText;

        public PermissionViewHolder(View view) {
            super(view);
            this.titleText = (TextView)view.findViewById(R.id.title);
            this.actionText = (TextView)view.findViewById(R.id.action);
            this.descriptionText = (TextView)view.findViewById(R.id.description);
        }
    }
}
