package com.ralrerix.android.ui.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner adapter for setting screens. Each item shows its toString in a TextView.
 */
public class SettingSpinnerAdapter<T> extends ArrayAdapter<T> {

    public SettingSpinnerAdapter(Context context, List<T> objects) {
        super(context, android.R.layout.simple_spinner_item, objects);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
