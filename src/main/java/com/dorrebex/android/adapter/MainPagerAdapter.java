package com.dorrebex.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dorrebex.android.about.AboutFragment;
import com.dorrebex.android.about.MapFragment;
import com.dorrebex.android.about.NearMeFragment;

/**
 * Three fixed pages: position 0 shows the MapFragment, 1 the NearMeFragment, 2 the AboutFragment.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    private MapFragment listFragment;
    private NearMeFragment reportFragment;
    private AboutFragment mapFragment;

    /**
     * The fragments are built by the caller and kept for the adapter's whole life, so getItem
     * hands back the same instance every time.
     */
    public MainPagerAdapter(FragmentManager fm, MapFragment atmListFragmentFragment, NearMeFragment holder, AboutFragment searchFragment) {
        super(fm);

        listFragment = atmListFragmentFragment;
        reportFragment = holder;
        mapFragment = searchFragment;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 to 2 return null; getCount keeps the pager inside that range.
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = listFragment;
                break;
            case 1:
                fragment = reportFragment;
                break;
            case 2:
                fragment = mapFragment;
                break;
        }
        return fragment;
    }
}
