// Stand-in for com.jess.ui.TwoWayAdapterView (two-way grid library), written from this project's callers: the base view
// type and its item-click callback.
package com.jess.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

public abstract class TwoWayAdapterView<T extends Adapter> extends ViewGroup {
    public interface OnItemClickListener {
        void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id);
    }

    protected TwoWayAdapterView(Context context) {
        super(context);
    }
}
