package com.ralrerix.android.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralrerix.android.ui.view.grid.GridMagnifyGlassInfoListRowView;

/**
 * Info tab rows of the grid action menu: title, value and an optional image per row. A null images
 * array leaves every row without an image.
 */
public class GridActionMenuInfoListAdapter extends BaseAdapter {
    private Context mContext;
    private String[] mTitles;
    private String[] mValues;
    private Parcelable[] mImages;

    public GridActionMenuInfoListAdapter(Context context, String[] titles, String[] values, Parcelable[] images) {
        mContext = context;
        mTitles = titles;
        mValues = values;
        mImages = images;
    }

    @Override
    public int getCount() {
        return mTitles.length;
    }

    @Override
    public Object getItem(int position) {
        return mTitles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Bitmap image = mImages == null ? null : (Bitmap) mImages[position];
        return new GridMagnifyGlassInfoListRowView(mContext, mTitles[position], mValues[position], image);
    }
}
