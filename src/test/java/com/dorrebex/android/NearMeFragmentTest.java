/*
 * Tests the near-me list page of the main screen under Robolectric. Most tests start from
 * MainScreen with stored sample data and a fix; others build MainActivity directly with nothing
 * stored. They check row text and order, distance units, the twenty-row limit, which of five
 * panels shows for each state of network, data, permission and fix, pull-to-refresh, and row taps.
 * Helpers render rows through the adapter, assert that a single panel is visible, and fire the
 * refresh listener by reflection.
 */
package com.dorrebex.android;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrebex.android.activity.DetailsActivity;
import com.dorrebex.android.activity.MainActivity;
import com.dorrebex.android.model.Atm;
import com.dorrebex.android.prefs.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NearMeFragmentTest extends AppTest {

    /**
     * The five views of the page that replace one another; in each state exactly one of them is
     * visible.
     */
    private static final int[] PANELS = {R.id.no_internet_text, R.id.no_data_text, R.id.grant_location_text,
            R.id.turn_on_text, R.id.listView};

    /**
     * Builds each row afresh through the adapter with no view to reuse and joins name, city and
     * distance with " | "; the list must already have an adapter.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.atm_name)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.atm_city)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.atm_distance)).getText());
        }
        return rows;
    }

    private static void assertOnlyPanel(MainScreen screen, final int panel) {
        final View page = screen.nearMePage().getView();
        // Waits for the expected panel first, then requires every other panel to be anything but
        // VISIBLE.
        AppTestSupport.waitFor(() -> page.findViewById(panel).getVisibility() == View.VISIBLE, 10000);
        for (int id : PANELS) {
            assertEquals(id == panel, page.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }

    /**
     * MainActivity opened straight, as after its data was lost; the launcher would not open it.
     */
    private static MainScreen emptyMainScreen() {
        // No splash step runs and no intent is passed.
        return MainScreen.wrap(Robolectric.buildActivity(MainActivity.class).setup());
    }

    private static void pullToRefresh(MainScreen screen) throws ReflectiveOperationException {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.nearMePage().getView().findViewById(R.id.swipe_refresh_layout);
        // The refresh listener has no public getter, so its private field is read by reflection; a
        // renamed field throws NoSuchFieldException. Refreshing is set first, as the gesture would
        // set it, before onRefresh is called.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void listShowsTheSelectedPlacesNearestFirst() throws Exception {
        MainScreen screen = MainScreen.ready();

        // Distances under a kilometre show as whole metres and longer ones as kilometres with two
        // decimals, for example 132 m and 1.21 km.
        assertEquals("[Central Station | Rivertown | 132 m, Market Hall | Rivertown | 425 m, "
                + "Harbour Road 5, Old Town | Rivertown | 1.21 km, University Library | Rivertown | 2.57 km]",
                rows(screen.list()).toString());
        assertOnlyPanel(screen, R.id.listView);
        // A freshly made row gets its logo later, so its drawable is awaited.
        final ImageView logo = (ImageView) screen.list().getAdapter().getView(0, null, screen.list()).findViewById(R.id.atm_logo);
        AppTestSupport.waitFor(() -> logo.getDrawable() != null, 10000);
    }

    @Test
    public void placesAtEqualDistancesSortNearestFirst() {
        List<Atm> places = new ArrayList<>();
        // Distances 0, 1, 2, 0, … over 64 places give many ties; with this many elements
        // Collections.sort can throw when compareTo breaks its contract on ties, and the loop
        // checks the result pair by pair.
        for (int i = 0; i < 64; i++) {
            Atm place = new Atm();
            place.setDistance(i % 3);
            places.add(place);
        }
        Collections.sort(places);
        for (int i = 1; i < places.size(); i++) {
            assertTrue(places.get(i - 1).compareTo(places.get(i)) <= 0);
        }
    }

    @Test
    public void otherLocationsShowTheirPlaceAndACityFromTheAddress() throws Exception {
        AppPreferences preferences = new AppPreferences(app);
        preferences.setCheckboxAtm(false);
        preferences.setCheckboxOther(true);
        MainScreen screen = MainScreen.ready();

        // The city column comes from each place's address; for the second place that yields West
        // Gate 14.
        assertEquals("[Corner Kiosk | Rivertown | 283 m, Night Shop | West Gate 14 | 1.10 km]",
                rows(screen.list()).toString());
    }

    @Test
    public void distancesFollowTheUnitSetting() throws Exception {
        new AppPreferences(app).setShowKm(false);
        MainScreen screen = MainScreen.ready();

        // In miles the nearest row, 132 m, gives 132 / 1609.344 ≈ 0.082, shown as "0.08 mi.".
        assertTrue(rows(screen.list()).toString(), rows(screen.list()).get(0).endsWith("| 0.08 mi."));
    }

    @Test
    public void listShowsAtMostTwentyRows() throws Exception {
        // Enough copies are stored to pass the cap, yet the adapter reports exactly 20 rows; the
        // border is hidden on the last row, 19, and shown on row 18.
        AppTestSupport.storeAtmCopies(app, 100, 25);
        MainScreen screen = MainScreen.ready();

        ListView list = screen.list();
        assertEquals(20, list.getAdapter().getCount());
        assertEquals(View.GONE, list.getAdapter().getView(19, null, list).findViewById(R.id.atm_border).getVisibility());
        assertEquals(View.VISIBLE, list.getAdapter().getView(18, null, list).findViewById(R.id.atm_border).getVisibility());
    }

    @Test
    public void panelsFollowDataNetworkPermissionAndLocation() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved, removed so the offline screen sees none, and restored for
        // the second screen.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainScreen offline = emptyMainScreen();
        // With no data and no network, the granted screen shows only the no-internet panel.
        offline.answerPermission(true);
        assertOnlyPanel(offline, R.id.no_internet_text);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The permission is held now, so nothing is asked.
        MainScreen online = emptyMainScreen();
        assertOnlyPanel(online, R.id.no_data_text);
    }

    @Test
    public void withDataThePanelsAskForPermissionThenLocation() throws Exception {
        AppTestSupport.storeSampleData(app);
        // Denying leaves the grant panel with its button; a second screen, granted but with no fix
        // given, shows the turn-on panel.
        MainScreen denied = MainScreen.open();
        denied.answerPermission(false);
        assertOnlyPanel(denied, R.id.grant_location_text);
        assertEquals(View.VISIBLE, denied.nearMePage().getView().findViewById(R.id.grant_location_button).getVisibility());

        MainScreen noFix = MainScreen.open();
        noFix.answerPermission(true);
        assertOnlyPanel(noFix, R.id.turn_on_text);
    }

    @Test
    public void pullToRefreshWithoutPermissionStopsAtOnce() throws Exception {
        AppTestSupport.storeSampleData(app);
        MainScreen screen = MainScreen.open();
        screen.answerPermission(false);

        // Refreshing is set before the listener runs, so a false state afterwards shows that the
        // listener stopped it at once and explained why in a toast.
        pullToRefresh(screen);

        assertFalse(((SwipeRefreshLayout) screen.nearMePage().getView().findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        assertEquals(app.getString(R.string.grant_location), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullToRefreshWithDataReconnectsForANewFix() throws Exception {
        final MainScreen screen = MainScreen.ready();
        // A different fix is given before refreshing; once the refresh ends with the updated
        // toast, Harbour Road 5 is awaited as the nearest row.
        MainScreen.giveFix(MainScreen.fix(50.4705, 30.5480));

        pullToRefresh(screen);

        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.nearMePage().getView().findViewById(R.id.swipe_refresh_layout);
        AppTestSupport.waitFor(() -> !swipe.isRefreshing(), 10000);
        assertEquals(app.getString(R.string.list_is_updated), ShadowToast.getTextOfLatestToast());
        AppTestSupport.waitFor(() -> rows(screen.list()).get(0).startsWith("University Library") == false
                && rows(screen.list()).get(0).startsWith("Harbour Road 5"), 10000);
    }

    @Test
    public void pullToRefreshOnAnEmptyStartDownloadsTheData() throws Exception {
        MainScreen screen = emptyMainScreen();
        screen.answerPermission(true);

        // On an empty start a refresh shows the progress bar with the loading text; the activity
        // is then destroyed through the kept controller.
        pullToRefresh(screen);

        assertEquals(View.VISIBLE, screen.main.findViewById(R.id.progressBar).getVisibility());
        assertEquals(app.getString(R.string.loading_map_data),
                ((TextView) screen.main.findViewById(R.id.text_loading)).getText().toString());
        screen.controller.destroy();
    }

    @Test
    public void tappingARowOpensItsDetailsUnlessAnUpdateRuns() throws Exception {
        MainScreen screen = MainScreen.ready();
        ListView list = screen.list();
        // Position 2 is the third row, Harbour Road 5 in the sample order, and its intent carries
        // id 3 and type 11.
        View row = list.getAdapter().getView(2, null, list);

        list.performItemClick(row, 2, 0);

        Intent details = shadowOf(screen.main).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(3, details.getIntExtra("id", 0));
        assertEquals(11, details.getIntExtra("type", 0));

        // With the update flag set, the tap must start no details screen. getNextStartedActivity
        // removes each intent it returns, so the loop drains every intent started since the first
        // check; then the wait toast is expected.
        new AppPreferences(app).setAppIsUpdating(true);
        list.performItemClick(row, 2, 0);
        for (Intent started; (started = shadowOf(screen.main).getNextStartedActivity()) != null; ) {
            assertFalse(started.getComponent() != null
                    && DetailsActivity.class.getName().equals(started.getComponent().getClassName()));
        }
        assertEquals(app.getString(R.string.please_wait_for_update), ShadowToast.getTextOfLatestToast());
    }
}
