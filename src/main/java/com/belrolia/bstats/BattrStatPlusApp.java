package com.belrolia.bstats;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import com.belrolia.bstats.service.BatteryAnalyzer;
import com.belrolia.bstats.service.BatteryRecorder;
import com.belrolia.bstats.util.Config;

/**
 * Starts the battery records and the periodic analysis whenever the app's process starts.
 */
public class BattrStatPlusApp extends Application {
	private static final String TAG = "BattrStatPlusApp";

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(new BatteryRecorder(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		long frequency = Config.get(this).getAnalysisFrequency();
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		PendingIntent analysis = PendingIntent.getService(this, 0,
				new Intent(this, BatteryAnalyzer.class), 0);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + frequency, frequency, analysis);
	}

	public static void print(Throwable e) {
		Log.e(TAG, String.valueOf(e), e);
	}

	/**
	 * Stand-in for the ad service, which is not part of this build: no ad is shown.
	 */
	public static void setupAd(Activity activity) {
	}
}
