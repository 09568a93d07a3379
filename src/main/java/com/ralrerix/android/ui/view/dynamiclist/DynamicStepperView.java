/*
 * Shows a numeric prompt as a value between a minus and a plus button that move it by a fixed step
 * within the range from mMin to mMax. layoutViews reads the bounds, the stored value and the
 * "Interval" step from the bound prompt, then wires the buttons. Each click clamps mValue,
 * refreshes which buttons are enabled via updateButton, and calls update to redraw the text and
 * report the value through notifyChange. The button images are StateListDrawables, so enabling or
 * disabling a button also switches its picture.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrerix.android.model.prompt.ValuePrompt;
import com.ralrerix.android.model.prompt.ValuePromptBase;
import com.ralrerix.android.ui.controller.ValueInputController;
import com.ralrerix.android.websdk.R;

public class DynamicStepperView extends DynamicValueItemView {
    /**
     * Defaults used when the prompt gives no bound, so an unbounded side is limited only by the
     * double range.
     */
    private static final double LOWER_BOUND = -1 * Double.MAX_VALUE; // -1.8E308
    private static final double UPPER_BOUND = Double.MAX_VALUE; // 1.8E308

    private TextView mStepperTitle, mValueDisplay;
    private ImageView leftButton, rightButton;

    private double mMin = LOWER_BOUND;
    private double mMax = UPPER_BOUND;
    private double mValue = 0;
    /**
     * Amount added or removed per click; stays 1 when the prompt has no "Interval" property.
     */
    private double mStep = 1.0;
    private View mBaseView;
    private StateListDrawable leftButtonDrawable, rightButtonDrawable;

    public DynamicStepperView(Context context) {
        super(context);
    }

    @Override
    protected View inflateView() {
        if (mBaseView == null) {
            mBaseView = ((Activity) getContext()).getLayoutInflater().
                    inflate(R.layout.dynamic_list_item_stepper, this, false);
        }

        return mBaseView;
    }

    /**
     * Overridden with an empty body, so no header layout runs for this row; the title is written
     * into steppertitle further down.
     */
    @Override
    protected void layoutHeaderViews() {
    }

    @Override
    public void layoutViews() {
        super.layoutViews();

        final ValuePrompt<String> dataItem = (ValuePrompt<String>) getDataItem();

        if (dataItem.getMinValue() != null) {
            mMin = dataItem.parseDouble(dataItem.getMinValue());
        }

        if (dataItem.getMaxValue() != null) {
            mMax = dataItem.parseDouble(dataItem.getMaxValue());
        }

        String lValue = ((ValueInputController) getDataItem().getChildDataController()).getValue();

        if (lValue != null && !"".equals(lValue)) {
            mValue = dataItem.parseDouble(lValue);
        } else if (Math.signum(mMin) * Math.signum(mMax) < 0) {
            mValue = 0.0;
        } else if (dataItem.getMinValue() != null) {
            mValue = mMin;
        } else {
            mValue = mMax;
        }

        if (getDataItem().getPromptPropertyValue("Interval") != null) {
            mStep = dataItem.parseDouble(getDataItem().getPromptPropertyValue("Interval"));
        }

        mStepperTitle = (TextView) findViewById(R.id.steppertitle);
        mValueDisplay = (TextView) findViewById(R.id.stepperValue);
        leftButton = (ImageView) findViewById(R.id.stepperleftbutton);
        rightButton = (ImageView) findViewById(R.id.stepperrightbutton);

        leftButton.setImageDrawable(getButtonDrawable(true));
        rightButton.setImageDrawable(getButtonDrawable(false));

        // Both buttons get their touch area widened by the prompt_stepper_touch_width dimension.
        int touchWidth = getResources().getDimensionPixelSize(R.dimen.prompt_stepper_touch_width);
        extendTouchArea(leftButton, touchWidth, false);
        extendTouchArea(rightButton, touchWidth, false);

        if (mStepperTitle != null) {
            mStepperTitle.setText(getDataItem().getTitle());
        }

        // The first display passes a null pattern, while later updates go through
        // formatToDisplayPattern.
        String strValue = dataItem.formatDoubleToDisplayPattern(mValue, null);

        if (mValueDisplay != null) {
            mValueDisplay.setText(strValue);
            updateValueTextSize();
        }

        // A zero or non-finite step disables both buttons for good, because updateButton skips its
        // checks under the same condition.
        if ((mStep == 0) || isNotFinite(mStep)) {
            if (leftButton != null) {
                leftButton.setEnabled(false);
            }

            if (rightButton != null) {
                rightButton.setEnabled(false);
            }
        }

        if (leftButton != null) {
            leftButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clamps at mMin: value 1, step 2 and min 0 give 0. canStepSmaller is then
                    // false, so the minus button is disabled.
                    mValue = (mValue - mStep < mMin) ? mMin : mValue - mStep;
                    updateButton();
                    update();
                }
            });
        }

        if (rightButton != null) {
            rightButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clamps at mMax the same way, e.g. value 9, step 2 and max 10 give 10, which
                    // disables the plus button.
                    mValue = (mValue + mStep > mMax) ? mMax : mValue + mStep;
                    updateButton();
                    update();
                }
            });
        }

        updateButton();
    }

    /**
     * Builds each drawable once and caches it. The negated state_enabled entry matches a disabled
     * button, so a setEnabled call alone picks the matching image.
     */
    private StateListDrawable getButtonDrawable(boolean left) {
        StateListDrawable drawable;
        if (left) {
            if (leftButtonDrawable == null) {
                leftButtonDrawable = new StateListDrawable();
                Drawable enableDrawable = getContext().getResources().getDrawable(R.drawable.mstr_stepper_less);
                Drawable disableDrawable = getContext().getResources().getDrawable(R.drawable.mstr_stepper_less_disable);
                leftButtonDrawable.addState(new int[]{android.R.attr.state_enabled}, enableDrawable);
                leftButtonDrawable.addState(new int[]{-android.R.attr.state_enabled}, disableDrawable);
            }

            drawable = leftButtonDrawable;
        } else {
            if (rightButtonDrawable == null) {
                rightButtonDrawable = new StateListDrawable();
                Drawable enableDrawable = getContext().getResources().getDrawable(R.drawable.mstr_stepper_more);
                Drawable disableDrawable = getContext().getResources().getDrawable(R.drawable.mstr_stepper_more_disable);
                rightButtonDrawable.addState(new int[]{android.R.attr.state_enabled}, enableDrawable);
                rightButtonDrawable.addState(new int[]{-android.R.attr.state_enabled}, disableDrawable);
            }

            drawable = rightButtonDrawable;
        }

        return drawable;

    }

    @Override
    public boolean needFullTouchFeedBack() {
        return false;
    }

    /**
     * Text longer than six characters gets the small text dimension; anything shorter gets the
     * large one.
     */
    private void updateValueTextSize() {
        if (mValueDisplay != null) {
            String text = String.valueOf(mValueDisplay.getText());
            int textSizeId = text.length() > 6 ? R.dimen.prompt_stepper_small_text_size : R.dimen.prompt_stepper_large_text_size;
            mValueDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(textSizeId));
        }
    }

    /**
     * Both buttons must exist and the step must be nonzero and finite; otherwise the enabled
     * states are left as they are.
     */
    private void updateButton() {
        if ((leftButton != null) && (rightButton != null) && (mStep != 0) && !isNotFinite(mStep)) {
            if (canStepSmaller()) {
                leftButton.setEnabled(true);
            } else {
                leftButton.setEnabled(false);
            }

            if (canStepGreater()) {
                rightButton.setEnabled(true);
            } else {
                rightButton.setEnabled(false);
            }
        }
    }

    /**
     * Runs after every click. The prompt receives the value in its input pattern, while the
     * display uses the display pattern.
     */
    private void update() {
        String strValue = ((ValuePromptBase) getDataItem()).
                formatToDisplayPattern(mValue);

        if (mValueDisplay != null) {
            mValueDisplay.setText(strValue);
        }
        notifyChange(((ValuePromptBase) getDataItem()).formatToInputPattern(mValue));
        updateValueTextSize();
    }

    /**
     * The comparison is strict, so once the value equals mMin the minus button turns disabled;
     * canStepGreater does the same at mMax.
     */
    private boolean canStepSmaller() {
        return mValue > mMin;
    }

    private boolean canStepGreater() {
        return mValue < mMax;
    }

    private boolean isNotFinite(double value) {
        return (Double.isInfinite(value) || Double.isNaN(value));
    }
}
