package com.singular.mpos.sdk.adapter;

import android.support.v4.view.ViewPager;

import com.singular.mpos.sdk.MainActivity;

/**
 * Records the page in front in MainActivity.page, which Clear Message reads.
 */
public class PageChangeListenter implements ViewPager.OnPageChangeListener {

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        MainActivity.page = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
