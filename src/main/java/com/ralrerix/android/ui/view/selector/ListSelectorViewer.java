/*
 * Shows a selector's options as a ListView of checked text rows and tracks the chosen rows as a
 * sorted set of indices. newContentView builds the list, its adapter and the index sets. Each tap
 * goes through updateChooseSet, and a change refreshes the rows and title and reports the
 * selection string. The inner adapter colors every row from chooseSet, using colors resolved once
 * in the constructor. handleEvent and the selection queries use the adapter and sets, so
 * newContentView must run first.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.ralrerix.android.ui.adapter.BaseElementAdapter;
import com.ralrerix.android.ui.controller.SelectorViewerController;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

public class ListSelectorViewer extends SelectorViewer {

	private Set<Integer> chooseSet;

	private Set<Integer> newSelectedSet;

	private Set<Integer> unSelectedSet;

	private int textColor = Color.BLACK;
	private int textSelectedColor;
	private int fillColor = Color.WHITE;

	private listElementAdapter adapter;

	public ListSelectorViewer(Context context,
			SelectorViewerController selectorViewerController) {
		super(context, selectorViewerController);
		initColor();
	}

	private void initColor() {
		textColor = selectorDef.getFormat().hasProperty("color") ? FormatUtils
				.getColorProperty(context, selectorDef.getFormat(),
						"color") : Color.BLACK;
		// A fillColor of 0 has zero alpha, so unchecked rows draw nothing over the list
		// background; otherwise FillColor, or white when it is absent, is used.
		if (selectorDef.getFormat().hasProperty("FillStyle")
				&& selectorDef.getFormat().getLongProperty(
						"FillStyle") == 1) {
			// Transparent fill
			fillColor = 0;
		} else {
			fillColor = selectorDef.getFormat().hasProperty(
					"FillColor") ? FormatUtils.getColorProperty(
					context, selectorDef.getFormat(),
					"FillColor")
					: Color.WHITE;
		}

		// The selected text color is derived from selectionColor, which getSelectionDrawable also
		// uses as the checked and pressed row background.
		textSelectedColor = FormatUtils.textSelectedColor(selectionColor);

	}

	@Override
	protected View newContentView() {

		ListView list = new ListView(context);
		list.setDivider(null);

		adapter = new listElementAdapter(context,
				R.layout.listboxselector_item, getOptions());
		adapter.setSelectorDef(selectorDef);
		// The sets are recreated on every call, so earlier choices are dropped and refilled only
		// by updateInitChooseSet.
		chooseSet = new TreeSet<Integer>();
		newSelectedSet = new TreeSet<Integer>();
		unSelectedSet = new TreeSet<Integer>();
		updateInitChooseSet(chooseSet);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// When the target is an info window the selection is reported even if the tap
				// changed nothing.
				boolean selectionIsChanged = updateChooseSet(chooseSet,
						newSelectedSet, unSelectedSet, position);
				if (targetIsInfoWindow || selectionIsChanged) {
					String currentSelection = generateCurrentSelectionString(chooseSet);
					// Rebinding the visible rows makes getView reapply the checked state from the
					// updated chooseSet.
					adapter.notifyDataSetChanged();
					updateTitle();
					handleSelection(selectorDef, currentSelection, view);
				}
			}

		});

		// Between down and up the parent may not intercept, so a surrounding scroller cannot take
		// the drag from the list. Returning true consumes the event after the list has handled it
		// itself.
		list.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					// Disallow the parent to intercept touch events.
					v.getParent().requestDisallowInterceptTouchEvent(true);
					break;

				case MotionEvent.ACTION_UP:
					// Allow the parent to intercept touch events.
					v.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				}

				// Handle ListView touch events.
				v.onTouchEvent(event);
				return true;
			}
		});

		return list;
	}

	private ColorStateList getSelectionColorStateList() {
		// ColorStateList uses the first matching spec. Checked, pressed or selected rows get
		// textSelectedColor, and the trailing empty spec makes textColor the fallback, so it must
		// stay last.
		int[] colors = new int[] { textSelectedColor, textSelectedColor,
				textSelectedColor, textColor };
		int[][] states = new int[][] { new int[] { android.R.attr.state_checked },
				new int[] { android.R.attr.state_pressed }, new int[] { android.R.attr.state_selected },
				new int[] {} };

		ColorStateList colorList = new ColorStateList(states, colors);
		return colorList;
	}

	protected Drawable getSelectionDrawable() {
		StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_checked }, new ColorDrawable(selectionColor));
        drawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(selectionColor));
        // The empty state matches everything, so it is added last to make fillColor the fallback.
        drawable.addState(new int[] {}, new ColorDrawable(fillColor));
        return drawable;
	}
	
	@Override
	public void handleEvent(HashMap<String, Object> eventInfo) {
		super.handleEvent(eventInfo);
		adapter.clear();
		// Null or empty options leave the adapter empty before the initial choice is rebuilt.
		if (options != null && options.length > 0) {
			adapter.setData(options);
		}
		adapter.notifyDataSetChanged();
		updateInitChooseSet(chooseSet);
	}
	
	public void adjustFormatAfterRotate(){
		super.adjustFormatAfterRotate();
		invalidate();
	}

	@Override
	public int getCurrentSelectionNumber() {

		int number = 0;
		// A set holding only the index options.length counts as zero. With 5 options, {5} gives 0
		// and {0, 5} gives 2.
		if (chooseSet != null && !(chooseSet.size() == 1 && chooseSet.contains(getOptions().length))) {
			number = chooseSet.size();
		}
		return number;
	}



	@Override
	public int[] getCurrentSelectionInfo() {
		int theAllOptionIsSelected = THE_ALL_OPTION_IS_NOT_SELECTED;
		// The all option counts as selected only when showAll is on and chooseSet holds
		// getAllIndex.
		if (selectorDef.showAll() && chooseSet.contains(getAllIndex())) {
			theAllOptionIsSelected = THE_ALL_OPTION_IS_SELECTED;
		}
		
		return new int[]{getCurrentSelectionNumber(), theAllOptionIsSelected};
	}


	private class listElementAdapter extends BaseElementAdapter {

		public listElementAdapter(Context context, int textViewResourceId,
				String[] objects) {
			super(context, textViewResourceId, arrayToList(objects));
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			CheckedTextView button = (CheckedTextView)super.getView(position, convertView, parent);

			FormatUtils.applyTextFormatInSelector(selectorViewerController,
					mySelectorDef.getFormat(), button);
			

			// A fixed padding of 5 pixels is set at top and bottom, and the horizontal padding is
			// kept as it is.
			final int padding = 5;
			button.setPadding(button.getPaddingLeft(), padding,
			        		  button.getPaddingRight(), padding);

			button.setBackgroundDrawable(getSelectionDrawable());
			button.setTextColor(getSelectionColorStateList());

			boolean isSelected;
			// In multiple mode, holding getAllIndex checks every row.
			if (selectorDef.isMultipleSelectable()) {
				isSelected = chooseSet.contains(getAllIndex())
						|| chooseSet.contains(position);
			} else {
				isSelected = chooseSet.contains(position);
			}

			button.setChecked(isSelected);
			strikethrough(button, isSelected);
			
			// Only a positive height from adjustLayoutParamsWhenVertical is applied. Null params
			// or a zero or negative height keep the row's own height.
			int heightLeft = 0;
			AbsListView.LayoutParams params = adjustLayoutParamsWhenVertical(position);
			if (params != null) {
				heightLeft = params.height;
			}
			if (heightLeft > 0) {
			    button.setHeight(heightLeft);
			}
			
			return button;
		}

	}

}
