/*
 * Stand-in for the com.anttek.common preference library, which no registry serves: an int kept
 * under one key of the app's default SharedPreferences.
 */
package com.anttek.common.pref;

import android.content.Context;

public class MCIntegerPreference extends MCPreference {

    public MCIntegerPreference(Context context, String key) {
        super(context, key);
    }

    public int getValue(int defValue) {
        return mPrefs.getInt(mKey, defValue);
    }

    public void setValue(int value) {
        mPrefs.edit().putInt(mKey, value).commit();
    }
}
