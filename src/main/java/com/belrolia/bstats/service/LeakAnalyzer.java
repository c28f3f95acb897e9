/*
 * Runs the same usage aggregation as BatteryAnalyzer, but as a WakefulIntentService whose work
 * happens in doWakefulWork. It merges the latest per-uid shares into the stored map, saves it and
 * bumps the run count. Once enough runs exist and alerts are on, it counts apps whose average
 * share meets the threshold. It keeps no record of packages already reported, so the same apps can
 * be counted again on every run.
 */
package com.belrolia.bstats.service;

import android.content.Intent;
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

public class LeakAnalyzer extends WakefulIntentService {
	private static final String TAG = "LeakAnalyzer";

	private static final int ANALYZE = 1;

	public LeakAnalyzer() {
		super(TAG);
	}

	protected void analyze() {
		L.e(TAG, "analyze()");

		DbHelper db = DbHelper.getInstance(this);
		HashMap<Integer, App> usages = db.getAggregationUsages();

		// get last battery usages
		Config.get(this).setAggregationTime();
		BatteryStatUtil sutil = new BatteryStatUtil(this, null, null);
		sutil.analyze(2);
		List<UsageStat> newUsages = sutil.getUsageList();
		double total = sutil.getTotalPower();
		// Config.get returns the same singleton used on the line above.
		Config conf = Config.get(this);
		// setAggregationTime writes only when no time is stored, so calling it again keeps the
		// time set before analysis.
		conf.setAggregationTime();
		int count = conf.getAggregationCount();

		for (UsageStat nu : newUsages) {

			try {

				int uid = nu.uidObj.getUid();

				App au = usages.get(uid);
				// Percent of total power, e.g. 30 out of 200 gives 15.0.
				float percentOfTotal = (float) ((nu.getSortValue() / total) * 100);

				if (au == null) {
					au = new App(uid, percentOfTotal, nu);

					PackageManager pm = getPackageManager();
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

					// Entries left with flags 0 count as system, so the ignore-system filter drops
					// them.
					if (au.mFlags == 0) {
						au.mFlags |= ApplicationInfo.FLAG_SYSTEM;
					}
					usages.put(uid, au);

				} else {
					// A known uid adds this run's share via append.
					au.append(percentOfTotal, nu);
				}
			} catch (Throwable e) {
				// A failure on one usage is printed and skipped, and a new entry is not stored
				// because put comes after the lookup.
				BattrStatPlusApp.print(e);

			}

		}

		db.updateAppUsages(usages);
		// The count includes this run and divides accumulated usage below.
		count++;
		conf.setAggregationCount(count);

		// Needs alerts enabled and at least AGGREGATION_MIN_COUNT (2) runs.
		if (conf.isBatteryLeakAlert()
				&& count >= Config.AGGREGATION_MIN_COUNT) {
			// sort
			ArrayList<App> data = new ArrayList<App>();
			data.addAll(usages.values());
			try {
				Collections.sort(data, new AppUsageComparator());
			} catch (Throwable e) {
			}

			float threshold = conf.getBatteryAlertThreshold();
			int size = data.size();
			int leakCount = 0;
			App leakedItem = null;
			boolean ignoreSys = conf.isBatteryLeakAlertIgnoreSysApp();
			PackageManager pm = getPackageManager();

			for (int i = 0; i < size; i++) {
				App u = data.get(i);
				// Only entries with a package are checked for installation; package-less entries
				// still go through the filters below.
				if (!TextUtils.isEmpty(u.mPackage)) {
					try {
						pm.getApplicationInfo(u.mPackage, 0);
					} catch (NameNotFoundException e) {
						continue;
					}
				}
				boolean include = true;
				// With ignoreSys on, apps with the system flag or a uid below 10000 are excluded.
				if (ignoreSys
						&& ((((u.mFlags & ApplicationInfo.FLAG_SYSTEM) != 0) || u.mUid < 10000))) {
					include = false;
				}

				// The average share per run must meet the threshold, e.g. 0.9 over 2 runs gives
				// 0.45, which meets 0.4. The first app below it ends the scan.
				if (u.mUsageBattery / count >= threshold) {
					if (include && u.mUid > 0 && !u.mWhitelist) {
						leakCount++;
						// Each match overwrites the previous one, so the notification names the
						// last qualifying app before the break.
						leakedItem = u;
					}
				} else {
					break;
				}
			}

			if (leakCount > 0 && leakedItem != null) {
				NotificationUtil.addNotification(this, leakedItem, leakCount);
			}
		}

	}

	/**
	 * doWakefulWork dispatches to it directly, so analyze() runs on the worker thread while the
	 * wake lock is held. Its exceptions are printed, so they do not end the app.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ANALYZE:
				try {
					analyze();
				} catch (Throwable e) {
					BattrStatPlusApp.print(e);
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	@Override
	protected void doWakefulWork(Intent intent) {
		mHandler.dispatchMessage(mHandler.obtainMessage(ANALYZE));
	}

}
