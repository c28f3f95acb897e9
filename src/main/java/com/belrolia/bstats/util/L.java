/*
 * Thin wrappers over android.util.Log: the one-argument forms log under the fixed BStats tag, the
 * two-argument forms under the caller's tag.
 */
package com.belrolia.bstats.util;

import android.util.Log;

import com.belrolia.bstatspro.BuildConfig;

/**
 * Debug logging: nothing is logged unless BuildConfig.DEBUG is set.
 */
public class L {
	private static final String TAG = "BStats";

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(tag, msg);
		}
	}
}
