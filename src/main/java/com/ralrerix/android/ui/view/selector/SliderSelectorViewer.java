/*
 * Shows a selector's option list as a horizontal or vertical seek bar, with one thumb for single
 * choice or two for a range, and reports the chosen option indexes to the delegate. Thumb
 * positions are normalized values from 0 to 1, and getCurrentIndex maps them onto option indexes.
 * While a thumb is dragged, a tooltip popup shows the option under it. When the drag ends, the
 * popup is dismissed and the new index, or the range of indexes joined by a separator, is sent on
 * only if it differs from the stored previous position. newContentView and handleEvent both resync
 * the thumbs from the current selection and then store the previous positions.
 */
package com.ralrerix.android.ui.view.selector;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralrerix.android.model.rw.RWPanelStackDef;
import com.ralrerix.android.ui.controller.SelectorViewerController;
import com.ralrerix.android.ui.view.RangeSeekBar;
import com.ralrerix.android.ui.view.VerticalRangeSeekBar;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SliderSelectorViewer extends SelectorViewer {

	RangeSeekBar<Double> slider;
	PopupWindow toolTipWindow;
	PopupWindow rangeWindow;
	TextView textView;
	LinearLayout parentLayout;

	/**
	 * Option index last reported in single-choice mode, compared against in process so an
	 * unchanged pick is not sent again.
	 */
	private int prevSelectedPos;
	/**
	 * Left and right option indexes last reported in range mode, read by rangeChange.
	 */
	private int preLeftPos, preRightPos;
	boolean multiple;
	boolean hor;
	/**
	 * True while range mode has no selection, so the next finished drag is reported even if it
	 * lands on the stored positions.
	 */
	boolean isUnset = false;

	public SliderSelectorViewer(Context context,
			SelectorViewerController controller) {
		super(context, controller);
	}

	/**
	 * To check whether the elements of a given array are consecutive number.
	 * 			
	 * @param arr the array to be checked
	 * @return true if the element is consecutive
	 */
	boolean consecutive(int[] arr) {

		// A null array counts as consecutive, and so does an empty or one-element array, because
		// the loop never runs.
		if (arr == null)
			return true;

		int length = arr.length;
		// Each element must be exactly one more than the one before it: {3,4,5} passes, while
		// {3,5} fails at the first pair.
		for (int i = 0; i < length - 1; i++) {
			if (arr[i] != arr[i + 1] - 1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Change the left and right pointer to match the current selection.
	 */
	void updateSelections(View contentView) {
		RangeSeekBar<Double> slider = (RangeSeekBar<Double>) contentView;
		if (multiple) {
			int[] currentSelections = getSelections();
			slider.setOrientation(selectorDef.isHorizontalOriented());
			
			// No selection is shown as the full range without the all flag, and is marked unset so
			// process reports the first drag.
			if (currentSelections == null || currentSelections.length == 0) {
				slider.setNormalizedMinValue(0d);
				slider.setNormalizedMaxValue(1d);
				slider.setAllFlag(false);
				isUnset = true;
				
			} else {
				int min = currentSelections[0];
				int max = currentSelections[0];

				// Both bounds start at the first element, so one scan with else-if is enough to
				// find the smallest and largest index.
				for (int i = 0; i < currentSelections.length; i++) {
					if (currentSelections[i] < min) {
						min = currentSelections[i];
					} else if (currentSelections[i] > max) {
						max = currentSelections[i];
					}
				}

				String[] allOptions = getOptions();
				// Each option owns a band of width 1/length. The max thumb sits 0.01 short of the
				// end of its band so getCurrentIndex maps it back to max and not to max+1. With 4
				// options and selections {1,2}: min = 1/4 = 0.25, max = (3 - 0.01)/4 = 0.7475, and
				// 4 × 0.7475 = 2.99 truncates to 2.
				slider.setNormalizedMinValue(min * 1.0 / allOptions.length);
				slider.setNormalizedMaxValue(Math.min(((max + 1) * 1.0 - 0.01)
						/ allOptions.length, 1.0));

				// The all flag is set only when the selection covers index 0 through the last
				// option.
				if (min == 0 && max == allOptions.length - 1) {
					slider.setAllFlag(true);
				}
			}

		} else {
			int singleChoose = getSingleSelectionIndex();
			/* this is for change the index when the value is unset */
			if (singleChoose == getOptions().length) {
				singleChoose = 0;
				slider.setSingelSelectorUnset(true);
			}

			if (getOptions() != null && getOptions().length > 0) {
				slider.setNormalizedMinValue(singleChoose * 1.0
						/ getOptions().length);
			}

		}
		// The bar accepts touches only when there is at least one option.
		slider.setEnabled(getOptions() != null && getOptions().length > 0);
	}

	/**
	 * Create a new RangeSeekBar as the selector view.
	 */
	@Override
	protected View newContentView() {

		multiple = selectorDef.isMultipleSelectable();
		hor = selectorDef.isHorizontalOriented();
		// Orientation decides the concrete bar class, and adjustFormatAfterRotate later checks
		// that class.
		if (hor) {
			slider = new RangeSeekBar<Double>(Double.valueOf(0),
					Double.valueOf(getMax() * 1.0), context);
		} else {
			slider = new VerticalRangeSeekBar<Double>(Double.valueOf(0),
					Double.valueOf(getMax() * 1.0), context);
		}
		if (!multiple) {
			slider.setIsTwoThumbSlider(false);
		}

		// Every value change from the bar is routed to process, both during a drag and when it
		// finishes.
		slider.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Double>() {
			@Override
			public void onRangeSeekBarValuesChanged(
					RangeSeekBar<?> bar, Double minValue, Double maxValue, int whichThumb, boolean manipluation) {
				process(bar, minValue, maxValue, whichThumb, manipluation);
			}
		});

		slider.setSelectorTag("SliderSelector");
		
		updateSelections(slider);
		
		// Stores the starting indexes after the thumbs are placed, so a drag that ends where it
		// began sends nothing.
		if (!multiple) {
			prevSelectedPos = getCurrentIndex(slider.getNormalizedMinValue());
		} else {
			preLeftPos = getCurrentIndex(slider.getNormalizedMinValue());

			preRightPos = getCurrentIndex(slider.getNormalizedMaxValue());
		}
		return slider;
	}

	/**
	 * PopWindow for the RangeSeekBar to show.
	 * 
	 * @param slider
	 *            The object of the bar.
	 * @param progress
	 *            The current progress of the slider.
	 * @param fromUser
	 *            whether it comes from user or just normal setting progress
	 */
	@SuppressLint("NewApi")
	private void updateInfoWindow(View slider, int progress, double min, double max, int whichThumb, boolean fromUser) {
		// The tooltip popup and its views are created lazily on the first update and reused after
		// that.
		if (toolTipWindow == null) {
			newPop();
		}
		int thumbHeight = (int)(((RangeSeekBar<?>) slider).getHalfThumbHeight() * 2);
		
		if (multiple) { // multiple choose handle
			String temp;
			// 0: whole range, 1: left thumb, 2: right thumb
			switch (whichThumb) {
			case 0:
				int leftSelectedIndex = getCurrentIndex(min);
				String leftString = getOptions()[leftSelectedIndex];

				int rightSelectedIndex = getCurrentIndex(max);
				String rightString = getOptions()[rightSelectedIndex];

				temp = leftSelectedIndex == rightSelectedIndex ? leftString
						: (leftString + " - " + rightString);
				
				textView.setText(temp + "");

				break;
			case 1:
				leftSelectedIndex = getCurrentIndex(min);
				leftString = getOptions()[leftSelectedIndex];
				textView.setText(leftString);

				break;
			case 2:
				rightSelectedIndex = getCurrentIndex(max);
				rightString = getOptions()[rightSelectedIndex];
				textView.setText(rightString);

				break;
			}
			thumbHeight = (int)(((RangeSeekBar<?>) slider).getHalfThumbHeight() * 2);
		} else { // single choose handle
			int selectedIndex = getCurrentIndex(min);
			String selectedOption = getOptions()[selectedIndex];
			textView.setText(selectedOption);
		}

		textView.setTextColor(Color.BLACK);
		textView.setFocusable(false);

		// Both views are measured with unspecified specs so the popup can be sized to fit the text
		// before it is placed.
		textView.measure(0, 0);
		parentLayout.measure(0, 0);
		
		int parentHeight = parentLayout.getMeasuredHeight();
		int parentWidth = parentLayout.getMeasuredWidth();
		
		toolTipWindow.setHeight(parentHeight);
		toolTipWindow.setWidth(parentWidth);
		
		int[] location = new int[2];
		slider.getLocationInWindow(location);
		
		int x, y;
		// A horizontal bar gets the tooltip centred above it, raised by a dimension resource. A
		// vertical bar gets it to the right, past half the thumb height plus the same dimension,
		// and centred vertically.
		if (selectorDef.isHorizontalOriented()) { // whether it is horizontal or vertical
			x = (int) (location[0] + (slider.getWidth() * 0.5 - toolTipWindow
					.getWidth() * 0.5)); 
			
			y = (int) (location[1] - toolTipWindow.getHeight() - context.getResources()
					.getDimension(R.dimen.slider_selector_tooltip_height_above_slider_thumb));

		} else {
			x = (int) (location[0] + slider.getWidth() * 0.5 + thumbHeight
					* 0.5 + context.getResources().getDimension(R.dimen.slider_selector_tooltip_height_above_slider_thumb));

			y = (int) (location[1] + slider.getHeight() * 0.5 - toolTipWindow
					.getHeight() * 0.5);
		}

		// An already visible popup is moved rather than shown again. A height of -1 keeps its
		// current height.
		if (!toolTipWindow.isShowing()) {
			toolTipWindow.showAtLocation(slider, Gravity.NO_GRAVITY, x, y); 
		} else {
			toolTipWindow.update(x, y, toolTipWindow.getWidth(), -1, true); 
		}
	}

	/**
	 * To check whether need to notify delegate.
	 * 
	 * @return true if it should notify the delegate.
	 */
	boolean rangeChange(int left, int right) {
		// Returns true when either end index differs from the last reported pair.
		if (left != preLeftPos || right != preRightPos) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * RangeSeekBar value change listener.
	 */
	private void process(RangeSeekBar<?> bar, Double minValue, Double maxValue, int whichThumb, boolean manipluation) {
		// During a drag (manipulation false) only the tooltip changes. The delegate is told only
		// when the bar reports a finished manipulation.
		if (!manipluation) {
			updateInfoWindow(bar, 0, bar.getNormalizedMinValue(), bar.getNormalizedMaxValue(), whichThumb, true);
		}
		if (manipluation) {

			removeRangeWindow();

			if (multiple) {
				int leftEnd = getCurrentIndex(bar.getNormalizedMinValue());
				int rightEnd = getCurrentIndex(bar.getNormalizedMaxValue());
				
				// targetIsInfoWindow forces a report even when nothing changed, so the info window
				// can be anchored again.
				if (rangeChange(leftEnd, rightEnd) || isUnset || targetIsInfoWindow) { 
					if (isUnset) {
						isUnset = false;
					}
					preLeftPos = leftEnd;
					preRightPos = rightEnd;

					StringBuffer currentSelectionBuffer = new StringBuffer();

					// Construct the indexes string concatenated by the
					// separator char.
					for (int i = leftEnd; i <= rightEnd; i++) {
						currentSelectionBuffer.append("\u001e"); // Add the
																		// Selection
																		// Separator.
						currentSelectionBuffer.append(i);
					}

					String currentSelection = currentSelectionBuffer.toString();
					
					handleSelectionForMultipleChooseSlider(whichThumb, currentSelection);
				}
			} else {
				int value = getCurrentIndex(bar.getNormalizedMinValue());
				
				if (value != prevSelectedPos || targetIsInfoWindow) {
					prevSelectedPos = value;
					handleSelectionForSingleChooseSlider(value);
				}
			}
		}
		/*handle when select all*/
		if (bar.getNormalizedMinValue() == 0.0
				&& bar.getNormalizedMaxValue() == 1.0) {
			bar.setAllFlag(true);
		}
	}
	
	private void handleSelectionForSingleChooseSlider(int selected) {
		
		HashMap<String, Object> eventInfo = null;
		// Anchor details are built only when the target is an info window; otherwise the delegate
		// gets null event info.
		if (targetIsInfoWindow) {
			eventInfo = new HashMap<String, Object>();
			eventInfo.put("POPUP_ANCHOR_VIEW", slider);
			
			int left = 0;
			int top = 0;
			
			int thumbWidth = (int)(slider.getHalfThumbWidth() * 2);
			int thumbHeight = (int)(slider.gethalfCenterImageHeight() * 2);
			
			Rect thumbRect = null;
			// The thumb rectangle is in the slider's own coordinates. For a vertical bar, the
			// thumb's width and height are swapped when building the rectangle.
			if (selectorDef.isHorizontalOriented()) {
				int thumbCenterX = (int)slider.normalizedToScreen(slider.getNormalizedMinValue());
				int thumbCenterY = (int)(slider.getHeight() * 0.5f);
				
				left += (int)(thumbCenterX - thumbWidth * 0.5f);
				top += (int)(thumbCenterY - thumbHeight * 0.5f);
				
				thumbRect = new Rect(left, top, left + thumbWidth ,top + thumbHeight);
			} else {
				int thumbCenterX = (int)(slider.getWidth() * 0.5f);
				int thumbCenterY = (int)slider.normalizedToScreen(slider.getNormalizedMinValue());
				
				left += (int)(thumbCenterX - thumbHeight * 0.5f);
				top += (int)(thumbCenterY - thumbWidth * 0.5f);
				
				thumbRect = new Rect(left, top, left + thumbHeight ,top + thumbWidth);
			}
			eventInfo.put("POPUP_ANCHOR_RECT", thumbRect);
			
			ArrayList<RWPanelStackDef.EnumRWInfoWindowPlacementType> placements = new ArrayList<RWPanelStackDef.EnumRWInfoWindowPlacementType> ();
			if (selectorDef.isHorizontalOriented()) {
				placements.add(RWPanelStackDef.EnumRWInfoWindowPlacementType.EnumRWInfoWindowPlacementTop);
			} else {
				placements.add(RWPanelStackDef.EnumRWInfoWindowPlacementType.EnumRWInfoWindowPlacementRight);
			}
			eventInfo.put("POPUP_PREFERRED_PLACEMENTS", placements);
		} 
		
		if (delegate != null) {
			// A single choice is reported as its index in decimal text.
			delegate.onSelectionChanged(selector,
					String.valueOf(selected), eventInfo);
		}
	}
	
	private void handleSelectionForMultipleChooseSlider(int whichThumb, String currentSelection) {
		HashMap<String, Object> eventInfo = null;
		if (targetIsInfoWindow) {
			eventInfo = new HashMap<String, Object>();
			eventInfo.put("POPUP_ANCHOR_VIEW", slider);
			
			int thumbCenterX = 0;
			int thumbCenterY = 0;
			int thumbhalfWidth = (int)slider.getHalfThumbWidth();
			int thumbhalfHeight = (int)slider.getHalfThumbHeight();
			Rect thumbRect = null;
			
			boolean orientation = selectorDef.isHorizontalOriented();
			// 0: whole range, 1: left thumb, 2: right thumb
			switch (whichThumb) {
			case 0: {
				if (orientation) {
					thumbCenterX = (int)slider.normalizedToScreen(slider.getNormalizedCenterImageValue());
					thumbhalfWidth = (int)slider.getHalfCenterImageWidth();
					thumbhalfHeight = (int)slider.gethalfCenterImageHeight();
				} else {
					thumbCenterY = (int)slider.normalizedToScreen(slider.getNormalizedCenterImageValue());
					thumbhalfWidth = (int)slider.gethalfCenterImageHeight();
					thumbhalfHeight =  (int)slider.getHalfCenterImageWidth();
				}
				break;
			}
			case 1: {
				if (orientation) {
					thumbCenterX = (int)slider.normalizedToScreen(slider.getNormalizedMinValue());
				} else {
					thumbCenterY = (int)slider.normalizedToScreen(slider.getNormalizedMinValue());
				}
				break;
			}
			case 2: {
				if (orientation) {
					thumbCenterX = (int)slider.normalizedToScreen(slider.getNormalizedMaxValue());
				} else {
					thumbCenterY = (int)slider.normalizedToScreen(slider.getNormalizedMaxValue());
				}
				break;
			}
			}
			
			if (orientation) {
				thumbCenterY = (int)(slider.getHeight() * 0.5f);
			} else {
				thumbCenterX = (int)(slider.getWidth() * 0.5f);
				// End thumbs on a vertical bar have their half sizes swapped here, because they
				// were read in horizontal terms. The centre image was already swapped above.
				if (whichThumb != 0) {
					int temp = thumbhalfWidth;
					thumbhalfWidth = thumbhalfHeight;
					thumbhalfHeight = temp;
				}
			}
			
			
			int left = thumbCenterX - thumbhalfWidth;
			int top = thumbCenterY - thumbhalfHeight;
			// The rectangle is rebuilt from the centre and half sizes. For example, a centre of
			// (100, 20) with half sizes 10 and 8 gives (90, 12, 110, 28).
			thumbRect = new Rect(left, top, left + thumbhalfWidth * 2,top + thumbhalfHeight * 2);
			eventInfo.put("POPUP_ANCHOR_RECT", thumbRect);
			
			ArrayList<RWPanelStackDef.EnumRWInfoWindowPlacementType> placements = new ArrayList<RWPanelStackDef.EnumRWInfoWindowPlacementType> ();
			if (selectorDef.isHorizontalOriented()) {
				placements.add(RWPanelStackDef.EnumRWInfoWindowPlacementType.EnumRWInfoWindowPlacementTop);
			} else {
				placements.add(RWPanelStackDef.EnumRWInfoWindowPlacementType.EnumRWInfoWindowPlacementRight);
			}
			eventInfo.put("POPUP_PREFERRED_PLACEMENTS", placements);
		} 
		
		if (delegate != null) {
			delegate.onSelectionChanged(selector,
					currentSelection, eventInfo);
		}
	}

	void removeRangeWindow() {
		// Despite the method's name, this dismisses the tooltip popup, and only if the popup was
		// created.
		if (toolTipWindow != null) {
			toolTipWindow.dismiss();
		}
	}

	private int getCurrentIndex(double progress) {
		// Truncates length × progress to an index and clamps it to the last option. With 4
		// options, 0.6 gives 2, and 1.0 gives 4, which is clamped to 3.
		int current = (int) (getOptions().length * progress);
		if (current > getOptions().length - 1) {
			current = getOptions().length - 1;
		}
		return current;
	}

	private void newPop() {
		toolTipWindow = new PopupWindow(context);
		// The tooltip layout is inflated with this view as parent for layout parameters but is not
		// attached to it, because it becomes the popup's content.
		parentLayout = (LinearLayout) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.tooltip, this, false);
		textView = (TextView) parentLayout
				.findViewById(R.id.current_value_content);
		toolTipWindow.setContentView(parentLayout);
		// A transparent background, together with outside touches, lets the popup be dismissed by
		// touching elsewhere.
		toolTipWindow.setBackgroundDrawable(new ColorDrawable(0));
		toolTipWindow.setOutsideTouchable(true);
	}

	/**
	 * To get the max element of the slider
	 */
	private int getMax() {
		// The upper end of the bar's absolute range is the option count or 1000000, whichever is
		// larger. The selection logic here reads only normalized values.
		return Math.max(getOptions().length, 1000000);
	}

	@Override
	public void handleEvent(HashMap<String, Object> eventInfo) {
		super.handleEvent(eventInfo);
		// After the base class applies the event, the thumbs are resynced and the previous
		// positions are reset, so the next drag is compared against the new selection.
		updateSelections(contentView);
		if (!multiple) {
			prevSelectedPos = getCurrentIndex(slider.getNormalizedMinValue());
		} else {
			preLeftPos = getCurrentIndex(slider.getNormalizedMinValue());
			preRightPos = getCurrentIndex(slider.getNormalizedMaxValue());
		}
		// redraw slider
		this.invalidate();
	}
	
	@Override
	public void adjustFormatAfterRotate() {
		// Any touch in progress is ended before the view may be replaced.
		slider.unTouch();
		boolean hOriented = selectorDef.isHorizontalOriented();
		// The content view is rebuilt only when the bar's class no longer matches the orientation;
		// otherwise the existing bar is kept.
		if (hOriented) {
			if (contentView instanceof VerticalRangeSeekBar<?>) {
				updateContentView(newContentView());
			}
		} else {
			if (!(contentView instanceof VerticalRangeSeekBar<?>)) {
				updateContentView(newContentView());
			}
		}
	}
}
