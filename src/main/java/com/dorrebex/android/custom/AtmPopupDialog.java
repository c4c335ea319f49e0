/*
 * Builds the details dialog for one ATM from an Atm, its Manufacturer and an optional Operator.
 * create inflates dialog_popup and fills the name from the place or address. It loads a
 * density-matched manufacturer logo beside the name and the operator logo with Glide, picks the
 * description by ATM type, tags the action views with the Atm and sets the window width from the
 * device class. The logos arrive asynchronously after create returns, so the dialog can appear
 * before they do.
 */
package com.dorrebex.android.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.dorrebex.android.R;
import com.dorrebex.android.model.Atm;
import com.dorrebex.android.model.Manufacturer;
import com.dorrebex.android.model.Operator;

/**
 * Atm map point details dialog
 */
public class AtmPopupDialog extends Dialog {
    public AtmPopupDialog(Context context) {
        super(context);
    }

    public static class AtmPopupBuilder {
        /**
         * Used for resources, inflation, Glide requests and, when the operator logo is clicked,
         * startActivity.
         */
        private Context context;
        private Atm atm;
        private Operator operator;
        /**
         * Must be set for every create call, because create always calls getLogoUrl, which reads
         * it; getDescription also reads it for type 33 entries.
         */
        private Manufacturer manufacturer;

        public AtmPopupBuilder(Atm atm, Manufacturer manufacturer, Operator operator, Context context) {
            this.atm = atm;
            this.operator = operator;
            this.manufacturer = manufacturer;
            this.context = context;
        }

        private String getLogoUrl(Manufacturer manufacturer) {
            String url;
            // Large tablets always get the xxhdpi image, whatever their density.
            boolean isLargeTablet = context.getResources().getBoolean(R.bool.isLargeTablet);
            if (isLargeTablet) {
                url = "http://kiosk-locator.example/img/manufacturers/xxhdpi/" + manufacturer.getIconUrl();
            } else {
                float density = context.getResources().getDisplayMetrics().density;
                // Density picks the bucket by upper bound: 1.0 or 1.5 gives hdpi, 2.0 gives xhdpi,
                // 2.625 or 3.0 gives xxhdpi, and 3.5 or 4.0 gives xxxhdpi.
                if (density <= 1.5) {
                    url = "http://kiosk-locator.example/img/manufacturers/hdpi/" + manufacturer.getIconUrl();
                } else if (density <= 2.0) {
                    url = "http://kiosk-locator.example/img/manufacturers/xhdpi/" + manufacturer.getIconUrl();
                } else if (density <= 3.0) {
                    url = "http://kiosk-locator.example/img/manufacturers/xxhdpi/" + manufacturer.getIconUrl();
                } else {
                    url = "http://kiosk-locator.example/img/manufacturers/xxxhdpi/" + manufacturer.getIconUrl();
                }
            }

            return url;
        }

        private String getLocationName() {
            String locationName = atm.getPlace();
            // The place counts as missing when it is empty or the literal text "null"; then the
            // address up to its first comma is used, so "5 Main St, Springfield" gives "5 Main
            // St".
            if (locationName.equals("null") || locationName.isEmpty()) {
                String address = atm.getAddress();
                for (int i = 0; i < address.length(); i++) {
                    if (address.charAt(i) == ',') {
                        locationName = address.substring(0, i);
                        break;
                    }
                    // Reached only on the last character when no comma was seen, so an address
                    // without commas is used whole; an empty address skips the loop and leaves the
                    // place value as it was.
                    if (i == address.length() - 1) {
                        locationName = address;
                        break;
                    }
                }
            }
            return locationName;
        }

        private String getDescription() {
            // For example, a manufacturer named X and a label L give "X location." followed by a
            // second line "Supports: Bitcoin - L".
            return manufacturer.getName() + " location.\nSupports: Bitcoin - " + atm.getBuyOrSellLabel();
        }


        public AtmPopupDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.dialog_popup, null);
            final AtmPopupDialog dialog = new AtmPopupDialog(context);
            // The title feature has to be requested before setContentView, which is why this call
            // comes first.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout);

            final TextView nameView = (TextView) layout.findViewById(R.id.atm_name);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The name goes through Html.fromHtml, so markup and entities in the place or
                // address render as formatted text; API 24 and later use the non-deprecated
                // overload in legacy mode.
                nameView.setText(Html.fromHtml(getLocationName(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                //noinspection deprecation
                nameView.setText(Html.fromHtml(getLocationName()));
            }

            // Loads the logo at its original size and, once decoded, sets it as the left drawable
            // of the name view; if the load fails, nothing is set.
            Glide.with(context)
                    .load(getLogoUrl(manufacturer))
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), resource);
                            nameView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                        }
                    });

            TextView descriptionView = (TextView) layout.findViewById(R.id.atm_description);
            // Entries of type 33 always show the generated manufacturer text; other types show
            // their short description as HTML, or hide the view when it is empty or "null".
            if (atm.getType() != 33) {
                if (!atm.getShortDesc().equals("null") && !atm.getShortDesc().isEmpty()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        descriptionView.setText(Html.fromHtml(atm.getShortDesc(), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        //noinspection deprecation
                        descriptionView.setText(Html.fromHtml(atm.getShortDesc()));
                    }
                } else {
                    descriptionView.setVisibility(View.GONE);
                }
            } else {
                descriptionView.setText(getDescription());
            }

            if (operator != null) {
                ImageView operatorImage = (ImageView) layout.findViewById(R.id.image_operator);
                // The operator logo path is relative, so the site's host is prepended.
                Glide.with(context)
                        .load("https://kiosk-locator.example" + operator.getLogoImgUrl())
                        .into(operatorImage);

                operatorImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(operator.getSite()));
                        context.startActivity(intent);
                    }
                });

                // The image becomes visible only here, so without an operator it keeps the
                // visibility the layout gives it.
                operatorImage.setVisibility(View.VISIBLE);
            }

            TextView atmShare = (TextView) layout.findViewById(R.id.atm_share);
            // The three action views get the Atm as their tag but no listener here, so a click
            // handler attached to them can recover which ATM was chosen.
            atmShare.setTag(atm);

            TextView atmDirections = (TextView) layout.findViewById(R.id.atm_directions);
            atmDirections.setTag(atm);

            TextView atmDetails = (TextView) layout.findViewById(R.id.atm_details);
            atmDetails.setTag(atm);

            // Width in pixels: large tablets use the dialog_width integer, other tablets take 15%
            // and phones 10% off the shorter screen side, in whole hundredths. A 1080x1920 phone
            // gives 1080 - 10*10 = 980.
            boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
            boolean isLargeTablet = context.getResources().getBoolean(R.bool.isLargeTablet);
            if (isLargeTablet) {
                int width = context.getResources().getInteger(R.integer.dialog_width);
                dialog.getWindow().getAttributes().width = width;
            } else {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                int displayWidth = metrics.widthPixels;
                int displayHeight = metrics.heightPixels;

                if (isTablet) {
                    int dialogWindowWidth;
                    if (displayWidth < displayHeight) {
                        dialogWindowWidth = displayWidth - (displayWidth / 100) * 15;
                    } else {
                        dialogWindowWidth = displayHeight - (displayHeight / 100) * 15;
                    }
                    dialog.getWindow().getAttributes().width = dialogWindowWidth;
                } else {
                    int dialogWindowWidth;
                    if (displayWidth < displayHeight) {
                        dialogWindowWidth = displayWidth - (displayWidth / 100) * 10;
                    } else {
                        dialogWindowWidth = displayHeight - (displayHeight / 100) * 10;
                    }
                    dialog.getWindow().getAttributes().width = dialogWindowWidth;
                }
            }
            return dialog;
        }
    }
}
