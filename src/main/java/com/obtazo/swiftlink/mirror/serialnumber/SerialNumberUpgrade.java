/*
 * Runs the serial-number activation flow. onIconClicked5Times shows a four-field entry dialog
 * unless a valid serial is already stored. Pressing Activate shows the activity's waiting view and
 * runs a local format and date check. If that passes, a background thread fetches a blocklist of
 * serials, rejects a listed serial, and otherwise stores it, records the expiry and marks the
 * purchase as bought. Results go back to the UI thread as an alert or a toast, and the waiting
 * view is hidden. The context must be an Activity containing a waitingView, since the Activate
 * handler casts it and looks that view up.
 */
package com.obtazo.swiftlink.mirror.serialnumber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.analytics.GAManager;
import com.obtazo.swiftlink.mirror.http.NetRequestError;
import com.obtazo.swiftlink.mirror.http.NetRequestResult;
import com.obtazo.swiftlink.mirror.http.NetRequestUtil;
import com.obtazo.swiftlink.mirror.pay.PaymentManager;
import com.obtazo.swiftlink.mirror.util.JsonConvert;

import java.util.ArrayList;

public class SerialNumberUpgrade {
	private View WaitingView;
	private EditText editTxtSerialNumFirst;
	private EditText editTxtSerialNumSecond;
	private EditText editTxtSerialNumThird;
	private EditText editTxtSerialNumFourth;

	private Context mContext;
	private Activity activity;
	private String serialnum;

	/**
	 * Blocklisted serials parsed from the server response; while null, checkSerialNumber returns
	 * false.
	 */
	private ArrayList<String> serialnumbers;

	/**
	 * Runs off the UI thread because it makes a blocking network request; all view and toast work
	 * is posted back through runOnUiThread.
	 */
	class checkrunable implements Runnable {

		@Override
		public void run() {
			String url = "https://www.vendor.example/api/sn-blacklist.json";
			NetRequestResult result = NetRequestUtil.executeSerialGetRequest(url, null, 1, false,
					false);
			// A failed request only shows a network toast; execution still continues into the
			// parsing step below.
			if (result.mNetErrorCode != NetRequestError.Ok) {
				// Toasts must be shown from the UI thread
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, mContext.getResources().getText(R.string.error_check_phone_network),
								Toast.LENGTH_LONG).show();
					}
				});
			}

			try {
				String jsonResponse = result.mServerResponse.mJsonResult;
				serialnumbers = JsonConvert.fromJson(jsonResponse, ArrayList.class);

				// Short-circuit order matters: the serial is persisted only when it is absent from
				// the blocklist.
				final boolean finalIsSuccess = checkSerialNumber(serialnum)
						&& SerialNumberManager.getInstance().setSerialNumber(serialnum);
				if (finalIsSuccess) {
					GAManager.sendEvent("serial_number_remove_ads");
					// Called to compute and save the expiry; the returned date string is
					// discarded.
					SerialNumberManager.getInstance().expirationDate();
					PaymentManager.getInstance().setBoughtFromSerialNumber();
				}

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						if (finalIsSuccess) {
							String serialAlertItemIfSuccess = mContext.getResources().getText(R.string.activated_serial_number)
									.toString();

							showAlert(serialAlertItemIfSuccess);

						} else {
							Toast.makeText(mContext, mContext.getResources().getText(R.string.serial_number_invalid),
									Toast.LENGTH_LONG).show();
						}

						WaitingView.setVisibility(View.GONE);
					}
				});
			} catch (Exception e) {
				Log.e("checkrunable : ", e.toString());
			}
		}

	};

	public SerialNumberUpgrade(Context context) {
		mContext = context;
	}

	public void onIconClicked5Times() {
		if (SerialNumberManager.getInstance().hasValidSerialNumber()) {
			return;
		}

		LayoutInflater inflater = LayoutInflater.from(mContext);

		View vi = inflater.inflate(R.layout.dialog_enter_serial_number, null);

		editTxtSerialNumFirst = (EditText) vi.findViewById(R.id.editTxtSerialNumFirst);
		editTxtSerialNumSecond = (EditText) vi.findViewById(R.id.editTxtSerialNumSecond);
		editTxtSerialNumThird = (EditText) vi.findViewById(R.id.editTxtSerialNumThird);
		editTxtSerialNumFourth = (EditText) vi.findViewById(R.id.editTxtSerialNumFourth);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);

		CharSequence vipTitle = mContext.getResources().getText(R.string.active_vip_version);
		builder.setTitle(vipTitle);

		builder.setPositiveButton(mContext.getResources().getString(R.string.Activate), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The context is cast only here, so a non-Activity context fails with
				// ClassCastException when Activate is pressed, not at construction.
				activity = (Activity) mContext;
				WaitingView = activity.findViewById(R.id.waitingView);
				WaitingView.setVisibility(View.VISIBLE);
				// The input is read from the fields before the dialog is dismissed.
				snInputed(getSerialNumberFromInput());
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(mContext.getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setView(vi);
		dialog.show();
	}

	private String getSerialNumberFromInput() {
		// Blank fields yield three hyphens, which fails the pattern check in SerialNumberManager.
		return editTxtSerialNumFirst.getText().toString() + "-" + editTxtSerialNumSecond.getText().toString() + "-"
				+ editTxtSerialNumThird.getText().toString() + "-" + editTxtSerialNumFourth.getText().toString();
	}

	private void snInputed(String edittext) {
		if (TextUtils.isEmpty(edittext)) {
			Toast.makeText(mContext, mContext.getResources().getText(R.string.enter_serial_number), Toast.LENGTH_LONG).show();
			WaitingView.setVisibility(View.GONE);
			return;
		}

		// Uppercasing lets lowercase typing pass the uppercase-only pattern. The field keeps the
		// value for the background thread.
		serialnum = edittext.toUpperCase();

		// The local check runs before any network request is started, and a failure hides the
		// waiting view immediately.
		if (!SerialNumberManager.getInstance().isValidSerialNumber(serialnum)) {
			WaitingView.setVisibility(View.GONE);
			Toast.makeText(mContext, mContext.getResources().getText(R.string.serial_number_invalid), Toast.LENGTH_LONG).show();
			return;
		}

		Thread checkthread = new Thread(new checkrunable());
		checkthread.start();
	}

	private boolean checkSerialNumber(String serialnum) {
		if (serialnumbers != null) {

			// The serial is compared in uppercase to match how entered serials are normalised; an
			// absent blocklist counts as a failed check.
			String serialNumber = serialnum.toUpperCase();

			return !serialnumbers.contains(serialNumber);
		}

		return false;
	}

	/**
	 * Success alert with a single OK button that only dismisses it.
	 */
	private void showAlert(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setMessage(msg);
		builder.setNegativeButton(mContext.getResources().getText(R.string.btn_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	public static boolean isSupport() {
		return false;
	}

}
