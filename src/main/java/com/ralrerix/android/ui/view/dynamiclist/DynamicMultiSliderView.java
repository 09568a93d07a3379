/*
 * Shows a list item as a two-thumb range slider over the indices of its child controller's items,
 * with the first and last items' texts as end labels. Moving the thumbs replaces the controller's
 * current selections with the items between them. It then notifies an optional selection listener
 * and rebuilds the header. The summary lists the selections through the inherited joining and
 * falls back to the ALL string when none are selected. The data item must be set before
 * layoutViews, which creates the slider lazily.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.ui.controller.DynamicListChildDataController;
import com.ralrerix.android.ui.view.RangeSeekBar;
import com.ralrerix.android.websdk.R;

import java.util.List;

public class DynamicMultiSliderView extends DynamicElementListView {
    private RangeSeekBar<Integer> rangeSeekBar;

    /**
     * Assigned by inflateView during the superclass constructor. It has no initializer, so that
     * value survives subclass construction.
     */
    private View baseView;
    private DynamicListChildDataController.OnSelectionChangeListener<?> onSelectionChangeListener;

    public DynamicMultiSliderView(Context context) {
        super(context);
    }

    public DynamicListChildDataController.OnSelectionChangeListener<?> getOnSelectionChangeListener() {
        return onSelectionChangeListener;
    }

    public void setOnSelectionChangeListener(DynamicListChildDataController.OnSelectionChangeListener<?> onSelectionChangeListener) {
        this.onSelectionChangeListener = onSelectionChangeListener;
    }

    @Override
    public void layoutViews() {
        super.layoutViews();

        RangeSeekBar<Integer> rangeSeekBar = this.getRangeSeekBar();
        // No slider exists when the controller has no items; the container and end labels are then
        // left untouched.
        if (rangeSeekBar != null) {
            FrameLayout sliderContainerView = (FrameLayout) findViewById(R.id.dynamic_list_item_slider_container);
            // The indexOfChild check keeps repeated layoutViews calls from adding the same slider
            // twice.
            if (sliderContainerView != null && sliderContainerView.indexOfChild(rangeSeekBar) < 0) {
                sliderContainerView.addView(rangeSeekBar);
            }

            TextView minView = (TextView) findViewById(R.id.dynamic_list_item_range_min);
            minView.setText(getMinString());
            TextView maxView = (TextView) findViewById(R.id.dynamic_list_item_range_max);
            maxView.setText(getMaxString());
        }
    }

    @Override
    protected View inflateView() {
        if (baseView == null) {
            baseView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.dynamic_list_item_multi_slider,
                    this, false);
        }
        return baseView;
    }

    protected RangeSeekBar<Integer> getRangeSeekBar() {
        if (rangeSeekBar == null) {
            DynamicListChildDataController<?> childDataController = getDataItem().getChildDataController();
            if (childDataController.getTotalSize() > 0) {
                // Thumb values are item indices, so with 5 items the range is 0 to 4.
                rangeSeekBar = new RangeSeekBar<Integer>(0, childDataController.getTotalSize() - 1, getContext());

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

                // The margins are 8dp above and 4dp below, converted to pixels for the current
                // display density.
                int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources()
                        .getDisplayMetrics());
                int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                        .getDisplayMetrics());
                layoutParams.setMargins(0, topMargin, 0, bottomMargin);
                rangeSeekBar.setLayoutParams(layoutParams);

                // Changes are reported during the drag, so selections and header follow the thumbs
                // live.
                rangeSeekBar.setNotifyWhileDragging(true);
                rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

                    @Override
                    public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue,
                            int whichThumb, boolean manipulation) {
                        // The controller's own list is cleared and refilled in place, so the
                        // controller holds the new selection without another call. For example,
                        // thumbs at 1 and 3 select items 1, 2 and 3 in that order.
                        @SuppressWarnings("unchecked")
                        List<? super Object> currentSelections = (List<? super Object>) childDataController
                                .getCurrentSelections();
                        currentSelections.clear();
                        for (int i = minValue; i <= maxValue; i++) {
                            currentSelections.add(childDataController.get(i));
                        }

                        if (onSelectionChangeListener != null) {
                            // The listener gets the fixed arguments (null, 0, false), with no
                            // detail of which items changed.
                            onSelectionChangeListener.onSelectionChanged(null, 0, false);
                        }

                        // Rebuilds the header so the summary shows the new selection.
                        layoutHeaderViews();
                    }
                });
            }
        }
        return rangeSeekBar;
    }

    protected String getMinString() {
        DynamicListChildDataController<Object> childDataController = (DynamicListChildDataController<Object>) getDataItem()
                .getChildDataController();
        // Reads item 0, so this relies on a non-empty controller. layoutViews only calls it when
        // the slider exists, which requires at least one item.
        return childDataController.getDisplayText(childDataController.get(0), getContext());
    }

    protected String getMaxString() {
        DynamicListChildDataController<Object> childDataController = (DynamicListChildDataController<Object>) getDataItem()
                .getChildDataController();
        return childDataController.getDisplayText(
                childDataController.get(childDataController.getTotalSize() - 1), getContext());
    }

    @Override
    protected String getSummaryString() {
        String summary = super.getSummaryString();

        if (summary == null || summary.length() == 0) {
            // An empty selection is shown as the ALL text instead of hiding the summary.
            summary = getResources().getString(R.string.ALL);
        }
        return summary;
    }

    @Override
    public boolean needFullTouchFeedBack() {
        // Overrides the base class's true default for this row type.
        return false;
    }

}
