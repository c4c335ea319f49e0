/*
 * Robolectric tests of the about page and the rate prompt on the main screen. The about tests open
 * the page, click entries found by their shown text, and check the started intents, the clipboard
 * and toasts. The rate-prompt tests back-date the stored "launchDate" preference, open the main
 * screen and take the latest dialog. Its buttons then leave either "never" or a fresh date in that
 * same preference.
 */
package com.dorrebex.android;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrebex.android.activity.SettingsActivity;
import com.dorrebex.android.custom.RateDialog;
import com.dorrebex.android.prefs.AppPreferences;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutPageTest extends AppTest {


    /**
     * Entries are found by their displayed string rather than by id, so changing a label's text
     * breaks the lookup.
     */
    private static void click(MainScreen screen, int textId) {
        View aboutPage = screen.fragment(com.dorrebex.android.about.AboutFragment.class).getView();
        AppTestSupport.viewWithText(aboutPage, screen.app.getString(textId)).performClick();
    }

    private static String launchDate(Context context) {
        // Empty when the preference has not been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("launchDate", "");
    }

    /**
     * The date is written before the screen opens and the dialog is read after, so the screen sees
     * the back-dated value. When no dialog was shown, null passes through the cast, which is what
     * rateDialogWaitsFourteenDays checks.
     */
    private static RateDialog rateDialogAfterDays(int days) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("launchDate", new DateTime().minusDays(days).toString()).apply();
        MainScreen.ready();
        return (RateDialog) ShadowDialog.getLatestDialog();
    }

    private static void clickRateButton(RateDialog dialog, int textId) {
        AppTestSupport.viewWithText(dialog.getWindow().getDecorView(), RuntimeEnvironment.getApplication().getString(textId))
                .performClick();
        // Runs what the click posted to the main looper, so its effects are in place before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aboutPageHidesTheFilterBarAndOpensItsLinks() throws Exception {
        MainScreen screen = MainScreen.ready();

        screen.main.about(null);

        assertEquals(View.GONE, screen.main.findViewById(R.id.layout_filter).getVisibility());
        assertEquals(View.GONE, screen.main.findViewById(R.id.layout_border).getVisibility());
        assertEquals(444, new AppPreferences(app).getVisibleFragment());

        click(screen, R.string.developer);
        assertEquals(app.getString(R.string.developer_link), shadowOf(screen.main).getNextStartedActivity().getDataString());

        click(screen, R.string.feedback);
        // Feedback wraps a mailto SENDTO intent in a chooser, so the mail intent is read from
        // EXTRA_INTENT.
        Intent chooser = shadowOf(screen.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + app.getString(R.string.feedback_email), mail.getDataString());

        // Returning to the map shows the filter bar again, after the about page hid it.
        screen.main.map(null);
        assertEquals(View.VISIBLE, screen.main.findViewById(R.id.layout_filter).getVisibility());
    }

    @Test
    public void donateCopiesTheShownAddress() throws Exception {
        MainScreen screen = MainScreen.ready();
        screen.main.about(null);

        click(screen, R.string.donate_address);

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(app.getString(R.string.donate_address), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.donate_toast_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateOpensTheStoreAppOrElseTheStorePage() throws Exception {
        MainScreen screen = MainScreen.ready();
        screen.main.about(null);

        click(screen, R.string.rate);
        // Activity resolution is not checked yet, so the first click's store-app URI is recorded
        // as started.
        assertEquals("market://details?id=com.dorrebex.android", shadowOf(screen.main).getNextStartedActivity().getDataString());

        // No store app answers; a browser does.
        shadowOf(screen.main.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dorrebex.android"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        click(screen, R.string.rate);
        assertEquals(web.getDataString(), shadowOf(screen.main).getNextStartedActivity().getDataString());
    }

    @Test
    public void qrPopupClosesWithItsIconOrBack() throws Exception {
        MainScreen screen = MainScreen.ready();
        screen.main.about(null);

        click(screen, R.string.show_qr);
        screen.main.findViewById(R.id.image_close).performClick();
        // The close icon is looked up through the activity, so null shows that the popup's views
        // have left the window.
        assertNull(screen.main.findViewById(R.id.image_close));

        click(screen, R.string.show_qr);
        screen.main.onBackPressed();
        assertNull(screen.main.findViewById(R.id.image_close));
        // Back closes only the popup and leaves the activity running.
        assertFalse(screen.main.isFinishing());
    }

    @Test
    public void rateDialogAfterTwoWeeksRateNowOpensTheStoreAndNeverAsksAgain() throws Exception {
        RateDialog dialog = rateDialogAfterDays(14);
        assertTrue(dialog.isShowing());
        assertEquals(720, dialog.getWindow().getAttributes().width);

        clickRateButton(dialog, R.string.rate_now);

        assertFalse(dialog.isShowing());
        // "never" takes the place of the date, so the prompt no longer comes.
        assertEquals("never", launchDate(app));
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.dorrebex.android", store.getDataString());
    }

    @Test
    public void rateDialogLaterRestartsTheCount() throws Exception {
        RateDialog dialog = rateDialogAfterDays(20);

        clickRateButton(dialog, R.string.rate_later);

        // Later stores the present time, so the fourteen days count again from the click. The
        // one-minute margin covers the test's own run time.
        assertTrue(new DateTime(launchDate(app)).isAfter(new DateTime().minusMinutes(1)));
    }

    @Test
    public void rateDialogNeverStoresNever() throws Exception {
        RateDialog dialog = rateDialogAfterDays(30);

        clickRateButton(dialog, R.string.rate_never);

        assertEquals("never", launchDate(app));
    }

    @Test
    public void rateDialogWaitsFourteenDays() throws Exception {
        // Thirteen days back is one day short, so the screen opens without the dialog.
        assertNull(rateDialogAfterDays(13));
    }

    @Test
    public void settingsSetTheDistanceUnitThatTheListShowsOnReturn() throws Exception {
        final MainScreen screen = MainScreen.ready();

        shadowOf(screen.main).clickMenuItem(R.id.action_settings);
        Intent open = shadowOf(screen.main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        // The main screen is paused and stopped as it would be behind settings, and is restarted
        // below to return to it.
        screen.controller.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, open).setup();
        CheckBox km = (CheckBox) settings.get().findViewById(R.id.checkbox_km);
        // Kilometres are on in a new app's preferences.
        assertTrue(km.isChecked());
        km.performClick();
        assertFalse(new AppPreferences(app).getShowKm());
        settings.pause().stop().destroy();

        screen.controller.restart().start().resume();

        final ListView list = screen.list();
        // The list refills after the return on other threads, so the first row's distance is
        // polled until it ends with the miles suffix.
        AppTestSupport.waitFor(() -> list.getChildCount() > 0
                && ((TextView) list.getChildAt(0).findViewById(R.id.atm_distance)).getText().toString().endsWith(" mi."), 10000);
    }
}
