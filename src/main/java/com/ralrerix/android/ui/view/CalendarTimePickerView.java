/*
 * A time picker that shows an hour, minute and AM/PM header above or beside a RadialPickerLayout
 * clock, keeps the chosen time in 12-hour form and reports it to one listener in 24-hour form.
 * init inflates the layout, finds the child views, arranges them for the current orientation and
 * initializes the clock. The clock then calls onValueSelected, which updates the header text and
 * notifies the listener. The layout switches between vertical and horizontal arrangements by
 * rewriting the RelativeLayout rules of the header, the number container and the clock, either on
 * configuration changes or when setAppearanceWhenRotate is called. setTime pushes a time from
 * outside into both the header and the clock.
 */
package com.ralrerix.android.ui.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.websdk.R;

import java.text.DateFormatSymbols;

import mirko.android.datetimepicker.Utils;
import mirko.android.datetimepicker.time.RadialPickerLayout;

public class CalendarTimePickerView extends RelativeLayout implements RadialPickerLayout.OnValueSelectedListener {

    /** Hour time index. */
    public static final int HOUR_INDEX = 0;
    /** Minute time index. */
    public static final int MINUTE_INDEX = 1;
    /** AM or PM index. */
    public static final int AMPM_INDEX = 2;
    /** Whether the picker is enabled. */
    public static final int ENABLE_PICKER_INDEX = 3;
    /** AM */
    public static final int AM = 0;
    /** PM */
    public static final int PM = 1;
    /** A view should be shown as vertical */
    public static final int SHOW_AS_VERTICAL = 1;
    /** A view should be shown as horizontal */
    public static final int SHOW_AS_HORIZONTAL = 2;
    
    static int HEADER_FONT_SIZE;
    
    private RelativeLayout mSummaryView;
    private LinearLayout mNumView;
    private TextView mHourView;
    private TextView mMiniteView;
    private TextView mAmPmView;
    private RadialPickerLayout mTimePicker;

    private boolean mChangeWhenRotate = true;
    private int mLandscapeLook = SHOW_AS_HORIZONTAL;
    private int mPortraitLook = SHOW_AS_VERTICAL;
    /**
     * After any setter, mHour holds 0 to 11 and mAmOrPm says which half of the day it belongs to;
     * hour 12 is stored as 0 and only displayed as 12.
     */
    private int mHour = 0;
    private int mMinute = 0;
    private int mAmOrPm = AM;
    private String mAmText;
    private String mPmText;
    private int mBlue;
    private int mBlack;
    private int mClockTopMarginVertical;

    private OnTimeChangedListener mOnTimeChanged;

    /**
     * Passed to the clock in init, so changing it afterwards has no effect until init runs again.
     */
    boolean mIs24HourMode = false;

    public CalendarTimePickerView(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    /**
     * Order matters: the layout must be inflated before findViewById, the views found before
     * hanldeRotation edits their layout params, and the colours loaded before
     * setCurrentItemShowing applies them. mChangeWhenRotate is already true when the constructor
     * calls this, so the vertical fallback is taken only if init is called again after rotation
     * handling was disabled.
     */
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.time_picker_view, this, true);

        mClockTopMarginVertical = getResources().getDimensionPixelOffset(
                R.dimen.time_picker_view_clock_top_margin_vertical);

        mSummaryView = (RelativeLayout)findViewById(R.id.time_picker_header);

        mNumView = (LinearLayout)findViewById(R.id.time_picker_header_number_container);

        mHourView = (TextView)findViewById(R.id.time_picker_hour_view);
        mHourView.setIncludeFontPadding(false);
        mHourView.setGravity(Gravity.BOTTOM);

        mMiniteView = (TextView)findViewById(R.id.time_picker_minite_view);
        mAmPmView = (TextView)findViewById(R.id.time_picker_ampm_view);
        mTimePicker = (RadialPickerLayout)findViewById(R.id.time_picker_clock);

        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        if (mChangeWhenRotate) {
            hanldeRotation(this.getContext().getResources().getConfiguration().orientation);
        } else {
            showViewAsVertical();
        }

        // Takes the AM and PM texts of the default locale; the array holds AM at index 0 and PM at
        // index 1.
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] amPmTexts = dfs.getAmPmStrings();
        mAmText = amPmTexts[0];
        mPmText = amPmTexts[1];

        mBlue = getContext().getResources().getColor(R.color.blue);
        mBlack = getContext().getResources().getColor(R.color.numbers_text_color);

        mHourView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                setCurrentItemShowing(HOUR_INDEX, true, true);
            }
        });
        mMiniteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentItemShowing(MINUTE_INDEX, true, true);
            }
        });

        // The listener is set before initialize, so selections made from then on reach
        // onValueSelected.
        mTimePicker.setOnValueSelectedListener(this);
        mTimePicker.initialize(getContext(), mHour, mMinute, mIs24HourMode);
        // Starts on the hour selection without animation, then reads back which half of the day
        // the clock reports, so the AM/PM text matches it.
        setCurrentItemShowing(HOUR_INDEX, false, false);
        mTimePicker.invalidate();
        mAmOrPm = mTimePicker.getIsCurrentlyAmOrPm();
        updateAmPmView(mAmOrPm);
    }

    @Override
    public void onValueSelected(int pickerIndex, int newValue, boolean autoAdvance) {
        if (pickerIndex == HOUR_INDEX) {
            // Converts the clock value to the 12-hour form kept in mHour: 12 becomes 0, 5 stays 5,
            // and a value of 13 or more would also be folded by % 12.
            mHour = newValue == 12 ? 0 : newValue % 12;
            updateHourView(mHour);
        } else if (pickerIndex == MINUTE_INDEX) {
            mMinute = newValue;
            updateMinuteView(mMinute);
        } else if (pickerIndex == AMPM_INDEX) {
            mAmOrPm = newValue;
            updateAmPmView(mAmOrPm);
        }

        if (mOnTimeChanged != null) {
            // Rebuilds a 24-hour hour for the listener: 0 AM gives 0, 0 PM gives 12 and 3 PM gives
            // 15. The listener is called after every selection, including an AM/PM change that
            // leaves hour and minute as they were.
            int hour = mAmOrPm == AM ? mHour : mHour + 12;
            mOnTimeChanged.onTimeChanged(this, hour, mMinute);
        }
    }

    /**
     * set whether change the look of this view when screen rotate
     * 
     * @param change
     *            true means change when rotate, false means won't change
     */
    public void setEnableAppearanceChangeWhenRotate(boolean change) {
        mChangeWhenRotate = change;
    }

    /**
     * set the landscape and portrait look of this view
     * 
     * @param portraitLook
     *            portrait look, can be {@link #SHOW_AS_HORIZONTAL} or {@link #SHOW_AS_VERTICAL}
     * @param landscapeLook
     *            landscape look, can be {@link #SHOW_AS_HORIZONTAL} or {@link #SHOW_AS_VERTICAL}
     */
    public void setAppearanceWhenRotate(int portraitLook, int landscapeLook) {
        if (portraitLook != SHOW_AS_VERTICAL && portraitLook != SHOW_AS_HORIZONTAL && landscapeLook != SHOW_AS_HORIZONTAL && landscapeLook != SHOW_AS_VERTICAL) {
            throw new IllegalArgumentException(
                    "Only SHOW_AS_VERTICAL and SHOW_AS_HORIZONTAL Are Valid Input");
        }
        mPortraitLook = portraitLook;
        mLandscapeLook = landscapeLook;
        // Reapplies the layout at once for the current orientation, even when rotation handling is
        // disabled.
        hanldeRotation(this.getResources().getConfiguration().orientation);
    }

    /**
     * set current items
     * 
     * @param index
     *            should be {@link #HOUR_INDEX} or {@link #MINUTE_INDEX}
     * @param animateCircle
     * @param delayLabelAnimate
     */
    private void setCurrentItemShowing(int index, boolean animateCircle,
                                       boolean delayLabelAnimate) {
        // Switches the clock between hour and minute selection; here any index other than
        // HOUR_INDEX is treated as the minute label.
        mTimePicker.setCurrentItemShowing(index, animateCircle);

        TextView labelToAnimate;
        if (index == HOUR_INDEX) {
            labelToAnimate = mHourView;
        } else {
            labelToAnimate = mMiniteView;
        }

        int hourColor = (index == HOUR_INDEX) ? mBlue : mBlack;
        int minuteColor = (index == MINUTE_INDEX) ? mBlue : mBlack;
        mHourView.setTextColor(hourColor);
        mMiniteView.setTextColor(minuteColor);
        ObjectAnimator pulseAnimator = Utils.getPulseAnimator(labelToAnimate, 0.85f, 1.1f);
        // When triggered by a tap, the pulse waits 300 ms before starting; during setup it starts
        // at once.
        if (delayLabelAnimate) {
            pulseAnimator.setStartDelay(300);
        }
        pulseAnimator.start();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // With rotation handling off, the arrangement stays as it was.
        if (mChangeWhenRotate) {
            hanldeRotation(newConfig.orientation);
        }
    }

    private void hanldeRotation(int orientation) {
        MstrApplication.getInstance().isTablet();
        // Orientations other than landscape and portrait leave the current arrangement untouched.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mLandscapeLook == SHOW_AS_HORIZONTAL) {
                showViewAsHorizontal();
            } else {
                showViewAsVertical();
            }
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mPortraitLook == SHOW_AS_HORIZONTAL) {
                showViewAsHorizontal();
            } else {
                showViewAsVertical();
            }
        }
    }

    private void showViewAsVertical() {
        RelativeLayout.LayoutParams numLayoutParams = (RelativeLayout.LayoutParams)mNumView
                .getLayoutParams();
        // clear rules directly in the rules array
        int[] rules = numLayoutParams.getRules();
        // Rules set by showViewAsHorizontal must be zeroed, because addRule only adds a rule and
        // the opposing one would otherwise stay in force after switching.
        rules[RelativeLayout.ALIGN_PARENT_LEFT] = 0;
        numLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mNumView.setLayoutParams(numLayoutParams);

        // The header spans the parent width and sits at the top, centred.
        RelativeLayout.LayoutParams headerLayoutParams = (RelativeLayout.LayoutParams)mSummaryView
                .getLayoutParams();
        headerLayoutParams.width = LayoutParams.MATCH_PARENT;
        headerLayoutParams.height = LayoutParams.WRAP_CONTENT;
        rules = headerLayoutParams.getRules();
        rules[RelativeLayout.ALIGN_PARENT_LEFT] = 0;
        rules[RelativeLayout.CENTER_VERTICAL] = 0;
        headerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        headerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mSummaryView.setLayoutParams(headerLayoutParams);

        // The clock goes below the header with the vertical top margin, dropping the
        // right-alignment and vertical-centre rules.
        LayoutParams mClockParams = (LayoutParams)mTimePicker.getLayoutParams();
        mClockParams.topMargin = mClockTopMarginVertical;
        rules = mClockParams.getRules();
        rules[RelativeLayout.ALIGN_PARENT_RIGHT] = 0;
        rules[RelativeLayout.CENTER_VERTICAL] = 0;
        mClockParams.addRule(RelativeLayout.BELOW, R.id.time_picker_header);
        mClockParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mTimePicker.setLayoutParams(mClockParams);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Each rule that showViewAsVertical added is cleared here before the opposite rules are set.
     */
    private void showViewAsHorizontal() {
        RelativeLayout.LayoutParams numLayoutParams = (RelativeLayout.LayoutParams)mNumView
                .getLayoutParams();
        int[] rules = numLayoutParams.getRules();
        rules[RelativeLayout.CENTER_HORIZONTAL] = 0;
        numLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mNumView.setLayoutParams(numLayoutParams);

        // The header shrinks to its content and sits at the left, centred vertically.
        RelativeLayout.LayoutParams headerLayoutParams = (RelativeLayout.LayoutParams)mSummaryView
                .getLayoutParams();
        headerLayoutParams.width = LayoutParams.WRAP_CONTENT;
        headerLayoutParams.height = LayoutParams.WRAP_CONTENT;
        rules = headerLayoutParams.getRules();
        rules[RelativeLayout.ALIGN_PARENT_TOP] = 0;
        rules[RelativeLayout.CENTER_HORIZONTAL] = 0;
        headerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        headerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        mSummaryView.setLayoutParams(headerLayoutParams);

        LayoutParams mClockParams = (LayoutParams)mTimePicker.getLayoutParams();
        // The clock loses the vertical top margin and the BELOW rule and is placed at the right.
        mClockParams.topMargin = 0;
        rules = mClockParams.getRules();
        rules[RelativeLayout.BELOW] = 0;
        rules[RelativeLayout.CENTER_HORIZONTAL] = 0;
        mClockParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mClockParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mTimePicker.setLayoutParams(mClockParams);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    private void updateHourView(int hour) {
        String format = "%02d";
        // Zero is shown as 12 and single digits are padded: 0 displays "12" and 5 displays "05".
        hour = hour == 0 ? 12 : hour;
        CharSequence text = String.format(format, hour);
        mHourView.setText(text);
    }

    private void updateMinuteView(int minute) {
        String format = "%02d";
        // Pads to two digits, so 7 displays "07".
        CharSequence text = String.format(format, minute);
        mMiniteView.setText(text);
    }

    private void updateAmPmView(int amOrPm) {
        // Values other than AM and PM leave the text unchanged.
        if (amOrPm == AM) {
            mAmPmView.setText(mAmText);
        } else if (amOrPm == PM) {
            mAmPmView.setText(mPmText);
        }
    }

    /**
     * Sets the current time.
     * 
     * @param hourOfDay
     *            The current hour within the day.
     * @param minute
     *            The current minute within the hour.
     */
    public void setTime(int hourOfDay, int minute) {
        // Splits a 24-hour time into the 12-hour fields: 15:30 gives mHour 3 with PM and shows
        // "03", while 0:05 gives mHour 0 with AM and shows "12".
        mHour = hourOfDay % 12;
        mMinute = minute;
        mAmOrPm = hourOfDay < 12 ? AM : PM;
        updateHourView(mHour);
        updateMinuteView(mMinute);
        updateAmPmView(mAmOrPm);

        // The clock receives the original 24-hour hour, then the AM/PM state separately.
        mTimePicker.setTime(hourOfDay, minute);
        mTimePicker.setAmOrPm(mAmOrPm);
    }

    /**
     * Only one listener is kept; a new call replaces the previous one, and null stops
     * notifications.
     */
    public void setOnTimeChangeListener(OnTimeChangedListener changeListener) {
        mOnTimeChanged = changeListener;
    }

    /**
     * Interface for listeners to the time change.
     */
    public interface OnTimeChangedListener {

        /**
         * Called when the current time changes in the picker.
         * 
         * @param view
         *            The view associated with this listener.
         * @param hourOfDay
         *            The current hour that was set.
         * @param minute
         *            The current minute that was set.
         */
        void onTimeChanged(CalendarTimePickerView view, int hourOfDay, int minute);
    }
}
