/*
 * Builds and drives the app's main screen under Robolectric for the tests. Static helpers put a
 * GPS fix in the shadow location manager and follow the launcher route: the splash activity is set
 * up, the main looper is advanced one second, and the activity it started is set up and wrapped.
 * An instance keeps the controller and the activity. It answers the pending permission request,
 * finds the two page fragments, the list and the map, and waits until the page has finished
 * loading. Stored data and the fix go in before opening, as granted() does.
 */
package com.dorrebex.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.SupportMapFragment;
import com.dorrebex.android.about.MapFragment;
import com.dorrebex.android.about.NearMeFragment;
import com.dorrebex.android.activity.MainActivity;
import com.dorrebex.android.activity.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen as the phone reaches it with stored data: the launcher opens SplashActivity,
 * which opens MainActivity a second later; the host then answers the permission request.
 */
public final class MainScreen {

    /**
     * Coordinates of the fix that granted() supplies; tests check that the camera's visible bounds
     * contain this point.
     */
    public static final double LATITUDE = 50.4501;
    public static final double LONGITUDE = 30.5234;

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can drive the activity's lifecycle, as one test does when it destroys the
     * activity.
     */
    public final ActivityController<MainActivity> controller;
    public final MainActivity main;

    private MainScreen(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.main = controller.get();
    }

    /**
     * Builds a GPS-provider location at the given point, stamped with the current wall-clock time.
     */
    public static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    public static void giveFix(Location fix) {
        Context app = RuntimeEnvironment.getApplication();
        // Hands the fix to the shadow location manager; granted() does this before opening, so the
        // fix is already there when the new activity starts asking.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /**
     * Opens the main screen without answering the permission request.
     */
    public static MainScreen open() {
        Application app = RuntimeEnvironment.getApplication();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, AppTestSupport.launcherIntent(app))
                .setup().get();
        // Advances the main looper by one second so the splash screen's delayed start of
        // MainActivity runs; without it from() finds no started intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return from(splash);
    }

    /**
     * Starts the activity that the splash screen asked for.
     */
    public static MainScreen from(SplashActivity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        // setup() takes the activity through create, start and resume with the intent the splash
        // screen started.
        return wrap(Robolectric.buildActivity(MainActivity.class, next).setup());
    }

    public static MainScreen wrap(ActivityController<MainActivity> controller) {
        return new MainScreen(controller);
    }

    /**
     * Stored sample data and a fix at the sample city; the host grants the permission.
     */
    public static MainScreen granted() throws Exception {
        AppTestSupport.storeSampleData(RuntimeEnvironment.getApplication());
        giveFix(fix(LATITUDE, LONGITUDE));
        MainScreen screen = open();
        screen.answerPermission(true);
        return screen;
    }

    /**
     * As granted, once the list and the map are done.
     */
    public static MainScreen ready() throws Exception {
        MainScreen screen = granted();
        screen.waitUntilDone();
        return screen;
    }

    public void answerPermission(boolean grant) {
        // The activity must already have asked for a permission, since its last request is read
        // here. On grant the permissions are first given to the shadow application, so later
        // permission checks pass, and then the activity's result callback is called with the
        // request code it used.
        String[] permissions = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        if (grant) {
            shadowOf(app).grantPermissions(permissions);
        }
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, permissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /**
     * The list is filled, and the map holds as many markers as its count says, with the overlay
     * hidden.
     */
    public void waitUntilDone() {
        // Done means the progress bar is gone, the list has an adapter, and the count text equals
        // the expanded marker count plus " loc.", for example 4 markers and "4 loc.".
        final TextView count = (TextView) mapPage().getView().findViewById(R.id.atm_count);
        AppTestSupport.waitFor(() -> main.findViewById(R.id.progressBar).getVisibility() == View.GONE
                && list().getAdapter() != null && count.getText().length() > 0
                && count.getText().toString().equals(placeMarkers().size() + " loc."), 20000);
    }

    /**
     * Searches only the activity's top-level fragments, returns the first of the given type, and
     * throws if none is attached.
     */
    public <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new IllegalStateException("no " + type.getSimpleName());
    }

    public MapFragment mapPage() {
        return fragment(MapFragment.class);
    }

    public NearMeFragment nearMePage() {
        return fragment(NearMeFragment.class);
    }

    public ListView list() {
        return (ListView) nearMePage().getView().findViewById(R.id.listView);
    }

    public GoogleMap map() {
        // The map arrives through a callback, so a one-element array carries it out of the
        // anonymous class; idling the main looper lets the callback run, and null is returned if
        // it has not run.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) mapPage().getChildFragmentManager().findFragmentById(R.id.map))
                .getExtendedMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /**
     * Every place marker on the map, inside clusters or not.
     */
    public List<Marker> placeMarkers() {
        // Clusters are replaced by their member markers, so the list holds the same places at any
        // zoom.
        List<Marker> markers = new ArrayList<>();
        for (Marker marker : map().getDisplayedMarkers()) {
            if (marker.isCluster()) {
                markers.addAll(marker.getMarkers());
            } else {
                markers.add(marker);
            }
        }
        return markers;
    }
}
