/*
 * Shows each TargetInfo of the list as a single-choice row of name and IP. A tapped row's target
 * is stored in a static field that callers read as the chosen target.
 */
package com.obtazo.swiftlink.mirror.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.entity.TargetInfo;

import java.util.ArrayList;

/**
 * Lists the found receivers for the speed test; a tap makes the row the chosen target.
 */
public class TargetDeviceAdapter extends BaseAdapter {
    /**
     * Static, so one choice is shared by every adapter instance and remains after the adapter is
     * gone.
     */
    public static TargetInfo chooseTarget;

    private final Context context;
    private final ArrayList<TargetInfo> targets;

    public TargetDeviceAdapter(Context context, ArrayList<TargetInfo> targets) {
        this.context = context;
        this.targets = targets;
    }

    @Override
    public int getCount() {
        return targets.size();
    }

    @Override
    public TargetInfo getItem(int position) {
        return targets.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as is. Casting to TextView relies on the platform layout's
        // root being a text view.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false));
        final TargetInfo target = getItem(position);
        view.setText(target.getName() + "  " + target.getIp());
        // The comparison is by reference, so only the very instance that was tapped shows as
        // chosen.
        view.setActivated(target == chooseTarget);
        // The tap only sets the field. Row highlights follow it when rows are next bound.
        view.setOnClickListener(v -> chooseTarget = target);
        return view;
    }
}
