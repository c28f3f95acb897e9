/*
 * Runs one battery analysis per received intent. It merges the latest per-uid usage shares from
 * BatteryStatUtil into the stored aggregation map, saves the map and bumps the run count. Once
 * enough runs exist and leak alerts are on, it scans apps in sorted order for those whose average
 * share meets the threshold and posts one notification. Each package it flags is recorded in the
 * "drain_packages" preferences, and later runs exclude flagged packages.
 */
package com.belrolia.bstats.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.belrolia.bstats.BattrStatPlusApp;
import com.belrolia.bstats.cloud.App;
import com.belrolia.bstats.comparator.AppUsageComparator;
import com.belrolia.bstats.db.DbHelper;
import com.belrolia.bstats.model.UsageStat;
import com.belrolia.bstats.util.BatteryStatUtil;
import com.belrolia.bstats.util.Config;
import com.belrolia.bstats.util.L;
import com.belrolia.bstats.util.NotificationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class BatteryAnalyzer extends IntentService {
	private static final String TAG = "LeakAnalyzer";

	private static final int ANALYZE = 1;

	public BatteryAnalyzer() {
		super(TAG);
	}

	protected void analyze() {
		L.e(TAG, "analyze() ");

		DbHelper db = DbHelper.getInstance(this);
		Config conf = Config.get(this);

		BatteryStatUtil sutil = new BatteryStatUtil(this, null, null);
		HashMap<Integer, App> usages = db.getAggregationUsages();
		PackageManager pm = getPackageManager();

		// get last battery usages
		conf.setAggregationTime();
		sutil.analyze(2);
		List<UsageStat> newUsages = sutil.getUsageList();
		double total = sutil.getTotalPower();
		// setAggregationTime writes only when no time is stored, so this second call keeps the
		// start time from the first.
		conf.setAggregationTime();
		// Number of earlier runs in this aggregation period; it later becomes the divisor for
		// average usage.
		int count = conf.getAggregationCount();

		for (UsageStat nu : newUsages) {

			try {

				int uid = nu.uidObj.getUid();

				App au = usages.get(uid);
				// This run's share of total power as a percent, e.g. a sort value of 30 out of 200
				// gives 15.0.
				float percentOfTotal = (float) ((nu.getSortValue() / total) * 100);

				// The first sighting of a uid creates an entry, and its flags and package come
				// from the uid's first listed package.
				if (au == null) {
					au = new App(uid, percentOfTotal, nu);

					if (uid >= 0) {
						String[] pkgs = pm.getPackagesForUid(uid);
						if (pkgs != null && pkgs.length > 0) {
							String pkg = pkgs[0];

							ApplicationInfo appInfo = pm.getApplicationInfo(
									pkg, 0);
							au.mFlags = appInfo.flags;
							au.mPackage = pkg;

						}

					}

					// Flags still 0 (negative uid, no package, or an app with no flags) are
					// treated as system, so the ignore-system filter drops the entry.
					if (au.mFlags == 0) {
						au.mFlags |= ApplicationInfo.FLAG_SYSTEM;
					}
					usages.put(uid, au);

				} else {
					// A known uid adds this run's share to its accumulated usage.
					au.append(percentOfTotal, nu);
				}
			} catch (Throwable e) {
				// A failure on one usage, such as a missing package, is printed and skipped, and
				// that new entry is not stored because put comes after the lookup.
				BattrStatPlusApp.print(e);

			}

		}

		// Saved before the count moves on, so the stored usages and the count both include this
		// run.
		db.updateAppUsages(usages);
		count++;
		conf.setAggregationCount(count);

		// Leak checks need at least AGGREGATION_MIN_COUNT (2) completed runs.
		if (conf.isBatteryLeakAlert()
				&& count >= Config.AGGREGATION_MIN_COUNT) {
			// sort
			ArrayList<App> data = new ArrayList<>();
			data.addAll(usages.values());
			try {
				// A failed sort is ignored, and the list stays in map order.
				Collections.sort(data, new AppUsageComparator());
			} catch (Throwable e) {
			}

			float threshold = conf.getBatteryAlertThreshold();
			int size = data.size();
			int leakCount = 0;
			App leakedItem = null;
			boolean ignoreSys = conf.isBatteryLeakAlertIgnoreSysApp();
			SharedPreferences pref = getDrainPreferences(this);
			String key;
			for (int i = 0; i < size; i++) {
				App u = data.get(i);
				// Entries with no package are skipped, as are packages that are no longer
				// installed (caught below).
				if (u != null && !TextUtils.isEmpty(u.mPackage)) {
					try {
						pm.getApplicationInfo(u.mPackage, 0);
					} catch (NameNotFoundException e) {
						continue;
					}
					boolean include = true;
					key = "package_" + u.mPackage;
					// A package flagged by an earlier run is excluded, so it is counted and
					// notified only once.
					if (pref.getBoolean(key, false)) {
						include = false;
					}
					// With ignoreSys on, apps with the system flag or a uid below 10000 are
					// excluded.
					if (ignoreSys
							&& ((((u.mFlags & ApplicationInfo.FLAG_SYSTEM) != 0) || u.mUid < 10000))) {
						include = false;
					}

					// The average share per run is compared with the threshold, e.g. 1.2 over 3
					// runs gives 0.4, which meets the default 0.4. The first app below the
					// threshold ends the scan.
					if (u.mUsageBattery / count >= threshold) {
						if (include && u.mUid > 0 && !u.mWhitelist) {
							L.e("Ana",
									"pkg: " + u.mPackage + " "
											+ pref.getBoolean(key, false));
							// The first newly flagged app becomes the notification's subject.
							if (leakedItem == null
									&& !pref.getBoolean(key, false)) {
								leakedItem = u;
							}
							leakCount++;
							// commit writes synchronously, so the flag is stored before the next
							// run reads it.
							pref.edit().putBoolean(key, true).commit();

						}
					} else {
						break;
					}
				}
			}

			if (leakCount > 0 && leakedItem != null) {
				NotificationUtil.addNotification(this, leakedItem, leakCount);
			}
		}

	}

	/**
	 * onHandleIntent dispatches to it directly, so analyze() runs on the IntentService worker.
	 * Any error there is dropped.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ANALYZE:
				try {
					analyze();
				} catch (Throwable e) {
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	@Override
	protected void onHandleIntent(Intent intent) {
		mHandler.dispatchMessage(mHandler.obtainMessage(ANALYZE));

	}

	/**
	 * A private store of "package_" plus package-name booleans. It is static and needs only a
	 * Context.
	 */
	public static SharedPreferences getDrainPreferences(Context context) {
		return context.getSharedPreferences("drain_packages", Context.MODE_PRIVATE);
	}
}
