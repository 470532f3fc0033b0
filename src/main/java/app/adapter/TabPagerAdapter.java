/*
 * Supplies a pager with two fixed tabs, each pairing a localized title with its fragment: the
 * target-device fragment first and the toolbox fragment second.
 */
package app.adapter;

import android.content.Context;
import android.util.Pair;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.fragment.TargetDeviceFragment;
import com.obtazo.swiftlink.mirror.fragment.ToolboxFragment;

import java.util.ArrayList;

public class TabPagerAdapter extends FragmentPagerAdapter {
	/**
	 * The fragments are created once in the constructor, and a tab's list index is the page
	 * position that getItem and getPageTitle read.
	 */
	private ArrayList<Pair<String, Fragment>> tabs = new ArrayList<>();

	public TabPagerAdapter(FragmentManager fm, Context context) {
		super(fm);

		tabs.add(new Pair<>(context.getResources().getString(R.string.title_scr), TargetDeviceFragment.newInstance()));
		tabs.add(new Pair<>(context.getResources().getString(R.string.title_app), ToolboxFragment.newInstance()));
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

	@Override
	public Fragment getItem(int position) {
		return tabs.get(position).second;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return tabs.get(position).first;
	}
}
