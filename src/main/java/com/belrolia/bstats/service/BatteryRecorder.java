package com.belrolia.bstats.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.belrolia.bstats.cloud.Device;
import com.belrolia.bstats.db.DbHelper;
import com.belrolia.bstats.model.BatteryInfo;
import com.belrolia.bstats.util.BatteryStatUtil;
import com.belrolia.bstats.util.Config;

/**
 * Writes the battery records that estimateMyBatteryLife reads: a level record (type 0) for each
 * new level, a type 1 record at shutdown and a type 2 record at boot. After a level record the
 * estimate runs, and a result is kept as the averages that a report's device needs.
 */
public class BatteryRecorder extends BroadcastReceiver {

	private int mLastLevel = -1;

	@Override
	public void onReceive(Context context, Intent intent) {
		BatteryInfo info = new BatteryInfo();
		info.created = System.currentTimeMillis();
		if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
			info.level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			if (info.level == mLastLevel) {
				return;
			}
			mLastLevel = info.level;
			info.scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			info.health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
			info.plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			info.status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			info.temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
			info.voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
			info.technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
			DbHelper.getInstance(context).insertBatteryInfo(info);

			Device device = new Device();
			if (BatteryStatUtil.estimateMyBatteryLife(context, device)) {
				Config conf = Config.get(context);
				conf.setAvgBatteryTimeLife((long) device.mTimelife);
				conf.setAvgVoltage(device.mVoltage);
				conf.setAvgTemperature(device.mTemperature);
			}
		} else {
			info.type = Intent.ACTION_SHUTDOWN.equals(intent.getAction()) ? 1 : 2;
			DbHelper.getInstance(context).insertBatteryInfo(info);
		}
	}
}
