/*
 * Holds one app's usage figures as floats. They are either summed across analysis runs through the
 * constructor and append, or copied from a single BatterySipperParcel by from. toJson writes them
 * under the shared key names and divides every usage figure by a run count, so a sum goes out as
 * one run's average. AvgApp reuses the same keys and fields to read the server's averages back.
 */
package com.belrolia.bstats.cloud;

import com.belrolia.bstats.model.BatterySipperParcel;
import com.belrolia.bstats.model.UsageStat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One app's usage: summed over the analysis runs when it comes from the usage table, or one
 * shared report when it comes from the detail screen. The key names must match what the server
 * reads and AvgApp reads back.
 */
public class App {
    /**
     * Key names shared by toJson and AvgApp.fromJson; package-private, so only the cloud package
     * uses them.
     */
    static final String UID = "uid";
    static final String PACKAGE = "pkg";
    static final String NAME = "name";
    static final String VERSION = "version";
    static final String DEVICE_ID = "device_id";
    static final String REPORTER = "reporter";
    static final String COMMENT = "comment";
    static final String USAGE_SCHEME = "usage_scheme";
    static final String USAGE_BATTERY = "usage_battery";
    static final String USAGE_CPU = "usage_cpu";
    static final String USAGE_CPU_FOREGROUND = "usage_cpu_foreground";
    static final String USAGE_DATA_RECEIVED = "usage_data_received";
    static final String USAGE_DATA_SENT = "usage_data_sent";
    static final String USAGE_GPS = "usage_gps";
    static final String USAGE_SENSOR = "usage_sensor";
    static final String USAGE_WAKE_LOCK = "usage_wake_lock";
    static final String USAGE_FULL_WAKE_LOCK = "usage_full_wake_lock";
    static final String USAGE_WINDOW_WAKE_LOCK = "usage_window_wake_lock";
    static final String USAGE_WIFI_RUNNING = "usage_wifi_running";

    public int mUid;
    public int mFlags;
    public boolean mWhitelist;
    public String mName;
    public String mPackage;
    /**
     * mVersionName and mDeviceId are written by toJson but set nowhere in this class, so they go
     * out as absent and 0 unless a caller fills them.
     */
    public String mVersionName;
    public long mDeviceId;
    public String mReporter;
    public String mComment;
    public int mUsageScheme;

    /** Share of the total battery use, in percent. */
    public float mUsageBattery;
    /**
     * The remaining sums keep the units of the matching UsageStat fields (ms for times, bytes for
     * data), held as float.
     */
    public float mUsageCpu;
    public float mUsageCpuForeground;
    public float mUsageDataReceived;
    public float mUsageDataSent;
    public float mUsageGps;
    public float mUsageSensor;
    public float mUsageWakelock;
    public float mUsageFullWakelock;
    public float mUsageWindowWakelock;
    public float mUsageWifiRunning;

    public App() {
    }

    /**
     * Starts the sums with the first run; the package is left for the caller to set.
     */
    public App(int uid, float percent, UsageStat stat) {
        mUid = uid;
        mName = stat.name;
        append(percent, stat);
    }

    /**
     * Adds another run's share and figures to the sums.
     */
    public void append(float percent, UsageStat stat) {
        // Each call adds one run. After CPU runs of 1000, 2000 and 6000 ms, mUsageCpu holds 9000,
        // which toJson(3) sends as 3000.
        mUsageBattery += percent;
        mUsageCpu += stat.cpuTime;
        mUsageCpuForeground += stat.cpuFgTime;
        mUsageDataReceived += stat.tcpBytesReceived;
        mUsageDataSent += stat.tcpBytesSent;
        mUsageGps += stat.gpsTime;
        mUsageSensor += stat.sensorTime;
        mUsageWakelock += stat.wakeLockTime;
        mUsageFullWakelock += stat.wakeLockFullTime;
        mUsageWindowWakelock += stat.wakeLockWindowTime;
        mUsageWifiRunning += stat.wifiRunningTime;
    }

    /**
     * Copies a single report as it is, so toJson with a count of 1 sends its figures unchanged.
     */
    public static App from(BatterySipperParcel sipper) {
        App app = new App();
        app.mUid = sipper.uid;
        app.mName = sipper.name;
        app.mPackage = sipper.defaultPackageName;
        app.mComment = sipper.comment;
        app.mReporter = sipper.reporter;
        app.mUsageScheme = sipper.usageScheme;
        // Narrowed from double to float, as the long figures below are.
        app.mUsageBattery = (float) sipper.usageBattery;
        app.mUsageCpu = sipper.cpuTime;
        app.mUsageCpuForeground = sipper.cpuFgTime;
        app.mUsageDataReceived = sipper.tcpBytesReceived;
        app.mUsageDataSent = sipper.tcpBytesSent;
        app.mUsageGps = sipper.gpsTime;
        app.mUsageSensor = sipper.sensorTime;
        app.mUsageWakelock = sipper.wakeLockTime;
        app.mUsageFullWakelock = sipper.wakeLockFullTime;
        app.mUsageWindowWakelock = sipper.wakeLockWindowTime;
        app.mUsageWifiRunning = sipper.wifiRunningTime;
        return app;
    }

    /**
     * The usage figures are divided by count, so sums over several runs go out as the average of
     * one run.
     */
    public JSONObject toJson(int count) throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so a null package, name, version,
        // reporter or comment is left out of the JSON.
        json.put(UID, mUid);
        json.put(PACKAGE, mPackage);
        json.put(NAME, mName);
        json.put(VERSION, mVersionName);
        json.put(DEVICE_ID, mDeviceId);
        json.put(REPORTER, mReporter);
        json.put(COMMENT, mComment);
        json.put(USAGE_SCHEME, mUsageScheme);
        // This is float division, so a count of 0 gives infinity or NaN, which JSONObject.put
        // rejects with a JSONException.
        json.put(USAGE_BATTERY, mUsageBattery / count);
        json.put(USAGE_CPU, mUsageCpu / count);
        json.put(USAGE_CPU_FOREGROUND, mUsageCpuForeground / count);
        json.put(USAGE_DATA_RECEIVED, mUsageDataReceived / count);
        json.put(USAGE_DATA_SENT, mUsageDataSent / count);
        json.put(USAGE_GPS, mUsageGps / count);
        json.put(USAGE_SENSOR, mUsageSensor / count);
        json.put(USAGE_WAKE_LOCK, mUsageWakelock / count);
        json.put(USAGE_FULL_WAKE_LOCK, mUsageFullWakelock / count);
        json.put(USAGE_WINDOW_WAKE_LOCK, mUsageWindowWakelock / count);
        json.put(USAGE_WIFI_RUNNING, mUsageWifiRunning / count);
        return json;
    }
}
