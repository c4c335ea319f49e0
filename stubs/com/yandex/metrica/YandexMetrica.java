/*
 * Stand-in for the Yandex Metrica 2.x analytics service (stubs/): the served 3.x releases lack
 * these calls, so each one is only logged.
 */
package com.yandex.metrica;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

public final class YandexMetrica {

    private static final String TAG = "YandexMetrica";

    public static void activate(Context context, String apiKey) {
        Log.d(TAG, "activate");
    }

    public static void enableActivityAutoTracking(Application application) {
        Log.d(TAG, "enableActivityAutoTracking");
    }

    public static void reportEvent(String event) {
        Log.d(TAG, "reportEvent: " + event);
    }

    public static void onPauseActivity(Activity activity) {
        Log.d(TAG, "onPauseActivity: " + activity.getLocalClassName());
    }

    public static void onResumeActivity(Activity activity) {
        Log.d(TAG, "onResumeActivity: " + activity.getLocalClassName());
    }
}
