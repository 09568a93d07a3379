/*
 * Android LinearLayout base for selector widgets. It takes its selector node and definition from a
 * controller, lets a subclass build the style-specific body, and applies background, border and
 * padding from the selector format. Selection is kept as a set of option indexes.
 * updateInitChooseSet seeds the set from the controller. updateChooseSet works out which indexes
 * change on a click, and processItemClickEffect applies checked and strikethrough state to the
 * child views. generateCurrentSelectionString packs the set, and handleSelection passes it to the
 * delegate. The constructor runs init first, so selector and selectorDef are set before anything
 * else reads them.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralrerix.android.model.Element;
import com.ralrerix.android.model.rw.EnumDSSXMLRWControlType;
import com.ralrerix.android.model.rw.EnumRWControlStyle;
import com.ralrerix.android.model.rw.RWPanelStackDef;
import com.ralrerix.android.model.rw.RWSelector;
import com.ralrerix.android.model.rw.RWSelectorDef;
import com.ralrerix.android.ui.BorderDrawable;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.SelectorViewerController;
import com.ralrerix.android.ui.view.IViewer;
import com.ralrerix.android.ui.view.VisualizationPanelViewer;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public abstract class SelectorViewer extends LinearLayout implements IViewer {
	protected Commander.SelectorManipulateDelegate delegate;
	protected View contentView; // View of body.
	protected TextView titleView; // View of title bar.
	/**
	 * Copied from the selector in the constructor; when true, handleSelection attaches popup
	 * anchor data to the selection event.
	 */
	protected boolean targetIsInfoWindow = false;
	/**
	 * Set in init from the definition's selection color, passed through FormatUtils' BGR-to-RGB
	 * conversion.
	 */
	protected int selectionColor;
	/**
	 * Option cache filled lazily by getOptions; null or empty counts as unfilled, which is how
	 * handleEvent forces a reload and how getSelections refreshes it.
	 */
	protected String[] options;
	protected RWSelector selector;
	protected RWSelectorDef selectorDef;
	protected int DEFAULT_SELECTION_COLOR = 0xFF60B1F6;
	protected boolean theAllOptionIsSelected;
	protected SelectorViewerController selectorViewerController;
	protected Context context;

	public static int THE_ALL_OPTION_IS_NOT_SELECTED = 0;
	public static int THE_ALL_OPTION_IS_SELECTED = 1;

	public View getContentView() {
		return contentView;
	}

	public RWSelectorDef getSelectorDef() {
		return selectorDef;
	}

	/**
	 * Tries text sizes 1, 2, 3 and so on, measuring an unconstrained TextView each time, and
	 * returns the last size whose height stayed below emptyViewViewHeight. If size 1 already
	 * reaches it, 1 is returned. Example: if sizes 1 to 4 measure 10, 14, 18 and 22 pixels high
	 * and the limit is 20, size 4 reaches it and 3 is returned.
	 */
	public int getBestTextSize(int emptyViewViewHeight, String formatedString) {
		int bound = 1;
		int floor = 1;
		TextView textView = new TextView(context);
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		textView.setText(formatedString);
		while (true) {

			// Format is applied before setTextSize on every pass, so the trial size overrides any
			// size the format sets.
			FormatUtils.applyTextFormatInSelector(selectorViewerController, selectorDef.getFormat(), textView);
			textView.setTextSize(bound);
			textView.setPadding(0, 3, 0, 3);
			textView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED));
			if (textView.getMeasuredHeight() >= emptyViewViewHeight)
				return floor;
			floor = bound;
			bound++;

		}
	}

	/**
	 * init must run before the selector is read, because init is what assigns selector and
	 * selectorDef; the controller therefore needs an RW node at construction time.
	 */
	public SelectorViewer(Context context, SelectorViewerController selectorViewerController) {
		super(context);
		this.selectorViewerController = selectorViewerController;
		this.context = context;
		init();
		setContentDescription("SelectorViewer");
		targetIsInfoWindow = selector.isTargetInfoWindow();
	}

	protected abstract View newContentView();

	/**
	 * Callback with a single method, invoked when a selector has finished rendering.
	 */
	public interface AfterSelectorFinishRenderDelegate {
		public void onAfterSelectorFinishRender();
	}

	/**
	 * Event info is built only when the target is an info window and a view was clicked; otherwise
	 * the delegate receives null. For horizontal selectors the popup anchors on the item's parent,
	 * with the item's rect converted into the parent's coordinates. For vertical ones it anchors
	 * on the item itself, with a rect starting at 0,0. The preferred placement is top for
	 * horizontal and right for vertical.
	 */
	protected void handleSelection(RWSelectorDef selectorDef, String selectionString, View selectedView) {
		HashMap<String, Object> eventInfo = null;
		Rect rc = new Rect();

		if (targetIsInfoWindow && selectedView != null) {
			eventInfo = new HashMap<String, Object>();

			if (selectorDef.isHorizontalOriented()) {
				eventInfo.put("POPUP_ANCHOR_VIEW", selectedView.getParent());

				((ViewGroup) selectedView.getParent()).offsetDescendantRectToMyCoords(selectedView, rc);
				// Adds the item's own scroll offset to the rect just converted into parent
				// coordinates.
				rc.offset(selectedView.getScrollX(), selectedView.getScrollY());
			} else {
				eventInfo.put("POPUP_ANCHOR_VIEW", selectedView);
			}

			// In the vertical branch rc is still the empty Rect, so the anchor rect is the item's
			// size placed at 0,0.
			int x = rc.left;
			int y = rc.top;

			rc = new Rect(x, y, x + selectedView.getWidth(), y + selectedView.getHeight());
			eventInfo.put("POPUP_ANCHOR_RECT", rc);

			ArrayList<RWPanelStackDef.EnumRWInfoWindowPlacementType> placemenTypes = new ArrayList<RWPanelStackDef.EnumRWInfoWindowPlacementType>();

			if (selectorDef.isHorizontalOriented()) {
				placemenTypes.add(RWPanelStackDef.EnumRWInfoWindowPlacementType.EnumRWInfoWindowPlacementTop);
			} else {
				placemenTypes.add(RWPanelStackDef.EnumRWInfoWindowPlacementType.EnumRWInfoWindowPlacementRight);
			}
			eventInfo.put("POPUP_PREFERRED_PLACEMENTS", placemenTypes);

		}
		// Without a delegate the selection is dropped silently.
		if (delegate != null) {
			delegate.onSelectionChanged(selector, selectionString, eventInfo);
		}
	}

	/**
	 * Packs the selected indexes into a selection string.
	 */
	protected String generateCurrentSelectionString(Set<Integer> chooseSet) {
		// Each chosen index is written with a 0x1e character in front, in ascending order. Indexes
		// at or beyond the option count are ignored, and null options or an empty set give "".
		// Example: four options, no "All" and {1,3} give 0x1e,"1",0x1e,"3".
		StringBuffer currentSelectionBuffer = new StringBuffer();
		int total;

		if (getOptions() == null) {
			total = 0;
		} else {
			total = getOptions().length;
		}

		int allIndex = getAllIndex();

		for (int i = 0; i < total; i++) {

			// getAllIndex is 0 or -1, so this can only match on the first pass; with "All" chosen
			// the whole result is just "0", with no separator.
			if (i == allIndex && chooseSet.contains(i)) {
				// "All" is selected, so only its index is written.
				currentSelectionBuffer.append(i);
				break;
			}

			if (chooseSet.contains(i)) {
				currentSelectionBuffer.append((char) 0x1e);
				currentSelectionBuffer.append(i);
			}
		}
		return currentSelectionBuffer.toString();
	}

	/**
	 * Multi-select expansion example: five options with "All" shown and selections {0} give
	 * {0,1,2,3,4}, so every item starts checked.
	 */
	protected void updateInitChooseSet(Set<Integer> chooseSet) {
		chooseSet.clear();

		int[] selections = getSelections();
		for (int i = 0; i < selections.length; i++) {
			chooseSet.add(selections[i]);
		}
		// If "All" is selected, add all options to the set.
		if (selectorDef.isMultipleSelectable()) {

			int allIndex = getAllIndex();

			if (allIndex != -1 && chooseSet.contains(allIndex)) {
				int count = getOptions() == null ? 0 : getOptions().length;
				for (int i = 0; i < count; i++) {
					chooseSet.add(i);
				}
			}
		}
	}

	/**
	 * Fills newSelectedSet and unSelectedSet with the indexes whose state changes, and returns
	 * false only when a single-select click hits the current choice. Single-select example:
	 * chooseSet {2} and a click on 4 give unSelected {2}, new {4}, chooseSet {4}. Multi-select
	 * example: chooseSet {0,1,2,3} with "All" at 0 and a click on 2 give unSelected {0,2} and
	 * chooseSet {1,3}.
	 */
	protected boolean updateChooseSet(Set<Integer> chooseSet, Set<Integer> newSelectedSet, Set<Integer> unSelectedSet,
			int selectionIndex) {

		int allIndex = getAllIndex();

		// newSelectedSet and unSelectedSet collect the items whose checked
		// state has to change because of this selection.
		newSelectedSet.clear();
		unSelectedSet.clear();

		if (!selectorDef.isMultipleSelectable()) {
			boolean toBeSelected = chooseSet.contains(selectionIndex) ? false : true;

			// All will not be concerned.
			if (!toBeSelected) {
				return false;
			} else { // When it's toBeSelected.
				// Requires chooseSet to be a non-empty TreeSet; the cast or first() throws
				// otherwise.
				int lastChoose = ((TreeSet<Integer>) chooseSet).first();
				unSelectedSet.add(lastChoose);

				chooseSet.clear();
				chooseSet.add(selectionIndex);
				newSelectedSet.add(selectionIndex);
				return true;
			}
		} else {

			boolean toBeSelected;
			if (getAllIndex() != -1) {
				// With "All" chosen, any further click is treated as a deselect.
				toBeSelected = chooseSet.contains(selectionIndex) || chooseSet.contains(allIndex) ? false : true;
			} else {
				toBeSelected = chooseSet.contains(selectionIndex) ? false : true;
			}

			// when selectionIndex is not "All" item, then we don't need to be
			// concerned for "All" item.
			if (selectionIndex != allIndex) {
				// when selectionIndex is not "All" item and "All" was selected
				// before, then we need to unselect "All" because of either "All
				// is selected" or "All is unselected"
				if (allIndex != -1 && chooseSet.contains(allIndex)) {
					chooseSet.remove(allIndex);
					unSelectedSet.add(allIndex);
				}

				if (toBeSelected) {
					chooseSet.add(selectionIndex);
					newSelectedSet.add(selectionIndex);
				} else {
					chooseSet.remove(selectionIndex);
					unSelectedSet.add(selectionIndex);
				}
			} else {
				if (!toBeSelected) {
					// Clicking a checked "All" clears everything, reporting every previously
					// chosen index as unselected.
					unSelectedSet.addAll(chooseSet);
					chooseSet.clear();
				} else {
					// Example: four options, chooseSet {1} and a click on "All" give
					// newSelectedSet {0,2,3} and chooseSet {0,1,2,3}.
					for (int i = 0; i < getOptions().length; i++) {
						newSelectedSet.add(i);
					}
					newSelectedSet.removeAll(chooseSet);
					chooseSet.addAll(newSelectedSet);
				}
			}

			return true;
		}
	}

	/**
	 * Checks the new indexes first, then unchecks the removed ones. Every in-range child is cast
	 * to TextView for strikethrough whatever the style, so children must be TextViews.
	 */
	protected void processItemClickEffect(ViewGroup root, Set<Integer> newSelectedSet, Set<Integer> unSelectedSet) {
		Integer[] arr = newSelectedSet.toArray(new Integer[0]);
		int length = 0;
		if (arr != null) {
			length = arr.length;
		}

		int selectorType = selectorDef.getControlStyle();

		for (int i = 0; i < length; i++) {
			int index = arr[i];
			// Button-array and link-array items are separated by divider views.
			if (selectorType == EnumRWControlStyle.BUTTON_ARRAY || selectorType == EnumRWControlStyle.LINK_ARRAY) {
				// Item k of a button or link array sits at child 2k, because a divider view
				// follows each item; for example, index 3 maps to child 6.
				index = index * 2;
			}
			if (index >= root.getChildCount()) {
				// Out of range, skip.
			} else {
				switch (selectorType) {
				case EnumRWControlStyle.RADIO_BUTTON_ARRAY:
				case EnumRWControlStyle.CHECKBOX_ARRAY:
					((CompoundButton) root.getChildAt(index)).setChecked(true);
					break;
				case EnumRWControlStyle.BUTTON_ARRAY: // State Selector
				case EnumRWControlStyle.LINK_ARRAY:
					((CheckedTextView) root.getChildAt(index)).setChecked(true);
					break;
				}

				// Set strikethrough.
				TextView view = (TextView) root.getChildAt(index);
				strikethrough(view, true);
			}
		}

		length = 0;
		arr = unSelectedSet.toArray(new Integer[0]);
		if (arr != null) {
			length = arr.length;
		}
		for (int i = 0; i < length; i++) {
			int index = arr[i];
			if (selectorType == EnumRWControlStyle.BUTTON_ARRAY || selectorType == EnumRWControlStyle.LINK_ARRAY) {
				index = index * 2;
			}
			if (index >= root.getChildCount()) {
				// Out of range, skip.
			} else {
				switch (selectorType) {
				case EnumRWControlStyle.RADIO_BUTTON_ARRAY:
				case EnumRWControlStyle.CHECKBOX_ARRAY:
					((CompoundButton) root.getChildAt(index)).setChecked(false);
					break;
				case EnumRWControlStyle.BUTTON_ARRAY: // State Selector
				case EnumRWControlStyle.LINK_ARRAY:
					((CheckedTextView) root.getChildAt(index)).setChecked(false);
					break;
				}

				// Set strikethrough.
				TextView view = (TextView) root.getChildAt(index);
				strikethrough(view, false);
			}
		}
	}

	/**
	 * according orientation adjust the layout params of listview item
	 */
	public AbsListView.LayoutParams adjustLayoutParamsWhenVertical(int index) {
		AbsListView.LayoutParams layoutParams = null;
		if (!selectorDef.isHorizontalOriented()) {
			TextView tempTextView = null;
			switch (selectorDef.getControlStyle()) {
			// these styles use CheckedTextView
			case EnumRWControlStyle.BUTTON_ARRAY:
			case EnumRWControlStyle.LINK_ARRAY:
			case EnumRWControlStyle.LIST_BOX:
				tempTextView = new CheckedTextView(context);
				break;
			case EnumRWControlStyle.CHECKBOX_ARRAY:
				tempTextView = new CheckBox(context);
				break;
			case EnumRWControlStyle.RADIO_BUTTON_ARRAY:
				tempTextView = new RadioButton(context);
				break;
			default:
				break;
			}
			tempTextView.setText(options[index]);
			tempTextView.setSingleLine();
			FormatUtils.applyTextFormatInSelector(selectorViewerController, selectorDef.getFormat(), tempTextView);
			tempTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED));
			int myHeight = tempTextView.getMeasuredHeight() + 9;

			int myWidth = FormatUtils.backendPixelsToPixelsScaledInt(selectorDef.getFormat().getWidth(),
					selectorViewerController);

			layoutParams = new AbsListView.LayoutParams(myWidth, myHeight);
		}
		return layoutParams;
	}

	/**
	 * according orientation adjust the layout params of listview item
	 */
	public LinearLayout.LayoutParams adjustLayoutParamsWhenHOriented(int index, int selectorHasSpaceLeft,
			int childCellPadding) {

		LinearLayout.LayoutParams layoutParams = null;
		if (selectorDef.isHorizontalOriented()) {
			int myHeight;
			int myWidth;
			int titleHeight = 0;

			if (selectorViewerController != null && selectorViewerController.getTitleBarViewController() != null) {
				titleHeight = selectorViewerController.getTitleBarViewController().getTitlebarHeight();
			}

			int heightMode = -1;
			if (selectorDef != null) {
				heightMode = selectorDef.getHeightMode();
			}

			int intHeight = 0;
			// Height mode 0: height taken from the format.
			if (heightMode == 0) {
				// The title bar height comes out of the format height here, before scaling.
				intHeight = selectorDef.getFormat().getHeight() - titleHeight;
			}
			int girdFormHeight = FormatUtils.backendPixelsToPixelsScaledInt(intHeight, selectorViewerController);

			// Height mode 2: wrap content.
			if (heightMode == 2) {
				myHeight = LayoutParams.WRAP_CONTENT;
			} else {
				myHeight = girdFormHeight;
			}

			int itemWidthMode = selectorDef.getItemWidthMode();
			int fixedWidth = FormatUtils.backendPixelsToPixelsScaledInt(selectorDef.getFormat().getWidth(),
					selectorViewerController);
			fixedWidth -= getPaddingLeft();
			fixedWidth -= getPaddingRight();
			
			int numItems = getOptions().length;

			// Item width mode 0: all items get the same width.
			if (itemWidthMode == 0) {
				// Integer division; for example, fixedWidth 101, three items and padding 2 give
				// (101 - 4) / 3 = 32.
				int childWidth = (fixedWidth - (numItems - 1) * childCellPadding) / numItems;
				int minChildWidth = (int) getResources().getDimension(
						R.dimen.selector_item_min_width_when__make_all_itmes_the_same_width);
				// Below the minimum, every item takes the minimum width, and the last one absorbs
				// the remainder only when all items still fit.
				if (childWidth < minChildWidth) {
					childWidth = minChildWidth;
					myWidth = childWidth;
					int totalChildWidth = childWidth * numItems + (numItems - 1) * childCellPadding;
					if (totalChildWidth <= fixedWidth) {
						if(index == numItems - 1)
						{
							// The last child cell's width may have decimal part, will make the retangle angle not exact 90D.
							// So make the last childCell a little wider.
							myWidth = fixedWidth - (childWidth + childCellPadding)  * (numItems - 1);
						}						
					}
				} else {
					
					if(index == numItems - 1)
					{
						// The last child cell's width may have decimal part, will make the retangle angle not exact 90D.
						// So make the last childCell a little wider.
						myWidth = fixedWidth - (childWidth + childCellPadding)  * (numItems - 1);
					}
					else
					{
						myWidth = childWidth;
					}
				}
			} else {
				if (selectorHasSpaceLeft > 0) {
					myWidth = itemWidth(getOptions()[index]);
					// Example: 10 spare pixels over three items give an interval of 3, so items
					// get +3 and +3, and the last gets 10 - 6 = 4.
					int interval = selectorHasSpaceLeft / numItems;
					if (index < numItems - 1) {
						myWidth += interval;
					} else {
						myWidth += selectorHasSpaceLeft - interval * (numItems - 1);
					}
				} else {
					// A spare width of 0 (overflow) or -1 (unsupported style) falls back to
					// wrap-content.
					myWidth = LayoutParams.WRAP_CONTENT;
				}
			}

			layoutParams = new LinearLayout.LayoutParams(myWidth, myHeight);
		}
		return layoutParams;
	}

	/**
	 * Measures the single-line width of a throwaway widget of the selector's style, formatted with
	 * applyTextFormat. Only the four array styles are handled, so any other style leaves
	 * tempTextView null.
	 */
	protected int itemWidth(String string) {
		
		int selectorType = selectorDef.getControlStyle();
		
		TextView tempTextView = null;
		switch (selectorType) {
		case EnumRWControlStyle.BUTTON_ARRAY:
		case EnumRWControlStyle.LINK_ARRAY:
			tempTextView = new CheckedTextView(context);
			break;
		case EnumRWControlStyle.CHECKBOX_ARRAY:
			tempTextView = new CheckBox(context);
			break;
		case EnumRWControlStyle.RADIO_BUTTON_ARRAY:
			tempTextView = new RadioButton(context);
			break;
		default:
			break;
		}
		tempTextView.setText(string);
		tempTextView.setSingleLine();
		FormatUtils.applyTextFormat(selectorViewerController, selectorDef.getFormat(), tempTextView);
		tempTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED));
		return tempTextView.getMeasuredWidth();
	}

	public int selectorWidthHasLeft(int widthInScreen, String[] options, int selectorType) {

		// Returns -1 for vertical selectors and for styles other than the radio-button, checkbox,
		// button and link arrays. Returns 0 as soon as the item widths exceed the width minus
		// padding, and otherwise the width left over. Button and link arrays also count a divider
		// between items but not after the last one. The divider is added after the overflow
		// check, so it is only caught at the next item.
		if (selectorDef.isHorizontalOriented()) {
			int widthLeft = widthInScreen - getPaddingLeft() - getPaddingRight();
			if (selectorType != EnumRWControlStyle.CHECKBOX_ARRAY && selectorType != EnumRWControlStyle.RADIO_BUTTON_ARRAY
					&& selectorType != EnumRWControlStyle.BUTTON_ARRAY && selectorType != EnumRWControlStyle.LINK_ARRAY) {
				return -1;
			} else {
				int totalChildWidth = 0;
				int widthSize = 0;
				for (int i = 0; i < options.length; i++) {

					widthSize = itemWidth(options[i]);
					totalChildWidth = totalChildWidth + widthSize;
					if (totalChildWidth > widthLeft) {
						return 0;
					} else {
						if (selectorType == EnumRWControlStyle.BUTTON_ARRAY || selectorType == EnumRWControlStyle.LINK_ARRAY)// statebutton
						{
							if (i != options.length - 1)
								totalChildWidth += (int) getResources().getDimension(
										R.dimen.statebutton_selector_divider_width);
						}
					}
				}
				// Example: width 300 after padding, a button array with items of 80, 90 and 70,
				// and a divider of 2: the running total goes 82, 174, 244, leaving 56.
				int selectorWidthHasLeft = widthLeft - totalChildWidth;
				return selectorWidthHasLeft;
			}
		} else {
			return -1;
		}
	}

	/**
	 * destroy viewer
	 */
	@Override
	public void destroyViewer() {
		// A combo box must be a DropdownSelectorViewer and a search box a SearchBoxSelectorViewer,
		// or the cast throws ClassCastException.
		if (selectorDef.getControlStyle() == EnumRWControlStyle.COMBO_BOX) {
			DropdownSelectorViewer dropdownSelectorViewer = (DropdownSelectorViewer) this;
			// The popup is dismissed only if it exists and is currently showing.
			if (dropdownSelectorViewer != null && dropdownSelectorViewer.getListPopUpWindow() != null
					&& dropdownSelectorViewer.getListPopUpWindow().isShowing()) {
				dropdownSelectorViewer.getListPopUpWindow().dismiss();
			}
		} else if (selectorDef.getControlStyle() == EnumRWControlStyle.SEARCH_BOX) {
			SearchBoxSelectorViewer searchBoxSelectorViewer = (SearchBoxSelectorViewer) this;
			if (searchBoxSelectorViewer != null) {
				// Cleanup of the search view fragment is left to the subclass method.
				searchBoxSelectorViewer.destorySearchViewFragment();
			}
		}
	}

	public SelectorViewerController getSelectorViewerController() {
		return selectorViewerController;
	}

	public void setSelectorViewerController(SelectorViewerController selectorViewerController) {
		this.selectorViewerController = selectorViewerController;
	}

	/**
	 * Only the STRIKE_THRU_TEXT_FLAG bit is toggled, so other paint flags are kept. Include
	 * selectors, and formats that already set Strikeout, leave the view unchanged.
	 */
	public void strikethrough(TextView view, boolean selected) {
		boolean isExclude = !selectorDef.isInclude();

		// Only exclude selectors without a strikeout format strike the selected items.
		if (isExclude) {
			boolean isStrikeThrough = selectorDef.getFormat().getBoolProperty("Strikeout");
			if (!isStrikeThrough) {
				if (selected) {
					view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					view.setPaintFlags(view.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
				}
			}
		}
	}

	/**
	 * This function will return list of selected indexes in the selector, while the selection array can contain "All" option. If
	 * the All is selected, the length of array will be the length of options.
	 * 
	 * @return list of selected indexes of selector
	 */
	public int[] getSelections() {
		// For a multi-select scroller showing "All", a leading element with ID "u;" is
		// removed and options is re-read, which shifts every other option down by one.
		boolean isUnlimitedSelector = false;
		int[] selections;
		boolean isMultipleSelectable = selectorDef.isMultipleSelectable();

		// Selections are read from the controller before the element list is changed below.
		if (!isMultipleSelectable) {
			selections = new int[] { getSingleSelectionIndex() };
		} else {
			selections = getMultipleSelectionIndex();
		}

		// countless selector, check if select the all option
		if (selectorDef.getControlStyle() == EnumRWControlStyle.SCROLLER && selectorDef.showAll() && isMultipleSelectable) {
			List<Element> elements = selector.getElements();
			if (elements != null && elements.size() > 0) {
				Element allElements = elements.get(0);
				// get the all option should deal with separately
				if (allElements.getElementID().equals("u;")) {
					// Removes the element from the selector's own list, so a later call finds a
					// different first element and does not remove it again.
					elements.remove(0);
					isUnlimitedSelector = true;
					options = selectorViewerController.getOptions();
				}
			}

			if (selections != null && selections.length > 0) {
				// select all option
				if (isUnlimitedSelector) {
					// Example: selections {0} with eight options give {0..7}; selections {3,5}
					// give {2,4}.
					if (selections[0] == getAllIndex()) {
						int length = getOptions() == null ? 0 : getOptions().length;
						int[] allSelecteds = new int[length];
						for (int i = 0; i < length; i++) {
							allSelecteds[i] = i;
						}
						selections = allSelecteds;

					} else {
						for (int i = 0; i < selections.length; i++) {
							selections[i] = selections[i] - 1;
						}
					}
				}
			}

		}
		return selections;
	}

	/**
	 * whether the selector has target e.g.: selector controls a target in page or drill target
	 * 
	 * @return boolean - true: has one or more targets; false: has no target
	 */
	protected boolean selectorHasTarget() {
		List<String> listTargetKeys = selectorDef.getControlTargetKeys();
		// False for a null list, an empty list, or a list holding a single empty key; any other
		// list counts as having a target.
		if (listTargetKeys == null || listTargetKeys.size() == 0 || (listTargetKeys.size() == 1 && listTargetKeys.get(0).equals(""))) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * whether the selector has text color on its formatting
	 * 
	 * @return boolean - true: has text color on its formatting; false: has no text color on its formatting
	 */
	protected boolean hasTextColor() {

		return selectorDef.getFormat().hasProperty("color");
	}

	/**
	 * Uses the format's "color" when present; otherwise it uses the theme's textColorPrimary, with
	 * black when the theme has none. The TypedArray is recycled right after the read.
	 */
	protected int getTextColor() {
		int textColor = 0;
		if (hasTextColor()) {
			textColor = FormatUtils.getColorProperty(context, selectorDef.getFormat(), "color");
		} else {
			int[] attrs = new int[] { android.R.attr.textColorPrimary };
			TypedArray ta = context.obtainStyledAttributes(attrs);
			textColor = ta.getColor(0, Color.BLACK);
			ta.recycle();
		}
		return textColor;
	}

	/**
	 * Does nothing when the controller has no RW node. The body is built only when data is loaded,
	 * while the background steps below write to contentView whenever a viz container is present or
	 * the style is not metric qualification, so data must be loaded in those cases.
	 */
	protected void init() {
		if (selectorViewerController.getRwNode() != null) {
			selector = (RWSelector) selectorViewerController.getRwNode();
			selectorDef = (RWSelectorDef) selector.getNodeDef();
			selectionColor = FormatUtils.getColorAfterBGRToRGB(selectorDef.getSelectionColor());
			setOrientation(LinearLayout.VERTICAL);

			if (selector.isDataLoaded()) {
				addContentView();
			}

			// set background.
			if (selectorDef.getControlStyle() != EnumRWControlStyle.METRIC_QUALIFICATION) {

				boolean directCreateDrawable = true;
				// Button array that is not an action selector.
				if (selectorDef.getControlStyle() == EnumRWControlStyle.BUTTON_ARRAY && !selectorDef.isActionSelector()) {// statebutton
					int leftStyle = (int) selectorDef.getFormat().getLongProperty("LeftStyle");
					int topStyle = (int) selectorDef.getFormat().getLongProperty("TopStyle");
					int rightStyle = (int) selectorDef.getFormat().getLongProperty("RightStyle");
					int bottomStyle = (int) selectorDef.getFormat().getLongProperty("BottomStyle");
					int lineStyle = (int) selectorDef.getFormat().getLongProperty("LineStyle");

					// A button-array non-action selector with no border styles draws its own solid
					// border around a fill.
					if (leftStyle == 0 && rightStyle == 0 && topStyle == 0 && bottomStyle == 0 && lineStyle == 0) {
						directCreateDrawable = false;
						GradientDrawable $drawable = new GradientDrawable();
						int backColor = 0;
						if (selectorDef.getFormat().hasProperty("FillColor")) {
							// A FillColor of 0 or less, or none at all, leaves backColor at 0, a
							// fully transparent fill.
							if (selectorDef.getFormat().getLongProperty("FillColor") > 0) {
								backColor = FormatUtils.getColorProperty(context, selectorDef.getFormat(), "FillColor");
							}
						}
						$drawable.setColor(backColor);

						BorderDrawable drawable = new BorderDrawable($drawable, context);

						int lineLineColor = getResources().getColor(R.color.rgb_color_mask)
								& getTextColor(); // line color is using the value of text color, exclude alpha.

						int lineLineColor_alpha = getResources().getColor(R.color.statebutton_selector_divider_color_mask);

						// Combines the masked text RGB with the alpha bits from the divider mask
						// resource.
						lineLineColor = lineLineColor | lineLineColor_alpha;

						int lineWidth = (int) getResources().getDimension(R.dimen.statebutton_selector_divider_width);

						// 1: solid line
						drawable.setLineStyle(1, 1, 1, 1);
						drawable.setBorderColor(lineLineColor, lineLineColor, lineLineColor, lineLineColor);
						drawable.setBorderWidth(lineWidth, lineWidth, lineWidth, lineWidth);

						// using the border width as padding;
						VisualizationPanelViewer vizContainer = selectorViewerController.getVizContainer();
						View backgroundView;
						// The border and its padding go on the viz container when there is one,
						// otherwise on this viewer.
						if (vizContainer == null) {
							backgroundView = this;
						} else {
							backgroundView = vizContainer;
						}
						backgroundView.setBackgroundDrawable(drawable);
						backgroundView.setPadding(lineWidth, lineWidth, lineWidth, lineWidth);
					}
				}
				if (directCreateDrawable && selectorDef.getControlStyle() != EnumRWControlStyle.SEARCH_BOX) {
					Drawable drawable = FormatUtils.getBackgroundForSelector(selectorDef.getFormat(), context);
					// set background for the viz container 
					VisualizationPanelViewer vizContainer = selectorViewerController.getVizContainer();
					if (vizContainer != null) {
						vizContainer.setBackgroundDrawable(drawable);
						//add the padding to vizContainer
						if (drawable != null && drawable instanceof BorderDrawable) {
							BorderDrawable _drawable = (BorderDrawable) drawable;
							vizContainer.setPadding(_drawable.getLeftBorderWidth(), _drawable.getTopBorderWidth(), _drawable.getRightBorderWidth(), _drawable.getBottomBorderWidth());
						}

						// A null drawable is passed because the border widths were already applied
						// as padding on the container.
						FormatUtils.applyPadding(context, contentView, selectorDef.getFormat(), null, selectorDef.isActionSelector(), selectorViewerController);
					} else {
						// set background for content view
						contentView.setBackgroundDrawable(drawable);

						FormatUtils.applyPadding(context, contentView, selectorDef.getFormat(), drawable, selectorDef.isActionSelector(), selectorViewerController);
					}

					if (selectorDef.getControlStyle() == EnumRWControlStyle.COMBO_BOX) {
						// Dropdown-specific padding is added on top of the padding already
						// applied, not in place of it.
						int paddingLeft = contentView.getPaddingLeft() + (int) getResources().getDimension(R.dimen.dropdown_selector_body_left_padding);
						int paddingRight = contentView.getPaddingRight() + (int) getResources().getDimension(R.dimen.dropdown_selector_body_right_padding);
						int paddingTop = contentView.getPaddingTop();
						int paddingBottom = contentView.getPaddingBottom();
						contentView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
					}

				}

			}

		}
	}

	/**
	 * Appends the subclass body at full width and wrap-content height after any existing children.
	 */
	public void addContentView() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		contentView = newContentView();
		addView(contentView, lp);
	}

	/**
	 * With a title bar, the title is assumed to be child 0 and the body child 1, so only child 1
	 * is replaced. Without one, every child is removed.
	 */
	protected void updateContentView(View newContentView) {
		if (selectorDef.hasTitlebar()) {
			removeViewAt(1);
		} else {
			removeAllViews();
		}
		contentView = newContentView;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		if (selectorDef.hasTitlebar()) {
			addView(newContentView, 1, lp);
		} else {
			addView(newContentView, lp);
		}
	}

	/**
	 * True only when there is exactly one element and its ID is "-1"; the element list must not be
	 * null.
	 */
	public boolean noOptions() {
		List<Element> elements = selector.getElements();
		int count = elements.size();
		if (count == 1) {
			Element elem = elements.get(0);
			if (elem.getElementID().equals("-1")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fetches from the controller whenever the cache is null or empty, so an empty controller
	 * result is requested again on every call.
	 */
	protected String[] getOptions() {
		String[] result;
		if (options != null && options.length > 0) {
			result = options;
		} else {
			options = selectorViewerController.getOptions();
			result = options;
		}
		return result;
	}

	/**
	 * Reads the field without fetching, so it reports 0 until getOptions has filled the cache.
	 */
	public int optionsLength() {
		if (options == null) {
			return 0;
		} else {
			return options.length;
		}
	}

	public void updateTitle() {
		selectorViewerController.updateTitle();

	}

	public int getSingleSelectionIndex() {
		return selectorViewerController.getSingleSelectionIndex();
	}

	protected int[] getMultipleSelectionIndex() {
		return selectorViewerController.getMultipleSelectionIndex();
	}

	// get Ranges of metric Selector.
	protected double[] getRangesForMetricSelector(boolean[] hasDotAndCanConvertToInt) {
		if (hasDotAndCanConvertToInt == null) {
			hasDotAndCanConvertToInt = new boolean[1];
		}

		double[] ranges = null;
		List<Element> currentSelectedElements = selector.getCurrentSelectedElements();

		switch (selector.getMetricConditionType()) {
		case 0:
		case 1:
		case 2:

			if (currentSelectedElements != null && currentSelectedElements.size() > 0) {
				ranges = new double[currentSelectedElements.size()];
				for (int i = 0; i < ranges.length; i++) {
					String currentElement = currentSelectedElements.get(i).getElementID();
					// deal with scientific notation.
					if (currentElement.contains("e+")) {
						hasDotAndCanConvertToInt[0] = true;
						// split takes a regex in which "e+" means one or more 'e', so "1.5e+03"
						// splits into "1.5" and "+03". The loop strips the leading '+' and '0'
						// characters to give exponent 3 and a value of 1500.
						String[] currentDouble = currentElement.split("e+");
						double mantissa = Double.valueOf(currentDouble[0]);
						while (!currentDouble[1].isEmpty()
								&& (currentDouble[1].charAt(0) == '0' || currentDouble[1].charAt(0) == '+')) {
							currentDouble[1] = currentDouble[1].substring(1);
						}
						int grade = 0;
						if (!currentDouble[1].equals("")) {
							grade = Integer.valueOf(currentDouble[1]);
						}
						ranges[i] = mantissa * Math.pow(10, grade);
					} else {
						if (currentSelectedElements.get(i).getElementID().contains(".") == false) {
							// IDs without a dot mark the values as convertible to integers, as
							// scientific values always do.
							hasDotAndCanConvertToInt[0] = true;
						}

						ranges[i] = Double.valueOf(currentSelectedElements.get(i).getElementID());

					}
				}
			}

			break;

		case 3:
		case 4:
			// convert values to percentage e.g.,0.001 = 0.1%
			if (currentSelectedElements != null && currentSelectedElements.size() > 0) {
				hasDotAndCanConvertToInt[0] = true;
				ranges = new double[currentSelectedElements.size()];
				for (int i = 0; i < ranges.length; i++) {
					// Example: an ID of 0.25 becomes 25.
					ranges[i] = Double.valueOf(currentSelectedElements.get(i).getElementID()) * 100;

				}
			}
			break;
		}

		return ranges;
	}

	/**
	 * Drops the first character, parses the rest as hex and adds full alpha; for example,
	 * "x00FF00" gives 0xFF00FF00. Null or one-character input returns -1, and non-hex text throws
	 * NumberFormatException.
	 */
	protected int getColor(String bgrColor) {
		if (bgrColor != null && bgrColor.length() >= 2) {
			// Skip the leading character and add full alpha.
			return 0xFF000000 + Integer.valueOf(bgrColor.substring(1), 16);
		}
		return -1;
	}

	public void setManipulateDelegate(Commander.SelectorManipulateDelegate manipulateDelegate) {
		delegate = manipulateDelegate;

	}

	public Commander.SelectorManipulateDelegate getManipulationDelegate() {
		return delegate;
	}

	/**
	 * params is ignored; emptying the cache makes the following getOptions call refetch from the
	 * controller.
	 */
	public void handleEvent(HashMap<String, Object> params) {
		options = new String[0];
		getOptions();
	}

	/**
	 * A null array yields an empty list.
	 */
	protected List<String> arrayToList(String[] list) {
		List<String> result = new ArrayList<String>();
		for (int j = 0; list != null && j < list.length; j++) {
			result.add(list[j]);
		}
		return result;
	}

	/**
	 * When shown, "All" is always option 0; -1 means there is no "All" item.
	 */
	protected int getAllIndex() {
		return selectorDef.showAll() ? 0 : -1;
	}

	/**
	 * Base versions return fixed values: a count of 0 here, and {1, 0} from
	 * getCurrentSelectionInfo.
	 */
	public int getCurrentSelectionNumber() {
		return 0;
	}

	/**
	 * Return values is an integer array like this. {number, options_index1....}
	 */
	public int[] getCurrentSelectionInfo() {
		return new int[] { 1, 0 };
	}

	/**
	 * True when the control type is a panel stack.
	 */
	protected boolean isPanelSelector() {
		return (selectorDef.getControlType() == EnumDSSXMLRWControlType.DssXmlRWControlTypePanelStack) ? true : false;
	}

	/**
	 * adjust the format when the orientation is changed
	 */
	public void adjustFormatAfterRotate() {
		// Only refreshes visibility through the controller; nothing happens when there is no
		// controller.
		if (selectorViewerController != null) {
			selectorViewerController.updateSelectorViewVisibility();
		}
	}
}
