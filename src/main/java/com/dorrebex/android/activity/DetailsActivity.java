/*
 * Shows the full record for one location, whose id and type arrive as intent extras. onCreate
 * loads the record and its manufacturer from LocalDataStore and titles the toolbar by type. It
 * then hands off to showAtm or, for type 33, to showOtherAtm, which hides country, fees and limits
 * and shows the manufacturer logo in place of the location image. Both paths fill city and place
 * first, because those calls set the flags that updateLayoutRules reads to re-anchor the address
 * row. The loaded atm and manufacturer stay in fields for the share menu item and the directions
 * and reference click handlers.
 */
package com.dorrebex.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorrebex.android.R;
import com.dorrebex.android.custom.ShareDialog;
import com.dorrebex.android.database.LocalDataStore;
import com.dorrebex.android.model.Atm;
import com.dorrebex.android.model.Manufacturer;
import com.dorrebex.android.model.Operator;
import com.dorrebex.android.model.OtherAtm;
import com.dorrebex.android.prefs.AppPreferences;

public class DetailsActivity extends AppCompatActivity {

    /**
     * Set once in onCreate from one of three LocalDataStore lookups; for type 33 it is the object
     * that share() casts to OtherAtm.
     */
    private Atm atm;
    /**
     * Looked up by the atm's manufacturer id; supplies the type label, the logo for type 33, and
     * the page that reference opens for type 33.
     */
    private Manufacturer manufacturer;

    /**
     * Written by showPlace and showCity, read by updateLayoutRules; both start false until the
     * show calls run.
     */
    private boolean hasNoPlace, hasNoCity;

    private LocalDataStore atmDatabase;
    private AppPreferences settings;

    /**
     * Always asks for the xxxhdpi image whatever the screen density; only showOtherAtm uses it.
     */
    private String getLogoUrl(Manufacturer manufacturer) {
        return "http://kiosk-finder.example/img/manufacturers/xxxhdpi/" + manufacturer.getIconUrl();
    }

    /**
     * Rebuilds the layout rules of the address label and value so they sit under the last row
     * still shown: with no place and no city they go under details_header, with only the place
     * missing they go under details_city. When only the city is missing, or nothing is, the rules
     * from the layout file are left as they are.
     */
    private void updateLayoutRules() {
        TextView address = (TextView) findViewById(R.id.address);
        TextView detailsAddress = (TextView) findViewById(R.id.details_address);
        if (hasNoPlace && hasNoCity) {
            RelativeLayout.LayoutParams addressParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            // The label goes under the anchor and right-aligned with the operations view; the
            // value then sits to the label's right under the same anchor.
            addressParams.addRule(RelativeLayout.BELOW, R.id.details_header);
            addressParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.operations);
            address.setLayoutParams(addressParams);

            RelativeLayout.LayoutParams addressDetailsParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            addressDetailsParams.addRule(RelativeLayout.BELOW, R.id.details_header);
            addressDetailsParams.addRule(RelativeLayout.RIGHT_OF, R.id.address);
            detailsAddress.setLayoutParams(addressDetailsParams);
        } else if (hasNoPlace) {
            RelativeLayout.LayoutParams addressParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            addressParams.addRule(RelativeLayout.BELOW, R.id.details_city);
            addressParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.operations);
            address.setLayoutParams(addressParams);

            RelativeLayout.LayoutParams addressDetailsParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            addressDetailsParams.addRule(RelativeLayout.BELOW, R.id.details_city);
            addressDetailsParams.addRule(RelativeLayout.RIGHT_OF, R.id.address);
            detailsAddress
                    .setLayoutParams(addressDetailsParams);
        }
    }

    private void showAtm(Atm atm) {
        // Set image.
        ImageView detailsImage = (ImageView) findViewById(R.id.details_image);
        if (atm.getType() == 33) {
            detailsImage.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        Glide.with(this)
                .load(atm.getImageUrl())
                .into(detailsImage);

        // Set country.
        TextView country = (TextView) findViewById(R.id.details_country);
        country.setText(atm.getCountry());

        // Set operations.
        TextView operations = (TextView) findViewById(R.id.details_operations);
        operations.setText(atm.getBuyOrSellLabel());

        showCity(atm.getCity());

        showPlace(atm.getPlace());

        // Must run after showCity and showPlace so it sees this record's flags; called earlier it
        // would act on the initial false values.
        updateLayoutRules();

        // Set fees.
        showFees(atm.getFees());

        // Set limits.
        showLimits(atm.getLimits());

        // Show the coin icons.
        showCoinIcons(atm.getCryptos().hasBitcoin(), atm.getCryptos().hasLitecoin(), atm.getCryptos().hasDogecoin(),
                atm.getCryptos().hasEther(), atm.getCryptos().hasDash());

        // Set address.
        TextView detailsAddress = (TextView) findViewById(R.id.details_address);
        // The address may hold HTML markup; API 24 and later take an explicit mode flag, while
        // older releases only have the one-argument fromHtml.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            detailsAddress.setText(Html.fromHtml(atm.getAddress(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            detailsAddress.setText(Html.fromHtml(atm.getAddress()));
        }

        // Set type.
        TextView type = (TextView) findViewById(R.id.details_type);
        type.setText(manufacturer.getName());

        // If we have operator icon, show it.
        if (atm.getOperatorId() != 0) {
            // Operator id 0 means none, so the icon keeps its layout visibility; otherwise the
            // operator row is read from the local store and its logo path is appended to the site
            // host.
            final Operator operator = atmDatabase.getOperator(atm.getOperatorId());
            ImageView imageOperator = (ImageView) findViewById(R.id.image_operator);
            Glide.with(this)
                    .load("https://kiosk-finder.example" + operator.getLogoImgUrl())
                    .into(imageOperator);
            // Tapping the logo opens the operator's site with ACTION_VIEW; operator is final so
            // the listener can capture it.
            imageOperator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(operator.getSite()));
                    startActivity(open);
                }
            });
            imageOperator.setVisibility(View.VISIBLE);
        }
    }

    private void showPlace(String place) {
        // If we have no place.
        TextView placeLabel = (TextView) findViewById(R.id.place);
        TextView detailsPlace = (TextView) findViewById(R.id.details_place);
        // An empty place hides both label and value and sets hasNoPlace; any other place is parsed
        // as HTML like the address.
        if (place.isEmpty()) {
            placeLabel.setVisibility(View.GONE);
            detailsPlace.setVisibility(View.GONE);
            hasNoPlace = true;
        } else {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                detailsPlace.setText(Html.fromHtml(place, Html.FROM_HTML_MODE_LEGACY));
            } else {
                detailsPlace.setText(Html.fromHtml(place));
            }
            hasNoPlace = false;
        }

    }

    /**
     * Only hides icons for coins the location lacks and never makes one visible, so an icon shows
     * only when the layout leaves it visible.
     */
    private void showCoinIcons(boolean bitcoin, boolean litecoin, boolean dogecoin, boolean ether, boolean dash) {
        ImageView btc = (ImageView) findViewById(R.id.bitcoin);
        ImageView ltc = (ImageView) findViewById(R.id.litecoin);
        ImageView doge = (ImageView) findViewById(R.id.dogecoin);
        ImageView eth = (ImageView) findViewById(R.id.ether);
        ImageView dsh = (ImageView) findViewById(R.id.dash);

        if (!bitcoin) {
            btc.setVisibility(View.GONE);
        }
        if (!litecoin) {
            ltc.setVisibility(View.GONE);
        }
        if (!dogecoin) {
            doge.setVisibility(View.GONE);
        }
        if (!ether) {
            eth.setVisibility(View.GONE);
        }
        if (!dash) {
            dsh.setVisibility(View.GONE);
        }
    }

    private void showOtherAtm(Atm atm) {
        // Set image.
        ImageView detailsImage = (ImageView) findViewById(R.id.details_image);
        // The manufacturer logo stands in for a photo here and is stretched to the view's bounds.
        detailsImage.setScaleType(ImageView.ScaleType.FIT_XY);
        Glide.with(this)
                .load(getLogoUrl(manufacturer))
                .into(detailsImage);

        // Hide the country fields.
        TextView country = (TextView) findViewById(R.id.country);
        country.setVisibility(View.GONE);
        TextView detailsCountry = (TextView) findViewById(R.id.details_country);
        detailsCountry.setVisibility(View.GONE);

        // Hide fees.
        TextView feesTextView = (TextView) findViewById(R.id.fees);
        feesTextView.setVisibility(View.GONE);
        TextView feesDetailsTextView = (TextView) findViewById(R.id.details_fees);
        feesDetailsTextView.setVisibility(View.GONE);

        // Hide limits.
        TextView limitsTextView = (TextView) findViewById(R.id.limits);
        limitsTextView.setVisibility(View.GONE);
        TextView limitsDetailsTextView = (TextView) findViewById(R.id.details_limits);
        limitsDetailsTextView.setVisibility(View.GONE);

        // Set operations.
        TextView operations = (TextView) findViewById(R.id.details_operations);
        operations.setText(atm.getBuyOrSellLabel());

        showCity(atm.getCity());

        showPlace(atm.getPlace());

        updateLayoutRules();

        // Show the coin icons.
        showCoinIcons(atm.getCryptos().hasBitcoin(), atm.getCryptos().hasLitecoin(), atm.getCryptos().hasDogecoin(),
                atm.getCryptos().hasEther(), atm.getCryptos().hasDash());

        // Set address.
        TextView detailsAddress = (TextView) findViewById(R.id.details_address);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            detailsAddress.setText(Html.fromHtml(atm.getAddress(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            detailsAddress.setText(Html.fromHtml(atm.getAddress()));
        }

        // Set type.
        TextView type = (TextView) findViewById(R.id.details_type);
        type.setText(manufacturer.getName());
    }

    private void showCity(String city) {
        TextView cityLabel = (TextView) findViewById(R.id.city);
        TextView detailsCity = (TextView) findViewById(R.id.details_city);
        // Unlike place, a present city is set as plain text, not parsed as HTML.
        if (city.isEmpty()) {
            cityLabel.setVisibility(View.GONE);
            detailsCity.setVisibility(View.GONE);
            hasNoCity = true;
        } else {
            detailsCity.setText(city);
            hasNoCity = false;
        }
    }

    private void showFees(String fees) {
        TextView detailsFees = (TextView) findViewById(R.id.details_fees);
        // The literal string "null" and the empty string both show the unknown label, e.g. fees of
        // "null" displays R.string.unknown rather than the word null.
        if (fees.equals("null") || fees.isEmpty()) {
            detailsFees.setText(R.string.unknown);
        } else {
            detailsFees.setText(fees);
        }
    }

    private void showLimits(String limits) {
        TextView detailsLimits = (TextView) findViewById(R.id.details_limits);
        // Same rule as for fees: "null" or empty shows the unknown label.
        if (limits.equals("null") || limits.isEmpty()) {
            detailsLimits.setText(R.string.unknown);
        } else {
            detailsLimits.setText(limits);
        }
    }

    private void share() {
        // Type 33 records use the builder that takes an OtherAtm and the manufacturer, so the cast
        // relies on type 33 records being OtherAtm instances.
        if (atm.getType() == 33) {
            new ShareDialog.ShareDialogBuilder(this, (OtherAtm) atm, manufacturer).create().show();
        } else {
            new ShareDialog.ShareDialogBuilder(this, atm).create().show();
        }
    }

    /**
     * Public with a single View parameter, the signature an android:onClick handler needs.
     */
    public void directions(View view) {
        // Coordinates are joined into a navigation URI, e.g. 52.1 and 4.3 give
        // google.navigation:q=52.1,4.3, and setPackage limits the intent to the Google Maps app.
        Uri navigation = Uri.parse("google.navigation:q=" + atm.getLatitude() + "," + atm.getLongitude());
        Intent navigationIntent = new Intent(Intent.ACTION_VIEW, navigation);
        navigationIntent.setPackage("com.google.android.apps.maps");
        startActivity(navigationIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        // Set up the toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Created before any lookup; onDestroy relies on settings being set here.
        atmDatabase = new LocalDataStore(this);
        settings = new AppPreferences(this);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // getInt returns 0 for a missing key, so an absent type falls through to the teller
        // lookup.
        int atmId = bundle.getInt("id");
        int atmType = bundle.getInt("type");
        // The type picks which lookup supplies the record: 11 uses getAtm, 33 uses
        // getOtherLocation, any other value uses getTeller.
        if (atmType == 11) {
            atm = atmDatabase.getAtm(atmId);
        } else if (atmType == 33) {
            atm = atmDatabase.getOtherLocation(atmId);
        } else {
            atm = atmDatabase.getTeller(atmId);
        }
        // Fetched once and shared by both show paths, share and reference.
        manufacturer = atmDatabase.getManufacturer(atm.getManufacturerId());

        // Set title.
        if (atm.getType() == 11) {
            toolbar.setTitle(R.string.details_title);
        } else if (atm.getType() == 33) {
            toolbar.setTitle(R.string.details_other_title);
        } else {
            toolbar.setTitle(R.string.details_teller_title);
        }
        // The toolbar becomes the action bar only once it has its title; the activity's own title
        // would replace a title set later.
        setSupportActionBar(toolbar);
        // Shows the up arrow, whose clicks reach onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // If it is ATM.
        if (atm.getType() != 33) {
            showAtm(atm);
        } else {
            showOtherAtm(atm);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_details, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the resume-from-background flag each time this screen is destroyed.
        settings.setResumeFromBackground(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        int id = item.getItemId();

        // Handle the share click.
        if (id == R.id.action_share) {
            share();
        }

        // Handle the back click.
        if (id == android.R.id.home) {
            // Up simply finishes this activity, returning to whatever screen started it; the
            // superclass still receives the item below.
            finish();
        }

        // Let the superclass handle the selection as well.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Another click handler: records other than type 33 open their own URL, while type 33 opens
     * the manufacturer's page, whose path is appended to the site host.
     */
    public void reference(View view) {
        Uri uri;
        if (atm.getType() != 33) {
            uri = Uri.parse(atm.getUrl());
        } else {
            uri = Uri.parse("https://kiosk-finder.example" + manufacturer.getUrl());
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }
}
