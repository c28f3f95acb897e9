/*
 * Holds one device's identity and averaged battery metrics for an upload, serializes them to JSON,
 * and can blend in another device's readings through merge.
 */
package com.belrolia.bstats.cloud;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class Device {
    private static final String REPORTER = "reporter";
    private static final String COMMENT = "comment";
    private static final String MODEL = "model";
    private static final String BRAND = "brand";
    private static final String TEMPERATURE = "temperature";
    private static final String VOLTAGE = "voltage";
    private static final String TIMELIFE = "timelife";
    private static final String APPCOUNT = "appcount";
    private static final String USAGE_SCHEME = "usage_scheme";
    private static final String ANDROID_VERSION = "android_ver";
    private static final String ID = "id";

    public String mReporter;
    public String mComment;
    public String mModel;
    public String mBrand;
    public String mPicture;
    public float mVoltage;
    public float mTemperature;
    public float mTimelife;
    public int mAppCount;
    public int mStatState;
    public long mStatDuration;
    public long mId;
    public int mUsageScheme;

    /**
     * Brand and model come from Build at construction; every other field keeps its default until a
     * caller sets it.
     */
    public Device() {
        mModel = Build.MODEL;
        mBrand = Build.BRAND;
    }

    /**
     * mPicture, mStatState and mStatDuration are not serialized, and android_ver is the running
     * SDK level rather than a field.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(MODEL, mModel);
        json.put(BRAND, mBrand);
        json.put(VOLTAGE, mVoltage);
        json.put(TEMPERATURE, mTemperature);
        json.put(TIMELIFE, mTimelife);
        json.put(APPCOUNT, mAppCount);
        json.put(REPORTER, mReporter);
        json.put(COMMENT, mComment);
        json.put(USAGE_SCHEME, mUsageScheme);
        json.put(ANDROID_VERSION, Build.VERSION.SDK_INT);
        json.put(ID, mId);
        return json;
    }

    @Override
    public String toString() {
        return "Device [mReporter=" + mReporter + ", mComment=" + mComment + ", mModel="
                + mModel + ", mBrand=" + mBrand + ", mPicture=" + mPicture + ", mVoltage="
                + mVoltage + ", mTemperature=" + mTemperature + ", mTimelife=" + mTimelife
                + ", mAppCount=" + mAppCount + ", mStatState=" + mStatState
                + ", mStatDuration=" + mStatDuration + ", mId=" + mId + "]";
    }

    /**
     * Moves voltage, temperature and lifetime toward sysDev by rate: with rate 0.25, values 4.0
     * and 3.6 give 4.0*0.75 + 3.6*0.25 = 3.9. Rate 0 keeps this device's values and rate 1 copies
     * sysDev's; other fields are untouched.
     */
    public void merge(Device sysDev, float rate) {
        mVoltage = mVoltage * (1 - rate) + sysDev.mVoltage * rate;
        mTemperature = mTemperature * (1 - rate) + sysDev.mTemperature * rate;
        mTimelife = mTimelife * (1 - rate) + sysDev.mTimelife * rate;
    }
}
