/*
 * Stand-in for the push library's manager (tw.com.velrotro.android.pushq), which no registry
 * serves: keeps the notification switch and the machine number in SharedPreferences.
 */
package tw.com.velrotro.android.pushq.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushqManager {

    private static final String PREFERENCES = "pushq";
    private static final String KEY_NOTIFY_ENABLE = "notify_enable";
    private static final String KEY_MACHINE_NO = "machine_no";
    private static final PushqManager INSTANCE = new PushqManager();

    public static PushqManager getInstance() {
        return INSTANCE;
    }

    public boolean isNotifyEnable(Context context) {
        return preferences(context).getBoolean(KEY_NOTIFY_ENABLE, true);
    }

    public void setNotifyEnable(Context context, boolean enable) {
        preferences(context).edit().putBoolean(KEY_NOTIFY_ENABLE, enable).commit();
    }

    /** A machine number made on the first call and kept from then on. */
    public static synchronized String getMachineNo(Context context) {
        SharedPreferences preferences = preferences(context);
        String machineNo = preferences.getString(KEY_MACHINE_NO, null);
        if (machineNo == null) {
            machineNo = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY_MACHINE_NO, machineNo).commit();
        }
        return machineNo;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
