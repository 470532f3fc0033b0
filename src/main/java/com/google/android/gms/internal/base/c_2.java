/*
 * Computes a PendingIntent flag once at class load: FLAG_MUTABLE on API 31 and later, and 0
 * before, so OR-ing it changes nothing there.
 */
package com.google.android.gms.internal.base;

import android.app.PendingIntent;
import android.os.Build;

public abstract class c_2 {
	
	public static final int a;
	
	static {
	  int mutabilityFlag = 0;
		// Only on Android 12 (API 31) and later
		if (Build.VERSION.SDK_INT >= 31) {
	    mutabilityFlag = PendingIntent.FLAG_MUTABLE;
		}
		a = mutabilityFlag;
	}
}
