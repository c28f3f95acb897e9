/*
 * Stand-in for the com.anttek.common preference library, which no registry serves: a boolean kept
 * under one key of the app's default SharedPreferences.
 */
package com.anttek.common.pref;

import android.content.Context;

public class MCBooleanPreference extends MCPreference {

    public MCBooleanPreference(Context context, String key) {
        super(context, key);
    }

    public MCBooleanPreference(Context context, int keyResId) {
        super(context, context.getString(keyResId));
    }

    public boolean getValue(boolean defValue) {
        return mPrefs.getBoolean(mKey, defValue);
    }

    public void setValue(boolean value) {
        mPrefs.edit().putBoolean(mKey, value).commit();
    }
}
