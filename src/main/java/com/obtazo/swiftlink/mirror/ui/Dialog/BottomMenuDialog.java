/*
 * Callers set the menu resource and the items, then call show, which rebuilds the whole sheet from
 * their current values. Setters called after show take effect only on the next show. Icons and
 * rows are paired by index alone, so the order of the menu resource decides which icon each row
 * gets.
 */
package com.obtazo.swiftlink.mirror.ui.Dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obtazo.swiftlink.mirror.R;

import java.util.ArrayList;

/**
 * Bottom sheet that lists MenuItems, one row each. The menu resource gives the row icons, by
 * position. A tap closes the sheet and runs the row's action.
 */
public class BottomMenuDialog extends BottomSheetDialog {
    /**
     * Zero means no icon menu; then every row keeps the icon its layout inflates with.
     */
    private int menuResource;
    private ArrayList<MenuItem> items = new ArrayList<>();

    public BottomMenuDialog(Context context) {
        super(context);
    }

    public void setMenuResource(int menuResource) {
        this.menuResource = menuResource;
    }

    public void setItems(ArrayList<MenuItem> items) {
        this.items = items;
    }

    @Override
    public void show() {
        // This menu only holds the inflated icons; its titles and actions are never read.
        Menu icons = new MenuBuilder(getContext());
        if (menuResource != 0) {
            new MenuInflater(getContext()).inflate(menuResource, icons);
        }

        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = items.get(i);
            View row = inflater.inflate(R.layout.item_bottom_menu, list, false);
            // Rows past the menu's last item get no icon from it; for example, three items with a
            // two-entry menu leave the third row's icon as inflated.
            if (i < icons.size()) {
                ((ImageView) row.findViewById(R.id.menu_icon)).setImageDrawable(icons.getItem(i).getIcon());
            }
            TextView title = row.findViewById(R.id.menu_title);
            title.setText(item.getTitle());
            title.setTextColor(item.getColor());
            ((TextView) row.findViewById(R.id.menu_description)).setText(item.getDescription());
            // Dismiss comes first; a row whose item has a null listener only closes the sheet.
            row.setOnClickListener(v -> {
                dismiss();
                if (item.getListener() != null) {
                    item.getListener().onClick(v);
                }
            });
            list.addView(row);
        }
        // The new list replaces any content from an earlier show, so calling show again does not
        // duplicate rows.
        setContentView(list);
        super.show();
    }
}
