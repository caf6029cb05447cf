/*
 * Stand-in for com.dev.lib.basic, which no registry serves: facts about this device, read from
 * Build and the screen, and a device UUID made once and kept in SharedPreferences.
 */
package com.dev.lib.basic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;

import java.util.UUID;

public class DeviceInfo {

    private static final String PREFERENCES = "device_info";
    private static final String KEY_UUID = "uuid";
    private final Context mContext;

    public DeviceInfo(Context context) {
        mContext = context;
    }

    public synchronized String getUUID() {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String uuid = preferences.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_UUID, uuid).commit();
        }
        return uuid;
    }

    /** "tablet" on a large screen, else "phone". */
    public String getDeviceModel(Activity activity) {
        int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
    }

    public String getAppVersionName(String versionName, String versionCode) {
        return versionName + "(" + versionCode + ")";
    }

    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getCodeName() {
        return Build.MODEL;
    }

    public String getTradeMark() {
        return Build.BRAND;
    }
}
