/*
 * Stand-in for the com.anttek.common preference library, which no registry serves: a String kept
 * under one key of the app's default SharedPreferences.
 */
package com.anttek.common.pref;

import android.content.Context;

public class MCStringPreference extends MCPreference {

    public MCStringPreference(Context context, String key) {
        super(context, key);
    }

    public String getValue(String defValue) {
        return mPrefs.getString(mKey, defValue);
    }

    public void setValue(String value) {
        mPrefs.edit().putString(mKey, value).commit();
    }
}
