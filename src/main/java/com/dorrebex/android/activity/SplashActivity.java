/*
 * Shows a launch screen that either downloads the full ATM dataset and opens MainActivity, or
 * skips straight to MainActivity, or ends with a no-internet error. The download runs only when no
 * ATMs are stored yet and a network is reported. onCreate resets several shared-preference flags,
 * sets isFirstRun from the stored ATM count and picks the path. During a download, a Timer thread
 * advances a percentage label. The loader's success callback and a background database task raise
 * responseReceived and dataInserted, which hold the counter at 87 and then 99 percent. On success,
 * only the timer's final step opens the main screen; load errors either show a dialog whose
 * dismissal finishes the activity or open the main screen after a delay.
 */
package com.dorrebex.android.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dorrebex.android.R;
import com.dorrebex.android.custom.TransparentDialog;
import com.dorrebex.android.database.DatabaseCallback;
import com.dorrebex.android.database.DatabaseManager;
import com.dorrebex.android.database.LocalDataStore;
import com.dorrebex.android.network.DataLoader;
import com.dorrebex.android.model.AtmData;
import com.dorrebex.android.model.Splash;
import com.dorrebex.android.prefs.AppPreferences;

import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

public class SplashActivity extends AppCompatActivity {

    private TextView progressText;
    private DataLoader dataLoader;
    private AppPreferences appPrefs;
    /**
     * Changed on the Timer thread and read again inside runnables posted to the main thread;
     * volatile makes each change visible across those threads.
     */
    private volatile int progress = 0;
    private boolean isFirstRun;
    /**
     * Set by the load-success callback and read by the timer thread; until it is true the counter
     * cannot pass 87.
     */
    private volatile boolean responseReceived = false;
    /**
     * Set at the very end of the background database task; only then can the timer reach 100 and
     * open the main screen.
     */
    private volatile boolean dataInserted = false;
    private boolean isPaused = false;
    private boolean isDestroyed = false;
    /**
     * Created only when a download starts, so onDestroy has to allow null.
     */
    private Timer progressTimer;

    private Context getContext() {
        return this;
    }

    /**
     * Appends the server-supplied image name to a density folder. Large tablets always get xxhdpi;
     * otherwise density decides, e.g. 1.0 or 1.5 gives hdpi, 2.0 gives xhdpi, 2.625 gives xxhdpi
     * and 3.5 gives xxxhdpi.
     */
    private String getSplashUrl(Splash splash) {
        String splashUrl;
        boolean largeTablet = getResources().getBoolean(R.bool.isLargeTablet);
        if (largeTablet) {
            splashUrl = "https://images.example/img/splash/xxhdpi/"
                    + splash.getImageUrl();
        } else {
            float scale = getResources().getDisplayMetrics().density;
            if (scale <= 1.5) {
                splashUrl = "https://images.example/img/splash/hdpi/"
                        + splash.getImageUrl();
            } else if (scale <= 2) {
                splashUrl = "https://images.example/img/splash/xhdpi/"
                        + splash.getImageUrl();
            } else if (scale <= 3) {
                splashUrl = "https://images.example/img/splash/xxhdpi/"
                        + splash.getImageUrl();
            } else {
                splashUrl = "https://images.example/img/splash/xxxhdpi/"
                        + splash.getImageUrl();
            }
        }
        return splashUrl;
    }

    /**
     * Dismissal by any means finishes the activity, so an error ends the launch instead of leaving
     * the user on the splash screen.
     */
    private void showErrorDialog(int errorText) {
        // A screen the user has left shows no dialog.
        if (isFinishing()) {
            return;
        }
        TransparentDialog.TransparentDialogBuilder
                builder = new TransparentDialog.TransparentDialogBuilder(getContext());
        builder.setMessage(errorText);
        builder.setPositiveButton(R.string.ok, null);
        TransparentDialog errorDialog = builder.create();
        errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SplashActivity.this.finish();
            }
        });
        errorDialog.show();
    }

    /**
     * These flags and launchDate go into the default shared preferences, the same store
     * AppPreferences reads, under keys of their own.
     */
    private void setPopupAppeared(final boolean newValue) {
        SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefsEditor = defPrefs.edit();
        prefsEditor.putBoolean("popupAppeared", newValue).apply();
    }

    private void setRunFlag(final boolean newValue) {
        SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefsEditor = defPrefs.edit();
        prefsEditor.putBoolean("isRun", newValue).apply();
    }

    /**
     * Treats any network the system reports as active as available.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Stored as DateTime's ISO-8601 text for the current moment.
     */
    private void saveLaunchDate() {
        SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = defPrefs.edit();
        editor.putString("launchDate", new DateTime().toString());
        editor.apply();
    }

    private void openMainActivity() {
        // A screen the user has left, or one that has already opened it, opens no main screen.
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Ticks every 333 ms, starting at once, on a background thread and posts each UI change to the
     * main looper. From 0 the label reaches 87 after 87 ticks, about 29 s. Once the response
     * arrives it climbs to 99 in 12 more ticks, about 4 s, then waits for dataInserted. The timer
     * can tick again before the posted cancel runs, so this final step may be posted more than
     * once.
     */
    private void startProgressTimer() {
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Hold at 87% until the response arrives, then at 99% until the data is stored
                if (progress < 87 || (responseReceived && progress < 99)) {
                    progress++;

                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressText.setText(progress + "%");
                        }
                    });
                } else {
                    if (dataInserted) {
                        // At 100 both hold conditions are false, so every later tick lands back in
                        // this branch.
                        progress = 100;
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                progressTimer.cancel();
                                progressText.setText(progress + "%");
                                openMainActivity();
                            }
                        });
                    }
                }
            }
        }, 0, 333);
    }

    private void loadSplashData() {
        Log.d("Volley", "Download start");
        // Started before the request so the label moves while the download is pending.
        startProgressTimer();
        dataLoader.load(new DataLoader.OnLoadStart() {
            @Override
            public void onLoadStart() {

            }
        }, new DataLoader.OnLoadSuccess() {
            @Override
            public void onLoadSuccess(final AtmData data) {
                final Splash splash = data.getGeneral().getSplash();
                // Only a splash with a non-empty image name is stored. Otherwise both splash keys
                // are cleared to the empty string, the same value AppPreferences returns when they
                // were never set.
                if (splash != null && !splash.getImageUrl().isEmpty()) {
                    appPrefs.setSplashImageUrl(getSplashUrl(splash));
                    appPrefs.setSplashUrl(splash.getUrl());

                    // The image view and Glide are driven from the main looper, and a finishing
                    // activity gets no image load.
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                ImageView splashImage = (ImageView) findViewById(R.id.image_splash);
                                Glide.with(SplashActivity.this).load(appPrefs.getSplashImageUrl()).diskCacheStrategy(DiskCacheStrategy.ALL).into(splashImage);
                            }
                        }
                    });
                } else {
                    appPrefs.setSplashImageUrl("");
                    appPrefs.setSplashUrl("");
                }
                if (data.getGeneral().isKmUnits()) {
                    appPrefs.setShowKm(true);
                } else {
                    appPrefs.setShowKm(false);
                }

                // Raised before the database work so the counter can climb toward 99 while the
                // tables are rewritten.
                responseReceived = true;
                // All five tables are emptied before any new rows are written, so old and
                // downloaded rows are never combined.
                DatabaseManager.getInstance(getContext()).executeInBackground(new DatabaseCallback() {
                    @Override
                    public void onDatabaseReady(final SQLiteDatabase writableDb, final SQLiteDatabase readableDb) {
                        LocalDataStore dataStore = new LocalDataStore(writableDb, readableDb);
                        dataStore.deleteManufacturers();
                        dataStore.deleteAtms();
                        dataStore.deleteOtherLocations();
                        dataStore.deleteTellers();
                        dataStore.deleteOperators();
                        dataStore.insertManufacturers(data.getManufacturers());
                        dataStore.insertOperators(data.getOperators());
                        dataStore.insertAtms(data.getAtms());
                        dataStore.insertOtherLocations(data.getOther());
                        dataStore.insertTellers(data.getTellers());
                        // The launch and update dates are written only after the inserts, so they
                        // mark the last complete refresh.
                        saveLaunchDate();
                        appPrefs.setLastUpdateDate(new DateTime());
                        if (data.getGeneral().isShowOnStart()) {
                            appPrefs.setFirstLaunch(false);
                        }

                        Log.d("Volley", "Data inserted");
                        // Set last, so the timer opens the main screen only after every write
                        // above has run.
                        dataInserted = true;
                    }
                });
            }
        }, new DataLoader.OnLoadError() {
            @Override
            public void onLoadError(String error) {
                // The counter freezes at its current value. With an empty store the error dialog
                // ends the activity; otherwise the app goes on to the main screen after 500 ms
                // with the data it already has.
                progressTimer.cancel();
                if (isFirstRun) {
                    showErrorDialog(R.string.data_error);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            openMainActivity();
                        }
                    }, 500);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The same large-tablet resource also selects the xxhdpi folder in getSplashUrl.
        boolean largeTablet = getResources().getBoolean(R.bool.isLargeTablet);
        if (largeTablet) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Every launch starts with these session flags reset to fixed values and marks the app as
        // being on its first run.
        setPopupAppeared(false);
        setRunFlag(false);

        appPrefs = new AppPreferences(this);

        appPrefs.setAppIsUpdating(false);
        appPrefs.setMapIsUpdating(false);
        appPrefs.setListIsUpdating(false);
        appPrefs.setFirstRun(true);
        appPrefs.setMarkersAdded(false);
        appPrefs.setResumeFromBackground(false);

        dataLoader = new DataLoader(this);

        progressText = (TextView) findViewById(R.id.text_progress);

        // isFirstRun is true when the local store holds no ATMs; the branch below reads it to
        // choose between downloading and leaving the splash screen.
        DatabaseManager.getInstance(this).execute(new DatabaseCallback() {
            @Override
            public void onDatabaseReady(SQLiteDatabase writableDb, SQLiteDatabase readableDb) {
                LocalDataStore dataStore = new LocalDataStore(writableDb, readableDb);
                isFirstRun = dataStore.countAtms() == 0;
            }
        });

        // A download happens only with an empty store and a reported network; with stored ATMs no
        // refresh runs here and the main screen opens after one second.
        if (isNetworkAvailable() && isFirstRun) {
            loadSplashData();
        } else {
            if (isFirstRun) {
                progressText.setVisibility(View.GONE);
                showErrorDialog(R.string.no_internet);
            } else {
                progressText.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        openMainActivity();
                    }
                }, 1000);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the timer thread would keep ticking and posting to a destroyed activity.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
    }
}
