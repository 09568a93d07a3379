/*
 * Shows a vertically scrolling list of month grids under a row of weekday labels, lets the user
 * tap a day or long-press to pick a day range, and reports results through a host-supplied
 * delegate. The outer layout owns the list view, the paints, the shared geometry (dayWidth,
 * lineHeight, dayShiftXInListView) and the range state. Each CalendarMonthView draws one month and
 * routes its touches back into that shared state. A long press starts a range on one day, later
 * taps move its end, and a delayed popup with confirm and cancel buttons is placed just above that
 * end day. Scrolling hides the popup but keeps the range, which returns when scrolling stops, and
 * CalendarDateUtil supplies the Sunday-first week arithmetic that both drawing and hit-testing
 * rely on.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralrerix.android.websdk.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class CalendarDayPickerView extends LinearLayout {

	/**
	 * Host callbacks for the year range, tablet mode, multi-select support, listeners and per-day
	 * selectable/selected checks; queried on nearly every draw and touch, so it must be non-null
	 * from construction on.
	 */
	private CalendarDateDelegate delegate;

	/**
	 * Row of seven weekday labels filled by populateDayLabelView.
	 */
	private LinearLayout dayLabelContainer;

	/**
	 * Month name header; it is made visible and kept updated only when not in tablet mode.
	 */
	private TextView monthHeaderView;

	private CalendarMonthListView listView;

	/**
	 * Created lazily by the first added listener; while null there is nobody to notify.
	 */
	private ArrayList<OnScrollArriveYearMonthChangeListener> mScrollArriveYearMonthChangeListeners;

	public interface OnScrollArriveYearMonthChangeListener {

		void onScrollArriveYearMonthChanged(int year, int month);
	}

	/**
	 * Horizontal offset of the day grid inside the list view
	 */
	private float dayShiftXInListView = 0;


	/**
	 * Height in pixels of one week row; it is also the height of the extra row each month view
	 * reserves and the distance the popup is lifted above the end day.
	 */
	private float lineHeight;

	/**
	 * Stroke width of the range ring, and the amount day circles are shrunk by so the ring stays
	 * inside its cell.
	 */
	private float borderSize;

	private float dayFontSizePx;

	private float dayLabelFontSizePx;

	private int colorBlue;

	private int colorGrey;

	/**
	 * Taken from the resources configuration at construction and used for month and weekday names.
	 */
	private Locale locale;


	// These variables are used for the scrolling part
	/**
	 * This is The Year and Month Info for the most visible position of the list
	 */
	private int currentYear = -1;
	/**
	 * -1 means no month has been reported yet; it is reset to -1 when scrolling stops so the next
	 * scroll reports again even for the same month.
	 */
	private int currentMonth = -1;

	/**
	 * Centered, anti-aliased text paint for days the delegate marks selectable.
	 */
	private Paint selectableDayPaint;

	/**
	 * Copy of the selectable paint at half opacity, for days outside the selectable set.
	 */
	private Paint unSelectableDayPaint;

	/**
	 * Blue fill at quarter opacity, drawn behind days the delegate reports as selected.
	 */
	private Paint selectPaint;

	/**
	 * Blue outline at half opacity, drawn around days inside the pending range.
	 */
	private Paint selectCandidatePaint;

	/**
	 * The duration to select among the calendar
	 */
	private Calendar fromCalendar;

	/**
	 * The range end that taps move and that the popup is anchored to; the two ends are set
	 * together and may be in either order until confirmation.
	 */
	private Calendar toCalendar;

	/**
	 * May be null; every use checks before vibrating.
	 */
	private Vibrator vibrator;

	/**
	 * Dismisses and re-shows the popup at the end day's current position; posted with a delay so a
	 * burst of updates shows it only once.
	 */
	private Runnable showPopupSelectRunnable;

	/**
	 * Short vibration posted after a small delay so repeated requests coalesce into one.
	 */
	private Runnable tryVibrateRunnable;

	/**
	 * Range state: LEAVE has no range, ENTER draws the range and shows the popup, TEMPORARY_LEAVE
	 * keeps and draws the range but hides the popup while the list scrolls.
	 */
	private enum EnumMultipleSelectStatus {
		STATUS_ENTER,
		STATUS_LEAVE,
		STATUS_TEMPORARY_LEAVE
	};

	private EnumMultipleSelectStatus multipleSelectStatus = EnumMultipleSelectStatus.STATUS_LEAVE;

	/**
	 * Popup holding the confirm and cancel buttons for a range.
	 */
	private PopupWindow popupSelect;

	/**
	 * Width of one day column, written by each month view's onSizeChanged and read when the popup
	 * position is computed.
	 */
	private float dayWidth;

	/**
	 * Sizes, colors and locale are read before init so the label views and paints built there can
	 * use them; frag must be non-null because initViews queries it at once.
	 */
	public CalendarDayPickerView(Context context, CalendarDateDelegate frag) {
		super(context);

		this.delegate = frag;

		Resources res = context.getResources();

		locale = res.getConfiguration().locale;

		// Parse the sizes and colors for later use
		borderSize = res.getDimension(R.dimen.day_picker_day_hollow_circle_size);

		dayLabelFontSizePx = res.getDimensionPixelSize(R.dimen.day_picker_day_label_font_size);

		dayFontSizePx = res.getDimensionPixelSize(R.dimen.month_day_font_size);

		colorGrey = res.getColor(R.color.prompt_font_color_grey);

		colorBlue = res.getColor(R.color.blue);

		lineHeight = res.getDimensionPixelSize(R.dimen.day_picker_day_line_height);

		// View Init
		init();
	}

	/**
	 * Initialize the variables for later use
	 */
	private void init() {

		initViews();

		initPaints();

		initVibrator();

		initMultipleSelectPopups();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		// After a configuration change the popup is re-posted so it is placed against the new
		// layout, but only while a valid range is active.
		if (this.delegate.isSupportMultipleSelect() && checkMultipleSelect()) {

            updatePopup();
		}
	}

	private void initMultipleSelectPopups() {

		// Instantiate the popup window
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent because it becomes the popup's own content view.
        View view = inflater.inflate(R.layout.calendar_day_picker_multiple_select_pop_view, null, false);

        View confirmSelect = view.findViewById(R.id.calendar_day_picker_confirm_button);
        confirmSelect.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Confirm reports the range to the delegate's listener and then clears it.
            	CalendarDayPickerView.this.confirmMultipleSelect();
            }
        });

        View cancelSelect = view.findViewById(R.id.calendar_day_picker_cancel_button);
        cancelSelect.setOnClickListener(new OnClickListener() {

        	@Override
            public void onClick(View v) {
        		// Cancel clears the range permanently without reporting anything.
        		CalendarDayPickerView.this.leaveMultipleSelect(true);
            }
        });

        popupSelect = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        showPopupSelectRunnable = new Runnable() {

    		@Override
    		public void run() {

    			// A popup that is already showing is dismissed first so it is placed anew at the
    			// current position rather than staying where it was.
    			if(popupSelect.isShowing()) {

    				popupSelect.dismiss();
    			}

    			popupSelect.setTouchable(true);

    			// Null when the end day is off the list view or off the display; the popup then
    			// stays hidden.
    			int[] position = getSelectPopupPosition();

    			if(position != null) {

    				popupSelect.showAtLocation(CalendarDayPickerView.this, Gravity.NO_GRAVITY, position[0], position[1]);
    			}
    		}
    	};
	}


	private void initPaints() {

		// Init Paint for selectable days
		selectableDayPaint = new Paint();

		selectableDayPaint.setTextSize(dayFontSizePx);

		selectableDayPaint.setTextAlign(Paint.Align.CENTER);

		selectableDayPaint.setAntiAlias(true);

		// Init Paint for Unselectable Days
		unSelectableDayPaint = new Paint(selectableDayPaint);

		// 0.5 gives an alpha of 127.
		unSelectableDayPaint.setAlpha(percentageToIntForOpacity(0.5f));

		unSelectableDayPaint.setAntiAlias(true);

		// Init Paint for Select Paint
		selectPaint = new Paint();

		selectPaint.setColor(colorBlue);

		// 0.25 gives an alpha of 63.
		selectPaint.setAlpha(percentageToIntForOpacity(0.25f));

		selectPaint.setAntiAlias(true);

		// Init Paint for Select Candidate Paint
		selectCandidatePaint = new Paint();

		selectCandidatePaint.setStrokeWidth(borderSize);

		selectCandidatePaint.setColor(colorBlue);

		selectCandidatePaint.setAlpha(percentageToIntForOpacity(0.5f));

		selectCandidatePaint.setAntiAlias(true);

		// Stroke style makes drawCircle draw a ring of width borderSize instead of a disc.
		selectCandidatePaint.setStyle(Paint.Style.STROKE);
	}

	private void initVibrator() {

		// The service may come back null; the runnable below and tryVibrate both check for that.
		vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);

		tryVibrateRunnable = new Runnable() {

			@Override
			public void run() {

				// Vibrates for 10 milliseconds.
				if(vibrator != null)
					vibrator.vibrate(10);
			}
		};

	}

	/**
	 * Initialize the contentView
	 */
	private void initViews() {
		// Inflate the day picker
		LayoutInflater.from(getContext()).inflate(R.layout.calendar_day_picker_view, this /* attachParent */,
			true /* attachToRoot */);

		// Leaving the window while a range is active clears it and dismisses the popup, so the
		// popup does not outlive the view.
		addOnAttachStateChangeListener(new OnAttachStateChangeListener() {

			@Override
			public void onViewDetachedFromWindow(View v) {

				if (CalendarDayPickerView.this.checkMultipleSelect()) {

		    		CalendarDayPickerView.this.leaveMultipleSelect(true);
		    	}
			}

			@Override
			public void onViewAttachedToWindow(View v) { }
		});

		// Find the Header/Month label View and Day label View
		monthHeaderView = (TextView) findViewById(R.id.date_time_month_header_view);

		// If not shown as tablet, the month header view should be visible
		if (!delegate.isTablet()) {

			// On phones the header shows the most visible month's name, fed by the scroll listener
			// registered below.
			monthHeaderView.setVisibility(View.VISIBLE);

			// Keep the month header in sync with the scrolling
			OnScrollArriveYearMonthChangeListener listener = new OnScrollArriveYearMonthChangeListener() {

				@Override
				public void onScrollArriveYearMonthChanged(int year, int month) {

					updateMonthHeaderView(year, month);
				}
			};

			this.addOnScrollArriveYearMonthChangedListener(listener);
		}

		dayLabelContainer = (LinearLayout) findViewById(R.id.date_time_month_label_land);

		if (!delegate.isTablet()) {

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dayLabelContainer.getLayoutParams();

			// Phones drop the label row's left margin; tablet layouts keep whatever margin the
			// layout file gives it.
			params.leftMargin = 0;

			dayLabelContainer.setLayoutParams(params);

		}

		populateDayLabelView(dayLabelContainer);

		// Add listView
		listView = new CalendarMonthListView(getContext());

		// Added after the inflated header and labels, so in this vertical layout the month list
		// sits beneath them and fills the rest.
		addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// Set self view attributes
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		setOrientation(LinearLayout.VERTICAL);

	}


	private int percentageToIntForOpacity(float percentage) {

		// Maps 0 to 1 onto a 0 to 255 alpha, truncating; 0.5 becomes 127.
		return (int)(255 * percentage);
	}

	private void updateMonthHeaderView(int year, int month) {

		// Hidden on tablets, where each month row carries its own year and month text instead.
		if (monthHeaderView.getVisibility() == View.VISIBLE) {

			Calendar calendar = CalendarDateUtil.getCalendarAt(year, month);

			// Long month name in the stored locale; the year is not shown.
			monthHeaderView.setText(calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, locale));
		}
	}

	/**
	 * Leave the multiple select state
	 */
	public void leaveMultipleSelection() {

		// Entry point for the host: clears an active range and hides the popup, and does nothing
		// when no valid range exists.
		if (this.checkMultipleSelect()) {

			leaveMultipleSelect(true);
		}
	}

	/**
	 * Add OnScrollArriveMonthListener
	 *
	 * @param listener
	 */
	public void addOnScrollArriveYearMonthChangedListener(OnScrollArriveYearMonthChangeListener listener) {

		// Null listeners are ignored; adding the same listener twice makes it notified twice.
		if (listener != null) {

			if (mScrollArriveYearMonthChangeListeners == null) {

				mScrollArriveYearMonthChangeListeners = new ArrayList<OnScrollArriveYearMonthChangeListener>();
			}

			mScrollArriveYearMonthChangeListeners.add(listener);
		}
	}

	private void notifyOnScrollArriveYearMonthChangedListner(int year, int month) {

		if (mScrollArriveYearMonthChangeListeners != null) {

			for (OnScrollArriveYearMonthChangeListener listener: mScrollArriveYearMonthChangeListeners) {

				// Reached from onScroll only when the most visible month changes.
				listener.onScrollArriveYearMonthChanged(year, month);
			}
		}
	}

	public int getYearAtPosition(int position) {

		// Positions run twelve per year starting at minYear; with minYear Y, position 25 gives
		// year Y + 2 (and month 25 % 12 = 1).
		return position / 12 + this.delegate.getMinYear();
	}

	/**
	 * Given year, month, get appropriate listviewposition
	 * if year is before getMinYear() or after getMaxYear(), return 0
	 * @param year
	 * @param month
	 * @return
	 */
	public int getListViewPosition(int year, int month) {

		// Years outside the delegate's range return the first position instead of failing; with
		// minYear Y, year Y + 3 and month 4 give 3 * 12 + 4 = 40.
		if (year >= delegate.getMinYear() && year <= delegate.getMaxYear()) {

			return (year - delegate.getMinYear()) * 12 + month;
		}

		else {

			return 0;
		}
	}

	/**
	 * Given a lToCalendar, update toCalendar to that one, and also update the selection region
	 * @param lToCalendar
	 */
	private void updateToCalendar(Calendar lToCalendar) {

		// Null or unresolvable calendars are ignored and the range stays unchanged.
		if (lToCalendar != null && CalendarDateUtil.validCalendar(lToCalendar)) {

			// Cloned so later changes to the caller's calendar cannot move the range.
			this.toCalendar = (Calendar) lToCalendar.clone();

			// Moving the end always asks for a vibration.
			updateSelectRegion(true);
		}
	}

	/**
	 * Refresh the select region and its popup
	 * @param tryVibrate try vibrate or not
	 */
	private void updateSelectRegion(boolean tryVibrate) {

		// Try vibrate
		if(tryVibrate) {

			// Goes through tryVibrate's debounce rather than vibrating directly.
			this.tryVibrate();
		}

		((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();

		// Month views are redrawn through notifyDataSetChanged above, then the popup is re-posted
		// so it follows the new end day.
		updatePopup();
	}

	private void updatePopup() {

		// Removing the pending post first means only the last of several calls within 250 ms shows
		// the popup.
		this.removeCallbacks(showPopupSelectRunnable);

		this.postDelayed(showPopupSelectRunnable, 250);
	}

    private void tryVibrate() {

		if(vibrator != null) {

			// Same debounce as updatePopup: several requests within 20 ms produce one vibration.
			this.removeCallbacks(tryVibrateRunnable);

			this.postDelayed(tryVibrateRunnable, 20);
		}
	}

    protected boolean checkMultipleSelect() {

    	// True in ENTER and in TEMPORARY_LEAVE as long as both ends are set and resolve to a time;
    	// LEAVE gives false.
    	return (multipleSelectStatus != EnumMultipleSelectStatus.STATUS_LEAVE && this.fromCalendar != null && this.toCalendar != null && CalendarDateUtil.validCalendar(fromCalendar) && CalendarDateUtil.validCalendar(toCalendar));
    }

    /**
     * Get the left top point on the screen for the selection popup window
     */
    private int[] getSelectPopupPosition() {

    	int[] position = null;

    	// Anchored to toCalendar, the end the user last tapped.
    	if(checkMultipleSelect()) {

    		RectF rectF = getDayRectFInListViewAbs(this.toCalendar);

    		if (rectF != null && isVisibleRectFOnView(rectF, listView)) {

    			rectF = shiftRectFAbsListViewToInDevice(rectF);

        		int posX = (int)(rectF.left);
        		// Placed one row above the end day so the popup does not cover it.
        		int posY = (int)(rectF.top - lineHeight);

        		// The bounds come from the display metrics; a position off the display yields
        		// null.
        		if(posX >= 0 && posX < getContext().getResources().getDisplayMetrics().widthPixels
        				&&
        				posY >= 0 && posY < getContext().getResources().getDisplayMetrics().heightPixels) {

        			position = new int[]{posX, posY};
        		}
    		}
    	}

    	return position;
    }

    private boolean isVisibleRectFOnView(RectF r, View v) {

    	if (r == null || v == null)
        	return false;

    	// A rectangle counts as visible if any part overlaps the view; merely touching an edge
    	// does not count.
    	if (r.right <= 0 || r.left >= v.getWidth() || r.top >= v.getHeight() || r.bottom <= 0)
    		return false;

    	return true;
    }

    /**
     * Rebuilds the day's cell rectangle in list view coordinates from calendar arithmetic and the
     * first visible row, so the day's own month view need not be inspected.
     */
    private RectF getDayRectFInListViewAbs(Calendar calendar) {

    	if(calendar == null)

    		return null;

    	else {

	    	int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

	    	Calendar weekCalendar = (Calendar) calendar.clone();

	    	// Same Sunday-first, one-day-minimum week rules as CalendarDateUtil.getCalendarAt with
	    	// week fields, so week 1 is the row holding day 1, as in drawDays.
	    	weekCalendar.setFirstDayOfWeek(Calendar.SUNDAY);

	    	weekCalendar.setMinimalDaysInFirstWeek(1);

	    	int weekOfMonth = weekCalendar.get(Calendar.WEEK_OF_MONTH);

	        int month = calendar.get(Calendar.MONTH);

	        int year = calendar.get(Calendar.YEAR);

	        float shiftX = this.dayShiftXInListView;
	    	float shiftY = 0;

            // Count the week rows relative to the first visible month view
    		int firstVisibleMonth = this.listView.getFirstVisiblePosition() % 12;

    		// The first visible list position is the reference month; weekOfMonth is turned into a
    		// row count measured from that month's first row.
    		int firstVisibleYear  = this.listView.getFirstVisiblePosition() / 12 + this.delegate.getMinYear();

    		Calendar firstVisibileMonthFirstDay = CalendarDateUtil.getCalendarAt(firstVisibleYear, firstVisibleMonth);

    		// For a day in an earlier month, the rows of every month from it up to the reference
    		// are subtracted, giving a row above the first child.
    		if(calendar.before(firstVisibileMonthFirstDay)) {

    			int iYear  = year;

    			int iMonth = month;

    			while(firstVisibleYear > iYear || (firstVisibleYear == iYear && firstVisibleMonth > iMonth)) {

    				// Each month view is weekNum + 1 rows tall (see onMeasure), so that many rows
    				// are skipped per month.
    				weekOfMonth -= (CalendarDateUtil.getWeekNumAt(iYear, iMonth) + 1);

    				if(iMonth == Calendar.DECEMBER)

    					iYear ++;

    				// Walks month by month, moving to the next year after December.
    				iMonth = (iMonth + 1) % 12;
    			}
    		}

    		else {

    			int iYear  = firstVisibleYear;

    			int iMonth = firstVisibleMonth;

    			while(year > iYear || (year == iYear && month > iMonth)) {

    				// Example: the reference month has 5 weeks and the day is in week 2 of the
    				// next month, so weekOfMonth becomes 2 + 6 = 8 and the cell top lies 7 *
    				// lineHeight below the first child's top.
    				weekOfMonth += (CalendarDateUtil.getWeekNumAt(iYear, iMonth) + 1);

    				if(iMonth == Calendar.DECEMBER)

    					iYear ++;

    				iMonth = (iMonth + 1) % 12;
    			}
    		}

    		// The first child's top is negative when it is partly scrolled off, which shifts every
    		// row up by the same amount.
    		shiftY = (weekOfMonth - 1) * this.lineHeight + listView.getChildAt(0).getTop();

    		float top = shiftY;
        	float bottom = shiftY + this.lineHeight;

        	// DAY_OF_WEEK runs from 1 (Sunday) to 7, so Sunday is the first column;
        	// dayShiftXInListView adds the month view's left offset within its row.
        	float left = (dayOfWeek - 1)* dayWidth + shiftX;

        	float right = left + this.dayWidth;

        	return new RectF(left, top, right, bottom);
    	}
    }

    /**
     * Convert rectF to that of the device
     */
    private RectF shiftRectFAbsListViewToInDevice(RectF rectF) {

    	if(rectF == null)

    		return null;

    	else {

    		// Copied so the caller's rectangle is left unchanged.
    		RectF rectFInView = new RectF(rectF);

    		Rect rect = new Rect();

    		// Global coordinates of the list view's visible area; its left and top are added to
    		// move the rectangle out of list view coordinates.
    		listView.getGlobalVisibleRect(rect);

    		// offsetTo with these sums is a plain shift by rect.left and rect.top.
    		rectFInView.offsetTo(rectFInView.left + rect.left, rectFInView.top + rect.top);

    		return rectFInView;
    	}
    }

    /**
     * Enter Multiple Select State
     */
    private void enterMultipleSelect(Calendar fromCalendar, Calendar toCalendar, boolean reEnter) {

    	// Null ends are ignored and the state stays as it was.
    	if(fromCalendar == null || toCalendar == null) return;

    	this.fromCalendar = (Calendar) fromCalendar.clone();

    	this.toCalendar   = (Calendar) toCalendar.clone();

    	// After a long press both ends start on the same day.
    	this.multipleSelectStatus = EnumMultipleSelectStatus.STATUS_ENTER;

    	// A re-entry after scrolling restores the range silently; a fresh entry vibrates.
    	if(reEnter) {

    		updateSelectRegion(false);
    	}

    	else {

    		updateSelectRegion(true);
    	}
    }

    /**
     * Leave multiple select state
     * @param permanent if permanent, remove from calendar and to calendar, otherwise, keep them and mark multiselect state as temporary leave
     */
    private void leaveMultipleSelect(boolean permanent) {

    	// Dropping both ends makes checkMultipleSelect and isSelectDate see no range.
    	if(permanent) {

    		this.fromCalendar = null;

	    	this.toCalendar   = null;

	    	this.multipleSelectStatus = EnumMultipleSelectStatus.STATUS_LEAVE;
    	}

    	else {

    		// Both ends are kept so the range is still drawn and can be restored when scrolling
    		// stops.
    		this.multipleSelectStatus = EnumMultipleSelectStatus.STATUS_TEMPORARY_LEAVE;
    	}

    	// Cancels a pending show so the popup cannot reappear after leaving.
    	this.removeCallbacks(showPopupSelectRunnable);

    	if(this.popupSelect.isShowing())

    		this.popupSelect.dismiss();

    	((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
    }

    private void confirmMultipleSelect() {

    	// if multiple select confirmed,
    	if(CalendarDateUtil.validCalendar(this.fromCalendar)
    			&& CalendarDateUtil.validCalendar(this.toCalendar)
    			&& this.delegate.getMultipleSelectionListener() != null) {

    		// The end can be moved before the start, so the ends are swapped to report the range
    		// from earlier to later.
    		if(fromCalendar.after(toCalendar)) {

    			Calendar tmp = fromCalendar;

    			fromCalendar = toCalendar;

    			toCalendar = tmp;
    		}
    		// Months are reported zero-based, as Calendar.MONTH gives them.
    		this.delegate.getMultipleSelectionListener().onSelectOfMultipleSelection(fromCalendar.get(Calendar.YEAR), fromCalendar.get(Calendar.MONTH), fromCalendar.get(Calendar.DAY_OF_MONTH),
    				 toCalendar.get(Calendar.YEAR), toCalendar.get(Calendar.MONTH), toCalendar.get(Calendar.DAY_OF_MONTH));
    	}

    	// Runs even when the listener is missing or an end is invalid, so confirming always clears
    	// the range.
    	leaveMultipleSelect(true);

    }


	/**
	 * Populate the date label view
	 * @param container
	 */
	protected void populateDayLabelView(LinearLayout container) {

		// Seven equal weights give each label a seventh of the width, matching the grid's columns
		// of width / 7.
		container.setWeightSum(7);

		for (int i = 0; i < 7; i++) {

			TextView textView = new TextView(getContext());

			Calendar calendar = Calendar.getInstance();

			// Values 1 to 7 run Sunday to Saturday, the same column order drawDays uses.
			calendar.set(Calendar.DAY_OF_WEEK, i + 1);

			textView.setText(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale));

			textView.setAllCaps(true);

			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dayLabelFontSizePx);

			textView.setTextColor(colorGrey);

			textView.setGravity(Gravity.CENTER);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			params.weight = 1;

			textView.setLayoutParams(params);

			container.addView(textView);
		}
	}

	public ListView getMonthListView() {

		return listView;
	}

	/**
	 * Whether the day lies between fromCalendar and toCalendar, both inclusive
	 */
	private boolean isSelectDate(int year, int month, int day) {

		boolean selected = false;

		Calendar calendar = CalendarDateUtil.getCalendarAt(year, month, day);

		// An invalid day or a missing range end gives false.
		if (calendar != null && fromCalendar != null && toCalendar != null) {

			int compareFrom = fromCalendar.compareTo(calendar);

			int compareTo = toCalendar.compareTo(calendar);

			// The day lies between the ends, inclusive and in either order, exactly when the two
			// comparisons have opposite signs or one is zero; for ends on the 3rd and 10th, the
			// 5th gives negative times positive and is selected, while the 12th gives negative
			// times negative and is not.
			if (compareFrom * compareTo <= 0) {

				selected = true;
			}
		}

		return selected;
	}

	/**
	 * Monthview component of the calendar, which implements all the drawing functions
	 * so no extra view or extra imageview is needed. Just the view itself
	 */
	public class CalendarMonthView extends View implements GestureDetector.OnGestureListener {

		/**
		 * What year and month to be shown for the MonthView
		 * mYear: 		year
		 * mMonth: 	    month
		 * weekNum:        The MaxWeekNumber for the Month, which varies from 4, 5, 6
		 */
		private int mYear  = -1;

		/**
		 * Set only by setYearMonth, which must run before the view is drawn or touched.
		 */
		private int mMonth  = -1;

		/**
		 * Number of week rows the month spans, as given by CalendarDateUtil.getWeekNumAt.
		 */
		private int weekNum = -1;

		/**
		 * Half a column width, recomputed in onSizeChanged; the 10 pixel default applies only
		 * before the first size change.
		 */
		private float dayWidthHalf = 10.0f;

		/**
		 * Receives single taps made outside range mode.
		 */
		private OnTouchDayListener mOnTouchDayListener;

		/**
		 * Routes down, long press and other gestures to this view's OnGestureListener methods.
		 */
		private GestureDetector detector;

		/**
		 * Constructor, notice here must NOT set mYear/mMonth info, because we will never know what year_month to display
		 * until setYearMonth is called, where the mYear and mMonth info will be set
		 */
		public CalendarMonthView(Context context) {

			super(context);

			// Starts with the tallest possible month until setYearMonth sets the real count.
			this.weekNum = 6;

			detector = new GestureDetector(getContext(), this);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Actual Drawing Code
			drawDays(canvas);
		}

		/**
		 * Height is weekNum + 1 rows, one more than the month's weeks, and
		 * getDayRectFInListViewAbs relies on that when counting rows across months; width follows
		 * the parent's spec size.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Update height to correspond to the real week number
			this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int)((weekNum + 1) * lineHeight));
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {

			super.onSizeChanged(w, h, oldw, oldh);

			// Writes the shared column width of the outer view, which is read when the popup is
			// placed.
			dayWidth = w / 7.0f;

			dayWidthHalf = w / (7 * 2.0f);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {

			// Because onDown returns true, the detector claims the gesture and this view keeps
			// receiving its later events.
			boolean handled = detector.onTouchEvent(event);

			if (!handled) {
				// Note we can't handle touch in onSingleTapUp as
				// this does not notify you of which coords
				// an ACTION_UP occurred in
				switch (event.getAction()) {
						// Taps are resolved on ACTION_UP here because that event carries the
						// coordinates; in range mode the tap moves the range end, otherwise it is
						// a single selection.
						case MotionEvent.ACTION_UP:
						if (checkMultipleSelect()) {

							handleTouchDay(event, false);
						} else {

							handleTouchDay(event, true);
						}
						handled = true;
						break;
					default:
						break;
					}
			}

			return handled;
		}


		protected void drawDays(Canvas canvas) {
			canvas.save();

			// Draw iDay by iDay here
			int iDay   = 1;

			int iYear  = this.mYear;

			int iMonth = mMonth;

			// Calculate the starting iWeekOfMonth: beginning from 1
			int iWeekOfMonth = 1;

			// Calculate the starting iDayOfWeek: beginning from 1
			int firstDayDayOfWeek = CalendarDateUtil.getFirstDayDayOfWeek(mYear, mMonth);

			int lastDayDayOfWeek  = CalendarDateUtil.getLastDayDayOfWeek(mYear, mMonth);

			// Calculate the last day of the month
			int lastDayDay        = CalendarDateUtil.getLastDayAt(iYear, iMonth).get(Calendar.DAY_OF_MONTH);

			float x = 0;
			float y = 0;

			// Day 1 starts in its own weekday column of row 1, so earlier columns of that row stay
			// blank.
			int   iDayOfWeek = firstDayDayOfWeek;

			canvas.save();

			// One cell per day, from 1 up to the month's last day.
			while (iDay <= lastDayDay) {

				// Column center; with columns 100 pixels wide, Wednesday (4) is drawn at x = 350.
				x = (iDayOfWeek - 1) * (dayWidthHalf * 2) + dayWidthHalf;
				// Row center plus the paint's descent sets the text baseline; y grows by
				// lineHeight per week.
				y = (iWeekOfMonth - 0.5f) * lineHeight + selectableDayPaint.descent();

				// draw the selectable days and unselctable days differently
				if(delegate.isSelectable(iYear, iMonth, iDay)) {

					// Cell rectangle in this view's coordinates, used for the circles below.
					RectF rectF = getDayRectFAt(iDayOfWeek, iWeekOfMonth);
					// Draw the day text anyway whether it is select candidate or in select region
					canvas.drawText(String.format("%d", iDay), x, y, selectableDayPaint);

					// Draw the select outer rect circle or in select region
					// furthermore, use square rect to draw and circle instead
					float radius = rectF.width()
							< rectF.height() ? rectF.width() / 2 : rectF.height() / 2;

					// Shrunk by the ring width so the stroke stays inside the cell.
					radius = radius - borderSize;

					// Delegate-selected days get a filled disc and days in the pending range get a
					// ring, so one day can show both.
					if(delegate.isSelectDate(iYear, iMonth, iDay))

						canvas.drawCircle(rectF.centerX(), rectF.centerY(), radius, selectPaint);

					// Draw in select region effect
					if(isSelectDate(iYear, iMonth, iDay)) {

						canvas.drawCircle(rectF.centerX(), rectF.centerY(), radius, selectCandidatePaint);
					}
				}

				else {

					// Unselectable days get only faded text, with no circles even when selected or
					// inside the range.
					canvas.drawText(String.format("%d", iDay), x, y, unSelectableDayPaint);
				}

				iDay ++;

				// Hit an new week of the month
				if(iDayOfWeek + 1 > 7) iWeekOfMonth ++;

				// After Saturday (7) the column wraps to Sunday (1), and the line above has
				// already moved to the next row.
				iDayOfWeek = iDayOfWeek + 1 > 7 ? 1 : iDayOfWeek + 1;
			}

			canvas.restore();

		}

		protected void handleTouchDay(MotionEvent event, boolean singleSelect) {

			// -1 for touches outside the month's days.
			int day = getDayAt(event.getX(), event.getY());

			if (day != -1) {

				// check select days again
				if(delegate.isSelectable(mYear, mMonth, day)) {

					if(singleSelect) {

						// Without a listener a single tap does nothing, not even vibrate.
						if(mOnTouchDayListener != null) {

							mOnTouchDayListener.onTouchDay(mYear, mMonth, day);
							tryVibrate();
						}
					}

					else {

						// In range mode a tap moves only the end; the start stays on the
						// long-pressed day.
						updateToCalendar(CalendarDateUtil.getCalendarAt(mYear, mMonth, day));
					}
				}
			}
		}

		/*
		 * Getters and Setters needed by the outside code
		 */
		public void setOnTouchDayListener(OnTouchDayListener listener) {

			this.mOnTouchDayListener = listener;
		}

		public void setYearMonth(int year, int month) {

			// A new month can change weekNum and so the height, hence the layout request; callers
			// invalidate for the redraw.
			mYear = year; mMonth = month;

			weekNum = CalendarDateUtil.getWeekNumAt(mYear, mMonth);

			requestLayout();
		}

		/**
		 * Given position x,y relative to the month view itself, get the surely correct day,
		 * return -1 if x,y does not fall into any of the days
		 * @param x
		 * @param y
		 * @return meaningful day, and -1 if hit no day
		 */
		public int getDayAt(float x, float y) {

			// Example: with columns 100 pixels wide, x = 130 gives ceil(1.3) = 2, the Monday
			// column; x = 0 gives 0 and is rejected below.
			int dayOfWeek  = (int)Math.ceil(x / (dayWidthHalf * 2));

			// Rows are 1-based in the same way; the extra row from onMeasure lies past weekNum and
			// hits no day.
			int weekOfMonth = (int)Math.ceil(y / lineHeight);

			if (!(dayOfWeek < 1 || dayOfWeek > 7 || weekOfMonth < 1 || weekOfMonth > weekNum)) {

				// check the first and the end week of month
				boolean valid = false;

				// Columns before day 1's weekday in the first row and after the last day's weekday
				// in the last row are blank, so only middle rows are valid in every column.
				if(weekOfMonth == 1)

					valid = dayOfWeek >= CalendarDateUtil.getFirstDayDayOfWeek(mYear, mMonth) ? true : false;

				else if(weekOfMonth > 1 && weekOfMonth < weekNum) {

					valid = true;
				}

				else if(weekOfMonth == weekNum)

					valid = dayOfWeek <= CalendarDateUtil.getLastDayDayOfWeek(mYear, mMonth) ? true : false;

				if (valid) {

					// Turns the grid cell back into a date with the same Sunday-first week rules
					// used for drawing.
					Calendar calendar = CalendarDateUtil.getCalendarAt(mYear, mMonth, dayOfWeek, weekOfMonth);

					return calendar != null ? calendar.get(Calendar.DAY_OF_MONTH) : -1;
				}

				else {

					return -1;
				}

			}

			else {
				// Hit nothing, that is on the corner part or anywhere outside the square
				return -1;
			}
		}

		/**
		 * Given a particular day, return its corresponding rectF, actually rectangle, WITHOUT shift
		 * @param day
		 * @return
		 */
		public RectF getDayRectFAt(int day) {

			Integer dayOfWeek = new Integer(-1);

			Integer weekOfMonth = new Integer(-1);

			RectF rectF = null;

			// Null is returned when mYear, mMonth and day do not form a valid date.
			if (CalendarDateUtil.getDayOfWeekWeekOfMonthAt(mYear, mMonth, day, dayOfWeek, weekOfMonth)) {

				rectF = new RectF();

				rectF.left = (dayOfWeek.intValue() - 1) * dayWidthHalf * 2;

				rectF.right = dayOfWeek.intValue() * dayWidthHalf * 2;

				rectF.top = (weekOfMonth.intValue() - 1) * lineHeight;

				rectF.bottom = weekOfMonth.intValue() * lineHeight;

				return rectF;
			}

			return null;
		}

		/**
		 * Get Day's Rect in the monthview
		 * only works when it is already know that dayOfWeek and weekOfMonth are valid info
		 */
		public RectF getDayRectFAt(int dayOfWeek, int weekOfMonth) {

			// Example: with columns 100 pixels wide and lineHeight 80, column 3 of week 2 gives
			// left 200, right 300, top 80 and bottom 160.
			RectF rectF = new RectF();

			rectF.left = (dayOfWeek - 1) * dayWidthHalf * 2;

			rectF.right = dayOfWeek * dayWidthHalf * 2;

			rectF.top = (weekOfMonth - 1) * lineHeight;

			rectF.bottom = weekOfMonth * lineHeight;

			return rectF;
		}

		/**
		 * Returning true here lets the detector see the rest of the gesture, including a long
		 * press.
		 */
		@Override
		public boolean onDown(MotionEvent e) { return true; }

		@Override
		public void onShowPress(MotionEvent e) { }

		/**
		 * Returning false lets ACTION_UP fall through to onTouchEvent's own tap handling.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) { return false; }

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }

		@Override
		public void onLongPress(MotionEvent e) {

			int day = this.getDayAt(e.getX(), e.getY());

			// A long press starts a one-day range only when the delegate supports multiple
			// selection and the pressed day is selectable.
			if(delegate.isSupportMultipleSelect() && day != -1 && delegate.isSelectable(mYear, mMonth, day)) {

				Calendar calendar = CalendarDateUtil.getCalendarAt(mYear, mMonth, day);

				// Not a re-entry, so it vibrates.
				enterMultipleSelect(calendar, calendar, false);
			}
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { return false; }
	}

	public interface OnTouchDayListener {
        /**
         * Month is zero-based.
         */
        void onTouchDay(int year, int month, int day);
    }

	// Adapter providing one month view per list position
	private class CalendarMonthAdapter extends BaseAdapter {

		public static final int MONTHS_IN_YEAR = 12;


		@Override
		public int getCount() {

			// Example: years Y through Y + 2 give 36 positions.
			return (delegate.getMaxYear() - delegate.getMinYear() + 1) * MONTHS_IN_YEAR;
		}


		@Override
		public Object getItem(int position) {

			// Items carry no data; each row is built from its position alone.
			return null;
		}


		@Override
		public long getItemId(int position) {

			return position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// The mode is read on every call, and each branch casts convertView to the row type it
			// creates.
			return delegate.isTablet() ? getViewForTablet(position, convertView, parent) : getViewForPhone(position, convertView, parent);
		}

		public View getViewForTablet(int position, View convertView, ViewGroup parent) {

			int month = position % 12;

			int year = position / 12 + delegate.getMinYear();

			ViewGroup viewGroup;

			CalendarMonthView calendarMonthView;

	        if (convertView != null) {
	            // We can reuse the CalendarMonthView
	            viewGroup = (ViewGroup) convertView;

	            // A reused row finds its month view by the tag set when the row was created.
	            calendarMonthView = (CalendarMonthView) viewGroup.findViewWithTag("month view");
	        }

	        else {

	            LayoutInflater inflater = LayoutInflater.from(getContext());

	            viewGroup = (ViewGroup) inflater.inflate(R.layout.calendar_day_picker_adapter_item_view_tablet, parent, false);

	            calendarMonthView = new CalendarMonthView(getContext());

	            calendarMonthView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

	            calendarMonthView.setTag("month view");

	            viewGroup.addView(calendarMonthView);

	            // Init dayshift
	        	dayShiftXInListView = getContext().getResources().getDimensionPixelSize(R.dimen.day_picker_day_margin_left_for_tablet);
	        }

	        calendarMonthView.setYearMonth(year, month);

            // The listener is fetched from the delegate again on every bind.
            calendarMonthView.setOnTouchDayListener(delegate.getOnTouchDayListner());

            // The shift stored next is the month view's left inside its row, read by
            // getDayRectFInListViewAbs for the popup position; it replaces the dimension read when
            // the row was created.
            calendarMonthView.invalidate();

            // Update dayshift
            dayShiftXInListView = calendarMonthView.getLeft();

	        // Tablet rows also show the year and short month name beside the grid.
	        TextView monthInfoTextView = (TextView) viewGroup.findViewById(R.id.calendar_list_month_info);

	        monthInfoTextView.setText(getYearMonthInfo(year, month));

			return viewGroup;
		}

		public View getViewForPhone(int position, View convertView, ViewGroup parent) {

			int month = position % 12;

			int year = position / 12 + delegate.getMinYear();


			CalendarMonthView calendarMonthView;

	        if (convertView != null) {
	            // We can reuse the CalendarMonthView
	        	calendarMonthView = (CalendarMonthView) convertView;
	        }

	        else {

                calendarMonthView = new CalendarMonthView(getContext());
	        }


	        calendarMonthView.setYearMonth(year, month);

            calendarMonthView.setOnTouchDayListener(delegate.getOnTouchDayListner());

            calendarMonthView.invalidate();

			return calendarMonthView;
		}

		public String getYearMonthInfo(int year, int month) {

			// Day 1 is set so a month shorter than today's day of month does not roll the calendar
			// into the next month.
			Calendar calendar = Calendar.getInstance();

			calendar.set(Calendar.DAY_OF_MONTH, 1);

			calendar.set(Calendar.MONTH, month);

			// Year padded to four characters, then the short month name on a second line.
			String res = String.format("%4d\n%s", year, calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale));

			return res;

		}
	}


	// Month views container
	private class CalendarMonthListView extends ListView implements AbsListView.OnScrollListener {

	    public CalendarMonthListView(Context context) {

	        super(context);

	        init();
	    }



		private void init() {

	        // A transparent selector and cache hint with no divider keep the month rows seamless.
	        setSelector(new ColorDrawable(Color.TRANSPARENT));

	        setCacheColorHint(Color.TRANSPARENT);

	        setDivider(null);

	        // Scroll callbacks come to this same class, which drives the header updates and the
	        // range hiding.
	        setOnScrollListener(this);

	        setOverScrollMode(View.OVER_SCROLL_NEVER);

	        CalendarMonthAdapter adapter = new CalendarMonthAdapter();

	        setAdapter(adapter);

	        setVerticalScrollBarEnabled(false);
		}


        /**
         * Picks the child with the most on-screen height; for a 1000 pixel list with children
         * spanning -600..200, 200..900 and 900..1500, the visible heights are 200, 700 and 100, so
         * the second child wins, and ties keep the earlier child.
         */
        public int getMostVisiblePosition(int firstVisibleItem) {

            int firstPosition = firstVisibleItem;

            int height = this.getHeight();

            int maxDisplayedHeight = 0;

            int mostVisibleIndex = 0;

            // Determine which view is displayed the most
            int i = 0;

            int bottom = 0;

            // Stops at the first child that reaches the bottom edge, or when children run out.
            while (bottom < height) {

                View child = getChildAt(i);

                if (child == null) {

                    // Can't get the info for the child, just breakup.
                    break;
                }

                bottom = child.getBottom();

                int displayedHeight =
                        Math.min(bottom, height) - Math.max(0, child.getTop());

                if (displayedHeight > maxDisplayedHeight) {

                    mostVisibleIndex = i;

                    maxDisplayedHeight = displayedHeight;
                }

                i++;
            }

            // Child indices are offsets from the first visible adapter position.
            return firstPosition + mostVisibleIndex;
        }



        @Override
        public void setSelection(int position) {
            // Jumping to another month moves the end day on screen, so the popup is re-posted to
            // follow it.
            super.setSelection(position);

            if (checkMultipleSelect()) {

                updatePopup();
            }
        }

        @Override
	 	public void onScrollStateChanged(AbsListView view, int scrollState) {

            // When scrolling stops, a range that was hidden for the scroll is
            // restored without vibrating.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

                // Only TEMPORARY_LEAVE is restored, so a range cancelled during the scroll stays
                // gone.
                if (delegate.isSupportMultipleSelect()
                    && multipleSelectStatus == EnumMultipleSelectStatus.STATUS_TEMPORARY_LEAVE) {

                    enterMultipleSelect(fromCalendar, toCalendar, true);
                }

                // Clearing the last reported month makes the next scroll report its month even if
                // it did not change.
                currentYear = -1;

                currentMonth = -1;
            }

            else {

                // Any non-idle scroll state hides the popup while keeping the range.
                if (delegate.isSupportMultipleSelect()
                    && multipleSelectStatus == EnumMultipleSelectStatus.STATUS_ENTER) {

                    leaveMultipleSelect(false);
                }
            }
		}


		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			// Example: position 14 with minYear Y gives year Y + 1 and month 2.
			int mostVisibilePosition = getMostVisiblePosition(firstVisibleItem);

			int year = mostVisibilePosition / 12 + delegate.getMinYear();

			int month = mostVisibilePosition % 12;

			// Listeners fire only when the month changes, not on every scroll step.
			if (currentYear != year || currentMonth != month) {

				currentYear = year;

				currentMonth = month;

				notifyOnScrollArriveYearMonthChangedListner(year, month);
			}
		}


	}

	public static class CalendarDateUtil {

		public static String getDateString(int year, int month, int day, SimpleDateFormat format) {

			Calendar calendar = getCalendarAt(year, month, day);

			// Null when the day does not form a valid date.
			return calendar != null ? format.format(calendar.getTime()) : null;
		}

		public static boolean validDate(int year, int month, int day) {

			return getCalendarAt(year, month, day) != null;
		}

		public static Calendar getCalendarAt(long millisconds) {

			Calendar calendar = Calendar.getInstance();

			// Non-lenient, so getTime below throws instead of rolling invalid fields over, and any
			// such failure returns null.
			calendar.setLenient(false);

			calendar.setTimeInMillis(millisconds);

			// The time of day is cleared to midnight so later comparisons depend only on the date.
			calendar.set(Calendar.HOUR_OF_DAY, 0);

			calendar.set(Calendar.MINUTE, 0);

			calendar.set(Calendar.SECOND, 0);

			calendar.set(Calendar.MILLISECOND, 0);

			try {

				calendar.getTime();
			}

			catch(IllegalArgumentException ex) {

				calendar = null;
			}

			return calendar;
		}

		public static Calendar getCalendarAt(int year, int month, int day) {

			Calendar calendar = Calendar.getInstance();

			// Example: month 1 (February) with day 30 does not exist, so the non-lenient getTime
			// below throws and null is returned.
			calendar.set(year, month, day, 0, 0, 0);

			calendar.set(Calendar.MILLISECOND, 0);

			// Fields are only checked when getTime computes the time, so turning lenient off after
			// set still applies.
			calendar.setLenient(false);

			try {

				calendar.getTime();
			}

			catch(IllegalArgumentException ex) {

				calendar = null;
			}

			return calendar;
		}

		public static boolean validCalendar(Calendar calendar) {

			boolean valid = false;

			if(calendar != null) {

				try {

					// Throws IllegalArgumentException for a non-lenient calendar whose fields do
					// not resolve; other exceptions pass through.
					calendar.getTime();

					valid = true;
				}

				catch(IllegalArgumentException ex) {
				}
			}

			return valid;
		}

		public static Calendar getFirstDayAt(int year, int month) {

			// Same as getCalendarAt(year, month): midnight on day 1, including its range checks.
			Calendar calendar = getCalendarAt(year, month);

			return calendar;
		}

		public static Calendar getLastDayAt(int year, int month) {

			Calendar calendar = getCalendarAt(year, month);

			// From day 1, one month on and one day back gives the last day; for February of a leap
			// year it lands on the 29th.
			calendar.add(Calendar.MONTH, 1);

			calendar.set(Calendar.DAY_OF_MONTH, 1);

			calendar.add(Calendar.DAY_OF_MONTH, -1);

			return calendar;
		}

		public static int getFirstDayDayOfWeek(int year, int month) {

			// 1 is Sunday and 7 is Saturday.
			return getFirstDayAt(year, month).get(Calendar.DAY_OF_WEEK);
		}

		public static int getLastDayDayOfWeek(int year, int month) {

			return getLastDayAt(year, month).get(Calendar.DAY_OF_WEEK);
		}

		public static int getDayOfMonthAt(int year, int month, int dayOfWeek, int weekOfMonth) {

			Calendar calendar = getCalendarAt(year, month, dayOfWeek, weekOfMonth);

			// -1 when the fields do not form a date.
			if(calendar == null) {

				return -1;
			}

			else {

				return calendar.get(Calendar.DAY_OF_MONTH);
			}
		}

		public static Calendar getCalendarAt(int year, int month, int dayOfWeek, int weekOfMonth) {

			// Range errors throw rather than return null; weekOfMonth is not checked here and is
			// left to the non-lenient check below.
			if(year < 0 || month < 0 || month > 11 || dayOfWeek < 1 || dayOfWeek > 7) {

				throw new IllegalArgumentException(String.format("Invalid Input: Year = %d Month = %d DayOfWeek = %d WeekOfMonth = %d", year, month, dayOfWeek, weekOfMonth));
			}

			Calendar calendar = Calendar.getInstance();

			calendar.setLenient(false);

			// Sunday-first weeks where week 1 holds day 1 of the month, matching the grid.
			calendar.setFirstDayOfWeek(Calendar.SUNDAY);

			calendar.setMinimalDaysInFirstWeek(1);

			calendar.set(Calendar.YEAR, year);

			calendar.set(Calendar.MONTH, month);

			calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);

			calendar.set(Calendar.WEEK_OF_MONTH, weekOfMonth);

			calendar.set(Calendar.HOUR_OF_DAY, 0);

			calendar.set(Calendar.MINUTE, 0);

			calendar.set(Calendar.SECOND, 0);

			calendar.set(Calendar.MILLISECOND, 0);

			// Null when non-lenient resolution rejects the fields.
			if(!validCalendar(calendar)) {

				calendar = null;
			}

			return calendar;
		}

		/**
		 * Counts the rows the month spans in Sunday-first weeks, from the first day's week to the
		 * last day's; a 31-day month starting on Saturday spans 6 rows, and a 28-day February
		 * starting on Sunday spans 4.
		 */
		public static int getWeekNumAt(int year, int month) {

			Calendar calendar = getCalendarAt(year, month);

			calendar.setFirstDayOfWeek(Calendar.SUNDAY);

			int start = calendar.get(Calendar.WEEK_OF_MONTH);

			calendar.add(Calendar.MONTH, 1);

			// Starting from day 1, one month on and one day back lands on the month's last day.
			calendar.add(Calendar.DAY_OF_MONTH, -1);

			int end = calendar.get(Calendar.WEEK_OF_MONTH);

			return end - start + 1;
		}

		public static boolean getDayOfWeekWeekOfMonthAt(int year, int month, int day, Integer dayOfWeek, Integer weekOfMonth) {

			// Returns true only when year, month and day form a valid date.
			Calendar calendar = getCalendarAt(year, month, day);

			if(calendar != null) {

				if(dayOfWeek != null)

					dayOfWeek = Integer.valueOf(calendar.get(Calendar.DAY_OF_WEEK));

				if(weekOfMonth != null)

					weekOfMonth = Integer.valueOf(calendar.get(Calendar.WEEK_OF_MONTH));

				return true;
			}

			return false;
		}


		/**
		 * Get the Integer info for Day
		 * @param year
		 * @param month
		 * @return
		 */
		public static int getIntFirstDay(int year, int month) {

			// Only a range check; every month starts on day 1.
			if(year < 0 || month < 0 || month > 11) {

				throw new IllegalArgumentException("Invalid Year Month Pair");
			}

			return 1;
		}

		public static int getIntLastDay(int year, int month) {

			// getActualMaximum gives the month's length, for example 30 for April.
			return getCalendarAt(year, month).getActualMaximum(Calendar.DAY_OF_MONTH);
		}

		/**
		 * Return calendar for year, month pair
		 * @param year
		 * @param month
		 * @return
		 */
		public static Calendar getCalendarAt(int year, int month) {

			// Negative years and months outside 0 to 11 throw; callers here pass months from
			// position % 12 or from Calendar fields.
			if(year < 0 || month < 0 || month > 11) {

				throw new IllegalArgumentException("Invalid Year Month Pair");
			}

			Calendar calendar = Calendar.getInstance();

			calendar.set(Calendar.YEAR, year);

			// Day 1 keeps the month from overflowing into the next when today's day of month is
			// past that month's length; this calendar stays lenient.
			calendar.set(Calendar.DAY_OF_MONTH, 1);

			calendar.set(Calendar.MONTH, month);

			calendar.set(Calendar.HOUR_OF_DAY, 0);

			calendar.set(Calendar.MINUTE, 0);

			calendar.set(Calendar.SECOND, 0);

			calendar.set(Calendar.MILLISECOND, 0);

			return calendar;
		}
	}


	public interface MultipleSelectionListener {

        /**
         * Called once per confirm with the earlier end first; months are zero-based.
         */
        void onSelectOfMultipleSelection(int fromYear, int fromMonth, int fromDay, int toYear, int toMonth, int toDay);
    }


	public interface CalendarDateDelegate {

		/**
		 * Inclusive year range; list positions cover (max - min + 1) * 12 months.
		 */
		public int getMinYear();
		public int getMaxYear();
		public MultipleSelectionListener getMultipleSelectionListener();
		public boolean isTablet();
		public boolean isSupportMultipleSelect();
		public OnTouchDayListener getOnTouchDayListner();
		/**
		 * Days reported here get the filled disc, independent of the pending range.
		 */
		public boolean isSelectDate(int year, int month, int day);
		/**
		 * Controls the drawing style, taps and long presses for each day.
		 */
		public boolean isSelectable(int year, int month, int day);
	}


}
