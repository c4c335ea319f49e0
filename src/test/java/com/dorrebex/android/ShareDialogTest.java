/*
 * Tests the share dialog that the app opens from three places: a place's details screen, a map
 * marker's popup and the main menu. Before each test, three fake ACTION_SEND text/plain targets
 * are added to Robolectric's package manager so that the dialog lists them. The pick helper then
 * chooses a target in the latest dialog and returns the Intent it started. The expected texts show
 * the per-target wording: Twitter gets the @-handle sentence, Facebook only the link, and mail a
 * subject plus the sentence without the @. The popup test also follows the popup's directions and
 * details buttons through the intents they start.
 */
package com.dorrebex.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import com.dorrebex.android.activity.DetailsActivity;
import com.dorrebex.android.custom.AtmPopupDialog;
import com.dorrebex.android.custom.ShareDialog;
import com.dorrebex.android.prefs.AppPreferences;
import com.androidmapsextensions.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest extends AppTest {

    /**
     * Package names of the three share targets; MAIL matches neither special package, and its
     * expected intent carries a subject as well as the text.
     */
    private static final String TWITTER = "com.twitter.android";
    private static final String FACEBOOK = "com.facebook.katana";
    private static final String MAIL = "com.example.mail";

    @Before
    public void registerShareTargets() {
        // The targets are registered for this exact action and MIME type, so the dialog must query
        // with a matching intent; otherwise the list is empty and pick's count check of 3 fails.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        for (String packageName : new String[]{TWITTER, FACEBOOK, MAIL}) {
            ResolveInfo target = new ResolveInfo();
            target.activityInfo = new ActivityInfo();
            target.activityInfo.packageName = packageName;
            target.activityInfo.name = packageName + ".Share";
            target.activityInfo.applicationInfo = new ApplicationInfo();
            target.activityInfo.applicationInfo.packageName = packageName;
            // A non-localized label gives each row a name without any resource lookup.
            target.nonLocalizedLabel = packageName;
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, target);
        }
    }

    /**
     * Picks a target in the share dialog that is showing and returns what it was sent.
     */
    private static Intent pick(Activity activity, String packageName) {
        ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.share_list);
        // Exactly three rows shows that the dialog lists the registered targets and nothing else.
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ResolveInfo) list.getAdapter().getItem(i)).activityInfo.packageName.equals(packageName)) {
                // performItemClick needs a row view, so the adapter builds one here with no
                // recycled view.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // One click must both close the dialog and start the share; getNextStartedActivity removes
        // that intent from the queue, so the next call sees the next launch.
        assertFalse(dialog.isShowing());
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(packageName, sent.getPackage());
        return sent;
    }

    @Test
    public void placeShareGivesEachTargetItsOwnText() throws Exception {
        // Stored sample data lets DetailsActivity find place 1 of type 11 from the extras below.
        AppTestSupport.storeSampleData(app);
        Intent open = new Intent(app, DetailsActivity.class).putExtra("id", 1).putExtra("type", 11);
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, open).setup().get();

        // The dialog is opened again before each pick, because pick asserts that a choice closes
        // it.
        shadowOf(details).clickMenuItem(R.id.action_share);
        assertEquals("Bitcoin ATM at Central Station in Rivertown. Find more with @KioskLocator Android app "
                + "http://kiosk-locator.example/atm/1/", pick(details, TWITTER).getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(details).clickMenuItem(R.id.action_share);
        assertEquals("http://kiosk-locator.example/atm/1/", pick(details, FACEBOOK).getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(details).clickMenuItem(R.id.action_share);
        Intent mail = pick(details, MAIL);
        assertEquals("Bitcoin ATM in Rivertown", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Bitcoin ATM at Central Station in Rivertown. Find more with KioskLocator Android app "
                + "http://kiosk-locator.example/atm/1/", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void popupOfAnOtherLocationSharesItWithItsManufacturerAndCarriesThePlace() throws Exception {
        // The other-locations option is switched on before the screen is built; if no marker is
        // titled 31, marker stays null and the click below fails.
        new AppPreferences(app).setCheckboxOther(true);
        MainScreen screen = MainScreen.ready();
        Marker marker = null;
        for (Marker each : screen.placeMarkers()) {
            if (each.getTitle().equals("31")) {
                marker = each;
            }
        }
        // The map does not dispatch taps, so the tap is the page's onMarkerClick called directly.
        screen.mapPage().onMarkerClick(marker);
        AtmPopupDialog popup = (AtmPopupDialog) ShadowDialog.getLatestDialog();

        // Share, directions and details are clicked on the same popup in turn, and each started
        // intent is taken from the queue before the next click.
        popup.findViewById(R.id.atm_share).performClick();
        Intent mail = pick(screen.main, MAIL);
        assertEquals("Counter Pay service", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Counter Pay service at Corner Kiosk. Find more with KioskLocator Android app "
                + "https://kiosk-locator.example/manufacturers/counter-pay/", mail.getStringExtra(Intent.EXTRA_TEXT));

        popup.findViewById(R.id.atm_directions).performClick();
        Intent navigation = shadowOf(screen.main).getNextStartedActivity();
        // Directions use the navigation URI scheme with the place's coordinates and are addressed
        // to the Google Maps package.
        assertEquals("google.navigation:q=50.449,30.527", navigation.getDataString());
        assertEquals("com.google.android.apps.maps", navigation.getPackage());

        popup.findViewById(R.id.atm_details).performClick();
        Intent details = shadowOf(screen.main).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details intent carries the place id and type 33, where the ATM opened in the first
        // test used type 11.
        assertEquals(31, details.getIntExtra("id", 0));
        assertEquals(33, details.getIntExtra("type", 0));
    }

    @Test
    public void mainMenuSharesTheApp() throws Exception {
        MainScreen screen = MainScreen.ready();

        // The main menu's share is about the app rather than a place, so only the Twitter text is
        // checked.
        shadowOf(screen.main).clickMenuItem(R.id.action_share);

        assertEquals("Find closest bitcoin ATM with @KioskLocator Android app http://kiosk-locator.example/android/",
                pick(screen.main, TWITTER).getStringExtra(Intent.EXTRA_TEXT));
    }
}
