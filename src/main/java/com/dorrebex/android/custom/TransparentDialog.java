/*
 * Builds a titleless message dialog with up to two buttons over a transparent window background.
 * The builder's setters store the message and button labels, resolved from string resource ids at
 * once, plus click and dismiss listeners. create reads these fields, so setters called after
 * create do not change a dialog already made. create inflates dialog_atm, hides each button whose
 * label was never set, wires the rest to dismiss the dialog and call their listener, and sizes the
 * window.
 */
package com.dorrebex.android.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dorrebex.android.R;

public class TransparentDialog extends Dialog {
    public TransparentDialog(Context context) {
        super(context);
        // With the window background cleared, the dialog's visible shape is whatever the layout
        // itself draws.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    public static class TransparentDialogBuilder {
        private Context context;
        private String message;
        private String positiveText;
        private String negativeText;
        /**
         * Resolves as DialogInterface.OnClickListener, which Dialog inherits; a null listener
         * leaves its button only dismissing the dialog.
         */
        private OnClickListener positiveListener;
        private OnClickListener negativeListener;
        private OnDismissListener dismissListener;

        public TransparentDialogBuilder(Context context) {
            this.context = context;
        }

        public TransparentDialogBuilder setMessage(int message) {
            // getString throws Resources.NotFoundException for an unknown id, so a bad id fails at
            // this setter call, not in create.
            this.message = context.getString(message);
            return this;
        }

        public TransparentDialogBuilder setPositiveButton(int positiveText, final OnClickListener listener) {
            this.positiveText = context.getString(positiveText);
            this.positiveListener = listener;
            return this;
        }

        public TransparentDialogBuilder setOnDismissListener(OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public TransparentDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_atm, null);
            final TransparentDialog dialog = new TransparentDialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout);

            TextView message = (TextView) layout.findViewById(R.id.dialog_message);
            // Without setMessage the field is null, and the message view shows empty text.
            message.setText(this.message);

            TextView dividerHorizontal = (TextView) layout.findViewById(R.id.dialog_divider_horizontal);
            Button positiveButton = (Button) layout.findViewById(R.id.dialog_positive);
            Button negativeButton = (Button) layout.findViewById(R.id.dialog_negative);

            // A null label means setPositiveButton was never called; the button is then hidden
            // instead of being shown empty.
            if (positiveText != null) {
                positiveButton.setText(positiveText);
                if (positiveListener != null) {
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The positive button requests dismissal before calling its listener,
                            // and the negative one after; the listener receives BUTTON_POSITIVE as
                            // its which argument.
                            dialog.dismiss();
                            positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                } else {
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            } else {
                // Both branches hide the one shared divider, so it shows only when both buttons
                // are set; with only a positive button, the divider and the negative button are
                // gone.
                dividerHorizontal.setVisibility(View.GONE);
                positiveButton.setVisibility(View.GONE);
            }

            if (negativeText != null) {
                negativeButton.setText(negativeText);
                if (negativeListener != null) {
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                            dialog.dismiss();
                        }
                    });
                } else {
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            } else {
                dividerHorizontal.setVisibility(View.GONE);
                negativeButton.setVisibility(View.GONE);
            }

            if (dismissListener != null) {
                // Set only when a listener was given; the wrapper forwards the dialog it receives,
                // which is this TransparentDialog.
                dialog.setOnDismissListener(new OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        dismissListener.onDismiss(dialog);
                    }
                });
            }

            boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
            boolean isLargeTablet = context.getResources().getBoolean(R.bool.isLargeTablet);
            // Width in pixels: the fixed dialog_width on large tablets, otherwise the shorter side
            // less 15% on tablets or 10% on phones, in whole hundredths, so a 720x1280 phone gives
            // 720 - 7*10 = 650.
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

        public TransparentDialogBuilder setNegativeButton(int negativeText, final OnClickListener listener) {
            // Same contract as setPositiveButton: the label is resolved now, and a null listener
            // leaves the button only dismissing the dialog.
            this.negativeText = context.getString(negativeText);
            this.negativeListener = listener;
            return this;
        }
    }

}
