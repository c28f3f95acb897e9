package com.belrolia.bstats.cloud;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud's averages for devices of one brand and model, under Device's key names.
 */
public class AvgDevice {
    public float mTimelife;
    public float mTemperature;
    public float mVoltage;

    public static AvgDevice fromJson(JSONObject json) throws JSONException {
        AvgDevice device = new AvgDevice();
        device.mTimelife = (float) json.getDouble("timelife");
        device.mTemperature = (float) json.getDouble("temperature");
        device.mVoltage = (float) json.getDouble("voltage");
        return device;
    }
}
