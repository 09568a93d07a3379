/*
 * Adapts a DynamicListDataIterator into expandable list groups and serves the same rows to a
 * PromptSummaryView. Each position gets a DynamicListItemView chosen by the item's display style,
 * and some styles also get a DynamicListChildAdapter that provides the group's children. Both are
 * built lazily and cached in maps keyed by position. Those maps are shared by the list binding,
 * the summary row methods and the validation callback. Text box and barcode views report
 * validation to this controller, which finds their position and forwards it to the list-level
 * listener. createView must run before performChildClick, which uses the view it stores.
 */
package com.ralrerix.android.ui.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;

import com.ralrerix.android.model.prompt.ElementsPrompt;
import com.ralrerix.android.model.prompt.Prompt;
import com.ralrerix.android.model.prompt.Prompts;
import com.ralrerix.android.model.prompt.ValuePrompt;
import com.ralrerix.android.ui.adapter.DynamicListChildAdapter;
import com.ralrerix.android.ui.model.DynamicListDataItem;
import com.ralrerix.android.ui.model.DynamicListDataIterator;
import com.ralrerix.android.ui.view.PromptSummaryView;
import com.ralrerix.android.ui.view.dynamiclist.DynamicBarcodeScannerView;
import com.ralrerix.android.ui.view.dynamiclist.DynamicElementListView;
import com.ralrerix.android.ui.view.dynamiclist.DynamicListItemView;
import com.ralrerix.android.ui.view.dynamiclist.DynamicMultiSliderView;
import com.ralrerix.android.ui.view.dynamiclist.DynamicSliderView;
import com.ralrerix.android.ui.view.dynamiclist.DynamicStepperView;
import com.ralrerix.android.ui.view.dynamiclist.DynamicSwitchView;
import com.ralrerix.android.ui.view.dynamiclist.DynamicTextBoxView;
import com.ralrerix.android.ui.view.dynamiclist.DynamicValueGeoView;
import com.ralrerix.android.ui.view.dynamiclist.DynamicValueItemView;
import com.ralrerix.android.websdk.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * One group per item of the data iterator. Each group row hosts a cached DynamicListItemView. Some
 * styles also get children through a per-group DynamicListChildAdapter. The prompt summary shows
 * the same rows in a PromptSummaryView; subclasses can hide items by overriding getDataItem and
 * getPromptsCount, which every position here goes through.
 */
public class PromptSummaryController extends BaseExpandableListAdapter implements
		Prompt.SinglePromptValidationListener {

	/**
	 * Used to inflate rows, build item views and read theme attributes.
	 */
	private Activity activity;
	private DynamicListDataIterator dataIterator;
	/**
	 * Item views cached by group position; entries are only added, so a position keeps the view
	 * built for its first data item.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, DynamicListItemView> itemViews = new HashMap<Integer, DynamicListItemView>();
	/**
	 * Only styles that have children get an entry; for other positions each lookup runs the style
	 * switch again and returns null.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, DynamicListChildAdapter> childAdapters = new HashMap<Integer, DynamicListChildAdapter>();
	private Prompts.ListPromptValidationListener onPromptValidationListener;
	/**
	 * Null until createView is called.
	 */
	private PromptSummaryView summaryView;
	/**
	 * -1 means no row has been clicked.
	 */
	private int lastClickedPosition = -1;

	public PromptSummaryController(Activity activity, DynamicListDataIterator dataIterator) {
		this.activity = activity;
		this.dataIterator = dataIterator;
	}

	/**
	 * Null for groups whose style has no children.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		DynamicListChildAdapter adapter = getChildAdapter(groupPosition);
		return adapter != null ? adapter.getItem(childPosition) : null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		DynamicListChildAdapter adapter = getChildAdapter(groupPosition);
		return adapter != null ? adapter.getItemId(childPosition) : 0;
	}

	/**
	 * Groups without a child adapter report zero children, so the recycled view is returned
	 * unchanged for them.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {

		DynamicListChildAdapter adapter = getChildAdapter(groupPosition);
		return adapter != null ? adapter.getView(childPosition, convertView, parent) : convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		DynamicListChildAdapter adapter = getChildAdapter(groupPosition);
		return adapter != null ? adapter.getCount() : 0;
	}

	/**
	 * Routed through getDataItem so a subclass override also applies to the list groups.
	 */
	public Object getGroup(int groupPosition) {
		return getDataItem(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return getPromptsCount();
	}

	public Object getDataItem(int position) {
		return dataIterator.getDataItem(position);
	}

	public int getPromptsCount() {
		return dataIterator.getItemCount();
	}

	/**
	 * Positions serve as ids, which is why hasStableIds returns false.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}


	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {

		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.dynamic_list_item, parent, false);
		}

		LinearLayout containerView = (LinearLayout) convertView.findViewById(R.id.dynamic_list_item_container);

		// clean up
		containerView.removeAllViews();

		// The cached view may still sit in another row or in the summary view, and a view can have
		// only one parent, so it is detached before being added here.
		DynamicListItemView itemView = getDynamicListItemView(groupPosition);
		itemView.layoutViews();
		if(itemView.getParent() != null) {
			((ViewGroup)itemView.getParent()).removeView(itemView);
		}
		containerView.addView(itemView);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Synchronized with onPromptValidated because both read itemViews.
	 */
	protected synchronized DynamicListItemView getDynamicListItemView(int groupPosition) {
		DynamicListItemView itemView = itemViews.get(groupPosition);

		if (itemView == null) {
			DynamicListDataItem dataItem = (DynamicListDataItem) getGroup(groupPosition);
			DynamicListDataItem.DisplayStyle style = dataItem.getStyle();

			switch (style) {
			case AttributeElement:
			case ElementsInline:
				itemView = new DynamicElementListView(activity);
				break;

			case Slider:
				itemView = new DynamicSliderView(activity);
				break;

			// Calendar items pick their view by prompt class: value prompts get a value view,
			// element prompts get an element list.
			case Calendar:
				if (dataItem instanceof ValuePrompt) {
					itemView = new DynamicValueItemView(activity);
				}
				if (dataItem instanceof ElementsPrompt) {
					itemView = new DynamicElementListView(activity);
				}
				break;

			case MultiSlider:
				itemView = new DynamicMultiSliderView(activity);
				break;

			// Text box and barcode views report validation back here, so onPromptValidated can map
			// them to a position.
			case TextBox:
				itemView = new DynamicTextBoxView(activity);
				((DynamicTextBoxView) itemView).setPromptValidationListener(this);
				break;

			case Barcode:
				itemView = new DynamicBarcodeScannerView(activity);
				((DynamicBarcodeScannerView) itemView).setPromptValidationListener(this);
				break;

			case Switch:
				itemView = new DynamicSwitchView(activity);
				break;

			case Stepper:
				itemView = new DynamicStepperView(activity);
				break;

			// Only value prompts get the geo view; the break sits inside the if, so other items
			// fall through to the default text box.
			case Geolocation: {
				if (dataItem instanceof ValuePrompt) {
					itemView = new DynamicValueGeoView(activity);
					break;
				}
				// not a value prompt: fall back to a text box
			}

			default:
				itemView = new DynamicTextBoxView(activity);
				break;

			} // end of switch

			// Data is bound once at creation; later calls reuse the bound view.
			itemView.setDataItem(dataItem);
			itemViews.put(groupPosition, itemView);

		} // end of if

		return itemView;
	}

	/**
	 * AttributeElement, ElementsInline, Calendar, MultiSlider and Barcode items get child rows
	 * from the data item's child data controller.
	 */
	protected DynamicListChildAdapter getChildAdapter(int groupPosition) {
		DynamicListChildAdapter adapter = childAdapters.get(groupPosition);

		if (adapter == null) {
			DynamicListDataItem dataItem = (DynamicListDataItem) getGroup(groupPosition);
			DynamicListDataItem.DisplayStyle style = dataItem.getStyle();

			switch (style) {
			case AttributeElement:
			case ElementsInline:
			case Calendar:
			case MultiSlider:
			case Barcode:
				adapter = new DynamicListChildAdapter(activity, dataItem.getChildDataController());
				break;
			default:
				break;
			}

			if (adapter != null) {
				childAdapters.put(groupPosition, adapter);
			}

		}

		return adapter;
	}

	/**
	 * promptObject is the reporting item view itself. It is matched by identity against the cached
	 * views to recover its position, which is then passed to the list listener.
	 */
	@Override
	public synchronized void onPromptValidated(Object promptObject, boolean isValidated) {
		if (itemViews.containsValue(promptObject)) {
			int index = -1;
			Set<Map.Entry<Integer, DynamicListItemView>> entrySet = itemViews.entrySet();
			for (Map.Entry<Integer, DynamicListItemView> entry : entrySet) {
				if (entry.getValue() == promptObject) {
					index = entry.getKey();
					break;
				}
			}

			if (index != -1 && onPromptValidationListener != null) {
				onPromptValidationListener.onListPromptValidated(index, isValidated);
			}
		}
	}

	public void setOnPromptValidationListener(Prompts.ListPromptValidationListener onPromptValidationListener) {
		this.onPromptValidationListener = onPromptValidationListener;
	}

	/**
	 * Each call replaces the stored view, and later clicks go to the newest one.
	 */
	public PromptSummaryView createView() {
		summaryView = new PromptSummaryView(activity, this);
		return summaryView;
	}

	/**
	 * The prompt's row in the summary. Its child adapter is set up with it, so subclasses can hook
	 * the prompt's element searches before a picker opens. Rows that take the whole touch get the
	 * theme's touch feedback as background.
	 */
	public View getChildView(int position) {
		DynamicListItemView itemView = getDynamicListItemView(position);
		getChildAdapter(position);
		itemView.layoutViews();
		if (itemView.needFullTouchFeedBack()) {
			TypedArray array = activity.obtainStyledAttributes(new int[] {android.R.attr.selectableItemBackground});
			itemView.setBackground(array.getDrawable(0));
			array.recycle();
		}
		return itemView;
	}

	public void performChildClick(int position) {
		summaryView.performChildClick(position);
	}

	public void updateChildView(int position) {
		// -1 stands for a prompt without a row
		if (position >= 0) {
			getDynamicListItemView(position).layoutViews();
		}
	}

	/**
	 * Lays out every row again, building views for rows not yet created.
	 */
	public void updateAllChildViews() {
		for (int i = 0; i < getPromptsCount(); i++) {
			updateChildView(i);
		}
	}

	/**
	 * Validates every row's answer and reports the result by row position.
	 */
	public void validateModelAnswers() {
		// Builds any missing views and reports every row, valid or not.
		for (int i = 0; i < getPromptsCount(); i++) {
			boolean valid = getDynamicListItemView(i).validateModelAnswer();
			if (onPromptValidationListener != null) {
				onPromptValidationListener.onListPromptValidated(i, valid);
			}
		}
	}

	public void setLastClickedPostion(int position) {
		lastClickedPosition = position;
	}

	public DynamicListDataItem getLastClickedDataItem() {
		// Null when no row has been clicked yet.
		return lastClickedPosition < 0 ? null : (DynamicListDataItem) getDataItem(lastClickedPosition);
	}

	/**
	 * 1 puts "required below" before the first row when it is required; 2 puts "optional below"
	 * before the first optional row; 0 adds no hint.
	 */
	public int getHintType(int position) {
		// Example with required flags true, true, false, false: position 0 gives 1, position 1
		// gives 0, position 2 gives 2 because every row before it is required, and position 3
		// gives 0 because position 2 is optional.
		if (isRequired(position)) {
			return position == 0 ? 1 : 0;
		}
		for (int i = 0; i < position; i++) {
			if (!isRequired(i)) {
				return 0;
			}
		}
		return 2;
	}

	/**
	 * Items that are not a Prompt count as optional.
	 */
	private boolean isRequired(int position) {
		Object item = getDataItem(position);
		return item instanceof Prompt && ((Prompt) item).isRequired();
	}

}
