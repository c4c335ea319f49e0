/*
 * Tests the map page of the main screen under Robolectric, each test starting from a MainScreen.
 * The tests cover one marker per selected place with a logo shared by manufacturer, the marker
 * sets after filter changes, the grouped count text, where the camera goes, clusters and their
 * tap, the popup a marker opens, the my-location button with and without permission or a fix, and
 * the count layout's link. The helpers turn markers into a sorted set of titles, read the count
 * label, find a marker by title and wait out a filter change.
 */
package com.dorrebex.android;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.dorrebex.android.custom.AtmPopupDialog;
import com.dorrebex.android.custom.TransparentDialog;
import com.dorrebex.android.model.Atm;
import com.dorrebex.android.prefs.AppPreferences;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest extends AppTest {

    /**
     * A sorted set makes the assertions independent of marker order; equal titles would collapse
     * into one entry.
     */
    private static TreeSet<String> titles(List<Marker> markers) {
        TreeSet<String> titles = new TreeSet<>();
        for (Marker marker : markers) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    private static String count(MainScreen screen) {
        return ((TextView) screen.mapPage().getView().findViewById(R.id.atm_count)).getText().toString();
    }

    /**
     * Looks through the expanded markers, so a place inside a cluster is found too; a missing
     * title fails the test.
     */
    private static Marker marker(MainScreen screen, String title) {
        for (Marker marker : screen.placeMarkers()) {
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    private static void changeFilters(final MainScreen screen, final int expectedMarkers) {
        // Advances the main looper 600 ms so work posted with a delay after the filter change can
        // run, then waits until the expanded marker count reaches the expected number.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        AppTestSupport.waitFor(() -> screen.placeMarkers().size() == expectedMarkers, 20000);
    }

    @Test
    public void mapShowsOneMarkerPerSelectedPlaceWithItsManufacturerLogo() throws Exception {
        MainScreen screen = MainScreen.ready();

        List<Marker> markers = screen.placeMarkers();
        assertEquals("[1, 2, 3, 4]", titles(markers).toString());
        assertEquals("4 loc.", count(screen));
        Map<String, BitmapDescriptor> logos = new HashMap<>();
        for (Marker marker : markers) {
            // Each marker carries its Atm as data, and its title is that Atm's id as text.
            Atm atm = (Atm) marker.getData();
            assertEquals(marker.getTitle(), "" + atm.getAtmId());
            assertEquals(32, marker.getIcon().getBitmap().getWidth());
            // Markers of one manufacturer must share the very same icon object: the logos map
            // records the first icon seen for each manufacturer id and compares later ones by
            // identity.
            BitmapDescriptor logo = logos.get(atm.getManufacturerId());
            if (logo != null) {
                assertSame(logo, marker.getIcon());
            }
            logos.put(atm.getManufacturerId(), marker.getIcon());
        }
        // The four places use exactly two manufacturers, each with its own icon.
        assertEquals(2, logos.size());
        assertNotSame(logos.get("mf-101"), logos.get("mf-202"));

        ((CheckBox) screen.main.findViewById(R.id.checkbox_tellers)).setChecked(true);
        // Ticking the tellers box adds places 21 and 22, so six markers are expected.
        changeFilters(screen, 6);
        assertEquals("[1, 2, 21, 22, 3, 4]", titles(screen.placeMarkers()).toString());
        assertEquals("6 loc.", count(screen));

        screen.main.findViewById(R.id.switch_buy).performClick();
        // The buy switch changes the set rather than shrinking it: 2, 4 and 22 leave, 5 joins, and
        // the count is back at 4.
        changeFilters(screen, 4);
        assertEquals("[1, 21, 3, 5]", titles(screen.placeMarkers()).toString());
        assertEquals("4 loc.", count(screen));
    }

    @Test
    public void countsOfAThousandOrMoreTakeAnApostrophe() throws Exception {
        // Copies are stored before the sample data; the expected text 1'234 shows the thousands
        // set off by an apostrophe.
        AppTestSupport.storeAtmCopies(app, 1000, 1230);
        AppTestSupport.storeSampleData(RuntimeEnvironment.getApplication());
        // No fix is given here, so instead of waitUntilDone only a non-empty count label is
        // awaited.
        final MainScreen screen = MainScreen.open();
        screen.answerPermission(true);

        AppTestSupport.waitFor(() -> !count(screen).isEmpty(), 20000);
        assertEquals("1'234 loc.", count(screen));
    }

    @Test
    public void cameraIncludesTheSearchCentreAndTheNearestPlace() throws Exception {
        MainScreen screen = MainScreen.ready();

        // The visible bounds must hold both the fix given by MainScreen and marker 1, at a zoom
        // above 12.
        LatLngBounds visible = screen.map().getProjection().getVisibleRegion().latLngBounds;
        assertTrue(visible.contains(new LatLng(MainScreen.LATITUDE, MainScreen.LONGITUDE)));
        assertTrue(visible.contains(marker(screen, "1").getPosition()));
        assertTrue(screen.map().getCameraPosition().zoom > 12);
    }

    @Test
    public void nearMarkersFormAClusterThatZoomsInWhenTapped() throws Exception {
        MainScreen screen = MainScreen.ready();
        GoogleMap map = screen.map();
        // At zoom 8 the four sample markers sit close enough to fall into a single cluster.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.45, 30.52), 8));

        List<Marker> displayed = map.getDisplayedMarkers();
        assertEquals(1, displayed.size());
        Marker cluster = displayed.get(0);
        assertTrue(cluster.isCluster());
        assertEquals(4, cluster.getMarkers().size());
        // Fewer than 10 markers take the first background, with the count drawn on a copy of it.
        assertEquals(BitmapFactory.decodeResource(screen.main.getResources(), R.drawable.n1).getWidth(),
                cluster.getIcon().getBitmap().getWidth());

        // The fragment's click handler is called directly; afterwards the camera has zoomed past
        // 12 with every cluster member in view, and the cluster has split into several displayed
        // markers.
        screen.mapPage().onMarkerClick(cluster);

        assertTrue(map.getCameraPosition().zoom > 12);
        for (Marker marker : cluster.getMarkers()) {
            assertTrue(map.getProjection().getVisibleRegion().latLngBounds.contains(marker.getPosition()));
        }
        assertTrue(map.getDisplayedMarkers().size() > 1);
    }

    @Test
    public void tappingAMarkerOnTheMapPageOpensItsPopup() throws Exception {
        MainScreen screen = MainScreen.ready();

        Marker marker = marker(screen, "3");
        screen.mapPage().onMarkerClick(marker);

        // The popup is taken as the newest dialog; its share, directions and details views are
        // each tagged with the marker's own Atm object.
        AtmPopupDialog popup = (AtmPopupDialog) ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals("Harbour Road 5", ((TextView) popup.findViewById(R.id.atm_name)).getText().toString());
        assertEquals("Inside the harbour exchange office.",
                ((TextView) popup.findViewById(R.id.atm_description)).getText().toString());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.image_operator).getVisibility());
        for (int id : new int[]{R.id.atm_share, R.id.atm_directions, R.id.atm_details}) {
            assertSame(marker.getData(), popup.findViewById(id).getTag());
        }
        popup.dismiss();

        // On another page the map does not open it.
        screen.main.nearMe(null);
        // nearMe(null) switches the page; the check is that the newest dialog is still the
        // dismissed popup, compared by identity.
        screen.mapPage().onMarkerClick(marker(screen, "1"));
        assertSame(popup, ShadowDialog.getLatestDialog());
    }

    @Test
    public void popupOfAnOtherLocationDescribesItsManufacturer() throws Exception {
        // The preference is written before the screen is built, so the other-locations filter is
        // already on and marker 31 exists.
        new AppPreferences(RuntimeEnvironment.getApplication()).setCheckboxOther(true);
        MainScreen screen = MainScreen.ready();

        screen.mapPage().onMarkerClick(marker(screen, "31"));

        AtmPopupDialog popup = (AtmPopupDialog) ShadowDialog.getLatestDialog();
        assertEquals("Corner Kiosk", ((TextView) popup.findViewById(R.id.atm_name)).getText().toString());
        // For such a place the description names its manufacturer and what it supports, and the
        // operator image is hidden.
        assertEquals("Counter Pay location.\nSupports: Bitcoin - Buy only",
                ((TextView) popup.findViewById(R.id.atm_description)).getText().toString());
        assertEquals(View.GONE, popup.findViewById(R.id.image_operator).getVisibility());
    }

    @Test
    public void myLocationButtonZoomsToTheUserAndTheSelectedPlace() throws Exception {
        MainScreen screen = MainScreen.ready();
        GoogleMap map = screen.map();
        // The camera is first sent far from the fix at zoom 15, so the button has to move it back
        // for the test to pass.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(10, 10), 15));

        screen.mapPage().getView().findViewById(R.id.atm_location).performClick();

        LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
        assertTrue(visible.contains(new LatLng(MainScreen.LATITUDE, MainScreen.LONGITUDE)));
        assertTrue(visible.contains(marker(screen, "1").getPosition()));
    }

    @Test
    public void myLocationButtonAsksForThePermissionWhenItIsDenied() throws Exception {
        AppTestSupport.storeSampleData(RuntimeEnvironment.getApplication());
        MainScreen screen = MainScreen.open();
        // With permission denied, the button must make a new request; the request objects are
        // compared by identity, not by content.
        screen.answerPermission(false);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.main).getLastRequestedPermission();

        screen.mapPage().getView().findViewById(R.id.atm_location).performClick();

        assertNotSame(asked, shadowOf(screen.main).getLastRequestedPermission());
    }

    @Test
    public void withoutALocationTheUseLocationDialogShowsOnceAndTheButtonOffersIt() throws Exception {
        AppTestSupport.storeSampleData(RuntimeEnvironment.getApplication());
        MainScreen screen = MainScreen.open();
        screen.answerPermission(true);
        // Permission is granted but no fix was given, so the use-location dialog is awaited.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null, 20000);

        TransparentDialog dialog = (TransparentDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.app.getString(R.string.use_location),
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        dialog.findViewById(R.id.dialog_negative).performClick();

        ((CheckBox) screen.main.findViewById(R.id.checkbox_tellers)).setChecked(true);
        // A filter change, with its delayed work and a finished load, must not bring the dialog
        // back: the newest dialog stays the dismissed one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        AppTestSupport.waitFor(() -> screen.main.findViewById(R.id.progressBar).getVisibility() == View.GONE, 20000);
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // The location button is what shows a dialog again: a new one, and open.
        screen.mapPage().getView().findViewById(R.id.atm_location).performClick();
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void countLayoutOpensTheChartsPage() throws Exception {
        MainScreen screen = MainScreen.ready();

        screen.mapPage().getView().findViewById(R.id.atm_layout).performClick();

        // The layout starts a view intent on the charts address rather than an activity of the
        // app.
        Intent charts = shadowOf(screen.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, charts.getAction());
        assertEquals("http://cashpoints.example/charts/", charts.getDataString());
        assertFalse(charts.getDataString().isEmpty());
    }
}
