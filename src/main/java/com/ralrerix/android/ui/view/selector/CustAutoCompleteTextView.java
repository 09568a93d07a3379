/*
 * An auto-complete field that filters even when the text is empty and, after each filter pass,
 * hands the adapter's filtered Element list to a registered listener. getData expects a
 * SearchBoxSelectorFilterAdapter as the adapter, and performSearch starts filtering for any given
 * text.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.ralrerix.android.model.Element;

import java.util.ArrayList;

public class CustAutoCompleteTextView extends AutoCompleteTextView {

	public interface OnFilterCompleteListener{
		public void onFilterCompleted(ArrayList<Element> filterData);
	}
	
	String[] originalData;
	Context context;

	OnFilterCompleteListener mOnFilterCompleteListener;
	
	public CustAutoCompleteTextView(Context context){
		super(context);
		this.context = context;
	}
	public CustAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
	}

	public CustAutoCompleteTextView(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	
	public void setOnFilterCompleteListener(OnFilterCompleteListener l){
		mOnFilterCompleteListener = l;
	}
	
	@Override
	public void onFilterComplete(int count){
		if(mOnFilterCompleteListener != null){
			// Passes the adapter's filtered list instead of the count.
			mOnFilterCompleteListener.onFilterCompleted(this.getData());
		}
	}

	@Override
	public boolean enoughToFilter() {
		// Returning true lets filtering run at any text length, including empty.
		return true;
	}
	
	public ArrayList<Element> getData(){
		// The cast throws ClassCastException if any other adapter type is set.
		SearchBoxSelectorFilterAdapter myAdapter = (SearchBoxSelectorFilterAdapter) this.getAdapter();
		ArrayList<Element> filterData = myAdapter.getFilterData();

		return filterData;
	}
	
	public void performSearch(CharSequence text){
		// Key code 0 because no key press started this filter.
		performFiltering(text, 0);
	}
}
