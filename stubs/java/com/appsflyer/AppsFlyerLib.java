// Stands in for the AppsFlyer attribution SDK, which calls its vendor's hosts: attribution stays
// on the device. Every install is reported as organic; the UID is kept per install.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private static final String PREFS = "appsflyer_data";

    private String devKey;
    private AppsFlyerConversionListener listener;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.listener = listener;
        return this;
    }

    /** Reports the install to the listener; is_first_launch holds only on this install's first start. Needs init first. */
    public void start(Context context) {
        if (devKey == null) return;
        SharedPreferences prefs = prefs(context);
        boolean firstLaunch = !prefs.getBoolean("launched", false);
        if (firstLaunch) {
            prefs.edit().putBoolean("launched", true).apply();
        }
        if (listener != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("af_status", "Organic");
            data.put("is_first_launch", firstLaunch);
            listener.onConversionDataSuccess(data);
        }
    }

    public void logEvent(Context context, String name, Map<String, Object> values) {
        Log.i("AppsFlyer", "event " + name + (values == null ? "" : " " + values));
    }

    /** A random id created on first use and kept for this install. */
    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = prefs(context);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong() % 10_000_000_000_000_000L);
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
