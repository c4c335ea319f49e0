/*
 * Covers the splash screen's start-up paths: a first run that downloads the data, reports progress
 * and opens the main screen, a first run offline, a failed download, a first run left with back,
 * and a start with data already stored. The launch helper starts the activity through the app's
 * launcher intent, and dialogMessage reads the message of the latest dialog. A separate test
 * checks that each of LocalDataStore's three insert methods rejects a place without a manufacturer
 * and leaves no transaction open. The failure tests call serveFrom with an empty temporary folder
 * so that the download has nothing to fetch.
 */
package com.dorrebex.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorrebex.android.activity.MainActivity;
import com.dorrebex.android.activity.SplashActivity;
import com.dorrebex.android.database.DatabaseCallback;
import com.dorrebex.android.database.DatabaseManager;
import com.dorrebex.android.database.LocalDataStore;
import com.dorrebex.android.model.AtmData;
import com.dorrebex.android.model.Teller;
import com.dorrebex.android.prefs.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends AppTest {

    private SplashActivity launch() {
        Intent launch = AppTestSupport.launcherIntent(app);
        // This assertion confirms that the launcher intent resolves to SplashActivity, so the test
        // starts the app the way a home screen would.
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
    }

    @Test
    public void firstRunDownloadsTheDataAndOpensTheMainScreen() throws Exception {
        // A stale teller from an earlier data set; the atm table is empty, so this is a first run.
        final Teller stale = AppTestSupport.sampleData().getTellers().get(0);
        // Teller 99 belongs to no downloaded ATM; the assertion after the download expects it to
        // still be stored, with an empty place.
        stale.setAtmId(99);
        // execute hands the callback both database handles, and the LocalDataStore built from them
        // writes inside that callback.
        DatabaseManager.getInstance(app).execute(new DatabaseCallback() {
            @Override
            public void onDatabaseReady(SQLiteDatabase writableDatabase, SQLiteDatabase readableDatabase) {
                new LocalDataStore(writableDatabase, readableDatabase).insertTellers(Collections.singletonList(stale));
            }
        });
        // Set to false so that the later true value shows the download replaced the stored
        // setting.
        new AppPreferences(app).setShowKm(false);

        final SplashActivity splash = launch();
        final TextView progress = (TextView) splash.findViewById(R.id.text_progress);
        final Set<String> shown = new LinkedHashSet<>();
        // waitFor polls this lambda until it returns true or 60 seconds pass. Each poll records
        // the current progress text, and the LinkedHashSet keeps each distinct value once, in
        // order of first sight. The loop ends when the splash has started an activity.
        AppTestSupport.waitFor(() -> {
            shown.add(progress.getText().toString());
            return shadowOf(splash).peekNextStartedActivity() != null;
        }, 60000);

        // Only 50% and 100% must appear, and others may too; the set's string is the failure
        // message, so a failure shows every value seen.
        assertTrue(shown.toString(), shown.contains("50%") && shown.contains("100%"));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        LocalDataStore store = new LocalDataStore(app);
        // These counts come from the data the test server serves.
        assertEquals(5, store.countAtms());
        assertEquals(2, store.getFiatToCryptoTellers().size());
        assertEquals("", store.getTeller(99).getPlace());
        assertEquals(2, store.getFiatToCryptoOtherLocations().size());
        assertEquals(3, store.getManufacturers().size());
        assertEquals("https://northline.example/", store.getOperator(2).getSite());

        AppPreferences preferences = new AppPreferences(app);
        // The download also stored settings: km display on, the splash image path for the xhdpi
        // density bucket, the splash page URL and the update date.
        assertTrue(preferences.getShowKm());
        assertTrue(preferences.getSplashImageUrl().endsWith("/img/splash/xhdpi/splash.png"));
        assertEquals("http://kiosk-locator.example/news/", preferences.getSplashUrl());
        assertTrue(preferences.getLastUpdateDate() != null);
    }

    @Test
    public void aRowThatCannotBeStoredEndsItsTransaction() throws Exception {
        final AtmData data = AppTestSupport.sampleData();
        // Clearing the manufacturer of the first row in each list makes every one of the three
        // inserts invalid.
        data.getAtms().get(0).setManufacturerId(null);
        data.getOther().get(0).setManufacturerId(null);
        data.getTellers().get(0).setManufacturerId(null);
        DatabaseManager.getInstance(app).execute((writableDatabase, readableDatabase) -> {
            LocalDataStore store = new LocalDataStore(writableDatabase, readableDatabase);
            // The three inserts run in turn inside one callback. Each one must throw and then
            // leave the writable database outside a transaction, which shows that a failed insert
            // still ends its transaction.
            for (Runnable insert : new Runnable[]{() -> store.insertAtms(data.getAtms()),
                    () -> store.insertOtherLocations(data.getOther()), () -> store.insertTellers(data.getTellers())}) {
                try {
                    insert.run();
                    // fail throws AssertionError, which the IllegalArgumentException catch does
                    // not take, so an insert that succeeds fails the test.
                    fail("stored a place without its manufacturer");
                } catch (IllegalArgumentException expected) {
                }
                assertFalse(writableDatabase.inTransaction());
            }
        });
    }

    @Test
    public void firstRunOfflineShowsNoInternetAndClosesOnDismiss() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app sees no connection on its first run.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        SplashActivity splash = launch();

        assertEquals(app.getString(R.string.no_internet), dialogMessage());
        // With no connection, the progress text is gone and only the dialog is shown.
        assertEquals(View.GONE, splash.findViewById(R.id.text_progress).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        // Idling the main looper runs anything the click posted before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        // Dismissing the offline dialog closes the app without opening the main screen.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void firstRunDownloadErrorShowsDataError() throws Exception {
        // An empty temporary folder gives the server nothing to serve, so the download fails.
        serveFrom(java.nio.file.Files.createTempDirectory("no-data").toFile());

        launch();

        // The error dialog comes after the background download fails, so the test polls for up to
        // 20 seconds.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null, 20000);
        assertEquals(app.getString(R.string.data_error), dialogMessage());
    }

    @Test
    public void aFirstRunLeftWithBackShowsNoErrorDialog() throws Exception {
        serveFrom(java.nio.file.Files.createTempDirectory("no-data").toFile());
        // Only create runs, and back is pressed while the first-run work is still going.
        SplashActivity firstRun = Robolectric.buildActivity(SplashActivity.class, AppTestSupport.launcherIntent(app))
                .create().get();
        firstRun.onBackPressed();
        // Fifty rounds of 20 ms let about a second pass, both on the paused main looper and in
        // real time for background threads, so a late failure has time to show a dialog.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // The download still fails, but after the activity is left no error dialog may appear.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void storedDataOpensTheMainScreenAfterASecondWithoutDownloading() throws Exception {
        // With data already stored, the splash opens the main screen on a timer and does not
        // download.
        AppTestSupport.storeSampleData(app);

        SplashActivity splash = launch();

        assertEquals(View.GONE, splash.findViewById(R.id.text_progress).getVisibility());
        // 900 ms of looper time is not enough, and 100 ms more reaches one second, so the delay
        // lies after 900 ms and no later than 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // getLatestDialog may be null, and the check passes either when there is no dialog or when
        // it is not showing.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }
}
