/*
 * Builds the list for the usage type taken from the intent extra, or from Config when there is
 * none, and rebuilds it when the filter screen returns OK. loadList gathers rows either from the
 * stored sums over the analysis runs or from a fresh BatteryStatUtil analysis, works out the total
 * and the largest figure, then filter ranks and trims the rows before they reach an adapter chosen
 * by type. mTotalPower and mPeriod are set while loading and read later by detailIntent when a row
 * is tapped, so a tap uses the figures of the last load. Network lists show TrafficApp rows, which
 * are mapped back to their UsageStat for the details.
 */
package com.belrolia.bstats;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.belrolia.bstats.adapter.MiscUsageAdapter;
import com.belrolia.bstats.adapter.PowerUsageAdapter;
import com.belrolia.bstats.adapter.TrafficAdapter;
import com.belrolia.bstats.adapter.UsageStatAdapter;
import com.belrolia.bstats.adapter.WakeLockStatAdapter;
import com.belrolia.bstats.cloud.App;
import com.belrolia.bstats.cloud.BattrDataPusher;
import com.belrolia.bstats.db.DbHelper;
import com.belrolia.bstats.model.BatterySipperParcel;
import com.belrolia.bstats.model.DrainType;
import com.belrolia.bstats.model.MiscUsage;
import com.belrolia.bstats.model.TrafficApp;
import com.belrolia.bstats.model.UsageStat;
import com.belrolia.bstats.service.BatteryAnalyzer;
import com.belrolia.bstats.util.BatteryStatUtil;
import com.belrolia.bstats.util.Config;
import com.belrolia.bstats.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The usage list of one type: the apps' averages over the analysis runs (types 0 and 10), or the
 * phone's statistics since the chosen point (types 1 to 9). A row opens its details.
 */
public class UsageStatActivity extends SherlockListActivity {
	/**
	 * Key of the int extra that picks the list type; detailIntent also passes the type on to the
	 * detail screen under this key.
	 */
	public static final String EXTRA_USAGE_TYPE = "usage_type";

	/**
	 * Request code matched in onActivityResult to pick out the filter screen's answer.
	 */
	private static final int REQUEST_FILTER = 1;

	private static final int MENU_FILTER = 1;
	private static final int MENU_UPLOAD = 2;
	private static final int MENU_SETTINGS = 3;
	/** The sort items follow this id, one per CompareMode. */
	private static final int MENU_SORT = 10;

	/**
	 * Thirty days in ms. The trailing 1000.0 makes it a double, so the byte projection in
	 * detailIntent is done in floating point.
	 */
	private static final double MONTH_MILLIS = 30 * 24 * 3600 * 1000.0;

	/**
	 * Labels of an app's detail rows, paired by position with the values array that detailIntent
	 * builds, so both must keep the same order and length.
	 */
	private static final int[] APP_DETAIL_TYPES = { R.string.battery_usage,
			R.string.usage_type_cpu, R.string.usage_type_cpu_foreground,
			R.string.usage_type_wake_lock, R.string.usage_type_full_wake_lock,
			R.string.usage_type_window_wake_lock, R.string.usage_type_gps,
			R.string.usage_type_sensor, R.string.usage_type_wifi_running,
			R.string.usage_type_data_recv, R.string.usage_type_data_send, R.string.start_count };

	/**
	 * Labels for a non-app row, paired by position with its three detail values.
	 */
	private static final int[] HARDWARE_DETAIL_TYPES = { R.string.battery_usage,
			R.string.usage_time, R.string.usage_type_no_coverage };

	private Config mConf;
	/**
	 * Used both as an index into usage_types for the title and as the Config type constant that
	 * figure() switches on.
	 */
	private int mUsageType;
	/** The power charged to all rows, before any filter: what a row's battery share is of. */
	private double mTotalPower;
	/** The time in ms that the figures cover, for the month projection of network data. */
	private long mPeriod;
	/**
	 * Set only while a network list is shown and null otherwise, which keeps the sort items from
	 * acting.
	 */
	private TrafficAdapter mTrafficAdapter;
	/**
	 * Links each traffic row to the UsageStat it came from, so a tap finds its details by the row
	 * object and not by its position, which a sort may change.
	 */
	private final HashMap<TrafficApp, UsageStat> mTrafficRows = new HashMap<TrafficApp, UsageStat>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usage_stat);
		BattrStatPlusApp.setupAd(this);

		mConf = Config.get(this);
		// The extra takes precedence over the saved type; a later filter result replaces it with
		// Config's value.
		mUsageType = getIntent().getIntExtra(EXTRA_USAGE_TYPE, mConf.getUsageType());
		loadList();
	}

	private void loadList() {
		String[] types = getResources().getStringArray(R.array.usage_types);
		// A type past the end of usage_types falls back to the generic drain title.
		setTitle(mUsageType < types.length ? types[mUsageType] : getString(R.string.battery_drain_title));
		// Cleared first so that a reload of another type leaves no traffic rows that a tap or sort
		// could still reach.
		mTrafficAdapter = null;
		mTrafficRows.clear();

		if (mUsageType == Config.MISC_USAGE) {
			List<MiscUsage> misc = new ArrayList<MiscUsage>();
			// Any failure in the analysis is logged and leaves an empty list, so the screen still
			// shows.
			try {
				BatteryStatUtil sutil = new BatteryStatUtil(this, null, null);
				sutil.analyzeMiscUsage(mConf.getSinceFilter());
				misc = sutil.getMiscUsage();
			} catch (Throwable e) {
				BattrStatPlusApp.print(e);
			}
			MiscUsageAdapter adapter = new MiscUsageAdapter(this, misc);
			if (!misc.isEmpty()) {
				// The first entry's maximum sets the bar scale for every row.
				adapter.setMaxValue(misc.get(0).getMaxValue());
			}
			setListAdapter(adapter);
			return;
		}

		List<UsageStat> all = new ArrayList<UsageStat>();
		// The averaged apps' figures are already shares of the total, in percent.
		mTotalPower = 100;
		double total = 100;
		if (mUsageType == Config.BATTERY_USAGE_AVG || mUsageType == Config.LEAK_BATTERY) {
			loadAggregated(all);
		} else {
			// For a since-point list, a failure is logged and leaves the list empty, so both
			// totals below come out as zero.
			try {
				BatteryStatUtil sutil = new BatteryStatUtil(this, null, null);
				sutil.analyze(mConf.getSinceFilter());
				all.addAll(sutil.getUsageList());
				mPeriod = sutil.getStatsPeriod() / 1000;
			} catch (Throwable e) {
				BattrStatPlusApp.print(e);
			}
			// mTotalPower sums the power values for the share in the details, while total sums the
			// shown type's figure for the row percentages. For example, CPU rows of 200, 300 and
			// 500 ms give a total of 1000, so the 300 ms row reads 30%.
			mTotalPower = 0;
			total = 0;
			for (UsageStat s : all) {
				mTotalPower += s.value;
				total += PowerUsageAdapter.figure(mUsageType, s);
			}
		}
		// The maximum is taken before filtering, so hidden rows still set the bar scale, just as
		// they count in the total.
		double max = 0;
		for (UsageStat s : all) {
			max = Math.max(max, PowerUsageAdapter.figure(mUsageType, s));
		}
		List<UsageStat> rows = filter(all);

		if (mUsageType == Config.NETWORK_USAGE) {
			setListAdapter(trafficAdapter(rows));
			return;
		}
		// Wake lock lists use their own adapter; every other type draws its figure through
		// PowerUsageAdapter.
		UsageStatAdapter adapter = mUsageType == Config.WAKELOCK_USAGE
				? new WakeLockStatAdapter(this, rows)
				: new PowerUsageAdapter(this, rows, mUsageType);
		adapter.setTotal(total);
		adapter.setMax(max);
		adapter.setShowDetails(mConf.isShowDetails());
		setListAdapter(adapter);
	}

	/**
	 * The apps summed over the analysis runs, each figure as the average of one run. The leak list
	 * keeps only the apps that BatteryAnalyzer flagged.
	 */
	private void loadAggregated(List<UsageStat> out) {
		// The number of runs that the stored sums cover; each sum is divided by it to get one
		// run's average.
		int count = mConf.getAggregationCount();
		SharedPreferences drained = BatteryAnalyzer.getDrainPreferences(this);
		for (App app : DbHelper.getInstance(this).getAggregationUsages().values()) {
			// BatteryAnalyzer marks a flagged package under "package_" followed by its name; a
			// missing key counts as not flagged.
			if (mUsageType == Config.LEAK_BATTERY
					&& !drained.getBoolean("package_" + app.mPackage, false)) {
				continue;
			}
			UsageStat s = new UsageStat(this, null, null, app.mName, DrainType.APP, 0, null,
					new double[] { app.mUsageBattery / count });
			s.uid = app.mUid;
			s.defaultPackageName = app.mPackage;
			// The casts drop the fraction of each average.
			s.cpuTime = (long) (app.mUsageCpu / count);
			s.cpuFgTime = (long) (app.mUsageCpuForeground / count);
			s.tcpBytesReceived = (long) (app.mUsageDataReceived / count);
			s.tcpBytesSent = (long) (app.mUsageDataSent / count);
			s.gpsTime = (long) (app.mUsageGps / count);
			s.sensorTime = (long) (app.mUsageSensor / count);
			s.wakeLockTime = (long) (app.mUsageWakelock / count);
			s.wakeLockFullTime = (long) (app.mUsageFullWakelock / count);
			s.wakeLockWindowTime = (long) (app.mUsageWindowWakelock / count);
			s.wifiRunningTime = (long) (app.mUsageWifiRunning / count);
			s.loadNameIcon();
			out.add(s);
		}
		// The span of one run: the time since aggregation started divided by the run count, with a
		// divisor of at least 1. For example, 8 days over 4 runs gives 2 days.
		mPeriod = (System.currentTimeMillis() - mConf.getAggregationTime()) / Math.max(1, count);
	}

	/**
	 * Largest figure first; apps pass the system process, system app and user app filters; at
	 * most the app count (a negative count means all) of the rows that have the figure.
	 */
	private List<UsageStat> filter(List<UsageStat> all) {
		// Descending by the type's figure: rhs comes first in the compare, so the larger figure
		// sorts earlier. The sort reorders the caller's list in place.
		Collections.sort(all, new Comparator<UsageStat>() {
			@Override
			public int compare(UsageStat lhs, UsageStat rhs) {
				return Double.compare(PowerUsageAdapter.figure(mUsageType, rhs),
						PowerUsageAdapter.figure(mUsageType, lhs));
			}
		});
		PackageManager pm = getPackageManager();
		int count = mConf.getAppCount();
		List<UsageStat> rows = new ArrayList<UsageStat>();
		for (UsageStat s : all) {
			// Checked before adding, so a count of 3 stops after three rows and a count of 0
			// yields none.
			if (count >= 0 && rows.size() >= count) {
				break;
			}
			// Rows with no figure of this type are dropped; hardware rows skip the app filters.
			if (PowerUsageAdapter.figure(mUsageType, s) > 0
					&& (s.drainType != DrainType.APP || isShown(pm, s))) {
				rows.add(s);
			}
		}
		return rows;
	}

	/**
	 * Uids below 10000 are system processes, as the analyzers treat them; other apps are system
	 * apps when their package has FLAG_SYSTEM.
	 */
	private boolean isShown(PackageManager pm, UsageStat s) {
		if (s.uid < 10000) {
			return mConf.isSysProc();
		}
		int flags = 0;
		// If the package can't be looked up, flags stay 0 and the app counts as a user app.
		try {
			flags = pm.getApplicationInfo(s.defaultPackageName, 0).flags;
		} catch (Exception e) {
		}
		return (flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? mConf.isSysApp() : mConf.isUserApp();
	}

	private TrafficAdapter trafficAdapter(List<UsageStat> rows) {
		List<TrafficApp> traffic = new ArrayList<TrafficApp>();
		for (UsageStat s : rows) {
			TrafficApp t = new TrafficApp();
			t.name = s.name;
			// A missing package becomes an empty string in the traffic row.
			t.pkgName = s.defaultPackageName == null ? "" : s.defaultPackageName;
			// Only bitmap icons carry over; any other drawable leaves the row without an icon.
			if (s.icon instanceof BitmapDrawable) {
				t.icon = ((BitmapDrawable) s.icon).getBitmap();
			}
			t.upload = s.tcpBytesSent;
			t.download = s.tcpBytesReceived;
			// The total is upload plus download, the same sum that figure() ranks network rows by.
			t.total = t.upload + t.download;
			t.upString = Util.formatBytes(this, t.upload);
			t.downString = Util.formatBytes(this, t.download);
			t.totalString = Util.formatBytes(this, t.total);
			traffic.add(t);
			mTrafficRows.put(t, s);
		}
		mTrafficAdapter = new TrafficAdapter(this, traffic);
		return mTrafficAdapter;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Object item = getListAdapter().getItem(position);
		// A traffic row resolves through the map and a plain row is the UsageStat itself; any
		// other item opens nothing.
		UsageStat s = item instanceof TrafficApp ? mTrafficRows.get(item)
				: item instanceof UsageStat ? (UsageStat) item : null;
		if (s != null) {
			startActivity(detailIntent(s));
		}
	}

	private Intent detailIntent(UsageStat s) {
		BatterySipperParcel sipper = new BatterySipperParcel();
		sipper.uid = s.uid;
		sipper.drainType = s.drainType;
		sipper.defaultPackageName = s.defaultPackageName;
		sipper.name = s.name;
		sipper.iconId = s.iconId;
		sipper.noCoveragePercent = s.noCoveragePercent;
		// The row's power as a percent of mTotalPower. An averaged list passes its value through
		// unchanged because its total is 100, while a value of 50 out of 200 gives 25.
		sipper.usageBattery = s.value * 100 / mTotalPower;
		sipper.cpuTime = s.cpuTime;
		sipper.cpuFgTime = s.cpuFgTime;
		sipper.wakeLockTime = s.wakeLockTime;
		sipper.wakeLockFullTime = s.wakeLockFullTime;
		sipper.wakeLockWindowTime = s.wakeLockWindowTime;
		sipper.gpsTime = s.gpsTime;
		sipper.sensorTime = s.sensorTime;
		sipper.wifiRunningTime = s.wifiRunningTime;
		sipper.tcpBytesReceived = s.tcpBytesReceived;
		sipper.tcpBytesSent = s.tcpBytesSent;

		Intent intent = new Intent(this, UsageStatDetail.class);
		intent.putExtra(UsageStatDetail.EXTRA_SIPPER, sipper);
		if (s.drainType == DrainType.APP) {
			intent.putExtra(UsageStatDetail.EXTRA_DETAIL_TYPES, APP_DETAIL_TYPES);
			// The order matches APP_DETAIL_TYPES position by position.
			intent.putExtra(UsageStatDetail.EXTRA_DETAIL_VALUES, new double[] {
					sipper.usageBattery, s.cpuTime, s.cpuFgTime, s.wakeLockTime,
					s.wakeLockFullTime, s.wakeLockWindowTime, s.gpsTime, s.sensorTime,
					s.wifiRunningTime, s.tcpBytesReceived, s.tcpBytesSent, s.starts });
		} else {
			intent.putExtra(UsageStatDetail.EXTRA_DETAIL_TYPES, HARDWARE_DETAIL_TYPES);
			intent.putExtra(UsageStatDetail.EXTRA_DETAIL_VALUES, new double[] {
					sipper.usageBattery, s.usageTime, s.noCoveragePercent });
		}
		// Projects the bytes seen over mPeriod onto thirty days: 10 MB over one day (86,400,000
		// ms) gives 300 MB. The projection is skipped when either value is zero, which also avoids
		// a division by zero.
		long bytes = s.tcpBytesReceived + s.tcpBytesSent;
		if (bytes > 0 && mPeriod > 0) {
			intent.putExtra(UsageStatDetail.EXTRA_SAVING_KEYS, new int[] { R.string.saving_network_usage });
			intent.putExtra(UsageStatDetail.EXTRA_SAVING_VALUES, new double[] { bytes * MONTH_MILLIS / mPeriod });
		}
		intent.putExtra(EXTRA_USAGE_TYPE, mUsageType);
		return intent;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_FILTER, 0, R.string.menu_filter);
		menu.add(0, MENU_UPLOAD, 0, R.string.menu_upload);
		menu.add(0, MENU_SETTINGS, 0, R.string.menu_settings);
		// Only network lists get the sort submenu. Its items take ids from MENU_SORT+1 onward, one
		// per sort_modes entry.
		if (mUsageType == Config.NETWORK_USAGE) {
			SubMenu sort = menu.addSubMenu(0, MENU_SORT, 0, R.string.menu_sort);
			String[] modes = getResources().getStringArray(R.array.sort_modes);
			for (int i = 0; i < modes.length; i++) {
				sort.add(0, MENU_SORT + 1 + i, 0, modes[i]);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == MENU_FILTER) {
			startActivityForResult(new Intent(this, PowerStatFilter.class), REQUEST_FILTER);
		} else if (itemId == MENU_UPLOAD) {
			BattrDataPusher.uploadData(this);
		} else if (itemId == MENU_SETTINGS) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else if (itemId > MENU_SORT && mTrafficAdapter != null) {
			mTrafficAdapter.setSortMode(TrafficAdapter.CompareMode.getMode(itemId - MENU_SORT - 1));
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_FILTER && resultCode == Activity.RESULT_OK) {
			// The filter screen's choice, saved in Config, now overrides any intent extra.
			mUsageType = mConf.getUsageType();
			loadList();
			// Rebuilds the menu so the sort submenu appears or disappears to match the new type.
			supportInvalidateOptionsMenu();
		}
	}
}
