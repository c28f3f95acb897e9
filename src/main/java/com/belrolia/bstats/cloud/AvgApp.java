package com.belrolia.bstats.cloud;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud's average usage of one package, as the server answers it and CloudUsageTbl keeps it.
 */
public class AvgApp extends App {

    /**
     * A missing package or figure throws, so the caller can skip that entry.
     */
    public static AvgApp fromJson(JSONObject json) throws JSONException {
        AvgApp app = new AvgApp();
        app.mPackage = json.getString(PACKAGE);
        app.mName = json.optString(NAME);
        app.mUsageBattery = (float) json.getDouble(USAGE_BATTERY);
        app.mUsageCpu = (float) json.getDouble(USAGE_CPU);
        app.mUsageCpuForeground = (float) json.getDouble(USAGE_CPU_FOREGROUND);
        app.mUsageDataReceived = (float) json.getDouble(USAGE_DATA_RECEIVED);
        app.mUsageDataSent = (float) json.getDouble(USAGE_DATA_SENT);
        app.mUsageGps = (float) json.getDouble(USAGE_GPS);
        app.mUsageSensor = (float) json.getDouble(USAGE_SENSOR);
        app.mUsageWakelock = (float) json.getDouble(USAGE_WAKE_LOCK);
        app.mUsageFullWakelock = (float) json.getDouble(USAGE_FULL_WAKE_LOCK);
        app.mUsageWindowWakelock = (float) json.getDouble(USAGE_WINDOW_WAKE_LOCK);
        app.mUsageWifiRunning = (float) json.getDouble(USAGE_WIFI_RUNNING);
        return app;
    }

    @Override
    public String toString() {
        return "AvgApp [mPackage=" + mPackage + ", mName=" + mName + ", mUsageBattery="
                + mUsageBattery + "]";
    }
}
