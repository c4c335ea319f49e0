/*
 * Robolectric tests of the details screen for each kind of place. The sample data is stored before
 * each test, and the activity is built with "id" and "type" extras. The tests then read its text
 * views, row visibilities, toolbar title and the intents its links start. The operator logo is
 * loaded from the stub server, so that test polls until the image arrives.
 */
package com.dorrebex.android;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrebex.android.activity.DetailsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest extends AppTest {

    @Before
    public void storeSampleData() throws Exception {
        // JUnit runs the superclass's @Before first, so this fills the database of the new app
        // that AppTest has just set up.
        AppTestSupport.storeSampleData(app);
    }

    /**
     * Opened as the list row and the popup open it.
     */
    private static DetailsActivity open(int id, int type) {
        // The extras are looked up by these key names, so "id" and "type" must match the keys the
        // activity reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("type", type);
        // setup drives the activity through create, start and resume, so its views are filled
        // before the test reads them.
        return Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
    }

    private static String text(DetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    private static int visibility(DetailsActivity details, int id) {
        return details.findViewById(id).getVisibility();
    }

    private static String title(DetailsActivity details) {
        return ((Toolbar) details.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void atmDetailsShowThePlaceItsCoinsAndItsOperator() {
        DetailsActivity details = open(1, 11);

        assertEquals(app.getString(R.string.details_title), title(details));
        assertEquals("Exampleland", text(details, R.id.details_country));
        assertEquals("Buy & Sell", text(details, R.id.details_operations));
        assertEquals("Rivertown", text(details, R.id.details_city));
        assertEquals("Central Station", text(details, R.id.details_place));
        assertEquals("Station Square 1, Rivertown", text(details, R.id.details_address));
        assertEquals("2% buy, 3% sell", text(details, R.id.details_fees));
        assertEquals("10 - 1000 EUR", text(details, R.id.details_limits));
        assertEquals("Kiosk Works", text(details, R.id.details_type));
        // Each coin row is shown or hidden separately, according to the place's coins.
        assertEquals(View.VISIBLE, visibility(details, R.id.bitcoin));
        assertEquals(View.VISIBLE, visibility(details, R.id.litecoin));
        assertEquals(View.GONE, visibility(details, R.id.dogecoin));
        assertEquals(View.VISIBLE, visibility(details, R.id.ether));
        assertEquals(View.GONE, visibility(details, R.id.dash));

        final ImageView operator = (ImageView) details.findViewById(R.id.image_operator);
        // The served operator logo (over https, through the stub server), with its 2:1 shape.
        AppTestSupport.waitFor(() -> operator.getDrawable() != null, 10000);
        assertEquals(2 * operator.getDrawable().getIntrinsicHeight(), operator.getDrawable().getIntrinsicWidth());
        operator.performClick();
        Intent operatorSite = shadowOf(details).getNextStartedActivity();
        assertEquals("https://harbour-exchange.example/", operatorSite.getDataString());

        details.reference(null);
        assertEquals("http://kiosk-locator.example/atm/1/", shadowOf(details).getNextStartedActivity().getDataString());
    }

    @Test
    public void missingFeesLimitsAndPlaceChangeTheLayout() {
        // The third ATM has no limits and no place, and only one fee value.
        DetailsActivity details = open(3, 11);

        assertEquals("4%", text(details, R.id.details_fees));
        assertEquals(app.getString(R.string.unknown), text(details, R.id.details_limits));
        // With the place row hidden, the address label is laid out below the city instead, and its
        // value right of that label.
        assertEquals(View.GONE, visibility(details, R.id.place));
        assertEquals(View.GONE, visibility(details, R.id.details_place));
        RelativeLayout.LayoutParams address = (RelativeLayout.LayoutParams) details.findViewById(R.id.address).getLayoutParams();
        // getRules is indexed by the rule verb and holds the id of the anchor view.
        assertEquals(R.id.details_city, address.getRules()[RelativeLayout.BELOW]);
        RelativeLayout.LayoutParams value = (RelativeLayout.LayoutParams) details.findViewById(R.id.details_address).getLayoutParams();
        assertEquals(R.id.address, value.getRules()[RelativeLayout.RIGHT_OF]);
    }

    @Test
    public void tellerDetailsTakeTheTellerTitle() {
        DetailsActivity details = open(21, 22);

        assertEquals(app.getString(R.string.details_teller_title), title(details));
        assertEquals("Harbour Exchange Desk", text(details, R.id.details_place));
        assertEquals("Counter Pay", text(details, R.id.details_type));
    }

    @Test
    public void otherLocationDetailsShowNoCountryFeesOrLimitsAndLinkTheManufacturerPage() {
        // An other-location hides the country, fees, limits and city rows and the operator logo,
        // and its reference links to the manufacturer's page.
        DetailsActivity details = open(32, 33);

        assertEquals(app.getString(R.string.details_other_title), title(details));
        for (int id : new int[]{R.id.country, R.id.details_country, R.id.fees, R.id.details_fees, R.id.limits,
                R.id.details_limits, R.id.city, R.id.details_city}) {
            assertEquals(View.GONE, visibility(details, id));
        }
        assertEquals("Night Shop", text(details, R.id.details_place));
        assertEquals("Buy & Sell", text(details, R.id.details_operations));
        assertEquals("Counter Pay", text(details, R.id.details_type));
        assertEquals(View.GONE, visibility(details, R.id.image_operator));

        details.reference(null);
        assertEquals("https://kiosk-finder.example/manufacturers/counter-pay/",
                shadowOf(details).getNextStartedActivity().getDataString());
    }

    @Test
    public void directionsStartGoogleMapsNavigationToThePlace() {
        DetailsActivity details = open(2, 11);

        details.directions(null);

        Intent navigation = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        // The navigation URI carries the place's coordinates, and the package ties the intent to
        // the maps app.
        assertEquals("google.navigation:q=50.4475,30.519", navigation.getDataString());
        assertEquals("com.google.android.apps.maps", navigation.getPackage());
    }
}
