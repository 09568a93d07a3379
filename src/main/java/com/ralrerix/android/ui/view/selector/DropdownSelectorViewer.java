/*
 * Shows a selector as a DropDownSpinner whose box displays the current option's text and whose
 * popup lists the options. newContentView builds and styles the spinner, registers this viewer as
 * its item listener and keeps references to its popup and adapter. processItemClick records a new
 * choice and passes it to handleSelection, while handleEvent resyncs the options and selection
 * from the controller. When the selector has more than one element and the first has element ID
 * "-1", the selector counts as unset: that element's name is shown as placeholder text and the
 * element is then removed from the list.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;

import com.ralrerix.android.model.Element;
import com.ralrerix.android.ui.adapter.BaseElementAdapter;
import com.ralrerix.android.ui.controller.SelectorViewerController;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

import java.util.HashMap;
import java.util.List;

public class DropdownSelectorViewer extends SelectorViewer implements DropDownSpinner.onItemClickListener {
	DropDownSpinner dropDownSpinner;
	protected int currentSelection;
	public ListPopupWindow popUpWindow;
	protected BaseElementAdapter listUpPopWindowAdapter;
	/**
	 * Cleared while handleEvent resyncs, so a click processed during that window counts as no
	 * change and only closes the popup.
	 */
	private boolean selectionChanged = true;
	private boolean selectorIsUnset = false;
	String firstElement = "";
	
	public DropdownSelectorViewer(Context context, SelectorViewerController controller) {
		super(context, controller);
		selectorIsUnset = dropdownSelectorIsUnset();
	}

	public ListPopupWindow getListPopUpWindow() {
		return popUpWindow;
	}

	/**
	 * Returns a one-element array holding the box text. With noOptions it shows the first option,
	 * with an in-range index it shows that option, and with an out-of-range index on an unset
	 * selector it shows the placeholder name; otherwise the text is an empty string.
	 */
	private String[] getSpinnerShowData() {
		String[] result = { "" };
		if (getOptions() != null && getOptions().length > 0) {
			if (noOptions()) {
				result[0] = getOptions()[0];
			} else if (currentSelection < getOptions().length) {
				result[0] = getOptions()[currentSelection];
			} else if (selectorIsUnset) {
				result[0] = firstElement;
			}
		}
		return result;
	}

	/**
	 * Acts only on an unset selector with a non-empty placeholder name: it removes that element
	 * and reloads the options from the controller into the adapter.
	 */
	private void updateDropDownOptionsList() {
		if (selectorIsUnset && firstElement != null && !firstElement.equals("")) {
			removeAttributeNameOption();
			listUpPopWindowAdapter.setData(options);
			listUpPopWindowAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Also resets firstElement on each call, so it holds the placeholder name only while the
	 * selector is unset.
	 */
	private boolean dropdownSelectorIsUnset() {
		List<Element> elements = selector.getElements();
		boolean result = false;
		firstElement = "";
		if (elements != null && elements.size() > 1 && elements.get(0).getElementID().equals("-1")) {
			result = true;
			firstElement = elements.get(0).getName();
		}
		return result;
	}

	private void removeAttributeNameOption() {
		List<Element> elements = selector.getElements();
		if (elements != null && elements.size() > 0) {
			elements.remove(0);
			options = selectorViewerController.getOptions();
		}
	}

	/**
	 * Ignored when noOptions is true. Picking the current position, or clicking while
	 * selectionChanged is false, only closes the popup, unless targetIsInfoWindow is set, in which
	 * case the pick still goes on to handleSelection with the position as a string.
	 */
	@Override
	public void processItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!noOptions()) {
			if (!targetIsInfoWindow && (currentSelection == position || !selectionChanged )) {
				if (popUpWindow.isShowing()) {
					popUpWindow.dismiss();
				}
				return;
			} else {
				currentSelection = position;
				dropDownSpinner.setText(getSpinnerShowData()[0]);
			}
			if (listUpPopWindowAdapter == null) {
				listUpPopWindowAdapter = dropDownSpinner.getAdaper();
			}
			listUpPopWindowAdapter.notifyDataSetChanged();
			updateTitle();
			handleSelection(selectorDef, "" + position, dropDownSpinner);
		}
	}

	/**
	 * An unset selector starts at index 0. setCurrentSelection is applied after
	 * setSelectorViewerInfo because that call overwrites the spinner's index with the
	 * controller's, which would lose the 0. A missing or non-positive FillColor gives a
	 * transparent box with no border; otherwise the border keeps the fill's RGB and ORs in the
	 * alpha-mask resource. A color property sets both the text and the arrow colour.
	 */
	@Override
	protected View newContentView() {
		dropDownSpinner = new DropDownSpinner(context);
		currentSelection = getSingleSelectionIndex();
		selectorIsUnset = dropdownSelectorIsUnset();
		if(selectorIsUnset){
			currentSelection = 0;
		}
		if(!selectorDef.getFormat().hasProperty("FillColor") || selectorDef.getFormat().getLongProperty("FillColor") <= 0){
			dropDownSpinner.setSpinnerTextBackgroundColor(0);
			dropDownSpinner.setInnerStrokeColor(0);
		}else{
			int fillColor = FormatUtils.getColorProperty(context, selectorDef.getFormat(), "FillColor");
			dropDownSpinner.setSpinnerTextBackgroundColor(fillColor);
			int strokeColor = (0xFFFFFF & fillColor)
					| (getResources().getColor(R.color.dropdown_selector_fill_color_Alpha_mask));
			dropDownSpinner.setInnerStrokeColor(strokeColor);
		}
		if(selectorDef.getFormat().hasProperty("color")){
			int textColor = FormatUtils.getColorProperty(context, selectorDef.getFormat(), "color");
			dropDownSpinner.setTextColor(textColor);
			dropDownSpinner.setSpinnerArrowColor(textColor);
		}
		dropDownSpinner.setText(getSpinnerShowData()[0]);
		FormatUtils.applyTextFormatInSelector(selectorViewerController, selectorDef.getFormat(), dropDownSpinner);
		dropDownSpinner.setSingleLine(true);
		dropDownSpinner.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
		dropDownSpinner.setPadding((int)getResources().getDimension(R.dimen.dropdown_selector_body_left_padding) , 0, 0, 0);
		dropDownSpinner.setGravity(Gravity.CENTER_VERTICAL);
		strikethrough(dropDownSpinner, true);
		dropDownSpinner.setSelectorViewerInfo(this.getSelectorViewerController());
		listUpPopWindowAdapter = dropDownSpinner.getAdaper();
		dropDownSpinner.setSelectorDef(selectorDef);
		dropDownSpinner.setOnItemClickListener(this);
		dropDownSpinner.setCurrentSelection(currentSelection);
		popUpWindow = dropDownSpinner.getListPopupWindow();
		updateDropDownOptionsList();
		if (!selectorHasTarget()) {
			dropDownSpinner.setText(getSpinnerShowData()[0]);
		}
		return dropDownSpinner;
	}

	/**
	 * Options are pushed to the adapter only when non-empty, but the adapter is refreshed in every
	 * case. selectionChanged stays false between these steps, so clicks handled in that window
	 * only close the popup.
	 */
	@Override
	public void handleEvent(HashMap<String, Object> params) {
		super.handleEvent(params);
		selectorIsUnset = dropdownSelectorIsUnset();
		if (listUpPopWindowAdapter == null) {
			listUpPopWindowAdapter = dropDownSpinner.getAdaper();
		}
		if(options != null && options.length > 0){
			listUpPopWindowAdapter.setData(options);
		}
		if (listUpPopWindowAdapter == null) {
			listUpPopWindowAdapter = dropDownSpinner.getAdaper();
		}
		listUpPopWindowAdapter.notifyDataSetChanged();
		selectionChanged = false;
		currentSelection = getSingleSelectionIndex();
		dropDownSpinner.setCurrentSelection(currentSelection);
		dropDownSpinner.setText(getSpinnerShowData()[0]);
		updateDropDownOptionsList();
		selectionChanged = true;
		invalidate();
	}
	
	@Override
	public void adjustFormatAfterRotate() {
		super.adjustFormatAfterRotate();
		this.invalidate();
	}
	
	/**
	 * Returns 1 when the index points inside the options, else 0.
	 */
	@Override
	public int getCurrentSelectionNumber() {
		int number = 0;
		if(currentSelection < getOptions().length){
			number = 1;
		}
		return number;
	}

	@Override
	public int[] getCurrentSelectionInfo() {
		// For element selection value: 
		// THE_ALL_OPTION_IS_NOT_SELECTED means All option is not Selected
		// THE_ALL_OPTION_IS_SELECTED means All option is Selected
		int theAllOptionIsSelected = THE_ALL_OPTION_IS_NOT_SELECTED;
		// The All option counts as selected only when showAll is on and the index equals
		// getAllIndex.
		if(selectorDef.showAll() && currentSelection == getAllIndex()){
			theAllOptionIsSelected = THE_ALL_OPTION_IS_SELECTED;
		}
		return new int[]{getCurrentSelectionNumber(),theAllOptionIsSelected};
	}
}
