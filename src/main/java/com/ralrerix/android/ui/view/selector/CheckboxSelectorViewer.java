/*
 * Selector drawn as checkboxes, either as a horizontal scrolling row or as a vertical ListView,
 * depending on the selector definition. Chosen option indexes live in chooseSet. On each click,
 * updateChooseSet also fills newSelectedSet and unSelectedSet. The title, a selection string built
 * from chooseSet and handleSelection follow in that order. The All option has its own index and
 * marks every checkbox as checked. Events and rotation refresh or rebuild the view from the
 * current options.
 */
package com.ralrerix.android.ui.view.selector;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralrerix.android.model.rw.EnumRWControlStyle;
import com.ralrerix.android.ui.adapter.BaseElementAdapter;
import com.ralrerix.android.ui.controller.SelectorViewerController;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

public class CheckboxSelectorViewer extends SelectorViewer {

	/**
	 * Indexes of the chosen options, which can include the All index; a TreeSet iterates them in
	 * ascending order.
	 */
	private Set<Integer> chooseSet;
	/**
	 * Passed with unSelectedSet to updateChooseSet on each click; the horizontal view then hands
	 * both to processItemClickEffect.
	 */
	private Set<Integer> newSelectedSet;
	private Set<Integer> unSelectedSet;

	/**
	 * Result of selectorWidthHasLeft for the scaled width and options; used to lay out each
	 * horizontal checkbox.
	 */
	private int selectorHasWidthSpaceLeft;

	/**
	 * Kept in a field so handleEvent can refill the same list later.
	 */
	private CheckBoxElementAdapter adapter;
	
	private boolean selectionChanged = true; //guards selection handling of the horizontal checkboxes
	
	public CheckboxSelectorViewer(Context context, SelectorViewerController selectorViewerController) {
		super(context, selectorViewerController);
	}

	@Override
	protected View newContentView() {
		// New sets for each content view, seeded before building because both layouts read
		// chooseSet while creating checkboxes.
		chooseSet = new TreeSet<Integer>();
		newSelectedSet = new TreeSet<Integer>();
		unSelectedSet = new TreeSet<Integer>();
		
		updateInitChooseSet(chooseSet);
		
		return buildContentView();
	}
	
	private View buildContentView() {
		View view = null;
		final boolean hOriented = selectorDef.isHorizontalOriented();
		if (hOriented) {
			// Converts the format width from backend pixels to scaled device pixels before
			// measuring the spare space.
			int width = FormatUtils.backendPixelsToPixelsScaledInt(selectorDef.getFormat().getWidth(), selectorViewerController);
			selectorHasWidthSpaceLeft = selectorWidthHasLeft(width, getOptions(), EnumRWControlStyle.CHECKBOX_ARRAY);
			view = new CheckBoxSelectorHorScrollView(context, getOptions());
			
		} else {
			final ListView content = new ListView(context);
	        view = content;
	        setupContentforListView(content);
		}
		return view;
	}
	
	private void setupContentforListView(final ListView content) {
		adapter = new CheckBoxElementAdapter(context, R.layout.checkbox_selector_item, getOptions());
		adapter.setSelectorDef(selectorDef);
        content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	
            	//handle check/uncheck logic
            	updateChooseSet(chooseSet, newSelectedSet, unSelectedSet, position);
            	
            	// After chooseSet changes: title, selection string, then a redraw so every row's
            	// checked state follows chooseSet (e.g. choosing All redraws all rows as checked).
            	updateTitle();
    			String currentSelection = generateCurrentSelectionString(chooseSet);
    			adapter.notifyDataSetChanged();
            	Log.i("CHECKBOX-VISIBLE-NUMBER", content.getChildCount() + "");
            	Log.i("CHECKBOX-VISIBLE-NUMBER-1", content.getChildAt(0).getTag() + "");
            	Log.i("CHECKBOX-VISIBLE-NUMBER-1", content.getChildAt(content.getChildCount()-1).getTag() + "");
    			
            	// Passes the clicked row as the source view.
            	handleSelection(selectorDef, currentSelection, view);
            }
        });
        content.setAdapter(adapter);
	}
	
	@Override
    public void handleEvent(HashMap<String, Object> eventInfo) {
		boolean hOriented = selectorDef.isHorizontalOriented();
		
		// Base handling runs first; the refresh below then reads the options and width again.
		super.handleEvent(eventInfo);
		if (hOriented) {
			int width = FormatUtils.backendPixelsToPixelsScaledInt(selectorDef.getFormat().getWidth(), selectorViewerController);
			selectorHasWidthSpaceLeft = selectorWidthHasLeft(width, getOptions(), EnumRWControlStyle.CHECKBOX_ARRAY);
			((CheckBoxSelectorHorScrollView)contentView).updateHorizontalView(getOptions());
			
			invalidate();
		} else {
			// Rows are refilled only when options exist, so empty options leave the list empty;
			// chooseSet is reseeded afterwards.
			adapter.clear();
			if (options != null && options.length > 0) {
				adapter.setData(options);
			}
			adapter.notifyDataSetChanged();
			updateInitChooseSet(chooseSet);
		}
	}
	
	@Override
	public void adjustFormatAfterRotate() {
		boolean hOriented = selectorDef.isHorizontalOriented();
		
		if (hOriented) {
			// If the view type matches the orientation, only formats and layout are reapplied;
			// otherwise the content is rebuilt.
			if (contentView instanceof HorizontalScrollView) {
				ViewGroup parent = (ViewGroup) contentView;
		        //The linearlayout is always the first child of the HorizontalScrollView
		        LinearLayout linearLayout = (LinearLayout) parent.getChildAt(0);
		        if (parent != null) {
		        	CheckBox button;
		        	LinearLayout.LayoutParams p;
		        	for (int index = 0; index < linearLayout.getChildCount(); index++) {
		        		button = (CheckBox)linearLayout.getChildAt(index);
		        		FormatUtils.applyTextFormatInSelector(selectorViewerController, selectorDef.getFormat(), button);
		                // Reuses selectorHasWidthSpaceLeft from the last build or event.
		                p = adjustLayoutParamsWhenHOriented(index, selectorHasWidthSpaceLeft, 0);
		                button.setLayoutParams(p);
		        	}
		        }
			} else {
				// The view type doesn't match the orientation, so the view is rebuilt.
				updateContentView(buildContentView());
			}
		} else {
			//current check box selector is vertical
			if (contentView instanceof ListView) {
				invalidate();
			} else {
				updateContentView(buildContentView());
			}
		}
		// Base rotation handling runs after this view's own layout updates.
		super.adjustFormatAfterRotate();
	}

	@Override
	public int getCurrentSelectionNumber() {
		int number = 0;
        if (chooseSet != null) {
        	// It will be regarded as no any selection if only ALL option
            if (chooseSet.size() == 1 && chooseSet.contains(getOptions().length)) {
            	// e.g. with 3 options the All index is 3, so chooseSet {3} counts 0 while {0, 3}
            	// counts 2.
            	number = 0;
            } else {
            	number = chooseSet.size();
            }
        }
        
        return number;
	}
	
	@Override
	public int[] getCurrentSelectionInfo() {
		int theAllOptionIsSelected = THE_ALL_OPTION_IS_NOT_SELECTED;
		//Only when the show all option is enabled can the All option be selected
		if (selectorDef.showAll() && chooseSet.contains(getAllIndex())) {
			theAllOptionIsSelected = THE_ALL_OPTION_IS_SELECTED;
		}
		// Returns the selection count and whether All is chosen.
		return new int[]{getCurrentSelectionNumber(), theAllOptionIsSelected};
	}
	
	/**
	 * ListView rows for the vertical layout; each recycled row is fully rebound from chooseSet.
	 */
	private class CheckBoxElementAdapter extends BaseElementAdapter {

        CheckBoxElementAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates only when no recycled view is given; all state below is reset either way.
            if (convertView == null) {
            	LayoutInflater inflater = ((Activity)adapterContext).getLayoutInflater();
                convertView = inflater.inflate(R.layout.checkbox_selector_item, parent, false);
            }
            
            CheckBox button = (CheckBox) convertView;
            AbsListView.LayoutParams params = adjustLayoutParamsWhenVertical(position);   
            if (params != null) {
            	// Only a positive height overrides the row height.
            	if (params.height > 0) {
					button.setHeight(params.height);
				}
            }
            button.setText(getItem(position));
            FormatUtils.applyTextFormatInSelector(selectorViewerController, selectorDef.getFormat(), button);
			// Stores the position, as the horizontal checkboxes do.
			button.setTag(position);
			button.setSingleLine(true);
			button.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
			boolean isSelected ;
			// In multi-select, a chosen All checks every row; single-select checks only the chosen
			// position.
			if (selectorDef.isMultipleSelectable()) {
				isSelected = chooseSet.contains(getAllIndex()) || chooseSet.contains(position);
			} else {
				isSelected = chooseSet.contains(position);
			}
			
			button.setChecked(isSelected);
			
			// Strikethrough follows the same checked state.
			strikethrough(button, isSelected);
			return convertView;
        }

    }
	
	/**
	 * Horizontal row whose base class calls addItemToLinearLayout with index ranges [begin, end)
	 * as items are needed.
	 */
	private class CheckBoxSelectorHorScrollView extends OnDemandHorizontalScrollView {
		
		public CheckBoxSelectorHorScrollView(Context context, String[] source) {
			super(context, source);
		}

		@Override
		public void updateHorizontalView(String[] options) {
			// Reseeds chooseSet before the base rebuild, because addItemToLinearLayout reads it.
			updateInitChooseSet(chooseSet);
			super.updateHorizontalView(options);
		}
		
		@Override
		protected void addItemToLinearLayout(int begin, int end, final LinearLayout content) {
			for (int i = begin; i < end; i++) {
				final CheckBox button = new CheckBox(context);
				button.setText(options[i]);
				FormatUtils.applyTextFormatInSelector(selectorViewerController, selectorDef.getFormat(), button);
				button.setTag(i);
				// Checked when this index or All is chosen; the strikethrough uses the same rule.
				button.setChecked(chooseSet.contains(getAllIndex()) || chooseSet.contains(i));
				button.setSingleLine();
				strikethrough(button, chooseSet.contains(i) || chooseSet.contains(getAllIndex()));
				final LinearLayout.LayoutParams p = adjustLayoutParamsWhenHOriented(i, selectorHasWidthSpaceLeft, 0);
				button.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
				button.setLayoutParams(p);
				button.setFocusable(true);
				button.setClickable(true);
				
				button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						//selectionChanged is false while a selection is being processed, so check changes
						//caused by that processing are ignored.
						int position = (Integer)button.getTag();
						// A check event for an index already in chooseSet is ignored, so
						// re-checking a chosen box starts no new selection.
						if (chooseSet.contains(position) && isChecked) {
			    			return;
			    		}

						if (selectionChanged) {
							selectionChanged = false;
							
							updateChooseSet(chooseSet, newSelectedSet, unSelectedSet, position);
							// Any check change fired while this runs is dropped by the flag.
							processItemClickEffect(content, newSelectedSet, unSelectedSet);
							
							selectionChanged = true;
							
							// The title and selection callback run after the flag is restored, so
							// a check change they cause is handled as a new selection.
							updateTitle();
							String currentSelection = generateCurrentSelectionString(chooseSet);
							
							handleSelection(selectorDef, currentSelection, buttonView);
						}
					}
				});
				
				// Buttons are added in index order, matching their tags.
				content.addView(button);
			}
		}
		
	}

}
