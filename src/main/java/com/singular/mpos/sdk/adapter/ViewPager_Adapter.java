/*
 * Supplies the main screen's pager with its pages and tab titles from two lists kept by reference
 * and matched by index.
 */
package com.singular.mpos.sdk.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of the main screen: one fragment per tab, titled by the matching entry of titles.
 */
public class ViewPager_Adapter extends FragmentPagerAdapter {
    /**
     * Its size is the page count, so it decides how many tabs exist.
     */
    private ArrayList<Fragment> fragments;
    /**
     * Needs at least as many entries as fragments; a shorter list makes getPageTitle throw
     * IndexOutOfBoundsException for the extra pages.
     */
    private ArrayList<String> titles;

    public ViewPager_Adapter(FragmentManager fm, ArrayList<Fragment> fragments, ArrayList<String> titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it has no fragment for the position yet, so
        // the same instance from the list is reused.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
