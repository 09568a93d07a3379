// Stand-in for the support-v13 FragmentStatePagerAdapter (not served at any version), written from this project's callers:
// android.app.Fragment pages on a support ViewPager; a page leaving the pager is removed and only its saved state kept.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Unlike the library class, saveState and restoreState are not overridden, so kept page states are
 * lost with the adapter, and neither setPrimaryItem nor new pages touch menu visibility or the
 * user-visible hint.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {
    private final FragmentManager fm;
    private final SparseArray<Fragment> fragments = new SparseArray<>();
    private final SparseArray<Fragment.SavedState> states = new SparseArray<>();
    private FragmentTransaction tx;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        this.fm = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment f = fragments.get(position);
        if (f != null) return f;
        f = getItem(position);
        if (states.get(position) != null) f.setInitialSavedState(states.get(position));
        fragments.put(position, f);
        transaction().add(container.getId(), f);
        return f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment f = (Fragment) object;
        if (f.isAdded()) states.put(position, fm.saveFragmentInstanceState(f));
        fragments.remove(position);
        transaction().remove(f);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (tx == null) return;
        tx.commitAllowingStateLoss();
        tx = null;
        fm.executePendingTransactions();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    private FragmentTransaction transaction() {
        if (tx == null) tx = fm.beginTransaction();
        return tx;
    }
}
