/*
 * Builds a two-page pager, one page for target devices and one for the toolbox, each paired with a
 * title read from string resources. The constructor creates both fragments once, and getItem,
 * getPageTitle and getCount all read that same list, so position 0 is always the target-device
 * page and position 1 the toolbox page.
 */
package com.obtazo.swiftlink.mirror.adapter;

import android.content.Context;
import android.util.Pair;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.fragment.TargetDeviceFragment;
import com.obtazo.swiftlink.mirror.fragment.ToolboxFragment;

import java.util.ArrayList;

public class ConnectModeAdapter extends FragmentPagerAdapter {

    /**
     * Each pair holds a page title (first) and its fragment (second), and the list order is the
     * page order.
     */
    private ArrayList<Pair<String, Fragment>> mFragments = new ArrayList<>();

    public ConnectModeAdapter(FragmentManager fm, Context context) {
        super(fm);
        mFragments.add(new Pair<String, Fragment>(context.getResources().getString(R.string.target_device),
                TargetDeviceFragment.newInstance()));
        mFragments.add(new Pair<String, Fragment>(context.getResources().getString(R.string.toolbox),
                ToolboxFragment.newInstance()));
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position).second;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragments.get(position).first;
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
