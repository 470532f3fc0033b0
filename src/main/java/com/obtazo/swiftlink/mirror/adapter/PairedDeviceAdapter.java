/*
 * Backs a RecyclerView list of paired devices, where each row shows a name with online state,
 * three album cover images, send, manage and settings buttons, and an upload progress bar with a
 * cancel action. Callers change the shared mDeviceItems list through the add, update, remove and
 * offline methods, and most of these finish with notifyDataSetChanged, so the whole list rebinds
 * rather than single rows. onBindViewHolder derives button enablement and progress visibility from
 * each DeviceItem's online and uploading flags. The manage and settings handlers hand the row's
 * device to the DigitalGalleryManager singleton before opening their screens. Upload progress
 * arrives by device id through update(boolean, long, long, String), which turns byte counts into a
 * percent.
 */
package com.obtazo.swiftlink.mirror.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.GallerySettingActivity;
import com.obtazo.swiftlink.mirror.activity.RemoteGalleryActivity;
import com.obtazo.swiftlink.mirror.digitalgallery.DigitalAlbumCovers;
import com.obtazo.swiftlink.mirror.digitalgallery.DigitalGalleryManager;
import com.obtazo.swiftlink.mirror.digitalgallery.SendFileTask;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceStatusTypes;
import com.obtazo.swiftlink.mirror.entity.gallery.DeviceItem;
import com.obtazo.swiftlink.mirror.ui.ImgView.GlideImageView;
import com.obtazo.swiftlink.mirror.ui.ProgressView;
import com.obtazo.swiftlink.mirror.ui.filepicker.FilePickerActivity;
import com.obtazo.swiftlink.mirror.util.ToastUtil;
import com.obtazo.swiftlink.mirror.util.LayoutUtil;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.jupnp.model.meta.Device;

public class PairedDeviceAdapter extends RecyclerView.Adapter {

	private Context mContext;
	/**
	 * Backing list. The two-argument constructor and setDeviceItems store the caller's list itself
	 * rather than a copy, so the caller and this adapter share one instance.
	 */
	private ArrayList<DeviceItem> mDeviceItems = new ArrayList<>();

	/**
	 * Time of the last accepted send, manage or settings click. It is shared by every row, so an
	 * accepted click anywhere blocks those three buttons on all rows for QUICK_EVENT_TIME_SPAN.
	 */
	private long lastClickTime = 0;

	private final static long QUICK_EVENT_TIME_SPAN = 1000;// 1000ms

	private Logger mLogger = Logger.getLogger(this.getClass());

	private SearchedDeviceAdapter.OnItemClickListener mItemListener = null;

	public PairedDeviceAdapter(Context context) {
		mContext = context;
	}

	public PairedDeviceAdapter(Context context, ArrayList<DeviceItem> devices) {
		mContext = context;
		mDeviceItems = devices;
	}

	public void setItemListener(SearchedDeviceAdapter.OnItemClickListener listener) {
		mItemListener = listener;
	}

	public ArrayList<DeviceItem> getDeviceItems() {
		return mDeviceItems;
	}

	/**
	 * Swaps the list without notifying the RecyclerView, so the rows change only after a later
	 * notify call.
	 */
	public void setDeviceItems(ArrayList<DeviceItem> mDeviceItems) {
		this.mDeviceItems = mDeviceItems;
	}

	public void add(DeviceItem deviceItem) {
		mDeviceItems.add(deviceItem);
		notifyDataSetChanged();
	}

	public void add(ArrayList<DeviceItem> deviceItems) {
		mDeviceItems.addAll(deviceItems);
		notifyDataSetChanged();
	}

	/**
	 * Applies upload progress to the first item whose id matches deviceId. For example, sentSize
	 * 250 of allSize 1000 gives percent 25.0 and uploading true, while sentSize equal to allSize,
	 * or isUploaded true, clears uploading.
	 */
	public void update(boolean isUploaded, long sentSize, long allSize, String deviceId) {
		// A zero total would make the float division yield NaN or infinity, so such reports are
		// dropped without a refresh.
		if(allSize==0) {
			return;
		}
		DeviceItem item = null;
		for (DeviceItem candidate : mDeviceItems) {
			if (candidate.isEqual(deviceId)) {
				item = candidate;
				break;
			}
		}
		// Progress for a device that is not in the list is ignored, and no rebind happens.
		if (item == null) {
			return;
		}
		item.setPercent(sentSize / (float) allSize * 100);
		if (isUploaded) {
			item.setUploading(false);
		} else if (sentSize < allSize) {
			item.setUploading(true);
		} else {
			item.setUploading(false);
		}
		notifyDataSetChanged();
	}

	/**
	 * Removes the first item with the same IP as the given item and inserts the given item at
	 * index 0, so the most recently updated device is listed first. When no IP matches, the item
	 * is simply prepended.
	 */
	public void update(DeviceItem item) {
		mLogger.error("add device : " + item.getDeviceName());
		for (int index=0; index<mDeviceItems.size(); index++) {
			if (mDeviceItems.get(index).isEqualIp(item.getDeviceIp())) {
				mDeviceItems.remove(index);
				break;
			}
		}
		if(item!=null) {
			mDeviceItems.add(0, item);
		}
		notifyDataSetChanged();
	}

	/**
	 * Keeps every row listed but clears each item's Device reference, then rebinds all rows.
	 */
	public void offlineAll() {
		for (int index = 0; index < mDeviceItems.size(); index++) {
			mDeviceItems.get(index).setDevice(null);
		}
		notifyDataSetChanged();
	}

	/**
	 * Unlike SearchedDeviceAdapter.remove, this keeps the row and only clears the device of the
	 * first item whose IP matches. It notifies even when nothing matched.
	 */
	public void remove(Device device) {
		for (DeviceItem item : mDeviceItems) {
			if (item.isEqualIp(device)) {
				item.setDevice(null);
				break;
			}
		}
		notifyDataSetChanged();
	}

	public void removeAll() {
		mDeviceItems.clear();
		notifyDataSetChanged();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return new PairedDeviceViewHolder(LayoutInflater.from(mContext).inflate(R.layout.adapter_paired_device_item, viewGroup, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
		PairedDeviceViewHolder holder = (PairedDeviceViewHolder) viewHolder;
		final DeviceItem deviceItem = mDeviceItems.get(position);

		holder.mTxtDeviceName.setText(deviceItem.getDeviceName());
		holder.mTxtDeviceName.setEnabled(deviceItem.isOnline());
		holder.mTxtStatus.setText(deviceItem.isOnline() ? R.string.online : R.string.offline);

		// The cancel label and enabled state are reset on each bind because the cancel handler
		// changes both on a view that may be recycled for another row.
		holder.mBtnCancel.setText(R.string.cancel);
		holder.mBtnCancel.setEnabled(true);

		// Covers are looked up by device id. When none are stored, each image gets the path "/"
		// with the same cover_default placeholder.
		DigitalAlbumCovers covers = MirrorApplication.getInstance().getDigitalAlbumCovers(deviceItem.getDeviceId());
		if(covers!=null) {
			holder.mImgFirstLeft.loadFileWithPlaceholder(new File(covers.getFirstLeftCover()), R.mipmap.cover_default);
			holder.mImgRightTop.loadFileWithPlaceholder(new File(covers.getRightTopCover()), R.mipmap.cover_default);
			holder.mImgRightBottom.loadFileWithPlaceholder(new File(covers.getRightBottomCover()), R.mipmap.cover_default);
		} else {
			holder.mImgFirstLeft.loadFileWithPlaceholder(new File("/"), R.mipmap.cover_default);
			holder.mImgRightTop.loadFileWithPlaceholder(new File("/"), R.mipmap.cover_default);
			holder.mImgRightBottom.loadFileWithPlaceholder(new File("/"), R.mipmap.cover_default);
		}

		// Sending needs the device to be online and not already uploading, while manage and
		// settings need only online.
		holder.mBtnSendFiles.setEnabled(deviceItem.isOnline() && !deviceItem.isUploading());
		holder.mBtnManageFiles.setEnabled(deviceItem.isOnline());
		holder.mBtnSettings.setEnabled(deviceItem.isOnline());
		// While uploading, the progress bar and cancel button replace the status text. Otherwise
		// progress is INVISIBLE, which keeps its space, and cancel is GONE.
		holder.mProgress.setVisibility(deviceItem.isUploading() ? View.VISIBLE : View.INVISIBLE);
		holder.mBtnCancel.setVisibility(deviceItem.isUploading() ? View.VISIBLE : View.GONE);
		holder.mTxtStatus.setVisibility(deviceItem.isUploading() ? View.GONE : View.VISIBLE);
		if(deviceItem.isUploading()) {
			holder.mProgress.setPercent(deviceItem.getPercent());
		}

		// The handlers below capture this id and deviceItem as they were at bind time.
		final String deviceId = deviceItem.getDeviceId();

		holder.mBtnSendFiles.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (System.currentTimeMillis() - lastClickTime < QUICK_EVENT_TIME_SPAN) {
					return;
				}
				lastClickTime = System.currentTimeMillis();
				// The cast requires mContext to be an Activity. The picker is started with this
				// row's deviceId.
				FilePickerActivity.startImagePicker((Activity) mContext, -1,
						mContext.getString(R.string.send), null,
						1, deviceId, false);
			}
		});

		holder.mBtnManageFiles.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (System.currentTimeMillis() - lastClickTime < QUICK_EVENT_TIME_SPAN) {
					return;
				}
				lastClickTime = System.currentTimeMillis();
				// Records this row as the current online paired device in the
				// DigitalGalleryManager singleton, then opens the remote gallery screen.
				DigitalGalleryManager.getInstance().setCurrentDevice(new TargetDeviceInfo(TargetDeviceStatusTypes.OnlinePaired, deviceItem.getTargetInfo(), deviceItem.getDevice()));
				Intent intent = new Intent(mContext, RemoteGalleryActivity.class);
				mContext.startActivity(intent);
			}
		});

		holder.mBtnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (System.currentTimeMillis() - lastClickTime < QUICK_EVENT_TIME_SPAN) {
					return;
				}
				lastClickTime = System.currentTimeMillis();
				// Performs the same device hand-off as the manage button, then opens the gallery
				// settings screen.
				DigitalGalleryManager.getInstance().setCurrentDevice(new TargetDeviceInfo(TargetDeviceStatusTypes.OnlinePaired, deviceItem.getTargetInfo(), deviceItem.getDevice()));
				Intent intent = new Intent(mContext, GallerySettingActivity.class);
				mContext.startActivity(intent);
			}
		});

		// Cancel is not debounced. It shows the canceling text and disables itself, so it cannot
		// be clicked again until the next bind resets it, then asks the manager to cancel this
		// device's SendFileTask.
		holder.mBtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TextView cancelView = (TextView) view;
				cancelView.setText(R.string.canceling);
				cancelView.setEnabled(false);
				DigitalGalleryManager.getInstance().cancelTask(deviceId, SendFileTask.class);
			}
		});
	}

	@Override
	public int getItemCount() {
		return mDeviceItems.size();
	}

	/**
	 * Looks up the row views and applies the fixed icons, colour lists, text sizes and layout
	 * sizes once at creation, so onBindViewHolder only sets per-item data.
	 */
	public class PairedDeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private View mSplitLineTop;
		private View mSplitLineLeft;
		private View mSplitLineRight;
		private ProgressView mProgress;
		private TextView mTxtDeviceName;
		private TextView mTxtStatus;
		private LinearLayout mLayoutAll;
		private RelativeLayout mLayoutTitle;
		private LinearLayout mLayoutImages;
		private LinearLayout mLayoutOptions;
		private GlideImageView mImgFirstLeft;
		private GlideImageView mImgRightTop;
		private GlideImageView mImgRightBottom;
		private Button mBtnSendFiles;
		private Button mBtnManageFiles;
		private Button mBtnSettings;
		private TextView mBtnCancel;

		public PairedDeviceViewHolder(View itemView) {
			super(itemView);
			mLayoutAll = (LinearLayout) itemView.findViewById(R.id.layoutAll);
			mLayoutTitle = (RelativeLayout) itemView.findViewById(R.id.layoutTitle);
			mLayoutImages = (LinearLayout) itemView.findViewById(R.id.layoutImages);
			mLayoutOptions = (LinearLayout) itemView.findViewById(R.id.layoutOptions);
			mTxtDeviceName = (TextView) itemView.findViewById(R.id.txtDeviceName);
			mTxtStatus = (TextView) itemView.findViewById(R.id.txtStatus);
			mImgFirstLeft = (GlideImageView) itemView.findViewById(R.id.imgFirstLeft);
			mImgRightTop = (GlideImageView) itemView.findViewById(R.id.imgRightTop);
			mImgRightBottom = (GlideImageView) itemView.findViewById(R.id.imgRightBottom);
			mSplitLineTop = itemView.findViewById(R.id.splitLine);
			mSplitLineLeft = itemView.findViewById(R.id.splitLineRight);
			mSplitLineRight = itemView.findViewById(R.id.splitLineLeft);
			mProgress = (ProgressView) itemView.findViewById(R.id.progress);
			mBtnSendFiles = (Button) itemView.findViewById(R.id.btnSendFiles);
			mBtnManageFiles = (Button) itemView.findViewById(R.id.btnManageFiles);
			mBtnSettings = (Button) itemView.findViewById(R.id.btnSettings);
			mBtnCancel = (TextView) itemView.findViewById(R.id.btnCancel);

			// The icons get tint lists from getOptionsTintDrawable, so their colour follows the
			// button's enabled and pressed state.
			mBtnSendFiles.setCompoundDrawablesWithIntrinsicBounds(null, getOptionsTintDrawable(mContext, R.drawable.ic_send_files), null, null);
			mBtnManageFiles.setCompoundDrawablesWithIntrinsicBounds(null, getOptionsTintDrawable(mContext, R.drawable.ic_manage_files), null, null);
			mBtnSettings.setCompoundDrawablesWithIntrinsicBounds(null, getOptionsTintDrawable(mContext, R.drawable.ic_settings), null, null);

			mTxtDeviceName.setCompoundDrawablesWithIntrinsicBounds(getOptionsTintDrawable(mContext, R.drawable.ic_tv), null, null, null);

			ColorStateList textColor = getColorStateList(ContextCompat.getColor(mContext, R.color.textColor_FF828899));
			mBtnSendFiles.setTextColor(textColor);
			mBtnManageFiles.setTextColor(textColor);
			mBtnSettings.setTextColor(textColor);
			mTxtDeviceName.setTextColor(getColorStateList(ContextCompat.getColor(mContext, R.color.normal_text_color)));
			mTxtDeviceName.setMaxWidth(670);

			LayoutUtil.setTextSizeScaled(mTxtDeviceName, 59);
			LayoutUtil.setTextSizeScaled(mTxtStatus, 48);
			LayoutUtil.setTextSizeScaled(mBtnCancel, 48);

			LayoutUtil.setRelativeLayoutParams(mTxtDeviceName, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 60, 0, 0, 0);
			LayoutUtil.setRelativeLayoutParams(mTxtStatus, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 60, 0);
			LayoutUtil.setMarginLayout(mLayoutAll, 1020, 690, 30, 0, 30, 0);
			LayoutUtil.setLinearLayoutParams(mLayoutTitle, 1020, 108, 0, 0, 0, 0);
			LayoutUtil.setLinearLayoutParams(mLayoutImages, 1020, 390, 0, 0, 0, 0);
			LayoutUtil.setLinearLayoutParams(mLayoutOptions, 1020, 189, 0,0,0,0);
			LayoutUtil.setLinearLayoutParams(mSplitLineTop, 1020, 3, 0, 6, 0, 0);
			LayoutUtil.setLinearLayoutParams(mSplitLineLeft, 3, 150, 0, 6, 0, 0);
			LayoutUtil.setLinearLayoutParams(mSplitLineRight, 3, 150, 0, 6, 0, 0);
			LayoutUtil.setRelativeLayoutParams(mProgress, 1020, 12, 0, 0, 0, 3);
			LayoutUtil.setSize(mImgFirstLeft, 630, 390);
			LayoutUtil.setMarginLayout(mImgRightTop, 387, 186, 12, 0, 0, 0);
			LayoutUtil.setMarginLayout(mImgRightBottom, 387, 186, 12, 12, 0, 0);
		}

		/**
		 * Builds a text colour list in which ColorStateList takes the first matching state set.
		 * Pressed gives the disable colour, enabled and not pressed gives defaultColor, and a
		 * disabled view falls through to the empty set's disable colour.
		 */
		private ColorStateList getColorStateList(int defaultColor) {
			int[] colors = new int[] {
					ContextCompat.getColor(mContext, R.color.disable),
					defaultColor,
					ContextCompat.getColor(mContext, R.color.disable)};
			int[][] states = new int[3][];
			states[0] = new int[]{android.R.attr.state_pressed};// pressed
			states[1] = new int[]{android.R.attr.state_enabled};// enabled
			states[2] = new int[]{};// default

			return new ColorStateList(states, colors);
		}

		/**
		 * When the name view is disabled, shows a toast whose [device_name] token is replaced by
		 * the shown device name. It does nothing when the name view is enabled.
		 */
		@Override
		public void onClick(View view) {
			if(!mTxtDeviceName.isEnabled()) {
				String errorText = mContext.getString(R.string.error_make_sure_same_wifi);
				errorText = errorText.replace("[device_name]", mTxtDeviceName.getText().toString());
				ToastUtil.getInstance().showShortText(errorText);
			}
		}
	}

	public interface OnItemClickListener {
		void onItemClick(DeviceItem deviceItem);
	}

	/**
	 * A linear search that returns the first item whose id matches, or null when none does.
	 */
	public DeviceItem getDeviceItem(String deviceId) {
		for (int index=0; index<mDeviceItems.size(); index++) {
			DeviceItem item = mDeviceItems.get(index);
			if (item.isEqual(deviceId)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Runs the same search as getDeviceItem but returns the matched item's Device, or null when no
	 * item matches.
	 */
	public Device getDeviceById(String deviceId) {
		for (int index=0; index<mDeviceItems.size(); index++) {
			DeviceItem item = mDeviceItems.get(index);
			if (item.isEqual(deviceId)) {
				return item.getDevice();
			}
		}
		return null;
	}

	/**
	 * Returns a tinted drawable for an icon. The same icon is placed under three state sets and
	 * tinted with the disable colour when pressed, icon_normal_color when enabled, and the disable
	 * colour otherwise.
	 */
	public Drawable getOptionsTintDrawable(Context context, int drawableId) {
		Drawable drawable = ContextCompat.getDrawable(context, drawableId);

		final int[] colors = new int[] {
				ContextCompat.getColor(context, R.color.disable),
				ContextCompat.getColor(context, R.color.icon_normal_color),
				ContextCompat.getColor(context, R.color.disable)
		};
		final int[][] states = new int[3][];
		states[0] = new int[]{android.R.attr.state_pressed};// pressed
		states[1] = new int[]{android.R.attr.state_enabled};// enabled
		states[2] = new int[]{};// default

		final ColorStateList csl = new ColorStateList(states, colors);

		final StateListDrawable sld = new StateListDrawable();
		sld.addState(states[0], drawable);
		sld.addState(states[1], drawable);
		sld.addState(states[2], drawable);

		// Uses a fresh instance from the constant state when there is one, and the
		// StateListDrawable itself when there is not.
		Drawable wrappedDrawable = (sld.getConstantState() == null) ?
				sld : sld.getConstantState().newDrawable();

		// mutate gives the wrapped drawable its own state, so setting the tint list does not
		// change other drawables built from the same resource.
		wrappedDrawable = DrawableCompat.wrap(wrappedDrawable).mutate();
		DrawableCompat.setTintList(wrappedDrawable, csl);

		return wrappedDrawable;
	}

}
