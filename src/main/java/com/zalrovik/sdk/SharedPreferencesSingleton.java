/*
 * Wraps one private SharedPreferences file behind a process-wide instance. getInstance must be
 * called with a Context before any read or write, and each call rebinds the wrapped preferences
 * through that context's application context.
 */
package com.zalrovik.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 的键值存储。
 */
public class SharedPreferencesSingleton {
    private static final String PREFS_NAME = "zalrovik_sdk";
    private static SharedPreferencesSingleton instance;
    private SharedPreferences sharedPreferences;

    private SharedPreferencesSingleton() {
    }

    public static synchronized SharedPreferencesSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPreferencesSingleton();
        }
        // 系统会缓存同名的 SharedPreferences，这里每次取当前应用的那一份
        instance.sharedPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return instance;
    }

    public void saveString(String key, String value) {
        // apply writes to disk in the background, and the new value is visible to getString at
        // once.
        sharedPreferences.edit().putString(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return sharedPreferences.getString(key, defValue);
    }

    public void saveBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sharedPreferences.getBoolean(key, defValue);
    }
}
