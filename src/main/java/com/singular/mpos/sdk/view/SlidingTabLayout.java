/*
 * Builds one equal-width TextView per pager page inside a horizontal strip and colours the
 * selected one. setViewPager must run after the pager has its adapter. It reads the page count and
 * titles from that adapter, wires each tab's click to setCurrentItem, and registers a listener so
 * pager swipes re-run selectTab.
 */
package com.singular.mpos.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip over a ViewPager: one title per page, sharing the screen width. Tapping a title shows
 * its page, and the selected title follows the pager through its own listener, which a
 * setOnPageChangeListener call on the pager does not replace.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * Holds only the tab TextViews, so selectTab can cast every child to TextView.
     */
    private final LinearLayout tabStrip;
    private ViewPager viewPager;
    /**
     * One shared instance, so the same object can be removed from a previous pager when the layout
     * is bound again.
     */
    private final ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selectTab(position);
        }
    };

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabStrip = new LinearLayout(context);
        // WRAP_CONTENT lets the strip grow to the sum of the fixed tab widths set in setViewPager.
        addView(tabStrip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setViewPager(ViewPager pager, int screenWidth) {
        // Without this, a pager from an earlier bind would still move the selection of the new
        // tabs.
        if (viewPager != null)
            viewPager.removeOnPageChangeListener(pageListener);
        viewPager = pager;
        // Drops tabs from an earlier bind, so calling this twice does not double the strip.
        tabStrip.removeAllViews();
        int count = pager.getAdapter().getCount();
        // With a count of zero the loop never runs, so the division by count below is never
        // reached.
        for (int i = 0; i < count; i++) {
            // The anonymous click listener needs an effectively final copy of the loop index.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, 24, 0, 24);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes through the field, so a tab always drives the pager bound last.
                    viewPager.setCurrentItem(position);
                }
            });
            // Integer division gives each tab the same width: 1080 px over 4 pages gives 270 px
            // each, while 1000 px over 3 gives 333 px each and leaves 1 px unused.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(screenWidth / count, LayoutParams.WRAP_CONTENT));
        }
        pager.addOnPageChangeListener(pageListener);
        // The listener only fires on later changes, so the page already showing is marked by hand
        // here.
        selectTab(pager.getCurrentItem());
    }

    /**
     * A position outside 0 to childCount - 1 leaves every tab unselected and grey.
     */
    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            TextView tab = (TextView) tabStrip.getChildAt(i);
            tab.setSelected(i == position);
            tab.setTextColor(i == position ? Color.WHITE : Color.DKGRAY);
            tab.setBackgroundColor(i == position ? Color.parseColor("#3F51B5") : Color.parseColor("#E0E0E0"));
        }
    }
}
