/*
 * Pager adapter that creates a DragInfoWndFragment for each page index and records the fragments
 * that are alive in a SparseArray keyed by position, so getFragment returns only pages that are
 * currently instantiated. The page count comes from setVars. A shared listener object passes swipe
 * events to every callback registered by the page fragments.
 */
package com.ralrerix.android.ui.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.ui.fragment.DragInfoWndFragment;

import java.util.ArrayList;
import java.util.List;

public class DragInfoPagerAdapter extends FragmentStatePagerAdapter {
    private final String TAG = DragInfoPagerAdapter.class.getCanonicalName();
    private int count;
    private SparseArray<Fragment> fragmentArray;
    private DraggableInfoWindowListener eventListeners = new DraggableInfoWindowListener();

    public DragInfoPagerAdapter(ViewPager pager, FragmentManager fm) {
        super(fm);
        fragmentArray = new SparseArray<>();
    }

    /**
     * getCount returns 0 until this is called.
     */
    public void setVars(int pageCount) {
        count = pageCount;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {

        Log.i(TAG, "destroyitem pos=" + position);
        fragmentArray.remove(position);

        super.destroyItem((ViewGroup) container, position, object);

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.i(TAG, "destroyitem pos=" + position);
        fragmentArray.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Log.i(TAG, "instantiateItem = " + position);
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentArray.put(position, fragment);
        return fragment;
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page view belongs to a fragment only if it is that fragment's root view.
        return view == ((Fragment) object).getView();
    }


    /**
     * Returns null for positions that are not currently instantiated.
     */
    public Fragment getFragment(int position) {
        Log.i(TAG, "requested fragment = " + position);
        return fragmentArray.get(position);
    }

    @Override
    public Fragment getItem(int pos) {
        Log.i(TAG, "current pos = " + pos);
        return DragInfoWndFragment.newInstance(pos);
    }

    public DraggableInfoWindowListener getEventListeners() {
        return eventListeners;
    }


    public interface DraggableInfoWindowCallback {
        void onInfoWindowSwiped(int newIndex);
    }


    /**
     * Callbacks are never removed. They are called in the order they were registered, and a
     * callback added twice is called twice.
     */
    public class DraggableInfoWindowListener {
        //to share events across fragments for swiping the page
        List<DraggableInfoWindowCallback> listeners = new ArrayList<>();

        public void addListener(DraggableInfoWindowCallback object) {
            listeners.add(object);
        }

        public void onInfoWindowSwiped(int newIndex) {
            for (DraggableInfoWindowCallback obj : listeners) {
                obj.onInfoWindowSwiped(newIndex);
            }
        }
    }

}
