/*
 * Shows a labelled slider whose value comes either from a numeric range with a step or from a list
 * of allowed strings, both supplied by the delegate. initializeControl builds the label and seek
 * bar once, and on every call re-reads the raw value, positions the slider and installs a
 * listener. While the user drags, the listener snaps the position, shows a localized number in the
 * label, and reports the value to the delegate when the drag ends. onMeasure measures the slider
 * first, then calculateRects splits the width into label and slider rectangles that onLayout uses,
 * so measure must run before layout.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralrerix.android.utils.FormatUtils;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

public class InputControlSlider extends InputControlBase {
	private ExtendedSeekBar slider;
	private TextView valueLabel;
	private double minValue;
	private double maxValue;
	private double interval;
	/**
	 * Allowed values for list mode; the slider position is an index into this list.
	 */
	private ArrayList<String> manualValues;
	private boolean isInline;
	private boolean isCalculated;
	/**
	 * Last value picked by dragging; null until a drag happens, so releasing the thumb without a
	 * drag reports nothing.
	 */
	private String currentValue;
	/**
	 * Cache key: the label and slider rectangles are rebuilt only when the drawable area differs
	 * from this one.
	 */
	private Rect lastDrawableRect;
	/**
	 * Vertical offset that centres the content in the fixed popover height; assigned only in
	 * non-inline measuring, so inline mode keeps it at 0.
	 */
	private int LAYOUT_PADDING_VERTICAL;
	private static final int PADDING = 7;
	private Rect sliderRect;
	private Rect labelRect;
	/**
	 * Sizes stored by a zoom; zero means onMeasure uses the incoming spec size instead.
	 */
	private int measuredWidth = 0;
	private int measuredHeight = 0;
	/**
	 * Height in dp used outside inline mode.
	 */
	private static final int HEIGHT_FOR_POPOVER = 64;

	public InputControlSlider(Context context, IInputControlBaseDelegate delegate) {
		super(context, delegate);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void initializeControl() {
		// True only on the first call; views are created and added once, while the value and
		// listener are refreshed on every call.
		boolean isInitialization = false;
		if (null == slider) isInitialization = true;
		if(isInitialization) {
			slider = new ExtendedSeekBar(getContext());
			valueLabel = new TextView(getContext());

			isInline = ((IInputControlSliderDelegate)getDelegate()).isInline();

			// Init slider
			isCalculated = ((IInputControlSliderDelegate)getDelegate()).isCalculated();
			if(isCalculated) {
				maxValue = ((IInputControlSliderDelegate)getDelegate()).getMaxValue();
				minValue = ((IInputControlSliderDelegate)getDelegate()).getMinValue();
				interval = ((IInputControlSliderDelegate)getDelegate()).getInterval();
				slider.setMaximumValue(maxValue);
				slider.setMinimumValue(minValue);
			} else {
				manualValues = ((IInputControlSliderDelegate)getDelegate()).getValueList();
				// List mode maps positions to indices, so a list of 3 values gives a range of 0 to
				// 2 in steps of 1.
				maxValue = manualValues.size() - 1;
				minValue = 0;
				interval = 1;
				slider.setMaximumValue(maxValue);
				slider.setMinimumValue(minValue);
			}
			// Label Alignment
			int horizontalAlignment = getDelegate().getHorizontalAlignment();
			// Alignment code 0 is left, 1 is centre, and any other value is right.
			switch (horizontalAlignment) {
			case 0:
				valueLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				break;
			case 1:
				valueLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
				break;
			default:
				valueLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				break;
			}
			valueLabel.setLines(1);
		}
		// Get the initial value.
		String value = getDelegate().getRawValue();
		// Cleared so a value from a previous drag is not reported again after re-initialization.
		currentValue = null;
		// Selects the index of the matching list entry; if nothing matches, the last iteration
		// falls back to index 0. An empty list sets no position at all.
		if (!isCalculated) {
			int lSize = manualValues.size();
			for (int i = 0; i < lSize; i++) {
				if(value.equals(manualValues.get(i))) {
					slider.setDoubleValue(i);
					break;
				}
				if(i == lSize -1)
					slider.setDoubleValue(0);
			}
		} else {
			// A non-numeric raw value falls back to minValue through getDoubleValue.
			slider.setDoubleValue(getDoubleValue(value));
		}

		// Label setting
		String label = getDelegate().getOriginalValue();
		valueLabel.setText(label);
		// Set OnSeekBarChangeListener to monitor the changes of slider.
		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					// Keeps parents from taking over the touch stream, so a drag inside a
					// scrolling parent stays on the slider.
					requestDisallowInterceptTouchEvent(true);
					ExtendedSeekBar slider = (ExtendedSeekBar)seekBar;
					double value = slider.getDoubleValue();
					if(isCalculated) {
						// Snaps to a multiple of interval counted from zero. For example, 7.3 with
						// interval 2.5 gives round(2.92) = 3, which becomes "7.5". BigDecimal
						// avoids results like 0.30000000000000004 for 3 × 0.1.
						int count = (int) Math.round(value / interval);
						currentValue = String.valueOf(BigDecimal.valueOf(interval).multiply(BigDecimal.valueOf(count)));
					} else {
						// The cast truncates the position to the list index.
						currentValue = manualValues.get((int) value);
					}
					valueLabel.setText(getLocalizedNumberString(currentValue));
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Sends both the localized display string and the raw value.
				if (null != currentValue)
					getDelegate().onValueChanged(getLocalizedNumberString(currentValue), currentValue);
			}
		});
		// Initial UI layout; outside inline mode the slider gets a fixed height.
		if(isInitialization) {
			setPadding(PADDING, 0, PADDING, 0);
			RelativeLayout.LayoutParams layoutLabel = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutLabel.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutLabel.addRule(RelativeLayout.CENTER_VERTICAL);
			addView(valueLabel, layoutLabel);

			// The id lets the RIGHT_OF rule below reference the label, so it must be set before
			// that rule is added.
			valueLabel.setId(1);
			RelativeLayout.LayoutParams layoutSlider = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Outside inline mode the slider takes the popover height and the full width.
			if (!((IInputControlSliderDelegate)getDelegate()).isInline()) {
				layoutSlider.height = FormatUtils.dpsToPixelsInt(HEIGHT_FOR_POPOVER,getContext());
				layoutSlider.width = RelativeLayout.LayoutParams.FILL_PARENT;
			}
			layoutSlider.addRule(RelativeLayout.RIGHT_OF, valueLabel.getId());
			layoutSlider.addRule(RelativeLayout.CENTER_VERTICAL);
			addView(slider, layoutSlider);
		}

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// position each visible child
		int counter = getChildCount();
		// TextView children are placed in labelRect; the slider and any other child, such as the
		// flag view, are placed in sliderRect. Both rectangles come from the latest onMeasure.
		for (int i = 0; i < counter; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				if (child instanceof TextView) {
					int absoluteTop = labelRect.top;
					child.layout(labelRect.left, absoluteTop, labelRect.right, labelRect.bottom);
				} else {
					if (child instanceof ExtendedSeekBar) {
						int absoluteTop = sliderRect.top;
						child.layout(sliderRect.left,
								absoluteTop, sliderRect.right,
								sliderRect.bottom);
					} else { // FlagView
						int absoluteTop = sliderRect.top;
						child.layout(sliderRect.left,
								absoluteTop, sliderRect.right,
								sliderRect.bottom);
					}
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A size stored by onDocumentDidZoom takes precedence over the spec.
		int fixWidth = measuredWidth == 0 ? MeasureSpec
				.getSize(widthMeasureSpec) : measuredWidth;
				int fixHeight = measuredHeight == 0 ? MeasureSpec
						.getSize(heightMeasureSpec) : measuredHeight;

						IInputControlSliderDelegate delegate = (IInputControlSliderDelegate) getDelegate();
						// The font size is applied only when it is positive and differs from the
						// current size, so measuring does not reset it each pass.
						if (delegate.getFontSize() > 0) {
							if (delegate.getFontSize() != valueLabel.getTextSize())
								valueLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
										delegate.getFontSize());
						}

						if (null != mFlagView) { 
							if (mFlagView.getScaleRatio() != delegate.getScaleRatio()) {
								mFlagView.setScaleRatio(delegate.getScaleRatio());
							}
						}

						// Exact width with unconstrained height lets the slider report its natural
						// height, which sets the inline control height.
						int widthSpec = MeasureSpec.makeMeasureSpec(fixWidth, MeasureSpec.EXACTLY);
						int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

						slider.measure(widthSpec, heightSpec);

						if(((IInputControlSliderDelegate)getDelegate()).isInline()) {
							setMeasuredDimension(fixWidth, slider.getMeasuredHeight());
						} else {
							// Example: 64 dp at density 2 is 128 px; a 48 px slider gives a
							// vertical padding of 40 px.
							fixHeight = FormatUtils.dpsToPixelsInt(HEIGHT_FOR_POPOVER, getContext());
							setMeasuredDimension(fixWidth, fixHeight);
							LAYOUT_PADDING_VERTICAL = (fixHeight - slider.getMeasuredHeight()) / 2;
						}

						// Runs after slider.measure because calculateRects reads the slider's
						// measured height.
						calculateRects(fixWidth);

						// The label was measured unconstrained inside calculateRects and is now
						// measured again to fit its rectangle exactly.
						int childWidthSpec = MeasureSpec.makeMeasureSpec(labelRect.width(), MeasureSpec.EXACTLY);
						int childHeightSpec = MeasureSpec.makeMeasureSpec(labelRect.height(), MeasureSpec.EXACTLY);

						valueLabel.measure(childWidthSpec, childHeightSpec);
						if(mFlagView!=null){
							childWidthSpec = MeasureSpec.makeMeasureSpec(sliderRect.width(),
									MeasureSpec.EXACTLY);
							childHeightSpec = MeasureSpec.makeMeasureSpec(sliderRect.height(),
									MeasureSpec.EXACTLY);
							mFlagView.measure(childWidthSpec, childHeightSpec);
						}

						int counter = getChildCount();
						for (int i = 0; i < counter; i++) {
							View child = getChildAt(i);
							// When the delegate asks for resizing, the measured size grows to fit
							// the largest child.
							if (getDelegate().needsResize())
								setMeasuredDimension(Math.max(getMeasuredWidth(), child.getMeasuredWidth()), Math.max(getMeasuredHeight(), child.getMeasuredHeight()));
						}

	}

	@Override
	public void onDocumentDidZoom(float oldScaleRatio, float newScaleRatio) {
		// Inline only; a zero old ratio is skipped to avoid dividing by zero. Going from 1.0 to
		// 1.5 turns a 20 px text into 30 px and a 200 px width into a stored 300 px for the next
		// onMeasure.
		if (((IInputControlSliderDelegate)getDelegate()).isInline() && oldScaleRatio != 0) {
			float needScaleFactor = newScaleRatio / oldScaleRatio;
			float valueTextSize = valueLabel.getTextSize();
			float newTextSize = valueTextSize * needScaleFactor;
			valueLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
			if(null != mFlagView){
				mFlagView.setScaleRatio(mFlagView.getScaleRatio() * needScaleFactor);
			}
			measuredWidth = Math.round(getWidth() * needScaleFactor);
			measuredHeight = Math.round(getHeight() * needScaleFactor);
		}
	}

	/**
	 * Gives the label the space from PADDING to a percentage of the width and the slider the rest,
	 * minus PADDING. For width 400 at 25%, the label spans 7–100 and the slider 100–393, both
	 * shifted down by LAYOUT_PADDING_VERTICAL.
	 */
	private void calculateRects(int fixWidth) {
		int childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		valueLabel.measure(childWidthSpec, childHeightSpec);

		Rect drawableRect = new Rect(0, 0, fixWidth, Math.max(slider.getMeasuredHeight(), valueLabel.getMeasuredHeight()));

		// equals(null) is false, so the first call always computes the rectangles.
		if (!drawableRect.equals(lastDrawableRect)) {
			lastDrawableRect = drawableRect;
			int active_width = (int) (((IInputControlSliderDelegate) getDelegate()).getLabelDisplayWidthPercentage() / 100.0 * drawableRect.width());
			labelRect = new Rect(PADDING, drawableRect.top + LAYOUT_PADDING_VERTICAL, active_width, drawableRect.bottom + LAYOUT_PADDING_VERTICAL);
			sliderRect = new Rect(active_width, drawableRect.top + LAYOUT_PADDING_VERTICAL, drawableRect.right - PADDING, drawableRect.bottom + LAYOUT_PADDING_VERTICAL);
		}
	}

	/**
	 * Any parse failure, including a null string, yields minValue.
	 */
	private double getDoubleValue(String stringValue) {
		double value;
		try {
			value = Double.parseDouble(stringValue);
		} catch (Exception ex) {
			value = minValue;
		}

		return value;
	}
	/**
	 * Parses the string as a US number and re-formats it in the current locale, for example
	 * "1234.5" to "1.234,5" in German. The default instance keeps at most three fraction digits.
	 * An unparseable string is returned unchanged.
	 */
	private String getLocalizedNumberString(String numString) {
		if (null == numString || numString.length() == 0) return numString;
		try {
		    NumberFormat formater = NumberFormat.getInstance(Locale.US);
		    Number number = formater.parse(numString);

		    Locale currentLocale = FormatUtils.getCurrentLocale();
		    formater = NumberFormat.getInstance(currentLocale);
		    numString = formater.format(number);
		} catch (ParseException e) {
			// try to parse number failed;
		}

	    return numString;
	}
}
