/*
 * A Fragment that lets the user pick one date, or several in multiple-select mode, inside a
 * min/max range, and keeps the picks as strings formatted by outputFormat in a set sorted by date.
 * Callers configure it with setPrompt, setDateRange, enableMultipleSelectMode and setOutputPattern
 * before the view is created. setDateRange must also come before setSelectDatesInMillis, which
 * throws otherwise. Single mode shows a year picker above a CalendarDayPickerView. Multiple mode
 * wraps that view in a two-page tab pager whose second page lists the chosen dates. As the day
 * picker's delegate, the fragment answers selectable/selected queries, applies touches and range
 * drags to the set, refreshes views, reports to OnDateSelectCallBack and checks the count against
 * the prompt's limits.
 */
package com.ralrerix.android.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.prompt.ElementsPrompt;
import com.ralrerix.android.model.prompt.Prompt;
import com.ralrerix.android.ui.view.CalendarDayPickerView;
import com.ralrerix.android.ui.view.CalendarYearPickerView;
import com.ralrerix.android.ui.view.PromptSummaryHelper;
import com.ralrerix.android.websdk.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class DatePickerFragment extends Fragment implements CalendarDayPickerView.CalendarDateDelegate {

    private static final String TAG = "DatePickerFragment";

    // Tab selection
    private static int ALL_PAGE_VIEW_INDEX = 0;
    /**
     * Page positions in the multiple-select pager: the calendar page and the list of chosen dates.
     * The adapter, title logic and updatePages all rely on these two values.
     */
    private static int SELECT_PAGE_VIEW_INDEX = 1;

    //UI
    private CalendarYearPickerView yearPickerView;

    private CalendarDayPickerView dayPickerView;

    private  LinearLayout dayPickerContainer;

    /**
     * Margins read from resources in onAttach; handleRotation applies them only on tablets.
     */
    private int yearPickerMarginLand;
    private int yearPickerMarginPort;

    private int dayPickerMarginLand;
    private int dayPickerMarginPort;

    private int accentColor;
    //SELECT Tab View
    private ElementListFragment.UniformItemTabLayout tabLayout;

    private ElementListFragment.SimpleViewPager viewPager;

    private SegmentControlPagerAdapter pagerAdapter;

    //********************** Main Data **********************************************************
    private SortedSet<String> dateSet;
    /**
     * Every stored date string is produced and parsed with this format. This covers membership
     * checks, sorting and range checks, so all of them follow whatever format is current when they
     * run.
     */
    public DateFormat outputFormat = new SimpleDateFormat(DEFAULT_DATE_PATTERN);

    //********************************** Properties**********************************************
    private boolean multipleSelectMode;
    /**
     * Created in onResume and set to null after it fires, so restartIdlerTimer does nothing after
     * that until the next onResume.
     */
    private PromptSummaryHelper.IdleTimer idleTimer;
    /**
     * Inclusive selectable bounds. They are set by setDateRange, or by validateCalendar if still
     * null when the view is created.
     */
    private Calendar minCalendar;
    private Calendar maxCalendar;
    private Toast errorToast;
    private Prompt prompt;
    private boolean isTablet;
    /**
     * Month the day list jumps to when the user scrolls the year picker by hand.
     */
    private int defaultViewMonth = Calendar.JUNE;

    private Prompt.SinglePromptValidationListener promptValidationListener;

    //*********************DEFAULT RESOURCE *****************************************************
    private static String DEFAULT_DATE_PATTERN = "M/d/yyyy";
    /**
     * Outer bounds that setDateRange accepts.
     */
    private Calendar supportMinCalendar = CalendarDayPickerView.CalendarDateUtil.getCalendarAt(1900,Calendar.JANUARY,1);
    /**
     * setDateRange falls back to clones of these two bounds when no earlier bound was accepted.
     */
    private Calendar supportMaxCalendar = CalendarDayPickerView.CalendarDateUtil.getCalendarAt(2100,Calendar.DECEMBER,31);


    //Comparator which is responsible for order of the selected date string
    private Comparator<String> comparator;


    /**
     * The set orders strings by their parsed time, not by text. With M/d/yyyy, "10/1/2020" sorts
     * after "9/1/2020" even though it is smaller as text.
     */
    public DatePickerFragment() {
        super();
        dateSet = new TreeSet<String>(getComparator());
        multipleSelectMode = false;
        isTablet = false;
    }

    private OnDateSelectCallBack onDateSelectCallBack;


    /**
     * The prompt supplies the min and max answer counts and is passed back unchanged to the
     * validation listener.
     */
    public void setPrompt(Prompt prompt){
        this.prompt = prompt;
    }


    /**
     * Returns -1 until a range is set.
     */
    @Override
    public int getMinYear() {
        return minCalendar != null? minCalendar.get(Calendar.YEAR) : -1;
    }

    @Override
    public int getMaxYear() {
        return maxCalendar != null? maxCalendar.get(Calendar.YEAR): -1;
    }

    @Override
    public boolean isSelectDate(int year, int month, int day) {
        Calendar cal = CalendarDayPickerView.CalendarDateUtil.getCalendarAt(year,month,day);
        if( cal ==null){
            return false;
        }else{
            String date = outputFormat.format(cal.getTime());
            return dateSet.contains(date);
        }
    }

    @Override
    public boolean isSelectable(int year, int month, int day) {
        // Both bounds are inclusive: a day equal to minCalendar or maxCalendar is selectable.
        Calendar cal = CalendarDayPickerView.CalendarDateUtil.getCalendarAt(year,month,day);
        return cal != null? !(cal.before(minCalendar) || cal.after(maxCalendar)): false;
    }

    private CalendarDayPickerView.OnTouchDayListener onTouchDayistener;

    @Override
    public CalendarDayPickerView.OnTouchDayListener getOnTouchDayListner() {
        if(onTouchDayistener == null){
            onTouchDayistener = new CalendarDayPickerView.OnTouchDayListener() {
                @Override
                public void onTouchDay(int yearTouched, int monthTouched, int dayTouched) {
                    int maxAnswerCount = getMaxAnswerCount();
                    boolean showExceedMaxCount = false;
                    String date = getDateString(yearTouched, monthTouched, dayTouched);
                    if(!dateSet.contains(date)){
                        // Only multiple mode checks the maximum; single mode never holds more than
                        // one date.
                        if(multipleSelectMode && dateSet.size() >= maxAnswerCount){
                            showExceedMaxCount = true;
                        }else{
                            addDate(date);
                        }
                    }else{
                        removeDate(date);
                    }

                    // A refused add changes nothing, so views are refreshed only when the set may
                    // have changed.
                    if(!showExceedMaxCount){
                        updateDayPickerView();
                        if(multipleSelectMode){
                            updateSelectPage();
                        }
                    }else{
                        PromptSummaryHelper.showExceedMaxCountMessageOnTop(
                                getActivity(), viewPager, errorToast, maxAnswerCount);
                    }
                    validateAnswer();
                    restartIdlerTimer();
                }
            };
        }
        return onTouchDayistener;
    }

    @Override
    public boolean isSupportMultipleSelect() {
        return multipleSelectMode;
    }

    private CalendarDayPickerView.MultipleSelectionListener multipleSelectionListener;

    @Override
    public CalendarDayPickerView.MultipleSelectionListener getMultipleSelectionListener() {
        if(multipleSelectionListener == null) {
            multipleSelectionListener = new CalendarDayPickerView.MultipleSelectionListener(){

                @Override
                public void onSelectOfMultipleSelection(int fromYear, int fromMonth, int fromDay,
                                                        int toYear, int toMonth, int toDay) {
                    Calendar fromCalendar = CalendarDayPickerView.CalendarDateUtil.getCalendarAt(fromYear, fromMonth, fromDay);
                    Calendar toCalendar = CalendarDayPickerView.CalendarDateUtil.getCalendarAt(toYear, toMonth, toDay);

                    long fromMilliSeconds = fromCalendar.getTimeInMillis();
                    long toMilliSeconds = toCalendar.getTimeInMillis();

                    // Counts the days in the range with both endpoints, for example Jan 1 to Jan 3
                    // gives 3. The loop below adds both endpoints.
                    long selectDayCount = (toMilliSeconds-fromMilliSeconds)/1000/60/60/24 + 1;

                    boolean datesChanged = false;
                    int maxAnswerCount = getMaxAnswerCount();
                    // The message appears before any day is added, whenever the current size plus
                    // the whole span would pass the maximum.
                    if(dateSet.size() + selectDayCount > maxAnswerCount){
                        PromptSummaryHelper.showExceedMaxCountMessageOnTop(getActivity(), viewPager, errorToast, maxAnswerCount);
                    }
                    // Days already in the set do not grow its size, so the loop keeps going past
                    // them. datesChanged becomes true even if every day was already chosen.
                    while(fromCalendar.compareTo(toCalendar) <= 0 && dateSet.size() < maxAnswerCount){
                        addDate(outputFormat.format(fromCalendar.getTime()));
                        fromCalendar.add(Calendar.DAY_OF_MONTH, 1);
                        datesChanged = true;
                    }

                    if(datesChanged) {
                        updateDayPickerView();
                        updateSelectPage();
                    }
                    validateAnswer();
                    restartIdlerTimer();
                }
            };
        }
        return multipleSelectionListener;
    }

    @Override
    public boolean isTablet() {
        return isTablet;
    }

    //——setter/getter for properties——
    public void setSelectDatesInMillis(List<Long> selectedDates){
        // minCalendar and maxCalendar must initialized
        if(minCalendar == null || maxCalendar == null){
            // Min and max must be set first, because each incoming time is checked against them.
            throw new IllegalStateException("Cannot Select Time Before Set Time Range");
        }
        // The list is copied, then the set is replaced. A time outside the range is logged and
        // still kept; only a time that gives no calendar is skipped.
        if(selectedDates != null) {
            List<Long> dateInMillis = new ArrayList<Long>(selectedDates);
            dateSet.clear();
            for (int i = 0,length = dateInMillis.size(); i < length; i++) {
                long dateInMill = dateInMillis.get(i);
                Calendar cal = CalendarDayPickerView.CalendarDateUtil.getCalendarAt(dateInMill);
                if(cal == null || cal.getTimeInMillis() > maxCalendar.getTimeInMillis()
                        || cal.getTimeInMillis() < minCalendar.getTimeInMillis()){
                    Log.w(TAG, "Invalid Selected Time " + (cal == null ? dateInMill : cal.getTime()));
                    if(cal == null){
                        continue;
                    }
                }
                String dateStr = outputFormat.format(cal.getTime());
                if(!dateSet.contains(dateStr)) {
                    // In single mode only the first usable time in the list is kept.
                    if(multipleSelectMode || dateSet.size() < 1 ) {
                        dateSet.add(dateStr);
                    }
                }
            }
        }else{
            dateSet.clear();
        }
        // check Selected Date is Valid
        if(dateSet != null && dateSet.size() >=1 && !checkSelectDates()){
            Log.w(TAG, "Invalid Selected Dates");
        }
        // Before the view exists this only fills the set; the day list reads it when built.
        if(dayPickerView != null) {
            ((BaseAdapter) dayPickerView.getMonthListView().getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * min is accepted only in [supportMin, supportMax), and max only if it is above 0 and at most
     * supportMax. A rejected value keeps the earlier bound, or the support bound if none exists.
     * Example: max = 0 is rejected. min is not compared with max.
     */
    public void setDateRange(long min, long max){
        if( min >= supportMinCalendar.getTimeInMillis() && min < supportMaxCalendar.getTimeInMillis()){
            minCalendar = CalendarDayPickerView.CalendarDateUtil.getCalendarAt(min);
        }
        if(max <= supportMaxCalendar.getTimeInMillis() && max > 0){
            maxCalendar = CalendarDayPickerView.CalendarDateUtil.getCalendarAt(max);
        }
        if(minCalendar == null ){
            minCalendar = (Calendar)supportMinCalendar.clone();
        }
        if(maxCalendar == null){
            maxCalendar = (Calendar)supportMaxCalendar.clone();
        }
    }
    /**
     * With null, the default-style DateFormat.getDateInstance() is used. Strings already in the
     * set are parsed with the new format on later comparisons.
     */
    public void setOutputPattern(String outPutPattern) {
        if (outPutPattern != null) {
            outputFormat = new SimpleDateFormat(outPutPattern);
        } else {
            outputFormat = DateFormat.getDateInstance();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        isTablet = MstrApplication.getInstance().isTablet();
        Resources res = activity.getResources();
        yearPickerMarginLand = res.getDimensionPixelOffset(R.dimen.date_date_time_year_marign_landscape_tablet);
        yearPickerMarginPort = res.getDimensionPixelOffset(R.dimen.date_date_time_year_marign_portrait_tablet);
        dayPickerMarginLand = res.getDimensionPixelOffset(R.dimen.date_time_day_picker_margin_landscape_phone);
        dayPickerMarginPort = res.getDimensionPixelOffset(R.dimen.date_time_day_picker_margin_portrait_phone);
        accentColor = res.getColor(R.color.accent_color);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // check calendar
        validateCalendar();

        View rootView;
        if (multipleSelectMode) {
            rootView = initFixTabViewPager(inflater, container);
        } else {
            rootView = initDatePickerView(inflater, container);
        }

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleRotation(newConfig.orientation);
    }

    @Override
    public void onResume() {
        super.onResume();
        initIderTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopIdlerTimer();
    }

    /**
     * Valid means the count lies in [min, max] from the prompt. With no ElementsPrompt that range
     * is 0 to Integer.MAX_VALUE.
     */
    private void validateAnswer() {
        boolean answerValid = !(
                dateSet.size() < getMinAnswerCount()
                        || dateSet.size() > getMaxAnswerCount()
        );
        notifyPromptValidationListener(answerValid);
    }

    public void setPromptValidationListener(Prompt.SinglePromptValidationListener promptValidationListener ){
        this.promptValidationListener = promptValidationListener;
    }

    private void notifyPromptValidationListener(boolean promptValidated) {
        if (promptValidationListener != null) {
            promptValidationListener.onPromptValidated(prompt, promptValidated);
        }
    }

    /**
     * When inactivity is detected, it shows how many more dates are needed. Example: min 3 with 1
     * chosen shows 2. No message appears once the minimum is met.
     */
    private void initIderTimer() {
        idleTimer = new PromptSummaryHelper.IdleTimer(3000, new PromptSummaryHelper.IIdleCallback() {
            @Override
            public void inactivityDetected() {
                int unselectCount = getMinAnswerCount() - dateSet.size();
                if (unselectCount > 0) {
                    PromptSummaryHelper.showSelectMoreMessageOnTop(getActivity(), viewPager, errorToast, unselectCount);
                }
                idleTimer = null;
            }
        });
    }

    private void restartIdlerTimer() {
        if (idleTimer != null) {
            idleTimer.restartIdleTimer();
        }
    }

    private void stopIdlerTimer() {
        if (idleTimer != null) {
            idleTimer.stopIdleTimer();
        }
    }

    /**
     * The day picker gets this fragment as its delegate, and the year picker spans getMinYear to
     * getMaxYear. The two are linked both ways: a manual year scroll moves the month list, and
     * reaching a new month moves the year picker. The list starts at the earliest chosen date, or
     * the min month. The final callback reports the initial set. In multiple mode this runs from
     * the pager adapter.
     */
    private View initDatePickerView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_date_picker,container,false);

        yearPickerView = (CalendarYearPickerView) rootView.findViewById(R.id.date_year_picker);

        dayPickerView = new CalendarDayPickerView(getActivity(),this);
        dayPickerContainer = (LinearLayout) rootView.findViewById(R.id.date_month_container);
        dayPickerContainer.addView(dayPickerView);

        yearPickerView.initView(getMinYear(), getMaxYear(), getDefaultYear());

        // for manual scroll Year Picker
        yearPickerView.setOnYearChangeListener(new CalendarYearPickerView.OnYearChangeListener() {
            @Override
            public void onYearChange(CalendarYearPickerView.SimpleCalendarYearPickerView view, int position, int count, int year, boolean isByScroll) {
                postOnYearPickerChange(year, isByScroll);
            }
        });

        //for auto scroll Month picker
        dayPickerView.addOnScrollArriveYearMonthChangedListener(new CalendarDayPickerView.OnScrollArriveYearMonthChangeListener() {
            @Override
            public void onScrollArriveYearMonthChanged(int year, int month) {
                yearPickerView.smoothScrollToYearAt(year, false);
            }
        });

        dayPickerView.getMonthListView().setSelection(dayPickerView.getListViewPosition(getDefaultYear(), getDefaultMonth()));
        // adjust view width according to rotation
        handleRotation(getActivity().getResources().getConfiguration().orientation);

        notifyOnDateSelectCallBack();

        return rootView;
    }

    /**
     * The observer makes every pagerAdapter.notifyDataSetChanged also run updatePages, which
     * refreshes the count in the tab title and swipe locking. Swiping stays off while nothing is
     * chosen.
     */
    private View initFixTabViewPager(LayoutInflater inflater, ViewGroup container) {
        View tabView = inflater.inflate(R.layout.fragment_element_list, container, false);
        tabLayout = (ElementListFragment.UniformItemTabLayout) tabView.findViewById(R.id.element_uniform_tabs);
        viewPager = (ElementListFragment.SimpleViewPager) tabView.findViewById(R.id.element_view_pager);
        pagerAdapter = new SegmentControlPagerAdapter();
        pagerAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updatePages();
            }
        });
        viewPager.setAdapter(pagerAdapter);
        viewPager.enableSwipe(!isEmptySelection());

        tabLayout.setSelectedIndicatorColors(Color.rgb(43, 172, 254));
        tabLayout.setCustomTabView(R.layout.tab_item_view, R.id.tab_item_text_view);
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any pager scroll ends an unfinished drag selection and reloads the list page
                // from dateSet, so the list always shows the current set.
                dayPickerView.leaveMultipleSelection();
                selectListAdapter.updateData(dateSet);
                selectListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        pagerAdapter.notifyDataSetChanged();

        // If the prompt's minimum is not met when the view opens, the listener hears invalid at
        // once, before any touch.
        boolean showExceedMinCountMessage = PromptSummaryHelper.showExceedMinCountMessageOnTopIfNeed(
                prompt,
                getActivity(),
                viewPager,
                errorToast);
        if (showExceedMinCountMessage) {
            notifyPromptValidationListener(false);
        }
        return tabView;
    }

    /**
     * Integer.MAX_VALUE, meaning no limit, unless the prompt is an ElementsPrompt.
     */
    public int getMaxAnswerCount() {
        int maxAnswerCount = Integer.MAX_VALUE;
        if (prompt != null && (prompt instanceof ElementsPrompt)) {
            maxAnswerCount = ((ElementsPrompt) prompt).getMaxAnswerCount();
        }
        return maxAnswerCount;
    }

    /**
     * A required prompt needs at least one answer: a required prompt with min 0 gives 1.
     */
    public int getMinAnswerCount() {
        int minAnswerCount = 0;
        if (prompt != null && (prompt instanceof ElementsPrompt)) {
            minAnswerCount = ((ElementsPrompt) prompt).getMinAnswerCount();
        }

        if (prompt != null && prompt.isRequired()) {
            minAnswerCount = Math.max(1, minAnswerCount);
        }
        return minAnswerCount;
    }

    private SelectListAdapter selectListAdapter;

    /**
     * Tapping a row deselects that date, removing it from both the set and the adapter's own copy,
     * then refreshes the list, tab title and calendar.
     */
    private View initSelectPageView(Context context) {
        ListView listView = new ListView(context);
        selectListAdapter = new SelectListAdapter();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectedDate = (String) selectListAdapter.getItem(position);
                removeDate(selectedDate);
                selectListAdapter.dataList.remove(selectedDate);
                // Update selection list
                selectListAdapter.notifyDataSetChanged();
                // Update pager title count
                pagerAdapter.notifyDataSetChanged();
                // Update DatePicker Page
                updateDayPickerView();
            }
        });
        listView.setAdapter(selectListAdapter);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setDivider(null);
        return listView;
    }

    /**
     * Tablet only; orientations other than landscape and portrait leave margins unchanged. Both
     * picker views must already exist.
     */
    private void handleRotation(int rotation) {
        if(isTablet){
            if (rotation == Configuration.ORIENTATION_LANDSCAPE) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) yearPickerView.getLayoutParams();
                params.setMargins(yearPickerMarginLand, 0, yearPickerMarginLand, 0);
                yearPickerView.setLayoutParams(params);
                LinearLayout.LayoutParams dayPickerParams = (LinearLayout.LayoutParams) dayPickerView.getLayoutParams();
                dayPickerParams.setMargins(dayPickerMarginLand, 0, dayPickerMarginLand, 0);
                dayPickerView.setLayoutParams(dayPickerParams);
            }

            if (rotation == Configuration.ORIENTATION_PORTRAIT) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) yearPickerView.getLayoutParams();
                params.setMargins(yearPickerMarginPort, 0, yearPickerMarginPort, 0);
                yearPickerView.setLayoutParams(params);
                LinearLayout.LayoutParams dayPickerParams = (LinearLayout.LayoutParams) dayPickerView.getLayoutParams();
                dayPickerParams.setMargins(dayPickerMarginPort, 0, dayPickerMarginPort, 0);
                dayPickerView.setLayoutParams(dayPickerParams);
            }
        }

    }

    /**
     * Two pages, each built once and cached in pageViews. destroyItem only detaches a view, so the
     * same cached view is added again later.
     */
    private class SegmentControlPagerAdapter extends PagerAdapter {

        SparseArray<View> pageViews = new SparseArray<View>();

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The select page title embeds the current count through the SELECTED_NUMBER format
            // string.
            return position == ALL_PAGE_VIEW_INDEX ? getString(R.string.ALL_ELEMENT) :
                    (position == SELECT_PAGE_VIEW_INDEX ? String.format(getString(R.string.SELECTED_NUMBER), dateSet.size()) : "");
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Context context = container.getContext();
            View curPageRootView = null;
            if (pageViews == null) {
                pageViews = new SparseArray<View>();
            }
            if (pageViews.get(position) == null) {

                if (position == ALL_PAGE_VIEW_INDEX) {
                    curPageRootView = initDatePickerView(LayoutInflater.from(context), container);
                    // Building the calendar page also syncs the tab titles and swipe state to the
                    // current set.
                    updatePages();

                } else if (position == SELECT_PAGE_VIEW_INDEX) {
                    curPageRootView = initSelectPageView(context);
                }

                pageViews.put(position, curPageRootView);
            }
            curPageRootView = pageViews.get(position);
            container.addView(curPageRootView);
            return curPageRootView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * When the set is empty, the pager is forced back to the calendar page and swiping is
     * disabled.
     */
    private void updatePages() {
        updateTabItems();
        if (isEmptySelection()) {
            viewPager.setCurrentItem(ALL_PAGE_VIEW_INDEX);
            viewPager.enableSwipe(false);
        } else {
            viewPager.enableSwipe(true);
        }
    }

    /**
     * Any tab whose text differs from the calendar page title is treated as the select tab. It is
     * rewritten with the current count and disabled while the set is empty.
     */
    private void updateTabItems() {
        SegmentControlPagerAdapter adapter = (SegmentControlPagerAdapter) viewPager.getAdapter();
        for (int i = 0; i < tabLayout.getTabStrip().getChildCount(); i++) {
            View tabItemView = tabLayout.getTabStrip().getChildAt(i);
            TextView tittleView = (TextView) tabItemView.findViewById(R.id.tab_item_text_view);
            if (tittleView != null) {
                String tittle = (String) tittleView.getText();
                if (!tittle.equals(adapter.getPageTitle(ALL_PAGE_VIEW_INDEX))) {
                    tittleView.setText(adapter.getPageTitle(SELECT_PAGE_VIEW_INDEX));
                    tittleView.setEnabled(!isEmptySelection());
                }

            }
        }
    }


    /**
     * Shows a snapshot of dateSet in dataList. The snapshot is refreshed by updateData and edited
     * directly by the row click handler.
     */
    private class SelectListAdapter extends BaseAdapter {

        List<String> dataList;

        /**
         * Copies the collection, so later changes to the set are not seen until the next call.
         */
        public void updateData(Collection<? extends String> collection) {
            if (dataList == null) {
                dataList = new ArrayList<String>(collection);
            } else {
                dataList.clear();
                dataList.addAll(collection);
            }
        }

        @Override
        public int getCount() {
            return dataList != null ? dataList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return dataList != null ? dataList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {

                convertView = getActivity().getLayoutInflater().inflate(R.layout.dynamic_element_list_item, parent, false);
            }
            CheckedTextView elementName = (CheckedTextView) convertView.findViewById(R.id.dynamic_element_name);
            String dateString = (String) getItem(position);
            elementName.setTextColor(accentColor);
            elementName.setChecked(true);
            elementName.setText(dateString);
            // The last row gets a different divider drawable than the rows above it.
            boolean isLastView = (position == (getCount()) - 1);

            View listDivider = convertView.findViewById(R.id.dynamic_element_list_divider);
            listDivider.setBackgroundResource(
                    isLastView ? R.drawable.mstr_dynamic_list_divider : R.drawable.mstr_dynamic_element_list_divider);

            ImageView checkMarker = (ImageView) convertView.findViewById(R.id.dynamic_element_check_mark);
            checkMarker.setColorFilter(accentColor);
            return convertView;
        }
    }

    private void validateCalendar(){
        // Used when setDateRange was never called. set() leaves seconds and milliseconds at their
        // current values, so they are cleared for the lower bound.
        if(minCalendar == null){
            minCalendar = Calendar.getInstance();
            minCalendar.set(1990, Calendar.JANUARY , 1, 0, 0);
            minCalendar.set(Calendar.SECOND, 0);
            minCalendar.set(Calendar.MILLISECOND, 0);
        }

        if(maxCalendar == null){
            maxCalendar = Calendar.getInstance();
            maxCalendar.set(2100, Calendar.JANUARY, 1, 0 ,0);
        }
    }

    /**
     * Also true when the set is null.
     */
    private boolean isEmptySelection(){
        return dateSet == null || dateSet.size() == 0;
    }

    /**
     * Only year changes flagged isByScroll move the month list, to defaultViewMonth of that year.
     */
    private void postOnYearPickerChange( int selectedYear, boolean isByScroll) {

        if (isByScroll) {
            //Scroll by some manual action
            dayPickerView.getMonthListView().setSelection(dayPickerView.getListViewPosition(selectedYear, defaultViewMonth));
        }
    }

    /**
     * Notifying the pager adapter runs updatePages through the observer, which updates the count
     * in the tab title.
     */
    private void updateSelectPage(){
        pagerAdapter.notifyDataSetChanged();
        if (selectListAdapter != null) {
            selectListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns null when CalendarDateUtil.validCalendar rejects the calendar. The time of day stays
     * at the current time, but it does not matter because only the date is formatted.
     */
    private String getDateString(int year, int month,int day){
        Calendar cal = Calendar.getInstance();
        cal.set(year,month,day);
        return CalendarDayPickerView.CalendarDateUtil.validCalendar(cal) ? outputFormat.format(cal.getTime()) : null;
    }

    private void removeDate(String date){
        if(dateSet != null){
            dateSet.remove(date);
            notifyOnDateSelectCallBack();
        }
    }

    /**
     * In single mode the set is cleared first, so it never holds more than one date. Each add or
     * remove notifies the callback.
     */
    private void addDate(String date){
        if(dateSet == null){
            dateSet = new TreeSet<String>(getComparator());
        }
        if(!multipleSelectMode){
            dateSet.clear();
        }
        dateSet.add(date);
        notifyOnDateSelectCallBack();
    }

    private void updateDayPickerView(){
        ((BaseAdapter)dayPickerView.getMonthListView().getAdapter()).notifyDataSetChanged();
    }

    /**
     * The callback receives the live set and format, not copies made here.
     */
    private void notifyOnDateSelectCallBack(){
        if( onDateSelectCallBack != null){
            onDateSelectCallBack.onDateSelect(dateSet,outputFormat);
        }
    }

    /**
     * Built once. Each comparison parses both strings with the current outputFormat. If either
     * fails to parse, the stack trace is printed and 0 is returned, so the set treats the two
     * strings as the same entry.
     */
    private Comparator<String> getComparator(){
        if(comparator == null){
            comparator = new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    int result = 0;
                    try {
                        long ltime = outputFormat.parse(lhs).getTime();
                        long rtime = outputFormat.parse(rhs).getTime();
                        if(ltime < rtime ){
                            result =  -1;
                        }else if( ltime > rtime){
                            result =  1;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return result;
                }
            };
        }
        return comparator;
    }

    /**
     * True only if the set is non-empty and every parsable date lies within the bounds, inclusive.
     * Strings that fail to parse are skipped and do not count against validity.
     */
    private boolean checkSelectDates(){
        boolean valid = false;
        if( minCalendar != null && maxCalendar != null && !isEmptySelection()){
            long min = minCalendar.getTimeInMillis();
            long max = maxCalendar.getTimeInMillis();
            valid = true;
            for(String d : dateSet){
                try {
                    long t = outputFormat.parse(d).getTime();
                    if(!(t>= min && t<= max)){
                        valid = false;
                        break;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        return valid;
    }

    /**
     * Only the current state and new touches see this after the view exists; the layout already
     * chosen in onCreateView stays.
     */
    public void enableMultipleSelectMode(boolean enable){
        multipleSelectMode = enable;
    }

    public void setOnDateSelectCallback(OnDateSelectCallBack callback){
        onDateSelectCallBack = callback;
    }

    /**
     * The set is sorted by date, so its first element is the earliest chosen date. With none
     * chosen, the min year is used.
     */
    private int getDefaultYear(){
        if(!dateSet.isEmpty()){
            Iterator<String> iterator = dateSet.iterator();
            if(iterator.hasNext()){
                String date = iterator.next();
                Calendar calendar = getCalendar(date);
                if(calendar != null){
                    return calendar.get(Calendar.YEAR);
                }
            }
        }
        return getMinYear();
    }
    /**
     * Same choice as getDefaultYear but for the month; it falls back to the month of minCalendar.
     */
    private int getDefaultMonth(){
        if(!dateSet.isEmpty()){
            Iterator<String> iterator = dateSet.iterator();
            if(iterator.hasNext()){
                String date = iterator.next();
                Calendar calendar = getCalendar(date);
                if(calendar != null){
                    return calendar.get(Calendar.MONTH);
                }
            }
        }
        return minCalendar.get(Calendar.MONTH);
    }

    /**
     * Throws on null. Returns null if the string does not parse with the current format.
     */
    private Calendar getCalendar(String date){
        if(date == null){
            throw new IllegalArgumentException("NULLPOINT ERROR");
        }
        Calendar calendar = null;
        try {
            Date dateD  = outputFormat.parse(date);
            calendar = CalendarDayPickerView.CalendarDateUtil.getCalendarAt(dateD.getTime());

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return calendar;
    }
    /**
     * Called after every add or remove, and once when the calendar view is built, with the live
     * sorted set and the format that produced its strings.
     */
    public interface OnDateSelectCallBack{
        public void onDateSelect(SortedSet<String> Dates,DateFormat outFormat);
    }
}
