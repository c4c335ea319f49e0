/*
 * Builds a dialog listing every activity that accepts a plain-text ACTION_SEND and, on a tap,
 * sends a prepared message to that activity's package. The message depends on the constructor
 * used: an Atm produces an ATM share, an OtherAtm with its Manufacturer produces a manufacturer
 * service share, and a Context alone produces a share of the app link. Each message has three
 * forms: one for com.twitter.android, a bare link for com.facebook.katana and com.facebook.orca,
 * and a subject plus text for any other package.
 */
package com.dorrebex.android.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorrebex.android.R;
import com.dorrebex.android.adapter.ShareAdapter;
import com.dorrebex.android.model.Atm;
import com.dorrebex.android.model.Manufacturer;
import com.dorrebex.android.model.OtherAtm;

import java.util.List;

/**
 * Share dialog
 */
public class ShareDialog extends Dialog {
    public ShareDialog(Context context) {
        super(context);
    }

    public static class ShareDialogBuilder {
        private Context context;
        private Atm atm;
        /**
         * Read only when atm is null, both to choose the manufacturer share and to supply the
         * place and address in getLocationName.
         */
        private OtherAtm alternateLocation;
        /**
         * Needed together with alternateLocation; fillManufacturerShare reads its name and its
         * relative URL.
         */
        private Manufacturer manufacturer;

        public ShareDialogBuilder(Context context) {
            this.context = context;
        }

        public ShareDialogBuilder(Context context, Atm atm) {
            this.context = context;
            this.atm = atm;
        }

        public ShareDialogBuilder(Context context, OtherAtm alternateLocation, Manufacturer manufacturer) {
            this.context = context;
            this.alternateLocation = alternateLocation;
            this.manufacturer = manufacturer;
        }

        /**
         * Every branch sets the package, so the later startActivity goes only to the app the user
         * picked.
         */
        private void fillAppShare(Intent share, final String packageName) {
            if (packageName.equals("com.twitter.android")) {
                share.setPackage(packageName);
                share.putExtra(Intent.EXTRA_TEXT, "Find closest bitcoin ATM with @KioskLocator Android app http://kiosk-locator.example/android/");
            } else if (packageName.equals("com.facebook.katana") || packageName.equals("com.facebook.orca")) {
                share.setPackage(packageName);
                share.putExtra(Intent.EXTRA_TEXT, "http://kiosk-locator.example/android/");
            } else {
                share.setPackage(packageName);
                share.putExtra(Intent.EXTRA_SUBJECT, "Bitcoin ATM Map Android app - KioskLocator");
                share.putExtra(Intent.EXTRA_TEXT, "Find closest bitcoin ATM with KioskLocator Android app http://kiosk-locator.example/android/");
            }
        }

        /**
         * As in the popup, the name becomes the address up to its first comma. With no comma at
         * all, the name stays empty or "null".
         */
        private String getLocationName() {
            String locationName;
            // Precondition: atm or alternateLocation is set; the app-only share never calls this
            // method.
            if (atm != null) {
                locationName = atm.getPlace();
            } else {
                locationName = alternateLocation.getPlace();
            }

            if (locationName.equals("null") || locationName.isEmpty()) {
                String address;
                if (atm != null) {
                    address = atm.getAddress();
                } else {
                    address = alternateLocation.getAddress();
                }
                // Only the first comma counts, so "1 High St, Leeds, UK" gives "1 High St".
                for (int i = 0; i < address.length(); i++) {
                    if (address.charAt(i) == ',') {
                        locationName = address.substring(0, i);
                        break;
                    }
                }
            }
            return locationName;
        }

        private void fillAtmShare(Intent share, final String packageName) {
            String title = "ATM";
            // Type 22 is labelled "Teller" in the text; every other type reads "ATM".
            if (atm.getType() == 22) {
                title = "Teller";
            }
            if (packageName.equals("com.twitter.android")) {
                share.setPackage(packageName);
                // For example, place "Cafe" in city "Brno" gives "Bitcoin ATM at Cafe in Brno.
                // Find more with @KioskLocator Android app " followed by the ATM URL.
                share.putExtra(Intent.EXTRA_TEXT, "Bitcoin " + title + " at " + getLocationName()
                        + " in " + atm.getCity() + ". Find more with @KioskLocator Android app " + atm.getUrl());
            } else if (packageName.equals("com.facebook.katana") || packageName.equals("com.facebook.orca")) {
                share.setPackage(packageName);
                // These packages receive only the link, with no descriptive text.
                share.putExtra(Intent.EXTRA_TEXT, atm.getUrl());
            } else {
                share.setPackage(packageName);
                share.putExtra(Intent.EXTRA_SUBJECT, "Bitcoin " + title + " in " + atm.getCity());
                share.putExtra(Intent.EXTRA_TEXT, "Bitcoin " + title + " at " + getLocationName()
                        + " in " + atm.getCity() + ". Find more with KioskLocator Android app " + atm.getUrl());
            }
        }

        private void fillManufacturerShare(Intent share, final String packageName) {
            if (packageName.equals("com.twitter.android")) {
                share.setPackage(packageName);
                share.putExtra(Intent.EXTRA_TEXT, manufacturer.getName() + " service at " + getLocationName()
                        + ". Find more with @KioskLocator Android app https://kiosk-locator.example"
                        + manufacturer.getUrl());
            } else if (packageName.equals("com.facebook.katana") || packageName.equals("com.facebook.orca")) {
                share.setPackage(packageName);
                // manufacturer.getUrl is a path, so the site's https host is prepended to form the
                // link.
                share.putExtra(Intent.EXTRA_TEXT, "https://kiosk-locator.example" + manufacturer.getUrl());
            } else {
                share.setPackage(packageName);
                share.putExtra(Intent.EXTRA_SUBJECT, manufacturer.getName() + " service");
                share.putExtra(Intent.EXTRA_TEXT, manufacturer.getName() + " service at " + getLocationName()
                        + ". Find more with KioskLocator Android app https://kiosk-locator.example"
                        + manufacturer.getUrl());
            }
        }

        public ShareDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_share, null);
            final ShareDialog dialog = new ShareDialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout);

            final Intent share = new Intent(Intent.ACTION_SEND);
            // The same Intent serves the activity query and the later launch; querying before any
            // setPackage call makes it match every text sharer on the device.
            share.setType("text/plain");

            final List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(share, 0);
            // The adapter gets the same list, so a row position indexes resolveInfos directly in
            // the click handler.
            ShareAdapter adapter = new ShareAdapter(context, resolveInfos);

            ListView shareList = (ListView) layout.findViewById(R.id.share_list);
            shareList.setAdapter(adapter);
            shareList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Dismissal comes first, so the dialog is gone before the share app starts.
                    dialog.dismiss();

                    // setPackage narrows by package only, so a package with several share
                    // activities may still get a system choice among them.
                    String packageName = resolveInfos.get(position).activityInfo.packageName;
                    if (atm != null) {
                        fillAtmShare(share, packageName);
                    } else if (alternateLocation != null) {
                        fillManufacturerShare(share, packageName);
                    } else {
                        fillAppShare(share, packageName);
                    }

                    context.startActivity(share);
                }
            });

            // The dialog is returned unshown; the caller must call show.
            return dialog;
        }
    }
}
