/*
 * Filters a list of Element objects by name for a search box. setElements stores the source list,
 * and getFilter returns one filter created on first use. The filter lower-cases the typed text and
 * each element name and keeps the elements that inFilterCriteria accepts. The result is stored in
 * mObjects and read through getFilterData, while the string array given to the constructor is left
 * as it was.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.ralrerix.android.model.Element;

import java.util.ArrayList;

public class SearchBoxSelectorFilterAdapter extends ArrayAdapter<String> {
	ArrayList<Element> mObjects;
	ArrayList<Element> mOriginalValues;
	MyFilter mFilter;

	public ArrayList<Element> getFilterData() {
		return mObjects;
	}

	/**
	 * Copies the given elements into an internal list, so later changes to the caller's list do
	 * not alter what is filtered.
	 */
	public void setElements(ArrayList<Element> list) {
		if (mOriginalValues == null)
			mOriginalValues = new ArrayList<Element>();

		mOriginalValues.clear();
		mOriginalValues.addAll(list);
	}

	public SearchBoxSelectorFilterAdapter(Context context, int resource,
			String[] objects) {
		super(context, resource, objects);

	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new MyFilter();
		}

		return mFilter;
	}

	/*
	 * Returns true if the source text, or one of its space-separated words,
	 * contains the condition text.
	 */
	public boolean inFilterCriteria(final String pCondition,
			final String pSource) {
		// A null or empty source or condition gives false; for example, condition "yor" against
		// source "new york" gives true through the substring check.
		boolean result = false;
		if (pSource == null || pSource.length() <= 0)
			return result;
		if (pCondition == null || pCondition.length() <= 0)
			return result;
		
		// search from source text contain
		// used in most case
		if (pSource.contains(pCondition)) {
			result = true;
		}else{
			// search from source text "element" contain
			// used in element selector
			String[] params = pSource.split(" ");
			for (String value : params) {
				if (value.contains(pCondition))
					return true;
			}
		}
		return result;

	}

	private class MyFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();

			// An empty query yields no elements rather than all of them.
			if (constraint == null || constraint.length() == 0) {
				results.values = new ArrayList<Element>();
				results.count = 0;
				return results;
			}

			// convert to lower condition based
			String condition = constraint.toString()
					.toLowerCase();

			ArrayList<Element> newValues = new ArrayList<Element>();
			// setElements must have been called first, because mOriginalValues is created only
			// there.
			for (int i = 0; i < mOriginalValues.size(); i++) {
				Element value = mOriginalValues.get(i);

				String sourceStr = value.getName();
				
				String lowerVal = sourceStr.toString().toLowerCase();

				if (inFilterCriteria(condition,lowerVal)) {
					newValues.add(value);
				}
			}

			results.values = newValues;
			results.count = newValues.size();

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {

			// Stores the filtered list without touching the adapter's own items, so callers read
			// the result through getFilterData.
			mObjects = (ArrayList<Element>) results.values;
			
		}

	}

}
