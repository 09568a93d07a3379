package com.ralrerix.android.ui.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter listing metric names: the closed spinner uses the row layout, the open list the
 * drop-down layout. Both layouts are a single TextView.
 */
public class MetricSpinnerAdapter extends ArrayAdapter<String> {

    public MetricSpinnerAdapter(Context context, int textViewResourceId, String[] objects, int dropDownRowId) {
        super(context, textViewResourceId, objects);
        setDropDownViewResource(dropDownRowId);
    }
}
