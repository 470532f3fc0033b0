/*
 * Lists actions that can be run against one chosen UPnP device, each row showing an option's title
 * in a toggle-style item. The device is fixed at construction and handed to each option's own
 * click handler, so the adapter only renders rows and forwards clicks. getDefault builds the usual
 * send-file, manage-file and play-setting options to pass in.
 */
package com.obtazo.swiftlink.mirror.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.entity.gallery.OptionItem;
import com.obtazo.swiftlink.mirror.entity.gallery.OptionManageFile;
import com.obtazo.swiftlink.mirror.entity.gallery.OptionPlaySetting;
import com.obtazo.swiftlink.mirror.entity.gallery.OptionSendFile;
import com.obtazo.swiftlink.mirror.ui.ToggleItem;

import java.util.ArrayList;

import org.jupnp.model.meta.Device;

public class DeviceOptionAdapter extends BaseAdapter{
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<OptionItem> mOptions = new ArrayList<OptionItem>();
	private Device mDevice = null;

	public DeviceOptionAdapter(Context context, Device device,ArrayList<OptionItem> options){
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDevice = device;
		mOptions = options;
	}

	/**
	 * Returns a new list on each call in send, manage, play-setting order, and that order becomes
	 * the row order.
	 */
	public static ArrayList<OptionItem> getDefault(Context context){
		ArrayList<OptionItem> options = new ArrayList<OptionItem>();
		options.add(OptionSendFile.obtain(context));
		options.add(OptionManageFile.obtain(context));
		options.add(OptionPlaySetting.obtain(context));
		return options;
	}

	@Override
	public int getCount() {
		return mOptions.size();
	}

	@Override
	public Object getItem(int position) {
		return mOptions.get(position);
	}
	
	public long getItemId(int position){
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final OptionItem optionItem = (OptionItem) getItem(position);
		if(optionItem == null){
			return null;
		}

		ViewHolder viewHolder = null;
		if(null == convertView){
			convertView = mInflater.inflate(R.layout.layout_option_item, null);
			viewHolder = new ViewHolder();
			viewHolder.toggleItem = (ToggleItem) convertView.findViewById(R.id.toggleItem);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		int nameId = optionItem.getTitleResId();

		String suffix = optionItem.getSuffix();
		String text = null;
		// With a non-empty suffix, the title is the resolved string with the suffix appended
		// directly, with no separator. Otherwise the resource id is passed to the view, which
		// resolves the text itself.
		if(!TextUtils.isEmpty(suffix)){
			text = mContext.getResources().getString(nameId) + suffix;
			viewHolder.toggleItem.setTitle(text);
		}else{
			viewHolder.toggleItem.setTitle(nameId);
		}

		String log = mContext.getResources().getString(nameId);
		
		// The listener goes on the toggle item rather than the row. It is replaced on every bind,
		// so a recycled row acts on its current option.
		viewHolder.toggleItem.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				optionItem.onClickEvent(mDevice);
			}
		});

		return convertView;
	}

	private class ViewHolder{
		ToggleItem toggleItem;
	}
}
