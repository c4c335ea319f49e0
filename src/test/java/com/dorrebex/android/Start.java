package com.dorrebex.android;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.DataServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone does, for the README's start command: the stub data server runs, the
 * launcher opens SplashActivity, and this class plays the host (it grants the location permission
 * when the app asks and gives the device the fix in -Dstart.lat / -Dstart.lng). It prints what the
 * screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new IllegalStateException("no " + type.getSimpleName());
    }

    private static String row(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(System.getProperty("start.lat", "50.4501")));
        fix.setLongitude(Double.parseDouble(System.getProperty("start.lng", "30.5234")));
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        DataServer server = AppTestSupport.startServer(AppTestSupport.SERVER_FOLDER);
        try {
            final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                    AppTestSupport.launcherIntent(app)).setup().get();
            final TextView progress = (TextView) splash.findViewById(R.id.text_progress);
            final StringBuilder shown = new StringBuilder();
            AppTestSupport.waitFor(() -> {
                String text = progress.getText().toString();
                if (!shown.toString().endsWith(" " + text)) {
                    shown.append(' ').append(text);
                }
                return shadowOf(splash).peekNextStartedActivity() != null;
            }, 60000);
            System.out.println("Splash progress:" + shown);

            Intent next = shadowOf(splash).getNextStartedActivity();
            final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            String asked = shadowOf(main).getLastRequestedPermission().requestedPermissions[0];
            shadowOf(app).grantPermissions(asked);
            main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});

            final TextView count = (TextView) fragment(main, MapFragment.class).getView().findViewById(R.id.atm_count);
            final ListView list = (ListView) fragment(main, NearMeFragment.class).getView().findViewById(R.id.listView);
            final GoogleMap[] map = new GoogleMap[1];
            ((SupportMapFragment) fragment(main, MapFragment.class).getChildFragmentManager().findFragmentById(R.id.map))
                    .getExtendedMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            map[0] = googleMap;
                        }
                    });
            AppTestSupport.waitFor(() -> map[0] != null && !map[0].getDisplayedMarkers().isEmpty()
                    && main.findViewById(R.id.progressBar).getVisibility() == View.GONE
                    && list.getAdapter() != null, 30000);

            System.out.println("Map page: " + count.getText() + ", camera at " + map[0].getCameraPosition().target
                    + " zoom " + map[0].getCameraPosition().zoom);
            for (Marker marker : map[0].getDisplayedMarkers()) {
                System.out.println(marker.isCluster()
                        ? "  cluster of " + marker.getMarkers().size() + " at " + marker.getPosition()
                        : "  marker " + marker.getTitle() + " at " + marker.getPosition());
            }
            System.out.println("Near me page:");
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                System.out.println("  " + row(row, R.id.atm_name) + " | " + row(row, R.id.atm_city) + " | "
                        + row(row, R.id.atm_distance));
            }
        } finally {
            server.stop();
        }
    }
}
