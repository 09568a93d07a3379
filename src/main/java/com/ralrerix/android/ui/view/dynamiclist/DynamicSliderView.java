/*
 * Shows a numeric prompt as a seek bar whose integer progress from 0 to intervalNum maps linearly
 * onto the prompt's min to max range. layoutViews reads the format, bounds and interval from the
 * bound ValuePromptImpl, sizes the bar, restores the stored value, then installs a listener.
 * getSeekBarProgress and getCurrentRawValue convert between progress and value using the shared
 * rangeMin, interval and intervalNum fields. While dragging, only the summary text changes; the
 * prompt is notified once, when the touch ends.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralrerix.android.model.ValuePromptImpl;
import com.ralrerix.android.model.prompt.ValuePromptBase;
import com.ralrerix.android.websdk.R;

import java.text.NumberFormat;

public class DynamicSliderView extends DynamicValueItemView {

    /**
     * Cap on the number of seek bar steps; a larger range gets a coarser interval instead of more
     * steps.
     */
    private static final int MAX_INTERVAL_NUM = 1000;
    private static final double LOWER_BOUND = -1 * Double.MAX_VALUE; // -1.8E308
    private static final double UPPER_BOUND = Double.MAX_VALUE; // 1.8E308

    private NumberFormat inputFormat = null;
    private String propertyPattern = null;

    /**
     * Seek bar maximum; progress equal to this maps exactly to rangeMax.
     */
    private int intervalNum = MAX_INTERVAL_NUM;
    private double rangeMin = LOWER_BOUND;
    private double rangeMax = UPPER_BOUND;
    private double interval = 0;
    /**
     * Value last computed from the progress, shared by the drag and release callbacks.
     */
    private double currentValue;

    private View baseView;
    private SeekBar seekBar;

    public DynamicSliderView(Context context) {
        super(context);
    }

    @Override
    protected View inflateView() {
        if (baseView == null) {
            baseView = ((Activity) getContext()).getLayoutInflater().
                    inflate(R.layout.dynamic_list_item_slider, this, false);
        }

        return baseView;
    }

    @Override
    public void layoutViews() {
        super.layoutViews();

        ValuePromptImpl item = (ValuePromptImpl) getDataItem();

        // A missing or "General" format means no display pattern; a format containing "$" has its
        // double quotes removed before use.
        propertyPattern = item.getPromptPropertyValue("Format");
        if (isEmptyString(propertyPattern) || propertyPattern.equals("General")) {
            propertyPattern = null;
        } else if (propertyPattern.contains("$")) {
            propertyPattern = propertyPattern.replace("\"", "");
        }

        if (!isEmptyString(item.getMinValue())) {
            rangeMin = item.parseDouble(item.getMinValue());
        }

        if (!isEmptyString(item.getMaxValue())) {
            rangeMax = item.parseDouble(item.getMaxValue());
        }

        if (!isEmptyString(item.getPromptPropertyValue("Interval")))
        {
            interval = item.parseDouble(item.getPromptPropertyValue("Interval"));
        }

        // Example: min 0, max 10 and interval 3 give ceil(3.33) = 4 steps, so progress 3 shows 9
        // and progress 4 shows 10.
        double lIntervalNum = Math.ceil((rangeMax - rangeMin) / interval);
        intervalNum = (lIntervalNum > Double.valueOf(MAX_INTERVAL_NUM))?MAX_INTERVAL_NUM:(int)lIntervalNum;
        // Above the cap the range is split into 1000 equal steps, e.g. min 0, max 5000 and
        // interval 1 give interval 5. Each bound is divided before subtracting, so the result
        // stays finite even when max minus min would overflow.
        interval = (lIntervalNum > Double.valueOf(MAX_INTERVAL_NUM))
                ?((rangeMax / Double.valueOf(intervalNum) - rangeMin / Double.valueOf(intervalNum)))
                :interval;

        final TextView summaryView = (TextView) findViewById(R.id.dynamic_list_item_summary);
        TextView minView = (TextView) findViewById(R.id.dynamic_list_item_range_min);
        TextView maxView = (TextView) findViewById(R.id.dynamic_list_item_range_max);
        seekBar = (SeekBar) findViewById(R.id.dynamic_list_single_seek_bar);
        minView.setText(item.formatDoubleToDisplayPattern(rangeMin, propertyPattern));
        maxView.setText(item.formatDoubleToDisplayPattern(rangeMax, propertyPattern));
        seekBar.setMax(intervalNum);

        if (!isEmptyString(item.getValueInputController().getValue())) {
            currentValue = item.parseDouble(item.getValueInputController().getValue());
            // A stored value outside the range is clamped before it is turned into progress.
            currentValue = forceInRange(currentValue);
            seekBar.setProgress(getSeekBarProgress(currentValue));
            summaryView.setText(item.formatDoubleToDisplayPattern(currentValue, propertyPattern));
        } else {
            // With no stored value, the value follows the bar's current progress but the summary
            // stays blank.
            currentValue = getCurrentRawValue(seekBar.getProgress());
            summaryView.setText(" ");
        }

        // Installed after setProgress above, so restoring the stored value does not notify the
        // prompt.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentValue = getCurrentRawValue(progress);

                ValuePromptBase item = (ValuePromptBase) getDataItem();
                summaryView.setText(item.formatDoubleToDisplayPattern(currentValue, propertyPattern));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ValuePromptBase item = (ValuePromptBase) getDataItem();
                String internalValueRaw;
                // notifyChange receives the value in the prompt's input pattern, not the display
                // pattern.
                internalValueRaw = item.formatToInputPattern(currentValue);

                notifyChange(internalValueRaw);
            }
        });
    }

    private boolean isEmptyString(String text) {
        return ((text == null) || text.isEmpty());
    }

    /**
     * Rounds up, so a value between steps lands on the next step, e.g. min 0, interval 3 and value
     * 7 give progress 3. rangeMin is divided separately so value minus rangeMin cannot overflow.
     */
    private int getSeekBarProgress(double value) {
        return (int) Math.ceil((value / interval) - (rangeMin / interval));
    }

    private double getCurrentRawValue(int progress) {
        double res;

        // The last step returns rangeMax exactly instead of progress times interval plus rangeMin.
        if (progress == intervalNum) {
           res = rangeMax;
        } else if (!isNotFinite(progress * interval)){
            res = progress * interval + rangeMin;
        } else {
            // When progress times interval overflows, the value is built up from rangeMin in
            // chunks of at most upperMultipler steps, each of which stays finite.
            res = rangeMin;

            // The int cast saturates at Integer.MAX_VALUE when the interval is small.
            int upperMultipler = (int) (Double.MAX_VALUE / interval);
            int i;
            while (progress > 0) {
                i = (progress > upperMultipler)?upperMultipler:progress;
                res += i * interval;
                progress -= i;
            }
        }

        return  res;
    }

    private boolean isNotFinite(double value) {
        return (Double.isInfinite(value) || Double.isNaN(value));
    }

    /**
     * Clamps into the range from rangeMin to rangeMax; a value already inside is returned
     * unchanged.
     */
    private double forceInRange(double value) {
        double res = value;
        if (res < rangeMin) {
            res = rangeMin;
        } else if (res > rangeMax) {
            res = rangeMax;
        }

        return res;
    }

    /**
     * Returns a blank summary, since this view writes the current value into its own summary view.
     */
    @Override
    protected String getSummaryString() {
        return " ";
    }

    @Override
    public boolean needFullTouchFeedBack() {
        return false;
    }
}
