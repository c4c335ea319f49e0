/*
 * Prints what the app shows instead of asserting it; only the waits can stop the run, when their
 * timeouts pass. The steps depend on order within the one test. The location fix is set before the
 * splash is built. The server runs for the whole test and is stopped in finally even if a step
 * throws. The permission is answered before waitUntilDone. The marker loop relies on
 * getLatestDialog returning the popup of the marker just clicked.
 */
package com.dorrebex.android;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.dorrebex.android.activity.DetailsActivity;
import com.dorrebex.android.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.DataServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone does, for the README's start command: the stub data server runs, the
 * launcher opens SplashActivity, and MainScreen plays the host (it grants the location permission
 * when the app asks; the device has the fix in -Dstart.lat / -Dstart.lng). It prints what the
 * screens show, then opens the popup and the details of the first place that has an operator, and
 * starts the app again, which shows the splash popup that the download stored.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Waits up to 10 seconds for the image to get a drawable, because images may load off the main
     * thread, then reports the drawable's intrinsic width and height.
     */
    private static String shown(final ImageView image) {
        AppTestSupport.waitFor(() -> image.getDrawable() != null, 10000);
        return "shown, " + image.getDrawable().getIntrinsicWidth() + "x" + image.getDrawable().getIntrinsicHeight() + " px";
    }

    @Test
    public void start() throws Exception {
        // The start.lat and start.lng system properties override the fix. Their defaults are
        // MainScreen's coordinates turned into strings, so parseDouble reads the same values back.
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
                // A text is appended only when it differs from the last one appended, so repeated
                // polls print a value once; for example, polls of 0%, 0% and 50% give " 0% 50%".
                if (!shown.toString().endsWith(" " + text)) {
                    shown.append(' ').append(text);
                }
                return shadowOf(splash).peekNextStartedActivity() != null;
            }, 60000);
            System.out.println("Splash progress:" + shown);

            MainScreen screen = MainScreen.from(splash);
            // Grants the permission the app asked for; waitUntilDone comes only after this answer.
            screen.answerPermission(true);
            screen.waitUntilDone();

            GoogleMap map = screen.map();
            System.out.println("Map page: " + text(screen.mapPage().getView(), R.id.atm_count) + ", camera at "
                    + map.getCameraPosition().target + " zoom " + map.getCameraPosition().zoom);
            // The displayed markers depend on the camera's current zoom. A cluster prints its
            // member count and its centre, and a single marker prints its title.
            for (Marker marker : map.getDisplayedMarkers()) {
                System.out.println(marker.isCluster()
                        ? "  cluster of " + marker.getMarkers().size() + " at " + marker.getPosition()
                        : "  marker " + marker.getTitle() + " at " + marker.getPosition());
            }
            System.out.println("Near me page:");
            ListView list = screen.list();
            ListAdapter adapter = list.getAdapter();
            // Each row is built by the adapter with no recycled view, so every row is printed, not
            // just the ones on screen.
            for (int i = 0; i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                System.out.println("  " + text(row, R.id.atm_name) + " | " + text(row, R.id.atm_city) + " | "
                        + text(row, R.id.atm_distance));
            }

            // Markers are tried in turn. The first popup with a visible operator logo is followed
            // into its details and the loop stops. Every other popup is dismissed so that the next
            // click opens a fresh one.
            for (Marker marker : screen.placeMarkers()) {
                screen.mapPage().onMarkerClick(marker);
                Dialog popup = ShadowDialog.getLatestDialog();
                ImageView logo = (ImageView) popup.findViewById(R.id.image_operator);
                if (logo.getVisibility() == View.VISIBLE) {
                    System.out.println("Popup of " + ((TextView) popup.findViewById(R.id.atm_name)).getText()
                            + ": operator logo " + shown(logo));
                    popup.findViewById(R.id.atm_details).performClick();
                    // Robolectric records the started intent but does not launch it, so
                    // DetailsActivity is built from that intent here.
                    DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class,
                            shadowOf(screen.main).getNextStartedActivity()).setup().get();
                    System.out.println("Details: operator logo " + shown((ImageView) details.findViewById(R.id.image_operator)));
                    break;
                }
                popup.dismiss();
            }

            // Starts the app again after the first run's download, and prints the image_splash
            // view on the new main screen.
            MainScreen next = MainScreen.open();
            System.out.println("Next start, splash popup: image "
                    + shown((ImageView) next.main.findViewById(R.id.image_splash)));
        } finally {
            server.stop();
        }
    }
}
