/*
 * Estimates how much battery each app and each hardware component has drained, using the system
 * battery statistics service and the device power profile. analyze loads a statistics snapshot if
 * none is held, then builds per-uid entries in processAppUsage and component entries in
 * processMiscUsage. Both feed mMaxPower and mTotalPower. App power for the wifi and bluetooth uids
 * is folded into the wifi and bluetooth component entries, so the app pass must run first.
 * analyzeMiscUsage builds separate time-share rows from the same snapshot. The static methods
 * estimate full-discharge battery life, either from the system history or from records in the app
 * database, and write the result into a Device.
 */
package com.belrolia.bstats.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryStats;
import android.os.Handler;
import android.os.Parcel;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.util.SparseArray;

import com.android.internal.app.IBatteryStats;
import com.android.internal.os.BatteryStatsImpl;
import com.android.internal.os.PowerProfile;
import com.belrolia.bstats.BattrStatPlusApp;
import com.belrolia.bstats.R;
import com.belrolia.bstats.cloud.Device;
import com.belrolia.bstats.db.DbHelper;
import com.belrolia.bstats.model.BatteryInfo;
import com.belrolia.bstats.model.DrainType;
import com.belrolia.bstats.model.MiscUsage;
import com.belrolia.bstats.model.UsageStat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Map;

/**
 * Results of the latest analyze or analyzeMiscUsage call live in instance fields and are read
 * through the getters below; each call resets its own fields before refilling them.
 */
public class BatteryStatUtil {
	private static final String TAG = "BatteryStatUtil";

	/**
	 * Largest single entry power; analyze sets it to 0, after which uids outside the wifi and
	 * bluetooth lists and every addEntry call can raise it.
	 */
	private double mMaxPower = 1;
	/**
	 * Sum of the power of non-wifi, non-bluetooth uids plus every component entry; wifi and
	 * bluetooth uid power reaches it only through the wifi and bluetooth entries.
	 */
	private double mTotalPower;
	/**
	 * Summed power of uid WIFI_UID and of uid 2000, added later to the wifi and bluetooth
	 * component entries.
	 */
	private double mWifiPower;
	private double mBluetoothPower;
	/**
	 * Assigned inside the per-uid loop, so after processAppUsage these hold the CPU and data power
	 * of the last uid visited.
	 */
	private double mProcPower;
	private double mDataPower;

	/**
	 * Max and total pairs cover only uids that got an entry; each max is the largest single uid
	 * figure, each total their sum.
	 */
	private long mTotalGpsTime;
	private long mMaxGpsTime;
	private long mTotalSensorTime;
	private long mMaxSensorTime;
	private long mTotalWakeLockTime;
	private long mMaxWakeLockTime;
	private long mTotalNetworkUsage;
	private long mMaxNetworkUsage;
	private long mTotalWakeLockFullTime;
	private long mMaxWakeLockFullTime;
	private long mTotalWakeLockWindowTime;
	private long mMaxWakeLockWindowTime;
	
	private long mMaxCpuTime;
	private long mTotalCpuTime;
	private long mMaxCpuFgTime;
	private long mTotalCpuFgTime;
	
	/**
	 * Assigned per uid like mProcPower, so it holds the last uid's wake lock power.
	 */
	private double mWakeLockPower;
	/**
	 * Sum of per-uid wifi running milliseconds; addWiFiUsage subtracts it from the global running
	 * time so app wifi time is not charged twice.
	 */
	private long mAppWifiRunning;

	/**
	 * Receives app entries for uids other than WIFI_UID and 2000, and every component entry from
	 * addEntry.
	 */
	private final List<UsageStat> mUsageList = new ArrayList<UsageStat>();
	private final List<UsageStat> mWifiSippers = new ArrayList<UsageStat>();
	private final List<UsageStat> mBluetoothSippers = new ArrayList<UsageStat>();

	/**
	 * Filled and sorted by analyzeMiscUsage only.
	 */
	private List<MiscUsage> mMiscUsage = new ArrayList<MiscUsage>();
	/**
	 * Battery realtime of the analysed period in microseconds.
	 */
	private long mStatsPeriod;
	/**
	 * Shared by formatRatio, which clears it on each call.
	 */
	private final StringBuilder mFormatBuilder = new StringBuilder(8);
	private final Formatter mFormatter = new Formatter(mFormatBuilder);

	private PowerProfile mPowerProfile;
	/**
	 * Null until load succeeds; reset sets it back to null so the next analysis reads a fresh
	 * snapshot.
	 */
	private BatteryStatsImpl mStats;

	/**
	 * Handed to every UsageStat this class creates, together with mHandler.
	 */
	private final ArrayList<UsageStat> mRequestQueue;
	/**
	 * Binder proxy set by load, so getBatteryInfo returns null before the first load.
	 */
	private IBatteryStats mBatteryInfo;
	
	
	final Handler mHandler;
	
	private Context context;
	
	public static final int WIFI_UID = 1010;
	public static final int MEDIA_UID = 1013;
	
	/**
	 * A null queue or handler is replaced with a new one; new Handler() binds to the calling
	 * thread's Looper, so passing null needs a thread that has one.
	 */
	public BatteryStatUtil(Context context, ArrayList<UsageStat> requestQueue, Handler handler) {
		this.context = context;
		mPowerProfile = new PowerProfile(context);
        if (requestQueue == null) {
            mRequestQueue = new ArrayList<UsageStat>();
        } else {
        	mRequestQueue = requestQueue;
        }
        if (handler == null) {
            mHandler = new Handler();
        } else {
            mHandler = handler;
        }
	}
	
	public void reset() {
		mStats = null;
	}

	/**
	 * The which value selects the statistics period passed to every counter read. The app pass
	 * must precede the component pass, because the latter reads mWifiPower, mBluetoothPower,
	 * mAppWifiRunning and the sipper lists.
	 */
	public void analyze(int which) {
        if (mStats == null) {
			load(which);
		}
		mMaxPower = 0;
		mTotalPower = 0;
		mWifiPower = 0;
		mBluetoothPower = 0;
		mAppWifiRunning = 0;
		// Starting at Long.MIN_VALUE lets the first app entry set the maximum; it stays there when
		// no entry is created.
		mMaxNetworkUsage = Long.MIN_VALUE;
		mTotalNetworkUsage = 0;
		mUsageList.clear();
		mWifiSippers.clear();
		mBluetoothSippers.clear();

		processAppUsage(which);
		processMiscUsage(which);
	}

	/**
	 * Builds a BatteryStatsImpl from the marshalled bytes returned by the battery service and
	 * stores it in mStats.
	 */
	private void load(int which) {
		try {
            mBatteryInfo = IBatteryStats.Stub.asInterface(ServiceManager.getService("batteryinfo"));
            byte[] data = mBatteryInfo.getStatistics();
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end of the data, so it must be rewound
            // before the parcel is read.
            parcel.setDataPosition(0);
            mStats = BatteryStatsImpl.CREATOR.createFromParcel(parcel);
            // The parcel can go back to the pool once the statistics object has been built from
            // it.
            parcel.recycle();
            mStats.distributeWorkLocked(which);
        } catch (Throwable e) {
        	BattrStatPlusApp.print(e);
        	// The callers cannot run without the statistics: they get the failure itself.
        	throw new IllegalStateException("Battery statistics unavailable", e);
        }
	}

	/**
	 * For each uid, sums CPU power weighted by time at each CPU speed step, partial wake lock,
	 * network data, wifi running and sensor power. It creates a UsageStat when any figure is
	 * nonzero, and then gives uid 0 the unaccounted awake time. Time-based terms are profile
	 * average current times milliseconds, divided by 1000.
	 */
	private void processAppUsage(int which) {
		SensorManager sensorManager = (SensorManager) context.getSystemService(
				Context.SENSOR_SERVICE);
        // Reads one profile current per CPU speed step, reused for every process.
        final int speedSteps = mPowerProfile.getNumSpeedSteps();
        final double[] powerCpuNormal = new double[speedSteps];
        final long[] cpuSpeedStepTimes = new long[speedSteps];
        for (int p = 0; p < speedSteps; p++) {
            powerCpuNormal[p] = mPowerProfile.getAveragePower("cpu.active", p);
            L.e(String.format("mPowerProfile: %s %s", p, powerCpuNormal[p]));
        }
        // Computed once and applied to every uid's byte count.
        final double averageCostPerByte = getAverageDataCost(which);
        // elapsedRealtime is in milliseconds, so it is scaled to microseconds; the result is the
        // "now" passed to every timer below.
        long uSecTime = mStats.computeBatteryRealtime(SystemClock.elapsedRealtime() * 1000, which);
        UsageStat osApp = null;
        // Partial wake lock milliseconds summed over all uids, needed for the uid 0 remainder.
        long appWakelockTime = 0;
        mStatsPeriod = uSecTime;
        long uSecNow = uSecTime;
        mMaxGpsTime = 0;
        mTotalGpsTime = 0;
        mMaxSensorTime = 0;
        mTotalSensorTime = 0;
        mMaxWakeLockTime = 0;
        mTotalWakeLockTime = 0;
		mMaxCpuTime = 0;
		mTotalCpuTime = 0;
		mMaxCpuFgTime = 0;
		mTotalCpuFgTime = 0;
		mMaxWakeLockFullTime = 0;
		mTotalWakeLockFullTime = 0;
		mMaxWakeLockWindowTime = 0;
		mTotalWakeLockWindowTime = 0;
		final SparseArray<? extends BatteryStats.Uid> uidStats = mStats.getUidStats();
        final int NU = uidStats.size();
        
        for (int iu = 0; iu < NU; iu++) {
        	final BatteryStats.Uid u = uidStats.valueAt(iu);
        	double power = 0;
        	double highestDrain = 0;
        	// Becomes the entry label and stays null when the uid has no process stats.
        	String packageWithHighestDrain = null;
        	final Map<String, ? extends BatteryStats.Uid.Proc> processStats = u.getProcessStats();
        	long cpuTime = 0;
        	long cpuFgTime = 0;
        	long wakelockTime = 0;
        	long wakelockFullTime = 0;
        	long wakelockWindowTime = 0;        	
        	long gpsTime = 0;
        	long sensorTime = 0;
        	int starts = 0;
        	if (processStats.size() > 0) {
        		// Process CPU time
        		for (Map.Entry<String, ? extends BatteryStats.Uid.Proc> ent
                    : processStats.entrySet()) {
					final BatteryStats.Uid.Proc ps = ent.getValue();
					final long userTime = ps.getUserTime(which);
					final long systemTime = ps.getSystemTime(which);
					final long foregroundTime = ps.getForegroundTime(which);
					starts += ps.getStarts(which);
					cpuFgTime += foregroundTime * 10;	// convert to millis
					final long tmpCpuTime = (userTime + systemTime) * 10;	// convert to millis
					// Sum of this process's time at all speed steps, used to turn each step time
					// into a share.
					int totalTimeAtSpeeds = 0;			
					// Get the total first
					L.d("Foreground Time = " + ent.getKey() + " " + foregroundTime);
					for (int step = 0; step < speedSteps; step++) {
						cpuSpeedStepTimes[step] = ps.getTimeAtCpuSpeedStep(step, which);
						L.e("Process name = " + ent.getKey() + " " + cpuSpeedStepTimes[step]);
						totalTimeAtSpeeds += cpuSpeedStepTimes[step];
					}
					// With no speed-step time every ratio is 0, so the process adds CPU time but
					// no power, and the division cannot fail.
					if (totalTimeAtSpeeds == 0) totalTimeAtSpeeds = 1;
					// Then compute the ratio of time spent at each speed
					double processPower = 0;
					for (int step = 0; step < speedSteps; step++) {
						// Example: step times 30 and 10, tmpCpuTime 2000 ms, currents 100 and 200:
						// 0.75*2000*100 + 0.25*2000*200 = 250000.
						final double ratio = (double) cpuSpeedStepTimes[step] / totalTimeAtSpeeds;
						processPower += ratio * tmpCpuTime * powerCpuNormal[step];
					}
					cpuTime += tmpCpuTime;
					power += processPower;
					// A label starting with "*" is always replaced by the next process; otherwise
					// only a non-"*" process with higher drain wins. For "*a" (5), "b" (2), "c"
					// (3) the label ends as "c".
					if (packageWithHighestDrain == null || packageWithHighestDrain.startsWith("*")) {
						highestDrain = processPower;
						packageWithHighestDrain = ent.getKey();
					} else {
						if (highestDrain < processPower && !ent.getKey().startsWith("*")) {
							highestDrain = processPower;
							packageWithHighestDrain = ent.getKey();
						}
					}
            	}
        		L.e("Max drain of " + highestDrain + " by " +
        		        packageWithHighestDrain);
        	}
        	// CPU time is raised to the foreground time when it lags behind, with a log line when
        	// the gap exceeds 10 seconds.
        	if (cpuFgTime > cpuTime) {
        		if (cpuFgTime > cpuTime + 10000) {
        			L.d("WARNING! Cputime is more than 10 seconds behind Foreground time");
        		}
        		cpuTime = cpuFgTime;
        	}
        	// Applied once after the process loop, so the 250000 of the example above becomes 250.
        	power /= 1000;
        	mProcPower = power;
        	
        	// Process wake lock usage
        	final Map<String, ? extends BatteryStats.Uid.Wakelock> wakelockStats = u.getWakelockStats();
        	// All three wake lock kinds are summed per uid, but only the partial time is converted
        	// and charged below.
        	for (Map.Entry<String, ? extends BatteryStats.Uid.Wakelock> wakelockEntry
        	                : wakelockStats.entrySet()) {
        		final BatteryStats.Uid.Wakelock wakelock = wakelockEntry.getValue();
        		BatteryStats.Timer timer = wakelock.getWakeTime(BatteryStats.WAKE_TYPE_PARTIAL);
        		if (timer != null) {
        			wakelockTime += timer.getTotalTimeLocked(uSecNow, which);
        		}
        		BatteryStats.Timer timerFull = wakelock.getWakeTime(BatteryStats.WAKE_TYPE_FULL);
        		if (timerFull != null) {
        			wakelockFullTime += timerFull.getTotalTimeLocked(uSecNow, which);
        		}
        		BatteryStats.Timer timerWindow = wakelock.getWakeTime(BatteryStats.WAKE_TYPE_WINDOW);
        		if (timerWindow != null) {
        			wakelockWindowTime += timerWindow.getTotalTimeLocked(uSecNow, which);
        		}
        	}
        	wakelockTime /= 1000; // convert to millis
        	appWakelockTime += wakelockTime;
        	// Example: 60000 ms at a cpu.awake of 50 gives 3000.
        	mWakeLockPower = (wakelockTime * mPowerProfile.getAveragePower("cpu.awake"))
        			/ 1000;
        	power += mWakeLockPower;
        	
        	// Add network usage stats
        	final long tcpBytesReceived =
        			u.getTcpBytesReceived(which);
        	final long tcpBytesSent =
        			u.getTcpBytesSent(which);
        	// Both directions are charged at the same blended cost from getAverageDataCost.
        	mDataPower = (tcpBytesReceived+tcpBytesSent) * averageCostPerByte;
        	power += mDataPower;
        	
        	// Add wifi usage stats
        	long wifiRunningTime = 0;
        	// On failure the uid keeps 0 wifi running time and is charged no wifi power.
        	try {
				wifiRunningTime = u.getWifiRunningTime(uSecNow, which) / 1000;
			} catch (Throwable e) {
				BattrStatPlusApp.print(e);
			}
        	mAppWifiRunning += wifiRunningTime;
        	power += (wifiRunningTime * mPowerProfile.getAveragePower("wifi.on"))/ 1000;
        	
        	// Process sensor statistics
        	final Map<Integer, ? extends BatteryStats.Uid.Sensor> sensorStats = u.getSensorStats();
        	// GPS time is charged at the profile's gps.on current. Other sensors use the power
        	// reported by SensorManager, and when no sensor is returned the multiplier stays 0, so
        	// time is counted without power.
        	for (Map.Entry<Integer, ? extends BatteryStats.Uid.Sensor> sensorEntry
                    : sensorStats.entrySet()) {
        		final BatteryStats.Uid.Sensor sensor = sensorEntry.getValue();
        		final int sensorType = sensor.getHandle();
        		final BatteryStats.Timer timer = sensor.getSensorTime();
        		final long sTime = timer.getTotalTimeLocked(uSecNow, which) / 1000;
        		double multiplier = 0;
        		switch (sensorType) {
	        		case BatteryStats.Uid.Sensor.GPS:
	        			multiplier = mPowerProfile.getAveragePower("gps.on");
	        			gpsTime += sTime;
	        			break;
	        		default:
	        			sensorTime += sTime;
	        			Sensor sensorData =
        			    sensorManager.getDefaultSensor(sensorType);
		                if (sensorData != null) {
					multiplier = sensorData.getPower();
					L.d("Got sensor " + sensorData.getName() + " with power = " +
					        multiplier);
		                }
        	            break;
                }
        		// Example: 10000 ms at 5 gives 50.
        		power += (multiplier * sTime) / 1000;
        	}
        	
        	try {
        		u.getPackageStats();
        	} catch (Throwable e) {
        		BattrStatPlusApp.print(e);
        	}
        	// Uid 0 always gets an entry, so osApp can receive the awake remainder even when its
        	// own figures are zero.
        	if (power != 0 || u.getUid() == 0 || cpuTime != 0
        			|| cpuFgTime != 0
        			|| gpsTime != 0
        			|| sensorTime != 0
        			|| wifiRunningTime != 0
        			|| wakelockTime != 0
        			|| tcpBytesReceived != 0
        			|| tcpBytesSent != 0
        			|| starts != 0) {
        		final UsageStat app = new UsageStat(context, mRequestQueue, mHandler, packageWithHighestDrain, DrainType.APP, 0,
						u, new double[] {power});
				app.cpuTime = cpuTime;
				app.gpsTime = gpsTime;
				app.sensorTime = sensorTime;
				app.wifiRunningTime = wifiRunningTime;
				app.cpuFgTime = cpuFgTime;
				app.wakeLockTime = wakelockTime;
				app.wakeLockFullTime = wakelockFullTime;
				app.wakeLockWindowTime = wakelockWindowTime;
				app.tcpBytesReceived = tcpBytesReceived;
				app.tcpBytesSent = tcpBytesSent;	
				app.starts = starts;
				final long tcpTotal = tcpBytesReceived + tcpBytesSent;
				// Running maxima and totals are updated only for uids that received an entry.
				mMaxNetworkUsage = (tcpTotal > mMaxNetworkUsage)
						? tcpTotal : mMaxNetworkUsage;
				mTotalNetworkUsage += tcpTotal;
        		mMaxGpsTime = (gpsTime > mMaxGpsTime)
        				? gpsTime: mMaxGpsTime;
        		mTotalGpsTime += gpsTime;
        		mMaxSensorTime = (sensorTime > mMaxSensorTime)
        				? sensorTime : mMaxSensorTime;
        		mTotalSensorTime += sensorTime;
        		mMaxWakeLockTime = (wakelockTime > mMaxWakeLockTime)
        				? wakelockTime : mMaxWakeLockTime;
        		mTotalWakeLockTime += wakelockTime;
        		
        		mMaxWakeLockFullTime = (wakelockFullTime > mMaxWakeLockFullTime)
        				? wakelockFullTime : mMaxWakeLockFullTime;
        		mTotalWakeLockFullTime += wakelockFullTime;
        		mMaxWakeLockWindowTime = (wakelockWindowTime > mMaxWakeLockWindowTime)
        				? wakelockWindowTime : mMaxWakeLockWindowTime;
        		mTotalWakeLockWindowTime += wakelockWindowTime;        		
        		
        		mMaxCpuTime = (cpuTime > mMaxCpuTime)
        				? cpuTime : mMaxCpuTime;
        		mTotalCpuTime += cpuTime;
	        	mMaxCpuFgTime = (cpuFgTime > mMaxCpuFgTime)
	    				? cpuFgTime : mMaxCpuFgTime;
	    		mTotalCpuFgTime += cpuFgTime;
				// Wifi and bluetooth uid entries stay out of mUsageList; their power and counters
				// reach the list through the wifi and bluetooth component entries.
				if (u.getUid() == WIFI_UID) {
					mWifiSippers.add(app);
				} else if (u.getUid() == 2000) {
					mBluetoothSippers.add(app);
				} else {
					mUsageList.add(app);
				} 
				if (u.getUid() == 0) {
					osApp = app;
				}
			}
			// Runs for every uid, entry or not, and keeps wifi and bluetooth uid power out of the
			// totals because addEntry adds it later with the component entries.
			if (u.getUid() == WIFI_UID) {
				mWifiPower += power;
			} else if (u.getUid() == 2000) {
				mBluetoothPower += power;
			} else {
				if (power > mMaxPower)
					mMaxPower = power;
				mTotalPower += power;
			}
			L.d("Added power = " + power);
		}
		if (osApp != null) {
			// Battery uptime, in milliseconds, is the awake time of the period.
			long wakeTimeMillis = mStats.computeBatteryUptime(SystemClock.uptimeMillis() * 1000, which)
					/ 1000;
			// The OS entry (uid 0) gets the awake time that no app wake lock accounts for and during
			// which the screen is off (the screen entry charges screen-on time). Only a
			// positive remainder is charged at "cpu.awake" and added to mMaxPower and mTotalPower.
			wakeTimeMillis -= appWakelockTime
					+ (mStats.getScreenOnTime(SystemClock.elapsedRealtime() * 1000, which) / 1000);
			// Example: 600000 ms awake, 200000 ms of app wake locks and 300000 ms screen on leave
			// 100000 ms; at a cpu.awake of 50 that adds 5000.
			if (wakeTimeMillis > 0) {
				double power = (mPowerProfile.getAveragePower("cpu.awake") * wakeTimeMillis) / 1000;
				osApp.wakeLockTime += wakeTimeMillis;
				osApp.value += power;
				osApp.values[0] += power;
				if (osApp.value > mMaxPower) {
					mMaxPower = osApp.value;
				}
				mTotalPower += power;
			}
		}
    }

	/**
	 * Returns a byte-weighted average of the mobile and wifi cost per byte. Wifi assumes 1,000,000
	 * bits per second, and mobile uses the measured rate over radio data uptime, or 200000 bits
	 * per second when there is no uptime. Profile currents are divided by 3600.
	 */
	private double getAverageDataCost(int which) {
		final long WIFI_BPS = 1000000;
		final double WIFI_POWER = mPowerProfile.getAveragePower("wifi.active")
				/ 3600;
		final double MOBILE_POWER = mPowerProfile.getAveragePower("radio.active")
				/ 3600;
		final long mobileData = mStats.getMobileTcpBytesReceived(which) +
				mStats.getMobileTcpBytesSent(which);
		final long wifiData = mStats.getTotalTcpBytesReceived(which) +
				mStats.getTotalTcpBytesSent(which) - mobileData;
		final long radioDataUptimeMs = mStats.getRadioDataUptime() / 1000;
		// Example: 1,000,000 bytes over 40,000 ms give 1,000,000*8*1000/40,000 = 200,000 bits per
		// second.
		final long mobileBps = radioDataUptimeMs != 0 ? 
				mobileData * 8 * 1000 / radioDataUptimeMs
				: 200000;

		final double mobileCostPerByte = MOBILE_POWER / (mobileBps / 8);
		final double wifiCostPerByte = WIFI_POWER / (WIFI_BPS / 8);
		long totalBytes = wifiData + mobileData;
		// Example: 1000 mobile bytes and 3000 wifi bytes give (1000*mobileCost +
		// 3000*wifiCost)/4000; with no bytes it returns 0, so no data power is charged.
		return totalBytes != 0 ? ((mobileData*mobileCostPerByte) + 
		        (wifiData*wifiCostPerByte)) / totalBytes : 0;
	}

	/**
	 * Appends component entries to mUsageList in the order phone, screen, wifi, bluetooth, idle
	 * and cell; the cell entry is skipped when Util.isWifiOnly is true.
	 */
	private void processMiscUsage(int which) {
		final long uSecTime = SystemClock.elapsedRealtime() * 1000;
		final long uSecNow = mStats.computeBatteryRealtime(uSecTime, which);
		L.d("Uptime since last unplugged = " + (uSecNow / 1000));

		addPhoneUsage(uSecNow, which);
		addScreenUsage(uSecNow, which);
		addWiFiUsage(uSecNow, which);
		addBluetoothUsage(uSecNow, which);
		addIdleUsage(uSecNow, which); // Not including cellular idle power
		boolean noRadio = Util.isWifiOnly(context);
		if (!noRadio) {
		addRadioUsage(uSecNow, which);
		}
		
	}

	/**
	 * Phone-on milliseconds are charged at the radio.active current.
	 */
	private void addPhoneUsage(long uSecNow, int which) {
		final long phoneOnTimeMs = mStats.getPhoneOnTime(uSecNow, which) / 1000;
		final double phoneOnPower = (mPowerProfile
				.getAveragePower("radio.active") * phoneOnTimeMs) / 1000;
		addEntry(context.getString(R.string.power_phone),
				DrainType.PHONE, phoneOnTimeMs, R.drawable.ic_settings_voice_calls,
				 phoneOnPower);
	}

	/**
	 * Adds the screen.on current over screen-on time to a per-brightness-bin charge. Bin i costs
	 * screen.full*(i+0.5)/5, so a screen.full of 300 gives bins of 30, 90, 150, 210 and 270.
	 */
	private void addScreenUsage(long uSecNow, int which) {
		double power = 0;
		final long screenOnTimeMs = mStats.getScreenOnTime(uSecNow, which) / 1000;
		power += (screenOnTimeMs * mPowerProfile.getAveragePower("screen.on"));
		final double screenFullPower = mPowerProfile.getAveragePower("screen.full");
		for (int i = 0; i < 5; i++) {
			double screenBinPower = screenFullPower * (i + 0.5f) / 5;
			long brightnessTime = mStats.getScreenBrightnessTime(i, uSecNow, which) / 1000;
			power += screenBinPower * brightnessTime;
			L.d("Screen bin power = " + (int) (screenBinPower) + ", time = "
					+ brightnessTime);
		}
		power /= 1000; // To seconds

		addEntry(context.getString(R.string.power_screen), DrainType.SCREEN,
				screenOnTimeMs, R.drawable.ic_settings_display, power);
	}

	/**
	 * Each of the five signal-strength levels is truncated to whole seconds before it is
	 * multiplied by that level's radio.on current; scanning time is handled the same way with
	 * radio.scanning.
	 */
	private void addRadioUsage(long uSecNow, int which) {
		double power = 0;
		long signalTimeMs = 0;
		for (int i = 0; i < 5; i++) {
			long strengthTimeMs = mStats.getPhoneSignalStrengthTime(i, uSecNow, which) / 1000;
			power += (strengthTimeMs / 1000) * mPowerProfile.getAveragePower("radio.on", i);
			signalTimeMs += strengthTimeMs;
		}
		power += (mStats.getPhoneSignalScanningTime(uSecNow, which) / 1000) / 1000
				* mPowerProfile.getAveragePower("radio.scanning"); // Scanning
																	
		
		final UsageStat bs = addEntry(context.getString(R.string.power_cell),
				DrainType.CELL, signalTimeMs, R.drawable.ic_settings_cell_standby, 
				power);
		// The share of signal time spent at level 0; 6000 of 60000 ms gives 10.0. The guard avoids
		// dividing by zero.
		if (signalTimeMs != 0) {
			bs.noCoveragePercent = mStats.getPhoneSignalStrengthTime(0, uSecNow, which) / 1000
					* 100.0 / signalTimeMs;
		}

	}

	/**
	 * Adds the time and byte counters of each listed entry into bs; power is not touched because
	 * callers already include it.
	 */
	private void aggregateSippers(UsageStat bs, List<UsageStat> from, String tag) {
		for (int i = 0; i < from.size(); i++) {
			final UsageStat wbs = from.get(i);
			bs.cpuTime += wbs.cpuTime;
			bs.gpsTime += wbs.gpsTime;
			bs.wifiRunningTime += wbs.wifiRunningTime;
			bs.cpuFgTime += wbs.cpuFgTime;
			bs.wakeLockTime += wbs.wakeLockTime;
			bs.wakeLockFullTime += wbs.wakeLockFullTime;
			bs.wakeLockWindowTime += wbs.wakeLockWindowTime;
			bs.tcpBytesReceived += wbs.tcpBytesReceived;
			bs.tcpBytesSent += wbs.tcpBytesSent;
		}
	}

	/**
	 * Charges global wifi running time, less the part already charged to apps, at wifi.on, and
	 * adds the power of uid WIFI_UID. Example: 500000 ms global minus 200000 ms by apps leaves
	 * 300000 ms, which at 2 gives 600.
	 */
	private void addWiFiUsage(long uSecNow, int which) {
		final long onTimeMs = mStats.getWifiOnTime(uSecNow, which) / 1000;
		long runningTimeMs = 0;
		try {
			// On failure the running time stays 0 and the clamp below keeps it from going negative
			// after the subtraction.
			runningTimeMs = mStats.getGlobalWifiRunningTime(uSecNow, which) / 1000;
		} catch (Throwable e) {
			BattrStatPlusApp.print(e);
		}
		runningTimeMs -= mAppWifiRunning;
		if (runningTimeMs < 0)
			runningTimeMs = 0;
		double wifiPower = (onTimeMs * 0
		* mPowerProfile.getAveragePower("wifi.on") 
				+ runningTimeMs * mPowerProfile.getAveragePower("wifi.on")) 
				/ 1000;
		final UsageStat bs = addEntry(context.getString(R.string.power_wifi),
				DrainType.WIFI, runningTimeMs, R.drawable.ic_settings_wifi,
				mWifiPower + wifiPower);
		aggregateSippers(bs, mWifiSippers, "WIFI");
	}

	/**
	 * Idle time is battery realtime minus screen-on time, converted from microseconds to
	 * milliseconds and charged at cpu.idle.
	 */
	private void addIdleUsage(long uSecNow, int which) {
		final long idleTimeMs = (uSecNow - mStats.getScreenOnTime(uSecNow, which)) / 1000;
		double idlePower = (idleTimeMs * mPowerProfile.getAveragePower("cpu.idle")) / 1000;
		addEntry(context.getString(R.string.power_idle), DrainType.IDLE,
				 idleTimeMs, R.drawable.ic_settings_phone_idle, idlePower);
	}

	/**
	 * Charges bluetooth-on time at bluetooth.on, each ping at bluetooth.at, and adds the power of
	 * uid 2000.
	 */
	private void addBluetoothUsage(long uSecNow, int which) {
		final long btOnTimeMs = mStats.getBluetoothOnTime(uSecNow, which) / 1000;
		double btPower = btOnTimeMs * mPowerProfile.getAveragePower("bluetooth.on") / 1000;
		int btPingCount = mStats.getBluetoothPingCount();
		btPower += (btPingCount * mPowerProfile.getAveragePower("bluetooth.at")) / 1000;
		final UsageStat bs = addEntry(context.getString(R.string.power_bluetooth),
				DrainType.BLUETOOTH, btOnTimeMs, R.drawable.ic_settings_bluetooth,
				mBluetoothPower + btPower);
		aggregateSippers(bs, mBluetoothSippers, "Bluetooth");
	}

	/**
	 * Updates mMaxPower and mTotalPower, appends the entry to mUsageList and returns it so callers
	 * can set more fields; a null uid marks it as a component rather than an app.
	 */
	private UsageStat addEntry(String label, DrainType drainType, long time, int iconId,
			double power) {
		if (power > mMaxPower) mMaxPower = power;
		mTotalPower += power;
		final UsageStat bs = new UsageStat(context, mRequestQueue, mHandler, label, drainType, iconId,
				null, new double[] {power});
		bs.usageTime = time;
		bs.iconId = iconId;
		mUsageList.add(bs);
		return bs;
	}
	
	/**
	 * Example: 1 of 3 gives "33.3%", and a zero denominator gives "---%". Formatter uses the
	 * default locale, so the decimal separator can differ.
	 */
	private final String formatRatio(long num, long den) {
        if (den == 0) {
            return "---%";
        }
        float perc = ((float)num) / ((float)den) * 100;
        mFormatBuilder.setLength(0);
        mFormatter.format("%.1f%%", perc);
        return mFormatBuilder.toString();
    }
	
	/**
	 * Builds time-share rows for deep sleep, awake, screen, phone, wifi on, wifi running and
	 * bluetooth, each labelled with its percentage of the period, then sorts them by MiscUsage's
	 * natural order.
	 */
	public void analyzeMiscUsage(int which) {		
		mMiscUsage.clear();
		if (mStats == null) {
			load(which);
		}
		long rawRealtimeUs = SystemClock.elapsedRealtime() * 1000;
        // The unadjusted battery realtime is the "now" for the timer reads below, while
        // whichRealtime is the period used as the denominator.
        long batteryRealtime = mStats.getBatteryRealtime(rawRealtimeUs);
       
        long whichRealtime = mStats.computeBatteryRealtime(rawRealtimeUs, which) / 1000;
        // The millisecond round trip drops any sub-millisecond part.
        mStatsPeriod = whichRealtime * 1000;
        
        long time = mStats.computeBatteryUptime(SystemClock.uptimeMillis() * 1000, which) / 1000;
        // Example: 3,600,000 ms of realtime and 900,000 ms awake give 2,700,000 ms of deep sleep,
        // labelled "75.0%".
        long deepsleep = whichRealtime - time;
        // Deep sleep is always added, even at zero; every later row needs a positive time.
        mMiscUsage.add(new MiscUsage(context, context.getString(R.string.battery_history_deep_sleep_label) +
        		" (" + formatRatio(deepsleep, whichRealtime) + ")", R.string.battery_history_awake, deepsleep, 
        		whichRealtime));
        
        if (time > 0) {
        	mMiscUsage.add(new MiscUsage(context, context.getString(R.string.battery_history_awake_label) +
        		" (" + formatRatio(time, whichRealtime) + ")", R.string.battery_history_awake, time, 
        			whichRealtime));
        }
        
        time = mStats.getScreenOnTime(batteryRealtime, which) / 1000;
        if (time > 0) {
        	mMiscUsage.add(new MiscUsage(context, context.getString(R.string.battery_history_screen_on_label) +
        		" (" + formatRatio(time, whichRealtime) + ")", R.string.battery_history_screen_on, time, 
        		whichRealtime));
        }
        
        time = mStats.getPhoneOnTime(batteryRealtime, which) / 1000;
        if (time > 0) {
        	mMiscUsage.add(new MiscUsage(context, context.getString(R.string.battery_history_phone_on_label) +
        		" (" + formatRatio(time, whichRealtime) + ")", R.string.battery_history_phone_on, time, 
        		whichRealtime));
        }
        
        time = mStats.getWifiOnTime(batteryRealtime, which) / 1000;
        if (time > 0) {
        	mMiscUsage.add(new MiscUsage(context, context.getString(R.string.battery_history_wifi_on_label) +
        		" (" + formatRatio(time, whichRealtime) + ")", R.string.battery_history_wifi_on, time, 
        		whichRealtime));
        }
        
        // If reading fails, the wifi running row is left out and the remaining rows still follow.
        try {
			time = mStats.getWifiRunningTime(batteryRealtime, which) / 1000;
			if (time > 0) {
				mMiscUsage.add(new MiscUsage(
						context,
						context.getString(R.string.battery_history_wifi_running_label)
								+ " (" + formatRatio(time, whichRealtime) + ")",
						R.string.battery_history_wifi_running, time, whichRealtime));
			}
		} catch (Throwable e) {
			BattrStatPlusApp.print(e);
		}
        
        time = mStats.getBluetoothOnTime(batteryRealtime, which) / 1000;
        if (time > 0) {
        	mMiscUsage.add(new MiscUsage(context, context.getString(R.string.battery_history_bluetooth_on_label) +
        		" (" + formatRatio(time, whichRealtime) + ")", R.string.battery_history_bluetooth_on, time, 
        		whichRealtime));
        }
        
        Collections.sort(mMiscUsage);
	}
	
	/**
	 * Null until the first load.
	 */
	public final IBatteryStats getBatteryInfo() {
		return mBatteryInfo;
	}
	
	public final PowerProfile getPowerProfile() {
		return mPowerProfile;
	}
	
	public final long getTotalGpsTime() {
		return mTotalGpsTime;
	}
	
	public final long getMaxGpsTime() {
		return mMaxGpsTime;
	}
	
	public final long getTotalSensorTime() {
		return mTotalSensorTime;
	}
	
	public final long getMaxSensorTime() {
		return mMaxSensorTime;
	}
	
	public final long getMaxWakeLockTime() {
		return mMaxWakeLockTime;
	}
	
	public final long getTotalWakeLockTime() {
		return mTotalWakeLockTime;
	}
	
	/**
	 * Long.MIN_VALUE after an analysis that created no app entry.
	 */
	public final long getMaxNetworkUsage() {
		return mMaxNetworkUsage;
	}
	
	public final long getTotalNetworkUsage() {
		return mTotalNetworkUsage;
	}
	
	public long getMaxWakeLockFullTime() {
		return mMaxWakeLockFullTime;
	}

	public long getMaxWakeLockWindowTime() {
		return mMaxWakeLockWindowTime;
	}

	public long getTotalWakeLockFullTime() {
		return mTotalWakeLockFullTime;
	}

	public long getTotalWakeLockWindowTime() {
		return mTotalWakeLockWindowTime;
	}
	
	public final double getWakeLockPower() {
		return mWakeLockPower;
	}
	
	public final double getWifiPower() {
		return mWifiPower;
	}
	
	public final double getBluetoothPower() {
		return mBluetoothPower;
	}
	
	public final double getMaxPower() {
		return mMaxPower;
	}
	
	public final double getTotalPower() {
		return mTotalPower;
	}
	
	public final double getDataPower() {
		return mDataPower;
	}
	
	public final  long getMaxCpuTime() {
		return mMaxCpuTime;
	}
	
	public final  long getTotalCpuTime() {
		return mTotalCpuTime;
	}

	public final  long getMaxCpuFgTime() {
		return mMaxCpuFgTime;
	}
	
	public final  long getTotalCpuFgTime() {
		return mTotalCpuFgTime;
	}
	
	/**
	 * Microseconds, set by both analyze and analyzeMiscUsage.
	 */
	public final long getStatsPeriod() {
		return mStatsPeriod;
	}
	
	public final double getProcPower() {
		return mProcPower;
	}
	
	public final long getAppWifiRunning() {
		return mAppWifiRunning;
	}
	
	/**
	 * Returns the live list, which the next analyze clears and refills.
	 */
	public final List<UsageStat> getUsageList() {
		return mUsageList;
	}
	
	public final List<UsageStat> getWifiSippers() {
		return mWifiSippers;
	}
	
	public final List<UsageStat> getBluetoothSippers() {
		return mBluetoothSippers;
	}
	
	public final List<MiscUsage> getMiscUsage() {
		return mMiscUsage;
	}
	
	/**
	 * Reads its own snapshot with which 0 and walks the history, cutting it into runs wherever the
	 * level changes direction. Each falling run longer than 30 s gives an extrapolated
	 * full-discharge time, delta divided by fractional drop, and these are averaged. Sets
	 * mStatState to 0, -1 or -2, and returns true when at least one history record was read.
	 */
	public static boolean estimateSysBatteryLife(final Context context, Device info) {
		IBatteryStats batteryInfo;
		boolean result = false;
		int length = 0;
		try {
			batteryInfo = IBatteryStats.Stub.asInterface(ServiceManager.getService("batteryinfo"));
			byte[] data = batteryInfo.getStatistics();
			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(data, 0, data.length);
			parcel.setDataPosition(0);
			final BatteryStatsImpl stats = BatteryStatsImpl.CREATOR.createFromParcel(parcel);
			parcel.recycle();
			stats.distributeWorkLocked(0);
			int temperature = 0;
			int voltage = 0;				
			int statCount = 0;
			long events = 0;
			
			long totalTimeLife = 0;
			if (stats.startIteratingHistoryLocked()) {
				final BatteryStats.HistoryItem rec = new BatteryStats.HistoryItem();
				BatteryInfo lastFlipped = null;
				BatteryInfo last = null;
				while (stats.getNextHistoryLocked(rec)) {
					// Counts every record, and is the divisor for the voltage and temperature
					// averages.
					length++;
					
					temperature += rec.batteryTemperature;
					voltage += rec.batteryVoltage;
					
					// At a direction change, the run from lastFlipped to the previous record is
					// evaluated.
					if (hasFlipped(lastFlipped, last, rec)) {
						long delta = last.created - lastFlipped.created;
						// Example: level 80 to 70 over 3,600,000 ms gives 0.1 and an extrapolated
						// 36,000,000 ms.
						double batteryDelta =  ((double)lastFlipped.level - last.level) / 100;
						if (batteryDelta > 0 && delta > 30000) {
							events += delta;
							statCount++;
							result = true;
							totalTimeLife += (long) (delta / batteryDelta);
						}
						// The next run starts at the current record.
						lastFlipped = getBatteryInfo(rec);
					}
					last = getBatteryInfo(rec);
					if (lastFlipped == null) lastFlipped = last;
				}
				// When no completed run qualified, the span from the last run start to the final
				// record is tried once.
				if (!result) {
					if (lastFlipped != null && lastFlipped != last) {
						long delta = last.created - lastFlipped.created;
						double batteryDelta =  (((double)lastFlipped.level - last.level)) / 100;
						if (batteryDelta > 0 && delta > 30000) {
							events += delta;
							statCount++;
							result = true;
							totalTimeLife += (long) (delta / batteryDelta);
						}
					}
				}
				if (result) {
					info.mStatState = 0;
					info.mStatDuration = events;
					// Temperature is an integer mean, so it truncates, while voltage is averaged
					// in floating point.
					info.mTimelife = totalTimeLife / statCount;
					info.mVoltage = (float) voltage / (float) length;
					info.mTemperature = temperature / length;
				} else {
					info.mStatState = -1;
				}
				
			} else {
				// History could not be iterated.
				info.mStatState = -2;
			}
		} catch (Throwable e) {
			// Any failure makes the method return false.
			length = 0;
			BattrStatPlusApp.print(e);
		}
		return length != 0;
	}
	
	public static BatteryInfo getBatteryInfo(BatteryStats.HistoryItem rec) {
		BatteryInfo result = new BatteryInfo();
		result.created = rec.time;
		result.level = rec.batteryLevel;
		result.health = rec.batteryHealth;			
		result.plugged = rec.batteryPlugType;
		result.status = rec.batteryStatus;
		result.temperature = rec.batteryTemperature;
		result.voltage = rec.batteryVoltage;
		
		return result;
	}
	
	/**
	 * Example: levels 80, 70, 75 give (10)*(-5) < 0, a flip; an unchanged level gives 0 and no
	 * flip, and any null argument gives false.
	 */
	public static boolean hasFlipped(BatteryInfo start, BatteryInfo last, BatteryStats.HistoryItem rec) {
		boolean result = false;
		if (start != null && last != null && rec != null) {
			result =  (((double)start.level - last.level) *
					 ((double)last.level - rec.batteryLevel)) < 0;
		}
	
		return result;
	}
	
	/**
	 * Walks stored records in the order DbHelper returns them, pairing each level record with the
	 * previous one. Time between a shutdown and the next start is removed from the falling pair
	 * that spans it, and the qualifying extrapolations are averaged into device.
	 */
	public static boolean estimateMyBatteryLife(final Context context, Device device) {
		ArrayList<BatteryInfo> infos = DbHelper.getInstance(context).getBatteryInfos();
		long totalTime = 0;
		int temperature = 0;
		int length = 0;
		int voltage = 0;
		int count = 0;
		long events = 0;
		BatteryInfo last = null;
		long shutdown = 0;
		boolean result = false;
		long off = 0;
		// 30 minutes and 72 hours in milliseconds.
		final long min30 = 30*60*1000;
		final long day3x = 72*60*60*1000;
		for (BatteryInfo info : infos) {
			// type 0 is a level record, 1 marks a shutdown and 2 the following start
			if (info.type == 0) {
				length++;
				temperature += info.temperature;
				voltage += info.voltage;
				if (last != null) {					
					if (last.level > info.level) {
						long delta = info.created - last.created - off;
						// Levels are compared as fractions of their scale; 90/100 to 80/100 over
						// 7,200,000 ms gives 0.1 and an extrapolated 72,000,000 ms.
						double deltaLevel = ((double)last.level / last.scale) - ((double)info.level/ info.scale);
						// A falling pair counts only between 30 minutes (1,800,000 ms) and 72
						// hours (259,200,000 ms), after shutdown time has been removed, and only
						// when it drops more than 4 percent of a full charge.
						if (delta > min30 && deltaLevel > 0.04 && delta < day3x) {
							events += delta;
							totalTime += (long) (delta / deltaLevel);
							count++;
							result = true;
						}
						// Cleared after every falling pair, counted or not; rising or equal pairs
						// let off time keep accumulating.
						off = 0;
					}
				} 
				last = info;
			} else if (info.type == 2) {
				// Off time is added only when a shutdown was recorded first; repeated shutdown
				// records keep the earliest time.
				if (shutdown != 0) {
					off += info.created - shutdown;
				}
				shutdown = 0;
			} else if (info.type == 1) {
				if (shutdown == 0) {
					shutdown = info.created;
				}
			}
		}
		if (result) {
			device.mStatState = 0;
			device.mStatDuration = events;			
			// count is at least 1 and length nonzero here, because a result needs a qualifying
			// level pair.
			device.mTimelife = totalTime / count;
			device.mVoltage = (float) voltage / (float) length;
			device.mTemperature = temperature / length;
		} else {
			device.mStatState = -1;
		}
		return result;
	}
}
