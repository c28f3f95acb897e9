/*
 * Process-wide singleton that reads and writes app settings. Each accessor builds a short-lived
 * MC*Preference wrapper around a fixed key and applies a default when nothing is stored. It also
 * defines the usage-type constants and the aggregation state (start time and run count) that the
 * analyzer services update on each run. String-backed numeric settings are parsed, with fallbacks
 * when parsing fails.
 */
package com.belrolia.bstats.util;

import android.content.Context;

import com.anttek.common.pref.MCBooleanPreference;
import com.anttek.common.pref.MCFloatPreference;
import com.anttek.common.pref.MCIntegerPreference;
import com.anttek.common.pref.MCLongPreference;
import com.anttek.common.pref.MCStringPreference;
import com.belrolia.bstats.R;
import com.belrolia.bstats.cloud.ServiceConst;

public class Config {

	public static final String SYS_APP_KEY = "sys_app_key";
	public static final String USER_APP_KEY = "user_app_key";
	public static final String SYS_PROC_KEY = "sys_proc_key";
	public static final String SINCE_FILTER_KEY = "since_filter_key";
	public static final String APP_COUNT_KEY = "app_count_key";

	private static final String TEMPERATURE_UNIT = "temperature_unit";
	private static final String USAGE_TYPE_KEY = "usage_type";
	private static final String BATTERY_LEAK_FREQUENCY_KEY = "battery_leak_frequency";

	public static final String AGGREGATION_COUNT = "aggregation_count";
	/**
	 * The analyzers run leak checks only after this many aggregation runs.
	 */
	public static final int AGGREGATION_MIN_COUNT = 2;
	public static final String AGGREGATION_TIME = "aggregation_time";
	public static final String BATTERY_ALERT_THRESHOLD = "battery_leak_alert_threshold";
	private static final String BATTERY_IGNORE_SYS_APP = "battery_leak_ignore_system_app";
	private static final String REPORTER_ANANYMOUS = "reporter_ananymous";
	private static final String REPORTER_NAME = "reporter";
	private static final String LAST_DEVICE_UPLOAD = "LastDeviceUpload";
	private static final String AVG_VOLTAGE = "avg_voltage";
	private static final String AVG_TEMPERATURE = "avg_temperature";
	private static final String AVG_BATTERY_TIME_LIFE = "avg_battery_time_life";

	private static final String AVG_CLOUD_VOLTAGE = "avg_cloud_vol";
	private static final String AVG_CLOUD_TEMPERATURE = "avg_cloud_temp";
	private static final String AVG_CLOUD_TIMELIFE = "avg_cloud_timelife";

	private static final String PRIVACY_ACCEPT = "privacy_accept";
	private static final String STAT_DURATION = "stat_duration";
	private static final String AVG_SCREEN_TIME_USAGE = "avg_screen_time_usage";
	private static final String SCREEN_BRIGHTNESS_DIFF = "screen_brightness_diff";

	private static final String DEV_COMMENT = "dev_comment";
	private static final String DEV_USAGE_SCHEME = "dev_usage_scheme";
	private static final String DEVICE_ID = "device_id";
	private static final String WELCOME_MSG_ACCEPT = "welcome_msg_accept";
	private static final String FIRST_RUN = "first_run";
	private static final String UPLOADING = "uploading";
	private static final String VERSION_8_OLDER = "VERSION_8_OLDER";
	private static final String CLOUD_URL = "cloud_url";

	/**
	 * Numbered just past the BATTERY_BASE range, whose values run 0 to 9.
	 */
	public static final int LEAK_BATTERY = 10;
	private static final int BATTERY_BASE = 0;
	public static final int BATTERY_USAGE_AVG = BATTERY_BASE + 0;
	public static final int BATTERY_USAGE = BATTERY_BASE + 1;
	public static final int CPU_USAGE = BATTERY_BASE + 2;
	public static final int NETWORK_USAGE = BATTERY_BASE + 3;
	public static final int GPS_USAGE = BATTERY_BASE + 4;
	public static final int SENSOR_USAGE = BATTERY_BASE + 5;
	public static final int WAKELOCK_USAGE = BATTERY_BASE + 6;
	public static final int WAKELOCK_FULL_USAGE = BATTERY_BASE + 7;
	public static final int WAKELOCK_WINDOW_USAGE = BATTERY_BASE + 8;
	public static final int MISC_USAGE = BATTERY_BASE + 9;
	public static final String SHOW_DETAILS = "show_details";

	/**
	 * Holds the first context passed to get for the life of the process.
	 */
	private static Config instance = null;

	private Context context;

	private Config(Context context) {
		this.context = context;
	}

	/**
	 * Only the first call's context is stored; later calls return that instance whatever context
	 * they pass.
	 */
	public static Config get(Context context) {
		if (instance == null)
			instance = new Config(context);
		return instance;
	}

	public boolean isShowDetails() {
		// Details are shown until the user turns them off.
		return new MCBooleanPreference(context, SHOW_DETAILS).getValue(true);
	}

	public void setShowDetails(boolean value) {
		new MCBooleanPreference(context, SHOW_DETAILS).setValue(value);
	}

	public boolean isUserApp() {
		// The app-type filters default to on, so everything shows before any choice is saved.
		return new MCBooleanPreference(context, USER_APP_KEY).getValue(true);
	}

	public void setUserApp(boolean value) {
		new MCBooleanPreference(context, USER_APP_KEY).setValue(value);
	}

	public boolean isSysApp() {
		return new MCBooleanPreference(context, SYS_APP_KEY).getValue(true);
	}

	public void setSysApp(boolean value) {
		new MCBooleanPreference(context, SYS_APP_KEY).setValue(value);
	}

	public boolean isSysProc() {
		return new MCBooleanPreference(context, SYS_PROC_KEY).getValue(true);
	}

	public void setSysProc(boolean value) {
		new MCBooleanPreference(context, SYS_PROC_KEY).setValue(value);
	}

	public int getSinceFilter() {
		return new MCIntegerPreference(context, SINCE_FILTER_KEY).getValue(0);
	}

	public void setSinceFilter(int value) {
		new MCIntegerPreference(context, SINCE_FILTER_KEY).setValue(value);
	}

	/**
	 * A fixed step that is not stored.
	 */
	public int getAppCountStep() {
		return 6;
	}

	public int getAppCount() {
		// -1 means no count has been saved.
		return new MCIntegerPreference(context, APP_COUNT_KEY).getValue(-1);
	}

	public void setAppCount(int value) {
		new MCIntegerPreference(context, APP_COUNT_KEY).setValue(value);
	}

	public int getUsageType() {
		// Defaults to BATTERY_USAGE (1).
		return new MCIntegerPreference(context, USAGE_TYPE_KEY).getValue(BATTERY_USAGE);
	}

	public void setUsageType(int value) {
		new MCIntegerPreference(context, USAGE_TYPE_KEY).setValue(value);
	}

	public void setAvgBatteryTimeLife(long value) {
		new MCLongPreference(context, AVG_BATTERY_TIME_LIFE).setValue(value);
	}

	public long getAvgBatteryTimeLife() {
		// -1 means no average has been recorded.
		return new MCLongPreference(context, AVG_BATTERY_TIME_LIFE).getValue(-1L);
	}

	public void setStatDuration(long value) {
		new MCLongPreference(context, STAT_DURATION).setValue(value);
	}

	public long getStatDuration() {
		return new MCLongPreference(context, STAT_DURATION).getValue(-1L);
	}

	// 30mins by default
	public long getAvgScreenTimeUsage() {
		return new MCLongPreference(context, AVG_SCREEN_TIME_USAGE).getValue(1800000L);
	}

	public Float getScreenBrightnessBatteryDiff() {
		// Returns a boxed Float with a default of 0.6.
		return new MCFloatPreference(context, SCREEN_BRIGHTNESS_DIFF).getValue(.6f);
	}

	public long getAnalysisFrequency() {
		// The 6 h fallback applies only when the stored string fails to parse, e.g. "abc" yields
		// 21600000. An unset key yields 10800000.
		long result = 21600000;
		try {
			result = Long.parseLong(new MCStringPreference(context,
					BATTERY_LEAK_FREQUENCY_KEY).getValue("10800000")); // 3 h
		} catch (Throwable e) {
		}
		return result;
	}

	public int getAggregationCount() {
		return new MCIntegerPreference(context, AGGREGATION_COUNT).getValue(0);
	}

	public void setAggregationCount(int value) {
		new MCIntegerPreference(context, AGGREGATION_COUNT).setValue(value);
	}

	public long getAggregationTime() {
		// -1 until setAggregationTime records a start.
		return new MCLongPreference(context, AGGREGATION_TIME).getValue(-1L);
	}

	/**
	 * Records the current time only when none is stored. The first call starts the period, and
	 * later calls change nothing until resetAggregationTime clears the key.
	 */
	public void setAggregationTime() {
		final MCLongPreference pref = new MCLongPreference(context,
				AGGREGATION_TIME);
		final long time = pref.getValue(-1L);
		if (time == -1)
			pref.setValue(System.currentTimeMillis());
	}

	public void resetAggregationTime() {
		new MCLongPreference(context, AGGREGATION_TIME).clearValue();
	}

	public float getBatteryAlertThreshold() {
		// Stored as a string and parsed, e.g. "0.5" gives 0.5f. Only a NumberFormatException falls
		// back to 0.4. The analyzers compare it with each app's average percent share per run.
		float result = 0.4f;
		try {
			result = Float.parseFloat(new MCStringPreference(context,
					BATTERY_ALERT_THRESHOLD).getValue("0.4"));
		} catch (NumberFormatException e) {
		}
		return result;
	}

	public boolean isBatteryLeakAlert() {
		// The key comes from a string resource, and the unset default comes from the is_paid
		// boolean resource.
		return new MCBooleanPreference(context, R.string.leak_alert_key)
				.getValue(context.getResources().getBoolean(R.bool.is_paid));
	}

	public boolean isBatteryLeakAlertIgnoreSysApp() {
		// System apps are left out of leak alerts unless the user turns this off.
		return new MCBooleanPreference(context, BATTERY_IGNORE_SYS_APP)
				.getValue(true);
	}

	public boolean isAnanymousReporter() {
		return new MCBooleanPreference(context, REPORTER_ANANYMOUS)
				.getValue(false);
	}

	public void setAnanymousReporter(boolean v) {
		new MCBooleanPreference(context, REPORTER_ANANYMOUS).setValue(v);
	}

	public String getReporter() {
		return new MCStringPreference(context, REPORTER_NAME).getValue("");
	}

	public void setReporter(String v) {
		new MCStringPreference(context, REPORTER_NAME).setValue(v);
	}

	public long getLastDeviceUpload() {
		// 0 means no upload has been recorded.
		return new MCLongPreference(context, LAST_DEVICE_UPLOAD).getValue(0L);
	}

	public void setLastDeviceUpload(long value) {
		new MCLongPreference(context, LAST_DEVICE_UPLOAD).setValue(value);
	}

	public float getAvgVoltage() {
		// The device and cloud averages use -1 to mean not yet measured.
		return new MCFloatPreference(context, AVG_VOLTAGE).getValue(-1f);
	}

	public void setAvgVoltage(float value) {
		new MCFloatPreference(context, AVG_VOLTAGE).setValue(value);
	}

	public float getAvgTemperature() {
		return new MCFloatPreference(context, AVG_TEMPERATURE).getValue(-1f);
	}

	public void setAvgTemperature(float value) {
		new MCFloatPreference(context, AVG_TEMPERATURE).setValue(value);
	}

	public void setAvgCloudBatteryTimeLife(float value) {
		new MCFloatPreference(context, AVG_CLOUD_TIMELIFE).setValue(value);
	}

	public float getAvgCloudBatteryTimeLife() {
		return new MCFloatPreference(context, AVG_CLOUD_TIMELIFE).getValue(-1f);
	}

	public void setAvgCloudTemperature(float value) {
		new MCFloatPreference(context, AVG_CLOUD_TEMPERATURE).setValue(value);
	}

	public float getAvgCloudTemperature() {
		return new MCFloatPreference(context, AVG_CLOUD_TEMPERATURE)
				.getValue(-1f);
	}

	public void setAvgCloudVoltage(float value) {
		new MCFloatPreference(context, AVG_CLOUD_VOLTAGE).setValue(value);
	}

	public float getAvgCloudVoltage() {
		return new MCFloatPreference(context, AVG_CLOUD_VOLTAGE).getValue(-1f);
	}

	public void setPrivacyAccept(boolean value) {
		new MCBooleanPreference(context, PRIVACY_ACCEPT).setValue(value);
	}

	public boolean isPrivacyAccept() {
		return new MCBooleanPreference(context, PRIVACY_ACCEPT).getValue(false);
	}

	public void setDevComment(String value) {
		new MCStringPreference(context, DEV_COMMENT).setValue(value);
	}

	public String getDevComment() {
		return new MCStringPreference(context, DEV_COMMENT).getValue("");
	}

	public void setDevUsageScheme(int value) {
		new MCIntegerPreference(context, DEV_USAGE_SCHEME).setValue(value);
	}

	public int getDevUsageScheme() {
		return new MCIntegerPreference(context, DEV_USAGE_SCHEME).getValue(0);
	}

	public long getDeviceId() {
		// 0 until an id is stored.
		return new MCLongPreference(context, DEVICE_ID).getValue(0L);
	}

	public void setDeviceId(long value) {
		new MCLongPreference(context, DEVICE_ID).setValue(value);
	}

	public void setWelcomMessageAccept(boolean value) {
		new MCBooleanPreference(context, WELCOME_MSG_ACCEPT).setValue(value);
	}

	public boolean isWelcomMessageAccept() {
		return new MCBooleanPreference(context, WELCOME_MSG_ACCEPT)
				.getValue(false);
	}

	public boolean isFirstRun() {
		// Stays true until setFirstRun(false) is called.
		return new MCBooleanPreference(context, FIRST_RUN).getValue(true);
	}

	public void setFirstRun(boolean b) {
		new MCBooleanPreference(context, FIRST_RUN).setValue(b);
	}

	public boolean isCelsiusTemperature() {
		// Celsius when the stored unit is "0" or unset; any other value means not Celsius.
		return "0".equals(new MCStringPreference(context, TEMPERATURE_UNIT)
				.getValue("0"));
	}

	public void setUploading(boolean value) {
		new MCBooleanPreference(context, UPLOADING).setValue(value);
	}

	public boolean isUploading() {
		return new MCBooleanPreference(context, UPLOADING).getValue(false);
	}

	public void setVersion8OrOlder(boolean value) {
		new MCBooleanPreference(context, VERSION_8_OLDER).setValue(value);
	}

	public boolean isVersion8OrOlder() {
		return new MCBooleanPreference(context, VERSION_8_OLDER).getValue(false);
	}

	/**
	 * The address that reports are posted to.
	 */
	public String getCloudUrl() {
		// Falls back to ServiceConst.API_URL when setCloudUrl has not stored an override.
		return new MCStringPreference(context, CLOUD_URL).getValue(ServiceConst.API_URL);
	}

	public void setCloudUrl(String value) {
		new MCStringPreference(context, CLOUD_URL).setValue(value);
	}

}
