/*
 * Binds each row of a location list: manufacturer logo picked by screen density, distance in km or
 * miles per user setting, a name and a city line, and a divider hidden under the last row. Type 33
 * rows take name and city from other fields than the rest, using getCityName to pull a city out of
 * the address when none is stored. The list is cut to its first 20 entries, and item ids are the
 * locations' own ids.
 */
package com.dorrebex.android.adapter;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorrebex.android.R;
import com.dorrebex.android.database.LocalDataStore;
import com.dorrebex.android.model.Atm;
import com.dorrebex.android.model.Manufacturer;
import com.dorrebex.android.prefs.AppPreferences;

import java.util.List;

public class AtmAdapter extends ItemAdapter<Atm> {

    private AppPreferences settings;

    public AtmAdapter(Context context, List<Atm> items) {
        super(context, items);
        settings = new AppPreferences(context);
    }

    // Use the place, or else the address up to its last comma.
    private String getName(Atm atm) {
        String name = atm.getPlace();
        if (name.isEmpty()) {
            String address = atm.getAddress();
            // Each comma overwrites name, so the last one wins: "Main St 5, Springfield, 1234"
            // yields "Main St 5, Springfield". With no comma the name stays empty.
            for (int charIndex = 0; charIndex < address.length(); charIndex++) {
                if (address.charAt(charIndex) == ',') {
                    name = address.substring(0, charIndex);
                }
            }
        }
        return name;
    }

    // Get logo url.
    private String getLogoUrl(Manufacturer manufacturer) {
        // Large tablets always get xxhdpi; other devices pick by density, e.g. 1.0 or 1.5 gives
        // hdpi, 2.0 xhdpi, 2.625 xxhdpi and 3.5 xxxhdpi.
        if (getContext().getResources().getBoolean(R.bool.isLargeTablet)) {
            return "http://kiosk-finder.example/img/manufacturers/xxhdpi/" + manufacturer.getIconUrl();
        } else {
            float density = getContext().getResources().getDisplayMetrics().density;
            if (density <= 1.5) {
                return "http://kiosk-finder.example/img/manufacturers/hdpi/" + manufacturer.getIconUrl();
            } else if (density <= 2) {
                return "http://kiosk-finder.example/img/manufacturers/xhdpi/" + manufacturer.getIconUrl();
            } else if (density <= 3) {
                return "http://kiosk-finder.example/img/manufacturers/xxhdpi/" + manufacturer.getIconUrl();
            } else {
                return "http://kiosk-finder.example/img/manufacturers/xxxhdpi/" + manufacturer.getIconUrl();
            }
        }
    }

    private String getCityName(Atm atm) {
        String city = atm.getCity();
        Log.d("Other", "City: " + atm.getCity());
        Log.d("Other", "Address: " + atm.getAddress());
        // Falls back to the text before the first comma, e.g. "Springfield, Main St 5" gives
        // "Springfield"; with no comma the whole address is used, and an empty address leaves the
        // city empty.
        if (city.isEmpty()) {
            String address = atm.getAddress();
            for (int charIndex = 0; charIndex < address.length(); charIndex++) {
                if (address.charAt(charIndex) == ',') {
                    city = address.substring(0, charIndex);
                    break;
                } else {
                    if (charIndex == address.length() - 1) {
                        city = atm.getAddress();
                    }
                }
            }
        }
        return city;
    }

    @Override
    protected int getLayout() {
        return R.layout.item_atm;
    }

    @Override
    protected void bindView(View view, int position) {
        // Take the atm at the current position from the list.
        Atm atm = getItems().get(position);
        // Link our view with the atm object.
        view.setTag(atm);

        // Get the manufacturer of the atm.
        Manufacturer manufacturer = new LocalDataStore(getContext()).getManufacturer(atm.getManufacturerId());
        ImageView logo = (ImageView) view.findViewById(R.id.atm_logo);
        // Load the manufacturer logo.
        Glide.with(getContext())
                .load(getLogoUrl(manufacturer))
                .into(logo);

        // Set distance.
        TextView distance = (TextView) view.findViewById(R.id.atm_distance);
        if (settings.getShowKm())
            distance.setText(atm.getDistanceText());
        else
            distance.setText(atm.getDistanceMiles());

        // Set name.
        TextView name = (TextView) view.findViewById(R.id.atm_name);
        // Other records pass through getName's address fallback; type 33 uses the place as is, so
        // an empty place shows blank.
        if (atm.getType() != 33) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                name.setText(Html.fromHtml(getName(atm), Html.FROM_HTML_MODE_LEGACY));
            else
                name.setText(Html.fromHtml(getName(atm)));
        } else {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                name.setText(Html.fromHtml(atm.getPlace(), Html.FROM_HTML_MODE_LEGACY));
            else
                name.setText(Html.fromHtml(atm.getPlace()));
        }

        // Set city.
        TextView address = (TextView) view.findViewById(R.id.atm_city);
        // Rows other than type 33 show the stored city as plain text; type 33 derives it and
        // parses it as HTML.
        if (atm.getType() != 33) {
            address.setText(atm.getCity());
        } else {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                address.setText(Html.fromHtml(getCityName(atm), Html.FROM_HTML_MODE_LEGACY));
            else
                address.setText(Html.fromHtml(getCityName(atm)));
        }

        TextView border = (TextView) view.findViewById(R.id.atm_border);
        // Rows are recycled, so the divider is set both ways; it is hidden only on the last
        // counted row, e.g. position 19 when 25 items are capped to 20.
        if (position == getCount() - 1) {
            border.setVisibility(View.GONE);
        } else {
            border.setVisibility(View.VISIBLE);
        }

    }

    // Show at most 20 entries.
    @Override
    public int getCount() {
        if (getItems().size() <= 20)
            return super.getCount();
        else
            return 20;
    }

    @Override
    public long getItemId(int position) {
        // Uses the location's own id instead of the base class's position.
        return getItems().get(position).getAtmId();
    }
}
