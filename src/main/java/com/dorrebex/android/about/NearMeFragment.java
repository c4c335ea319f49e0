/*
 * Shows the locally stored buy or sell places, sorted by distance from the last known location, in
 * a swipe-to-refresh list. The host activity pushes each location fix in through onLocationUpdated
 * with a request key. searchNearby then loads the records chosen in the preferences, measures
 * distances and sorts them on a database thread. It posts the result back to the main thread,
 * fills the adapter and tells the host which place is nearest. updateEmptyState picks which single
 * panel to show: no internet, no data, grant permission, turn on location, or the list.
 * resetRequestState cancels a pending key, so a stale search stops measuring and never reaches the
 * UI.
 */
package com.dorrebex.android.about;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrebex.android.R;
import com.dorrebex.android.activity.DetailsActivity;
import com.dorrebex.android.activity.MainActivity;
import com.dorrebex.android.adapter.AtmAdapter;
import com.dorrebex.android.database.DatabaseCallback;
import com.dorrebex.android.database.DatabaseManager;
import com.dorrebex.android.database.LocalDataStore;
import com.dorrebex.android.model.Atm;
import com.dorrebex.android.prefs.AppPreferences;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The hosting context must implement LocationListener to receive the nearest place, and the
 * refresh gesture casts the activity to MainActivity.
 */
public class NearMeFragment extends Fragment {

    /**
     * Set in onAttach only when the context implements the interface, and cleared in onDetach.
     */
    private LocationListener listener;
    /**
     * Last fix passed to onLocationUpdated; null means no location is available, which leads to
     * the turn-on-location panel.
     */
    private Location location;
    private ListView listView;
    private AtmAdapter adapter;
    private LocalDataStore atmQuery;
    // request key -> 1 while a location result is pending for it, 0 once cancelled
    private HashMap<Integer, Integer> requestStates;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Fixed once in onActivityCreated and never recomputed. It decides whether a refresh downloads
     * data or reconnects, and it silences the refresh toasts.
     */
    private boolean initiallyEmpty;
    /**
     * Set when a refresh started a data download, so the next onLocationUpdated skips the
     * turn-on-location toast; cleared after every update.
     */
    private boolean refreshRequested;
    private AppPreferences preferences;

    public interface LocationListener {
        void showNearestAtm(LatLng nearestLatLng);
    }

    /**
     * Builds two throwaway Location objects so the platform's distanceTo can give the distance in
     * metres; the provider strings only label them.
     */
    private float distanceBetween(LatLng myLocation, LatLng atmLocation) {
        Location startPoint = new Location("My Location");
        startPoint.setLatitude(myLocation.latitude);
        startPoint.setLongitude(myLocation.longitude);

        Location endPoint = new Location("ATM Location");
        endPoint.setLatitude(atmLocation.latitude);
        endPoint.setLongitude(atmLocation.longitude);

        return startPoint.distanceTo(endPoint);
    }

    /**
     * Joins up to three lists in a fixed order: ATMs, then other locations, then tellers. Each
     * list is added only if its checkbox preference is on, and with none checked the result is
     * empty. The parameter shadows the atmQuery field, so queries run against whatever databases
     * the caller opened.
     */
    private List<Atm> loadAtms(LocalDataStore atmQuery) {
        List<Atm> results = new ArrayList<>();

        // A preference value of exactly 55 takes the buy lists; any other value takes the sell
        // lists.
        if (preferences.getShowTypeBuy() == 55) { // BUY
            Log.d("NearMeList: ","BUY");
            if (preferences.getCheckboxAtm()) {
                results.addAll(atmQuery.getFiatToCryptoAtms());
                Log.d("NearMeList: ","ATM");
            }
            if (preferences.getCheckboxOther()) {
                results.addAll(atmQuery.getFiatToCryptoOtherLocations());
                Log.d("NearMeList: ","OTHER");
            }
            if (preferences.getCheckboxTellers()) {
                results.addAll(atmQuery.getFiatToCryptoTellers());
                Log.d("NearMeList: ","TELLER");
            }
        } else { // SELL
            Log.d("NearMeList: ","SELL");
            if (preferences.getCheckboxAtm()) {
                results.addAll(atmQuery.getCryptoToFiatAtms());
                Log.d("NearMeList: ","ATM");
            }
            if (preferences.getCheckboxOther()) {
                results.addAll(atmQuery.getCryptoToFiatOtherLocations());
                Log.d("NearMeList: ","OTHER");
            }
            if (preferences.getCheckboxTellers()) {
                results.addAll(atmQuery.getCryptoToFiatTellers());
                Log.d("NearMeList: ","TELLER");
            }
        }

        return results;
    }

    /**
     * Works asynchronously: nothing is returned, and the UI changes later on the main thread. With
     * no location it skips the database and goes straight to the empty-state check.
     */
    private void searchNearby(final int requestKey) {

        if (location != null) {
            // The fix at the time of the request; a later update can change or clear the field.
            final Location origin = location;
            DatabaseManager.getInstance(getContext()).newExecutionThread(new DatabaseCallback() {
                @Override
                public void onDatabaseReady(SQLiteDatabase writableDatabase, SQLiteDatabase readableDatabase) {
                    // A fresh store is built over the databases this thread received, rather than
                    // using the atmQuery field.
                    LocalDataStore atmQuery = new LocalDataStore(writableDatabase, readableDatabase);

                    final List<Atm> results = loadAtms(atmQuery);

                    // The key is checked on every pass, so resetRequestState stops the distance
                    // work partway through. Places left unmeasured then keep their previous
                    // distance.
                    for (int i = 0; i < results.size() && requestStates.get(requestKey) == 1; i++) {
                        Atm atm = results.get(i);
                        float distance = distanceBetween(new LatLng(origin.getLatitude(), origin.getLongitude()), new LatLng(atm.getLatitude(), atm.getLongitude()));
                        atm.setDistance(distance);
                    }

                    // If Collections.sort throws IllegalArgumentException, the exception is
                    // swallowed and the list is used as it stands. On success the nearest place is
                    // first, because Atm compares by ascending distance.
                    try {
                        Collections.sort(results);
                    } catch (IllegalArgumentException e) {
                    }

                    // A key cancelled during the work posts nothing, so a newer request's results
                    // are not overwritten.
                    if (requestStates.get(requestKey) == 1) {
                        // Adapter, ListView and listener calls must run on the UI thread, so the
                        // update is posted to the main looper.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A screen left meanwhile has no view and no listener to show
                                // the results.
                                if (getView() == null) {
                                    return;
                                }
                                if (adapter != null) {
                                    adapter.setItems(results);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    adapter = new AtmAdapter(getActivity(), results);
                                    listView.setAdapter(adapter);
                                }

                                // Index 0 is the nearest place after the sort. An empty result
                                // reports null to the listener and does not refresh the
                                // empty-state panels.
                                if (results.size() > 0) {
                                    Atm nearestAtm = results.get(0);
                                    LatLng latLng = new LatLng(nearestAtm.getLatitude(), nearestAtm.getLongitude());
                                    updateEmptyState();
                                    listener.showNearestAtm(latLng);
                                } else {
                                    listener.showNearestAtm(null);
                                }
                            }
                        });
                    }
                }
            }).start();

        } else {
            // Without a location this shows the turn-on or permission panel, unless the data or
            // network checks come first.
            updateEmptyState();
            listener.showNearestAtm(null);
        }
    }

    /**
     * Returns true whenever any active network is reported; the network's connected state is not
     * checked.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectionManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
        return networkInfo != null;
    }

    /**
     * Only fine location is checked; coarse permission alone counts as not granted.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The branches are checked in order and the first match wins, so missing data outranks missing
     * permission, which outranks a missing location. Each branch makes exactly one panel visible
     * and hides the other four. For example, with stored places, permission granted and location
     * null, only the turn-on-location panel shows.
     */
    private void updateEmptyState() {
        DatabaseManager.getInstance(getActivity()).execute(new DatabaseCallback() {
            @Override
            public void onDatabaseReady(SQLiteDatabase writableDatabase, SQLiteDatabase readableDatabase) {
                LocalDataStore atmQuery = new LocalDataStore(writableDatabase, readableDatabase);
                // countAtms is queried again in the next condition; zero stored places always
                // hides the list, whatever the location.
                if (atmQuery.countAtms() == 0 && !isNetworkAvailable()) {
                    showNoInternet();
                    hideList();
                    hideNoData();
                    hideTurnOnLocation();
                    hideGrantLocation();
                } else if (atmQuery.countAtms() == 0 && isNetworkAvailable()) {
                    showNoData();
                    hideList();
                    hideNoInternet();
                    hideTurnOnLocation();
                    hideGrantLocation();
                } else if (isVisible() && !hasLocationPermission()) {
                    showGrantLocation();
                    hideList();
                    hideTurnOnLocation();
                    hideNoData();
                    hideNoInternet();
                } else if (location == null) {
                    showTurnOnLocation();
                    hideList();
                    hideNoInternet();
                    hideNoData();
                    hideGrantLocation();
                } else {
                    showList();
                    hideNoInternet();
                    hideNoData();
                    hideTurnOnLocation();
                    hideGrantLocation();
                }
            }
        });
    }

    public void showGrantLocation() {
        // getView() must be non-null, so this and the other show and hide helpers work only
        // between onCreateView and view destruction.
        TextView text = (TextView) getView().findViewById(R.id.grant_location_text);
        Button button = (Button) getView().findViewById(R.id.grant_location_button);
        text.setVisibility(View.VISIBLE);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Marks the key as cancelled (0), so any search already running for it stops measuring and
     * posts nothing. The map is created on demand in case this runs before onActivityCreated.
     */
    public void resetRequestState(final int requestKey) {
        if (requestStates == null) {
            requestStates = new HashMap<>();
        }

        requestStates.put(requestKey, 0);
    }

    /**
     * Entry point for each location fix. It records the fix, marks the key as pending and starts a
     * search when attached. Then it ends any running refresh spinner and shows a toast unless the
     * list started empty.
     */
    public void onLocationUpdated(Location loc, final int requestKey) {

        location = loc;

        if (requestStates == null) {
            requestStates = new HashMap<>();
        }

        // Must be set before searchNearby, because the background loop and the post check this
        // value for 1.
        requestStates.put(requestKey, 1);

        // A detached fragment skips the search, but the key stays pending and the spinner handling
        // below still runs.
        if (getActivity() != null) {
            searchNearby(requestKey);
        }

        // A non-null fix after a manual refresh counts as a successful update; null counts as
        // location switched off.
        if (location != null) {
            if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
                if (getActivity() != null) {
                    if (!initiallyEmpty) {
                        Toast.makeText(getActivity(), R.string.list_is_updated, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else {
            if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
                // refreshRequested is still true here when this update follows a refresh that
                // started a download, so the warning is skipped.
                if (!initiallyEmpty && !refreshRequested) {
                    Toast.makeText(getActivity(), R.string.turn_on_location, Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Reset after every update, so the toast suppression lasts for only one location update.
        refreshRequested = false;
    }

    /**
     * DetailsActivity receives the place id and its type value, which together identify the record
     * to open.
     */
    public void showDetails(Atm atm) {
        Intent intent = new Intent(getActivity(), DetailsActivity.class);
        intent.putExtra("id", atm.getAtmId());
        intent.putExtra("type", atm.getType());
        startActivity(intent);
    }

    public void hideGrantLocation() {
        TextView text = (TextView) getView().findViewById(R.id.grant_location_text);
        Button button = (Button) getView().findViewById(R.id.grant_location_button);
        text.setVisibility(View.GONE);
        button.setVisibility(View.GONE);
    }

    public void showTurnOnLocation() {
        TextView text = (TextView) getView().findViewById(R.id.turn_on_text);
        text.setVisibility(View.VISIBLE);

        Button button = (Button) getView().findViewById(R.id.turn_on_button);
        button.setVisibility(View.VISIBLE);
    }

    public void hideTurnOnLocation() {
        TextView text = (TextView) getView().findViewById(R.id.turn_on_text);
        text.setVisibility(View.GONE);

        Button button = (Button) getView().findViewById(R.id.turn_on_button);
        button.setVisibility(View.GONE);
    }

    public void showNoInternet() {
        TextView text = (TextView) getView().findViewById(R.id.no_internet_text);
        text.setVisibility(View.VISIBLE);
    }

    public void hideNoInternet() {
        TextView text = (TextView) getView().findViewById(R.id.no_internet_text);
        text.setVisibility(View.GONE);
    }

    public void showNoData() {
        TextView text = (TextView) getView().findViewById(R.id.no_data_text);
        text.setVisibility(View.VISIBLE);
    }

    public void hideNoData() {
        TextView text = (TextView) getView().findViewById(R.id.no_data_text);
        text.setVisibility(View.GONE);
    }

    /**
     * Looks up the ListView lazily in case it has not been set yet; showList and hideList both
     * need an attached view.
     */
    public void showList() {
        if (listView != null) {
            listView.setVisibility(View.VISIBLE);
        } else {
            listView = (ListView) getView().findViewById(R.id.listView);
            listView.setVisibility(View.VISIBLE);
        }
    }

    public void hideList() {
        if (listView != null) {
            listView.setVisibility(View.GONE);
        } else {
            listView = (ListView) getView().findViewById(R.id.listView);
            listView.setVisibility(View.GONE);
        }
    }

    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Replaces any map created earlier by resetRequestState or onLocationUpdated, so keys
        // recorded before this point are lost.
        requestStates = new HashMap<>();
        preferences = new AppPreferences(getContext());
        atmQuery = new LocalDataStore(getActivity());
        // Measured synchronously on the calling thread through a store built from the activity.
        initiallyEmpty = atmQuery.countAtms() == 0;
        listView = (ListView) getView().findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // While an update is running, taps show a centred wait toast instead of opening
                // details.
                if (preferences.getAppIsUpdating()) {
                    Toast toast = Toast.makeText(getContext(), R.string.please_wait_for_update, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // The item's Atm is read from the row view's tag, which the adapter is
                    // expected to set.
                    Atm atm = (Atm) view.getTag();
                    showDetails(atm);
                }
            }
        });

        swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.bars);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (getActivity() != null) {
                    // Without permission the spinner is stopped at once, because no location
                    // update will arrive to stop it.
                    if (!hasLocationPermission()) {
                        swipeRefresh.setRefreshing(false);
                        Toast.makeText(getActivity(), R.string.grant_location, Toast.LENGTH_SHORT).show();
                    } else {
                        // An empty start asks the activity to download data; otherwise it
                        // reconnects. Either path ends the spinner through a later
                        // onLocationUpdated.
                        if (initiallyEmpty) {
                            refreshRequested = true;
                            ((MainActivity) getActivity()).startDataDownload(false);
                        } else {
                            ((MainActivity) getActivity()).reconnectForRefresh();
                        }
                    }
                }
            }
        });

        refreshRequested = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the context does not implement LocationListener, the field stays null.
        if (context instanceof LocationListener) {
            listener = (LocationListener) context;
        }
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_near_me_fragment, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so a detached fragment holds no reference to the activity.
        listener = null;
    }
}
