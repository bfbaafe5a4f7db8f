/*
 * Backs a tabbed pager with two parallel lists, so the fragment and title that addFrag adds
 * together share one position. getCount follows the number of fragments added.
 */
package com.cyvilor.earthquakeapp.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter whose pages and tab titles are added in order with addFrag.
 */
public class CustomFragmentPagerAdapter extends FragmentPagerAdapter {
    /**
     * Index i here and in titles refers to the same page, since addFrag is the only writer and
     * appends to both.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public CustomFragmentPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void addFrag(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside the added pages throws IndexOutOfBoundsException, as getItem does.
        return titles.get(position);
    }
}
