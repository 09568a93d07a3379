package com.ralrerix.android.ui.view;

import android.support.v4.view.ViewPager;

/**
 * A PageIndicator is responsible to show an indication of how many pages there are,
 * and which page is currently visible.
 * 
 * Pages are normally views inside a {@link ViewPager}. That is why 
 * PageIndicator extends {@link ViewPager.OnPageChangeListener}, so it can stay up-to-date
 * with what page is currently visible in the {@link ViewPager}.
 * 
 * Call {@link PageIndicator#setViewPager(ViewPager, int)} to connect a new ViewPager.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    /**
     * Bind the indicator to a ViewPager.
     * @param view
     */
    public void setViewPager(ViewPager view);
    
    /**
     * Bind the indicator to a ViewPager.
     * @param view
     * @param initialPosition
     */
    public void setViewPager(ViewPager view, int initialPosition);

    /**
     * <p>Set the current page of both the ViewPager and indicator.</p>
     *
     * @param item
     */
    public void setCurrentItem(int item);

    /**
     * Set a page change listener which will receive forwarded events.
     * @param listener
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /**
     * Notify the indicator that the fragment list has changed.
     */
    public void notifyDataSetChanged();
}
