/*
 * Stand-in for the com.anttek.common preference library, which no registry serves: each
 * preference is one value under one key of the app's default SharedPreferences, so a settings
 * screen reads and writes the same values.
 */
package com.anttek.common.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

abstract class MCPreference {

    protected final SharedPreferences mPrefs;
    protected final String mKey;

    MCPreference(Context context, String key) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mKey = key;
    }

    public void clearValue() {
        mPrefs.edit().remove(mKey).commit();
    }
}
