/*
 * Runs the main screen: a three-page pager whose fragments act as list, map and about controllers,
 * filter checkboxes with a buy switch, and a loading overlay. Startup goes from onCreate to an
 * optional splash popup, then a location permission request, then an optional weekly data-update
 * prompt, and finally a Play services connection whose location feeds both the list and map
 * controllers. A download replaces every local table while a Timer thread animates a percentage.
 * The overlay hides only after both the list and the map report that they are done. State is
 * shared through AppPreferences flags (app, map and list updating) and through fields written by
 * loader, database and timer callbacks.
 */
package com.dorrebex.android.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dorrebex.android.R;
import com.dorrebex.android.adapter.MainPagerAdapter;
import com.dorrebex.android.custom.ATMViewPager;
import com.dorrebex.android.custom.RateDialog;
import com.dorrebex.android.custom.ShareDialog;
import com.dorrebex.android.custom.TransparentDialog;
import com.dorrebex.android.database.DatabaseCallback;
import com.dorrebex.android.database.DatabaseManager;
import com.dorrebex.android.database.LocalDataStore;
import com.dorrebex.android.about.AboutFragment;
import com.dorrebex.android.about.MapFragment;
import com.dorrebex.android.about.NearMeFragment;
import com.dorrebex.android.model.Atm;
import com.dorrebex.android.model.AtmData;
import com.dorrebex.android.model.Manufacturer;
import com.dorrebex.android.model.OtherAtm;
import com.dorrebex.android.model.Splash;
import com.dorrebex.android.network.DataLoader;
import com.dorrebex.android.receiver.ConnectivityListener;
import com.dorrebex.android.receiver.ConnectivityReceiver;
import com.dorrebex.android.prefs.AppPreferences;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.makeramen.roundedimageview.RoundedImageView;
import com.yandex.metrica.YandexMetrica;

import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class MainActivity extends AppCompatActivity
        implements CompoundButton.OnCheckedChangeListener, MapFragment.MapCallback, NearMeFragment.LocationListener,
        ConnectivityListener, GoogleApiClient
        .ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * results that carry any other code are ignored there.
     */
    private static int permissionRequestCode = 111;
    /**
     * Percentage shown in progressText while a download runs. It advances one step per timer tick
     * from 0 up to 100 and is reset to 0 when the completion step hides the overlay.
     */
    private int downloadProgress = 0;

    /**
     * Set from the stored ATM row count by database callbacks; onCreate reads it to decide whether
     * to listen for connectivity broadcasts.
     */
    private boolean hasCachedData;
    /**
     * Set by the background database callback once all tables have been replaced; after reaching
     * 100 the progress timer waits on this before finishing.
     */
    private boolean downloadDataInserted = false;
    /**
     * Set by the loader's error callback; the next timer tick sees it, clears the updating state
     * and cancels the timer.
     */
    private boolean downloadFailed = false;
    /**
     * Set as soon as the loader returns data, before the database write; it lets the timer climb
     * past 87 toward 100.
     */
    private boolean downloadFetched = false;
    /**
     * updateAccepted keeps the update dialog's dismiss listener from connecting when Yes was
     * chosen; pendingRefresh makes the next onConnected update only the list; completionPending
     * marks that the timer's completion step still owes its refresh.
     */
    private boolean updateAccepted, pendingRefresh, completionPending;
    /**
     * qrShown and splashShown record which popup is attached to mainView, so onBackPressed removes
     * it instead of leaving the activity.
     */
    private boolean qrShown;
    private boolean splashShown;

    /**
     * Generation number passed with list and map requests; each filter or buy-switch change
     * cancels work tagged with the current value and then increments it, so results from older
     * requests can be told apart.
     */
    private int refreshCounter = 0;

    private CheckBox atmCheckBox, tellersCheckBox, otherCheckBox;
    private SwitchCompat buySwitch;

    private TextView loadingText;
    private TextView progressText;
    private AboutFragment aboutController;
    private MapFragment mapController;
    private NearMeFragment listController;

    /**
     * Created once by connectGoogleApi and only reconnected on later calls; startLocationUpdates
     * and stopLocationUpdates call isConnected on it, so they expect connectGoogleApi to have run
     * first.
     */
    private GoogleApiClient googleApiClient;
    private RateDialog rateDialog;
    private Timer progressTimer;
    private LinearLayout borderLayout;
    private LinearLayout filterLayout;
    private RelativeLayout mainView;
    private RelativeLayout progressBar;
    private ConnectivityReceiver connectivityReceiver;
    private ATMViewPager viewPager;
    private DataLoader remoteDataLoader;
    private AppPreferences preferences;

    private LocationRequest locationRequest;
    /**
     * Latest fix, taken from getLastLocation in onConnected or from onLocationChanged; it may be
     * null and is passed unchanged to the list and map controllers.
     */
    private Location lastLocation;

    /**
     * Main-thread handler holding the delayed refresh after a filter change; its pending messages
     * are cleared before a new one is posted.
     */
    private Handler refreshHandler;
    /**
     * Kept so that a new please-wait toast cancels the previous one instead of queueing behind it.
     */
    private Toast toast;
    private View splashPopup;
    private View qrPopup;

    public void onMapLoaded() {

    }

    /**
     * The list calls this when its nearest position is ready. The overlay is hidden only if the
     * map has also finished; onClustersReady does the mirror check, so whichever of the two
     * finishes last hides it.
     */
    @Override
    public void showNearestAtm(LatLng locationPosition) {
        preferences.setListIsUpdating(false);

        mapController.setSelectedPosition(locationPosition);

        if (!preferences.getMapIsUpdating()) {
            progressBar.setVisibility(View.GONE);
            preferences.setAppIsUpdating(false);

            onMapLoaded();
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        DatabaseManager.getInstance(this).execute(new DatabaseCallback() {
            @Override
            public void onDatabaseReady(SQLiteDatabase writableDatabase, SQLiteDatabase readableDatabase) {
                LocalDataStore localRepository = new LocalDataStore(writableDatabase, readableDatabase);

                hasCachedData = localRepository.countAtms() != 0;
            }
        });

        if (isConnected) {
            if (hasCachedData) {
                startDataDownload(false);
            }

            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

////////////////////////////////////////////////////////////
// View click handlers
////////////////////////////////////////////////////////////

    public void about(View view) {
        // Page 2 is the one onPageSelected treats as the about page, where the filters are hidden.
        viewPager.setCurrentItem(2);
    }

    public void allow(View view) {
        requestLocationPermission();
    }

////////////////////////////////////////////////////////////
// Other methods
////////////////////////////////////////////////////////////

    public void requestLocationPermission() {
        // The system dialog appears only when fine location is missing, and its answer arrives in
        // onRequestPermissionsResult, which continues with showUpdatePrompt on grant. When the
        // permission is already held, the update prompt runs at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    permissionRequestCode);

            // The permission dialog pauses and resumes this activity; clearing the flag makes that
            // next onResume only re-arm it instead of taking the return-from-background refresh
            // path.
            preferences.setResumeFromBackground(false);
        } else {
            showUpdatePrompt();
        }
    }

    /**
     * Downloads the full data set and replaces the local tables. The now argument goes to the
     * progress timer: true connects Play services once the data is in, false refreshes the list
     * and map with the current lastLocation.
     */
    public void startDataDownload(final boolean now) {
        if (isNetworkAvailable()) {
            // A visible overlay means a download or refresh is already under way, so the call does
            // nothing; two downloads at once would share the same flags and timer field.
            if (progressBar.getVisibility() == View.GONE) {
                Log.d("Volley", "Download start");
                // Reset before the timer starts so its first tick cannot see the outcome of an
                // earlier download.
                downloadProgress = 0;
                downloadDataInserted = false;
                downloadFailed = false;
                downloadFetched = false;
                progressText.setText(downloadProgress + "%");

                // showLoading(true) also sets appIsUpdating, so filter and buy-switch changes
                // bounce back with a please-wait toast until the timer clears it.
                showLoading(true);
                startProgressTimer(now);

                remoteDataLoader.load(new DataLoader.OnLoadStart() {
                    @Override
                    public void onLoadStart() {

                    }
                }, new DataLoader.OnLoadSuccess() {
                    @Override
                    public void onLoadSuccess(final AtmData data) {
                        Splash splashData = data.getGeneral().getSplash();

                        // A splash with an image name stores a density-specific image URL and its
                        // link for the next launch's popup, and preloads the image into the popup
                        // view. Otherwise both are cleared, which makes showSplash skip the popup.
                        if (splashData != null && !splashData.getImageUrl().isEmpty()) {
                            preferences.setSplashImageUrl(buildSplashUrl(splashData));
                            preferences.setSplashUrl(splashData.getUrl());

                            // The view lookup and Glide load are posted to the main looper so they
                            // run on the UI thread whatever thread delivers the loader callback.
                            new Handler(getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    ImageView splashImage = (ImageView) splashPopup.findViewById(R.id.image_splash);

                                    Glide
                                            .with(MainActivity.this)
                                            .load(preferences.getSplashImageUrl())
                                            .diskCacheStrategy(DiskCacheStrategy
                                                    .ALL)
                                            .into(splashImage);
                                }
                            });
                        } else {
                            preferences.setSplashImageUrl("");
                            preferences.setSplashUrl("");
                        }

                        // Set before the database write finishes, so the timer can move from 87 to
                        // 100 while the write is still running.
                        downloadFetched = true;

                        final Context context = getActivityContext();

                        // Runs the replacement through executeInBackground. All five tables are
                        // emptied first and then refilled from the response, so rows from the
                        // previous download are not kept alongside the new ones.
                        DatabaseManager.getInstance(context).executeInBackground(new DatabaseCallback() {
                            @Override
                            public void onDatabaseReady(SQLiteDatabase writableDatabase, SQLiteDatabase
                                    readableDatabase) {
                                LocalDataStore localRepository = new LocalDataStore(writableDatabase, readableDatabase);

                                localRepository.deleteManufacturers();
                                localRepository.deleteAtms();
                                localRepository.deleteOtherLocations();
                                localRepository.deleteTellers();
                                localRepository.deleteOperators();

                                localRepository.insertManufacturers(data.getManufacturers());
                                localRepository.insertOperators(data.getOperators());
                                localRepository.insertAtms(data.getAtms());
                                localRepository.insertOtherLocations(data.getOther());
                                localRepository.insertTellers(data.getTellers());

                                // Only after this flag is set does the timer's completion branch
                                // hide the overlay and trigger the refresh.
                                downloadDataInserted = true;
                                // Records the update time that showUpdatePrompt's seven-day check
                                // reads.
                                preferences.setLastUpdateDate(new DateTime());

                                Log.d("Volley", "Data inserted");
                            }
                        });
                    }
                }, new DataLoader.OnLoadError() {
                    @Override
                    public void onLoadError(String errorMessage) {
                        // The timer thread polls this flag every 333 ms and does the cleanup. Here
                        // only the updating state is cleared, and the toast says whether
                        // connectivity was lost (update_failed) or the data request failed
                        // (data_error).
                        downloadFailed = true;
                        preferences.setAppIsUpdating(false);

                        if (!isNetworkAvailable()) {
                            Toast.makeText(getActivityContext(), R.string.update_failed, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivityContext(), R.string.data_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } else {
            Toast.makeText(getActivityContext(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();

            // With no download to wait for, a startup that waits for the data connects at once.
            if (now) {
                connectGoogleApi();
            }
        }
    }

    /**
     * The first call builds a client for the location API with this activity as its connection and
     * failure listener. Later calls reconnect the same client, and both paths end in onConnected
     * when the connection succeeds.
     */
    public void connectGoogleApi() {
        if (googleApiClient != null) {
            googleApiClient.reconnect();
        } else {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

            googleApiClient.connect();
        }
    }

    public void createLocationRequest() {
        // Asks for updates every 10000 ms at balanced power accuracy. onLocationChanged stops
        // updates after the first non-null fix, so in practice this yields a single fix.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    public void details(View view) {
        // The tapped view carries its Atm in its tag; id and type travel as extras to
        // DetailsActivity.
        Atm atm = (Atm) view.getTag();
        Intent detailsActivityIntent = new Intent(this, DetailsActivity.class);

        detailsActivityIntent.putExtra("id", atm.getAtmId());
        detailsActivityIntent.putExtra("type", atm.getType());

        startActivity(detailsActivityIntent);
    }

    public void developer(View view) {
        Uri developerUri = Uri.parse(getResources().getString(R.string.developer_link));
        Intent developerIntent = new Intent(Intent.ACTION_VIEW, developerUri);

        startActivity(developerIntent);
    }

    public void directions(View view) {
        Atm atm = (Atm) view.getTag();
        // Builds a navigation URI from the ATM's coordinates, so latitude 50.45 and longitude
        // 30.52 give google.navigation:q=50.45,30.52, and limits the intent to the Google Maps app
        // package.
        Uri directionsUri = Uri.parse("google.navigation:q=" + atm.getLatitude() + "," + atm.getLongitude());
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, directionsUri);
        mapIntent.setPackage("com.google.android.apps.maps");

        startActivity(mapIntent);
    }

    public void donate(View view) {
        // The tapped TextView's own text is what gets copied to the clipboard, under the label
        // Bitcoin address.
        String bitcoinAddress = ((TextView) view).getText().toString();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Bitcoin address", bitcoinAddress);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(this, getResources().getString(R.string.donate_toast_text), Toast.LENGTH_SHORT).show();
    }

    public void startLocationUpdates() {
        // Builds a fresh request on each call; updates are requested only when the client is
        // connected and fine location is granted, otherwise nothing happens.
        createLocationRequest();

        if (locationRequest != null && googleApiClient.isConnected()) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        googleApiClient, locationRequest, this);
            }
        }
    }

    public void stopLocationUpdates() {
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
    }

    public void feedback(View view) {
        String feedbackEmail = "mailto:" + getResources().getString(R.string.feedback_email);
        Intent feedbackIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(feedbackEmail));
        startActivity(Intent.createChooser(feedbackIntent, "Send feedback"));
    }

    /**
     * Used when only the list needs a new location: the flag makes the next onConnected skip the
     * map update and clear itself. Does nothing until connectGoogleApi has created the client.
     */
    public void reconnectForRefresh() {
        if (googleApiClient != null) {
            pendingRefresh = true;

            googleApiClient.reconnect();
        }
    }

    /**
     * Shows the rating dialog once 14 or more whole days have passed since the stored launch date;
     * a stored or missing never gives null and suppresses it. For a date saved on day 1, the
     * dialog appears from day 15 onward.
     */
    public void showRateDialogIfDue() {
        DateTime currentDate = new DateTime();
        DateTime launchDate = getLaunchDate();

        if (launchDate != null) {
            int days = Days.daysBetween(launchDate, currentDate).getDays();

            if (days >= 14) {
                rateDialog = new RateDialog.RateDialogBuilder(this).create();

                rateDialog.show();
            }
        }
    }

    @Override
    public void onClustersReady() {
        // Mirror of showNearestAtm: the map clears its own flag, and the overlay hides only if the
        // list has already finished.
        preferences.setMapIsUpdating(false);

        if (!preferences.getListIsUpdating()) {
            progressBar.setVisibility(View.GONE);
            preferences.setAppIsUpdating(false);

            onMapLoaded();
        }
    }

    @Override
    public void onRefreshRequested() {
        // A refresh restarts from SplashActivity and finishes this activity instead of reloading
        // in place.
        openSplashActivity();
    }

    public void map(View view) {
        viewPager.setCurrentItem(0);
    }

    public void nearMe(View view) {
        viewPager.setCurrentItem(1);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the QR popup, then the splash popup. Closing the splash also continues
        // startup with the permission request, just as the splash's map button does. Only when
        // neither popup is shown does back leave the activity.
        if (qrShown) {
            mainView.removeView(qrPopup);
            qrShown = false;
        } else if (splashShown) {
            requestLocationPermission();
            mainView.removeView(splashPopup);
            splashShown = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // isSingleFilterActive reads the stored states, which still hold their values from before
        // this change, so unchecking the last remaining filter is undone. For example, with only
        // ATMs stored as on, unchecking the ATM box checks it again.
        if (isSingleFilterActive() && !isChecked) {
            buttonView.setChecked(true);
        } else if (!preferences.getAppIsUpdating()) {
            // Cancels list and map work tagged with the current generation, then moves to a new
            // generation before scheduling the refresh.
            mapController.cancelTask(refreshCounter);
            listController.resetRequestState(refreshCounter);

            refreshCounter++;

            // showLoading(false) shows the processing overlay and sets map and list updating, but
            // not appIsUpdating, so further filter changes are still accepted.
            showLoading(false);

            // Any id other than the ATM and tellers boxes is stored as the other filter.
            if (buttonView.getId() == R.id.checkbox_atm) {
                preferences.setCheckboxAtm(isChecked);
            } else if (buttonView.getId() == R.id.checkbox_tellers) {
                preferences.setCheckboxTellers(isChecked);
            } else {
                preferences.setCheckboxOther(isChecked);
            }

            // Removing pending messages first makes quick successive toggles collapse into one
            // refresh, run 600 ms after the last change.
            if (refreshHandler != null) {
                refreshHandler.removeCallbacksAndMessages(null);
            }

            refreshHandler = new Handler(Looper.getMainLooper());
            refreshHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // refreshCounter is read when the runnable runs, not when it was posted, so
                    // the refresh carries the newest generation.
                    mapController.updateLocation(lastLocation, false, false, refreshCounter);
                    listController.onLocationUpdated(lastLocation, refreshCounter);
                }
            }, 600);
        } else {
            // During a download the change is reverted and a centred please-wait toast is shown
            // instead.
            buttonView.setChecked(!isChecked);

            if (toast != null) {
                toast.cancel();
            }

            toast = Toast.makeText(getActivityContext(), R.string.please_wait_for_update, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d("PlayServices", "onConnected 1");
        //if location permission approved
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            Log.d("PlayServices", "onConnected 2");
            // getLastLocation can return null when no fix is available. The null is saved as 0.0
            // coordinates and passed on, and location updates are started further down to obtain a
            // fresh fix.
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            saveLocation(lastLocation);

            // After reconnectForRefresh only the list is updated; otherwise both are, with the map
            // getting true as its second argument, as in onLocationChanged.
            if (pendingRefresh) {
                pendingRefresh = false;

                listController.onLocationUpdated(lastLocation, refreshCounter);
            } else {
                listController.onLocationUpdated(lastLocation, refreshCounter);
                mapController.updateLocation(lastLocation, true, false, refreshCounter);
            }

            if (lastLocation == null) {
                startLocationUpdates();
            }
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_logo);
        setSupportActionBar(toolbar);

        // Preferences must exist before the checkboxes and switch below read their stored states.
        preferences = new AppPreferences(this);

        // Counts stored ATMs so that hasCachedData is true when any exist; the connectivity check
        // near the end of onCreate reads it.
        DatabaseManager.getInstance(this).execute(new DatabaseCallback() {
            @Override
            public void onDatabaseReady(SQLiteDatabase writableDatabase, SQLiteDatabase readableDatabase) {
                LocalDataStore localRepository = new LocalDataStore(writableDatabase, readableDatabase);

                hasCachedData = localRepository.countAtms() != 0;
            }
        });

        remoteDataLoader = new DataLoader(this);

        loadingText = (TextView) findViewById(R.id.text_loading);
        progressText = (TextView) findViewById(R.id.text_progress);
        progressBar = (RelativeLayout) findViewById(R.id.progressBar);

        atmCheckBox = (CheckBox) findViewById(R.id.checkbox_atm);
        // Each box's stored state is applied before its listener is attached, so restoring it does
        // not trigger a refresh.
        atmCheckBox.setChecked(preferences.getCheckboxAtm());
        atmCheckBox.setOnCheckedChangeListener(this);
        tellersCheckBox = (CheckBox) findViewById(R.id.checkbox_tellers);
        tellersCheckBox.setChecked(preferences.getCheckboxTellers());
        tellersCheckBox.setOnCheckedChangeListener(this);
        otherCheckBox = (CheckBox) findViewById(R.id.checkbox_other);
        otherCheckBox.setChecked(preferences.getCheckboxOther());
        otherCheckBox.setOnCheckedChangeListener(this);
        buySwitch = (SwitchCompat) findViewById(R.id.switch_buy);
        // The buy switch stores 66 when checked and 55 when unchecked; only a stored 66 restores
        // it as checked.
        buySwitch.setChecked(preferences.getShowTypeBuy() == 66);
        buySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same flow as onCheckedChanged for the filters, without the single-filter rule,
                // since the switch always has one of two states.
                if (!preferences.getAppIsUpdating()) {
                    showLoading(false);
                    mapController.cancelTask(refreshCounter);
                    listController.resetRequestState(refreshCounter);

                    refreshCounter++;

                    if (isChecked) {
                        preferences.setShowTypeBuy(66);
                    } else {
                        preferences.setShowTypeBuy(55);
                    }

                    if (refreshHandler != null) {
                        refreshHandler.removeCallbacksAndMessages(null);
                    }

                    refreshHandler = new Handler(Looper.getMainLooper());
                    refreshHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mapController.updateLocation(lastLocation, false, false, refreshCounter);
                            listController.onLocationUpdated(lastLocation, refreshCounter);
                        }
                    }, 600);
                } else {
                    buySwitch.setChecked(!isChecked);

                    if (toast != null) {
                        toast.cancel();
                    }

                    toast = Toast.makeText(getActivityContext(), R.string.please_wait_for_update, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });

        // These fragment instances go to the pager adapter and are the same ones every callback in
        // this class talks to.
        mapController = new MapFragment();
        listController = new NearMeFragment();
        aboutController = new AboutFragment();

        // Visible-fragment values follow the page: 222 for page 0, which is also the starting
        // page, 333 for page 1 and 444 for page 2.
        preferences.setVisibleFragment(222);

        viewPager = (ATMViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(),
                mapController, listController, aboutController));
        // A limit of 3 keeps every page's fragment alive while another page is shown, so the list
        // and map controllers stay usable from any page.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setPagingEnabled(false);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                //hide the list popup and the filters on the About page
                if (position == 2) {
                    YandexMetrica.reportEvent("User is on About page.");

                    preferences.setVisibleFragment(444);
                    mapController.dismissPopup();

                    filterLayout.setVisibility(View.GONE);
                    borderLayout.setVisibility(View.GONE);
                } else {
                    if (position == 0) {
                        preferences.setVisibleFragment(222);
                    } else {
                        preferences.setVisibleFragment(333);
                        mapController.dismissPopup();
                    }

                    filterLayout.setVisibility(View.VISIBLE);
                    borderLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        filterLayout = (LinearLayout) findViewById(R.id.layout_filter);
        borderLayout = (LinearLayout) findViewById(R.id.layout_border);

        mainView = (RelativeLayout) findViewById(R.id.main_view);

        // Only with cached data and no network does the activity register ConnectivityReceiver,
        // which is given this activity as its ConnectivityListener.
        if (hasCachedData && !isNetworkAvailable()) {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            connectivityReceiver = new ConnectivityReceiver(this);
            registerReceiver(connectivityReceiver, filter);
        }

        // The popup is built before showSplash so it can be attached; showSplash then either
        // attaches it or goes straight to the permission request.
        setUpSplashPopup();
        showSplash();

        lockOrientation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        preferences.setResumeFromBackground(false);

        // Cancelling stops further ticks, and clearing completionPending makes any completion
        // runnable already posted to the main thread skip its refresh.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;

            completionPending = false;
        }

        // A screen closed before its first fix, or while offline, keeps no updates or receiver.
        if (googleApiClient != null) {
            stopLocationUpdates();
            googleApiClient.disconnect();
        }
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // One-shot handling: the first non-null fix is saved, updates are stopped, and both list
        // and map receive it.
        if (location != null) {
            saveLocation(location);

            stopLocationUpdates();

            lastLocation = location;

            mapController.updateLocation(lastLocation, true, false, refreshCounter);
            listController.onLocationUpdated(lastLocation, refreshCounter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An update from the menu passes false, so on completion the list and map refresh with the
        // current location instead of reconnecting Play services.
        switch (item.getItemId()) {
            case R.id.action_share:
                new ShareDialog.ShareDialogBuilder(this).create().show();
                break;
            case R.id.action_settings:
                openSettings();
                break;
            case R.id.action_update:
                startDataDownload(false);
                break;
            case R.id.action_exit:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        YandexMetrica.onPauseActivity(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cleared so that the resume following the system permission dialog does not take the
        // background-refresh path in onResume.
        preferences.setResumeFromBackground(false);

        if (requestCode == permissionRequestCode) {
            // An empty grantResults array counts as denied; on denial the list and map get a null
            // location.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                showUpdatePrompt();
            } else {
                mapController.updateLocation(null, false, false, refreshCounter);
                listController.onLocationUpdated(null, refreshCounter);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (listController != null) {
            listController.refreshAdapter();
        }

        // The flag is true on resumes after the activity went to the background. The permission
        // code paths clear it around the dialog, so that particular resume only sets it back to
        // true.
        if (preferences.isResumeFromBackground()) {
            mapController.setCallback(this);
            mapController.refreshIfNeeded();
        } else {
            preferences.setResumeFromBackground(true);
        }

        YandexMetrica.onResumeActivity(this);
    }

    public void rate(View view) {
        final String appPackageName = getPackageName();
        // Tries the store app's market URI first and falls back to the web store page when no
        // installed app handles it.
        final Uri marketUri = Uri.parse("market://details?id=" + appPackageName);
        final Uri playUri = Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName);

        final Intent rateIntent = new Intent(Intent.ACTION_VIEW, marketUri);

        try {
            startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, playUri));
        }
    }

    public void rateApp(View view) {
        // Accepting the rating stores never, so showRateDialogIfDue will not show the dialog
        // again.
        rateDialog.dismiss();
        saveLaunchDate(true);

        final String appPackageName = getPackageName();
        final Uri marketUri = Uri.parse("market://details?id=" + appPackageName);
        final Uri playUri = Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName);

        final Intent rateIntent = new Intent(Intent.ACTION_VIEW, marketUri);

        try {
            startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, playUri));
        }
    }

    public void rateLater(View view) {
        rateDialog.dismiss();

        // Later restarts the 14-day count from now, whereas rateNever stores never and suppresses
        // the dialog for good.
        saveLaunchDate(false);
    }

    public void rateNever(View view) {
        rateDialog.dismiss();

        saveLaunchDate(true);
    }

    public void share(final View view) {
        final Atm atm = (Atm) view.getTag();

        // Type 33 items are looked up as other locations together with their manufacturer for the
        // share dialog; other types are shared straight from the tagged Atm.
        if (atm.getType() == 33) {
            DatabaseManager.getInstance(this).execute(new DatabaseCallback() {
                @Override
                public void onDatabaseReady(SQLiteDatabase writableDatabase, SQLiteDatabase readableDatabase) {
                    LocalDataStore localRepository = new LocalDataStore(writableDatabase, readableDatabase);

                    OtherAtm atmOther = localRepository.getOtherLocation(atm.getAtmId());

                    Manufacturer manufacturer = localRepository.getManufacturer(atmOther.getManufacturerId());

                    new ShareDialog.ShareDialogBuilder(getActivityContext(), atmOther, manufacturer).create().show();
                }
            });
        } else {
            new ShareDialog.ShareDialogBuilder(this.getActivityContext(), atm).create().show();
        }
    }

    public void showQR(View view) {
        // A new popup view is inflated on each call; qrShown lets back or the close icon remove
        // it.
        qrPopup = getLayoutInflater().inflate(R.layout.popup_qr_code, null);

        ImageView closeImage = (ImageView) qrPopup.findViewById(R.id.image_close);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainView.removeView(qrPopup);

                qrShown = false;
            }
        });

        RelativeLayout.LayoutParams qrPopupParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        mainView.addView(qrPopup, qrPopupParams);

        qrShown = true;
    }

    public void turnOn(View view) {
        // Records that the popup has appeared, then opens the system location settings with
        // request code 100.
        setPopupAppeared(true);

        Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

        startActivityForResult(gpsOptionsIntent, 100);
    }

////////////////////////////////////////////////////////////
// Private methods
////////////////////////////////////////////////////////////

    private Context getActivityContext() {
        return this;
    }

    private DateTime getLaunchDate() {
        // The string never means no reminder is due, and a missing key reads the same way. Any
        // other value is parsed as the ISO date-time that saveLaunchDate writes.
        String launchDateString = PreferenceManager.getDefaultSharedPreferences(this).getString("launchDate", "never");

        if (launchDateString.equals("never")) {
            return null;
        }

        return new DateTime(launchDateString);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Any active network counts as available; whether it is actually connected is not checked.
        return (connectivityManager.getActiveNetworkInfo() != null);
    }

    private boolean isSingleFilterActive() {
        // True when exactly one of the three stored filter flags is set, for example ATM on,
        // tellers off and other off.
        return (preferences.getCheckboxAtm() && !preferences.getCheckboxTellers() && !preferences.getCheckboxOther() ||
                !preferences.getCheckboxAtm() && preferences.getCheckboxTellers() && !preferences.getCheckboxOther() ||
                !preferences.getCheckboxAtm() && !preferences.getCheckboxTellers() && preferences.getCheckboxOther());
    }

    private void lockOrientation() {
        boolean isPortrait = getResources().getBoolean(R.bool.portrait_only);

        if (isPortrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void openSettings() {
        Intent settingsIntent = new Intent(this, SettingsActivity.class);

        startActivity(settingsIntent);
    }

    private void openSplashActivity() {
        Intent mainIntent = new Intent(this, SplashActivity.class);
        startActivity(mainIntent);

        finish();
    }

    private void saveLaunchDate(boolean never) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        if (never) {
            editor.putString("launchDate", "never");
        } else {
            // Stores the current time in Joda's ISO string form, which getLaunchDate parses back.
            editor.putString("launchDate", new DateTime().toString());
        }

        editor.apply();
    }

    private void saveLocation(Location location) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        // A null location is stored as 0.0 for both coordinates.
        if (location != null) {
            editor.putString("lat", "" + location.getLatitude());
            editor.putString("long", "" + location.getLongitude());
        } else {
            editor.putString("lat", "0.0");
            editor.putString("long", "0.0");
        }

        editor.apply();
    }

    private void setPopupAppeared(boolean popupAppeared) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("popupAppeared", popupAppeared);
        editor.apply();
    }

    /**
     * Large tablets always get the xxhdpi image. Otherwise the folder follows screen density: up
     * to 1.5 is hdpi, up to 2 is xhdpi, up to 3 is xxhdpi, and above that xxxhdpi. A density of
     * 2.625, for instance, falls in the third band.
     */
    private String buildSplashUrl(Splash splashData) {
        String imageUrl;

        if (getActivityContext().getResources().getBoolean(R.bool.isLargeTablet)) {
            imageUrl = "https://images.example/img/splash/xxhdpi/" + splashData.getImageUrl();
        } else {
            float density = getActivityContext().getResources().getDisplayMetrics().density;
            if (density <= 1.5) {
                imageUrl = "https://images.example/img/splash/hdpi/" + splashData.getImageUrl();
            } else if (density <= 2) {
                imageUrl = "https://images.example/img/splash/xhdpi/" + splashData.getImageUrl();
            } else if (density <= 3) {
                imageUrl = "https://images.example/img/splash/xxhdpi/" + splashData.getImageUrl();
            } else {
                imageUrl = "https://images.example/img/splash/xxxhdpi/" + splashData.getImageUrl();
            }
        }

        return imageUrl;
    }

    private void setUpSplashPopup() {
        splashPopup = getLayoutInflater().inflate(R.layout.popup_splash, null);

        TextView moreDetails = (TextView) splashPopup.findViewById(R.id.text_more_details);
        // Both the details text and the image open the stored splash link in a browser, while the
        // map text closes the popup and continues startup with the permission request.
        moreDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(preferences.getSplashUrl()));
                startActivity(browserIntent);
            }
        });

        TextView showMap = (TextView) splashPopup.findViewById(R.id.text_map);
        showMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLocationPermission();
                mainView.removeView(splashPopup);

                splashShown = false;
            }
        });

        RoundedImageView splashImage = (RoundedImageView) splashPopup.findViewById(R.id.image_splash);
        splashImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(preferences.getSplashUrl()));
                startActivity(browserIntent);
            }
        });
    }

    /**
     * true is the download case: it shows the percentage, labels the overlay as loading map data
     * and sets appIsUpdating to block filter changes. false shows processing without a percentage.
     * Both set map and list updating, which onClustersReady and showNearestAtm later clear.
     */
    private void showLoading(boolean isFirstLaunch) {
        progressBar.setVisibility(View.VISIBLE);

        if (isFirstLaunch) {
            progressText.setVisibility(View.VISIBLE);
            loadingText.setText(R.string.loading_map_data);

            preferences.setAppIsUpdating(true);
        } else {
            progressText.setVisibility(View.GONE);
            loadingText.setText(R.string.processing);
        }

        preferences.setMapIsUpdating(true);
        preferences.setListIsUpdating(true);
    }

    private void showSplash() {
        // On the first launch the popup is skipped and the first-launch flag is cleared. Later
        // launches show it only when a download has stored a splash image URL.
        if (!preferences.isFirstLaunch()) {
            String splashUrl = preferences.getSplashImageUrl();

            if (!splashUrl.isEmpty()) {
                Log.d("MainActivity", "SplashURL: " + splashUrl);

                ImageView splashImage = (ImageView) splashPopup.findViewById(R.id.image_splash);

                Glide
                        .with(this)
                        .load(splashUrl)
                        .diskCacheStrategy(DiskCacheStrategy
                                .ALL)
                        .into(splashImage);

                // Removing before adding keeps addView from failing if the popup is still attached
                // from an earlier call.
                mainView.removeView(splashPopup);
                mainView.addView(splashPopup);

                splashShown = true;
            } else {
                requestLocationPermission();
            }
        } else {
            preferences.setFirstLaunch(false);

            requestLocationPermission();
        }
    }

    /**
     * Decides whether to offer a data update before location starts. No stored update date, or
     * fewer than 7 days since it, leads straight to connectGoogleApi; at 7 or more days a dialog
     * asks first.
     */
    private void showUpdatePrompt() {
        DateTime currentDate = new DateTime();
        DateTime lastUpdateDate = preferences.getLastUpdateDate();

        if (lastUpdateDate != null) {
            // Counts whole days: an update 7 days and 23 hours ago gives 7 and triggers the
            // prompt, while 6 days and 23 hours gives 6 and does not.
            int days = Days.daysBetween(lastUpdateDate, currentDate).getDays();

            //if it's been at least a week
            if (days >= 7) {
                TransparentDialog.TransparentDialogBuilder dialogBuilder
                        = new TransparentDialog.TransparentDialogBuilder(this);
                dialogBuilder.setMessage(R.string.update_text);
                dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes saves the date and downloads with now set to true, so Play services
                        // connect only after the data is in.
                        updateAccepted = true;
                        preferences.setLastUpdateDate(new DateTime());

                        startDataDownload(true);
                    }
                });
                dialogBuilder.setNegativeButton(R.string.no, null);
                dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // No, or any other dismissal without Yes, also saves the date, which
                        // postpones the prompt another week, and connects right away.
                        if (!updateAccepted) {
                            preferences.setLastUpdateDate(new DateTime());

                            connectGoogleApi();
                        }
                    }
                });

                dialogBuilder.create().show();
            } else {
                connectGoogleApi();
            }
        } else {
            connectGoogleApi();
        }
    }

    /**
     * Drives the percentage and the end of a download from a Timer thread that ticks every 333 ms
     * starting at once, posting UI work to the main looper. Each tick checks, in order, for
     * failure, then whether progress may advance, then whether the data is inserted.
     */
    private void startProgressTimer(final boolean now) {
        completionPending = true;

        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // On failure the updating state is cleared and the overlay switches to processing.
                // When now is true, Play services still connect, so startup continues without new
                // data; otherwise list and map refresh with the old data, which hides the overlay.
                if (downloadFailed) {
                    completionPending = false;
                    preferences.setAppIsUpdating(false);

                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showLoading(false);

                            if (!now) {
                                mapController.updateLocation(lastLocation, false, true, refreshCounter);
                                listController.onLocationUpdated(lastLocation, refreshCounter);
                            }
                        }
                    });

                    if (now) {
                        connectGoogleApi();
                    }

                    if (progressTimer != null) {
                        progressTimer.cancel();
                        progressTimer = null;
                    }
                } else if (downloadProgress < 87 || (downloadFetched && downloadProgress < 100)) {
                    downloadProgress++;

                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressText.setText(downloadProgress + "%");
                        }
                    });

                } else if (downloadDataInserted) {
                    // Several ticks may post this before the timer is cancelled; completionPending
                    // makes the refresh run only for the first of them.
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressText.setText(downloadProgress + "%");

                            progressBar.setVisibility(View.GONE);
                            downloadProgress = 0;

                            if (completionPending) {
                                completionPending = false;
                                // Switches to the processing overlay with map and list updating
                                // set, and the list and map callbacks hide it once they have
                                // handled the new data.
                                showLoading(false);

                                if (now) {
                                    connectGoogleApi();
                                } else {
                                    // For a menu-started update, the map refreshes with true as
                                    // its third argument and the list with the current location,
                                    // both tagged with the current generation.
                                    mapController.updateLocation(lastLocation, false, true, refreshCounter);
                                    listController.onLocationUpdated(lastLocation, refreshCounter);
                                }
                            }

                            // Clearing appIsUpdating here is what lets filter and buy-switch
                            // changes through again.
                            preferences.setAppIsUpdating(false);

                            if (progressTimer != null) {
                                progressTimer.cancel();
                                progressTimer = null;
                            }
                        }
                    });
                }
            }
        }, 0, 333);
    }
}
