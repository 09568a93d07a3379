/*
 * Builds a prompt summary screen inside a caller-supplied container and routes taps on each prompt
 * row to the matching editor: a picker fragment, a geo or switch view, an inline element list or a
 * text box. A wrapped summary controller hides unsupported rows, merges a second geolocation value
 * prompt into the first, and reports when exactly one row is visible so the editor can open by
 * itself. Answers flow back from fragments and item views through callbacks that save them onto
 * the prompt model and refresh the matching row. Per-row validity results are gathered into one
 * list that enables or disables the apply button. The apply button then asks the delegate to
 * submit the answers. Static helpers show short-lived error toasts, and a small timer class
 * reports inactivity.
 */
package com.ralrerix.android.ui.view;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.Element;
import com.ralrerix.android.model.prompt.ElementsPrompt;
import com.ralrerix.android.model.prompt.Prompt;
import com.ralrerix.android.model.prompt.Prompt.SinglePromptValidationListener;
import com.ralrerix.android.model.prompt.Prompts;
import com.ralrerix.android.model.prompt.ValuePrompt;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.adapter.DynamicListChildAdapter;
import com.ralrerix.android.ui.controller.DynamicListChildDataController;
import com.ralrerix.android.ui.controller.ElementListController;
import com.ralrerix.android.ui.controller.ElementSearchController;
import com.ralrerix.android.ui.controller.ElementSearchController.Callback;
import com.ralrerix.android.ui.controller.ElementSearchController.CriteriaFactory;
import com.ralrerix.android.ui.controller.ElementSearchController.ElementSearchCriteria;
import com.ralrerix.android.ui.controller.PromptSummaryController;
import com.ralrerix.android.ui.controller.SerializableNameStringListController;
import com.ralrerix.android.ui.controller.ValueInputController.OnValueInputChangedListener;
import com.ralrerix.android.ui.fragment.DatePickerFragment;
import com.ralrerix.android.ui.fragment.DateTimePickerFragment;
import com.ralrerix.android.ui.fragment.ElementListFragment;
import com.ralrerix.android.ui.model.DynamicListDataItem;
import com.ralrerix.android.ui.model.DynamicListDataItem.DisplayStyle;
import com.ralrerix.android.ui.model.DynamicListDataIterator;
import com.ralrerix.android.ui.view.dynamiclist.DynamicListItemView;
import com.ralrerix.android.ui.view.dynamiclist.DynamicMultiSliderView;
import com.ralrerix.android.ui.view.dynamiclist.DynamicSwitchView;
import com.ralrerix.android.ui.view.dynamiclist.DynamicTextBoxView;
import com.ralrerix.android.ui.view.dynamiclist.DynamicValueGeoView;
import com.ralrerix.android.ui.view.dynamiclist.DynamicValueItemView;
import com.ralrerix.android.ui.view.dynamiclist.SimpleGeoView.BaseGeoCoderAsyncTask.EnumAddressType;
import com.ralrerix.android.ui.view.transaction.IResultHandleDelegate;
import com.ralrerix.android.utils.DateTimeFormatter;
import com.ralrerix.android.utils.LocaleFormatter;
import com.ralrerix.android.websdk.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts both as the summary view's row-click listener and as the validation listener that gates the
 * apply button.
 */
public class PromptSummaryHelper implements PromptSummaryView.OnChildClickListener, Prompts.ListPromptValidationListener {

	/**
	 * Delay in milliseconds before showErrorMessageOnTop cancels the toast it showed.
	 */
	public static final int ERROR_DISPLAY_DURATION = 3000;

	public static final int MAX_IDLE_DURATION = 3000;

	private Activity context;

	private PromptDelegate promptDelegate;

	private Prompts prompts;

	/**
	 * Holds the most recently created element list fragment; isElementListFragmentVisible() only
	 * reports on this one.
	 */
	private ElementListFragment elementListFragment = new ElementListFragment();

	/**
	 * Cache of element list fragments keyed by prompt, so reopening a prompt reuses its fragment
	 * and keeps its state; emptied by clearData().
	 */
	private HashMap<com.ralrerix.android.model.prompt.Prompt, Fragment> mElementListFragments = new HashMap<com.ralrerix.android.model.prompt.Prompt, Fragment>();

	/**
	 * Passed to every prompt's synchronizeAnswerToController during init.
	 */
	private int showType;

	private CustomPromptSummaryController summaryController;

	private ViewGroup summaryContainer;

	private View applyButton;

	/**
	 * One flag per visible row, indexed by visible position; the apply button is enabled only
	 * while every flag is true.
	 */
	private List<Boolean> promptValidationList;

	/**
	 * Most recent geolocation view handed out by the summary controller; row clicks on a geo value
	 * prompt are forwarded to it.
	 */
	private DynamicValueGeoView geoValueView = null;

	/**
	 * Only set on tablets, where each prompt fragment replaces the previous one; clearData()
	 * removes it.
	 */
	private Fragment currentFragment = null;

	private OnAnswerApplyListener answerApplyListener;

	private boolean isTablet = false;

	private boolean partialPrompt = false;

	/**
	 * Non-null only when exactly one row is visible; getPromptsCount() sets and clears it as a
	 * side effect.
	 */
	private DynamicListDataItem singlePrompt = null;

	/**
	 * Counts phone fragments pushed onto the back stack; the host must call
	 * onPromptFragmentPopFromBackStack() for each pop to keep it in step.
	 */
	private int fragmentCountAddToBackStack = 0;

	/**
	 * Does all setup at once: the container must already hold the apply button and the prompt_list
	 * ScrollView, because init() looks them up.
	 */
	public PromptSummaryHelper(Activity iActivity, Prompts prompts, ViewGroup layoutContainer, PromptDelegate delegate, int showType) {
		super();
		this.context = iActivity;
		this.prompts = prompts;
		this.summaryContainer = layoutContainer;
		this.promptDelegate = delegate;
		this.showType = showType;
		init();
	}

	/**
	 * Nothing is built when prompts is null, which leaves summaryController and
	 * promptValidationList null; later methods check for that.
	 */
	private void init() {
		if (prompts != null) {
			isTablet = MstrApplication.getInstance().isTablet();
			summaryController = new CustomPromptSummaryController(context, (DynamicListDataIterator) prompts);
			// This call also fills singlePrompt and the geo indices that the rest of init relies
			// on.
			int groupCount = summaryController.getPromptsCount();
			// Every row starts valid, so the apply button is enabled until a validator reports
			// otherwise.
			promptValidationList = new ArrayList<Boolean>(groupCount);
			for (int i = 0; i < groupCount; i++) {
				promptValidationList.add(true);
			}
			applyButton = summaryContainer.findViewById(R.id.button_prompt_apply);
			if (applyButton != null) {
				applyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The delegate's result decides whether the apply listener fires; rows are
						// refreshed whether or not the answers were accepted.
						boolean valid = true;
						if(null != promptDelegate){
							valid=promptDelegate.answerPrompts(partialPrompt);
						}
						if(summaryController != null){
							summaryController.updateAllChildViews();
						}
						if (answerApplyListener != null && valid) {
							answerApplyListener.onAnswerApply(v);
						}
					}
				});
			}

			summaryController.setOnPromptValidationListener(this);
			// Syncs every prompt, hidden ones included, because the loop walks the raw prompt list
			// rather than visible rows.
			for (int i = 0; i < (prompts == null ? 0 : prompts.getPrompts().size()); i++) {
				prompts.getPrompts().get(i).synchronizeAnswerToController(showType);
			}
			PromptSummaryView summaryView = summaryController.createView();
			summaryView.setOnChildClickListener(this);
			ScrollView listView = (ScrollView) summaryContainer.findViewById(R.id.prompt_list);
			// A ScrollView accepts only one direct child, so init must run once per container.
			listView.addView(summaryView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			// Started only after createView() so the background loads can refresh rows that
			// already exist.
			preLoadData();
			if(singlePrompt != null) {
				boolean isAttributePrompt = singlePrompt instanceof ElementsPrompt;
				boolean isValuePrompt = singlePrompt instanceof ValuePrompt;
				DisplayStyle style = singlePrompt.getStyle();
				// With a single visible prompt, its editor opens without a tap; geo and inline
				// clicks are posted so they run after the summary view has been attached.
				if((isValuePrompt && style == DisplayStyle.Geolocation) || (isAttributePrompt && style == DisplayStyle.ElementsInline)) {
					// open the picker view
					summaryContainer.post(new Runnable() {

						@Override
						public void run() {
							summaryController.performChildClick(0);
						}

					});
				} else if ((isValuePrompt && style == DisplayStyle.Calendar) || (isAttributePrompt && (style == DisplayStyle.AttributeElement || style == DisplayStyle.Barcode || style == DisplayStyle.Calendar))) {
					// open the prompt fragment
					summaryController.performChildClick(0);
				} else if (isValuePrompt && (style == DisplayStyle.TextBox || style == DisplayStyle.Barcode)) {
					// open the keyboard
					summaryContainer.post(new Runnable() {

						@Override
						public void run() {
							// Assumes the lone row's view is a DynamicTextBoxView, which holds for
							// TextBox and Barcode value prompts since saveValuePromptAnswer casts
							// the same way.
							DynamicTextBoxView lView = (DynamicTextBoxView) summaryController.getDynamicListItemView(0);
							lView.updateView(true, context);
						}

					});
				}
			}
		}
	}

	/**
	 * Called after a tap on apply, only when the delegate accepted the answers.
	 */
	public interface OnAnswerApplyListener {
		void onAnswerApply(View applyButton);
	}

	// prefetch element data for multi-slider and inline element prompts on a background thread
	private void preLoadData() {
		// Rows are collected on the calling thread, so the worker thread does not walk the
		// controller.
		final List<DynamicListDataItem> promptsToLoad = new ArrayList<DynamicListDataItem>();
		for (int position = 0; position < summaryController.getPromptsCount(); position++) {
			promptsToLoad.add((DynamicListDataItem) summaryController.getDataItem(position));
		}
		Thread loadDataThread = new Thread() {
			@Override
			public void run() {
				for (DynamicListDataItem prompt : promptsToLoad) {
					// Multi-slider rows load every element at once without expanding; inline rows
					// load one page and ask to expand when it arrives.
					if (prompt.getStyle() == DisplayStyle.MultiSlider) {
						// The cast assumes MultiSlider and ElementsInline styles only occur on
						// elements prompts.
						fetchElementsPrompt((ElementsPrompt) prompt, true, false);
					} else if (prompt.getStyle() == DisplayStyle.ElementsInline) {
						fetchElementsPrompt((ElementsPrompt) prompt, false, true);
					}
				}
			}

		};
		loadDataThread.start();
	}

	@Override
	public void onChildClick(View v, final int position) {

		// position is a visible-row index, which the custom controller maps to the underlying
		// prompt.
		DynamicListDataItem prompt = (DynamicListDataItem) summaryController.getDataItem(position);
		DisplayStyle style = prompt.getStyle();
		// Value prompts with geo or switch styles are handled by their own views; a switch click
		// toggles the row's DynamicSwitchView.
		if (prompt instanceof ValuePrompt) {
			if (style == DisplayStyle.Geolocation) {
				if (geoValueView != null) {
					geoValueView.handleClick();
				}
			} else if (style == DisplayStyle.Switch) {
				DynamicSwitchView lView = (DynamicSwitchView) summaryController.getDynamicListItemView(position);
				lView.handleClick();
			}
		}
		// Every non-elements prompt passes this test, but of those only Calendar value prompts
		// open a fragment below.
		if (style == DisplayStyle.AttributeElement || style == DisplayStyle.ElementsInline || style == DisplayStyle.Calendar
				|| !(prompt instanceof ElementsPrompt) || style == DisplayStyle.Barcode) {
			// An elements prompt with no loaded elements starts a search; when it succeeds for the
			// last clicked row, updatePromptList reopens the prompt with expandList true. For a
			// Barcode row this is the only path to its element list. The search is skipped in
			// single-prompt mode.
			if ((prompt instanceof ElementsPrompt) && ((ElementsPrompt)prompt).getElementListController().getTotalSize() == 0&&singlePrompt==null) {
				fetchElementsPrompt((ElementsPrompt) prompt, false, true);
			}
			// Binds validation results from the opened fragment to this row's slot in
			// promptValidationList.
			SinglePromptValidationListener listener = new SinglePromptValidationListener() {
				@Override
				public void onPromptValidated(Object prompt, boolean valid) {
					onListPromptValidated(position, valid);
				}
			};

			if (style == DisplayStyle.AttributeElement) {
				showElementListFragment((ElementsPrompt) prompt, listener);
			}

			if (style == DisplayStyle.Calendar) {
				if (prompt instanceof ValuePrompt) {
					showValueCalenderFragment((ValuePrompt<?>) prompt, listener);
				}
				if (prompt instanceof ElementsPrompt) {
					showElementCalendarFragment((ElementsPrompt) prompt, listener);
				}
			}
		}
	}

	@Override
	public void onListPromptValidated(int promptIndex, boolean valid) {
		if(promptValidationList == null || promptIndex < 0 || promptIndex >= promptValidationList.size()){
			return;
		}
		promptValidationList.set(promptIndex, valid);
		boolean allPromptsValid = true;
		for (int i = 0; i < promptValidationList.size(); i++) {
			if (!promptValidationList.get(i).booleanValue()) {
				allPromptsValid = false;
				break;
			}
		}
		if (applyButton != null) {
			applyButton.setEnabled(allPromptsValid);
			// The text colour follows the enabled state so a disabled button also looks inactive.
			int i = allPromptsValid ? R.color.accent_text_color : R.color.prompt_apply_disable_text_color;
			((TextView) applyButton).setTextColor(context.getResources().getColor(i));
		}
	}

	/**
	 * Refreshes the prompt's row and, when expandList is true, opens its element list or calendar
	 * editor. Inline rows are only refreshed, because their list lives inside the row.
	 */
	public void updatePromptList(Prompt prompt, boolean expandList) {
		int groupPosition = -1;
		if (summaryController != null) {
			// Returns -1 when the prompt is hidden or merged into another geo row.
			groupPosition = summaryController.getChildPosition(prompt);
			summaryController.updateChildView(groupPosition);
		}

		final int position = groupPosition;
		SinglePromptValidationListener listener = new SinglePromptValidationListener() {
			@Override
			public void onPromptValidated(Object prompt, boolean valid) {
				onListPromptValidated(position, valid);
			}
		};

		if (groupPosition >= 0) {
			if (expandList && ((DynamicListDataItem)prompt).getStyle() == DisplayStyle.ElementsInline) {
				return;
			}
			
			if (expandList && (((DynamicListDataItem)prompt).getStyle() == DisplayStyle.AttributeElement || ((DynamicListDataItem)prompt).getStyle() == DisplayStyle.Barcode)) {
				showElementListFragment((ElementsPrompt) prompt, listener);
			} else if (expandList && ((DynamicListDataItem)prompt).getStyle() == DisplayStyle.Calendar && prompt instanceof ElementsPrompt) {
				showElementCalendarFragment((ElementsPrompt) prompt, listener);
			}
			
		}
	}

	/**
	 * Picker fragments keyed by prompt; value prompts may map to a DateTimePickerFragment,
	 * elements prompts to a DatePickerFragment.
	 */
	private HashMap<Prompt, Fragment> calendarFragments = new HashMap<Prompt, Fragment>();

	/**
	 * Pushes an elements prompt's current date selections into its calendar, but only when that
	 * calendar is showing.
	 */
	public void updateElementsFragment(int groupPosition) {
		if (summaryController != null) {
			Prompt prompt = (Prompt)summaryController.getDataItem(groupPosition);
			// The instanceof test keeps the DatePickerFragment cast away from value-prompt
			// entries, which may hold a DateTimePickerFragment.
			if (calendarFragments.containsKey(prompt) && prompt instanceof ElementsPrompt) {
				DatePickerFragment fragment = (DatePickerFragment) calendarFragments.get(prompt);
				if (fragment.isVisible() && ((DynamicListDataItem) prompt).getChildDataController() instanceof SerializableNameStringListController) {
					SerializableNameStringListController controller = (SerializableNameStringListController)(((DynamicListDataItem) prompt).getChildDataController());
					List<Long> selectDates = convertDatesStringToMilliseconds(controller.getCurrentSelections(), getDateTimeFormatter(prompt, context));
					if (selectDates != null) {
						fragment.setSelectDatesInMillis(selectDates);

					}
				}
			}
		}
	}

	public void setPrompts(Prompts prompts) {
		this.prompts = prompts;
	}

	public boolean isElementListFragmentVisible() {
		if (elementListFragment != null) {
			return elementListFragment.isVisible();
		}
		return false;
	}

	public void setPartialPrompt(boolean partialPrompt) {
		this.partialPrompt = partialPrompt;
	}
	
	/**
	 * True when no phone fragments remain on the back stack; a negative count also counts as root.
	 */
	public boolean isAtRootLevel(){
		return fragmentCountAddToBackStack <=0;
	}
	
	/**
	 * A count below zero means pops and pushes went out of step, which is only logged.
	 */
	public void onPromptFragmentPopFromBackStack(){
		fragmentCountAddToBackStack--;
		if(fragmentCountAddToBackStack<0){
			Log.e("PromptSummaryHelper", String.format("onPromptFragmentPopFromBackStack, promptFragmentCount = %d", fragmentCountAddToBackStack));
		}
	}
	
	private void onPromptFragmentAddToBackStack(){
		fragmentCountAddToBackStack++;
	}

	/**
	 * Presents the raw prompt list as visible rows: unsupported prompts and non-value geolocation
	 * prompts are dropped, and a later geolocation value prompt is merged into the first one's
	 * row.
	 */
	private class CustomPromptSummaryController extends PromptSummaryController {

		private Integer firstGeoItemIndex = null;

		private Integer secondGeoItemIndex = null;

		public CustomPromptSummaryController(Activity iActivity, DynamicListDataIterator iDataIterator) {
			super(iActivity, iDataIterator);
		}

		/**
		 * Filter the prompt to be visible on view
		 */
		public boolean isVisible(DynamicListDataItem dynamicData) {

			DisplayStyle style = dynamicData.getStyle();
			if ((style != DisplayStyle.Unsupported && style != DisplayStyle.Geolocation)
					|| (style == DisplayStyle.Geolocation && dynamicData instanceof ValuePrompt)) {
				return true;
			}

			return false;
		}

		/**
		 * Get sequential position of child [0-childCount]
		 */
		public int getChildPosition(Object iChild) {
			// Counts visible rows before the target, using the same skip rule as getDataItem so
			// both agree on positions.
			int childIndex = 0;
			for (int i = 0; i < super.getPromptsCount(); i++) {
				DynamicListDataItem dynamicData = (DynamicListDataItem) super.getDataItem(i);
				if (isVisible(dynamicData) && !(secondGeoItemIndex != null && i == secondGeoItemIndex)) {
					if (dynamicData == iChild) {
						return childIndex;
					} else {
						childIndex++;
					}
				}
			}
			return -1;
		}

		/**
		 * Please use getPromptsCount() to ensure the position param is valid
		 */
		@Override
		public Object getDataItem(int position) {

			// Depends on secondGeoItemIndex from the last getPromptsCount() call; without that
			// call the merged geo prompt would appear as its own row.
			int childIndex = 0;
			for (int i = 0; i < super.getPromptsCount(); i++) {
				DynamicListDataItem dynamicData = (DynamicListDataItem) super.getDataItem(i);
				if (isVisible(dynamicData) && !(secondGeoItemIndex != null && i == secondGeoItemIndex)) {
					if (childIndex == position) {
						return dynamicData;
					}
					childIndex++;
				}
			}

			return null;
		}

		@Override
		public int getPromptsCount() {
			// Recomputes the geo indices on every call. Trace with raw items [geo value, text box,
			// geo value]: i=0 sets first=0 and counts it; i=1 counts; i=2 sets second=2 and skips
			// it; result 2. Any geolocation value prompt after the first overwrites
			// secondGeoItemIndex.
			int count = 0;
			firstGeoItemIndex = null;
			secondGeoItemIndex = null;
			for (int i = 0; i < super.getPromptsCount(); i++) {
				DynamicListDataItem dynamicData = (DynamicListDataItem) super.getDataItem(i);
				if (dynamicData instanceof ValuePrompt && dynamicData.getStyle() == DisplayStyle.Geolocation) {
					secondGeoItemIndex = firstGeoItemIndex != null ? i : null;
					firstGeoItemIndex = firstGeoItemIndex == null ? i : firstGeoItemIndex;

				}
				if (isVisible(dynamicData) && !(secondGeoItemIndex != null && i == secondGeoItemIndex)) {
					count++;
					// Keeps the last visible item, which is only kept when the count ends at
					// exactly one.
					singlePrompt = dynamicData;
				}
			}
			if (count != 1) {
				singlePrompt = null;
			}
			return count;
		}

		@Override
		public DynamicListItemView getDynamicListItemView(int position) {
			// Adds answer-saving listeners to views from the base controller; the multi-slider and
			// value listeners look the prompt up again when called.
			DynamicListItemView itemView = super.getDynamicListItemView(position);
			if (itemView instanceof DynamicMultiSliderView) {
				DynamicMultiSliderView multiSliderView = (DynamicMultiSliderView) itemView;
				final DynamicListDataItem dynamicData = (DynamicListDataItem) super.getDataItem(position);
				if (dynamicData instanceof ElementsPrompt) {
					multiSliderView.setOnSelectionChangeListener(new DynamicListChildDataController.OnSelectionChangeListener<Element>() {

						@Override
						public void onSelectionChanged(Element selection, int selectedIndex,
								boolean isSelectAction) {
							ElementsPrompt prompt = (ElementsPrompt) getDataItem(position);
							// Each slider change writes the selections to the prompt's answer
							// without a row refresh.
							saveElementsPromptAnswer(prompt, false);
						}

						@Override
						public void clearSelection() {
						}

					});
				}
			}
			if (itemView instanceof DynamicValueItemView) {
				if (itemView instanceof DynamicValueGeoView) {
					// Remembered so that row clicks and clearData can reach the geo view.
					geoValueView = (DynamicValueGeoView) itemView;
				}
				// merge geo prompts
				if (itemView instanceof DynamicValueGeoView && geoValueView != null && secondGeoItemIndex != null) {
					// The merged second geo prompt shares this view; each input change saves both
					// prompts' answers.
					geoValueView.setDataItem((DynamicListDataItem) super.getDataItem(secondGeoItemIndex));
					geoValueView.setOnValueInputChangedListener(new OnValueInputChangedListener<String>() {

						@Override
						public void onValueChanged(String value) {
							saveValuePromptAnswer((ValuePrompt<?>) getDataItem(position), false);
							saveValuePromptAnswer((ValuePrompt<?>) CustomPromptSummaryController.super.getDataItem(secondGeoItemIndex),
									false);
						}
					});
				} else {
					((DynamicValueItemView) itemView).setOnValueInputChangedListener(new OnValueInputChangedListener<String>() {
						@Override
						public void onValueChanged(String iValue) {
							saveValuePromptAnswer((ValuePrompt<?>) getDataItem(position), false);
						}
					});
				}
			}
			return itemView;
		}

		@Override
		public DynamicListChildAdapter getChildAdapter(int position) {
			DynamicListChildAdapter childAdapter = super.getChildAdapter(position);
			if (childAdapter == null) {
				childAdapter = null;
			} else {
				// The search factory and callback are only installed when missing, so repeated
				// adapter requests do not replace them.
				if (childAdapter.getChildDataController() instanceof ElementListController) {
					final int groupPosition = position;
					ElementListController controller = (ElementListController) childAdapter.getChildDataController();
					if (controller.getElementSearchCriteriaFactory() == null) {
						controller.setElementSearchCriteriaFactory(new CriteriaFactory() {
							@Override
							public ElementSearchCriteria newElementSearchCriteria() {
								return PromptSummaryHelper.this.newElementSearchCriteria((ElementsPrompt) getDataItem(groupPosition));
							}
						});
					}

					if (controller.getElementSearchCallback() == null) {
						controller.setElementSearchCallback(new Callback() {
							@Override
							public void onElementSearchSucceeded(ElementSearchController searchController) {
								// A finished search refreshes this row without opening any
								// fragment.
								updatePromptList((Prompt) getDataItem(groupPosition), false);
							}

							@Override
							public void onElementSearchFailed(
									String errorMsg) {
								promptDelegate.onPromptElementSearchFailed(errorMsg);
							}
						});
					}
				}
			}
			return childAdapter;
		}
	}

	public void setOnAnswerApplyListener(OnAnswerApplyListener iListener) {
		this.answerApplyListener = iListener;
	}

	/**
	 * Only resizes the tablet left panel; orientations other than landscape or portrait keep the
	 * current width.
	 */
	public void handleOrientationChange(int iNewOrientation, View iRootView) {
		if (iRootView != null && isTablet) {
			ViewGroup promptsLeftPanel = (ViewGroup) iRootView.findViewById(R.id.prompt_left_panel);
			if (promptsLeftPanel != null) {
				LayoutParams layoutParams = promptsLeftPanel.getLayoutParams();
				if (layoutParams == null) {
					layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				}
				if (iNewOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					layoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.prompt_panel_width_landscape_tablet);
				}
				if (iNewOrientation == Configuration.ORIENTATION_PORTRAIT) {
					layoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.prompt_panel_width_portrait_tablet);
				}
				promptsLeftPanel.setLayoutParams(layoutParams);
			}
		}
	}

	/**
	 * Only a DocumentViewerActivity with an action bar is changed; the title is set only when
	 * showing.
	 */
	public void updateActivityActionBar(Activity activity, boolean isShowing) {
		if (activity != null && activity.getActionBar() != null) {
			if (activity instanceof DocumentViewerActivity) {
				DocumentViewerActivity documentViewerActivity = (DocumentViewerActivity) activity;
				if (isShowing) {
					documentViewerActivity.setActionBarTitle(context.getString(R.string.PROMPTS));
					documentViewerActivity.setDisplayPromptUI(true);
				} else {
					documentViewerActivity.setDisplayPromptUI(false);
				}
			}
		}
	}

	/**
	 * Call when the prompt screen goes away: geo location updates are released and cached
	 * fragments dropped, so later shows build new ones.
	 */
	public void clearData() {
		if (geoValueView != null) {
			geoValueView.releaseLocationUpdateResources();
		}
		if (currentFragment != null && context != null) {
			// The fragment is removed only while the activity is not finishing.
			if (!context.isFinishing() && context.getFragmentManager() != null && context.getFragmentManager().beginTransaction() != null) {
				try {
					context.getFragmentManager().beginTransaction().remove(currentFragment).commit();
				} catch (Exception e) {
					// ignore failures while removing the fragment
				}
			}
		}
		if (calendarFragments != null) {
			calendarFragments.clear();
		}

		if (mElementListFragments != null) {
			mElementListFragments.clear();
		}
	}

	public interface PromptDelegate {
		/**
		 * Apply button call this
		 *
		 * @param iPartialPrompt
		 *            is partial prompt ?
		 * @return whether the answers are valid
		 */
		boolean answerPrompts(boolean iPartialPrompt);
		
		/**
		 * Send element search error response to caller.
		 *
		 * @param errmsg error message string.
		 */
		void onPromptElementSearchFailed(String errmsg);
	}

	/**
	 * Passes straight to the summary controller; does nothing when init() built nothing.
	 */
	public void validateModelAnswers() {
		if (summaryController != null) {
			summaryController.validateModelAnswers();
		}
	}

	/*
	 * static utils for showing prompt error messages.
	 */

	public static boolean showExceedMinCountMessageOnTopIfNeed(final Prompt prompt, final Activity iActivity, View view, Toast errorToast) {
		if (prompt == null || !(prompt instanceof ElementsPrompt)) {
			return false;
		}

		ElementsPrompt elementsPrompt = (ElementsPrompt) prompt;
		ElementListController controller = elementsPrompt.getElementListController();
		// Selections in the list controller come first; the saved answer is used only when there
		// is no controller.
		List<Element> seletions = controller != null ? controller.getCurrentSelections() : elementsPrompt.getAnswer();
		final Prompt.ElementsPromptValidateResult result = elementsPrompt.validateAnswer(seletions);
		if (!result.valid &&
				(result.invalidReason == Prompt.EnumElementsPromptInvalidReason.EnumNoAnswerInRequired ||
							result.invalidReason == Prompt.EnumElementsPromptInvalidReason.EnumAnswerTooFew)) {
			if (view != null) {
				view.post(new Runnable() {
					@Override
					public void run() {
						// A required prompt may report a minimum of 0, so the shown count is
						// raised to 1, e.g. 0 becomes "at least 1".
						int minCount = Math.max(1, result.minAnswerCount);
						String errorMessage = String.format(iActivity.getString(R.string.SELECT_SOME_AT_LEAST),
								minCount);
						showErrorMessageOnTop(iActivity, view, errorToast, errorMessage);
					}
				});
				return true;
			}
		}

		return false;
	}

	/**
	 * Negative counts show nothing.
	 */
	public static void showExceedMaxCountMessageOnTop(final Activity iActivity, View view, Toast errorToast, int maxCount) {
		if (iActivity != null && maxCount >= 0) {
			String errorMessage = String.format(iActivity.getString(R.string.CAN_ADD_SOME_AT_MOST),
					maxCount);
			showErrorMessageOnTop(iActivity, view, errorToast, errorMessage);
		}
	}

	public static void showSelectMoreMessageOnTop(final Activity iActivity, View view, Toast errorToast, int moreNum) {
		if (iActivity != null && moreNum >= 0) {
			String errorMessage = String.format(iActivity.getString(R.string.SELECT_SOME_MORE),
					moreNum);
			showErrorMessageOnTop(iActivity, view, errorToast, errorMessage);
		}
	}

	public static void showExceedMinCountMessageOnTop(final Activity iActivity, View view, Toast errorToast, int minCount) {
		if (iActivity != null && minCount >= 0) {
			String errorMessage = String.format(iActivity.getString(R.string.SELECT_SOME_AT_LEAST),
					minCount);
			showErrorMessageOnTop(iActivity, view, errorToast, errorMessage);
		}
	}

	/**
	 * The new toast is assigned only to the local parameter, so the caller's reference stays
	 * unchanged; the posted runnable cancels this toast after ERROR_DISPLAY_DURATION.
	 */
	public static void showErrorMessageOnTop(final Activity iActivity, View view, Toast errorToast, String errorMessage) {
		if (view != null && errorMessage != null && errorMessage.length() > 0) {
			if (errorToast != null) {
				errorToast.cancel();
			}
			errorToast = Toast.makeText(iActivity, errorMessage, Toast.LENGTH_LONG);
			// Pins the toast just below the title area.
			errorToast.setGravity(Gravity.TOP, 0, Utils.getTitleBottomOnScreen(iActivity));

			final Toast errorToastFinal = errorToast;
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					errorToastFinal.cancel();// dismiss after the display duration
				}
			}, PromptSummaryHelper.ERROR_DISPLAY_DURATION);

			errorToast.show();
		}
	}

	/**
	 * The criteria name the prompt's origin attribute and data sources; projectID stays null when
	 * the prompt has no project.
	 */
	private ElementSearchController.ElementSearchCriteria newElementSearchCriteria(ElementsPrompt prompt) {
		ElementSearchController.ElementSearchCriteria criteria = new ElementSearchController.ElementSearchCriteria();
		criteria.attributeID = prompt.getOrigin().getObjectID();
		criteria.dataSourcesXML = prompt.getDataSourceXML();
		criteria.projectID = (prompt.getProject() != null) ? prompt.getProject().getID() : null;
		return criteria;
	}

	/**
	 * isAllData picks getAllData over a paged getData; expandList is passed to updatePromptList
	 * when the search succeeds.
	 */
	private void fetchElementsPrompt(final ElementsPrompt prompt, boolean isAllData, final boolean expandList) {
		ElementSearchController searchController = new ElementSearchController(25, 20);
		searchController.setCriteria(newElementSearchCriteria(prompt));
		ElementSearchController.Callback callback = new ElementSearchController.Callback() {
			@Override
			public void onElementSearchSucceeded(ElementSearchController searchController) {
				// The finished search controller is stored on the prompt's list controller so its
				// rows can show the fetched elements.
				prompt.getElementListController().setCurrentSearchController(searchController);
				boolean isElementsInline = ((DynamicListDataItem)prompt).getStyle() == DisplayStyle.ElementsInline;
				DynamicListDataItem lPrompt = summaryController.getLastClickedDataItem();
				// Non-inline prompts are refreshed only if they are still the last clicked row, so
				// background loads for other rows do not open editors.
				if (isElementsInline || lPrompt == prompt) {
					updatePromptList(prompt, expandList);
				}
			}

			@Override
			public void onElementSearchFailed(
					String errorMsg) {
				promptDelegate.onPromptElementSearchFailed(errorMsg);
			}
		};

		if (isAllData) {
			searchController.getAllData(MstrApplication.getInstance(), callback);
		} else {
			searchController.getData(MstrApplication.getInstance(), callback);
		}
	}

	/**
	 * The answer is written only when the child controller is an ElementListController;
	 * validateAnswer's result is not used here.
	 */
	private void saveElementsPromptAnswer(ElementsPrompt prompt, boolean updateList) {
		DynamicListChildDataController<?> childDataController = ((DynamicListDataItem) prompt).getChildDataController();
		List<?> currentSelections = childDataController.getCurrentSelections();

		prompt.validateAnswer(currentSelections);
		if (childDataController instanceof ElementListController) {
			prompt.setAnswer(((ElementListController) childDataController).getCurrentSelections());
		}
		if (updateList) {
			updatePromptList(prompt, false);
		}
	}

	/**
	 * True only when a fragment is cached for this prompt and is visible.
	 */
	private boolean isElementListFragmentVisible(ElementsPrompt prompt) {
		return (mElementListFragments != null && mElementListFragments.containsKey(prompt) && mElementListFragments
				.get(prompt).isVisible());
	}

	/**
	 * Copies the input controller's value into the prompt, warns when a required prompt ends up
	 * without an answer, then refreshes its row.
	 */
	private void saveValuePromptAnswer(ValuePrompt iValuePrompt, boolean iUpdateList) {
		// The required check looks at the answer just stored from the input.
		String lValue = iValuePrompt.getValueInputController().getValue();
		iValuePrompt.setAnswer(lValue);

		if (iValuePrompt.getAnswer() == null && iValuePrompt.isRequired()) {
			Toast.makeText(context, R.string.ANSWER_REQUIRED, Toast.LENGTH_SHORT).show();
		}

		if (summaryController != null) {
			int groupPosition = summaryController.getChildPosition(iValuePrompt);

			// Text box and barcode rows refresh through their own view with false, the opposite of
			// init's keyboard call; other styles refresh the whole row.
			if (((DynamicListDataItem)iValuePrompt).getStyle() == DisplayStyle.TextBox || ((DynamicListDataItem)iValuePrompt).getStyle() == DisplayStyle.Barcode) {
				DynamicTextBoxView lView = (DynamicTextBoxView) summaryController.getDynamicListItemView(groupPosition);
				lView.updateView(false, context);
			} else {
				summaryController.updateChildView(groupPosition);
			}

		}
	}

	/**
	 * A cached fragment is shown again only when hidden; a new one is configured once and cached
	 * before being added.
	 */
	private void showElementListFragment(final ElementsPrompt prompt, SinglePromptValidationListener iListener) {
		if (mElementListFragments.containsKey(prompt)) {
			Fragment listFragment = mElementListFragments.get(prompt);
			if (!listFragment.isVisible()) {
				addPromptFragment(listFragment);
			}
		} else {
			elementListFragment = new ElementListFragment();
			elementListFragment.setPrompt(prompt);
			elementListFragment.setPromptValidationListener(iListener);

			ElementListController elementListController = prompt.getElementListController();
			// Barcode support takes precedence; the geo setup only runs when barcode is off and
			// GeographicMapping has a value.
			if (elementListController.isBarcodeEnabled()) {
				elementListFragment.setBarcodeSearchCriteriaFactory(new ElementSearchController.CriteriaFactory() {
					@Override
					public ElementSearchCriteria newElementSearchCriteria() {
						ElementSearchCriteria criteria = new ElementSearchCriteria();
						criteria.attributeID = prompt.getOrigin().getObjectID();
						criteria.dataSourcesXML = prompt.getDataSourceXML();
						// Barcode lookups add the LookupForm property as the search form.
						criteria.searchFormID = prompt.getPromptPropertyValue("LookupForm");
						criteria.projectID = (prompt.getProject() != null) ? prompt.getProject().getID() : null;
						return criteria;
					}
				});
				elementListFragment.setIResultHandleDelegate(new IResultHandleDelegate() {

					@Override
					public void handleResult(Intent intent) {
						Bundle bundle = intent.getExtras();
						// The scan result is read from the "res" extra; an empty or missing code
						// changes nothing.
						String code = bundle.getString("res");
						if(null!=code&&!code.isEmpty()){
							elementListFragment.addBarcodeAnswer(prompt.getElementListController(), code,promptDelegate);
							elementListFragment.handleBarcodeResult();
							// Saved with a list refresh so the summary row shows the scanned
							// element.
							saveElementsPromptAnswer(prompt, true);
						}
					}

				});
				
			} else if(elementListController.isGeoEnabled() && !isEmpty(prompt.getPromptPropertyValue("GeographicMapping"))){
				elementListFragment.setAddressType(resolveAddressType(prompt));
				elementListController.setGeoSearchCriteriaFactory(new ElementSearchController.CriteriaFactory() {
					@Override
					public ElementSearchCriteria newElementSearchCriteria() {
						ElementSearchCriteria criteria = new ElementSearchCriteria();
						criteria.attributeID = prompt.getOrigin().getObjectID();
						criteria.dataSourcesXML = prompt.getDataSourceXML();
						// For geo lookups the LookupForm property is used as the target attribute.
						criteria.targetAttributeID = prompt.getPromptPropertyValue("LookupForm");
						criteria.projectID = (prompt.getProject() != null) ? prompt.getProject().getID() : null;
						return criteria;
					}
				});
			}
			
			elementListFragment.setActionBarTitle(prompt.getPromptTitle());
			elementListFragment.setElementListController(prompt.getElementListController());
			elementListFragment.setElementSearchCriteriaFactory(new ElementSearchController.CriteriaFactory() {
				@Override
				public ElementSearchCriteria newElementSearchCriteria() {
					return PromptSummaryHelper.this.newElementSearchCriteria(prompt);
				}
			});
			elementListFragment.setOnElementSelectionListener(new DynamicListChildDataController.OnSelectionChangeListener<Element>() {
				@Override
				public void onSelectionChanged(Element selection, int selectedIndex, boolean isSelectAction) {
					changeElementSelectionElementListFragment(prompt, selection, selectedIndex, isSelectAction);
				}

				@Override
				public void clearSelection(){
					clearElementSelection(prompt);
				}
			});
			
			// Cached before it is added so a second tap finds it and does not build another.
			mElementListFragments.put(prompt, elementListFragment);
			
			addPromptFragment(elementListFragment);
		}
	}

	/**
	 * Opens the date picker for a date-style elements prompt; date range and current selections
	 * are reapplied each time it opens.
	 */
	private void showElementCalendarFragment(final ElementsPrompt prompt, final SinglePromptValidationListener listener) {
		if (prompt != null) {
			DatePickerFragment datePicker = null;
			final DateTimeFormatter formatter = getDateTimeFormatter(prompt, context);

			if (calendarFragments.containsKey(prompt)) {
				datePicker = (DatePickerFragment) calendarFragments.get(prompt);
				// A picker already on screen is left as is.
				if (datePicker.isVisible()) {
					return;
				}
			} else {
				datePicker = new DatePickerFragment();
				datePicker.setPrompt(prompt);
				datePicker.setPromptValidationListener(listener);
				calendarFragments.put(prompt, datePicker);
				datePicker.setOnDateSelectCallback(new DatePickerFragment.OnDateSelectCallBack() {

					@Override
					public void onDateSelect(SortedSet<String> dateSet, DateFormat sourceFormat) {
						// Selected date strings replace the controller's selections only when it
						// is a SerializableNameStringListController.
						if(((DynamicListDataItem) prompt).getChildDataController() instanceof SerializableNameStringListController ){
							SerializableNameStringListController controller = (SerializableNameStringListController) ((DynamicListDataItem) prompt).getChildDataController();
							controller.updateCurrentSelections(dateSet);
							updatePromptList(prompt, false);							
						}
					}

				});
				// Multi-select turns on only when the prompt allows more than one answer, read
				// after setPrompt has been called.
				if (datePicker.getMaxAnswerCount() > 1) {
					datePicker.enableMultipleSelectMode(true);
				}
			}

			datePicker.setOutputPattern(formatter.getDateOutputPattern());
			// LocalizedMinDate and LocalizedMaxDate are parsed as dates, not date-times, using the
			// prompt's locale.
			long minDate = formatter.parse(prompt.getPromptPropertyValue("LocalizedMinDate"),
					DateTimeFormatter.EnumDateTimeParserInputType.INPUT_DATE);
			long maxDate = formatter.parse(prompt.getPromptPropertyValue("LocalizedMaxDate"),
					DateTimeFormatter.EnumDateTimeParserInputType.INPUT_DATE);

			datePicker.setDateRange(minDate, maxDate);

			if (((DynamicListDataItem) prompt).getChildDataController() instanceof SerializableNameStringListController) {
				SerializableNameStringListController controller = (SerializableNameStringListController) ((DynamicListDataItem) prompt).getChildDataController();
				List<Long> selectDates = convertDatesStringToMilliseconds(
						controller.getCurrentSelections(), formatter);
				if (selectDates != null) {
					datePicker.setSelectDatesInMillis(selectDates);
				}
			}

			addPromptFragment(datePicker);
		}
	}

	private void showValueCalenderFragment(ValuePrompt<?> prompt, SinglePromptValidationListener listener) {
		if (prompt != null) {
			// A missing ShowTime or a value of 0 opens a date-only picker, any other number a
			// date-time picker; a non-numeric value makes Integer.parseInt throw
			// NumberFormatException.
			String showTime = prompt.getPromptPropertyValue("ShowTime");
			if (showTime == null || Integer.parseInt(showTime) == 0) {
				showValueCalendarDatePicker(prompt);
			} else {
				showValueCalendarDateTimePicker(prompt, listener);
			}
		}
	}

	/**
	 * Single-date picker for a value prompt; it gets no validation listener.
	 */
	private void showValueCalendarDatePicker(final ValuePrompt<?> prompt) {
		DatePickerFragment datePicker = null;
		if (calendarFragments.containsKey(prompt)) {
			datePicker = (DatePickerFragment) calendarFragments.get(prompt);
			if (datePicker.isVisible()) {
				return;
			}
		} else {
			datePicker = new DatePickerFragment();
			datePicker.setPrompt(prompt);
			datePicker.enableMultipleSelectMode(false);
			datePicker.setOnDateSelectCallback(new DatePickerFragment.OnDateSelectCallBack() {

				@Override
				public void onDateSelect(SortedSet<String> dateSet, DateFormat sourceFormat) {
					if (dateSet != null && dateSet.size() > 0) {
						// Only the first date of the sorted set is kept; an empty or null set
						// clears the value.
						String date = dateSet.iterator().next();
						prompt.getValueInputController().setValue(date);
					} else {
						prompt.getValueInputController().setValue(null);
					}
					saveValuePromptAnswer(prompt, true);
				}

			});
			calendarFragments.put(prompt, datePicker);
		}

		DateTimeFormatter formatter = getDateTimeFormatter(prompt,context);
		// Min and max values are parsed as date-times even though the picker only chooses dates.
		long minTime = formatter.parse((String) prompt.getMinValue(), DateTimeFormatter.EnumDateTimeParserInputType.INPUT_DATE_TIME);
		long maxTime = formatter.parse((String) prompt.getMaxValue(), DateTimeFormatter.EnumDateTimeParserInputType.INPUT_DATE_TIME);
		datePicker.setOutputPattern(formatter.getDateOutputPattern());
		datePicker.setDateRange(minTime, maxTime);
		if (!isEmpty(prompt.getValueInputController().getValue())) {
			// Preselects the stored value, wrapped in a one-element list.
			List<Long> selectTimeInMillis = convertDateStringToMilliSecond(prompt.getValueInputController().getValue(), formatter);
			if (selectTimeInMillis != null) {
				datePicker.setSelectDatesInMillis(selectTimeInMillis);
			}
		}

		addPromptFragment(datePicker);
	}

	private void showValueCalendarDateTimePicker(final ValuePrompt<?> prompt, SinglePromptValidationListener listener) {
		DateTimePickerFragment dateTimePicker = null;
		if (calendarFragments.containsKey(prompt)) {
			dateTimePicker = (DateTimePickerFragment) calendarFragments.get(prompt);
			// The listener is replaced even on reuse so results go to the row that was just
			// clicked.
			dateTimePicker.setPromptValidationListener(listener);
			if (dateTimePicker.isVisible()) {
				return;
			}
		} else {
			dateTimePicker = new DateTimePickerFragment();
			dateTimePicker.setPromptValidationListener(listener);
			dateTimePicker.setOnDateTimeSelectCallBack(new DateTimePickerFragment.OnDateTimeSelectCallBack() {
				@Override
				public void onDateTimeSelect(String dateTime, DateFormat sourceFormat) {
					prompt.getValueInputController().setValue(dateTime);
					saveValuePromptAnswer(prompt, true);
				}
			});
			calendarFragments.put(prompt, dateTimePicker);
		}

		DateTimeFormatter formatter = getDateTimeFormatter(prompt,context);
		dateTimePicker.setOutputPattern(formatter.getDateOutputPattern(), formatter.getTimeOutputPattern(), formatter.getDateTimeOutputPattern());
		long minTime = formatter.parse((String) prompt.getMinValue(), DateTimeFormatter.EnumDateTimeParserInputType.INPUT_DATE_TIME);
		long maxTime = formatter.parse((String) prompt.getMaxValue(), DateTimeFormatter.EnumDateTimeParserInputType.INPUT_DATE_TIME);
		// The range is given both as raw strings and as parsed milliseconds.
		dateTimePicker.setTimeRangeString((String) prompt.getMinValue(), (String) prompt.getMaxValue());
		dateTimePicker.setTimeRange(minTime, maxTime);
		if (!isEmpty(prompt.getValueInputController().getValue())) {
			Long timeInMillis = formatter.parse(prompt.getValueInputController().getValue(), DateTimeFormatter.EnumDateTimeParserInputType.INPUT_DATE_TIME);
			dateTimePicker.setSelectTime(timeInMillis);
		}

		addPromptFragment(dateTimePicker);
	}

	/**
	 * Returns null for null input, an empty list when the value cannot be parsed, otherwise one
	 * element.
	 */
	private List<Long> convertDateStringToMilliSecond(String date, DateTimeFormatter formatHelper) {
		List<Long> datesMilliseconds = null;
		if (date != null && formatHelper != null) {
			datesMilliseconds = new ArrayList<Long>();
			long millisecond = formatHelper.parse(date, DateTimeFormatter.EnumDateTimeParserInputType.INPUT_DATE_TIME);
			if (millisecond != DateTimeFormatter.INVALID_MILLISECOND) {
				datesMilliseconds.add(millisecond);
			}
		}
		return datesMilliseconds;
	}

	/**
	 * Unparseable entries are dropped, e.g. one valid date plus one bad string gives a list of
	 * one.
	 */
	private List<Long> convertDatesStringToMilliseconds(List<String> dates, DateTimeFormatter formatHelper) {
		List<Long> datesMilliseconds = null;
		if (dates != null && formatHelper != null) {
			datesMilliseconds = new ArrayList<Long>();
			for (String date : dates) {
				long millisecond = formatHelper.parse(date, DateTimeFormatter.EnumDateTimeParserInputType.INPUT_DATE);
				if (millisecond != DateTimeFormatter.INVALID_MILLISECOND) {
					datesMilliseconds.add(millisecond);
				}
			}
		}
		return datesMilliseconds;
	}

	private boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	/**
	 * Tablets replace the pane and remember the fragment; phones with a single prompt replace the
	 * dedicated container; other phones stack fragments on the back stack and count each push.
	 */
	private void addPromptFragment(Fragment fragment) {
		if (fragment != null) {
			FragmentTransaction transaction = context.getFragmentManager().beginTransaction();
			if (isTablet) {
				transaction.replace(R.id.prompt_container_tablet, fragment).commit();
				currentFragment = fragment;
			}
			else {
				if (singlePrompt != null) {
					transaction.replace(R.id.single_prompt_fragment_container, fragment).commit();
				} else {
					transaction.add(R.id.content_container, fragment).addToBackStack(null).commit();
					onPromptFragmentAddToBackStack();
				}
			}
		}
	}

	private void changeElementSelectionElementListFragment(ElementsPrompt prompt, Element selection, int selectedIndex, boolean isSelectAction) {
		if (prompt != null && prompt.getElementListController() != null) {
			if (selection == null) {
				return;
			}
			// Changes the controller's selection list in place; true for isSelectAction removes
			// the element and false adds it, then the list becomes the answer.
			List<Element> currentSelections = prompt.getElementListController().getCurrentSelections();
			if (isSelectAction) {
				currentSelections.remove(selection);
			} else {
				currentSelections.add(selection);
			}
			prompt.setAnswer(currentSelections);
			updatePromptList(prompt, false);
		}
	}

	/**
	 * A new empty list becomes both the answer and the controller's selections, then the row is
	 * refreshed.
	 */
	private void clearElementSelection(ElementsPrompt prompt) {
		if (prompt != null) {
			List<Element> currentSelections = new ArrayList<Element>();
			prompt.setAnswer(currentSelections);
			
			ElementListController controller = prompt.getElementListController();
			if(null != controller){
				controller.updateCurrentSelections(currentSelections);
			}

			updatePromptList(prompt, false);
		}
	}

	/**
	 * Maps GeographicMapping codes 0 to 3 to country, state, city and zip code; other codes give
	 * null, and non-numeric text makes Integer.valueOf throw NumberFormatException.
	 */
	private EnumAddressType resolveAddressType(
			ElementsPrompt prompt) {
		EnumAddressType type = null;
		
		if(!isEmpty(prompt.getPromptPropertyValue("GeographicMapping"))){
			int mapCode = Integer.valueOf(prompt.getPromptPropertyValue("GeographicMapping"));
			switch(mapCode){
				case 0:
					type = EnumAddressType.ADDRESS_COUNTRY;
					break;
				case 1:
					type = EnumAddressType.ADDRESS_STATE;
					break;
				case 2:
					type = EnumAddressType.ADDRESS_CITY;
					break;
				case 3:
					type = EnumAddressType.ADDRESS_ZIPCODE;
					break;
			}
		}
		
		return type;
	}
	
	/**
	 * Loads the prompt's locale into the LocaleFormatter instance on every call, so the returned
	 * formatter reflects the last prompt it was called for.
	 */
	private DateTimeFormatter getDateTimeFormatter(Prompt prompt, Context context){
		LocaleFormatter formatter = LocaleFormatter.getInstance();
		formatter.loadLocaleInfo(prompt.getLocale(), context);
		return formatter.getDateTimeFormatter();
	}

	/**
	 * One-shot timer that calls the callback once maxIdleTime milliseconds pass without a restart.
	 */
	public static class IdleTimer {

		/**
		 * The constructor always overwrites this default.
		 */
		private int maxIdleTime = 2000;
		private IIdleCallback idleCallback;
		private Timer timer;
		private Boolean isTimerRunning = false;

		public IdleTimer(int iMaxInactivityTimewait,
				IIdleCallback iCallback) {
			this.maxIdleTime = iMaxInactivityTimewait;
			this.idleCallback = iCallback;
		}

		public void startIdleTimer() {
			// Each start makes a new Timer, so callers should stop or restart instead of starting
			// twice.
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					// The callback runs on the Timer's thread, which is given a Looper so that
					// Android code needing one can run there; Looper.loop() keeps that thread
					// serving messages afterwards.
					Looper.prepare();
					idleCallback.inactivityDetected();
					Looper.loop();
				}
			}, maxIdleTime);
			isTimerRunning = true;
		}

		/**
		 * Cancels the pending check and schedules a fresh full wait.
		 */
		public void restartIdleTimer() {
			stopIdleTimer();
			startIdleTimer();
		}

		public void stopIdleTimer() {
			if (timer != null) {
				timer.cancel();
			}
			// Cleared whether or not a timer existed.
			isTimerRunning = false;
		}

		public boolean checkIsTimerRunning() {
			return isTimerRunning;
		}
	}

	/**
	 * Called on the IdleTimer's background thread, not the UI thread.
	 */
	public interface IIdleCallback {
		void inactivityDetected();
	}
}
