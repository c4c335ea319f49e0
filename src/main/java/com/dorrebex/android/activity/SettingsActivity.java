/*
 * Shows the distance-unit check box filled from the stored choice, and writes each toggle straight
 * back to AppPreferences, so nothing waits until the screen is left.
 */
package com.dorrebex.android.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dorrebex.android.R;
import com.dorrebex.android.prefs.AppPreferences;

/**
 * The distance unit: checked shows kilometres, unchecked miles. The list reads it on every row.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Final so that the anonymous listener below can write through this same preferences
        // object.
        final AppPreferences preferences = new AppPreferences(this);

        CheckBox kmCheckBox = (CheckBox) findViewById(R.id.checkbox_km);
        kmCheckBox.setChecked(preferences.getShowKm());
        kmCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.setShowKm(isChecked);
            }
        });
    }
}
