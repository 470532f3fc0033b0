/*
 * Holds discovered render targets for a device picker in insertion order, each wrapped in a
 * DeviceInfo with a selected flag. Targets are added singly or in bulk, removed by object, by id,
 * or by dropping every target that is not a CastRenderer, and each change redraws the list. A new
 * target starts selected when it equals the application's current callback target; selectDevice
 * moves the flag later. Row clicks are throttled to one per second and reported to the
 * DeviceSelectListener.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.popup.DeviceItemView;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.entity.DeviceInfo;
import render.CastRenderer;
import render.RenderTarget;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceAdapter extends BaseAdapter {
	public interface DeviceSelectListener {
		void onDeviceSelected(DeviceInfo info);
	}

	/**
	 * Insertion order gives each device its list position; putting an existing key replaces its
	 * DeviceInfo but keeps its place.
	 */
	private Map<RenderTarget, DeviceInfo> devices = Collections.synchronizedMap(new LinkedHashMap<RenderTarget, DeviceInfo>());
	private Context context;
	private DeviceSelectListener deviceSelectListener;

	private int selectedPosition = -1;
	private long lastClickTime = 0;
  
	public DeviceAdapter(Context context) {
		this.context = context;
	}

	public void addDevice(final RenderTarget device) {
		DeviceInfo info = new DeviceInfo(device);
		RenderTarget callback = MirrorApplication.getInstance().getCallback();
		if(callback!=null && callback.equals(device)) {
			info.setSelected(true);
		} else {
			info.setSelected(false);
		}
		devices.put(device, info);
		notifyDataSetChanged();
	}

	public void addDevices(final List<RenderTarget> datas) {
		for(int i =0; i < datas.size(); i++){
			DeviceInfo info = new DeviceInfo(datas.get(i));
			RenderTarget callback = MirrorApplication.getInstance().getCallback();
			if(callback!=null && callback.equals(datas.get(i))) {
				info.setSelected(true);
			} else {
				info.setSelected(false);
			}
			devices.put(datas.get(i), info);
			// The list is notified after each added target, not once at the end.
			notifyDataSetChanged();
		}
	}

	public void clear() {
		devices.clear();
		notifyDataSetChanged();
	}
	
	@Override
	public Object getItem(int position) {
		if(devices==null||devices.size()<=0)return null;
		
		int index = 0;
		// Walks the values in order to reach the position, so lookup cost grows with the number of
		// devices; a position past the end returns null.
		for (DeviceInfo info : devices.values()) {
			if(index==position) {
				return info;
			} else {
				++index;
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		DeviceItemView view;
		if (convertView == null) {
			view = new DeviceItemView(context, null);
		} else {
			view = (DeviceItemView)convertView;
		}

		final DeviceInfo info = (DeviceInfo)getItem(position);
		view.bind(info, getSelectedInfo());

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				long currentTime = System.currentTimeMillis();
				if (currentTime - lastClickTime < 1000) {
					return;
				}
				// The click records the position and reports the device, but leaves the selected
				// flags alone; selectDevice is what changes them.
				selectedPosition = position;
				lastClickTime = System.currentTimeMillis();

				if (deviceSelectListener != null) {
					deviceSelectListener.onDeviceSelected(info);
				}
			}
		});

		return view;
	}

	@Override
	public int getCount() {
		return devices == null ? 0 : devices.size();
	}

	public void removeNonLocalDevices() {
		Set<RenderTarget> keys = new HashSet<>();
		// Removal runs over a copy of the keys, so the map is never modified while its own key set
		// is being iterated.
		keys.addAll(devices.keySet());
		for(RenderTarget key : keys){
			if(!(key instanceof CastRenderer)){
				devices.remove(key);
			}
		}
		notifyDataSetChanged();
	}

	public DeviceInfo getSelectedInfo() {
		if(devices==null) {
			return null;
		}

		// Returns the first selected entry in list order, or null when none is selected.
		for (DeviceInfo info : devices.values()) {
			if(info.isSelected()) {
				return info;
			}
		}
		return null;
	}

	public void removeDevice(final RenderTarget device) {
		devices.remove(device);
		notifyDataSetChanged();
	}

	public void removeDeviceById(final String device) {
    Map.Entry<RenderTarget, DeviceInfo> remove = null;
    for (Map.Entry<RenderTarget, DeviceInfo> entry : devices.entrySet()) {
      // Ids match ignoring case, and only the first match is removed; with no match the list is
      // neither changed nor notified.
      if (entry.getKey().getId().equalsIgnoreCase(device)) {
        remove = entry;
        break;
      }
    }
    if (remove != null) {
      devices.remove(remove.getKey());
		  notifyDataSetChanged();
    }
	}

	public void setOnDeviceSelectListener(DeviceSelectListener deviceSelectListener) {
		this.deviceSelectListener = deviceSelectListener;
	}

	public void selectDevice(final DeviceInfo selectedInfo) {
		for (DeviceInfo info : devices.values()) {
			// Every entry whose device equals the chosen one's is selected and every other entry
			// is cleared.
			if(info.getDevice().equals(selectedInfo.getDevice())) {
				info.setSelected(true);
			} else {
				info.setSelected(false);
			}
		}
		notifyDataSetChanged();
	}

	public void notifyDeviceChanged(RenderTarget device) {
		// The argument is not used; the whole list is redrawn.
		notifyDataSetChanged();
	}
}
