/*
 * Shows a metric condition selector as a two-thumb range slider, turns the thumb positions into a
 * readable condition label and, on release, into a selection string handed to the delegate.
 * newContentView first reads the bounds and format through initVars. It then inflates the layout,
 * routes slider callbacks to process, and places the thumbs from any saved ranges through
 * updateSelections. The fields currentMinPercent and currentMaxPercent hold the normalized thumb
 * positions; updateCurrentValueRange reads them with absMin, absMax and the mode to fill
 * leftValue, rightValue and currentValue. An info image opens an include/exclude popup, whose
 * choice flips the slider mode and marks a request as pending.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralrerix.android.model.EnumDSSXMLFunction;
import com.ralrerix.android.model.EnumWebFunctionType;
import com.ralrerix.android.model.EnumWebMRPFunction;
import com.ralrerix.android.model.rw.RWConditionSelectorDef;
import com.ralrerix.android.model.rw.RWPanelStackDef;
import com.ralrerix.android.ui.controller.SelectorViewerController;
import com.ralrerix.android.ui.view.RangeSeekBar;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class MetricSliderSelectorViewer extends SelectorViewer {
	private static final String TAG = "MetricSliderSelectorViewer";
	/**
	 * Small view that fills a triangle pointing left, with its point at mid height on the left
	 * edge and its base on the right edge, always measured at 12 by 20 dp.
	 */
	public static class AnchorTipView extends View{
		
		private Paint tipPaint;
		private Path tipPath;
		
		public int TIP_OFFSET_TO_BASE = (int)FormatUtils.dpsToPixels(12, null);
		public int TIP_BARE_WIDTH = (int)FormatUtils.dpsToPixels(20, null);
		
		public Point tipPosition;
		
		/**
		 * Default fill, a translucent light gray in ARGB form; setTipColor replaces it on the
		 * shared paint.
		 */
		public int TIP_DEFAULT_COLOR = 0x80CCCCCC;
		Bitmap infoImage;

		public int suggestedHeight;
		public int suggestedWidth;
		
		public AnchorTipView(Context context) {
			super(context);
			init();
		}
		
		public AnchorTipView(Context context, AttributeSet attrs){
			super(context,attrs);
			init();
		}
		
		public AnchorTipView(Context context, AttributeSet attrs, int defStyle){
			super(context,attrs,defStyle);
			init();
		}

		/**
		 * Called from every constructor after super(), so getContext() is already available when
		 * the path is sized in dp; the paint must exist before the first onDraw.
		 */
		private void init(){
			createTipPath();
			tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			tipPaint.setColor(TIP_DEFAULT_COLOR);

		}

		public void setTipColor(int color){
			tipPaint.setColor(color);
		}
				
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawPath(tipPath, tipPaint);
		}
		
		/**
		 * Vertices are (0, 10dp), (12dp, 0) and (12dp, 20dp), which fill exactly the 12 by 20 dp
		 * box that onMeasure reports.
		 */
		private void createTipPath(){
			tipPath = new Path();
			tipPath.moveTo(0, FormatUtils.dpsToPixels(10, getContext()));
			tipPath.lineTo(FormatUtils.dpsToPixels(12, getContext()), 0);
			tipPath.lineTo(FormatUtils.dpsToPixels(12, getContext()), FormatUtils.dpsToPixels(20, getContext()));
			tipPath.close();
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Both measure specs are ignored, so the parent cannot stretch or shrink the tip.
			int suggestedWidth = (int) FormatUtils.dpsToPixels(12, getContext());
			int suggestedHeight = (int) FormatUtils.dpsToPixels(20, getContext());
			setMeasuredDimension(suggestedWidth, suggestedHeight);
		}
	}	
	/**
	 * Label that shows currentValue, the condition text built in updateCurrentValueRange.
	 */
	TextView currentSelection;
	
	/**
	 * Formatted end values, rewritten on each range update; the tooltip shows them, and for rank
	 * and percent modes process sends them as request bounds.
	 */
	String rightValue;
	String leftValue;
	String currentValue;
	RangeSeekBar<Double> slider;
	LinearLayout includeOrExcludeList;
	LinearLayout tooTipConent;
	
	LinearLayout parentLayout;
	PopupWindow includeOrExcludePopupWindow;
	PopupWindow toolTipWindow;
	
	TextView textView;
	TextView minValue;
	TextView maxValue;
	ImageView infoImage;
	
	CheckedTextView includeButton;
	CheckedTextView excludeButton;

	/**
	 * One of the EnumWebFunctionType constants from getFunctionType; it selects how positions are
	 * turned into text and what process sends.
	 */
	int qualifyOnValueOrRankOrPercent = 0;
	/**
	 * Set when the include/exclude choice really changes; needToSendRequest reads it and clears
	 * it.
	 */
	boolean selectorIncludeModeIsChanged = false;
	/**
	 * Normalized thumb positions, where 0 is the start of the bar and 1 its end; the defaults
	 * cover the whole range.
	 */
	double currentMinPercent = 0;
	double currentMaxPercent = 1;

	public MetricSliderSelectorViewer(Context context, SelectorViewerController selectorController){
		super(context,selectorController);
		qualifyOnValueOrRankOrPercent = getFunctionType();
	}

    /**
     * Turns a normalized position into a 1-based rank clamped to [1, count]. With count 10,
     * position 0.35 gives inner index 3 and rank 4; position 1.0 gives inner index 9 and rank 10;
     * position 0 gives rank 1.
     */
    private int getRankIndex(double normalizeValue){
        return Math.max(Double.valueOf(1).intValue(), Math.min(getRankInnerIndex(normalizeValue) + 1, selector.getCount()));
    }

    /**
     * Truncates position times count and caps the result at count - 1, so the end of the bar maps
     * onto the last element rather than one past it. With count 0 this yields -1, and getRankIndex
     * still returns 1.
     */
    private int getRankInnerIndex(double max){
        return Math.min( (new Double(max * selector.getCount())).intValue() , selector.getCount()-1);
    }

    /**
     * Maps the metric condition type to a mode: 0 gives value (Generic), 1 and 2 give rank, 3 and
     * 4 give percent, and anything else gives 0.
     */
    private int getFunctionType(){
    	int ret = 0;
    	int type = selector.getMetricConditionType();
    	switch (type) {
		case 0:
			ret = EnumWebFunctionType.WebFunctionTypeGeneric;
			break;
		case 1:
		case 2:
			ret = EnumWebFunctionType.WebFunctionTypeRankQual;
			break;
		case 3:
		case 4:
			ret = EnumWebFunctionType.WebFunctionTypePercentQual;
			break;
		default:
			ret = 0;
		}
    	return ret;
    }

    /**
     * Creates the tooltip on first use, picks its text from the handle being dragged, sizes the
     * popup to its natural content size, then centers it over the bar just above the thumbs. The
     * popup is shown on the first call and moved on later calls.
     */
    private void updateInfoWindow(RangeSeekBar<?> seekBar, int textId, double currentMin,
			double currentMax, int whichImage, boolean touchedFlag) {

		if (toolTipWindow == null) {
			newPop();
		}

		String text = "";
		// Handle codes match handleSelectionForMultipleChooseSlider: 0 is the center handle that
		// moves the whole range, 1 is the minimum thumb and 2 is the maximum thumb.
		switch (whichImage) {
		case 0:
			if (seekBar.unset()) {
				text = context.getString(R.string.UNSET);
			} else {
				text = String.format(reFormLocalString(context.getString(R.string.RANGE_SLIDER_TEXT)), leftValue, rightValue);
			}

			break;
		case 1:
			// A single thumb resting at either end of the bar is reported as unset instead of
			// showing a value.
			if (currentMin != 0 && currentMin != 1) {
				text = leftValue;
			} else {
				text = context.getString(R.string.UNSET);
			}

			break;
		case 2:
			if(currentMax == 1 || currentMax == 0){
				text = context.getString(R.string.UNSET);
			} else {
				text = rightValue;
			}

			break;
		default:
			break;
		}

		textView.setText(text);

		// Measuring with unspecified specs gives the content's natural size, which then becomes
		// the popup size, so the width follows the length of the text.
		parentLayout.measure(View.MeasureSpec.UNSPECIFIED,
				View.MeasureSpec.UNSPECIFIED);
		int contentHeight = parentLayout.getMeasuredHeight();
		int contentWidth = parentLayout.getMeasuredWidth();
		toolTipWindow.setHeight(contentHeight);
		toolTipWindow.setWidth(contentWidth);

		int popupWidth = contentWidth;
		int popupHeight = contentHeight;

		int[] location = new int[2];

		seekBar.getLocationInWindow(location);

		// Centers the popup on the bar. A bar at window x 100 that is 400 wide, with a 120 wide
		// popup, gives left = 100 + 200 - 60 = 240.
		int left = (int) (location[0]
				+ (seekBar.getWidth() * 0.5f - popupWidth * 0.5f));

		int halfThumbHeight = (int)seekBar.getHalfThumbHeight();
		// Starts at the bar's vertical center and moves up by half the thumb height, the dimension
		// gap and the popup height, so the popup's bottom edge sits that gap above the thumb.
		int top = (int) (location[1] + seekBar.getHeight() * 0.5f
				- halfThumbHeight - context.getResources().getDimension( R.dimen.slider_selector_tooltip_height_above_slider_thumb)
				- popupHeight);
		
		if (!toolTipWindow.isShowing()) {
			toolTipWindow.showAtLocation(seekBar, Gravity.NO_GRAVITY, left, top);
		} else{
			// A height of -1 tells PopupWindow.update to keep the current height, while position
			// and width follow the new content.
			toolTipWindow.update(left, top, popupWidth, -1, true);
		}
	}
	
	private void updateCurrentRange(){
		updateCurrentValueRange();
		currentSelection.setText(currentValue);
	}
	
	/**
	 * With no range set, the tooltip and request values fall back to the full selector bounds.
	 */
	private void unsetLeftAndRightValue(){
		leftValue= formatDoubleValue(absMin);
		rightValue= formatDoubleValue(absMax);
	}
	
	/**
	 * Builds currentValue and the two end strings from the shared positions. Each mode has the
	 * same outline: both thumbs at one end, a single value, only one bound active, or a between
	 * range. Include or exclude then chooses the wording or the inverted operator.
	 */
	public void updateCurrentValueRange() {
		// An unset slider clears the label but keeps the full bounds in leftValue and rightValue.
		if (slider.unset()){
			currentValue="";
			unsetLeftAndRightValue();
		} else {
			char equalCharacter='=';
			char notEqualCharacter='\u2260';//≠
			char lessThanOrEqualToCharacter='\u2264';//≤
			char greaterThanOrEqualToCharacter='\u2265';//≥
			char lessThanCharacter='<';
			char greaterThanCharacter='>';
			switch (qualifyOnValueOrRankOrPercent) {
			case EnumWebFunctionType.WebFunctionTypeGeneric: {

				// Maps positions back into value space. With absMin 10 and absMax 110, position
				// 0.25 gives 10 + 0.25 * 100 = 35.
				double leftValue = (absMin + currentMinPercent * (absMax - absMin));
				double rightValue = (absMin + currentMaxPercent * (absMax - absMin));
				
				this.leftValue = formatDoubleValue(leftValue);
				this.rightValue = formatDoubleValue(rightValue);
				
				// Both thumbs at the same end select nothing between them, so the label becomes a
				// one-sided inverted comparison.
				if (this.bothThumbsReachTheVeryEnd()) {
					currentValue = getCurrentValueWhenBothThumbReachTheVeryEnd(this.leftValue);
				} else {
					// Equality uses doubleEquals, so ends closer than one unit of the shown
					// decimal place read as a single value.
					if (doubleEquals(leftValue, rightValue)) {
						if (selectorDef.isInclude()) {
							currentValue = equalCharacter + " " + this.leftValue;
						} else {
							currentValue = notEqualCharacter + this.leftValue;
						}
					} else {
						// The minimum thumb at the start means only the upper bound applies;
						// exclude mode states the complement as a strict greater-than.
						if (currentMinPercent == 0) {
							this.leftValue = formatDoubleValue(absMin);
							if (selectorDef.isInclude()) {
								currentValue = lessThanOrEqualToCharacter + this.rightValue;
							} else {
								currentValue = greaterThanCharacter+ this.rightValue;
							}
						} else if (currentMaxPercent == 1) {
							this.rightValue = formatDoubleValue(absMax);
							if(selectorDef.isInclude()){
								currentValue = greaterThanOrEqualToCharacter+ this.leftValue;
							}else{
								currentValue = lessThanCharacter+ " " + this.leftValue;
							}
						} else {
							if (selectorDef.isInclude()) {
								currentValue = String.format(reFormLocalString(context.getString(R.string.METRIC_BETWEEN)),
										this.leftValue, this.rightValue);
							} else {
								currentValue = String.format(reFormLocalString(context.getString(R.string.METRIC_NOT_BETWEEN)),
										this.leftValue, this.rightValue);
							}
						}
					}
				}
				break;
			}
			// Rank mode shows 1-based rank numbers taken from getRankIndex, not values.
			case EnumWebFunctionType.WebFunctionTypeRankQual:
				this.leftValue = formatDoubleValue(getRankIndex(currentMinPercent));
				this.rightValue = formatDoubleValue(getRankIndex(currentMaxPercent));
				if (this.bothThumbsReachTheVeryEnd()) {
					currentValue = getCurrentValueWhenBothThumbReachTheVeryEnd(this.leftValue);
				} else {
					if ((currentMinPercent != 0) && (currentMaxPercent != 1 )) {
						if (this.leftValue.equals(this.rightValue)) {
							if(selectorDef.isInclude()){
								currentValue = context.getString(R.string.RANK)+ " "+equalCharacter +" " + this.leftValue;
							}else{
								currentValue = context.getString(R.string.RANK)+ notEqualCharacter+ this.leftValue;
							}

						} else {
							if (selectorDef.isInclude()) {
								currentValue = context.getString(R.string.RANK)+" " + String.format(reFormLocalString(context.getString(R.string.METRIC_BETWEEN)),
										this.leftValue, this.rightValue);
							} else {
								currentValue = context.getString(R.string.RANK)+" " +String.format(reFormLocalString(context.getString(R.string.METRIC_NOT_BETWEEN)),
										this.leftValue, this.rightValue);
							}
						}
					} else {

						// The minimum thumb at the start selects the first N ranks; condition type
						// 1 is worded as top and type 2 as bottom.
						if (currentMinPercent == 0) {
							this.leftValue = formatDoubleValue(absMin);
							int currentMaxIndex=getRankIndex(currentMaxPercent);
							if (selectorDef.isInclude()) {
								if (selector.getMetricConditionType() == 1) {
									currentValue = context.getString(R.string.RANK)+ " "+context.getString(R.string.TOP) + " " + this.rightValue;
								} else {//lowest
									currentValue = context.getString(R.string.RANK)+ " "+context.getString(R.string.BOTTOM)+ " "+this.rightValue;
								}
							} else {
								// In exclude mode, a maximum rank that reaches the element count
								// leaves nothing, so the label says all elements are excluded.
								if (currentMaxIndex < selector.getCount()) {
									if (selector.getMetricConditionType() == 1) {
										currentValue = context.getString(R.string.RANK)+ " "+context.getString(R.string.EXCLUDE)+" "+ context.getString(R.string.TOP) +" "+ this.rightValue;
									} else {//lowest
										currentValue = context.getString(R.string.RANK)+ " "+context.getString(R.string.EXCLUDE)+" " + context.getString(R.string.BOTTOM)+" "+ this.rightValue;
									}
								} else {
									currentValue = context.getString(R.string.EXCLUDEALL_ELEMENT);
								}
							}

						} else if (currentMaxPercent == 1) {
							this.rightValue = formatDoubleValue(absMax);
							// With the maximum thumb at the end, the ranks before currentMinIndex
							// are the complement. Count 10 and position 0.35 give rank 4, so the
							// label reads exclude top 3 in include mode and top 3 in exclude mode.
							int currentMinIndex=getRankIndex(currentMinPercent);
							
							if (selectorDef.isInclude()) {
								if (currentMinIndex > 1) {
									if (selector.getMetricConditionType() == 1) {
										currentValue = context.getString(R.string.RANK) + " " +context.getString(R.string.EXCLUDE)+" " + context.getString(R.string.TOP)+" " + (currentMinIndex-1);
									} else {//lowest
										currentValue = context.getString(R.string.RANK) + " " +context.getString(R.string.EXCLUDE)+ " " +context.getString(R.string.BOTTOM)+ " " + (currentMinIndex-1);
									}
								} else {
									currentValue = context.getString(R.string.RANK)+ " " + String.format(reFormLocalString(context.getString(R.string.METRIC_BETWEEN)), this.leftValue,
											this.rightValue);

								}
							} else {
								if (currentMinIndex > 1){
									if (selector.getMetricConditionType() == 1) {// top
										currentValue = context.getString(R.string.RANK)+ " "+context.getString(R.string.TOP)+" " + (currentMinIndex-1);
									} else {//bottom
										currentValue = context.getString(R.string.RANK)+ " " +context.getString(R.string.BOTTOM)+ " " + (currentMinIndex-1);
									}
								} else {
									currentValue = context.getString(R.string.EXCLUDEALL_ELEMENT);
								}
							}
						}
					}
				}
				break;
			case EnumWebFunctionType.WebFunctionTypePercentQual:
				// Percent mode formats the raw positions, so 0.25 shows as a percentage through
				// formatDoubleValue.
				this.leftValue = formatDoubleValue(currentMinPercent);
				this.rightValue = formatDoubleValue(currentMaxPercent);
				if (this.bothThumbsReachTheVeryEnd()) {
					currentValue = getCurrentValueWhenBothThumbReachTheVeryEnd(leftValue);
				} else {					
					if ((currentMinPercent != 0) && (currentMaxPercent != 1 )) {
						if (doubleEquals(currentMinPercent, currentMaxPercent)) {
							if (selectorDef.isInclude()) {
								currentValue = equalCharacter+ leftValue;
							} else {
								currentValue = notEqualCharacter+ leftValue;
							}
						} else {
							if (selectorDef.isInclude()) {
								currentValue = String.format(reFormLocalString(reFormLocalString(
										context.getString(R.string.METRIC_BETWEEN))), this.leftValue,this.rightValue);
							} else {
								currentValue = String.format(reFormLocalString(reFormLocalString(
										context.getString(R.string.METRIC_NOT_BETWEEN))), this.leftValue,this.rightValue);
							}
						}
					} else {
						// The minimum thumb at the start keeps the top or bottom share for
						// include; exclude swaps to the opposite end for the same share.
						if (currentMinPercent == 0) {
							

							this.leftValue = formatDoubleValue(absMin);

							if (selectorDef.isInclude()) {
								if (selector.getMetricConditionType() == 3) {
									currentValue = context.getString(R.string.TOP) + " " + this.rightValue;
								} else {// bottom
									currentValue = context.getString(R.string.BOTTOM) + " " + this.rightValue;
								}
							} else {
								if (selector.getMetricConditionType() == 3) {
									currentValue = context.getString(R.string.BOTTOM) + " " + this.rightValue;
								} else {//top
									currentValue = context.getString(R.string.TOP) + " " + this.rightValue;
								}
							}
						} else if (currentMaxPercent== 1) {						
							this.rightValue = formatDoubleValue(absMax);
							if (selectorDef.isInclude()) {
								if (selector.getMetricConditionType() == 3) {
									currentValue = context.getString(R.string.EXCLUDE)+" "+context.getString(R.string.TOP) +" "+ this.leftValue;
								} else {//bottom
									currentValue = context.getString(R.string.EXCLUDE)+" "+context.getString(R.string.BOTTOM) +" "+ this.leftValue;
								}
							} else {
								if (selector.getMetricConditionType() == 3) {
									currentValue = context.getString(R.string.TOP) + " " + this.leftValue;
								} else {//bottom
									currentValue = context.getString(R.string.BOTTOM) + " " + this.leftValue;
								}
							}
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Replaces each "@" of a localized string with a numbered format argument.
	 */
	private String reFormLocalString(String rawString) {
		int sCount = 1;
		while (rawString.contains("@")) {
			rawString = rawString.replaceFirst("@", (sCount++) + "$s");
		}
		return rawString;
	}

	//comparison prefix for the end value when both thumbs sit at the same end
	private String getCurrentValueWhenBothThumbReachTheVeryEnd(String value) {
		String middleValue;
		char lessThanOrEqualToCharacter='\u2264';//≤
		char greaterThanOrEqualToCharacter='\u2265';//≥
		char lessThanCharacter='<';
		char greaterThanCharacter='>';
		if (currentMinPercent==0) {
			if (selectorDef.isInclude()) {
				middleValue= lessThanCharacter+" ";
			} else {
				middleValue= greaterThanOrEqualToCharacter+"";
			}
		} else {
			if (selectorDef.isInclude()) {
				middleValue= greaterThanCharacter+" ";
			} else {
				middleValue= lessThanOrEqualToCharacter+"";
			}
		}
		return middleValue + value;
	}

	/**
	 * Picks the function code sent with the selection from the condition type: the value type uses
	 * the XML between codes, top types the descending codes and bottom types the ascending codes.
	 * Any other type leaves -1.
	 */
	private int getFunction(){
		int function=-1;
		int type = selector.getMetricConditionType();
		switch(type){
		case 1://top
		case 3://top percent
			if (bothThumbsReachTheVeryEnd()) {
				if (this.selectorDef.isInclude()) {
					function = EnumWebMRPFunction.WebMRPFunctionNotBetweenDescending;
				} else {
					function = EnumWebMRPFunction.WebMRPFunctionBetweenDescending;
				}
			} else {
				// An unset slider always uses the between form, whatever the include mode, because
				// it covers the whole range.
				if (this.selectorDef.isInclude() || slider.unset()) {
					function = EnumWebMRPFunction.WebMRPFunctionBetweenDescending;
				} else {
					function = EnumWebMRPFunction.WebMRPFunctionNotBetweenDescending;
				}
			}
			break;
		case 0://value
			if(bothThumbsReachTheVeryEnd()){
				if(selectorDef.isInclude()){
					function=EnumDSSXMLFunction.DssXmlFunctionNotBetween;
				}else{
					function=EnumDSSXMLFunction.DssXmlFunctionBetween;
				}
			} else {
				if (selectorDef.isInclude() || this.slider.unset()) {
					function=EnumDSSXMLFunction.DssXmlFunctionBetween;
				} else {
					function=EnumDSSXMLFunction.DssXmlFunctionNotBetween;
				}
			}
			break;
		case 2://bottom
		case 4://bottom percent
			if(bothThumbsReachTheVeryEnd()){
				if(selectorDef.isInclude()){
					function=EnumWebMRPFunction.WebMRPFunctionNotBetween;
				}else{
					function=EnumWebMRPFunction.WebMRPFunctionBetween;
				}
			} else {
				if (selectorDef.isInclude() || this.slider.unset()) {
					function=EnumWebMRPFunction.WebMRPFunctionBetween;
				} else {
					function=EnumWebMRPFunction.WebMRPFunctionNotBetween;
				}
			}
			break;
		}
		return function;
	}
	
	/**
	 * Decides whether a released drag should produce a request: either the range moved, or the
	 * include mode changed while a range is set.
	 */
	boolean needToSendRequest(){
		boolean need=false;
		if(slider.rangeIsChanged()){
			need=true;
		}else if(selectorIncludeModeIsChanged){
			//if mode is changed but not unset, 
			//it need to update the mode even the range is not changed
			if(!this.slider.unset()){
				need = true;
			}else{
				need = false;
			}
		}		
		// The mode flag is cleared on every call, so a mode change is used by at most one release.
		if(selectorIncludeModeIsChanged){
			selectorIncludeModeIsChanged=false;
		}
		return need;
	}
	
	/**
	 * Listener target for every slider callback. It first copies the bar's normalized positions
	 * into the shared fields, then refreshes the label. While dragging it moves the tooltip; on
	 * release it builds and sends the selection.
	 */
	private void process(RangeSeekBar<?> bar, Double minValue,
			Double maxValue, int whichImage, boolean doneTouch) {

		
		currentMinPercent = bar.getNormalizedMinValue();

		currentMaxPercent = bar.getNormalizedMaxValue();
		updateCurrentRange();
		// During a drag, the bar can ask for the tooltip to be dismissed even while values keep
		// changing.
		if (!doneTouch) {
			updateInfoWindow(bar, 0, currentMinPercent,
					currentMaxPercent, whichImage, true);
			if (bar.getDismissPopUpWindowFlag()) {
				removeRangeWindow();
			}	
		} else if (doneTouch) {
	
			removeRangeWindow();

			if (this.needToSendRequest()) {
				// The selection string is "mode;function;left" plus U+001E and "right", with the
				// record separator between the two bounds.
				String currentSelectionString="";

				currentSelectionString+=qualifyOnValueOrRankOrPercent;
				currentSelectionString+=";";
				currentSelectionString+=getFunction();
				currentSelectionString+=";";
				String endLeftValue;
				String endRightValue;
				
				// With both thumbs at one end, rank and percent send the formatted full bounds.
				// Value mode widens them by one on each side, so absMin 10 and absMax 110 send
				// "9.0" and "111.0" as plain double text.
				if (bothThumbsReachTheVeryEnd()) {
					endLeftValue = formatDoubleValue(absMin);
					endRightValue = formatDoubleValue(absMax);
					if (qualifyOnValueOrRankOrPercent == EnumWebFunctionType.WebFunctionTypeGeneric) {
						endLeftValue=(absMin - 1) + "";
						endRightValue=(absMax+1) + "";
					} 
				} else {
					endLeftValue = leftValue;
					endRightValue = rightValue;
					// Value mode sends the unformatted double rather than the display string, so
					// the format mask and decimal places do not reduce precision. For example,
					// 0.333 of 10 to 110 sends "43.3" instead of a rounded label.
					if (qualifyOnValueOrRankOrPercent == EnumWebFunctionType.WebFunctionTypeGeneric) {
						
						
						double minValuePerference = (absMin + currentMinPercent
								* (absMax - absMin));
						double maxValuePerference = (absMin + currentMaxPercent
								* (absMax - absMin));

						endLeftValue=(minValuePerference) + "";
						endRightValue=maxValuePerference + "";

					} 
				}
				currentSelectionString+=endLeftValue;
				currentSelectionString+="\u001E";
				currentSelectionString+=endRightValue;

				this.handleSelectionForMultipleChooseSlider(whichImage, currentSelectionString);
			}

		}
	}

	
	/**
	 * Exact comparison to 0 and 1 is used, so only thumbs resting on the very ends count.
	 */
	boolean bothThumbsReachTheVeryEnd(){
		boolean both = false;
		if(currentMinPercent == 0 && currentMaxPercent == 0 
				|| currentMinPercent == 1 && currentMaxPercent == 1){
			both=true;
		}
		return both;
	}
	
	void removeRangeWindow() {
		if (toolTipWindow != null && toolTipWindow.isShowing()) {
			toolTipWindow.dismiss();
		}
	}

	/**
	 * 1 when only the upper end is qualified, 2 when only the lower end is,
	 * 3 for a single value, 0 otherwise.
	 */
	private int isLessOrGreaterOrEqual(int qualifyOnValueOrRankOrPercent, int function){
		int ret=0;
		switch(qualifyOnValueOrRankOrPercent){
		case EnumWebFunctionType.WebFunctionTypeGeneric://value
			switch(function){
			case EnumDSSXMLFunction.DssXmlFunctionEquals:
			case EnumDSSXMLFunction.DssXmlFunctionNotEqual:
				ret=3;
				break;
			case EnumDSSXMLFunction.DssXmlFunctionGreater:
			case EnumDSSXMLFunction.DssXmlFunctionGreaterEqual:
				ret=2;
				break;
			case EnumDSSXMLFunction.DssXmlFunctionLess:
			case EnumDSSXMLFunction.DssXmlFunctionLessEqual:
				ret=1;
				break;

			default:
				ret=0;
			}
			break;
		case EnumWebFunctionType.WebFunctionTypeRankQual:
		case EnumWebFunctionType.WebFunctionTypePercentQual:
			// Rank and percent results depend on the top or bottom condition type; the value type
			// 0 keeps 0 here.
			switch(selector.getMetricConditionType()){
			case 1://top
			case 3://top percent
				switch(function){
				case EnumWebMRPFunction.WebMRPFunctionTop:
				case EnumWebMRPFunction.WebMRPFunctionLessDescending:
					ret=1;
					break;
				case EnumWebMRPFunction.WebMRPFunctionExcludeTop:
				case EnumWebMRPFunction.WebMRPFunctionGreaterEqualDescending:
					ret=2;
					break;
				case EnumWebMRPFunction.WebMRPFunctionEqualsDescending:
				case EnumWebMRPFunction.WebMRPFunctionDifferentFromDescending:
					ret=3;
					break;
				}
				break;
			case 0://value
				break;
			case 2://bottom
			case 4://bottom percent
				switch(function){
				case EnumWebMRPFunction.WebMRPFunctionExcludeBottom:
				case EnumWebMRPFunction.WebMRPFunctionGreaterEqualAscending:
					ret=2;
					break;
				case EnumWebMRPFunction.WebMRPFunctionEquals:
				case EnumWebMRPFunction.WebMRPFunctionDifferentFrom:
					ret=3;
					break;
				case EnumWebMRPFunction.WebMRPFunctionBottom:
				case EnumWebMRPFunction.WebMRPFunctionLessAscending:
					ret=1;
					break;
				}
				break;
			}
			break;
		default:
			ret=0;
		}
		return ret;
	}
	
	/**
	 * Resets the thumbs to the full range, then maps any saved ranges back to normalized
	 * positions. One saved bound sets one thumb or both, according to isLessOrGreaterOrEqual; two
	 * bounds set both thumbs.
	 */
	void updateSelections(View parent) {
		double[] ranges= getRangesForMetricSelector(null);
		this.slider.setNormalizedMinValue(0);
		this.slider.setNormalizedMaxValue(1);
		if (ranges != null && ranges.length != 0) {
			double qualifiedRange=0;
			int lessOrEqualOrGreater=0;
			int lengthOfDouble=	ranges.length;
			lessOrEqualOrGreater=isLessOrGreaterOrEqual(qualifyOnValueOrRankOrPercent, selector.getFunction());
			switch (qualifyOnValueOrRankOrPercent) {
			case EnumWebFunctionType.WebFunctionTypeGeneric://value
				// Value mode divides by the span. With absMin 10, absMax 110 and a saved 60, the
				// position is 50 / 100 = 0.5.
				qualifiedRange=absMax - absMin;
				if(lengthOfDouble==1){
					if(lessOrEqualOrGreater==1){//less
						this.slider.setNormalizedMaxValue((ranges[0] - absMin) / qualifiedRange);
					}else if(lessOrEqualOrGreater==2){
						this.slider.setNormalizedMinValue((ranges[0] - absMin) / qualifiedRange);
					}else{
						this.slider.setNormalizedMinValue((ranges[0] - absMin) / qualifiedRange);
						this.slider.setNormalizedMaxValue((ranges[0] - absMin) / qualifiedRange);
					}
				} else {
					this.slider.setNormalizedMinValue((ranges[0] - absMin) / qualifiedRange);
					this.slider.setNormalizedMaxValue((ranges[1] - absMin) / qualifiedRange);
				}
				break;
			case EnumWebFunctionType.WebFunctionTypeRankQual:
				if (lengthOfDouble == 1) {
					if(lessOrEqualOrGreater==1){//less
						// Rank r maps to (r - 1) / count, the inverse of getRankIndex: rank 4 of
						// 10 gives 0.3, and getRankIndex(0.3) gives 4 again.
						this.slider.setNormalizedMaxValue((ranges[0] - 1) * 1.0 / selector.getCount());
					}else if(lessOrEqualOrGreater==2){
						this.slider.setNormalizedMinValue((ranges[0] - 1) * 1.0 / selector.getCount());
					}else{
						this.slider.setNormalizedMinValue((ranges[0] - 1) * 1.0 / selector.getCount());
						this.slider.setNormalizedMaxValue((ranges[0] - 1) * 1.0 / selector.getCount());						
					}
				} else {
					this.slider.setNormalizedMinValue((ranges[0] - 1) * 1.0 / selector.getCount());
					this.slider.setNormalizedMaxValue((ranges[1] - 1) * 1.0 / selector.getCount());
				}
				break;
			case EnumWebFunctionType.WebFunctionTypePercentQual:
				if (lengthOfDouble == 1) {
					if(lessOrEqualOrGreater==1){//less
						// Saved percentages are whole numbers, so 25 becomes position 0.25.
						this.slider.setNormalizedMaxValue((ranges[0] * 1.0) / 100);
					}else if(lessOrEqualOrGreater==2){
						this.slider.setNormalizedMinValue((ranges[0] * 1.0) / 100);
					}else{
						this.slider.setNormalizedMinValue((ranges[0] * 1.0) / 100);
						this.slider.setNormalizedMaxValue((ranges[0] * 1.0) / 100);
					}

				} else {
					this.slider.setNormalizedMinValue((ranges[0] * 1.0) / 100);
					this.slider.setNormalizedMaxValue((ranges[1] * 1.0) / 100);
				}
				break;
			}
			// The positions are read back from the slider, so the shared fields match what the bar
			// now holds before the label is rebuilt.
			currentMinPercent = this.slider.getNormalizedMinValue();
			currentMaxPercent = this.slider.getNormalizedMaxValue();
			updateCurrentRange();
		}
	}

	//include , exclude window
	private void popUpIncludeOrExcludeWindow() {
		// The popup is built only once; later calls just remeasure and reposition it.
		if (includeOrExcludePopupWindow == null) {
			includeOrExcludePopupWindow = new PopupWindow(context);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			includeOrExcludeList = (LinearLayout) inflater.inflate(
					R.layout.include_or_exlude_popupwindow,
					MetricSliderSelectorViewer.this, false);
			includeOrExcludePopupWindow.setOutsideTouchable(true);
			includeOrExcludePopupWindow.setContentView(includeOrExcludeList);
			includeOrExcludePopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			includeButton = (CheckedTextView) includeOrExcludePopupWindow.getContentView().findViewById(R.id.includeOrExcludeLayoutCopy).findViewById(R.id.include);
			includeButton.setOnClickListener(new OnClickListener(){
				
				@Override
				public void onClick(View v) {
					chooseIncludeOrExclulde(v);
				}
			});
			excludeButton = (CheckedTextView) includeOrExcludePopupWindow.getContentView().findViewById(R.id.includeOrExcludeLayoutCopy).findViewById(R.id.exclude);
			excludeButton.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					chooseIncludeOrExclulde(v);
				}
			});
			// Only the active choice is colored at creation; chooseIncludeOrExclulde recolors both
			// buttons after each pick.
			if (selectorDef.isInclude()) {
				includeButton.setTextColor(selectionColor);
			} else {
				excludeButton.setTextColor(selectionColor);
			}
		}

		int[] tipLocation = new int[2];
		infoImage.getLocationInWindow(tipLocation);

		// Places the popup to the right of the info image, vertically centered on it. An image at
		// y 200 with height 40 and a list 100 high gives 200 + 20 - 50 = 170.
		int tipX = tipLocation[0] + infoImage.getWidth();
		includeOrExcludeList.measure(View.MeasureSpec.UNSPECIFIED,
				View.MeasureSpec.UNSPECIFIED);
		int offsetY = (int) (tipLocation[1] 
				+ infoImage.getHeight() * 0.5f - includeOrExcludeList
				.getMeasuredHeight() * 0.5f);

		includeOrExcludePopupWindow.setWidth(includeOrExcludeList.getMeasuredWidth());
		includeOrExcludePopupWindow.setHeight(includeOrExcludeList.getMeasuredHeight());
		includeOrExcludePopupWindow.showAtLocation(infoImage, Gravity.NO_GRAVITY,tipX, offsetY);
		if (selectorDef.isInclude()) {
			includeButton.setChecked(true);
		} else {
			excludeButton.setChecked(true);
		}
	}

	/**
	 * When the target is an info window, builds placement hints for it: an anchor rectangle around
	 * the released handle, in slider coordinates, plus the preferred side. The hints travel with
	 * the selection string to the delegate.
	 */
	private void handleSelectionForMultipleChooseSlider(int whichThumb,String currentSeletion) {
		HashMap<String, Object> policyInfo = null;
		if (this.targetIsInfoWindow) {
			policyInfo = new HashMap<String, Object>();

			policyInfo.put("POPUP_ANCHOR_VIEW", this.slider);

			int x = 0;
			int y = 0;
			int halfPointerWidth = (int)slider.getHalfThumbWidth();
			int halfPointerHeight = (int)slider.getHalfThumbHeight();

			boolean orientation = selectorDef.isHorizontalOriented();

			switch (whichThumb) {
			// Handle 0 anchors on the center image, whose width and height swap when the slider is
			// vertical.
			case 0:
				if (orientation) {
					x = (int)slider.normalizedToScreen(slider.getNormalizedCenterImageValue());
					halfPointerWidth = (int)slider.getHalfCenterImageWidth();
					halfPointerHeight = (int)slider.gethalfCenterImageHeight();
				} else {
					y = (int)slider.normalizedToScreen(slider.getNormalizedCenterImageValue());
					halfPointerWidth = (int)slider.gethalfCenterImageHeight();
					halfPointerHeight =  (int)slider.getHalfCenterImageWidth();
				}
				break;
			case 1:
				if (orientation) {
					x = (int)slider.normalizedToScreen(slider.getNormalizedMinValue());
				} else {
					y = (int)slider.normalizedToScreen(slider.getNormalizedMinValue());
				}
				break;
			case 2:
				if (orientation) {
					x = (int)slider.normalizedToScreen(slider.getNormalizedMaxValue());
				} else {
					y = (int)slider.normalizedToScreen(slider.getNormalizedMaxValue());
				}
				break;
			}

			// The coordinate across the bar is always the slider's midline; only the position
			// along the bar depends on the handle.
			if (orientation) {
				y = (int) (slider.getHeight() * 0.5f);
			} else {
				x = (int) (slider.getWidth() * 0.5f);
				
				// On a vertical slider the end thumbs are rotated, so their half width and half
				// height swap; the center image was already swapped above.
				if(whichThumb!=0){
					int middleNumber=halfPointerWidth;
					halfPointerWidth=halfPointerHeight;
					halfPointerHeight=middleNumber;
				}
			}

			// With x 150, y 20, half width 10 and half height 12, the anchor is Rect(140, 8, 160,
			// 32).
			int l = x - halfPointerWidth;
			int t = y - halfPointerHeight;
			int r = l + 2 * halfPointerWidth;
			int b = t + 2 * halfPointerHeight;

			Rect rect = new Rect(l, t, r, b);
			policyInfo.put("POPUP_ANCHOR_RECT", rect);
			
			ArrayList<RWPanelStackDef.EnumRWInfoWindowPlacementType> preferredPlacements = new ArrayList<>();
			if (selectorDef.isHorizontalOriented()) {
				preferredPlacements.add(RWPanelStackDef.EnumRWInfoWindowPlacementType.EnumRWInfoWindowPlacementTop);
			} else {
				preferredPlacements.add(RWPanelStackDef.EnumRWInfoWindowPlacementType.EnumRWInfoWindowPlacementRight);
			}
			policyInfo.put("POPUP_PREFERRED_PLACEMENTS", preferredPlacements);
		}

		// Without a delegate the selection is built but goes nowhere.
		if (this.delegate != null) {
			delegate.onSelectionChanged(this.selector, currentSeletion, policyInfo);
		}

	}
		
	/**
	 * Creates the tooltip popup and the views that updateInfoWindow fills; it runs before any
	 * tooltip text is set.
	 */
	private void newPop(){
		toolTipWindow = new PopupWindow(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		parentLayout= (LinearLayout) inflater.inflate(R.layout.tooltip, MetricSliderSelectorViewer.this, false);
		textView= (TextView) parentLayout.findViewById(R.id.current_value_content);
		toolTipWindow.setContentView(parentLayout);
		toolTipWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		toolTipWindow.setOutsideTouchable(true);
	}
	
	/**
	 * The button tags "include" and "exclude" choose the mode. selectorDef is written on every
	 * pick, but the slider, the check marks and the pending-request flag change only when the mode
	 * really differs.
	 */
	public void chooseIncludeOrExclulde(View view){
		String flag = (String)view.getTag();
		if(flag!=null){
			boolean changed=false;
			if(flag.equals("include")){
				this.includeButton.setTextColor(selectionColor);
				this.excludeButton.setTextColor(Color.BLACK);
				selectorDef.setIncludeOrExclude(true);
				if(!slider.isInculde()){
					includeButton.setChecked(true);
					excludeButton.setChecked(false);
					slider.setInclude(true);
					selectorIncludeModeIsChanged=true;
					changed=true;
				}				
			}else if(flag.equals("exclude")){
				this.includeButton.setTextColor(Color.BLACK);
				this.excludeButton.setTextColor(selectionColor);
				selectorDef.setIncludeOrExclude(false);
				if(slider.isInculde()){
					includeButton.setChecked(false);
					excludeButton.setChecked(true);
					slider.setInclude(false);
					selectorIncludeModeIsChanged=true;
					changed = true;
				}
			}
			// Redraws the slider only after a real mode change.
			if(changed){
				slider.updateStatus(1, true);
			}
		} 
		
		// Dismisses the popup in every case, untagged views included, so this method relies on the
		// popup having been created.
		includeOrExcludePopupWindow.dismiss();
	}


	/**
	 * End labels show the selector bounds in the same format as the current value, left- and
	 * right-aligned under the bar.
	 */
	private void initMinAndMaxValue(){
		minValue.setText(formatDoubleValue(absMin));
		maxValue.setText(formatDoubleValue(absMax));
		FormatUtils.applyTextFormat(selectorViewerController, selectorDef.getFormat(), minValue);
		FormatUtils.applyTextFormat(selectorViewerController,selectorDef.getFormat(), maxValue);
		minValue.getPaint().setAntiAlias(true);
		maxValue.getPaint().setAntiAlias(true);
		
		minValue.setGravity(Gravity.LEFT);
		maxValue.setGravity(Gravity.RIGHT);
	}

	@Override
	protected View newContentView() {
		// initVars must run first: setMinAndMax, initMinAndMaxValue and every formatting call read
		// absMin, absMax, decimal and qualifyType.
		initVars();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout metricSliderSelector = (LinearLayout) inflater.inflate(
				R.layout.metric_slider_selector, MetricSliderSelectorViewer.this,
				false);

		currentSelection = (TextView) metricSliderSelector.findViewById(R.id.current_value);
		FormatUtils.applyTextFormat(selectorViewerController,selectorDef.getFormat(), currentSelection);
		
		currentSelection.setGravity(Gravity.LEFT|Gravity.TOP);

		minValue = (TextView) metricSliderSelector.findViewById(R.id.minValue);
		maxValue = (TextView) metricSliderSelector.findViewById(R.id.maxValue);
		infoImage =(ImageView) metricSliderSelector.findViewById(R.id.slider_info_image);
		
		slider = (RangeSeekBar<Double>) metricSliderSelector
				.findViewById(R.id.metric_slider);

		slider.setMinAndMax(absMin, absMax);
		slider.setSelectorTag("MetricSliderSelector");
		slider.setInclude(selectorDef.isInclude());
		slider.setQualifyTpye(selector.getMetricConditionType());
		// The mode is computed again here before being handed to the slider.
		qualifyOnValueOrRankOrPercent=getFunctionType();
		slider.setQualifyOnValueOrRankOrPercent(qualifyOnValueOrRankOrPercent);
		RangeSeekBar.OnRangeSeekBarChangeListener<Double> listener= new RangeSeekBar.OnRangeSeekBarChangeListener<Double>(){

			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
					Double minValue, Double maxValue, int whichImage,
					boolean doneTouch) {
				process(bar, minValue, maxValue, whichImage, doneTouch);
			}
		};
		slider.setOnRangeSeekBarChangeListener(listener);
		
		initMinAndMaxValue();
		// The listener is set before the thumbs are seeded, and the label is then built from the
		// saved ranges.
		updateSelections(slider);
		// Without a target the slider is disabled and its labels hidden, and the info image gets
		// no touch listener, so the mode cannot change.
		if(!selectorHasTarget()){
			slider.setEnabled(false);
			minValue.setVisibility(View.INVISIBLE);
			maxValue.setVisibility(View.INVISIBLE);
			currentSelection.setVisibility(View.INVISIBLE);
		} else {
			infoImage.setOnTouchListener(new OnTouchListener(){

				@Override
				public boolean onTouch(View touchedView, MotionEvent event) {
					// Every touch event opens the popup and is consumed, so the image handles no
					// other gestures.
					popUpIncludeOrExcludeWindow();
					return true;
				}
			});
		}
		
		return metricSliderSelector;

	}

	/**
	 * Loads bounds and decimal places, then overrides them for rank and percent types: ranks run
	 * from 1 to the element count, and percentages from 0 to 1 with no decimals.
	 */
	private void initVars(){

		decimal = ((RWConditionSelectorDef)selectorDef).getDecimalPlaces();
		formatMask = ((RWConditionSelectorDef)selectorDef).getFormatMask();
		absMax = selector.getMax();
		absMin= selector.getMin();
		
		int qualify = selector.getMetricConditionType();

		// The condition type is used directly as an index into QualifyType, so it must be 0 to 4
		// and the enum order must follow the type codes.
		qualifyType = QualifyType.values()[qualify];
		switch(qualifyType){
			case RANK_HIGHEST:
			case RANK_LOWEST:
				decimal=0;
				absMin=1;
				absMax=selector.getCount();
				break;
			case RANK_PERCENT_HIGHEST:
			case RANK_PERCENT_LOWEST:
				decimal=0;
				absMin=0;
				absMax=1;
				break;
		default:
			break;
		}
	}

	/**
	 * Treats two values as equal when they differ by less than 10 to the minus decimal. Percent
	 * mode uses two places, so 0.01 (one percent) is the tolerance: with decimal 2, 3.004 and 3.0
	 * are equal.
	 */
	private boolean doubleEquals(double a, double b){
		boolean isEquals=true;
			//tolerance of one unit in the last shown decimal place
			double error=1;
			int bit=decimal;
			if(qualifyOnValueOrRankOrPercent ==EnumWebFunctionType.WebFunctionTypePercentQual){
				bit=2;
			}
			for(int i=0;i<bit;i++){
				error/=10;
			}
			if(a!=b){
				if(Math.abs(a-b)<error){
					
				}else{
					isEquals=false;	
				}
			}
		return  isEquals;
	}


	/**
	 * NaN yields an empty string. Value mode uses the format mask, with quotes removed when it
	 * contains "$". Rank mode truncates, so 4.9 gives "4". Percent mode uses the default locale's
	 * percent format with rounding down, so 0.999 shows as 99%.
	 */
	private String formatDoubleValue(double doubleValue) {
		String value = "";
		if (!Double.isNaN(doubleValue)) {
			if (qualifyType==QualifyType.VALUE) {
				String realFormat = formatMask;
				if(formatMask !=null &&formatMask.contains("$")){
					realFormat = realFormat.replace("\"", "");
				}
				DecimalFormat formatter = new DecimalFormat(realFormat);
				formatter.setMaximumFractionDigits(decimal);
				value = formatter.format(doubleValue);
			} else if((qualifyType==QualifyType.RANK_HIGHEST) ||(qualifyType==QualifyType.RANK_LOWEST) ){
				value = ((int)doubleValue) +"";
			} else if ((qualifyType==QualifyType.RANK_PERCENT_HIGHEST) ||(qualifyType==QualifyType.RANK_PERCENT_LOWEST)) {
				NumberFormat formater =NumberFormat.getPercentInstance();
				//final value is 100 max, so that maximum 3 integer digits is enough.
				formater.setMaximumIntegerDigits(3);
				formater.setMaximumFractionDigits(decimal);
				
				formater.setRoundingMode(RoundingMode.DOWN);
				value = formater.format(doubleValue);
			}
		} 
		return value;
		
	}
	
	@Override
	public void adjustFormatAfterRotate(){
		if (this.includeOrExcludePopupWindow != null
				&& includeOrExcludePopupWindow.isShowing()) {
			includeOrExcludePopupWindow.dismiss();
		}
		if(toolTipWindow != null && toolTipWindow.isShowing()){
			toolTipWindow.dismiss();
		}
		slider.unTouch();
	}
	
	/**
	 * Maximum fraction digits shown and used in doubleEquals; forced to 0 for rank and percent
	 * types.
	 */
	private int decimal;
	private double absMin;//selector min, or the lowest rank or percent
	private double absMax;//selector max, or the element count or full percent
	private String formatMask;
	/**
	 * Constant order must follow the metric condition type codes 0 to 4, because initVars indexes
	 * values() with that code.
	 */
	enum QualifyType{
		VALUE, 
		RANK_HIGHEST, 
		RANK_LOWEST,
		RANK_PERCENT_HIGHEST,
		RANK_PERCENT_LOWEST,
	}
	
	private QualifyType qualifyType;
	
}
