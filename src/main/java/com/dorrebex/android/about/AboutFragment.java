/*
 * Shows the about layout as the fragment's view and, on a configuration change, inflates the same
 * layout again and moves its children into the existing view. This picks up resources chosen for
 * the new configuration while the fragment keeps its view object.
 */
package com.dorrebex.android.about;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrebex.android.R;

public class AboutFragment extends Fragment {
    private void showAboutLayout(LayoutInflater inflater, ViewGroup container) {
        container.removeAllViews();
        // The fragment's view is itself the layout's root, so only the new root's children go in.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_about, container, false);
        // Always takes index 0, since removing a child shifts the rest down. Each child is
        // detached before addView because a view that still has a parent cannot be added
        // elsewhere.
        while (layout.getChildCount() > 0) {
            View child = layout.getChildAt(0);
            layout.removeViewAt(0);
            container.addView(child);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Casts the root returned by onCreateView, so the layout's root must be a ViewGroup.
        showAboutLayout(inflater, (ViewGroup) getView());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }
}
