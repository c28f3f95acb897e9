package com.belrolia.bstats.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.format.Formatter;

import com.belrolia.bstats.R;

public class Util {

	/**
	 * Appends a time in milliseconds as days, hours, minutes and seconds, leaving out the larger
	 * units that are 0. For example, 3,723,000 ms gives "1h 2m 3s".
	 */
	public static void formatTime(Context context, double millis, StringBuilder sb) {
		int seconds = (int) Math.floor(millis / 1000);
		int days = seconds / (24 * 60 * 60);
		seconds -= days * 24 * 60 * 60;
		int hours = seconds / (60 * 60);
		seconds -= hours * 60 * 60;
		int minutes = seconds / 60;
		seconds -= minutes * 60;
		if (days > 0) {
			sb.append(context.getString(R.string.time_days, days, hours, minutes, seconds));
		} else if (hours > 0) {
			sb.append(context.getString(R.string.time_hours, hours, minutes, seconds));
		} else if (minutes > 0) {
			sb.append(context.getString(R.string.time_minutes, minutes, seconds));
		} else {
			sb.append(context.getString(R.string.time_seconds, seconds));
		}
	}

	public static String formatElapsedTime(Context context, double millis) {
		StringBuilder sb = new StringBuilder();
		formatTime(context, millis, sb);
		return sb.toString();
	}

	public static String formatBytes(Context context, double bytes) {
		return Formatter.formatFileSize(context, (long) bytes);
	}

	/**
	 * A device without a mobile network has no cell radio to charge.
	 */
	public static boolean isWifiOnly(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null;
	}
}
