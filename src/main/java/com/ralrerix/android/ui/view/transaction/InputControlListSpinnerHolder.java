/*
 * Shows the choices of a list input control in a Spinner and reports user picks through the base
 * holder's selection listener. setData builds a MySpinnerAdapter over the pair list and must run
 * before setSelection, which needs that adapter. Passing -1 to setSelection inserts an empty pair
 * at index 0 as a placeholder row. That row is detected by the adapter holding more rows than
 * mData, and positions are shifted back to data indexes when binding. The drop-down collapses the
 * placeholder to an invisible zero-height view and sizes the other rows by the shared scale ratio.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrerix.android.ui.adapter.BaseListAdapter;
import com.ralrerix.android.ui.adapter.ListInputControlAdapter;
import com.ralrerix.android.ui.controller.TransactionViewerController;
import com.ralrerix.android.ui.controller.transaction.IDataInputControlDelegate;
import com.ralrerix.android.ui.view.grid.GridCellView;
import com.ralrerix.android.utils.DateTimeFormatComparator;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

import java.util.List;

/**
 * 选择值以Spinner形式展示.
 */
public class InputControlListSpinnerHolder extends InputControlListViewHolder implements AdapterView.OnItemSelectedListener {
    private Spinner mSpinner;

    public InputControlListSpinnerHolder(Context context, IListInputControlDelegate delegate) {
        super(context, delegate);
        // The base constructor already created this view through onCreateAdapterView, which here
        // returns a Spinner, so the cast holds.
        mSpinner = (Spinner) mAdapterView;
        mSpinner.setOnItemSelectedListener(this);
        // Inside a grid cell the spinner takes a grid-specific background; other hosts keep the
        // default.
        if (delegate.getDataInputControlDelegate() instanceof GridCellView) {
            mSpinner.setBackgroundResource(R.drawable.mstr_selector_list_dic_grid_background);
        }
    }

    @Override
    public void setSelection(int select) {
        // A placeholder is inserted only if none exists yet, so repeated calls with -1 never stack
        // several empty rows.
        if (select == -1) { //-1说明没有选中值，那么就显示当前的值选择提示让用户进行选择.
            if (!hasHiddenPosition()) {
                mAdapter.add(0, new Pair<String, String>("", ""));
            }

            select = 0;
        }

        // mSelection is stored before the spinner changes, so the resulting onItemSelected sees an
        // equal position and does not fire the listener for a programmatic change.
        mSelection = select;
        mSpinner.setSelection(select);
        // Rows are rebound because the binder chooses their text by comparing each position with
        // mSelection.
        mAdapter.notifyDataSetChanged();
    }

    private boolean isHiddenPosition(int position) {
        // Only index 0 can be the placeholder, since setSelection is the only place that inserts
        // one.
        return position == 0 && hasHiddenPosition();
    }

    private boolean hasHiddenPosition() {
        // For example, three data pairs plus an inserted placeholder give a count of 4 against a
        // size of 3, so this returns true.
        return mAdapter.getCount() > mData.size();
    }

    /**
     * 获取真正的索引位置.
     */
    private int getDataPosition(int position) {
        // With a placeholder, adapter position 2 maps to data index 1, and the placeholder itself
        // maps to -1.
        return hasHiddenPosition() ? position - 1 : position;
    }

    @Override
    public void measure(int wms, int hms) {
        //对于grid来说，按控件区域精确测量.
        if (mListControlDelegate.getDataInputControlDelegate() instanceof GridCellView) {
            Rect rect = mListControlDelegate.rectOfControl();

            int width = View.MeasureSpec.makeMeasureSpec(rect.width(), View.MeasureSpec.EXACTLY);
            int height = View.MeasureSpec.makeMeasureSpec(rect.height(), View.MeasureSpec.EXACTLY);
            mSpinner.measure(width, height);
        } else {
            super.measure(wms, hms);
        }
    }

    @Override
    public void setData(List<Pair<String, String>> data) {
        mData = data;
        // A new adapter replaces the old one on every call, which drops any placeholder until
        // setSelection(-1) adds it again.
        MySpinnerAdapter adapter = new MySpinnerAdapter(getContext(), mData, getItemLayoutRes(), getViewBinder());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAdapter = adapter;
        mSpinner.setAdapter(mAdapter);
    }

    @Override
    public BaseListAdapter.ViewBinder<Pair<String, String>> getViewBinder() {
        return new BaseListAdapter.ViewBinder<Pair<String, String>>() {
            @Override
            public void bindView(View view, Pair<String, String> item, int position, ViewGroup parent) {
                TextView textView = (TextView) view;
                DateTimeFormatComparator timeCmp = DateTimeFormatComparator.getInstance();
                timeCmp.setContext(mContext);

                ListInputType type = ListInputType.fromInt(getListDelegate().getInputType());
                String value;
                // The row at mSelection, which is the one shown in the closed spinner, uses the
                // initial display value; every other row uses the writeback display value.
                if (mSelection == position) {
                    value = type.getInitialDisplayValue(getListDelegate(), mData, getDataPosition(position));
                } else {
                    value = type.getWritebackDisplayValue(getListDelegate(), mData, getDataPosition(position));
                }
                textView.setText(value);

                //设置textView的格式
                IDataInputControlDelegate dataDelegate = mListControlDelegate.getDataInputControlDelegate();
                // Text format comes from the viewer controller or from the grid cell's formats;
                // any other host leaves the text unformatted.
                if (dataDelegate instanceof TransactionViewerController) {
                    TransactionViewerController delegate = (TransactionViewerController) dataDelegate;

                    FormatUtils.applyTextFormat(delegate.getParentController(), delegate.getTextFormat(), textView);
                } else if (dataDelegate instanceof GridCellView) { //在grid里面.
                    GridCellView gridCellView = (GridCellView) dataDelegate;

                    FormatUtils.applyTextFormatInGrid(gridCellView.getMeasurer().mGridCell.mCellFormats, textView,
                            gridCellView.getMeasurer().getGridViewerController().getTemplateViewerController());
                }
            }
        };
    }

    @Override
    public int getItemLayoutRes() {
        return R.layout.input_control_list_spinner_item;
    }

    @Override
    public AdapterView onCreateAdapterView() {
        return new Spinner(getContext());
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Picking the already selected position does nothing, which also suppresses the callback
        // after setSelection.
        if (mSelection != position) {
            mSelection = position;

            // Selecting the placeholder updates mSelection but reports no pair, because the
            // placeholder holds no real value.
            if (!isHiddenPosition(position)) {
                mSelectionChangedListener.onSelectionChanged((Pair<String, String>) mAdapter.getItem(position));
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void scaleInnerView(float needScaleFactor) {
        // Factors that are not positive, and a factor of 1, are ignored. Scaling multiplies the
        // current padding, so it compounds over calls: padding 10 at factor 1.5 becomes 15, then
        // 23.
        if (needScaleFactor > 0 && needScaleFactor != 1.0f) {
            mAdapterView.setPadding(Math.round(mAdapterView.getPaddingLeft() * needScaleFactor), Math.round(mAdapterView.getPaddingTop() * needScaleFactor),
                    Math.round(mAdapterView.getPaddingRight() * needScaleFactor), Math.round(mAdapterView.getPaddingBottom() * needScaleFactor));

            if (mAdapter != null) {
                // Rows are rebound so they render with the new padding.
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    public class MySpinnerAdapter extends ListInputControlAdapter {
        /**
         * Marks the zero-height placeholder views so they are never reused as convertView for a
         * real row.
         */
        private static final String TAG_HIDE_VIEW = "tag_hide_view";
        private int mDropDownViewResource;
        /**
         * Base text size in pixels for drop-down rows; 0 means it has not been read yet.
         */
        private float textSize = 0.0f;

        public MySpinnerAdapter(Context context, List<Pair<String, String>> data, int itemLayoutId, BaseListAdapter.ViewBinder<Pair<String, String>> binder) {
            super(context, data, itemLayoutId, binder);
        }

        public void setDropDownViewResource(int resource) {
            mDropDownViewResource = resource;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            //如果这个选项是我们自己上来就加上去的选项，那么就需要返回一个空高的view.
            if (!InputControlListSpinnerHolder.this.isHiddenPosition(position)) {
                // A recycled view is reused only if it is not a tagged placeholder view.
                if (convertView == null || convertView.getTag() != null && convertView.getTag().equals(TAG_HIDE_VIEW)) {
                    convertView = mInflater.inflate(mDropDownViewResource, parent, false);

                    convertView.setBackgroundResource(R.drawable.mstr_selector_input_control_list_spinner_item);

                    // The size is read once from a freshly inflated view, so it is the unscaled
                    // size. Scaling it again on later calls therefore never compounds.
                    if (textSize == 0.0f) {
                        textSize = ((TextView) convertView).getTextSize();
                    }
                }

                TextView textView = (TextView) convertView;
                Pair<String, String> p = (Pair<String, String>) getItem(position);
                textView.setText(p.first);
                // The selected row is drawn in the accent colour and the others in the main text
                // colour.
                int color = position == InputControlListSpinnerHolder.this.mSelection ? R.color.accent_color : R.color.light_theme_main_text;
                textView.setTextColor(getContext().getResources().getColor(color));
                // Width limits and row height are dimension resources multiplied by mScaleRatio,
                // so a 200 px maximum at ratio 1.5 becomes 300 px.
                textView.setMaxWidth(Math.round(getDimensionPixel(R.dimen.input_control_list_spinner_item_maxwidth) * InputControlListSpinnerHolder.this.mScaleRatio));
                textView.setMinWidth(Math.round(getDimensionPixel(R.dimen.input_control_list_spinner_item_minwidth) * InputControlListSpinnerHolder.this.mScaleRatio));
                textView.getLayoutParams().height = Math.round(getDimensionPixel(R.dimen.input_control_list_spinner_dropdown_item_height) * InputControlListSpinnerHolder.this.mScaleRatio);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * InputControlListSpinnerHolder.this.mScaleRatio);
                textView.setEllipsize(TextUtils.TruncateAt.END);
            }else {
                //为隐藏的选项创建一个0高度的view，并进行标记.
                //直接使用textView来显示，而不是给它填充一层.
                TextView textView = new TextView(getContext());
                // The view has zero height and is GONE, so the placeholder takes no space in the
                // open drop-down list.
                textView.setHeight(0);
                textView.setVisibility(View.GONE);
                convertView = textView;

                //进行标记.
                convertView.setTag(TAG_HIDE_VIEW);
            }

            return convertView;
        }

        private int getDimensionPixel(int resId) {
            return getContext().getResources().getDimensionPixelOffset(resId);
        }
    }
}
