/*
 * Builds a Likert-scale input from a LikertScaleBar of radio buttons plus two text labels naming
 * the lowest and highest choices. The values, font size and scale ratio come from a delegate that
 * must implement IInputControlLikertDelegate. initializeControl creates the three children once
 * and then fills them through setInitValue, which must run before any measure pass because
 * calculateRects reads mDelegate and mValueList. onMeasure recomputes the bar width and rescales
 * the children when the delegate's ratio has moved, and onLayout stacks the bar, lowest label and
 * highest label inside the delegate's aligned rectangle. A checked radio is reported back to the
 * delegate as the new value.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Pair;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.websdk.R;

import java.util.ArrayList;

public class InputControlLikert extends InputControlBase implements LikertScaleBar.OnCheckChangedListener {

    /**
     * The view shows the Likert scales.
     */
    private LikertScaleBar mLikertBar;
    /**
     * The view shows the label for the lowest number.
     */
    private TextView mLowestLabel;
    /**
     * The view shows the label for the highest number.
     */
    private TextView mHighestLabel;
    /**
     * The Rect for the likert bar.
     */
    private Rect mLikertBarRect;

    /**
     * The delegate.(Modified when {@Link #setInitValue() setInitValue} being invoked)
     */
    private IInputControlLikertDelegate mDelegate;

    /**
     * The value list.
     */
    private ArrayList<Pair<String, String>> mValueList;
    
    /**
     * The scale ratio(Modified when {@Link #calculateRects() calculaterRects} being invoked)
     */
    private float mScaleRatio = 1;

    public InputControlLikert(Context context, IInputControlBaseDelegate delegate) {
        super(context, delegate);
    }

    @Override
    public void initializeControl() {
        // Each child is created only if it is missing, so repeated calls reuse the existing views
        // and only refresh their content through setInitValue.
        if (mLikertBar == null) {

            mLikertBar = LikertScaleBar.fromXML(getContext());
            mLikertBar.setOnCheckChangedListener(this);
            RelativeLayout.LayoutParams likertBarParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            likertBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            this.addView(mLikertBar, likertBarParams);
            // The ids 1 and 2 let the labels' RelativeLayout BELOW rules refer to the bar and the
            // lowest label, although onLayout positions all children explicitly anyway.
            mLikertBar.setId(1);
        }

        if (mLowestLabel == null) {
            mLowestLabel = new TextView(getContext());
            RelativeLayout.LayoutParams lowestLabelParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lowestLabelParams.addRule(RelativeLayout.BELOW, mLikertBar.getId());
            this.addView(mLowestLabel, lowestLabelParams);
            mLowestLabel.setId(2);
        }

        if (mHighestLabel == null) {
            mHighestLabel = new TextView(getContext());
            RelativeLayout.LayoutParams highestLabelParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            highestLabelParams.addRule(RelativeLayout.BELOW, mLowestLabel.getId());
            this.addView(mHighestLabel, highestLabelParams);
        }

        setInitValue();

    }

    protected void setInitValue() {

        // The cast requires the delegate passed to the constructor to implement
        // IInputControlLikertDelegate; any other delegate makes this throw ClassCastException.
        mDelegate = (IInputControlLikertDelegate) this.getDelegate();

        mValueList = mDelegate.getLikertValueList();
        String initValue = mDelegate.getOriginalValue();

        float fontSize = mDelegate.getFontSize();

        mLikertBar.setRadioBtns(mValueList, initValue, fontSize);

        int valueListSize = mValueList.size();
        // An empty value list leaves both labels untouched. Otherwise each label shows the first
        // element of the first or last pair, a colon, and the delegate's label text, so a list
        // whose last pair starts with "5" shows "5: " followed by the highest label.
        if (valueListSize >= 1) {
            String lowestIndexString = mValueList.get(0).first;
            String highestIndexString = mValueList.get(valueListSize - 1).first;

            // Sizes are set in raw pixels because the delegate's font size is used as a pixel
            // value here and in calculateRects.
            mLowestLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            mHighestLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

            mLowestLabel.setText(lowestIndexString + ": " + mDelegate.getLabelForLowest());
            mHighestLabel.setText(highestIndexString + ": " + mDelegate.getLabelForHighest());
        }

    }

    public void showEditingView() {

    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        final Rect inputControlWindowRect = getDelegate().rectOfControl();
        int likertBarMeasuredHeight = mLikertBar.getMeasuredHeight();
        int labelMeasureHeight = mLowestLabel.getMeasuredHeight();
        int likertBarMeasuredWidth = mLikertBar.getMeasuredWidth();
        int labelMeasureWidthLow = mLowestLabel.getMeasuredWidth();
        int labelMeasureWidthHigh = mHighestLabel.getMeasuredWidth();

        int maxWidth = likertBarMeasuredWidth;
        // The natural size is the bar plus two label rows, and both sides are clamped to the
        // control rectangle before the delegate aligns that box. For example, a 60 px bar and 20
        // px labels want 100 px, which an 80 px high control cuts to 80.
        int maxHeight = likertBarMeasuredHeight + labelMeasureHeight * 2;

        if (maxWidth >= inputControlWindowRect.width()) {
            maxWidth = inputControlWindowRect.width();
        }
        if (maxHeight >= inputControlWindowRect.height()) {
            maxHeight = inputControlWindowRect.height();
        }

        Rect alignedRect = this.getDelegate().alignedRectOfControl(maxWidth, maxHeight);

        // Children are placed at their own measured sizes, one row under another, starting at the
        // aligned corner; the clamped size only affects where that corner lands.
        mLikertBar.layout(alignedRect.left, alignedRect.top,
                alignedRect.left + likertBarMeasuredWidth, alignedRect.top
                        + likertBarMeasuredHeight);
        mLowestLabel.layout(alignedRect.left, alignedRect.top + likertBarMeasuredHeight,
                alignedRect.left + labelMeasureWidthLow, alignedRect.top + likertBarMeasuredHeight
                        + labelMeasureHeight);

        mHighestLabel.layout(alignedRect.left, alignedRect.top + likertBarMeasuredHeight
                + labelMeasureHeight, alignedRect.left + labelMeasureWidthHigh, alignedRect.top
                + likertBarMeasuredHeight + labelMeasureHeight * 2);

        if (mFlagView != null) {
            mFlagView.layout(0, 0, mFlagView.getMeasuredWidth(), mFlagView.getMeasuredHeight());
        }

    }

    protected void calculateRects() {
        // Stores the delegate's current ratio in mScaleRatio, which onMeasure compares with the
        // previous value to decide whether to rescale.
        mScaleRatio = getDelegate().getScaleRatio();
        final Rect inputControlWindowRect = getDelegate().rectOfControl();

        Resources resource = getContext().getResources();
        int marginBetweenRadios = resource
                .getDimensionPixelOffset(R.dimen.likert_scale_bar_margin_between_radios);

        float fontSize = mDelegate.getFontSize();
        Paint paint = new Paint();
        paint.setTextSize(fontSize);

        // Each radio cell is as wide as the larger of two values: the scaled radio drawable, and
        // the text width of the last value's key measured at the delegate's font size.
        int radioWidth = Math.round(resource
                .getDrawable(R.drawable.mstr_selector_radiobutton_unselected).getIntrinsicWidth()
                * mScaleRatio);
        int labelWidth = radioWidth;
        if (mValueList.size() >= 1) {
            labelWidth = (int) paint.measureText(mValueList.get(mValueList.size() - 1).first);
        }

        if (radioWidth <= labelWidth) {
            radioWidth = labelWidth;
        }

        int radioCount = mLikertBar.getRadioCnt();
        // For example, 5 radios 40 px wide with a 10 px margin need 5*40 + 4*10 = 240 px. The bar
        // then takes the larger of that and the control width, so it is never narrower than the
        // control; with no radios the formula goes negative and the control width wins.
        int prefBarWidth = radioCount * radioWidth + (radioCount - 1) * marginBetweenRadios;
        int barWidth = prefBarWidth > inputControlWindowRect.width() ? prefBarWidth
                : inputControlWindowRect.width();
        this.mLikertBarRect = new Rect(0, 0, barWidth, inputControlWindowRect.height());

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Rect inputControlWindowRect = getDelegate().rectOfControl();

        // Keeps the ratio already applied to the children so scaleViews can derive the relative
        // factor after calculateRects replaces mScaleRatio; a zero or unchanged ratio makes
        // scaleViews do nothing.
        float preScalRatio = mScaleRatio;

        calculateRects();
        scaleViews(preScalRatio, mScaleRatio, mDelegate.getFontSize());

        // The bar gets exactly the computed width and whatever height it wants, while each label
        // may use at most the control rectangle.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(mLikertBarRect.width(),
                MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mLikertBar.measure(widthMeasureSpec, heightMeasureSpec);

        widthMeasureSpec = MeasureSpec.makeMeasureSpec(inputControlWindowRect.width(),
                MeasureSpec.AT_MOST);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(inputControlWindowRect.height(),
                MeasureSpec.AT_MOST);
        mLowestLabel.measure(widthMeasureSpec, heightMeasureSpec);
        mHighestLabel.measure(widthMeasureSpec, heightMeasureSpec);

        // When the delegate asks for resizing, this view reports the bar width and the stacked
        // height of all three children; otherwise it takes the control rectangle's size.
        if (this.getDelegate().needsResize()) {
            this.setMeasuredDimension(mLikertBarRect.width(),
                    mLikertBar.getMeasuredHeight() + mLowestLabel.getMeasuredHeight()
                            + mHighestLabel.getMeasuredHeight());
        } else {
            this.setMeasuredDimension(inputControlWindowRect.width(),
                    inputControlWindowRect.height());
        }

        if (mFlagView != null) {
            // make the flag view occupy the current view's full area.
            final int flagWidthMeasureSpec = MeasureSpec.makeMeasureSpec(this.getMeasuredWidth(),
                    MeasureSpec.EXACTLY);
            final int flagHeightMeasureSpec = MeasureSpec.makeMeasureSpec(this.getMeasuredHeight(),
                    MeasureSpec.EXACTLY);

            mFlagView.measure(flagWidthMeasureSpec, flagHeightMeasureSpec);
        }

    }

    @Override
    public void onDocumentDidZoom(float oldScaleRatio, float newScaleRatio) {

        // Scales first and then records newScaleRatio, so the next onMeasure reads the same ratio
        // from the delegate, computes a factor of 1 and does not scale a second time.
        scaleViews(oldScaleRatio, newScaleRatio, mDelegate.getFontSize());
        mScaleRatio = newScaleRatio;
    }

    @Override
    public void onCheckChanged(String checkedVal) {

        // The checked value is passed as both arguments of onValueChanged.
        mDelegate.onValueChanged(checkedVal, checkedVal);

    }

    /**
     * Scale the LikertScaleBar and Likert labels.
     */
    private void scaleViews(float oldScaleRatio, float newScaleRatio, float fontSize) {
        if (oldScaleRatio == 0) {
            //if oldScaleRatio is not initialized yet, it is the fist time to calculate the scale ratio, return here. 
            return;
        }
        // The factor is relative: going from ratio 1.5 to 3 gives 2, so the buttons double in size
        // while the labels are reset to the absolute font size passed in.
        float needScaleFactor = newScaleRatio / oldScaleRatio;

        if (needScaleFactor == 1 || needScaleFactor < 0) {
            return;
        }

        mLowestLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        mHighestLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        // leave the radios' size proportional to the likert bar
        mLikertBar.scaleButtons(needScaleFactor, fontSize);
        if (mFlagView != null) {
            mFlagView.setScaleRatio(newScaleRatio);
        }

    }

}
