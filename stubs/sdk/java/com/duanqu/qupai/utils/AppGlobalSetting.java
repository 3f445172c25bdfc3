// Stand-in for the Qupai SDK's stored settings (small working replacement, not the SDK): values kept
// in the shared preferences file "qupai_global_setting" (e.g. qupai.minisdk.auth.error.code / .message,
// qupai.minisdk.client.info).
package com.duanqu.qupai.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppGlobalSetting {
    private static final String PREFS_NAME = "qupai_global_setting";

    private final SharedPreferences mPrefs;

    public AppGlobalSetting(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void saveGlobalConfigItem(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public void saveGlobalConfigItem(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    public void saveGlobalConfigItem(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public int getIntGlobalItem(String key, int defaultValue) {
        return mPrefs.getInt(key, defaultValue);
    }

    public String getStringGlobalItem(String key, String defaultValue) {
        return mPrefs.getString(key, defaultValue);
    }

    public boolean getBooleanGlobalItem(String key, boolean defaultValue) {
        return mPrefs.getBoolean(key, defaultValue);
    }
}
