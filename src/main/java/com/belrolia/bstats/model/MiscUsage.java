/*
 * Holds one named, time-based value for graphing. The value goes in slot 0 of a two-slot array,
 * the total realtime is the graph maximum, and getInfo writes the label, the formatted time and
 * its share of the total. The label comes from a string resource read through the context, or from
 * the literal given to the second constructor.
 */
package com.belrolia.bstats.model;

import android.content.Context;

import com.belrolia.bstats.util.Util;

public class MiscUsage extends Graphable {

	/**
	 * Resource id of the label; only read when mInfoLabel is null.
	 */
	int mInfoLabelRes;
	double[] mUsage;
	double mTotalRealtime;
	String mInfoLabel;

	public MiscUsage(Context context, String name, int infoLabelRes,
			long value, long totalRealtime) {
		mContext = context;
		mName = name;
		mInfoLabelRes = infoLabelRes;
		// Slot 1 stays 0.0; only slot 0 carries the value, and it also serves as the sort value.
		mUsage = new double[2];
		mUsage[0] = value;
		mTotalRealtime = totalRealtime;
	}

	/**
	 * This constructor stores no context, and getInfo passes mContext to Util.formatTime.
	 */
	public MiscUsage(String name, String infoLabel, long value,
			long totalRealtime) {
		mName = name;
		mInfoLabel = infoLabel;
		mUsage = new double[2];
		mUsage[0] = value;
		mTotalRealtime = totalRealtime;
	}

	@Override
	public String getLabel() {
		return mName;
	}

	@Override
	public double getSortValue() {
		return mUsage[0];
	}

	@Override
	public double[] getValues() {
		return mUsage;
	}

	@Override
	public double getMaxValue() {
		return mTotalRealtime;
	}

	@Override
	public void getInfo(StringBuilder info) {
		// A literal label wins over the resource id when both exist.
		info.append(mInfoLabel != null ? mInfoLabel : mContext
				.getString(mInfoLabelRes));
		info.append(' ');
		Util.formatTime(mContext, mUsage[0], info);
		info.append(" (");
		// Share of total realtime as a raw double, e.g. 1800 of 7200 appends 25.0.
		info.append((mUsage[0] * 100) / mTotalRealtime);
		info.append("%)");
	}

}
