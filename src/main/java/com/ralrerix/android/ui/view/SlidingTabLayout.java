/*
 * setViewPager clears the strip, registers an internal page listener on the pager and builds one
 * tab per adapter page. From then on that listener keeps the strip's underline, the selected tab
 * and the scroll position in step with the pager, and forwards every callback to the listener
 * given to setOnPageChangeListener. Tab taps go the other way, setting the pager's current item,
 * which comes back through the same listener. setCustomTabView must come before setViewPager,
 * since tabs are only built there.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

/**
 * A horizontal row of tabs, one per page of a ViewPager, titled by the adapter's page titles.
 * Tapping a tab shows its page; the selected tab is underlined and kept in view. Subclasses may
 * size the tabs after populateTabStrip has added them.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    protected SlidingTabStrip mTabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    /**
     * The last scroll state reported by the pager; onPageSelected uses it to tell a jump (idle)
     * from a drag or settle.
     */
    private int scrollState;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // With fillViewport the strip stretches to this view's width when its tabs are narrower.
        setFillViewport(true);
        mTabStrip = new SlidingTabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * Tabs are inflated from layoutResId and titled through its TextView textViewId.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    /**
     * Page changes are passed on to this listener after the tabs have followed them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs go even when the new pager is null, which leaves the strip empty.
        mTabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            // populateTabStrip reads the adapter's count, so the pager must already have an
            // adapter.
            populateTabStrip();
        }
    }

    protected void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView titleView;
            // A layout id of 0 means none was set, so a centred plain TextView serves as the whole
            // tab.
            if (tabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, mTabStrip, false);
                // textViewId must name a TextView inside the inflated tab layout, since the title
                // is set through it.
                titleView = (TextView) tabView.findViewById(tabViewTextViewId);
            } else {
                titleView = new TextView(getContext());
                titleView.setGravity(Gravity.CENTER);
                tabView = titleView;
            }
            titleView.setText(adapter.getPageTitle(i));
            // Each tab's listener captures its own final copy of the index.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // The selected flag starts on the pager's current page.
            tabView.setSelected(i == viewPager.getCurrentItem());
            mTabStrip.addView(tabView);
        }
        // Places the underline under the current page at once, before any pager callback arrives.
        mTabStrip.onViewPagerPageChanged(viewPager.getCurrentItem(), 0f);
    }

    private void scrollToTab(int position, float positionOffset) {
        View tab = mTabStrip.getChildAt(position);
        // getChildAt gives null for a position with no tab, so nothing scrolls then.
        if (tab != null) {
            // Scrolls the tab's left edge, shifted by the dragged fraction of its width, to the
            // view's left: left 200, width 120 and offset 0.5 give x 260.
            scrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()), 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Each drag frame moves the underline and the scroll by the same fraction, so both
            // slide with the page.
            mTabStrip.onViewPagerPageChanged(position, positionOffset);
            scrollToTab(position, positionOffset);
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While the pager is still moving, onPageScrolled places the underline.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0f);
            }
            // The selected flag moves in every scroll state, unlike the underline above.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                mTabStrip.getChildAt(i).setSelected(i == position);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Stored before forwarding, so the next onPageSelected sees the current state.
            scrollState = state;
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }
}
