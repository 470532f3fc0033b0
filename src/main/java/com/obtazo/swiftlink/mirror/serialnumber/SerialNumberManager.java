/*
 * Validates, stores and tracks the expiry of activation serial numbers kept in private
 * SharedPreferences. On creation the singleton loads any saved serial and expiry time, and
 * re-parses the serial to fill the type and date fields. setSerialNumberPri is the core check: it
 * decodes the four-group serial through the reverse substitution table and XORs the two halves
 * into a GMT expiry timestamp. setSerialNumber persists a serial only when that check passes, and
 * expirationDate computes and stores the expiry time from the decoded type.
 */
package com.obtazo.swiftlink.mirror.serialnumber;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.analytics.GAManager;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SerialNumberManager {
	private static final String KEY_SERIANNUMBER_PREF = "KEY_SERIANNUMBER_PREF";
	public static final String KEY_SERIANNUMBER = "KEY_SERIANNUMBER";
	public static final String KEY_SERIANNUMBER_EXP = "KEY_SERIANNUMBER_EXP";
	private String mSerialNumber;
	private static SerialNumberManager s_inst = new SerialNumberManager();
	private final String super_seed = "89";
	/**
	 * Maps hex digits to serial characters; rbox, its inverse, is the table convert actually
	 * decodes with.
	 */
	Map<String, String> sbox = new HashMap<String, String>();
	Map<String, String> rbox = new HashMap<String, String>();

	private int _type;

	private int _year;
	private int _month;
	private int _day;

	/**
	 * Expiry instant in epoch milliseconds; zero, also the default when nothing is stored, makes
	 * hasValidSerialNumber skip the time check.
	 */
	private long exp_date_time_interval = 0;

	private SerialNumberManager() {
		super();


		SharedPreferences sharedPreferences = MirrorApplication.getInstance().getSharedPreferences(KEY_SERIANNUMBER_PREF,
				Context.MODE_PRIVATE);
		mSerialNumber = sharedPreferences.getString(KEY_SERIANNUMBER, null);
		exp_date_time_interval = sharedPreferences.getLong(KEY_SERIANNUMBER_EXP, 0);


		sbox.put("0", "W");
		sbox.put("1", "X");
		sbox.put("2", "C");
		sbox.put("3", "P");
		sbox.put("4", "Y");

		sbox.put("5", "T");
		sbox.put("6", "H");
		sbox.put("7", "M");
		sbox.put("8", "N");
		sbox.put("9", "5");

		sbox.put("a", "9");
		sbox.put("b", "2");
		sbox.put("c", "7");
		sbox.put("d", "F");
		sbox.put("e", "K");

		sbox.put("f", "E");

		// The sixteen values are distinct, so inverting the map gives a one-to-one decoding table.
		for (Map.Entry<String, String> entry : sbox.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			rbox.put(value, key);
		}

		// Re-parsing fills _type and the date fields; its boolean result is not checked, so a
		// stored serial stays set either way.
		if (!TextUtils.isEmpty(mSerialNumber)) {
			setSerialNumberPri(mSerialNumber);
		}
	}

	public static SerialNumberManager getInstance() {
		return s_inst;
	}


	/**
	 * Decodes one character at a time, so eight serial characters give eight hex digits. Any
	 * character outside the table returns null, which setSerialNumberPri treats as invalid.
	 */
	private String convert(String in) {
		int len = in.length();

		String ret = "";

		for (int i = 0; i < len; i++) {
			String s = in.charAt(i) + "";

			if (rbox.get(s) != null) {
				ret += rbox.get(s);
			} else
				return null;
		}

		return ret;
	}

	public boolean setSerialNumber(String serialNumber) {
		if (!setSerialNumberPri(serialNumber))
			return false;

		mSerialNumber = serialNumber;
		SharedPreferences sharedPreferences = MirrorApplication.getInstance().getSharedPreferences(KEY_SERIANNUMBER_PREF,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sharedPreferences.edit();
		ed.putString(KEY_SERIANNUMBER, mSerialNumber);
		// commit writes synchronously, so the serial is on disk before the analytics call and the
		// return.
		ed.commit();

		GAManager.sendSerialNumber(serialNumber);

		return true;
	}

	public boolean isValidSerialNumber(String serialNumber) {
		if (setSerialNumberPri(serialNumber)) {
			return true;
		}

		if (_year <= 0 || _month <= 0 || _day <= 0)
			return false;

		return true;
	}

	public boolean hasSerialNumber() {
		return !TextUtils.isEmpty(mSerialNumber);
	}

	public boolean hasValidSerialNumber() {
		if (TextUtils.isEmpty(mSerialNumber))
			return false;

		if (exp_date_time_interval <= 0)
			return true;

		long cur_date = System.currentTimeMillis();
		// Adds a one-day grace period: ONE_DAY is 86,400,000 ms, so an expiry stored at noon stays
		// valid until noon the next day.
		final long ONE_DAY = 24 * 3600 * 1000;
		if (cur_date > exp_date_time_interval + ONE_DAY)
			return false;

		return true;
	}

	public String expirationDate() {
		if (exp_date_time_interval >= 0) {
			Calendar calendar = Calendar.getInstance();

			// Expiry is counted from now, not from the date in the serial: type 1 adds 12*30 = 360
			// hours (15 days), type 5 adds 9000 hours (375 days), and any other type adds nothing.
			if (_type == 1)
				calendar.add(Calendar.HOUR, 12 * 30);
			else if (_type == 5)
				calendar.add(Calendar.HOUR, 300 * 30);
			else
				calendar.add(Calendar.HOUR, 0);

			exp_date_time_interval = calendar.getTimeInMillis();

			SharedPreferences sharedPreferences = MirrorApplication.getInstance().getSharedPreferences(KEY_SERIANNUMBER_PREF,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sharedPreferences.edit();
			ed.putLong(KEY_SERIANNUMBER_EXP, exp_date_time_interval);
			ed.commit();
		}

		String dateString = DateFormat.format("yyyy-MM-dd", new Date(exp_date_time_interval)).toString();
		return dateString;
	}

	public boolean setSerialNumberPri(String serialNumber) {
		// Requires four hyphen-separated groups of four uppercase letters or digits, so lowercase
		// input fails; SerialNumberUpgrade uppercases input first for this reason.
		if (!Pattern.matches("[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}", serialNumber))
			return false;

		Pattern pattern = Pattern.compile("([A-Z0-9]{4})-([A-Z0-9]{4})-([A-Z0-9]{4})-([A-Z0-9]{4})");
		Matcher matcher = pattern.matcher(serialNumber);

		boolean isMatches = matcher.find();

		if (!isMatches)
			return false;

		// The first two groups form the eight-character source half and the last two form the mask
		// half.
		String source_str = matcher.group(1) + matcher.group(2);
		String mask_str = matcher.group(3) + matcher.group(4);

		source_str = convert(source_str);
		mask_str = convert(mask_str);

		if (source_str == null || mask_str == null)
			return false;

		try {
			// Eight hex digits always fit in a long, so parsing cannot overflow; XOR of the halves
			// yields the expiry time in epoch seconds.
			Long s = Long.parseLong(source_str, 16);
			Long t = Long.parseLong(mask_str, 16);

			Long t2 = s ^ t;

			// Decoded characters 7 and 8 must equal super_seed. Character 6 is the type digit, and
			// a hex letter there makes Integer.valueOf throw, which the catch below turns into
			// false.
			if (!source_str.substring(6, 8).equalsIgnoreCase(super_seed))
				return false;

			_type = Integer.valueOf(source_str.substring(5, 6));

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
			// Seconds are converted to milliseconds; using GMT keeps the extracted year, month and
			// day independent of the device time zone.
			calendar.setTimeInMillis(t2 * 1000);

			// Calendar months count from 0, hence the +1.
			_month = calendar.get(Calendar.MONTH) + 1;
			_day = calendar.get(Calendar.DAY_OF_MONTH);
			_year = calendar.get(Calendar.YEAR);

			// Now plus 86,399 seconds: the serial is rejected unless its timestamp is at least
			// that far in the future.
			long currentTime = (System.currentTimeMillis() / 1000 + 86400) - 1;
			if (currentTime > t2)
				return false;

			return true;
		} catch (Exception e) {
			Log.e("setSerialNumberPri : ", e.toString());
		}

		return false;
	}
}
