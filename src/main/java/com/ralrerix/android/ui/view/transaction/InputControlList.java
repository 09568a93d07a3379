/*
 * Hosts a list-style input whose view holder, a spinner or a radio group, is picked from the
 * delegate's subtype. Its items, current value and selected index come from the ListInputType that
 * matches the delegate's input type. The holder reports user picks through onSelectionChanged,
 * which forwards only real changes to the delegate. Measure, layout and zoom keep the holder sized
 * to the control width and scaled to the document's ratio.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Rect;
import android.util.Pair;

import com.ralrerix.android.utils.Debug;

import java.util.List;

public class InputControlList extends InputControlBase implements
        InputControlListViewHolder.OnSelectionChangedListener {
    /**
     * The list view holder
     */
    private InputControlListViewHolder mListViewHolder;
    private float mScaleRatio = 1;
    private Context mContext;

    public InputControlList(Context context, IInputControlBaseDelegate delegate) {
        super(context, delegate);
        mContext = context;
    }

    @Override
    public void initializeControl() {
        IListInputControlDelegate listDelegate = getListDelegate();
        // The holder is created and attached once; later calls only reload its data and selection.
        if (mListViewHolder == null) {
            mListViewHolder = createListViewHolder();
            this.addView(mListViewHolder.getAdapterView());
        }
        final ListInputType type = ListInputType.fromInt(listDelegate.getInputType());
        List<Pair<String, String>> data = type.getData(listDelegate);
        String value = type.getValue(listDelegate);
        Debug.logStackTrace("value: " + value + ", datasize: " + data.size());
        // Data is set before the selection so that the index refers to the fresh item list.
        int selection = type.getSelection(listDelegate, data);
        mListViewHolder.setData(data);
        mListViewHolder.setSelection(selection);
    }

    private InputControlListViewHolder createListViewHolder() {
        InputControlListViewHolder holder = null;
        ListSubtype subtype = ListSubtype.fromInt(getListDelegate().getSubtype());
        switch (subtype) {
        case SPINNER:
            holder = new InputControlListSpinnerHolder(getContext(), getListDelegate());
            break;
        case RADIO_GROUP:
            holder = new InputControlListRadioGroupHolder(getContext(), getListDelegate());
            break;
        }
        holder.setOnSelectionChangedListener(this);
        return holder;
    }

    @Override
    public void showEditingView() {

    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final Rect rect = getDelegate().rectOfControl();

        float preScalRatio = mScaleRatio;
        // Rescaling is relative: moving from ratio 1 to 2 passes a factor of 2 to scaleInnerView,
        // and an unchanged ratio passes 1, which the radio-group holder ignores.
        mScaleRatio = getDelegate().getScaleRatio();

        mListViewHolder.setScaleRatio(mScaleRatio);
        mListViewHolder.scaleInnerView(mScaleRatio / preScalRatio);

        // The list is forced to the control's width but keeps whatever height its content needs,
        // and that height becomes this view's height.
        int listViewWidthSpec = MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY);
        int listViewHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mListViewHolder.measure(listViewWidthSpec, listViewHeightSpec);
        setMeasuredDimension(rect.width(), mListViewHolder.getMeasuredHeight());

        if (mFlagView != null) {
            // make the flag view occupy the list view's full area.
            final int flagWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mListViewHolder.getMeasuredWidth(), MeasureSpec.EXACTLY);
            final int flagHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mListViewHolder.getMeasuredHeight(), MeasureSpec.EXACTLY);
            mFlagView.measure(flagWidthMeasureSpec, flagHeightMeasureSpec);
        }
    }

    private IListInputControlDelegate getListDelegate() {
        return (IListInputControlDelegate) getDelegate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        mListViewHolder.layout(0, 0, mListViewHolder.getMeasuredWidth(),
                mListViewHolder.getMeasuredHeight());

        if (mFlagView != null) {
            mFlagView.layout(0, 0, mFlagView.getMeasuredWidth(),
                    mFlagView.getMeasuredHeight());
        }
    }

    @Override
    public void onSelectionChanged(Pair<String, String> selection) {
        String newValue = selection.second;
        final ListInputType type = ListInputType.fromInt(getListDelegate().getInputType());
        String oldValue = type.getRawValue(getListDelegate());

        // Comparing with the raw stored value stops a re-pick of the current value from being
        // reported as a change; newValue must be non-null here.
        if (!newValue.equals(oldValue)) {
            getDelegate().onValueChanged(selection.second, selection.second);
        }
    }

    @Override
    public void onDocumentDidZoom(float oldScaleRatio, float newScaleRatio) {
        if (oldScaleRatio == 0) {
            //if oldScaleRatio is not initialized yet, it is the fist time to calculate the scale ratio, return here. 
            return;
        }
        // Storing newScaleRatio afterwards means the next onMeasure reads the same ratio from the
        // delegate and scales by 1.
        float needScaleFactor = newScaleRatio / oldScaleRatio;
        mListViewHolder.scaleInnerView(needScaleFactor);
        mScaleRatio = newScaleRatio;
        if (mFlagView != null) {
            mFlagView.setScaleRatio(newScaleRatio);
        }
    }

}
