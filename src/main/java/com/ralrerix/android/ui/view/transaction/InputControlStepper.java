/*
 * Shows a numeric stepper: the range and interval come from the delegate, and the start value is
 * parsed from the original display string; these are passed to StepperViewBar. The control takes
 * the delegate's rectangle as its own size. The bar's width is computed as two button widths plus
 * a text area, all scaled by the scale ratio, and the bar's inner views are rescaled whenever that
 * ratio changes. onLayout places the bar inside the rectangle that the delegate aligns for the
 * bar's measured size.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;

import com.ralrerix.android.websdk.R;

import java.text.DecimalFormat;

public class InputControlStepper extends InputControlBase {
	private StepperViewBar mStepperViewBar;
	private Rect mRect;
	private float mScaleRatio = 1.0f;
	private IInputControlStepperDelegate mDelegate;

	public InputControlStepper(Context context,
			IInputControlBaseDelegate delegate) {
		super(context, delegate);
	}

	@Override
	public void initializeControl() {
		if (null == mStepperViewBar) {
			mStepperViewBar = StepperViewBar.fromXML(getContext());
			addView(mStepperViewBar);
		}

		setInitValue();
		this.mStepperViewBar.refreshState();
	}

	/**
	 * Left empty so the base class shows no editing view.
	 */
	@Override
	public void showEditingView() {
		// no editing view
	}

	private void setInitValue() {
		mDelegate = (IInputControlStepperDelegate) getDelegate();
		double minVal = mDelegate.getMinValue();
		double maxVal = mDelegate.getMaxValue();
		double interval = mDelegate.getInterval();
		String strValue = getDelegate().getOriginalValue();
		// Falls back to the minimum when the string holds no parsable number.
		double curValue = getDoubleValue(strValue, minVal);
		float fontSize = mDelegate.getFontSize();
		mStepperViewBar.setInitValue(minVal, maxVal, interval, curValue,
				fontSize, mDelegate);
	}

	private double getDoubleValue(String stringValue, double defalultValue) {
		// Removes everything except digits, dot, comma and minus, so "$1,234.50" becomes
		// "1,234.50". In a locale with comma grouping this parses to 1234.5; a parse failure keeps
		// the default.
		stringValue = stringValue.replaceAll("[^0-9.,-]+", "");
		DecimalFormat decimalFormat = new DecimalFormat();
		try {
			Number number = decimalFormat.parse(stringValue);
			defalultValue = number.doubleValue();
		} catch (Exception ex) {
			// do nothing
		}
		return defalultValue;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Rect tmpRect = getDelegate().rectOfControl();

		setMeasuredDimension(tmpRect.width(), tmpRect.height());
		// The previous ratio is saved before calculateSize updates it. The scale factor is 1 when
		// unchanged, or 2 when going from 1.0 to 2.0. After a zoom has already updated
		// mScaleRatio, this gives 1, so views are not scaled twice.
		float preSR = mScaleRatio;
		calculateSize(getDelegate().getScaleRatio());
		mStepperViewBar.scaleInnerViews(mScaleRatio / preSR,
				mDelegate.getFontSize());

		int childWidthSpec = MeasureSpec.makeMeasureSpec(mRect.width(),
				MeasureSpec.EXACTLY);
		// AT_MOST lets the bar be shorter than the computed height.
		int childHeightSpec = MeasureSpec.makeMeasureSpec(mRect.height(),
				MeasureSpec.AT_MOST);

		mStepperViewBar.measure(childWidthSpec, childHeightSpec);

		if (null != mFlagView) {
			childWidthSpec = MeasureSpec.makeMeasureSpec(tmpRect.width(),
					MeasureSpec.EXACTLY);
			childHeightSpec = MeasureSpec.makeMeasureSpec(tmpRect.height(),
					MeasureSpec.EXACTLY);
			mFlagView.measure(childWidthSpec, childHeightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The delegate positions the bar inside the control according to its alignment, using the
		// bar's measured size.
		Rect newRect = getDelegate().alignedRectOfControl(
				mStepperViewBar.getMeasuredWidth(),
				mStepperViewBar.getMeasuredHeight());
		mStepperViewBar.layout(newRect.left, newRect.top, newRect.right,
				newRect.bottom);
		if (null != mFlagView)
			mFlagView.layout(0, 0, mFlagView.getMeasuredWidth(),
					mFlagView.getMeasuredHeight());
	}

	@Override
	public void onDocumentDidZoom(float oldScaleRatio, float newScaleRatio) {
		// A zero old ratio is skipped to avoid dividing by zero.
		if (0 != oldScaleRatio) {
			float needScaleFactor = newScaleRatio / oldScaleRatio;
			mStepperViewBar.scaleInnerViews(needScaleFactor,
					mDelegate.getFontSize());
			calculateSize(newScaleRatio);
		}

		if (null != mFlagView)
			mFlagView.setScaleRatio(newScaleRatio);
	}

	private void calculateSize(float scaleRatio) {

		// Cached until the scale ratio changes.
		if (null != mRect && scaleRatio == mScaleRatio)
			return;

		Rect oriRect = getDelegate().rectOfControl();
		if (!getDelegate().needsResize())
			mRect = oriRect;

		mScaleRatio = scaleRatio;
		Resources resources = getResources();
		int widthOfLRBtn = Math.round(resources
				.getDrawable(R.drawable.mstr_txn_prompt_stepper_left_minor)
				.getIntrinsicWidth()
				* mScaleRatio);

		// Example: at ratio 1.5, 40 px buttons become 60 px each and a 100 px text area becomes
		// 150 px, for a total of 270 px.
		int stepperViewWidth = widthOfLRBtn
				* 2
				+ Math.round(resources
						.getDimensionPixelOffset(R.dimen.stepper_textarea_width)
						* mScaleRatio);
		// The height is taken unscaled from the delegate's rectangle.
		int stepperViewHeight = oriRect.height();
		mRect = new Rect(0, 0, stepperViewWidth, stepperViewHeight);
	}
}
