/*
 * Builds the titleless rating dialog from the dialog_rate layout and sizes its window to the
 * device class. Its only persistent state is the "launchDate" entry in the default shared
 * preferences, which the dismiss listener maintains.
 */
package com.dorrebex.android.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.dorrebex.android.R;

import org.joda.time.DateTime;

public class RateDialog extends Dialog {
    public RateDialog(Context context) {
        super(context);
    }

    public static class RateDialogBuilder {
        /**
         * Used for inflation, resource lookups and, inside the dismiss listener, to open the
         * default preferences.
         */
        private Context context;

        public RateDialogBuilder(Context context) {
            this.context = context;
        }

        public RateDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_rate, null);
            // The builder keeps no reference to the dialog, so each create call returns a new,
            // independent dialog.
            final RateDialog dialog = new RateDialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout);
            // Any dismissal stores the current time as "launchDate", whatever the way it is
            // closed, unless rate now or never has just stored never: this listener runs after
            // them. apply writes it asynchronously.
            dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // A missing key reads as "", which is not "never", so the very first dismissal
                    // writes a date as well.
                    if (preferences.getString("launchDate", "").equals("never")) {
                        return;
                    }
                    SharedPreferences.Editor editor = preferences.edit();
                    // DateTime.toString gives the current instant in ISO 8601 form with the
                    // default time zone offset, so any reader must parse that format back.
                    editor.putString("launchDate", new DateTime().toString());
                    editor.apply();
                }
            });
            boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
            boolean isLargeTablet = context.getResources().getBoolean(R.bool.isLargeTablet);
            // Large tablets get the fixed dialog_width; other tablets lose 15% and phones 10% of
            // the shorter side, so a 1200x1920 tablet gets 1200 - 12*15 = 1020 pixels.
            if (isLargeTablet) {
                int width = context.getResources().getInteger(R.integer.dialog_width);
                dialog.getWindow().getAttributes().width = width;
            } else {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                int displayWidth = metrics.widthPixels;
                int displayHeight = metrics.heightPixels;

                if (isTablet) {
                    int dialogWindowWidth;
                    if (displayWidth < displayHeight) {
                        dialogWindowWidth = displayWidth - (displayWidth / 100) * 15;
                    } else {
                        dialogWindowWidth = displayHeight - (displayHeight / 100) * 15;
                    }
                    dialog.getWindow().getAttributes().width = dialogWindowWidth;
                } else {
                    int dialogWindowWidth;
                    if (displayWidth < displayHeight) {
                        dialogWindowWidth = displayWidth - (displayWidth / 100) * 10;
                    } else {
                        dialogWindowWidth = displayHeight - (displayHeight / 100) * 10;
                    }
                    dialog.getWindow().getAttributes().width = dialogWindowWidth;
                }
            }
            return dialog;
        }
    }
}
