/*
 * Pager adapter backed by a list of (title, Fragment) pairs; getItem and getPageTitle read the
 * pair at the requested position. setFragments swaps in a whole new set. It first removes the old
 * fragments from the FragmentManager, executes that transaction at once, then notifies. Because
 * getItemPosition always returns POSITION_NONE, the pager drops every existing page on notify and
 * rebuilds pages from the new list.
 */
package com.obtazo.swiftlink.mirror.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

public class FileTransferModeAdapter extends FragmentPagerAdapter {

    private ArrayList<Pair<String, Fragment>> mFragments = new ArrayList<>();
    private FragmentManager mFragmentManager;

    public FileTransferModeAdapter(FragmentManager fm, Context context) {
        super(fm);
        mFragmentManager = fm;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        return super.instantiateItem(container, position);
    }

    @Override
    public void notifyDataSetChanged() {

        super.notifyDataSetChanged();
    }

    /**
     * FragmentPagerAdapter reuses any fragment it finds under a position-based tag. Removing the
     * old fragments, and executing the removal before notifying, makes the rebuilt pages come from
     * getItem on the new list. The new list is kept by reference.
     */
    public void setFragments(ArrayList<Pair<String, Fragment>> fragments)
    {
        if (mFragments != null) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            for (int i = 0; i < mFragments.size(); i++) {
                ft.remove(mFragments.get(i).second);
            }
            ft.commit();
            mFragmentManager.executePendingTransactions();
        }
        mFragments = fragments;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position).second;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragments.get(position).first;
    }

    /**
     * Return the number of views available.
     */
    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
