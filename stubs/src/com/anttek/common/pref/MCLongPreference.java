/*
 * Stand-in for the com.anttek.common preference library, which no registry serves: a long kept
 * under one key of the app's default SharedPreferences.
 */
package com.anttek.common.pref;

import android.content.Context;

public class MCLongPreference extends MCPreference {

    public MCLongPreference(Context context, String key) {
        super(context, key);
    }

    public long getValue(long defValue) {
        return mPrefs.getLong(mKey, defValue);
    }

    public void setValue(long value) {
        mPrefs.edit().putLong(mKey, value).commit();
    }
}
