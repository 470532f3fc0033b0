/*
 * Shows the home menu of mirroring features as a two-column grid and routes each tap to its
 * screen. initViews wires a FunctionAdapter holding seven fixed FunctionItem entries to a
 * GridLayoutManager whose span lookup asks the adapter how many leading items fill a whole row.
 * Each item's itemType chooses both its layout and the case its click listener runs; that case
 * starts an activity and logs an analytics event. The browser and openTeslaMirror paths first
 * check that notifications are enabled and otherwise show a dialog linking to notification
 * settings. The scan icon delegates to MainActivity, and a long press on the title sends feedback.
 */
package com.obtazo.swiftlink.mirror.fragment;

import app.popup.SpacingItemDecoration;

import com.obtazo.swiftlink.mirror.util.PermissionUtil;
import app.util.ToastHelper;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.BrowserMirrorActivity;
import com.obtazo.swiftlink.mirror.activity.DigitalGalleryActivity;
import com.obtazo.swiftlink.mirror.activity.FileSendActivity;
import com.obtazo.swiftlink.mirror.activity.MainActivity;
import com.obtazo.swiftlink.mirror.activity.MirrorMediaActivity;
import com.obtazo.swiftlink.mirror.activity.MirrorReceiverActivity;
import com.obtazo.swiftlink.mirror.activity.MirrorScreenActivity;
import com.obtazo.swiftlink.mirror.activity.ScanActivityForSmallQRCode;
import com.obtazo.swiftlink.mirror.activity.TeslaMirrorActivity;
import com.obtazo.swiftlink.mirror.activity.YouTubeActivity;
import com.obtazo.swiftlink.mirror.ui.NoScrollLinearLayoutManager;

import com.obtazo.swiftlink.mirror.service.NeroServiceManager;

import analytics.Analytics;
import analytics.AnalyticsManager;

import com.obtazo.swiftlink.mirror.pay.PaymentManager;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * The adapter and view holder are inner classes, so their startActivity and startActivityForResult
 * calls go through this fragment, and results come back to its onActivityResult.
 */
public class FunctionFragment extends Fragment {

	private ImageView scanButton;
	private TextView titleView;
	private RecyclerView recyclerView;
	private FunctionAdapter adapter;
	private Logger logger = Logger.getLogger("FunctionFragment");
	private String TAG = "FunctionFragment";
	protected long lastClickTime = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.function_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
	}

	private void initViews(View view) {
		recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
		titleView = (TextView) view.findViewById(R.id.title_tv);
		ImageView imgDE = view.findViewById(R.id.img_logo_de);
		// getDisplayLanguage names the language in the default locale itself, so a German locale
		// yields "Deutsch"; the "de" code check covers the same locale if the name differs.
		String displayLanguage = Locale.getDefault().getDisplayLanguage();
		String language = Locale.getDefault().getLanguage();

		Log.d(TAG,"displayLanguage:" + displayLanguage + " currentLanguage:" + language);
		//deal with Display Language is  Deutsch
		if (displayLanguage.equalsIgnoreCase("Deutsch") || language.equalsIgnoreCase("de")){
			imgDE.setVisibility(View.VISIBLE);
		}else {
			imgDE.setVisibility(View.GONE);
		}

		recyclerView.setLayoutManager(new NoScrollLinearLayoutManager(getContext()));


		// The adapter must exist before the grid lays out, because the span lookup below reads
		// adapter.getFullRowItemCount() each time a position is measured.
		adapter = new FunctionAdapter(requireContext());
		GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// getFullRowItemCount() always returns 1, so only position 0 spans both grid
				// columns. The rest fill two per row: with 7 items that gives 1 + 3 full rows of
				// two = 4 rows.
				if(position < adapter.getFullRowItemCount())
				{
					return 2;
				}else{
					return 1;
				}
			}
		});

		recyclerView.setAdapter(adapter);
		// This grid manager replaces the NoScrollLinearLayoutManager set above, so the grid is
		// what is shown.
		recyclerView.setLayoutManager(gridLayoutManager);

		int spacing = 12;
		// The same spacing value is passed for all four sides of every item.
		recyclerView.addItemDecoration(new SpacingItemDecoration(spacing, spacing, spacing, spacing));
		scanButton = (ImageView) view.findViewById(R.id.scan_button);
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logger.debug("scan clicked");
				((MainActivity)getActivity()).openQrCodeScanner();
			}
		});

		titleView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

				LayoutInflater inflater = LayoutInflater.from(getContext());
				View contentView = inflater.inflate(R.layout.dialog, null);
				Button close_btn = (Button) contentView.findViewById(R.id.btn_close);
				Button sure_btn = (Button) contentView.findViewById(R.id.btn_sure);
				TextView dialog_title = (TextView) contentView.findViewById(R.id.dialog_title);
				TextView content_tv = (TextView) contentView.findViewById(R.id.content_tv);
				dialog_title.setText(getString(R.string.over_air));
				content_tv.setText(getString(R.string.over_ad_target_content));
				Dialog dialog = builder.create();

				// AlertDialog installs its own layout when first shown, so the custom view is set
				// on the window only after show(); set earlier, it would be overwritten.
				dialog.show();
				Window window = dialog.getWindow();
				// A transparent window background lets the custom layout's own background define
				// the dialog's shape.
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				window.setContentView(contentView);
				window.setGravity(Gravity.CENTER);
				sure_btn.setText(getString(R.string.dialog_got_it));
				close_btn.setText(getString(R.string.cancel));
				sure_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// The result arrives later through the callback, which picks one of two
						// toasts by isSuccess.
						AnalyticsManager.getInstance().sendFeedback(getContext(), "", null, new AnalyticsManager.FeedbackCallback() {
							@Override
							public void onFeedbackSent(boolean isSuccess) {
								if (isSuccess){
									ToastHelper.getInstance().showShortResId(R.string.packet_received_from_nas);

								}else{
									ToastHelper.getInstance().showShortResId(R.string.not_found_nas_packet);
								}
							}
						});


						// The dialog is dismissed at once without waiting for the feedback
						// callback, so the toast can appear after the dialog is gone.
						dialog.dismiss();

					}
				});

				close_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});

				// Returning false reports the long press as not consumed.
				return false;
			}
		});
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Called only from case 6 of the item click switch.
	 */
	private void openYouTube() {
		Analytics.logNavigationMirrorFunction("YouTube");
		startActivity(new Intent(getActivity(), YouTubeActivity.class));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every returning request code only gets logged here: 0 from the scanner, and 2, 4, 5, 6
		// or 7 from the menu items.
		logger.error("back to main function fragment the requestCode : " + requestCode + " resultCode: " + resultCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The camera check ignores requestCode and grantResults, so any permission result starts
		// the scanner whenever camera access is held at that moment. The scanner's result returns
		// with request code 0.
		if (PermissionUtil.hasPermission(getContext(), Manifest.permission.CAMERA)) {
			startActivityForResult(new Intent(getActivity(), ScanActivityForSmallQRCode.class), 0);
		}
	}

	/**
	 * Items are fixed at construction. Each FunctionItem's itemType both selects the view type and
	 * is the action ID the click switch dispatches on.
	 */
	private class FunctionAdapter extends RecyclerView.Adapter {
		private ArrayList items = new ArrayList<>();
		private Context context;
		public boolean expanded = false;


		public FunctionAdapter(Context context) {
			this.context = context;
			// Logs the purchase state at creation; it does not change which items are added.
			logger.info("new FunctionAdapter IS_BUILD_FOR_GOOGLE_PLAY: false" +
					", hasADRemoveBought:" + MirrorApplication.getInstance().isAdRemoveBought() +
					", HasPurchasedAdRemove:" + PaymentManager.getInstance().HasPurchasedAdRemove());


			// Insertion order is display order. Position 0 is the only itemType 1 entry, so it
			// alone gets the large layout and the full row. Down the list, the action IDs run 1,
			// 2, 3, 7, 4, 5, 9.
			items.add(new FunctionItem(R.drawable.mirror_screen_img_mobile, R.string.mirror_screen, R.string.mirror_screen_msg,  R.drawable.free_icon, 1));
			items.add(new FunctionItem(R.drawable.browser_mirror_img_mobile, R.string.browser_mirror, R.string.browser_mirror_msg, R.drawable.free_icon, 2));
			items.add(new FunctionItem(R.drawable.file_transfer_img_mobile,R.string.file_transfer, R.string.file_transfer_msg, R.drawable.free_icon, 3));
			items.add(new FunctionItem(R.drawable.tesla_mirror_img_mobile, R.string.tesla_mirror, R.string.tesla_mirror_msg, R.drawable.free_icon, 7));
			items.add(new FunctionItem(R.drawable.mirror_media_img_mobile, R.string.mirror_medias, R.string.mirror_medias_msg,R.drawable.free_icon, 4));
			items.add(new FunctionItem(R.drawable.digital_gallery_img_mobile, R.string.digital_gallery, R.string.digital_gallery_msg, R.drawable.free_icon, 5));


			items.add(new FunctionItem(R.mipmap.receive_mirror_img_mobile, R.string.receive_mirror, R.string.receive_mirror_msg, R.drawable.free_icon,9));


		}


		@Override
		public int getItemViewType(int position) {
			// Type 1 maps to view type 1, the large layout; every other itemType, and any position
			// past the list, maps to 2. Example: position 3 has itemType 7, so it gets view type 2
			// and the small layout.
			if(position < items.size() && ((FunctionItem)items.get(position)).itemType == 1)
			{
				return 1;
			}
			return 2;
		}

		/**
		 * Hard-coded to match the single itemType 1 entry at position 0. Moving that entry or
		 * adding another large item needs this count changed too, or spans and layouts disagree.
		 */
		public int getFullRowItemCount() {
			return 1;
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			// Positions beyond the list are skipped without binding.
			if(position >= items.size())
				return;
			ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
			itemViewHolder.iconView.setImageResource(((FunctionItem)items.get(position)).iconRes);
			itemViewHolder.badgeView.setImageResource(((FunctionItem)items.get(position)).badgeRes);
			itemViewHolder.titleView.setText(((FunctionItem)items.get(position)).titleRes);
			itemViewHolder.subtitleView.setText(((FunctionItem)items.get(position)).descriptionRes);
			// A new listener is built on every bind and captures this position's action ID, so a
			// recycled holder never keeps a stale action.
			itemViewHolder.itemView.setOnClickListener(createItemClickListener(((FunctionItem)items.get(position)).getActionId()));
		}
		
		private void openMirrorReceiver()
		{
			startActivity(new Intent(context, MirrorReceiverActivity.class));
		}

		private View.OnClickListener createItemClickListener(int actionId) {
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only IDs 1 to 7 and 9 do anything; 8 or any other value falls to default and
					// the tap is ignored. The analytics label is logged after the action starts;
					// for example, ID 4 logs "streaming" and ID 5 "family_album".
					switch (actionId) {
						case 1:
							openMirrorScreen();
							AnalyticsManager.getInstance().logScreenEvent("main_page", "main_menu", "mirror_screen");
							break;
						case 2:
							// ID 2 goes through the purchase check, which ends in the notification
							// gate before the browser mirror opens.
							checkPurchaseAndStart();
							AnalyticsManager.getInstance().logScreenEvent("main_page", "main_menu", "browser_mirror");
							break;
						case 3:
							openFileTransfer();
							AnalyticsManager.getInstance().logScreenEvent("main_page", "main_menu", "file_transfer");
							break;
						case 4:
							openMirrorMedia();
							AnalyticsManager.getInstance().logScreenEvent("main_page", "main_menu", "streaming");
							break;
						case 5:
							openDigitalGallery();
							AnalyticsManager.getInstance().logScreenEvent("main_page", "main_menu", "family_album");
							break;
						case 6:
							openYouTube();
							AnalyticsManager.getInstance().logScreenEvent("main_page", "main_menu", "youtube");
							break;
						case 7:
							// ID 7 passes through clickTeslaMirrorItem to clickTeslaMirror, which
							// applies the same notification gate.
							clickTeslaMirrorItem();
							AnalyticsManager.getInstance().logScreenEvent("main_page", "main_menu", "tesla_mirror");
							break;
						case 9:
							openMirrorReceiver();
							AnalyticsManager.getInstance().logScreenEvent("main_page", "main_menu", "receive_mirror");
							break;
						default:
							break;
					}
				}
			};
		}

		private void openBrowserMirror() {
			Analytics.logMirrorPhoneScreen(null, "Browser");
			// Request code 6; its result is only logged by onActivityResult.
			startActivityForResult(new Intent(getActivity(), BrowserMirrorActivity.class), 6);
		}

		private void openTeslaMirror() {
			Analytics.logMirrorPhoneScreen(null,"Browser");
			startActivityForResult(new Intent(context, TeslaMirrorActivity.class), 7);
		}

		/**
		 * Offers two ways forward when notifications are off: open the app's notification
		 * settings, or continue to the browser mirror anyway.
		 */
		private void showNotificationDialog(Context context) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			LayoutInflater inflater = LayoutInflater.from(context);
			View contentview = inflater.inflate(R.layout.dialog_get_permission_layout, null);
			Button notification_setting = (Button) contentview.findViewById(R.id.notification_setting);
			Button send_buttom = (Button) contentview.findViewById(R.id.send_button);
			Dialog dialog = builder.create();
			dialog.setCancelable(true);
			dialog.show();
			Window window = dialog.getWindow();
			if (window != null) {
				window.setBackgroundDrawableResource(R.drawable.dialog_bg_bg);
			}
			dialog.getWindow().setContentView(contentview);
			// On API levels above UPSIDE_DOWN_CAKE the continue button is hidden, leaving only the
			// settings button or cancelling the dialog.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				send_buttom.setVisibility(View.GONE);
			}
			send_buttom.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens the browser mirror before dismissing, without rechecking
					// notifications.
					openBrowserMirror();

					dialog.dismiss();

				}
			});


			notification_setting.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					Analytics.logEventName("notification");
					try {
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
						// EXTRA_APP_PACKAGE selects this app's page on the notification settings
						// screen; the remaining extras carry the package name and uid under
						// further keys.
						intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
						intent.putExtra("android.intent.extra.CHANNEL_ID", context.getApplicationInfo().uid);
						intent.putExtra("app_package", context.getPackageName());
						intent.putExtra("app_uid", context.getApplicationInfo().uid);
						startActivity(intent);
					} catch (Exception e) {
						logger.error("showNotificationDialog: " + e.toString());
						// fall back to the app details screen
						try {
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.fromParts("package", context.getPackageName(), null));
							startActivity(intent);
						} catch (Exception e2) {
							logger.error("showNotificationDialog: " + e2.toString());
						}


					}
					dialog.dismiss();

				}
			});
		}

		/**
		 * Same dialog as showNotificationDialog, except the continue button calls openTeslaMirror,
		 * and only when actionId is 7. For any other ID that button does nothing and the dialog
		 * stays open; the only caller passes 7.
		 */
		private void showTeslaNotificationDialog(Context context, int actionId) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = LayoutInflater.from(context);
			View contentview = inflater.inflate(R.layout.dialog_get_permission_layout, null);
			Button notification_setting = (Button) contentview.findViewById(R.id.notification_setting);
			Button send_buttom = (Button) contentview.findViewById(R.id.send_button);
			Dialog dialog = builder.create();
			dialog.setCancelable(true);
			dialog.show();
			Window window = dialog.getWindow();
			if (window != null) {
				window.setBackgroundDrawableResource(R.drawable.dialog_bg_bg);
			}
			dialog.getWindow().setContentView(contentview);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				send_buttom.setVisibility(View.GONE);
			}
			send_buttom.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (actionId == 7){

						openTeslaMirror();

						dialog.dismiss();
					}
				}
			});


			notification_setting.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					Analytics.logEventName("notification");
					try {
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
						intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
						intent.putExtra("android.intent.extra.CHANNEL_ID", context.getApplicationInfo().uid);
						intent.putExtra("app_package", context.getPackageName());
						intent.putExtra("app_uid", context.getApplicationInfo().uid);
						startActivity(intent);
					} catch (Exception e) {
						logger.error("showNotificationDialog: " + e.toString());
						// fall back to the app details screen
						try {
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.fromParts("package", context.getPackageName(), null));
							startActivity(intent);
						} catch (Exception e2) {
							logger.error("showNotificationDialog: " + e2.toString());
						}


					}
					dialog.dismiss();

				}
			});
		}

		private void startBrowserMirrorOrDialog() {
			// Notification state picks the path: enabled opens the browser mirror directly,
			// disabled shows the dialog instead.
			if (NotificationManagerCompat.from(getActivity()).areNotificationsEnabled()) {
				openBrowserMirror();
			} else {
				showNotificationDialog(getActivity());
			}
		}

		private void clickTeslaMirror(){
			logger.debug("click tesla mirror");
			// Same gate as startBrowserMirrorOrDialog, but leading to openTeslaMirror or its own
			// dialog.
			if (NotificationManagerCompat.from(getActivity()).areNotificationsEnabled()) {
				openTeslaMirror();
			} else {
				showTeslaNotificationDialog(getActivity(), 7);
			}
		}

		// both branches start the browser mirror
		private void checkPurchaseAndStart() {
			if(PaymentManager.getInstance().HasPurchasedAdRemove() || NeroServiceManager.getInstance().hasFreeTimes() || !MirrorApplication.getInstance().needsPurchase()) {
				startBrowserMirrorOrDialog();
			}
			else
			{
				startBrowserMirrorOrDialog();
			}
		}
		private void openDigitalGallery() {

			// Request code 5; unlike its siblings, this path logs no navigation event.
			startActivityForResult(new Intent(context, DigitalGalleryActivity.class), 5);
		}
		private void clickTeslaMirrorItem() {
			clickTeslaMirror();
		}

		private void openFileTransfer() {
			Analytics.logNavigationMirrorFunction("File_Transfer");
			// Request code 4.
			startActivityForResult(new Intent(context, FileSendActivity.class), 4);

		}
		private void openMirrorScreen() {
			Analytics.logNavigationMirrorFunction("Mirror_Screen");
			// Request code 2.
			startActivityForResult(new Intent(context, MirrorScreenActivity.class), 2);

		}

		private void openMirrorMedia()
		{
			Analytics.logNavigationMirrorFunction("Mirror_Medias");
			// Plain startActivity, so no result comes back to onActivityResult.
			startActivity(new Intent(context, MirrorMediaActivity.class));
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view;
			// viewType comes from getItemViewType: 2 inflates function_item_small, and anything
			// else (only 1 in practice) inflates the full-size function_item.
			if(viewType == 2) {
				view =  LayoutInflater.from(context).inflate(R.layout.function_item_small, parent, false);
			} else {
				view =  LayoutInflater.from(context).inflate(R.layout.function_item, parent, false);
			}

			return new ItemViewHolder(view);
		}
	}


	/**
	 * Looks up views by the same IDs in both layouts. onBindViewHolder sets the icon, badge, title
	 * and subtitle, so each of those IDs must exist in both function_item and function_item_small
	 * or binding throws NullPointerException.
	 */
	public class ItemViewHolder extends RecyclerView.ViewHolder {
		private ImageView iconView;
		private TextView titleView;
		private TextView subtitleView;
		private ImageView badgeView;
		private Button actionButton;

		public ItemViewHolder(View itemView) {
			super(itemView);
			iconView = itemView.findViewById(R.id.icon_view);
			titleView = itemView.findViewById(R.id.title_view);
			subtitleView = itemView.findViewById(R.id.subtitle_view);
			badgeView = itemView.findViewById(R.id.badge_view);
			actionButton = itemView.findViewById(R.id.action_button);
		}
	}

	/**
	 * Holds the resource IDs for one menu entry. itemType is also returned by getActionId, so
	 * changing it changes both the item's layout and its click action.
	 */
	public static class FunctionItem {
		private int iconRes;
		private int titleRes;
		private int descriptionRes;
		private int badgeRes;
		private int itemType;

		public FunctionItem(int iconRes, int titleRes, int descriptionRes, int badgeRes, int itemType) {
			this.iconRes = iconRes;
			this.titleRes = titleRes;
			this.descriptionRes = descriptionRes;
			this.badgeRes = badgeRes;
			this.itemType = itemType;
		}

		public int getActionId() {
			return itemType;
		}

	}
}
