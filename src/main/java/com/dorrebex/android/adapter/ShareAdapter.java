/*
 * Lists the apps that can receive a share, one row per resolved activity. Each row shows the app's
 * icon and label as loaded from the package manager, with a divider under every row but the last.
 */
package com.dorrebex.android.adapter;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrebex.android.R;

import java.util.List;

public class ShareAdapter extends ItemAdapter<ResolveInfo> {

    public ShareAdapter(Context context, List<ResolveInfo> items) {
        super(context, items);
    }

    @Override
    protected int getLayout() {
        return R.layout.item_share;
    }

    @Override
    protected void bindView(View view, int position) {
        // Take the share target at the current position from the list.
        ResolveInfo shareResult = getItems().get(position);

        // Set the application icon.
        ImageView icon = (ImageView) view.findViewById(R.id.share_icon);
        // Icon and label are loaded through the package manager every time a row is bound.
        icon.setImageDrawable(shareResult.loadIcon(getContext().getPackageManager()));

        // Set the application name.
        TextView name = (TextView) view.findViewById(R.id.share_name);
        name.setText(shareResult.loadLabel(getContext().getPackageManager()).toString());

        TextView border = (TextView) view.findViewById(R.id.share_border);
        // Divider visibility is set both ways because ItemAdapter may hand back a recycled row.
        if (position == getCount() - 1) {
            border.setVisibility(View.GONE);
        } else {
            border.setVisibility(View.VISIBLE);
        }
    }
}
