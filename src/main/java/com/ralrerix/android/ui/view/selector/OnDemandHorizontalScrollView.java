/*
 * Horizontal scroll view that adds its option items in batches of EACH_LOAD_NUMBER (50) instead of
 * all at once; subclasses build the item views by overriding addItemToLinearLayout. Construction
 * and updateHorizontalView store the options and rebuild the inner LinearLayout with the first
 * batch. As the user scrolls near the right end, onScrollChanged loads further batches until
 * hasLoadedNumber reaches totalNumber.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class OnDemandHorizontalScrollView extends HorizontalScrollView {
    public static int DEFAULT_WIDTH = 130;
    
	protected int EACH_LOAD_NUMBER = 50;

	protected int firstLoad;
	public int totalNumber;
	protected int hasLoadedNumber;

	protected String[] options;

	protected LinearLayout content;
	protected Context context;


	public OnDemandHorizontalScrollView(Context context, String[] options) {
		super (context);
		this.context = context;
		
		setData(options);

		buildHorizontalView();
	}

	private void setData(String[] options2) {
		totalNumber = options2.length;
		hasLoadedNumber = 0;

		// With 120 options the first batch is 50; with 30 it is all 30.
		firstLoad = Math.min(totalNumber, EACH_LOAD_NUMBER);

		options = new String[totalNumber];
		options = options2;

		totalNumber = options.length;
	}

	/**
	 * add each item, take override operation to subclass
	 * @param begin
	 * @param end
	 * @param content
	 */
	protected void addItemToLinearLayout(int begin,int end, LinearLayout content) {
		
	}

	private boolean loadData() {
		boolean result;
		if (hasLoadedNumber < totalNumber) {
			int end = Math.min(totalNumber, hasLoadedNumber + EACH_LOAD_NUMBER);
			addItemToLinearLayout(hasLoadedNumber, end, content);
			// With 120 options, later calls load 50 to 100 and then 100 to 120, leaving
			// hasLoadedNumber at 120, so the next call returns false.
			hasLoadedNumber = (end == totalNumber) ? totalNumber : hasLoadedNumber + EACH_LOAD_NUMBER;
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	public String[] getOptions(){
        return options;
    }
	
	private void buildLinearLayout() {
		if (content == null) {
			content = new LinearLayout(context);
			
			addView(content);
		}
		// Old items are removed so a rebuild with new options starts fresh.
		content.removeAllViews();
		
		hasLoadedNumber = firstLoad;
		addItemToLinearLayout(0, firstLoad, content);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		int offsetInAdavance = this.getWidth();// how far ahead of the end the next batch is loaded
		// Loads once scrollX passes the content width minus three view widths; with a width of 300
		// and content 3000 wide, that is past scrollX 2100.
		int maxScrollX = this.content.getMeasuredWidth() - offsetInAdavance * 2;
		if (maxScrollX - this.getScrollX() < offsetInAdavance) {
			loadData();
		}
	}

	public void updateHorizontalView(String[] options) {
		setData(options);
		buildLinearLayout();
	}
	public void buildHorizontalView() {
		buildLinearLayout();
	}
}
