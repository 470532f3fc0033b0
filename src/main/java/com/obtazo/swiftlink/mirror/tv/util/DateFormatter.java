/*
 * Formats a millisecond timestamp with a caller-supplied SimpleDateFormat pattern, building a new
 * formatter on each call.
 */
package com.obtazo.swiftlink.mirror.tv.util;

import java.text.Format;
import java.text.SimpleDateFormat;

public class DateFormatter {
	
	public static String format2(long date, String format){

		Format dateFormat = new SimpleDateFormat(format);
		
		return dateFormat.format(date);
	}
}
