/*
 * String ArrayAdapter that keeps its own copy of the items in allOptions and answers getCount and
 * getItem from that copy, not from the list handed to the superclass. It also holds a selector
 * definition, used to decide whether index 0 is the "all" entry, and a single current selection
 * index.
 */
package com.ralrerix.android.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ralrerix.android.model.rw.RWSelectorDef;

import java.util.ArrayList;
import java.util.List;

public class BaseElementAdapter extends ArrayAdapter<String> {


    public RWSelectorDef mySelectorDef;
    public Context adapterContext;


    /**
     * Length of the last array passed to setData, or 0 for null. clear() does not reset it.
     */
    int totalItemNumber;


    public BaseElementAdapter(
            Context context, int resourceId, String[] objects) {
        super(context, resourceId, arrayToList(objects));
        this.setData(objects);
        this.adapterContext = context;

    }

    @Override
    public void clear() {
        if (allOptions != null) {
            allOptions.clear();
        }
    }

    public BaseElementAdapter(
            Context context, int resourceId, List<String> objects) {
        super(context, resourceId, objects);
        this.setData(objects.toArray(new String[0]));
    }

    public void setSelectorDef(RWSelectorDef selectorDef) {
        this.mySelectorDef = selectorDef;
    }

    public static List<String> arrayToList(String[] array) {
        List<String> list = new ArrayList<String>();

        for (int i = 0; array != null && i < array.length; i++) {
            list.add(array[i]);
        }
        return list;
    }

    public void setData(String[] elements) {
        // The existing list is reused and replaced in full, not appended to.
        if (allOptions == null) {
            allOptions = new ArrayList<String>();
        }
        allOptions.clear();


        totalItemNumber = 0;
        if (elements != null) {
            totalItemNumber = elements.length;
            allOptions.addAll(arrayToList(elements));
        }
    }

    List<String> allOptions;

    @Override
    public int getCount() {
        return (allOptions != null) ? allOptions.size() : 0;
    }

    @Override
    public String getItem(int position) {

        return allOptions.get(position);
    }


    /**
     * Returns 0 when the selector shows an "all" entry and -1 when it does not. mySelectorDef must
     * be set first.
     */
    protected int getAllIndex() {
        return (mySelectorDef.showAll() ? 0 : -1);
    }


    /**
     * Starts at 0, so position 0 counts as selected until setCurrentSelection is called.
     */
    private int curSelection;

    public void setCurrentSelection(int index) {
        curSelection = index;
    }

    public int getCurrentSelection() {
        return curSelection;
    }

    /**
     * Determine if the item is currently selected
     */
    public boolean isSelected(int position) {
        return position == curSelection;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = super.getView(position, convertView, parent);

        return view;
    }

}
