package com.google.android.gms.internal.base;

import android.os.Build;

public abstract class c_2 {
	
	/**
	 * Zero before API 31, so OR-ing it into flags changes nothing there.
	 */
	public static final int a;
	
	static {
	  int sdkInt = Build.VERSION.SDK_INT;
	  int mutabilityFlag = 0;
		// PendingIntent.FLAG_MUTABLE, only on Android 12 (API 31) and later
		if (sdkInt >= 31) {
	    mutabilityFlag = 33554432;
		}
		a = mutabilityFlag;
	}
}
