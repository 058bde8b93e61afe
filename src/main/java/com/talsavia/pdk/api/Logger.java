/*
 * Writes debug lines through android.util.Log, using the tag PtFacade unless another tag is given.
 */
package com.talsavia.pdk.api;

import android.util.Log;

public class Logger {
	private static final String TAG = "PtFacade";

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void log(String msg) {
		log(TAG, msg);
	}
}
