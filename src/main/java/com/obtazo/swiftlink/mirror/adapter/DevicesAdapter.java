/*
 * Holds the discovered cast and UPnP render devices for the device picker, keyed by device and
 * kept in insertion order, each wrapped with a selected flag. Adding a device marks it selected
 * when the application's current render target equals it. setSelectedDevice later moves that mark,
 * and getView draws each row against getSelectedDevice. Most mutators call notifyDataSetChanged,
 * and row clicks pass a one-second guard before reaching the listener.
 */
package com.obtazo.swiftlink.mirror.adapter;

import app.cast.RenderTarget;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.dlna.ChromeCastRender;
import com.obtazo.swiftlink.mirror.dlna.IDevice;
import com.obtazo.swiftlink.mirror.entity.DeviceInfo;
import com.obtazo.swiftlink.mirror.ui.SelectDeviceItemView;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DevicesAdapter extends BaseAdapter {
	private Context mContext;

	/**
	 * Synchronized and insertion-ordered, so list positions follow the order in which devices were
	 * first put. Putting an existing device again replaces its info without moving its position.
	 */
	private Map<IDevice, DeviceInfo> mDevices = Collections.synchronizedMap(new LinkedHashMap<IDevice, DeviceInfo>());
	private OnItemClickListener mListener;
	private long mEventRaiseTime = 0;
	private int mPosition = -1;

	public DevicesAdapter(Context context) {
		mContext = context;
	}

	public void addDevice(IDevice device) {
		DeviceInfo info = new DeviceInfo(device);
		RenderTarget targetideviceret = MirrorApplication.getInstance()
				.getCallback();
		// The check runs target.equals(device), so whether a device counts as the current target
		// depends on the target's equals.
		if (targetideviceret != null && targetideviceret.equals(device)) {
			info.setSelected(true);
		} else {
			info.setSelected(false);
		}
		mDevices.put(device, info);
		notifyDataSetChanged();
	}

	/**
	 * Works the same as adding devices one at a time, and the list refreshes after each device
	 * rather than once at the end.
	 */
	public void addDevice(List<IDevice> deviceList) {
		for (int i = 0; i < deviceList.size(); i++) {
			DeviceInfo info = new DeviceInfo(deviceList.get(i));
			RenderTarget targetideviceret = MirrorApplication.getInstance()
					.getCallback();
			if (targetideviceret != null && targetideviceret.equals(deviceList.get(i))) {
				info.setSelected(true);
			} else {
				info.setSelected(false);
			}
			mDevices.put(deviceList.get(i), info);
			notifyDataSetChanged();
		}
	}

	public void removeDevice(IDevice device) {
		mDevices.remove(device);
		notifyDataSetChanged();
	}

	public void updateDevice(IDevice device) {
		notifyDataSetChanged();
	}

	/**
	 * Matches on device id, ignoring case. Only the first match is removed, and nothing refreshes
	 * when no device matches.
	 */
	public void removeDevice(String udn) {
		Map.Entry<IDevice, DeviceInfo> entity = null;
		for (Map.Entry<IDevice, DeviceInfo> entry : mDevices.entrySet()) {
			if (entry.getKey().getId().equalsIgnoreCase(udn)) {
				entity = entry;
				break;
			}
		}

		if (entity != null) {
			mDevices.remove(entity.getKey());
			notifyDataSetChanged();
		}
	}

	public void clearUpnp() {
		// Keys are copied first so that removal does not happen while iterating the map's own key
		// set; only ChromeCastRender entries remain afterwards.
		Set<IDevice> devices = new HashSet<IDevice>();
		devices.addAll(mDevices.keySet());
		for (IDevice device : devices) {
			if (!(device instanceof ChromeCastRender)) {
				mDevices.remove(device);
			}
		}

		notifyDataSetChanged();
	}

	public void clearAll() {
		mDevices.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (mDevices == null) {
			return 0;
		}
		return mDevices.size();
	}

	@Override
	public Object getItem(int position) {
		// Walks the values in insertion order up to the requested position, so each call can take
		// up to size steps. A position out of range gives null.
		if (mDevices != null && mDevices.size() > 0) {
			Collection<DeviceInfo> enties = mDevices.values();
			int i = 0;
			for (DeviceInfo info : enties) {
				if (i == position) {
					return info;
				}
				i++;
			}
		}
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		if (convertView == null) {
			convertView = new SelectDeviceItemView(mContext, null);
		}

		final DeviceInfo deviceinfo = (DeviceInfo) getItem(position);
		((SelectDeviceItemView) convertView).setData(deviceinfo,
				getSelectedDevice());
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A one-second repeat guard applies here too; mPosition records the row that last
				// got through it.
				if (System.currentTimeMillis() - mEventRaiseTime < 1000) {
					return;
				}
				mPosition = position;
				mEventRaiseTime = System.currentTimeMillis();
				if(mListener != null){
					mListener.onItemClick(deviceinfo);
				}
			}
		});
		return convertView;
	}

	/**
	 * Returns the first selected entry in list order, or null when no entry is marked.
	 */
	public DeviceInfo getSelectedDevice() {
		if (mDevices == null) {
			return null;
		}

		for (DeviceInfo info : mDevices.values()) {
			if (info.isSelected()) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Marks entries whose device equals info's device as selected and clears every other entry.
	 * info must not be null.
	 */
	public void setSelectedDevice(DeviceInfo info) {
		for (DeviceInfo tmp : mDevices.values()) {
			if (tmp.getDevice().equals(info.getDevice())) {
				tmp.setSelected(true);
			} else {
				tmp.setSelected(false);
			}
		}
		notifyDataSetChanged();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mListener = listener;
	}

	public interface OnItemClickListener {
		void onItemClick(DeviceInfo info);
	}
}
