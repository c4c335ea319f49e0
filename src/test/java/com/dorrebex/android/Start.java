package com.dorrebex.android;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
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
 * launcher opens SplashActivity, and MainScreen plays the host (it grants the location permission
 * when the app asks; the device has the fix in -Dstart.lat / -Dstart.lng). It prints what the
 * screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void start() throws Exception {
        MainScreen.giveFix(MainScreen.fix(Double.parseDouble(System.getProperty("start.lat", "" + MainScreen.LATITUDE)),
                Double.parseDouble(System.getProperty("start.lng", "" + MainScreen.LONGITUDE))));
        DataServer server = AppTestSupport.startServer(AppTestSupport.SERVER_FOLDER);
        try {
            final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                    AppTestSupport.launcherIntent(RuntimeEnvironment.getApplication())).setup().get();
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

            MainScreen screen = MainScreen.from(splash);
            screen.answerPermission(true);
            screen.waitUntilDone();

            GoogleMap map = screen.map();
            System.out.println("Map page: " + text(screen.mapPage().getView(), R.id.atm_count) + ", camera at "
                    + map.getCameraPosition().target + " zoom " + map.getCameraPosition().zoom);
            for (Marker marker : map.getDisplayedMarkers()) {
                System.out.println(marker.isCluster()
                        ? "  cluster of " + marker.getMarkers().size() + " at " + marker.getPosition()
                        : "  marker " + marker.getTitle() + " at " + marker.getPosition());
            }
            System.out.println("Near me page:");
            ListView list = screen.list();
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                System.out.println("  " + text(row, R.id.atm_name) + " | " + text(row, R.id.atm_city) + " | "
                        + text(row, R.id.atm_distance));
            }
        } finally {
            server.stop();
        }
    }
}
