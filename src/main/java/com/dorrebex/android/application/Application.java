/*
 * Starts YandexMetrica with the key from the yandex_api string resource and enables automatic
 * activity tracking; any exception is printed and logged so startup continues.
 */
package com.dorrebex.android.application;

import android.util.Log;

import com.dorrebex.android.R;
import com.yandex.metrica.YandexMetrica;

public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            YandexMetrica.activate(getApplicationContext(), getResources().getString(R.string.yandex_api));
            YandexMetrica.enableActivityAutoTracking(this);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Application", "YandexMetrica exception");
        }
    }
}
