/*
 * Shows a row of years between two arrow buttons. The outer layout wires the arrows to step the
 * selection by one year. The nested horizontal scroller lays out one text view per year between
 * two blank spacers, so the chosen year can sit in the middle slot. Animated selection changes
 * from a tap, an arrow or a finished fling all go through innerSmoothScrollToItemAt, which
 * recolours, scrolls and notifies listeners; the outer listener then fades and disables any arrow
 * that has reached an end of the range. Item width depends on the measured width, so sizing and
 * the initial scroll are posted with a 100 ms delay after size or range changes.
 */
package com.ralrerix.android.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;

public class CalendarYearPickerView extends RelativeLayout {

    private ImageView leftArrowView;
    private ImageView rightArrowView;
    private SimpleCalendarYearPickerView innerPickerView;

    public CalendarYearPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Inflation attaches the arrows and the inner picker as children so they can be found by
        // id below; the rules added afterwards pin the arrows to the edges and squeeze the picker
        // between them.
        LayoutInflater.from(getContext()).inflate(R.layout.calendar_year_picker_view, this, true);

        this.leftArrowView = (ImageView) findViewById(R.id.date_time_year_left_arrow);
        RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) this.leftArrowView.getLayoutParams();
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        this.leftArrowView.setLayoutParams(leftParams);
        this.leftArrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back one year from the current selection; the inner bounds check turns
                // this into a no-op when minYear is already selected.
                CalendarYearPickerView.this.innerPickerView.smoothScrollToYearAt(CalendarYearPickerView.this.innerPickerView.getSelectYear() - 1, true);
            }
        });

        this.rightArrowView = (ImageView) findViewById(R.id.date_time_year_right_arrow);
        RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) this.rightArrowView.getLayoutParams();
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        this.rightArrowView.setLayoutParams(rightParams);
        this.rightArrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps forward one year; at maxYear the index falls out of range and nothing
                // happens.
                CalendarYearPickerView.this.innerPickerView.smoothScrollToYearAt(CalendarYearPickerView.this.innerPickerView.getSelectYear() + 1, true);
            }
        });

        this.innerPickerView = (SimpleCalendarYearPickerView) findViewById(R.id.date_time_year_inner_picker_view);
        RelativeLayout.LayoutParams innerParams = (RelativeLayout.LayoutParams) this.innerPickerView.getLayoutParams();

        innerParams.addRule(RelativeLayout.RIGHT_OF, R.id.date_time_year_left_arrow);
        innerParams.addRule(RelativeLayout.LEFT_OF, R.id.date_time_year_right_arrow);
        this.innerPickerView.setLayoutParams(innerParams);

        // Arrow state follows the reported position in 0..count-1: the first position disables
        // left, the last disables right, and a one-year range (count 1) disables both. This
        // listener is registered first, so it runs before listeners added later.
        OnYearChangeListener listener = new OnYearChangeListener() {
            @Override
            public void onYearChange(SimpleCalendarYearPickerView view, int position, int count, int year, boolean selfScroll) {
                if (position == 0) {
                    CalendarYearPickerView.this.disableArrowView(CalendarYearPickerView.this.leftArrowView);
                }
                if (position == count - 1) {
                    CalendarYearPickerView.this.disableArrowView(CalendarYearPickerView.this.rightArrowView);
                }
                if (position > 0) {
                    CalendarYearPickerView.this.enableArrowView(CalendarYearPickerView.this.leftArrowView);
                }
                if (position < count - 1) {
                    CalendarYearPickerView.this.enableArrowView(CalendarYearPickerView.this.rightArrowView);
                }
            }
        };

        this.innerPickerView.addOnYearChangeListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Recurses through all descendants so the inner picker's own setEnabled override also runs
        // and stops it handling touches.
        setChildEnabled(enabled, this);
    }

    private void setChildEnabled(boolean enabled, ViewGroup viewGroup) {
        if (viewGroup != null) {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                viewGroup.getChildAt(i).setEnabled(enabled);
                if (viewGroup.getChildAt(i) instanceof ViewGroup) {
                    setChildEnabled(enabled, (ViewGroup) (viewGroup.getChildAt(i)));
                }
            }
        }
    }

    /**
     * Fades to half opacity over 250 ms; the alpha check skips starting an animation when the view
     * already has that value.
     */
    private void disableArrowView(ImageView v) {
        v.setEnabled(false);
        if(v.getAlpha() != 0.5f){
            v.animate().alpha(0.5f).setDuration(250).start();
        }
    }

    private void enableArrowView(ImageView v) {
        v.setEnabled(true);
        if(v.getAlpha() != 1.0f) {
            v.animate().alpha(1f).setDuration(250).start();
        }
    }

    /**
     * The initial scroll started by setYearRange does not notify listeners, so arrow state is set
     * here directly, e.g. range 2000–2010 with 2000 selected disables only the left arrow.
     */
    public void initView(int minYear, int maxYear, int selectYear) {
        this.innerPickerView.setYearRange(minYear, maxYear, selectYear);
        if (selectYear > minYear) {
            enableArrowView(this.leftArrowView);
        } else {
            disableArrowView(this.leftArrowView);
        }
        if (selectYear < maxYear) {
            enableArrowView(this.rightArrowView);
        } else {
            disableArrowView(this.rightArrowView);
        }
    }

    /**
     * Appends rather than replaces, so earlier listeners and the arrow listener from init keep
     * receiving calls.
     */
    public void setOnYearChangeListener(OnYearChangeListener onYearChangeListener) {
        this.innerPickerView.addOnYearChangeListener(onYearChangeListener);
    }

    public void smoothScrollToYearAt(int year, boolean selfScroll) {
        this.innerPickerView.smoothScrollToYearAt(year, selfScroll);
    }

    /**
     * Horizontal scroller whose only child is a LinearLayout holding a spacer, one TextView per
     * year and another spacer; with each item eachYearWidth wide and each spacer numYear / 2 items
     * wide, scrolling to index * eachYearWidth centres that year.
     */
    public static class SimpleCalendarYearPickerView extends HorizontalScrollView {
        /**
         * Stays -1 until setYearRange; the selected index is always derived as selectYear -
         * minYear.
         */
        private int selectYear = -1; // selected year
        private int minYear;
        private int maxYear;
        private ArrayList<TextView> yearViews; // all views
        private View leftView, rightView; //add left and right empty view make every view in center

        private Runnable scrollerTask;
        /**
         * Scroll offsets saved at the previous poll; scrollerTask compares against them to detect
         * that scrolling has stopped.
         */
        private int initialXPosition;
        private int initialYPosition;
        /**
         * Polling period in milliseconds for scrollerTask.
         */
        private int checkInterval = 100;

        private int width; // width of this view
        /**
         * Set in updateTextWidth as width / numYear; 0 until the first size change.
         */
        private int eachYearWidth;
        private int eachYearHeight;
        private int colorGrey, colorBlue;
        private int fontSize;
        private LinearLayout container;
        /**
         * True when the last poll saw the scroll offset decrease or stay; selects the rounding
         * used in getItemIndexAt.
         */
        boolean handRight = true;
        private boolean enabled = true;

        private static int NUM_YEAR_POTRAIT = 3;
        private static int NUM_YEAR_LANDSCAPE = 5;
        private int numYear;

        private Runnable updateWidthRunnable;
        private Runnable scrollToSelectYearRunnable;

        /**
         * Kept in registration order; null until the first addOnYearChangeListener.
         */
        protected ArrayList<OnYearChangeListener> mOnYearChangeListeners;

        public SimpleCalendarYearPickerView(Context context, AttributeSet attrs) {
            super(context, attrs);
            Resources res = context.getResources();
            this.colorBlue = res.getColor(R.color.blue);
            this.colorGrey = res.getColor(R.color.prompt_font_color_grey);
            this.fontSize = res.getDimensionPixelSize(R.dimen.year_picker_font_size);
            this.eachYearHeight = res.getDimensionPixelSize(R.dimen.year_picker_height);
            init();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            this.width = w;
            removeCallbacks(this.updateWidthRunnable);
            // Debounces: repeated size changes within 100 ms collapse into one updateTextWidth
            // call.
            postDelayed(this.updateWidthRunnable, 100);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if(!this.enabled){
                // Returning false leaves the gesture unconsumed, so a disabled picker neither
                // scrolls nor snaps.
                return false;
            }
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                // A finger lift may start a fling, so snapping waits for scrollerTask to see the
                // offset stop changing.
                startScrollerTask();
            }

            return super.onTouchEvent(ev);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            this.enabled = enabled;
        }

        public int getSelectYear(){
            return this.selectYear;
        }

        /**
         * Removing any pending poll first keeps a single poll chain running even on repeated
         * finger lifts.
         */
        public void startScrollerTask() {
            this.initialXPosition = getScrollX();
            this.initialYPosition = getScrollY();

            removeCallbacks(this.scrollerTask);
            postDelayed(this.scrollerTask, this.checkInterval);
        }

        protected void init() {
            setScrollContainer(false);

            setHorizontalScrollBarEnabled(false);
            setOverScrollMode(View.OVER_SCROLL_NEVER);

            this.container = new LinearLayout(getContext());
            this.container.setOrientation(LinearLayout.HORIZONTAL);
            this.container.setGravity(Gravity.CENTER);
            this.leftView = new View(getContext());
            // Spacers are 2 px high; their width is set later from the item width.
            this.leftView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 2));
            this.rightView = new View(getContext());
            this.rightView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 2));
            addView(this.container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            this.scrollerTask = new Runnable() {
                public void run() {
                    int newXPosition = getScrollX();
                    int newYPosition = getScrollY();
                    if (SimpleCalendarYearPickerView.this.initialXPosition - newXPosition == 0 && SimpleCalendarYearPickerView.this.initialYPosition - newYPosition == 0) {// has stopped

                        // An offset unchanged for one interval means scrolling has ended, so the
                        // view snaps to an item.
                        startScrollerCorrect();

                    } else {
                        //recording hand scroller directioin
                        handRight = newXPosition <= initialXPosition;

                        // Re-snapshot so the next poll measures only the movement since this one.
                        initialXPosition = getScrollX();
                        initialYPosition = getScrollY();

                        postDelayed(scrollerTask, checkInterval);
                    }
                }
            };

            this.updateWidthRunnable = new Runnable() {
                @Override
                public void run() {
                    updateTextWidth();
                }
            };

            this.scrollToSelectYearRunnable = new Runnable() {
                @Override
                public void run() {
                    scrollToSelectYear();
                }
            };
        }

        private void updateTextWidth() {
            // Requires the context to be an Activity, otherwise the cast throws
            // ClassCastException. Orientation comes from device width versus height, giving 5
            // items in landscape and 3 in portrait.
            Activity lActivity = (Activity) getContext();

            this.numYear = Utils.getDeviceWidth(lActivity) > Utils.getDeviceHeight(lActivity) ? NUM_YEAR_LANDSCAPE : NUM_YEAR_POTRAIT;

            // Example: width 900 in portrait gives 900 / 3 = 300 per year and a spacer of (3 / 2)
            // * 300 = 300, so scrollX 300 * i centres year i. Nothing is redone when the width per
            // year is unchanged.
            int newEachYearWidth = this.width / this.numYear;
            if (this.eachYearWidth != newEachYearWidth) {
                this.eachYearWidth = newEachYearWidth;
                int padding = (this.numYear / 2) * this.eachYearWidth;
                ViewGroup.LayoutParams params = this.leftView.getLayoutParams();
                params.width = padding;
                params.height = 2;
                this.leftView.setLayoutParams(params);
                if (this.yearViews != null) {
                    for (int i = 0; i < this.yearViews.size(); i++) {
                        TextView textView = this.yearViews.get(i);
                        textView.setWidth(this.eachYearWidth);
                    }
                }

               // Both spacers share this one LayoutParams object, so their sizes always match.
               this.rightView.setLayoutParams(params);

                this.container.requestLayout();

                // Item widths changed, so the selected year's offset moved; the scroll is redone
                // after the relayout.
                removeCallbacks(this.scrollToSelectYearRunnable);
                postDelayed(this.scrollToSelectYearRunnable, 100);
            }

        }

        //after flink scroller ste, it`s time to locate which item should focus
        protected void startScrollerCorrect() {
            innerSmoothScrollToItemAt(getItemIndexAt(getScrollX()), true);
        }


        //get location with current scroller x position
        protected int getItemIndexAt(int scrollX) {
            // Both divisions are on ints, so they truncate before floor or ceil sees them: with
            // handRight the index is truncated, otherwise it is rounded to the nearest item. With
            // width 300 and scrollX 170 the result is 0 or 1 respectively.
            return (int) (handRight ? Math.floor(scrollX / this.eachYearWidth) : Math.ceil((this.eachYearWidth / 2 + scrollX) / this.eachYearWidth));
        }

        public void smoothScrollToItemAt(int index, boolean selfScroll) {
            // Ignores out-of-range indexes and the already-selected index, so re-tapping the
            // current year or pressing an arrow at an end does nothing.
            if (this.yearViews != null && index >= 0 && index < this.yearViews.size() && index != this.selectYear - this.minYear) {
                innerSmoothScrollToItemAt(index, selfScroll);
            }
        }

        private void innerSmoothScrollToItemAt(int index, boolean selfScroll) {
            // A zero container width means layout has not happened yet; the call is dropped rather
            // than queued.
            if (this.yearViews == null || this.container.getWidth() == 0 || index < 0 || index >= this.yearViews.size()) {
                return;
            }
            // Listeners run before selectYear is updated, so getSelectYear() inside a callback
            // still returns the previous year.
            if (this.mOnYearChangeListeners != null && this.minYear + index != this.selectYear) {
                notifyOnYearChangedListeners(index, selfScroll);
            }
            int oldYearIndex = this.selectYear - this.minYear;
            // The old view is greyed only when the previous selection maps into the current list,
            // which is not the case while selectYear is still -1.
            if (oldYearIndex >= 0 && oldYearIndex < this.yearViews.size()) {
                TextView oldYearView = this.yearViews.get(oldYearIndex);
                oldYearView.setTextColor(this.colorGrey);
            }
            int finalScrollToX = index * this.eachYearWidth;//final real x the scroller should be

            smoothScrollTo(finalScrollToX, this.eachYearHeight);


            this.selectYear = this.minYear + index;

            TextView newYearView = this.yearViews.get(index);
            newYearView.setTextColor(this.colorBlue);
        }

        private void notifyOnYearChangedListeners(int position, boolean selfScroll) {
            int year = getYearAt(position);
            if (mOnYearChangeListeners != null) {
                for (int i = 0; i < this.mOnYearChangeListeners.size(); i++) {
                    // The count passed is maxYear - minYear + 1, e.g. 2000–2010 gives 11, so
                    // positions run 0..10.
                    this.mOnYearChangeListeners.get(i).onYearChange(this, position, this.maxYear - this.minYear + 1, year, selfScroll);
                }
            }
        }

        public void smoothScrollToYearAt(int year, boolean selfScroll) {
            smoothScrollToItemAt(year - this.minYear, selfScroll);
        }

        public Integer getYearAt(int index) {
            return this.minYear + index;
        }

        /**
         * Jumps without animation and without notifying listeners; it is skipped while the
         * container is unmeasured.
         */
        private void scrollToSelectYear() {
            if (this.container.getWidth() == 0) {
                return;
            }
            int index = this.selectYear - this.minYear;
            if (index >= 0 && index < this.yearViews.size()) {
                scrollTo(index * this.eachYearWidth, this.eachYearHeight);
                TextView newYearView = this.yearViews.get(index);
                newYearView.setTextColor(this.colorBlue);
            }
        }

        public void setYearRange(int lMinYear, int lMaxYear, int lSelectYear) {
            // Zero or negative years and reversed bounds are rejected. lSelectYear is not checked,
            // and an out-of-range value leaves every year grey.
            if (lMinYear <= 0 || lMaxYear <= 0 || lMinYear > lMaxYear) {
                throw new IllegalArgumentException("Invalid Year Range");
            }

            this.minYear = lMinYear;
            this.maxYear = lMaxYear;
            this.selectYear = lSelectYear;

            // Children are rebuilt from scratch on each call, and the previous TextViews are
            // dropped with the old list.
            this.container.removeAllViews();
            this.container.addView(this.leftView);

            this.yearViews = new ArrayList<TextView>();
            for (int iYear = this.minYear; iYear <= this.maxYear; iYear++) {
                final TextView textView = new TextView(getContext());
                this.yearViews.add(textView);
                final int year = iYear;
                textView.setText(String.format("%d", iYear));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.fontSize);
                textView.setTextColor(this.colorGrey);
                // Uses the current item width, which is 0 before the first updateTextWidth; that
                // method resizes these views once the width is known.
                textView.setWidth(this.eachYearWidth);
                textView.setHeight(this.eachYearHeight);
                textView.setGravity(Gravity.CENTER);
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textView.setLayoutParams(params);


                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a year animates it to the centre and reports selfScroll as true.
                        SimpleCalendarYearPickerView.this.smoothScrollToYearAt(year, true);
                    }
                });

                this.container.addView(textView);
            }
            this.container.addView(this.rightView);

            // Deferred so the new views are laid out before the scroll, because scrollToSelectYear
            // gives up while the container width is 0.
            removeCallbacks(this.scrollToSelectYearRunnable);
            postDelayed(this.scrollToSelectYearRunnable, 100);
        }

        public void addOnYearChangeListener(OnYearChangeListener listener) {
            if (this.mOnYearChangeListeners == null) {
                this.mOnYearChangeListeners = new ArrayList<OnYearChangeListener>();
            }
            this.mOnYearChangeListeners.add(listener);
        }
    }

    public interface OnYearChangeListener {
        public void onYearChange(SimpleCalendarYearPickerView view, int position, int count, int year, boolean selfScroll);
    }
}
