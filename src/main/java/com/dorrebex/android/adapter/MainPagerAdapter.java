/*
 * Feeds a ViewPager three fixed pages, the map, nearby and about fragments. All three are built by
 * the caller and handed in, so this adapter only maps a position to one of them.
 */
package com.dorrebex.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dorrebex.android.about.AboutFragment;
import com.dorrebex.android.about.MapFragment;
import com.dorrebex.android.about.NearMeFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {

    private MapFragment mapFragment;
    private NearMeFragment nearMeFragment;
    private AboutFragment aboutFragment;

    public MainPagerAdapter(FragmentManager fm, MapFragment mapFragment, NearMeFragment nearMeFragment, AboutFragment aboutFragment) {
        super(fm);

        this.mapFragment = mapFragment;
        this.nearMeFragment = nearMeFragment;
        this.aboutFragment = aboutFragment;
    }

    @Override
    public int getCount() {
        // Must match the cases handled in getItem.
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = mapFragment;
                break;
            case 1:
                fragment = nearMeFragment;
                break;
            case 2:
                fragment = aboutFragment;
                break;
        }
        // Positions outside 0 to 2 return null.
        return fragment;
    }
}
