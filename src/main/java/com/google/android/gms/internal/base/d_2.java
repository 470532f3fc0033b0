/*
 * Handler bound to the given looper, with an optional callback, that also records the main looper
 * in a private field when it is built.
 */
package com.google.android.gms.internal.base;

import android.os.Handler;
import android.os.Looper;

public class d_2 extends Handler {
	
	private final Looper a;
	
	public d_2(Looper looper) {
	    super(looper);
	    a = Looper.getMainLooper();
	}

	public d_2(Looper looper, Handler.Callback callback) {
	    super(looper, callback);
	    a = Looper.getMainLooper();
	}
}
