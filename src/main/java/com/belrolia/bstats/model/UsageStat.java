package com.belrolia.bstats.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.BatteryStats;
import android.os.Handler;

import com.belrolia.bstats.R;
import com.belrolia.bstats.util.Util;

import java.util.ArrayList;

/**
 * One battery consumer: an app (uid) or a piece of hardware, with the power charged to it in
 * values[0] and its usage figures.
 */
public class UsageStat extends Graphable {

	public String name;
	public Drawable icon;
	public int iconId;
	public double value;
	public double[] values;
	public BatteryStats.Uid uidObj;
	public int uid;
	public String defaultPackageName;
	public DrainType drainType;

	public long usageTime;
	public long cpuTime;
	public long cpuFgTime;
	public long gpsTime;
	public long sensorTime;
	public long wifiRunningTime;
	public long wakeLockTime;
	public long wakeLockFullTime;
	public long wakeLockWindowTime;
	public long tcpBytesReceived;
	public long tcpBytesSent;
	public int starts;
	public double noCoveragePercent;

	/**
	 * The app's name and icon are looked up here at once, so the request queue and handler that
	 * callers pass for a later lookup are not used.
	 */
	public UsageStat(Context context, ArrayList<UsageStat> requestQueue, Handler handler,
			String label, DrainType drainType, int iconId, BatteryStats.Uid uid, double[] values) {
		mContext = context;
		name = label;
		mName = label;
		this.drainType = drainType;
		this.iconId = iconId;
		this.values = values;
		value = values[0];
		if (iconId != 0) {
			icon = context.getResources().getDrawable(iconId);
		}
		uidObj = uid;
		if (uid != null) {
			this.uid = uid.getUid();
			loadNameIcon();
		}
	}

	/**
	 * Takes the label and icon of the first package of the uid. A uid without packages keeps its
	 * name.
	 */
	public void loadNameIcon() {
		PackageManager pm = mContext.getPackageManager();
		String[] packages = pm.getPackagesForUid(uid);
		if (packages == null || packages.length == 0) {
			return;
		}
		defaultPackageName = packages[0];
		try {
			ApplicationInfo info = pm.getApplicationInfo(defaultPackageName, 0);
			name = info.loadLabel(pm).toString();
			mName = name;
			icon = info.loadIcon(pm);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	@Override
	public String getLabel() {
		return name;
	}

	@Override
	public double getSortValue() {
		return value;
	}

	@Override
	public double[] getValues() {
		return values;
	}

	@Override
	public double getMaxValue() {
		return value;
	}

	@Override
	public void getInfo(StringBuilder info) {
		info.append(getSummaryStr());
	}

	/**
	 * The figures that are above 0, one per line.
	 */
	public String getSummaryStr() {
		StringBuilder sb = new StringBuilder();
		if (drainType != DrainType.APP) {
			appendTime(sb, R.string.usage_time, usageTime);
		}
		appendTime(sb, R.string.usage_type_cpu, cpuTime);
		appendTime(sb, R.string.usage_type_wake_lock, wakeLockTime);
		appendTime(sb, R.string.usage_type_gps, gpsTime);
		appendTime(sb, R.string.usage_type_sensor, sensorTime);
		if (tcpBytesReceived > 0 || tcpBytesSent > 0) {
			appendLine(sb, R.string.usage_type_data_recv).append(Util.formatBytes(mContext, tcpBytesReceived));
			appendLine(sb, R.string.usage_type_data_send).append(Util.formatBytes(mContext, tcpBytesSent));
		}
		return sb.toString();
	}

	private void appendTime(StringBuilder sb, int labelId, long time) {
		if (time > 0) {
			Util.formatTime(mContext, time, appendLine(sb, labelId));
		}
	}

	private StringBuilder appendLine(StringBuilder sb, int labelId) {
		if (sb.length() > 0) {
			sb.append('\n');
		}
		return sb.append(mContext.getString(labelId)).append(": ");
	}
}
