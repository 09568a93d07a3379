/*
 * Shows one centered check box that marks a single row. The four-argument constructor sets the
 * initial check state from the row status and then listens for changes. On each change the status
 * is recomputed and the row index and new status are passed to the delegate. The one-argument
 * constructor creates no check box, so setMarked and the listener need the four-argument
 * constructor.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.ralrerix.android.ui.controller.transaction.IMarkRowDelegate;

/**
 * Centered check box used to mark or unmark a row.
 */
public class MarkRowView extends RelativeLayout implements CompoundButton.OnCheckedChangeListener {

    /**
     * @return the delegate
     */
    public IMarkRowDelegate getDelegate() {
        return mDelegate;
    }

    /**
     * @param delegate the delegate to set
     */
    public void setDelegate(IMarkRowDelegate delegate) {
        mDelegate = delegate;
    }

    private CheckBox mCheckBox;
    private IMarkRowDelegate mDelegate;
    /**
     * Last reported status, either ROW_UNSET or ROW_MARKED.
     */
    private int mRowStatus;
    private int mRow;

    public MarkRowView(Context context) {
        super(context);
    }

    public MarkRowView(Context context, int rowStatus, int row, IMarkRowDelegate delegate) {
        this(context);
        mRowStatus = rowStatus;
        mRow = row;
        mDelegate = delegate;

        mCheckBox = new CheckBox(context);
        mCheckBox.setChecked(rowStatus == EnumRowStatus.ROW_MARKED);
        // The listener is attached after the initial setChecked, so building the view does not
        // call markRow.
        mCheckBox.setOnCheckedChangeListener(this);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);

        addView(mCheckBox, lp);
    }

    /**
     * CompoundButton fires its listener when the state actually changes, so a setMarked call that
     * changes the state also reaches the delegate.
     */
    public void setMarked(boolean bl) {
        mCheckBox.setChecked(bl);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton,
     * boolean)
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mRowStatus = isChecked ? EnumRowStatus.ROW_MARKED : EnumRowStatus.ROW_UNSET;
        // The delegate must be non-null by the time the box is toggled.
        mDelegate.markRow(mRow, mRowStatus);
    }

    public static interface EnumRowStatus {
        /**
         * row which is unset
         */
        public static final int ROW_UNSET = 0;

        /**
         * row which is marked
         */
        public static final int ROW_MARKED = 1;
    }
}
