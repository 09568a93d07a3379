/*
 * Base class for holders that present a list of string pairs in an adapter view and report the
 * chosen pair to an OnSelectionChangedListener. The constructor calls onCreateAdapterView after
 * setting mContext but before storing the delegate, so subclass implementations can use
 * getContext() but not the delegate or their own fields. Measure, layout and size queries are
 * forwarded to that adapter view. Subclasses fill mData, mAdapter and mSelection through setData
 * and setSelection.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.ui.adapter.BaseListAdapter;
import com.ralrerix.android.ui.adapter.ListInputControlAdapter;

import java.util.List;

public abstract class InputControlListViewHolder {
    protected IListInputControlDelegate mListControlDelegate;
    protected ListInputControlAdapter mAdapter;
    protected List<Pair<String, String>> mData;
    protected ViewGroup mAdapterView;
    protected Context mContext;
    /**
     * -1 means no item is selected.
     */
    protected int mSelection = -1;
    protected OnSelectionChangedListener mSelectionChangedListener;
    /**
     * Subclasses multiply item sizes by this ratio. Setting it does not redraw anything by itself.
     */
    protected float mScaleRatio = 1.0f; //缩放比例.
    private ViewGroup mRootView;

    public InputControlListViewHolder(Context context, IListInputControlDelegate delegate) {
        mContext = context;
        // This runs before mListControlDelegate is assigned, so the delegate is still null during
        // onCreateAdapterView.
        mAdapterView = onCreateAdapterView();
        mListControlDelegate = delegate;
    }

    public IListInputControlDelegate getListDelegate() {
        return mListControlDelegate;
    }

    /**
     * The default passes the parent's specs through unchanged; subclasses may override it to force
     * exact sizes.
     */
    public void measure(int wms, int hms) {
        mAdapterView.measure(wms, hms);
    }

    public int getMeasuredHeight() {
        return mAdapterView.getMeasuredHeight();
    }

    public int getMeasuredWidth() {
        return mAdapterView.getMeasuredWidth();
    }

    public void layout(int left, int top, int right, int bottom) {
        mAdapterView.layout(left, top, right, bottom);
    }

    protected View getAdapterView() {
        return mAdapterView;
    }

    public ViewGroup getRootView() {
        return mRootView;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * 设置列表选择内容.
     */
    public abstract void setData(List<Pair<String, String>> data);

    /**
     * 根据{@link #setData}数据源设置选择的内容.
     * @param select 要选择的内容.
     */
    public abstract void setSelection(int select);

    /**
     * 按照比例来缩放内部的view，包括padding等.
     */
    public void scaleInnerView(float needScaleFactor) {
    }

    /**
     * 创建一个属于该列表控件的view.
     */
    public abstract ViewGroup onCreateAdapterView();

    /**
     * 获取子项部局，比如TextView的子项.
     */
    protected abstract int getItemLayoutRes();

    protected abstract BaseListAdapter.ViewBinder<Pair<String, String>> getViewBinder();

    /**
     * 选择改变.
     */
    public interface OnSelectionChangedListener {
        void onSelectionChanged(Pair<String, String> pair);
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener selectionChangedListener) {
        mSelectionChangedListener = selectionChangedListener;
    }

    public void setScaleRatio(float ratio) {
        mScaleRatio = ratio;
    }
}
