/*
 * Presents a date-and-time chooser that keeps one shared selectDateTime inside a min/max range and
 * reports it to a caller. On tablets it builds a year picker, a scrolling month/day list and a
 * clock view in one layout, and moves them around on rotation. On phones it swaps a child
 * DatePickerFragment and TimePickerFragment behind a toggle button. Each user change writes into
 * selectDateTime, then calls validateTimeInput (error dialog plus validation listener) and
 * notifyOnDateTimeSelectListener (formatted string or null). Range, selection and patterns are
 * meant to be set before onCreateView, which fills any missing range with the 1900–2100 support
 * window and picks a default selection.
 */
package com.ralrerix.android.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.prompt.Prompt;
import com.ralrerix.android.ui.view.CalendarDayPickerView;
import com.ralrerix.android.ui.view.CalendarTimePickerView;
import com.ralrerix.android.ui.view.CalendarYearPickerView;
import com.ralrerix.android.websdk.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.SortedSet;

/**
 *<p> Date time picker.
 *<br> The layout for tablet is different from the phone.
 */
public class DateTimePickerFragment extends Fragment implements CalendarDayPickerView.CalendarDateDelegate{

    /**
     * The default patterns give month/day/year with a 12-hour clock and an AM/PM marker;
     * setOutputPattern replaces both the pattern strings and the formatters built from them.
     */
    private final static String DEFAULT_DATE_TIME_PATTERN="M/d/yyyy h:mm:ss aa";
    private final static String DEFAULT_DATE_PATTERN="M/d/yyyy";
    private final static String DEFAULT_TIME_PATTERN="h:mm:ss aa";

    /**
     * datePattern is handed to the phone DatePickerFragment when it is created; the text shown or
     * emitted by this class comes from the formatter fields below.
     */
    private String  dateTimePattern=DEFAULT_DATE_TIME_PATTERN;
    private String  timePattern=DEFAULT_TIME_PATTERN;
    private String  datePattern=DEFAULT_DATE_PATTERN;

    /**
     * Created lazily by getOnTouchDayListner and then reused for every day cell.
     */
    private CalendarDayPickerView.OnTouchDayListener mOnTouchDayistener;

    /**
     * dateTimeFormat formats the value sent to the callback, while dateFormat and timeFormat only
     * label the phone toggle button.
     */
    private SimpleDateFormat dateTimeFormat=new SimpleDateFormat(DEFAULT_DATE_TIME_PATTERN);
    private DateFormat dateFormat=new SimpleDateFormat(DEFAULT_DATE_PATTERN);
    private DateFormat timeFormat=new SimpleDateFormat(DEFAULT_TIME_PATTERN);


    /**
     *  Save the layout params for fragment container(For handle rotation)
     */
    private LinearLayout dayPickerContainer;
    /**
     * The containers hold the tablet views whose layout params handleRotation rewrites; the int
     * fields are pixel sizes read once in onAttach.
     */
    private LinearLayout timePickerContainer;
    private int timePickerContainerWidthLand;
    private int timePickerContainerHeightPort;
    private int dayPickerContainerMarighLeftLand;
    private int dayPickerContainerMarighPort;
    private int mYearPickerMarginLand;
    private int mYearPickerMarginPort;
    private int timeContainerMarginTopPort;
    /**
     * Save the minimize and maximum Calendar for user input.
     */
    private Calendar minCalendar;
    /**
     * Both bounds are inclusive in validateTimeInput. They stay null until setTimeRange or
     * validateCalendar fills them.
     */
    private Calendar maxCalendar;

    /**
     * 2 Calendar for support range. Calendar range 1900 ~ 2100
     */
    private Calendar supportMinCalendar = CalendarDayPickerView.CalendarDateUtil.getCalendarAt(1900, Calendar.JANUARY, 1);
    /**
     * These are the fallback bounds and also the window setTimeRange accepts; minCalendar and
     * maxCalendar get clones or new instances, so later changes to them leave these untouched.
     */
    private Calendar supportMaxCalendar = CalendarDayPickerView.CalendarDateUtil.getCalendarAt(2100, Calendar.DECEMBER, 31);

    // Control whether phone layout show date picker or time picker as default.
    private boolean showingDate=true;


    /**
     * A year of -1 marks "no date chosen"; hourOfDay and minute keep their values in that state.
     */
    private DateTime selectDateTime;//Keep track of the user select date, can be set by user or by user action.

    /**
     * Chooses the layout in onCreateView and limits handleRotation and the onDestroy cleanup to
     * the matching device type.
     */
    private boolean isTablet;
    private int defaultViewMonth = Calendar.JUNE;//Month shown when the year picker scrolls the month list
    private CalendarDayPickerView dayPickerView;
    private CalendarTimePickerView timePickerView;
    private CalendarYearPickerView yearPickerView;

    /** DatePickFragment and TimePickerFragment for phone */
    private DatePickerFragment datePickerFragment;
    /**
     * These phone-only child fragments live in R.id.date_time_fragment_container. onDestroy
     * removes them and nulls these fields.
     */
    private TimePickerFragment timePickerFragment;


    /**
     * Gets either a formatted string or null after each change.
     */
    private OnDateTimeSelectCallBack mDateTimeSelectCallBack;

    /** Notified with the result whenever the entered value is validated */
    private Prompt.SinglePromptValidationListener promptValidationListener;

    /** Button on main page used to toggle to time or date view*/
    private Button toggleButton;
    /** Text when no date chosen */
    private String toggleTextForNoSelectDate;

    private String minStr; // minimum time string shown on error dialog if value entered is outside of range
    private String maxStr; // max time string shown on error dialog

    private AlertDialog errorDialog; // error dialog for displaying error message if value entered is outside of range

    /**
     * Reads the layout dimensions and the placeholder toggle text once from the attaching
     * activity, so handleRotation and the toggle code need no context later. isTablet is also
     * fixed here, before onCreateView reads it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Resources res=activity.getResources();
        timePickerContainerWidthLand=res.getDimensionPixelSize(R.dimen.date_time_time_picker_width_landscape);
        timePickerContainerHeightPort=res.getDimensionPixelSize(R.dimen.date_time_time_picker_height_portrait);
        dayPickerContainerMarighLeftLand =res.getDimensionPixelOffset(R.dimen.date_time_day_picker_margin_left_landscape_tablet);
        dayPickerContainerMarighPort = res.getDimensionPixelOffset(R.dimen.date_time_day_picker_margin_portrait_phone);
        mYearPickerMarginLand = res.getDimensionPixelSize(R.dimen.date_date_time_year_marign_landscape_tablet);
        mYearPickerMarginPort = res.getDimensionPixelSize(R.dimen.date_date_time_year_marign_portrait_tablet);
        timeContainerMarginTopPort = res.getDimensionPixelOffset(R.dimen.time_picker_view_clock_top_margin_vertical);
        toggleTextForNoSelectDate = getString(R.string.SELECT_DATE);

        isTablet = MstrApplication.getInstance().isTablet();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        // This must run first, because both view builders and the two calls below read
        // minCalendar, maxCalendar and selectDateTime.
        validateCalendar();

        // The layout and view is different between the tablet and phone, so here generate views separately.
        if(isTablet)
            view=initViewForTablet(inflater, container);
        else
            view=initViewForPhone(inflater,container);

        // Reports the starting value and validates it, so listeners and the error dialog match the
        // initial selection before any user input.
        notifyOnDateTimeSelectListener();
        validateTimeInput(selectDateTime);
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this only when the host activity handles orientation changes itself
        // instead of being recreated. The current root view is re-laid out without rebuilding
        // anything.
        handleRotation(newConfig.orientation, getView());
    }

    /**
     * Set up listener for when validation of entered value occurs
     * @param promptValidationListener the listener
     */
    public void setPromptValidationListener(Prompt.SinglePromptValidationListener promptValidationListener) {
        this.promptValidationListener = promptValidationListener;
    }

    /**
     * Fills only what is missing, so bounds from setTimeRange and a selection from setSelectTime
     * are kept. The selection is set to now if now lies inside the range, otherwise to the range
     * midpoint.
     */
    private void validateCalendar(){

        // If still have not set min max calendar, set the calendar as support range.
        if(minCalendar==null)minCalendar=(Calendar)supportMinCalendar.clone();
        if(maxCalendar==null)maxCalendar=(Calendar)supportMaxCalendar.clone();

        if(selectDateTime==null) {
            Calendar calendar = Calendar.getInstance();
            long cur_time = System.currentTimeMillis();
            if (cur_time >= minCalendar.getTimeInMillis()
                    && cur_time <= maxCalendar.getTimeInMillis())
                calendar.setTimeInMillis(cur_time);
            else {
                // Example: with min at 1000 ms and max at 3000 ms and the clock outside that span,
                // the selection becomes 2000 ms.
                calendar.setTimeInMillis((minCalendar.getTimeInMillis() + maxCalendar.getTimeInMillis()) / 2);
            }
            selectDateTime = new DateTime(calendar);
        }

    }

    private boolean checkSelectDateTime(){
        if(minCalendar==null||maxCalendar==null||selectDateTime==null)return false;
        Calendar currentTime=selectDateTime.toCalendar();
        return !(currentTime.before(minCalendar)||currentTime.after(maxCalendar));
    }


    private View initViewForTablet(LayoutInflater inflater,ViewGroup container){
        // The tablet layout holds the year picker, the month container and the clock container
        // together. The day picker is built in code and added to its container.
        View view=inflater.inflate(R.layout.fragment_date_time_picker_tablet, container, false);
        yearPickerView = (CalendarYearPickerView)view.findViewById(R.id.date_time_year_picker_container);
        dayPickerContainer = (LinearLayout)view.findViewById(R.id.date_time_month_container_land);
        timePickerContainer = (LinearLayout)view.findViewById(R.id.date_time_time_container);
        timePickerView = (CalendarTimePickerView)timePickerContainer.findViewById(R.id.date_time_time_picker);

        // The current orientation's layout params are applied before the view is shown;
        // onConfigurationChanged repeats this on later rotations.
        handleRotation(getActivity().getResources().getConfiguration().orientation, view);


        // This fragment is the day picker's delegate, so highlighting, selectability and the touch
        // listener come from the overrides further down.
        dayPickerView=new CalendarDayPickerView(getActivity(),this);

        dayPickerContainer.addView(dayPickerView);

        yearPickerView.setOnYearChangeListener(new CalendarYearPickerView.OnYearChangeListener() {
            @Override
            public void onYearChange(CalendarYearPickerView.SimpleCalendarYearPickerView view, int position, int count, int year, boolean selfScroll) {
                // Only year-picker changes flagged selfScroll move the month list; see
                // postOnYearPickerChange.
                postOnYearPickerChange(year, selfScroll);

            }
        });
        // Opens the month list at the selected year and month.
        dayPickerView.getMonthListView()
                .setSelection(dayPickerView.getListViewPosition(getSelectedYear(), getSelectedMonth()));
        // Register year change event when user scroll month view up or  down
        dayPickerView.addOnScrollArriveYearMonthChangedListener(new CalendarDayPickerView.OnScrollArriveYearMonthChangeListener() {
            @Override
            public void onScrollArriveYearMonthChanged(int year, int month) {
                // Scrolling through months moves the year picker to the year now in view. This is
                // the reverse of postOnYearPickerChange.
                yearPickerView.smoothScrollToYearAt(year,false);
            }
        });

        //Deal with Time Picker view

        if(selectDateTime!=null){
            //Initial Date Time
            timePickerView.setTime(selectDateTime.hourOfDay, selectDateTime.minute);
        }

        timePickerView.setEnableAppearanceChangeWhenRotate(true);
        timePickerView.setAppearanceWhenRotate(CalendarTimePickerView.SHOW_AS_HORIZONTAL, CalendarTimePickerView.SHOW_AS_VERTICAL);
        timePickerView.setOnTimeChangeListener(new CalendarTimePickerView.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(CalendarTimePickerView timePickerView, int hourOfDay, int minute) {
                // Writes straight into the shared selection. Validation runs before notification,
                // so the validation listener hears about the value before the date-time callback
                // does.
                selectDateTime.hourOfDay=hourOfDay;
                selectDateTime.minute=minute;

                validateTimeInput(selectDateTime);
                notifyOnDateTimeSelectListener();
            }
        });
        // The year picker is set up last, with the years of both bounds and the selected year, or
        // -1 when no date is chosen.
        yearPickerView.initView(getMinYear(),getMaxYear(),getSelectedYear());
        return view;
    }

    private View initViewForPhone(LayoutInflater inflater, ViewGroup container) {
        // The phone layout shows one child picker at a time in R.id.date_time_fragment_container.
        // A toggle button switches between them, and showingDate records which one is in front.
        View view = inflater.inflate(R.layout.fragment_date_time_picker_phone, container, false);

        toggleButton = (Button) view.findViewById(R.id.date_time_toggle_button);

        // initialize toggle button text
        toggleButton.setText(getToggleToTimeString());
        // initialize switch behavior
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showingDate) {
                    // need to show time picker if not already added/visible
                    if (timePickerFragment == null) {
                        // The time picker is built on the first switch only and seeded with the
                        // current hour and minute; later switches reuse it.
                        timePickerFragment = new TimePickerFragment();
                        timePickerFragment.setTime(selectDateTime.hourOfDay, selectDateTime.minute);
                        timePickerFragment.setOnTimeChangedListener(new CalendarTimePickerView.OnTimeChangedListener() {
                            @Override
                            public void onTimeChanged(CalendarTimePickerView timePickerView, int hourOfDay, int minute) {
                                selectDateTime.hourOfDay = hourOfDay;
                                selectDateTime.minute = minute;

                                validateTimeInput(selectDateTime);
                                notifyOnDateTimeSelectListener();

                            }
                        });
                    }
                    // There are three cases: already visible does nothing, added but hidden is
                    // shown, and never added is added under the tag "Time Picker". In the last two
                    // cases the date picker is hidden first.
                    if (timePickerFragment.isVisible()) {
                        // Do nothing if fragment is already visible
                        return;
                    } else if (timePickerFragment.isAdded()) {
                        // show fragment if time picker is added to the current activity
                        getFragmentManager().beginTransaction().hide(datePickerFragment).show(timePickerFragment).commit();
                    } else {
                        // add time picker to the current activity if it is not already added
                        getFragmentManager().beginTransaction()
                                .hide(datePickerFragment)
                                .add(R.id.date_time_fragment_container, timePickerFragment, "Time Picker").commit();
                    }
                } else {
                    // need to show date picker if not already added/visible

                    if(datePickerFragment.isVisible()) {
                        // Do nothing if fragment is already visible
                        return;
                    }
                    // Reaching this branch means timePickerFragment already exists, because
                    // showingDate only becomes false after the other branch has created it.
                    getFragmentManager().beginTransaction().hide(timePickerFragment).show(datePickerFragment)
                            .commit();
                }

                // toggle boolean value
                showingDate = !showingDate;

                // update button text
                if (showingDate) {
                    toggleButton.setText(getToggleToTimeString());
                } else {
                    toggleButton.setText(getToggleToDateString());
                }
            }
        });

        // The date picker is built once, with the date output pattern, the current range, single
        // selection and the current selection as its only preselected date.
        if (datePickerFragment == null) {
            datePickerFragment = new DatePickerFragment();
            datePickerFragment.setOutputPattern(datePattern);
            datePickerFragment.setDateRange(minCalendar.getTimeInMillis(), maxCalendar.getTimeInMillis());
            datePickerFragment.enableMultipleSelectMode(false);
            ArrayList<Long> datesInMillis = new ArrayList<>();
            datesInMillis.add(selectDateTime.toCalendar().getTimeInMillis());
            datePickerFragment.setSelectDatesInMillis(datesInMillis);
            datePickerFragment.setOnDateSelectCallback(new DatePickerFragment.OnDateSelectCallBack() {
                @Override
                public void onDateSelect(SortedSet<String> dateSet, DateFormat dateFormat) {
                    // A null or empty set means the date was cleared. This is marked by year -1,
                    // and the hour and minute remain.
                    if (dateSet == null || dateSet.size() == 0) {
                        selectDateTime.year = -1;
                    } else {
                        // Only the first string is read, since multiple selection is off. It is
                        // parsed back with the formatter the picker supplies, so the pattern given
                        // in setOutputPattern applies.
                        String date = dateSet.iterator().next();

                        try {
                            Calendar calendar = CalendarDayPickerView.CalendarDateUtil.getCalendarAt(dateFormat.parse(date).getTime());
                            selectDateTime.year = calendar.get(Calendar.YEAR);
                            selectDateTime.month = calendar.get(Calendar.MONTH);
                            selectDateTime.dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                        } catch (ParseException e) {
                            // When parsing fails, the previous date is kept, but validation and
                            // notification still run below.
                            e.printStackTrace();
                        }
                    }

                    validateTimeInput(selectDateTime);
                    notifyOnDateTimeSelectListener();
                }
            });
        }

        getFragmentManager()
                .beginTransaction()
                .add(R.id.date_time_fragment_container, datePickerFragment, "Date Picker").commit();

        // Resets the state so the flag matches the date picker that was just added in front.
        showingDate = true;

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the phone layout owns child fragments. Both are removed in one transaction, and the
        // fields are nulled so a later view creation builds fresh ones.
        if (!isTablet && getFragmentManager() != null && getFragmentManager().beginTransaction() != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            if (datePickerFragment != null) {
                transaction.remove(datePickerFragment);
                datePickerFragment = null;
            }
            if (timePickerFragment != null) {
                transaction.remove(timePickerFragment);
                timePickerFragment = null;
            }
            // No commit is attempted while the activity is finishing.
            if (!getActivity().isFinishing()) {
                try {
                    transaction.commit();
                } catch (Exception e) {
                    // Failures committing the removal are ignored.
                }
            }
        }
    }

    /**
     * Get text for the toggle button when switching to date picker
     * @return string to display on toggle button
     */
    private String getToggleToDateString() {
        // Without a chosen date, the placeholder text from onAttach is shown instead of a
        // formatted date.
        return selectDateTime.year == -1 ? toggleTextForNoSelectDate
                : dateFormat.format(selectDateTime.toCalendar().getTime());
    };

    /**
     * Get text for the toggle button when switching to time picker
     * @return string to display on toggle button
     */
    private String getToggleToTimeString() {
        String s;
        // toCalendar returns null when there is no date, so today's calendar is borrowed to carry
        // the chosen hour and minute. For example, hourOfDay 14 and minute 5 format as 2:05
        // followed by seconds and PM under the default pattern.
        if (selectDateTime.year == -1) {
            Calendar calendar = CalendarDayPickerView.CalendarDateUtil.getCalendarAt(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, selectDateTime.hourOfDay);
            calendar.set(Calendar.MINUTE, selectDateTime.minute);
            s = timeFormat.format(calendar.getTime());
        } else {
            s = timeFormat.format(selectDateTime.toCalendar().getTime());
        }
        return s;
    }

    /**
     * Notify the user select date time to caller
     */
    private void notifyOnDateTimeSelectListener(){
        // Nothing is sent when no callback is set. A null string signals that no date is chosen,
        // and the formatter is passed in both cases so the receiver can parse the string.
        if(mDateTimeSelectCallBack!=null) {
            if(selectDateTime.year != -1)
                mDateTimeSelectCallBack.onDateTimeSelect(dateTimeFormat.format(selectDateTime.toCalendar().getTime()), dateTimeFormat);
            else
                mDateTimeSelectCallBack.onDateTimeSelect(null, dateTimeFormat);
        }
    }

    /**
     * Set up the callback when user set the date and time.
     */
    public void setOnDateTimeSelectCallBack(OnDateTimeSelectCallBack onDateTimeSelectCallBack){
        mDateTimeSelectCallBack=onDateTimeSelectCallBack;
    }

    /**
     * Deal with rotation
     */
    private void handleRotation(int orientation, View rootView){
        // Phones are left unchanged; only the tablet layout is rearranged between the two
        // arrangements.
        if(isTablet){
            if(orientation== Configuration.ORIENTATION_PORTRAIT){
                //Clock view is at bottom

                //Year Picker
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) yearPickerView.getLayoutParams();
                // The year picker keeps zero top and bottom margins and gets symmetric side
                // margins for the orientation.
                marginLayoutParams.setMargins(mYearPickerMarginPort, 0, mYearPickerMarginPort, 0);
                yearPickerView.setLayoutParams(marginLayoutParams);
                //Month view
                RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)dayPickerContainer.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                // A height of 0 with ALIGN_PARENT_TOP and ABOVE stretches the month list from the
                // top down to the clock container.
                lp.height = 0;
                lp.setMargins(dayPickerContainerMarighPort, 0, dayPickerContainerMarighPort, 0);
                // getRules returns the live rule array, so zeroing entries removes the landscape
                // rules; addRule alone would leave them in place next to the new ones.
                int[] rules=lp.getRules();
                // Clear the landscape rules
                rules[RelativeLayout.ALIGN_PARENT_LEFT]=0;
                rules[RelativeLayout.LEFT_OF]=0;
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.addRule(RelativeLayout.ABOVE, R.id.date_time_time_container);
                dayPickerContainer.setLayoutParams(lp);
                //Time picker
                lp = (RelativeLayout.LayoutParams)timePickerContainer.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                // In portrait the clock gets a fixed height, full width and the bottom edge.
                lp.height = timePickerContainerHeightPort;
                lp.setMargins(0, 0, 0, 0);
                rules = lp.getRules();
                rules[RelativeLayout.ALIGN_PARENT_RIGHT] = 0;
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                timePickerContainer.setLayoutParams(lp);

            }
            if(orientation==Configuration.ORIENTATION_LANDSCAPE){
                //Clock view is at right

                //Year Picker
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) yearPickerView.getLayoutParams();
                marginLayoutParams.setMargins(mYearPickerMarginLand, 0, mYearPickerMarginLand, 0);
                yearPickerView.setLayoutParams(marginLayoutParams);
                RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)dayPickerContainer.getLayoutParams();
                // A width of 0 with ALIGN_PARENT_LEFT and LEFT_OF stretches the month list to the
                // left edge of the clock container.
                lp.width = 0;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.setMargins(dayPickerContainerMarighLeftLand, 0, 0, 0);
                int[] rules = lp.getRules();
                rules[RelativeLayout.ALIGN_PARENT_TOP] = 0;
                rules[RelativeLayout.ABOVE] = 0;
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lp.addRule(RelativeLayout.LEFT_OF, R.id.date_time_time_container);
                dayPickerContainer.setLayoutParams(lp);

                lp=(RelativeLayout.LayoutParams)timePickerContainer.getLayoutParams();
                lp.width=timePickerContainerWidthLand;
                lp.height=ViewGroup.LayoutParams.MATCH_PARENT;
                // The top margin reuses the clock's vertical top margin, and the right margin
                // mirrors the day picker's left margin.
                lp.setMargins(0, timeContainerMarginTopPort, dayPickerContainerMarighLeftLand, 0);
                rules=lp.getRules();
                rules[RelativeLayout.ALIGN_PARENT_BOTTOM]=0;
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                timePickerContainer.setLayoutParams(lp);
            }
        }

    }

    /**
     * Scroll the month view to the year chosen in the year picker.
     * @param selfScroll
     */
    private void postOnYearPickerChange(int year,boolean selfScroll){
        // The jump happens only when the year picker reports selfScroll. The target row is
        // defaultViewMonth of the chosen year, for example June 2030 when 2030 is picked.
        if(selfScroll)
            dayPickerView.getMonthListView().setSelection(dayPickerView.getListViewPosition(year, defaultViewMonth));
    }

    /********************************Getter/Setter*****************************************************/
    /**
     * Set the display pattern.
     * null use default format.
     * @param datePattern which control the show date string.
     * @param timePattern  which control the show time string.
     * @param dateTimePattern which control the emit date and time. just for return value.
     *
     */
    public void setOutputPattern(String datePattern,String timePattern,String dateTimePattern){
        // A null pattern falls back to the locale's default date, time or SimpleDateFormat
        // instance. Call this before onCreateView so the phone date picker receives the new date
        // pattern when it is built.
        this.datePattern=datePattern;
        this.timePattern=timePattern;
        this.dateTimePattern=dateTimePattern;
        this.dateFormat=datePattern==null? DateFormat.getDateInstance(): new SimpleDateFormat(datePattern);
        this.timeFormat=timePattern==null? DateFormat.getTimeInstance(): new SimpleDateFormat(timePattern);
        this.dateTimeFormat=dateTimePattern==null? new SimpleDateFormat(): new SimpleDateFormat(dateTimePattern);
    }

    /**
     * @param minT, min value for the date range available. In milliseconds.
     * @param maxT, max value for the date range available. In milliseconds.
     *
     */
    public void setTimeRange(long minT,long maxT){
        // minT is kept only inside [support min, support max), and maxT only when it is positive
        // and no later than support max. For example, maxT of 0, or any value past the last day of
        // 2100, is ignored, and the earlier maxCalendar or the fallback below stays.
        if(minT>=supportMinCalendar.getTimeInMillis()&&minT<supportMaxCalendar.getTimeInMillis()){
            minCalendar=Calendar.getInstance();
            minCalendar.setTimeInMillis(minT);
        }
        if(maxT<=supportMaxCalendar.getTimeInMillis()&&maxT>0){
            maxCalendar=Calendar.getInstance();
            maxCalendar.setTimeInMillis(maxT);
        }
        // If an argument is rejected and no earlier bound exists, the full support window is used.
        if(minCalendar==null)minCalendar=(Calendar)supportMinCalendar.clone();
        if(maxCalendar==null)maxCalendar=(Calendar)supportMaxCalendar.clone();
    }

    /**
     * Set the string to show when generate the error warning dialog when user input value is wrong.
     * @param minT
     * @param maxT
     */
    public void setTimeRangeString(String minT, String maxT) {
        // Either string may be null. Which ones are set decides the message in validateTimeInput,
        // and with both null no dialog appears.
        minStr = minT;
        maxStr = maxT;
    }

    /**
     * Set the default selection date time
     * @param time : the default date time to show, null will not select date
     */
    public void setSelectTime(Long time){
        // Calls are ignored until a range exists, so setTimeRange has to come first.
        if(minCalendar==null||maxCalendar==null)return;
        Calendar calendar=Calendar.getInstance();
        calendar.setLenient(false);

        // The time is not checked against the range here; the validateTimeInput call in
        // onCreateView reports an out-of-range value.
        if(time != null) {
            calendar.setTimeInMillis(time);
            selectDateTime = new DateTime(calendar);
        } else {
            // If this happens before onCreateView, validateCalendar later replaces the null with
            // now or the range midpoint.
            selectDateTime = null;
        }

        // On tablets with a built view, the month list is redrawn so isSelectDate highlights the
        // new day.
        if(dayPickerView!=null)
            ((BaseAdapter)dayPickerView.getMonthListView().getAdapter()).notifyDataSetChanged();
    }

    /*
     * Validate user input date or time.
     * return true: value is in the range, or no date is selected
     *          false: value is out of range
     */
    public boolean validateTimeInput(DateTime userSelectedTime) {
        // A null argument or a year of -1 counts as valid. Otherwise the full date and time must
        // lie within minCalendar and maxCalendar, with both ends inclusive.
        boolean value = true;
        if (userSelectedTime != null) {
            // value stays true if user has not selected a date
            if (userSelectedTime.year == -1) {
                value = true;
            } else {
                long selectedTimValue = userSelectedTime.toCalendar().getTimeInMillis();
                if (selectedTimValue >= minCalendar.getTimeInMillis()
                        && selectedTimValue <= maxCalendar.getTimeInMillis()) {
                    value = true;
                } else {
                    value = false;
                }
            }
        }

        // Only when both strings are set does the message give the range; with one string it gives
        // a one-sided limit. With neither string there is no dialog, but the listener still gets
        // false.
        if (!value && (minStr != null || maxStr != null)) {

            String errorMsg = "";

            if (minStr != null && maxStr != null) {
                errorMsg = getResources().getString(R.string.PROMPT_BETWEEN_VALUES, minStr, maxStr);
            } else if (minStr == null && maxStr != null) {
                errorMsg = getResources().getString(R.string.PROMPT_NO_MORE_THAN_VALUE, maxStr);
            } else if (minStr != null && maxStr == null) {
                errorMsg = getResources().getString(R.string.PROMPT_NO_LESS_THAN_VALUE, minStr);
            }

            errorMsg = "Error: " + errorMsg;

            // The first failure builds and shows the dialog. Later failures reuse it, update its
            // message and show it again if it was dismissed.
            if (errorDialog == null) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage(errorMsg);
                dialog.setTitle(getResources().getString(R.string.ERROR_DIALOG_TITLE));
                dialog.setPositiveButton("OK", null);
                errorDialog = dialog.show();
            } else {
                errorDialog.setMessage(errorMsg);
                if (!errorDialog.isShowing()) {
                    errorDialog.show();
                }
            }

        } else if (value) {
            // A valid value hides any error still on screen.
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
        }

        // The listener hears about every validation, whether it passed or failed.
        if (promptValidationListener != null) {
            promptValidationListener.onPromptValidated(this, value);
        }

        return value;
    }


    @Override
    public CalendarDayPickerView.OnTouchDayListener getOnTouchDayListner() {
        // One listener instance is built and then reused.
        if(mOnTouchDayistener==null){
            mOnTouchDayistener=new CalendarDayPickerView.OnTouchDayListener() {
                @Override
                public void onTouchDay(int year, int month, int day) {
                    // Touching the day that is already selected clears it by setting year, month
                    // and day to -1. Touching any other day selects that day and keeps the hour
                    // and minute.
                    if(selectDateTime.year==year
                            &&selectDateTime.month==month
                            &&selectDateTime.dayOfMonth==day){
                        //Cancel select
                        selectDateTime.year=selectDateTime.month=selectDateTime.dayOfMonth=-1;

                    }else {
                        selectDateTime.year = year;
                        selectDateTime.month = month;
                        selectDateTime.dayOfMonth = day;
                    }
                    ((BaseAdapter)dayPickerView.getMonthListView().getAdapter()).notifyDataSetChanged();

                    // Validation follows notifyDataSetChanged, so the highlight is already updated
                    // when the error dialog appears.
                    validateTimeInput(selectDateTime);

                    notifyOnDateTimeSelectListener();
                }
            };
        }
        return mOnTouchDayistener;
    }


    @Override
    public boolean isSelectDate(int year, int month, int date) {
        // Drives the day highlight. It returns false when there is no selection or when the fields
        // hold -1.
        return selectDateTime!=null&&selectDateTime.year==year&&selectDateTime.month==month&&selectDateTime.dayOfMonth==date;
    }

    @Override
    public boolean isSupportMultipleSelect() {
        return false;
    }

    @Override
    public boolean isSelectable(int year, int month, int date) {

        // A null calendar for the given day counts as not selectable.
        Calendar calendar = CalendarDayPickerView.CalendarDateUtil.getCalendarAt(year, month, date);
        if (calendar != null) {
            // minDay is the minimum moved to midnight of its own date, so that date stays
            // selectable even when the minimum has a later time. For example, a minimum of 3 PM
            // still allows its day, while the maximum is compared with its full time.
            Calendar minDay = (Calendar) minCalendar.clone();
            // Reset the time to 0
            minDay.set(Calendar.HOUR_OF_DAY, 0);
            minDay.set(Calendar.MINUTE, 0);
            minDay.set(Calendar.SECOND, 0);
            minDay.set(Calendar.MILLISECOND, 0);
            if (calendar.before(minDay) || calendar.after(maxCalendar)) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public CalendarDayPickerView.MultipleSelectionListener getMultipleSelectionListener() {
        return null;
    }

    public int getSelectedDay(){
        // Returns -1 when there is no selection or the day was cleared.
        return selectDateTime!=null? selectDateTime.dayOfMonth :-1;
    }

    public int getSelectedMonth(){
        return selectDateTime!=null? selectDateTime.month :-1;
    }

    public int getSelectedYear(){
        return selectDateTime!=null? selectDateTime.year :-1;
    }

    @Override
    public int getMinYear(){
        // Returns -1 until a range has been set.
        return minCalendar!=null? minCalendar.get(Calendar.YEAR) :-1;
    }

    @Override
    public int getMaxYear(){
        return maxCalendar!=null? maxCalendar.get(Calendar.YEAR) :-1;
    }

    @Override
    public boolean isTablet() {
        return isTablet;
    }

    /********************************Inner class/Inner Interface*****************************************************/

    /**
     * Class to store 1 DateTime string.
     *
     */
    private class DateTime {
        public static final int INVALID_VAULE = -1;//used when this class store not the common value. like user didn't select this value.
        int year;
        int hourOfDay;
        int month;

        int minute;
        int dayOfMonth;

        /**
         * A null calendar is rejected at once rather than leaving the fields unset.
         */
        public DateTime(Calendar calendar){
            if(calendar==null)throw new IllegalArgumentException();

            // Make the calendar compute its fields
            calendar.getTimeInMillis();
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
        }

        /**
         * Returns null while any of year, month or day is -1, or when getCalendarAt returns null.
         * Otherwise the hour and minute are laid onto the date that getCalendarAt builds.
         */
        public Calendar toCalendar() {
            Calendar calendar = null;
            if (year != INVALID_VAULE && month != INVALID_VAULE && dayOfMonth != INVALID_VAULE) {
                calendar = CalendarDayPickerView.CalendarDateUtil.getCalendarAt(year, month, dayOfMonth);
                if (calendar != null) {
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                }
            }
            return calendar;
        }
    }

    /**
     * Called after each change. formatedTime is null when no date is chosen, and format is the
     * formatter that produced the string.
     */
    public interface OnDateTimeSelectCallBack{
        void onDateTimeSelect(String formatedTime,DateFormat format);
    }
}
