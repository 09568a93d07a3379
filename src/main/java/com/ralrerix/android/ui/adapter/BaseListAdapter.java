package com.ralrerix.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List and spinner adapter over a copy of the given items: each row is inflated from one layout
 * and filled by the ViewBinder. Items added to the adapter do not reach the caller's list.
 */
public class BaseListAdapter<T> extends BaseAdapter {

    public interface ViewBinder<T> {
        void bindView(View view, T item, int position, ViewGroup parent);
    }

    protected LayoutInflater mInflater;
    private List<T> mData;
    private int mLayoutId;
    private ViewBinder<T> mViewBinder;

    public BaseListAdapter(Context context, List<T> data, int layoutId, ViewBinder<T> viewBinder) {
        mInflater = LayoutInflater.from(context);
        mData = new ArrayList<T>(data);
        mLayoutId = layoutId;
        mViewBinder = viewBinder;
    }

    public void add(int position, T item) {
        mData.add(position, item);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(mLayoutId, parent, false);
        }
        mViewBinder.bindView(convertView, mData.get(position), position, parent);
        return convertView;
    }
}
