// Stand-in for the ViewPagerIndicator library, which no registry serves for the androidx ViewPager:
// only the members the app calls, written from its callers.
package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

/**
 * A view that shows which page of a ViewPager is on screen.
 */
public interface PageIndicator {

    /**
     * Follows the pager's pages from now on.
     */
    void setViewPager(ViewPager view);

    /**
     * The indicator listens to the pager itself; this listener gets the pager's page changes too.
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /**
     * Redraws after the pager's adapter changed.
     */
    void notifyDataSetChanged();
}
