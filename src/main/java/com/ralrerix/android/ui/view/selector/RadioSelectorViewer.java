/*
 * Shows a single-choice selector either as a vertical ListView whose rows come from an adapter, or
 * as a horizontal scroll view that builds its own radio buttons. Both layouts share the field
 * currentSelection, the index of the checked option, and each row compares its index against it to
 * set its checked state and strikethrough. The index sets, the adapter and the content view are
 * created in newContentView, and handleEvent and adjustFormatAfterRotate then reuse and cast them.
 * A click updates currentSelection, refreshes the title and passes the index to handleSelection as
 * a decimal string.
 */
package com.ralrerix.android.ui.view.selector;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import com.ralrerix.android.model.rw.EnumRWControlStyle;
import com.ralrerix.android.ui.adapter.BaseElementAdapter;
import com.ralrerix.android.ui.controller.SelectorViewerController;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

/**
 * Selector viewer that shows its options as radio buttons, either in a
 * vertical list or in a horizontal scroll view.
 */
public class RadioSelectorViewer extends SelectorViewer {

	// display data
	private int currentSelection;
	/**
	 * Result of selectorWidthHasLeft for the horizontal layout, passed to
	 * adjustLayoutParamsWhenHOriented for each button; it is recomputed on build and in
	 * handleEvent, while rotation reuses the stored value.
	 */
	int selectorHasWidthSpaceLeft;

	/**
	 * Created only in the vertical layout, so it stays null while the selector is horizontal.
	 */
	private radioElementAdapter adapter;
	
	/**
	 * Indices tracked by updateInitChooseSet and updateChooseSet; a TreeSet keeps them in
	 * ascending order.
	 */
	private Set<Integer> chooseSet;
	/**
	 * Filled by updateChooseSet on a horizontal click with the indices that changed, then read by
	 * processItemClickEffect.
	 */
	private Set<Integer> newSelectedSet;
	private Set<Integer> unSelectedSet;


	public RadioSelectorViewer(Context ctx, SelectorViewerController controller) {
		super(ctx, controller);
	}

	@Override
	protected View newContentView() {
		chooseSet = new TreeSet<Integer>();
		newSelectedSet = new TreeSet<Integer>();
		unSelectedSet = new TreeSet<Integer>();
		// Set before the view is built, because the rows read it while they are created.
		currentSelection = getSingleSelectionIndex();
		updateInitChooseSet(chooseSet);
		return buildContentView();
	}
	
	private View buildContentView(){
		View view = null;
		boolean isHorizontal = selectorDef.isHorizontalOriented();
		if (isHorizontal){
			// Selector width converted from backend pixels to scaled device pixels, so the space
			// left is computed in the same units as the buttons.
			int width = FormatUtils.backendPixelsToPixelsScaledInt(selectorDef.getFormat().getWidth(), selectorViewerController);
			final int selectorType = EnumRWControlStyle.RADIO_BUTTON_ARRAY;
			selectorHasWidthSpaceLeft = selectorWidthHasLeft(width, getOptions(), selectorType);
			view = new RadioSelectorHorScrollView(context, getOptions());
		}else{
			view = new ListView(context);
			setupContentforListView((ListView)view);
		}
		return view;
	}

	/**
	 * Checks whether the given item is the selected one.
	 * 
	 * @param currentPosition
	 *            The item which to be checked.
	 * @return true if the item has been selected, otherwise false.
	 */
	public boolean isSelected(int currentPosition) {
		return currentPosition == currentSelection;
	}

	private void setupContentforListView(ListView content) {
		adapter = new radioElementAdapter(this.context,
				R.layout.radiobutton_selector_item, getOptions());
		adapter.setSelectorDef(selectorDef);
		// Read again here because buildContentView is also called from adjustFormatAfterRotate,
		// not only from newContentView.
		currentSelection = getSingleSelectionIndex();
		content.setAdapter(adapter);
		content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long arg3) {
				// A repeated tap on the checked row is ignored unless the target is an info
				// window; with currentSelection 2, tapping row 2 sends nothing in the usual case.
				if (targetIsInfoWindow || currentSelection != position) {
					currentSelection = position;
					// Makes getView run again for the visible rows, so the previously checked row
					// is redrawn unchecked.
					adapter.notifyDataSetChanged();
					updateTitle();
					
					handleSelection(selectorDef, currentSelection + "", v);
				}

			}
		});
	}

	@Override
	public void handleEvent(HashMap<String, Object> eventInfo) {
		// The orientation is read before the superclass handles the event, and the branch below
		// uses that earlier value.
		boolean hOriented =  selectorDef.isHorizontalOriented();
		super.handleEvent(eventInfo);
		if (hOriented){
			int width = FormatUtils.backendPixelsToPixelsScaledInt(selectorDef.getFormat().getWidth(), selectorViewerController);
			final int selectorType = EnumRWControlStyle.RADIO_BUTTON_ARRAY;
			selectorHasWidthSpaceLeft = selectorWidthHasLeft(width, getOptions(), selectorType);
			((RadioSelectorHorScrollView)contentView).updateHorizontalView(getOptions());	
			invalidate();
		}else{
			// Old rows are removed first; with null or empty options the list stays empty and
			// currentSelection keeps its previous value.
			adapter.clear();
			if (options != null && options.length > 0){
				adapter.setData(options);
				currentSelection = getSingleSelectionIndex();
			}
			adapter.notifyDataSetChanged();
			// Rebuilds chooseSet from the selection just read, so later clicks compare against the
			// new data.
			updateInitChooseSet(chooseSet);
		}
	}

	/**
	 * When the device changed its orientation, it is necessary to refresh
	 * the view.
	 */
	@Override
	public void adjustFormatAfterRotate() {
		boolean hOriented =  selectorDef.isHorizontalOriented();
		if (hOriented){
			// If the existing view already matches the orientation it is reformatted in place;
			// otherwise a view of the other kind is built to replace it.
			if (contentView instanceof HorizontalScrollView){
				HorizontalScrollView contentContainer = (HorizontalScrollView)contentView;
				LinearLayout 	tabContentContainer=(LinearLayout) contentContainer.getChildAt(0);
				if(contentContainer!=null){
					// apply format to each radio button.
					for (int index = 0; index < tabContentContainer.getChildCount(); index++) {
						// Relies on child 0 being the LinearLayout that holds only the radio
						// buttons added by addItemToLinearLayout.
						RadioButton item = (RadioButton) tabContentContainer.getChildAt(index);
						FormatUtils.applyTextFormatInSelector(selectorViewerController, selectorDef.getFormat(), item);
						LinearLayout.LayoutParams p = adjustLayoutParamsWhenHOriented(
								index, selectorHasWidthSpaceLeft, 0);
						item.setLayoutParams(p);
					}
				}
			}else{
				updateContentView(buildContentView());
			}
		}else{
			if (contentView instanceof ListView){
				// The list keeps its adapter and only redraws.
				invalidate();
			}else{
				updateContentView(buildContentView());
			}
		}
		super.adjustFormatAfterRotate();		
	}

	/**
	 * Get the number of selected options.
	 * @return the number of selected options
	 */
	@Override
	public int getCurrentSelectionNumber() {
		int number = 0;
		// Any index below the option count counts as one selection; with 5 options, an index of 5
		// or more gives 0.
		if (currentSelection < getOptions().length){
			number = 1;
		}
		return number;
	}
	
	/**
	 * Get detailed selection info, will be used by UI control.
	 * 
	 * @return an int array, the first element is the number of selected options
	 * (0 or 1), the second element shows whether the "All" option is
	 * selected.
	 */
	@Override
	public int[] getCurrentSelectionInfo() {
		int theAllOptionIsSelected = THE_ALL_OPTION_IS_NOT_SELECTED;
		// The All flag is reported only when the selector shows an All option and that option's
		// index is the current one.
		if (selectorDef.showAll() && currentSelection == getAllIndex())
			theAllOptionIsSelected = THE_ALL_OPTION_IS_SELECTED;
		return new int[]{ getCurrentSelectionNumber(), theAllOptionIsSelected }; 
	}
	

	/**
	 * Renders each option row, reading the outer currentSelection to decide which row is checked.
	 */
	private class radioElementAdapter extends BaseElementAdapter {

		public radioElementAdapter(Context ctx, int textViewResourceId,
				String[] items) {
			super(ctx, textViewResourceId, items);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				// Rows are inflated only when no recycled view is given; the cast requires the
				// adapter context to be an Activity.
				convertView = ((Activity) adapterContext).getLayoutInflater()
						.inflate(R.layout.radiobutton_selector_item, parent,
								false);
			}

			String data = this.getItem(position);
			RadioButton view = ((RadioButton) convertView);
			view.setText(data);			
			view.setTag(Integer.valueOf(position));
			view.setSelected(position == currentSelection);
			view.setSingleLine(true);
			// valueOf("END") yields TruncateAt.END, cutting long labels at the end.
			view.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
		
			// Both branches are needed because a recycled row may still be checked from the
			// position it showed before.
			if (position == currentSelection) {
				view.setChecked(true);
			} else {
				view.setChecked(false);
			}

			// adjust the height of a line according to selector's height
			AbsListView.LayoutParams p = adjustLayoutParamsWhenVertical(position);
			if (p != null) {
				// The computed height is applied only when it is positive, so a zero or missing
				// value keeps the layout height.
				if (p.height > 0) {
					view.setHeight(p.height);
				}
			}
			// apply format to selector
			FormatUtils.applyTextFormatInSelector(selectorViewerController, 
					mySelectorDef.getFormat(),
					view);
			strikethrough(view, position == currentSelection);
			return convertView;
		}
	}
	/**
	 * Horizontal content whose buttons are created in index ranges through addItemToLinearLayout.
	 */
	private class RadioSelectorHorScrollView extends OnDemandHorizontalScrollView{

		public RadioSelectorHorScrollView(Context ctx, String[] items) {
			super(ctx, items);
		}
		@Override
		public void updateHorizontalView(String[] oItems){
			// Selection and chooseSet are refreshed before the superclass rebuilds the buttons, so
			// the new buttons read current values.
			currentSelection = getSingleSelectionIndex();
			updateInitChooseSet(chooseSet);
			super.updateHorizontalView(oItems);
		}
		@Override
		protected void addItemToLinearLayout(int i, int j, LinearLayout content) {
			// Creates buttons for indices i up to but not including j, each tagged with its index.
			for (int k = i; k < j; k++) {
				RadioButton radio = new RadioButton(context);
				radio.setTag(Integer.valueOf(k));
				radio.setText(options[k]);
				radio.setSingleLine(true);
				// Defaults are set before the selector format is applied, so any size or colour
				// the format sets replaces them.
				radio.setTextSize(15);
				radio.setTextColor(Color.BLACK);
				radio.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
				FormatUtils.applyTextFormatInSelector(selectorViewerController, selectorDef.getFormat(),
						radio);
				
				radio.setChecked(currentSelection == k);
				strikethrough(radio, k == currentSelection);
				
				LinearLayout.LayoutParams p = adjustLayoutParamsWhenHOriented(
						k, selectorHasWidthSpaceLeft, 0);
				radio.setLayoutParams(p);
				radio.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int tag = ((Integer)v.getTag()).intValue();
						// Returns whether the click changed the chosen set and fills the two
						// difference sets that processItemClickEffect applies to the buttons in
						// content.
						boolean selectionIsChanged = updateChooseSet(chooseSet, newSelectedSet, unSelectedSet, tag);
						processItemClickEffect(content, newSelectedSet, unSelectedSet);
						// Updated on every click, after the visual effect, whether or not the
						// selection changed.
						currentSelection = tag;
						
						if (targetIsInfoWindow || selectionIsChanged) {
							updateTitle();
							handleSelection(selectorDef, currentSelection + "", v);
						}
					}
				});
				content.addView(radio);
			}
		}
		
	};

}
