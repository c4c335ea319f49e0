/*
 * Robolectric tests of the main screen, run against the stub server and a new database. They cover
 * filters, menu updates and the weekly prompt, the splash popup, the location permission, starting
 * offline and leaving mid-search. Each test opens the screen through MainScreen (ready, open or
 * granted) and acts on views, menu items, connectivity or stored preferences. It then advances the
 * main looper, either directly or through AppTestSupport.waitFor while real threads load data.
 * Finally it checks list rows, map markers, the overlay, toasts and preferences.
 */
package com.dorrebex.android;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorrebex.android.custom.TransparentDialog;
import com.dorrebex.android.database.DatabaseCallback;
import com.dorrebex.android.database.DatabaseManager;
import com.dorrebex.android.database.LocalDataStore;
import com.dorrebex.android.prefs.AppPreferences;
import com.dorrebex.android.receiver.ConnectivityReceiver;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    private AppPreferences preferences;

    @Before
    public void setUp() {
        preferences = new AppPreferences(app);
    }

    private static int rows(MainScreen screen) {
        // Counts the adapter's items rather than child views, so rows off screen count too; this
        // throws when the list has no adapter.
        return screen.list().getAdapter().getCount();
    }


    private static boolean overlayShown(MainScreen screen) {
        // The progress bar's visibility is taken as whether the loading overlay is up.
        return screen.main.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE;
    }

    @Test
    public void filtersAreStoredAndRefreshListAndMap600msAfterTheLastChange() throws Exception {
        MainScreen screen = MainScreen.ready();
        CheckBox tellers = (CheckBox) screen.main.findViewById(R.id.checkbox_tellers);
        CheckBox other = (CheckBox) screen.main.findViewById(R.id.checkbox_other);

        tellers.setChecked(true);
        // The second change comes 400 ms after the first. At the next check, 800 ms in, the
        // overlay is up but the list keeps its 4 rows. 200 ms more reaches 600 ms after the last
        // change, after which 8 rows and 8 markers show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        other.setChecked(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(overlayShown(screen));
        assertEquals(4, rows(screen));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        // Lets the refresh finish before the stored filters and counts are read.
        screen.waitUntilDone();
        assertTrue(preferences.getCheckboxTellers() && preferences.getCheckboxOther());
        assertEquals(8, rows(screen));
        assertEquals(8, screen.placeMarkers().size());
    }

    @Test
    public void uncheckingTheOnlyCheckedFilterIsUndone() throws Exception {
        AppTestSupport.storeSampleData(app);
        MainScreen screen = MainScreen.open();
        CheckBox atm = (CheckBox) screen.main.findViewById(R.id.checkbox_atm);

        // Unchecking the only checked type box is put back at once, and no refresh overlay
        // appears.
        atm.setChecked(false);

        assertTrue(atm.isChecked());
        assertTrue(preferences.getCheckboxAtm());
        assertFalse(overlayShown(screen));
    }

    @Test
    public void duringADownloadAFilterChangeIsRevertedWithAPleaseWaitToast() throws Exception {
        AppTestSupport.storeSampleData(app);
        MainScreen screen = MainScreen.open();
        // With an update marked as running, the next filter change is undone and a centered toast
        // asks to wait.
        preferences.setAppIsUpdating(true);

        screen.main.findViewById(R.id.switch_buy).performClick();

        assertFalse(((CompoundButton) screen.main.findViewById(R.id.switch_buy)).isChecked());
        assertEquals(55, preferences.getShowTypeBuy());
        assertEquals(app.getString(R.string.please_wait_for_update), ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
    }

    @Test
    public void menuUpdateReplacesTheTablesAndRefreshesListAndMap() throws Exception {
        final MainScreen screen = MainScreen.ready();
        AppTestSupport.storeAtmCopies(app, 999, 1);

        shadowOf(screen.main).clickMenuItem(R.id.action_update);

        assertTrue(overlayShown(screen));
        assertEquals(app.getString(R.string.loading_map_data),
                ((TextView) screen.main.findViewById(R.id.text_loading)).getText().toString());
        final TextView progress = (TextView) screen.main.findViewById(R.id.text_progress);
        // The two waits check that progress reaches 50% before the overlay hides. Download and
        // inserts run on real threads, hence the long timeouts.
        AppTestSupport.waitFor(() -> progress.getText().toString().equals("50%"), 30000);
        AppTestSupport.waitFor(() -> !overlayShown(screen), 40000);
        assertEquals(5, new LocalDataStore(app).countAtms());
        assertEquals(app.getString(R.string.app_data_updated), ShadowToast.getTextOfLatestToast());
        assertFalse(preferences.getAppIsUpdating());
    }

    @Test
    public void aLoaderBetweenItsTwoOpensKeepsItsHandleWhenAnotherReleases() {
        final DatabaseManager manager = DatabaseManager.getInstance(app);
        final SQLiteDatabase[] held = new SQLiteDatabase[1];

        manager.execute(new DatabaseCallback() {
            @Override
            public void onDatabaseReady(SQLiteDatabase writableDatabase, SQLiteDatabase readableDatabase) {
                // The assert right after execute needs the callback to have run by then. The
                // handle opened inside it must still be open once execute has returned.
                held[0] = manager.openWritableDatabase();
            }
        });

        assertTrue(held[0].isOpen());
        // A new database holds no ATMs, and the held writable handle still works beside a newly
        // opened readable one.
        assertEquals(0, new LocalDataStore(held[0], manager.openReadableDatabase()).countAtms());
    }

    @Test
    public void menuUpdateOfflineSaysSo() throws Exception {
        AppTestSupport.storeSampleData(app);
        MainScreen screen = MainScreen.open();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what counts as offline here, just as ConnectivityReceiver
        // checks it.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        shadowOf(screen.main).clickMenuItem(R.id.action_update);

        assertFalse(overlayShown(screen));
        assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedUpdatesToastTheCauseAndLeaveTheOldDataShown() throws Exception {
        // The server now answers from an empty folder, so the update's download yields no data:
        // the data_error toast appears and the 4 rows stay.
        serveFrom(Files.createTempDirectory("no-data").toFile());
        final MainScreen screen = MainScreen.ready();

        shadowOf(screen.main).clickMenuItem(R.id.action_update);
        AppTestSupport.waitFor(() -> ShadowToast.showedToast(app.getString(R.string.data_error)), 10000);
        AppTestSupport.waitFor(() -> !overlayShown(screen), 10000);
        assertEquals(4, rows(screen));
        assertFalse(preferences.getAppIsUpdating());

        // Update works again; the network goes while that download runs.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(screen.main).clickMenuItem(R.id.action_update);
        assertTrue(overlayShown(screen));
        // Taking the network away after the overlay appears makes this running download end with
        // update_failed instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AppTestSupport.waitFor(() -> ShadowToast.showedToast(app.getString(R.string.update_failed)), 10000);
        AppTestSupport.waitFor(() -> !overlayShown(screen), 10000);
    }

    @Test
    public void weeklyPromptYesDownloadsAndThenConnects() throws Exception {
        AppTestSupport.storeAtmCopies(app, 999, 1);
        // Seven days since the last update is enough for the prompt to appear at start; six days,
        // below, is not.
        preferences.setLastUpdateDate(new DateTime().minusDays(7));
        final MainScreen screen = MainScreen.granted();

        // With granted, the prompt is the latest dialog as soon as the screen is up.
        TransparentDialog prompt = (TransparentDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.update_text),
                ((TextView) prompt.findViewById(R.id.dialog_message)).getText().toString());
        // Yes stores the present time as the last update and shows the download overlay.
        prompt.findViewById(R.id.dialog_positive).performClick();

        assertTrue(overlayShown(screen));
        assertTrue(preferences.getLastUpdateDate().isAfter(new DateTime().minusMinutes(1)));
        // Both the overlay hiding and the adapter being set are awaited. Afterwards the table
        // holds 5 ATMs while the list shows 4 rows.
        AppTestSupport.waitFor(() -> !overlayShown(screen) && screen.list().getAdapter() != null, 60000);
        assertEquals(5, new LocalDataStore(app).countAtms());
        assertEquals(4, rows(screen));
    }

    @Test
    public void weeklyPromptYesOfflineSaysSoAndConnects() throws Exception {
        preferences.setLastUpdateDate(new DateTime().minusDays(7));
        MainScreen screen = MainScreen.granted();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network goes after the screen opens but before Yes is clicked.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowToast.showedToast(app.getString(R.string.no_internet_connection)));
        screen.waitUntilDone();
        assertEquals(4, rows(screen));
    }

    @Test
    public void weeklyPromptNoPostponesAWeekAndConnects() throws Exception {
        preferences.setLastUpdateDate(new DateTime().minusDays(8));
        MainScreen screen = MainScreen.granted();

        // No also stores the present time, so the seven days count again from the click.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(preferences.getLastUpdateDate().isAfter(new DateTime().minusMinutes(1)));
        screen.waitUntilDone();
        assertEquals(4, rows(screen));
    }

    @Test
    public void underAWeekSinceTheUpdateItConnectsAtOnce() throws Exception {
        preferences.setLastUpdateDate(new DateTime().minusDays(6));
        MainScreen screen = MainScreen.granted();

        screen.waitUntilDone();
        // Six days is under the threshold, so no dialog was shown at all.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(4, rows(screen));
    }

    @Test
    public void storedSplashShowsItsPopupUntilMapIsChosen() throws Exception {
        AppTestSupport.storeSampleData(app);
        preferences.setFirstLaunch(false);
        // A stored splash image with first launch off opens the splash popup. The location
        // permission is asked only once the popup is left through the map choice.
        preferences.setSplashImageUrl("https://images.example/img/splash/xhdpi/splash.png");
        preferences.setSplashUrl("http://kiosk-locator.example/news/");
        MainScreen screen = MainScreen.open();

        View moreDetails = screen.main.findViewById(R.id.text_more_details);
        assertTrue(moreDetails.isShown());
        assertNull(shadowOf(screen.main).getLastRequestedPermission());
        moreDetails.performClick();
        assertEquals("http://kiosk-locator.example/news/", shadowOf(screen.main).getNextStartedActivity().getDataString());

        screen.main.findViewById(R.id.text_map).performClick();
        assertNull(screen.main.findViewById(R.id.text_more_details));
        assertTrue(shadowOf(screen.main).getLastRequestedPermission() != null);
    }

    @Test
    public void backClosesTheSplashPopupAndGoesOn() throws Exception {
        AppTestSupport.storeSampleData(app);
        preferences.setFirstLaunch(false);
        preferences.setSplashImageUrl("https://images.example/img/splash/xhdpi/splash.png");
        MainScreen screen = MainScreen.open();

        // Back closes just the popup and moves on to the permission request, as choosing the map
        // does.
        screen.main.onBackPressed();

        assertNull(screen.main.findViewById(R.id.text_more_details));
        assertFalse(screen.main.isFinishing());
        assertTrue(shadowOf(screen.main).getLastRequestedPermission() != null);
    }

    @Test
    public void deniedPermissionLeavesListAndMapWithoutALocation() throws Exception {
        AppTestSupport.storeSampleData(app);
        // A location fix is available, yet with the permission denied the list gets no adapter
        // while the map still shows all 4 markers.
        MainScreen.giveFix(MainScreen.fix(MainScreen.LATITUDE, MainScreen.LONGITUDE));
        final MainScreen screen = MainScreen.open();

        screen.answerPermission(false);

        AppTestSupport.waitFor(() -> screen.placeMarkers().size() == 4, 20000);
        assertEquals(View.VISIBLE, screen.nearMePage().getView().findViewById(R.id.grant_location_text).getVisibility());
        assertNull(screen.list().getAdapter());
        assertEquals(4, screen.placeMarkers().size());
    }

    @Test
    public void offlineWithCachedDataUpdatesOnceTheNetworkReturns() throws Exception {
        AppTestSupport.storeAtmCopies(app, 999, 1);
        MainScreen.giveFix(MainScreen.fix(MainScreen.LATITUDE, MainScreen.LONGITUDE));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be given back below.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        final MainScreen screen = MainScreen.open();
        screen.answerPermission(true);
        AppTestSupport.waitFor(() -> screen.list().getAdapter() != null && !overlayShown(screen), 20000);
        assertEquals(1, rows(screen));
        // Offline with one cached ATM, the list shows that single row, and a ConnectivityReceiver
        // is the first receiver registered for connectivity changes.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        ShadowApplication shadowApp = shadowOf(screen.main.getApplication());
        assertTrue(shadowApp.getReceiversForIntent(change).get(0) instanceof ConnectivityReceiver);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back, the broadcast leaves no receiver registered and starts an update,
        // which brings the 4 served rows, Central Station among them.
        app.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(shadowApp.hasReceiverForIntent(change));
        assertTrue(overlayShown(screen));
        AppTestSupport.waitFor(() -> !overlayShown(screen) && rows(screen) == 4, 60000);
        assertTrue(AppTestSupport.viewWithText(screen.list(), "Central Station") != null);
    }

    @Test
    public void leavingTheMainScreenWhileItsSearchesRunShowsNothingOnIt() throws Exception {
        // One place that only buys, while places that sell are chosen: both searches find none.
        AppTestSupport.storeAtmCopies(app, 999, 1);
        preferences.setShowTypeBuy(66);
        MainScreen.giveFix(MainScreen.fix(MainScreen.LATITUDE, MainScreen.LONGITUDE));
        MainScreen screen = MainScreen.open();
        // The searches wait for the database until the screen is gone.
        synchronized (DatabaseManager.getInstance(app)) {
            screen.answerPermission(true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            screen.controller.pause().stop().destroy();
        }
        // Fifty rounds of a 20 ms sleep and an idle give the released searches about 1 s to
        // deliver to the destroyed screen; the test passes if nothing they do throws.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.main.isDestroyed());
    }

    @Test
    public void menuExitClosesTheMainScreen() throws Exception {
        AppTestSupport.storeSampleData(app);
        MainScreen screen = MainScreen.open();

        shadowOf(screen.main).clickMenuItem(R.id.action_exit);

        assertTrue(screen.main.isFinishing());
    }
}
