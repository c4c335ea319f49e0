/*
 * Shows ATM-style locations from a local database as clustered map markers, filtered by a buy/sell
 * mode and three category checkboxes read from preferences. updateLocation starts a run tagged
 * with a task id (or defers it until onMapReady when the map is not ready yet), and reloadMarkers
 * then starts two worker threads. checkVisibleMarkers finds the location nearest the search center
 * and may move the camera, while loadMarkersAsync walks the manufacturers and posts
 * addManufacturerMarkers to the main thread for each one. taskStates holds 1 for a running task
 * and 0 once cancelTask is called, and every loop checks it before each item. loadedManufacturers
 * counts finished manufacturers; when it reaches the manufacturer count, onClustersReady is posted
 * to the host.
 */
package com.dorrebex.android.about;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.SupportMapFragment;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.dorrebex.android.R;
import com.dorrebex.android.activity.MainActivity;
import com.dorrebex.android.custom.AtmPopupDialog;
import com.dorrebex.android.custom.TransparentDialog;
import com.dorrebex.android.database.DatabaseCallback;
import com.dorrebex.android.database.DatabaseManager;
import com.dorrebex.android.database.LocalDataStore;
import com.dorrebex.android.map.ClusterIconProvider;
import com.dorrebex.android.model.Atm;
import com.dorrebex.android.model.Manufacturer;
import com.dorrebex.android.model.OtherAtm;
import com.dorrebex.android.model.Teller;
import com.dorrebex.android.prefs.AppPreferences;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

/**
 * The fragment itself is the map-ready callback (passed through getMapListener), the marker click
 * handler and the camera change listener, so all map events arrive in the methods below once
 * onMapReady has registered them.
 */
public class MapFragment extends Fragment implements GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraChangeListener, OnMapReadyCallback {

    private MapCallback callback;

    private GoogleMap map;
    /**
     * Static, so any code holding the class reads the same values; onMapReady sets the bounds
     * once, and onCameraChange keeps currentZoom current.
     */
    public static LatLngBounds visibleBounds;
    public static boolean isCameraMoving = false;
    public static float maxZoomLevel = 20;
    public static float currentZoom;
    private AtmPopupDialog atmPopup;
    private LocalDataStore atmRepository;
    private TextView atmCountText;
    /**
     * Set once in onActivityCreated; when true the map is never requested and the location prompt
     * in updateLocation is suppressed.
     */
    private boolean databaseEmpty;
    private AppPreferences filterSettings;
    /**
     * Point the nearest-location search measures from; written on the calling thread in
     * checkVisibleMarkers and read by its worker thread and posted runnable.
     */
    private LatLng searchCenter;
    private LatLng nearestAtmPosition;
    private LatLng selectedAtmPosition;
    /**
     * Task id to run state: reloadMarkers stores 1, cancelTask stores 0, and the marker and
     * distance loops stop at the next item whose check finds anything other than 1.
     */
    private HashMap<Integer, Integer> taskStates;
    /**
     * Set when updateLocation arrives before the map exists; onMapReady then replays the update
     * with task id 0.
     */
    private boolean pendingMapUpdate;
    /**
     * Reset to 0 at the start of each loadMarkersAsync run and raised once per manufacturer whose
     * icon is ready; equality with the manufacturer list size marks the run as complete.
     */
    private int loadedManufacturers;
    /**
     * Icon descriptors keyed by the logo URL from getManufacturerLogoUrl, so a manufacturer's icon
     * is downloaded once and reused by later reloads.
     */
    private LruCache<String, BitmapDescriptor> bitmapCache;
    /**
     * Holds the reloadAll flag of the latest reloadMarkers call; the completion step shows the
     * "data updated" toast only when it is true.
     */
    private boolean clearExistingMarkers;
    private Location userLocation;

    /**
     * Implemented by the host activity (picked up in onAttach) or set through setCallback;
     * onRefreshRequested asks the host to start a new load, onClustersReady reports that marker
     * loading for a run has finished.
     */
    public interface MapCallback{

        void onRefreshRequested();
        void onClustersReady();
    }

    /**
     * Sizes the icon cache from the VM heap limit: with a 256 MB limit, maxMemory is 262144 and
     * cacheSize is 32768.
     */
    private void initBitmapCache() {
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // We'll use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        bitmapCache = new LruCache<>(cacheSize);
    }

    /**
     * atmPopup exists only after a single marker has been clicked, hence the null check before
     * dismissing.
     */
    public void dismissPopup(){

        if(atmPopup != null && atmPopup.isShowing()){

            atmPopup.dismiss();
        }
    }

    /**
     * Marking the id as 0 makes the running loops for that task break at their next check; the map
     * is created here too, so a cancel that arrives before onActivityCreated is not lost.
     */
    public void cancelTask(int taskId){

        if(taskStates == null){

            taskStates = new HashMap<>();
        }

        taskStates.put(taskId, 0);
    }

    /**
     * Wraps both points in Location objects so Location.distanceTo can give the distance in
     * meters; the provider strings are only labels.
     */
    private float distanceBetween(LatLng sPos, LatLng ePos){

        Location startLocation = new Location("My Location");
        startLocation.setLatitude(sPos.latitude);
        startLocation.setLongitude(sPos.longitude);
        Location endLocation = new Location("ATM Location");
        endLocation.setLatitude(ePos.latitude);
        endLocation.setLongitude(ePos.longitude);

        return startLocation.distanceTo(endLocation);
    }

    /**
     * Picks the image density folder from the screen: large tablets always get xxhdpi; otherwise
     * density up to 1.5 gives hdpi, up to 2.0 xhdpi, up to 3.0 xxhdpi, and anything higher
     * xxxhdpi. A density of 2.625 falls in the xxhdpi branch. Needs an attached fragment, since it
     * reads resources through getContext().
     */
    private String getManufacturerLogoUrl(Manufacturer m){

        boolean isTablet = getContext().getResources().getBoolean(R.bool.isLargeTablet);
        String imgPath;

        if(isTablet){

            imgPath = "http://cashpoints.example/img/manufacturers/" + "xxhdpi" + "/" + m.getIconUrl();
        }

        else{

            float density   = getContext().getResources().getDisplayMetrics().density;

            if(density <= 1.5){

                imgPath     = "http://cashpoints.example/img/manufacturers/" + "hdpi" + "/" + m.getIconUrl();
            }

            else if (density <= 2.0){

                imgPath     = "http://cashpoints.example/img/manufacturers/" + "xhdpi" + "/" + m.getIconUrl();
            }

            else if (density <= 3.0){

                imgPath     = "http://cashpoints.example/img/manufacturers/" + "xxhdpi" + "/" + m.getIconUrl();
            }

            else {

                imgPath     = "http://cashpoints.example/img/manufacturers/" + "xxxhdpi" + "/" + m.getIconUrl();
            }
        }

        return imgPath;
    }

    /**
     * Builds the full list for the current mode by appending, in order, plain ATMs, other
     * locations and tellers, each only when its checkbox is on; the result is empty when all three
     * are off. OtherAtm and Teller lists go into a List<Atm>, so both types are subtypes of Atm.
     */
    private List<Atm> getFilteredAtms(LocalDataStore atmRepository){

        List<Atm> atmList = new ArrayList<>();

        // 55 selects the buy lists, anything else the sell lists
        if(filterSettings.getShowTypeBuy() == 55){

            if(filterSettings.getCheckboxAtm()) {

                List<Atm> buy = atmRepository.getFiatToCryptoAtms();
                atmList.addAll(buy);
            }

            if(filterSettings.getCheckboxOther()) {

                List<OtherAtm> otherBuy = atmRepository.getFiatToCryptoOtherLocations();
                atmList.addAll(otherBuy);
            }

            if(filterSettings.getCheckboxTellers()) {

                List<Teller> tellerBuy = atmRepository.getFiatToCryptoTellers();
                atmList.addAll(tellerBuy);
            }
        }

        else {

            if(filterSettings.getCheckboxAtm()) {

                List<Atm> sell = atmRepository.getCryptoToFiatAtms();
                atmList.addAll(sell);
            }

            if(filterSettings.getCheckboxOther()) {

                List<OtherAtm> otherSell = atmRepository.getCryptoToFiatOtherLocations();
                atmList.addAll(otherSell);
            }

            if(filterSettings.getCheckboxTellers()) {

                List<Teller> tellerSell = atmRepository.getCryptoToFiatTellers();
                atmList.addAll(tellerSell);
            }
        }

        return atmList;
    }

    /**
     * Same mode and checkbox filtering as getFilteredAtms, but each query is limited to one
     * manufacturer id; called on the loadMarkersAsync worker thread once per manufacturer.
     */
    private List<Atm> getAtmsForManufacturer(LocalDataStore atmRepository, String m){

        List<Atm> atmList = new ArrayList<>();

        if(filterSettings.getShowTypeBuy() == 55) {

            Log.d("ATMList: ", "BUY");

            if(filterSettings.getCheckboxAtm()) {

                List<Atm> buy = atmRepository.getFiatToCryptoAtmsByManufacturer(m);
                atmList.addAll(buy);
                Log.d("ATMList: ", "ATM");
            }

            if(filterSettings.getCheckboxOther()) {

                List<OtherAtm> otherBuy = atmRepository.getFiatToCryptoOtherLocationsByManufacturer(m);
                atmList.addAll(otherBuy);
                Log.d("ATMList: ", "OTHER");
            }

            if(filterSettings.getCheckboxTellers()) {

                List<Teller> tellerBuy = atmRepository.getFiatToCryptoTellersByManufacturer(m);
                atmList.addAll(tellerBuy);
                Log.d("ATMList: ", "TELLER");
            }
        }

        else {

            Log.d("ATMList: ", "SELL");

            if(filterSettings.getCheckboxAtm()) {

                List<Atm> sell = atmRepository.getCryptoToFiatAtmsByManufacturer(m);
                atmList.addAll(sell);
                Log.d("ATMList: ", "ATM");
            }

            if(filterSettings.getCheckboxOther()) {

                List<OtherAtm> otherSell = atmRepository.getCryptoToFiatOtherLocationsByManufacturer(m);
                atmList.addAll(otherSell);
                Log.d("ATMList: ", "OTHER");
            }

            if(filterSettings.getCheckboxTellers()) {

                List<Teller> tellerSell = atmRepository.getCryptoToFiatTellersByManufacturer(m);
                atmList.addAll(tellerSell);
                Log.d("ATMList: ", "TELLER");
            }
        }

        return atmList;
    }

    /**
     * Puts one manufacturer's markers on the map, on the main thread where loadMarkersAsync posts
     * it. With a cached icon the markers are added at once; otherwise Glide downloads the bitmap
     * and the markers are added in its callback. Either way the counter is raised before the
     * markers are added, and the manufacturer that brings it to mList.size() posts
     * onClustersReady. That may not be the last one in the list, because downloads can finish in
     * any order.
     */
    private void addManufacturerMarkers(final List<Atm> atmList, final List<Manufacturer> mList, final Manufacturer m, final boolean reloadAll, final int taskId){

        final BitmapDescriptor cachedDescriptor = bitmapCache.get(getManufacturerLogoUrl(m));

        if(cachedDescriptor != null){

            loadedManufacturers += 1;

            for (int i = 0; i < atmList.size(); ++i) {

                if(taskStates.get(taskId) == 1){

                    Atm atm = atmList.get(i);
                    // Each marker carries its Atm through setData; onMarkerClick reads it back
                    // with getData to build the popup.
                    map.addMarker(
                            new MarkerOptions()
                                    .position(new LatLng(atm.getLatitude(), atm.getLongitude()))
                                    .title("" + atm.getAtmId())
                                    .icon(cachedDescriptor)
                    ).setData(atm);
                }

                else {

                    Log.d("MARKER", "INTERRUPTED");
                    break;
                }
            }

            // With three manufacturers, the one whose icon becomes ready third finds
            // loadedManufacturers == 3 and completes the run, even if its own loop broke early on
            // a cancel.
            if(loadedManufacturers == mList.size()){

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        Log.d("MapFragment", "Cluster");
                        callback.onClustersReady();
                    }
                });

                if(reloadAll && getContext() != null){

                    Toast.makeText(getContext(), R.string.app_data_updated, Toast.LENGTH_SHORT).show();
                }
            }
        }

        else {

            Glide.with(getContext())
                    .load(getManufacturerLogoUrl(m))
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {

                               @Override
                               public void onResourceReady(final Bitmap loadedImage, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> anim) {

                                   loadedManufacturers += 1;

                                   final BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(loadedImage);
                                   // Caching under the same URL key that was looked up above lets
                                   // the next reload take the synchronous path for this
                                   // manufacturer.
                                   bitmapCache.put(getManufacturerLogoUrl(m), descriptor);

                                   for (int i = 0; i < atmList.size(); ++i) {

                                       // As on the cached path, cancelTask stops the loop at the
                                       // next marker.
                                       if(taskStates.get(taskId) == 1 && !Thread.interrupted()){

                                           Atm atm = atmList.get(i);
                                           map.addMarker(
                                                   new MarkerOptions()
                                                           .position(new LatLng(atm.getLatitude(), atm.getLongitude()))
                                                           .title("" + atm.getAtmId())
                                                           .icon(descriptor)
                                           ).setData(atm);
                                       }

                                       else {

                                           Log.d("MARKER", "INTERRUPTED");
                                           break;
                                       }
                                   }

                                   if (loadedManufacturers == mList.size()) {

                                       new Handler(Looper.getMainLooper()).post(new Runnable() {
                                           @Override
                                           public void run() {

                                               Log.d("MapFragment", "Cluster");
                                               callback.onClustersReady();
                                           }
                                       });

                                       if(reloadAll && getContext() != null){

                                           Toast.makeText(getContext(), R.string.app_data_updated, Toast.LENGTH_SHORT).show();
                                       }
                                   }
                               }
                           }

                    );
        }
    }

    /**
     * Stores the "popupAppeared" flag that wasPopupShown reads; apply writes in the background,
     * and nothing is stored while the fragment has no activity.
     */
    private void setPopupAppeared(boolean hasAppeared){

        if(getActivity() != null) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("popupAppeared", hasAppeared);
            editor.apply();
        }
    }

    /**
     * Starts a complete reload: every marker and cluster is cleared, the task id is marked
     * running, and the nearest-location search and the marker loader start as two threads running
     * at the same time. Callers must check that map is not null first.
     */
    private void reloadMarkers(boolean reloadAll, int id){

        map.clear();

        clearExistingMarkers = reloadAll;
        Log.d("MARKER", "CLEAR");

        if(taskStates == null) { taskStates = new HashMap<>(); }
        // This has to happen before either thread starts, because both check taskStates.get(id) on
        // their first step.
        taskStates.put(id, 1);

        checkVisibleMarkers(id);
        final Thread thread = loadMarkersAsync(id);
        thread.start();
    }

    /**
     * Counts with the same mode and checkbox rules as getFilteredAtms, so the label shows the
     * total of every category being drawn.
     */
    private int countAtms(LocalDataStore atmRepository){

        int count = 0;

        if(filterSettings.getShowTypeBuy() == 55) {

            if(filterSettings.getCheckboxAtm()) {

                count += atmRepository.countFiatToCryptoAtms();
            }

            if(filterSettings.getCheckboxOther()) {

                count += atmRepository.countFiatToCryptoOtherLocations();
            }

            if(filterSettings.getCheckboxTellers()) {

                count += atmRepository.countFiatToCryptoTellers();
            }
        }

        else {

            if(filterSettings.getCheckboxAtm()) {

                count += atmRepository.countCryptoToFiatAtms();
            }

            if(filterSettings.getCheckboxOther()) {

                count += atmRepository.countCryptoToFiatOtherLocations();
            }

            if(filterSettings.getCheckboxTellers()) {

                count += atmRepository.countCryptoToFiatTellers();
            }
        }

        return count;
    }

    /**
     * Finds the filtered location nearest the search center on a worker thread, then on the main
     * thread moves the camera when that location is off-screen. On first run with a known user
     * location, the search starts from the user instead of the screen center and the camera always
     * moves.
     */
    private void checkVisibleMarkers(final int id){

        Log.d("MapFragment", "checkIfThereAreVisibleMarkersOnMap");

        searchCenter = map.getProjection().getVisibleRegion().latLngBounds.getCenter();

        if(filterSettings.isFirstRun() && userLocation != null){

            searchCenter = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
        }

        final Thread execution = DatabaseManager.getInstance(getContext()).newExecutionThread(new DatabaseCallback() {
            @Override
            public void onDatabaseReady(SQLiteDatabase writableDatabase, SQLiteDatabase readableDatabase) {

                LocalDataStore atmRepository = new LocalDataStore(writableDatabase, readableDatabase);

                List<Atm> atmList = getFilteredAtms(atmRepository);

                for (int i = 0; i < atmList.size(); ++i) {

                    if(taskStates.get(id) == 1){

                        Atm atm = atmList.get(i);
                        // Stores each distance on the Atm itself; the sort below relies on Atm's
                        // natural ordering, and element 0 is then taken as the nearest.
                        atm.setDistance(distanceBetween(searchCenter, new LatLng(atm.getLatitude(), atm.getLongitude())));
                    }

                    else {

                        break;
                    }
                }

                try {

                    // If the comparison breaks its contract, Collections.sort throws
                    // IllegalArgumentException; it is swallowed, and element 0 is whatever the
                    // partial sort left first.
                    Collections.sort(atmList);
                }

                catch (IllegalArgumentException e){

                    //comparison method violation
                }

                // A cancelled task leaves distances partly unset, so this check skips the camera
                // move in that case.
                if(taskStates.get(id) == 1 && atmList.size() > 0){

                    Atm atm = atmList.get(0);
                    nearestAtmPosition = new LatLng(atm.getLatitude(), atm.getLongitude());

                    // The visible region is read inside the posted runnable because the map object
                    // is used on the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            boolean visibleRegionContainsNearestAtm = map.getProjection().getVisibleRegion().latLngBounds.contains(nearestAtmPosition);

                            if (!visibleRegionContainsNearestAtm || (filterSettings.isFirstRun() && userLocation != null)) {

                                zoomToBounds(searchCenter, nearestAtmPosition);
                                // Clearing first run here means the user-location start and the
                                // forced zoom happen only once, after a location was known.
                                filterSettings.setFirstRun(false);
                            }
                        }
                    });
                }
            }
        });

        execution.start();
    }

    /**
     * Frames the search center and the nearest location with 200 px padding, animated over 1000
     * ms.
     */
    private void zoomToBounds(LatLng searchCenter, LatLng nearestAtm){

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(searchCenter);
        builder.include(nearestAtm);

        map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 200), 1000, null);
    }

    private OnMapReadyCallback getMapListener(){

        return this;
    }

    /**
     * Returns an unstarted thread; reloadMarkers starts it. The worker thread reads the
     * manufacturers and posts one addManufacturerMarkers call per manufacturer while the task
     * stays running. The count label update is posted separately, so it may land before or after
     * the markers.
     */
    private Thread loadMarkersAsync(final int id){

        Thread updateMap = DatabaseManager.getInstance(getContext()).newExecutionThread(new DatabaseCallback() {
            @Override
            public void onDatabaseReady(SQLiteDatabase writableDatabase, SQLiteDatabase readableDatabase) {

                final LocalDataStore atmRepository = new LocalDataStore(writableDatabase, readableDatabase);
                final List<Manufacturer> mList = atmRepository.getManufacturers();

                // Resetting here, before any addManufacturerMarkers is posted, keeps counts from
                // an earlier run from completing this one early.
                loadedManufacturers = 0;

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        int count = countAtms(atmRepository);
                        atmCountText.setText(formatAtmCount(count));
                        // The count label gets its text here; refreshIfNeeded treats an empty
                        // label as a sign that no load has finished yet.
                        filterSettings.setMarkersAdded(true);

                        // With zero matching locations no markers are added, so completion is
                        // reported here.
                        if(count == 0 && callback != null){

                            callback.onClustersReady();
                        }
                    }
                });

                // With no manufacturers the loop below posts nothing and the completion count can
                // never be reached, so completion is reported here, from the worker thread rather
                // than posted.
                if(mList.size() == 0 && callback != null){

                    callback.onClustersReady();
                }

                Log.d("MARKER", "Manufacturer size: " + mList.size());

                for (int i = 0; i < mList.size(); ++i) {

                    if(taskStates.get(id) == 1){

                        final Manufacturer m = mList.get(i);
                        final List<Atm> atmList = getAtmsForManufacturer(atmRepository, m.getManufacturerId());

                        Log.d("MARKER", i + " : " + m.getName());

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                // A fragment detached before this runs skips its manufacturer;
                                // loadedManufacturers then never reaches the list size, and
                                // onClustersReady is not posted for that run.
                                if(getContext() != null) {

                                    addManufacturerMarkers(atmList, mList, m, clearExistingMarkers, id);
                                }
                            }
                        });

                    }

                    else {

                        Log.d("MARKER", i + "INTERRUPTED");
                        break;
                    }
                }
            }
        });

        return updateMap;
    }

    /**
     * Adds one apostrophe as the thousands mark and a " loc." suffix, based on the digit count:
     * 1234 gives "1'234 loc.", 12345 gives "12'345 loc.", 123456 gives "123'456 loc.", and 999
     * gives "999 loc.".
     */
    private String formatAtmCount(int count){

        String number;

        if(count > 999 && count < 10000){

            number = String.valueOf(count);
            number = number.substring(0, 1) + "'" + number.substring(1) + " loc.";
        }

        else if(count > 9999 && count < 100000){

            number = String.valueOf(count);
            number = number.substring(0, 2) + "'" + number.substring(2) + " loc.";
        }

        else if(count > 99999){

            number = String.valueOf(count);
            number = number.substring(0, 3) + "'" + number.substring(3) + " loc.";
        }

        else{

            number = String.valueOf(count) + " loc.";
        }

        return number;
    }

    /**
     * Shows the user's position dot only when fine location is granted and the map exists. The
     * built-in button is hidden because the fragment's own location image does that job, and the
     * bottom padding comes from a resource. The catch covers a detached fragment, where
     * getContext() or getActivity() is null.
     */
    private void enableMyLocation() {

        try{

            if (ActivityCompat.checkSelfPermission(getContext(), ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED && map != null) {

                final int paddingBottom = getActivity().getResources().getInteger(R.integer.google_map_padding);

                map.setMyLocationEnabled(true);
                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.setPadding(15, paddingBottom, 15, 15);
            }
        }

        catch(NullPointerException e){

            e.printStackTrace();
        }
    }

    /**
     * Reports true when there is no activity, so the no-update toast is not shown while detached;
     * otherwise any non-null active network counts as available.
     */
    private boolean isNetworkAvailable() {

        boolean isAvailable = true;

        if(getActivity() != null) {

            ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            isAvailable = activeNetworkInfo != null;
        }

        return isAvailable;
    }

    private boolean hasLocationPermission(){

        return ContextCompat.checkSelfPermission(getContext(), ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Defaults to true without an activity, so updateLocation does not try to show the location
     * dialog while detached.
     */
    private boolean wasPopupShown(){

        boolean hasPopupappeared = true;

        if(getActivity() != null) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            hasPopupappeared = prefs.getBoolean("popupAppeared", false);
        }

        return hasPopupappeared;
    }

    /**
     * "No" passes on to the host's rate dialog; "Yes" opens the system location settings with
     * request code 100.
     */
    private void showLocationDialog(){

        TransparentDialog.TransparentDialogBuilder locationBuilder = new TransparentDialog.TransparentDialogBuilder(getActivity());

        locationBuilder.setMessage(R.string.use_location);
        locationBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if(getActivity() != null) {

                    ((MainActivity)getActivity()).showRateDialogIfDue();
                }
            }
        });

        locationBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 100);
            }
        });

        locationBuilder.create().show();
    }

    /**
     * Called by the host with the latest location. It enables the position dot, stores the
     * location, and reloads the markers under task id id, or defers the reload until the map is
     * ready. Both branches reload and show the offline toast on first run; they differ only in the
     * order of the two steps. Afterwards it either prompts once for location settings, when there
     * is no location, the prompt was never shown and the database has data, or asks the host for
     * its rate dialog.
     */
    public void updateLocation(Location location, boolean forceLocationUpdate, boolean reloadAll, int id){

        enableMyLocation();
        userLocation = location;

        Log.d("MapFragment", "updateLocation");

        if((!forceLocationUpdate || userLocation == null)) {

            Log.d("MapFragment", "Reload");

            if (map != null) {

                reloadMarkers(reloadAll, id);
            }

            else{

                pendingMapUpdate = true;
            }

            if (!isNetworkAvailable() && filterSettings.isFirstRun()) {

                Toast.makeText(getActivity(), R.string.no_update, Toast.LENGTH_LONG).show();
            }
        }

        else {

            if (!isNetworkAvailable() && filterSettings.isFirstRun()) {

                Toast.makeText(getActivity(), R.string.no_update, Toast.LENGTH_LONG).show();
            }

            Log.d("MapFragment", "Add markers");

            if(map != null){

                reloadMarkers(reloadAll, id);
            }

            else{

                pendingMapUpdate = true;
            }
        }

        if(userLocation == null && !wasPopupShown() && !databaseEmpty && getActivity() != null){

            Log.d("MapFragment", "PopupLocation");

            showLocationDialog();
            // Storing the flag makes the location prompt a one-time prompt across launches, since
            // wasPopupShown reads it from default preferences.
            setPopupAppeared(true);
        }

        else if(getActivity() != null){

            Log.d("MapFragment", "ShowRateDialogIfNeed");

            ((MainActivity)getActivity()).showRateDialogIfDue();
            setPopupAppeared(true);
        }
    }

    /**
     * Keeps only the first map it receives. It records the starting bounds and zoom, turns on
     * clustering with 96 px clusters and custom cluster icons, and registers this fragment for
     * clicks and camera moves. An update deferred by updateLocation is replayed with task id 0 and
     * reloadAll false, so no "data updated" toast follows it.
     */
    @Override
    public void onMapReady(GoogleMap map) {

        Log.d("MapFragment", "onMapReady");

        if(this.map == null){

            this.map = map;

            enableMyLocation();

            visibleBounds = map.getProjection().getVisibleRegion().latLngBounds;
            isCameraMoving = false;

            currentZoom = map.getCameraPosition().zoom;

            ClusteringSettings options = new ClusteringSettings();
            options.enabled(true);
            options.clusterOptionsProvider(new ClusterIconProvider(getResources()));
            options.clusterSize(96.0);
            map.setClustering(options);

            map.setOnMarkerClickListener(this);
            map.setOnCameraChangeListener(this);

            if(pendingMapUpdate){

                updateLocation(userLocation, true, false, 0);
            }
        }
    }

    public void setCallback(MapCallback callback){

        this.callback = callback;
    }


    public void setSelectedPosition(LatLng latLng){

        selectedAtmPosition = latLng;
    }

    /**
     * Returning true marks the click as handled, so the map does not run its default marker
     * behavior.
     */
    @Override
    public boolean onMarkerClick(com.androidmapsextensions.Marker clickedMarker) {

        Log.d("MapFragment", "onMarkerClick");

        if (getActivity() != null && clickedMarker != null) {

            // While the app is updating, clicks only show a centered toast, and neither zoom nor
            // popup happens.
            if(filterSettings.getAppIsUpdating()){

                Toast toast = Toast.makeText(getContext(), R.string.please_wait_for_update, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            else {

                if (clickedMarker.isCluster()) {

                    LatLngBounds.Builder builder = new LatLngBounds.Builder();

                    List<com.androidmapsextensions.Marker> m = clickedMarker.getMarkers();
                    for (com.androidmapsextensions.Marker marker : m) {

                        builder.include(marker.getPosition());
                    }

                    int padding;

                    // Large clusters get 10 px padding so that many markers still fit; clusters of
                    // ten or fewer get 200 px.
                    if (m.size() > 10) {

                        padding = 10;
                    } else {

                        padding = 200;
                    }

                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding), 500, null);
                }

                else {

                    // Read the data from the marker
                    Atm atm = (Atm) clickedMarker.getData();
                    // Uses the repository created in onActivityCreated, on the main thread, to
                    // look up the manufacturer and operator for the popup.
                    Manufacturer m = atmRepository.getManufacturer(atm.getManufacturerId());

                    // Instantiate the class using the PopupBuilder
                    atmPopup = new AtmPopupDialog.AtmPopupBuilder(atm, m, atmRepository.getOperator(atm.getOperatorId()), getActivity()).create();

                    // The popup is built before the camera pans and is shown only after the 500 ms
                    // pan finishes; a cancelled pan never shows it.
                    map.animateCamera(CameraUpdateFactory.newLatLng(clickedMarker.getPosition()), 500, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {

                            // the popup opens only in this marker click mode
                            if (filterSettings.getVisibleFragment() == 222) {

                                atmPopup.show();
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            }
        }

        return true;
    }

    /**
     * Called by the host to decide whether a new load is needed. Without a view it asks for a
     * refresh at once. If the count label is missing it binds it again, and an empty label means
     * loadMarkersAsync has not set a count yet, so a refresh is requested.
     */
    public void refreshIfNeeded(){

        if(atmCountText == null && getView() != null){

            Log.d("Resume", "atmCountText == null");
            atmCountText = (TextView) getView().findViewById(R.id.atm_count);
        }

        else if(getView() == null){

            Log.d("Resume", "getView == null");
            callback.onRefreshRequested();
            return;
        }

        else{

            Log.d("Resume", "atmCountText != null");
        }

        if(atmCountText != null && atmCountText.getText().toString().isEmpty()) {

            Log.d("Resume", "refresh");
            callback.onRefreshRequested();
        }

        else if(atmCountText != null){

            Log.d("Resume", "don't refresh (atmCountText: " + atmCountText.getText().toString() + ")");
        }

        else{

            Log.d("Resume", "don't refresh");
        }
    }

    /**
     * Runs after onCreateView, so getView() here returns the inflated layout. It creates the task
     * map, preferences, main-thread repository and icon cache before anything else can use them.
     * The map is requested only when the database has rows; otherwise onMapReady never runs and
     * updateLocation keeps deferring.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        taskStates = new HashMap<>();

        filterSettings  = new AppPreferences(getActivity());
        atmRepository   = new LocalDataStore(getActivity());
        databaseEmpty   = atmRepository.countAtms() == 0;
        atmCountText    = (TextView) getView().findViewById(R.id.atm_count);

        pendingMapUpdate = false;
        initBitmapCache();

        if(!databaseEmpty) {

            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            mapFragment.getExtendedMapAsync(getMapListener());
        }

        // The location button asks the host for permission when it is missing. With a location and
        // a map it frames the selected location and the user together, or otherwise centers on the
        // user at the current zoom. In any other case it shows the location settings dialog.
        ImageView atmLocation = (ImageView) getView().findViewById(R.id.atm_location);

        atmLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!hasLocationPermission()){

                    ((MainActivity)getContext()).requestLocationPermission();
                }

                else if(userLocation != null && map != null) {

                    if (selectedAtmPosition != null) {

                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        builder.include(selectedAtmPosition);
                        builder.include(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));
                        map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 200), 500, null);
                    }

                    else {

                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()), map.getCameraPosition().zoom));
                    }
                }

                else{

                    showLocationDialog();
                }
            }
        });

        LinearLayout atmLayout = (LinearLayout) getView().findViewById(R.id.atm_layout);

        // Opens a web page in an external viewer through ACTION_VIEW.
        atmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Uri uri = Uri.parse("http://cashpoints.example/charts/");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement MapCallback leaves callback unset unless setCallback is
        // called.
        if (context instanceof MapCallback) {

            callback = (MapCallback) context;
        }
    }

    @Override
    public void onCameraChange(CameraPosition position) {

        // Only the shared zoom is kept current; visibleBounds is set once, in onMapReady.
        currentZoom = position.zoom;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout must contain the map child fragment and the atm_count, atm_location and
        // atm_layout views that onActivityCreated looks up.
        return inflater.inflate(R.layout.fragment_map_fragment, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dropping the host reference here means later callbacks find callback null unless
        // setCallback or onAttach sets it again.
        callback = null;
    }
}
