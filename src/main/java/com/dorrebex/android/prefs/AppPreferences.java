/*
 * Wraps the app's default SharedPreferences in typed getters and setters, one string key per
 * setting. Each setter commits with apply(), which updates the in-memory value at once and writes
 * to disk in the background. Each getter returns a fixed fallback for a key never written, and the
 * date is kept as Joda DateTime ISO-8601 text. SplashActivity writes to the same store directly
 * under other keys, so key names must stay distinct; they are case-sensitive.
 */
package com.dorrebex.android.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.joda.time.DateTime;

public class AppPreferences {

    private SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setLastUpdateDate(DateTime date) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LastUpdateDate", date.toString()).apply();
    }

    /**
     * An absent or empty value gives null rather than a date; any other text is parsed by
     * DateTime's constructor, which throws on text that is not a valid date.
     */
    public DateTime getLastUpdateDate() {
        String storedDate = prefs.getString("LastUpdateDate", "");
        if (storedDate.isEmpty())
            return null;
        else
            return new DateTime(storedDate);
    }

    public void setShowTypeBuy(int typeBuy) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ShowTypeBuy", typeBuy).apply();
    }

    public int getShowTypeBuy() {
        // Returns 55 until setShowTypeBuy has stored a value; getVisibleFragment below works the
        // same way with 222.
        return prefs.getInt("ShowTypeBuy", 55);
    }

    public void setFirstLaunch(boolean firstLaunch) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IsFirstLaunch", firstLaunch).apply();
    }

    public boolean isFirstLaunch() {
        // Unlike isFirstRun, this defaults to true, so it stays true until setFirstLaunch(false).
        // SplashActivity calls that only when the downloaded data has isShowOnStart set.
        return prefs.getBoolean("IsFirstLaunch", true);
    }

    public void setFirstRun(boolean firstRun) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IsFirstRun", firstRun).apply();
    }

    public boolean isFirstRun() {
        // Defaults to false, but SplashActivity sets it to true on every launch.
        return prefs.getBoolean("IsFirstRun", false);
    }

    public void setResumeFromBackground(boolean resumeFromBackground) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IsResumeFromBackground", resumeFromBackground).apply();
    }

    public boolean isResumeFromBackground() {
        return prefs.getBoolean("IsResumeFromBackground", false);
    }

    public void setVisibleFragment(int visible) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("VisibleFragment", visible).apply();
    }

    public int getVisibleFragment() {
        return prefs.getInt("VisibleFragment", 222);
    }

    public void setShowKm(boolean showKm) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ShowKM", showKm).apply();
    }

    public boolean getShowKm() {
        // Distances default to kilometres. Of the three checkboxes below, only the ATM one
        // defaults to checked.
        return prefs.getBoolean("ShowKM", true);
    }

    public void setCheckboxAtm(boolean checkbox) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("CheckboxATM", checkbox).apply();
    }

    public boolean getCheckboxAtm() {
        return prefs.getBoolean("CheckboxATM", true);
    }

    public void setCheckboxTellers(boolean checkbox) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("CheckboxTellers", checkbox).apply();
    }

    public boolean getCheckboxTellers() {
        return prefs.getBoolean("CheckboxTellers", false);
    }

    public void setCheckboxOther(boolean checkbox) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("CheckboxOther", checkbox).apply();
    }

    public boolean getCheckboxOther() {
        return prefs.getBoolean("CheckboxOther", false);
    }

    public void setAppIsUpdating(boolean isUpdating) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("AppIsUpdating", isUpdating).apply();
    }

    public boolean getAppIsUpdating() {
        return prefs.getBoolean("AppIsUpdating", false);
    }

    public void setMapIsUpdating(boolean isUpdating) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("MapIsUpdating", isUpdating).apply();
    }

    public boolean getMapIsUpdating() {
        return prefs.getBoolean("MapIsUpdating", false);
    }

    public void setListIsUpdating(boolean isUpdating) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ListIsUpdating", isUpdating).apply();
    }

    public boolean getListIsUpdating() {
        return prefs.getBoolean("ListIsUpdating", false);
    }

    public void setSplashImageUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SplashImageURL", url).apply();
    }

    public String getSplashImageUrl() {
        // Empty means no splash image; SplashActivity also stores empty strings here to clear both
        // splash keys.
        return prefs.getString("SplashImageURL", "");
    }

    public void setSplashUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SplashURL", url).apply();
    }

    public String getSplashUrl() {
        return prefs.getString("SplashURL", "");
    }

    public void setMarkersAdded(boolean isAdded) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("AreMarkersAdded", isAdded).apply();
    }
}
