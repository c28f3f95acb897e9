/*
 * Stand-in for the com.anttek.common preference library, which no registry serves: a float kept
 * under one key of the app's default SharedPreferences.
 */
package com.anttek.common.pref;

import android.content.Context;

public class MCFloatPreference extends MCPreference {

    public MCFloatPreference(Context context, String key) {
        super(context, key);
    }

    public float getValue(float defValue) {
        return mPrefs.getFloat(mKey, defValue);
    }

    public void setValue(float value) {
        mPrefs.edit().putFloat(mKey, value).commit();
    }
}
