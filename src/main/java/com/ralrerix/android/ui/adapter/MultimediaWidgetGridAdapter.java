/*
 * Builds one MultimediaWidgetItemView per grid position from the controller's data provider and
 * keeps it in a position-indexed list, so each position's view is created once and returned on
 * every later request. Item count and column width are read from the provider when the adapter is
 * built. updateAdapter applies a new column width to the stored views. updateState, like getView,
 * switches each stored view between offline and online mode to match the controller.
 */
package com.ralrerix.android.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.controller.MultimediaWidgetViewerController;
import com.ralrerix.android.ui.view.widget.MultimediaWidgetItemView;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MultimediaWidgetGridAdapter extends BaseAdapter {
    public Context mContext;
    public MultimediaWidgetViewerController mController;
    private MstrApplication mApp;

    public final static int DEFAULT_CELL_SIZE = 220;

    /**
     * Read once in the constructor, so getCount does not follow later changes in the provider's
     * total; with no controller it stays 0.
     */
    private int mNumTopics = 0;
    private int mCellWidth = DEFAULT_CELL_SIZE;

    /**
     * The index equals the grid position; null marks a position whose view has not been built yet.
     */
    private List<View> mListViews = new ArrayList<View>();

    public MultimediaWidgetGridAdapter(Context ctx, MultimediaWidgetViewerController controller, MstrApplication app) {
        mApp = app;
        mController = controller;
        mContext = ctx;

        mNumTopics = mController != null ? mController.getMultimediaWidgetDP().getListTotalCount() : 0;
        // Without a controller the width falls back to 300 instead of the provider's column width.
        mCellWidth = mController == null ? 300 : mController.getMultimediaWidgetDP().getColWidth();
    }

    @Override
    public int getCount() {
        return mNumTopics;
    }

    @Override
    public Object getItem(int position) {
        // Delegates straight to the provider, so it needs a non-null controller.
        return mController.getMultimediaWidgetDP().getItemWithIndex(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Item views are cached per position; a missing entry is created on first request
        try {
            // The index probe decides whether this position already has a cached view; only an
            // out-of-range index or an empty slot leads to creating one.
            if (mListViews.get(position) == null) {
                throw new IndexOutOfBoundsException();
            }
        } catch (IndexOutOfBoundsException ex) {
            // The convertView passed in by the grid is replaced here and never reused for another
            // position.
            convertView = new MultimediaWidgetItemView(mContext, mApp, mController, mCellWidth, position);
            Map<String, String> itemData = mController.getMultimediaWidgetDP().getItemWithIndex(position);
            ((MultimediaWidgetItemView) convertView).setDataToView(itemData);

            // Theme value 0 selects the light tile background; any other value selects the dark
            // one.
            if (mController.getTheme() == 0) {
                convertView.setBackgroundResource(R.drawable.mstr_multimedia_tile_back_light);
            } else {
                convertView.setBackgroundResource(R.drawable.mstr_multimedia_tile_back_dark);
            }
            // The cache is padded with empty slots up to the position before the view is stored.
            while (mListViews.size() <= position) {
                mListViews.add(null);
            }
            // For example, a first request for position 3 on an empty list adds null at indexes 0
            // to 3, then replaces index 3 with the new view.
            mListViews.set(position, convertView);
        }

        // Both paths read the view from the list here, so a fresh view and a cached one go through
        // the same mode check below.
        convertView = mListViews.get(position);

        // A mode switch is applied only when the view's own flag differs from the controller, so a
        // view that already matches is left untouched.
        if (mController.getIsOffline()) {
            if (!((MultimediaWidgetItemView) convertView).getIsOffline())  {
                ((MultimediaWidgetItemView) convertView).applyOfflineMode();
            }
        } else {
            if (((MultimediaWidgetItemView) convertView).getIsOffline()) {
                ((MultimediaWidgetItemView) convertView).applyOnlineMode();
            }
        }

        return convertView;
    }

    public void updateAdapter() {
        // Stored views are resized here, and views built later get the new width through the
        // constructor argument in getView.
        mCellWidth = mController == null ? 300 : mController.getMultimediaWidgetDP().getColWidth();
        if (mListViews.size() > 0) {
            for (View itemView : mListViews) {
                if (itemView == null) {
                    continue;
                }
                ((MultimediaWidgetItemView) itemView).updateViewFrame(mCellWidth);
            }
        }
    }

    public void updateState() {
        boolean isOffline = mController.getIsOffline();

        if (mListViews.size() > 0) {
            for (View itemView : mListViews) {
                if (itemView == null) {
                    continue;
                }
                if (isOffline) {
                    if (!((MultimediaWidgetItemView) itemView).getIsOffline())  {
                        ((MultimediaWidgetItemView) itemView).applyOfflineMode();
                    }
                } else {
                    if (((MultimediaWidgetItemView) itemView).getIsOffline()) {
                        ((MultimediaWidgetItemView) itemView).applyOnlineMode();
                    }
                }
            }
        }
    }

    public void emptyViewsList() {
        if (mListViews != null) {
            // An empty list is kept as it is; a non-empty one is cleared and the reference
            // dropped.
            if (mListViews.size() > 0) {
                mListViews.clear();
                mListViews = null;
            }
        }
    }
}
