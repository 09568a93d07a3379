/*
 * Abstract view group that holds a delegate and shows or removes a FlagMarkView as the delegate
 * reports modifications; its editing, layout and zoom hooks are empty or return true by default.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Rect;
import android.view.ViewGroup;

abstract public class InputControlBase extends ViewGroup {
    private IInputControlBaseDelegate delegate;

    public boolean dismissEditingView() {
        return true;
    }

    protected FlagMarkView mFlagView;

    public abstract void initializeControl();

    public IInputControlBaseDelegate getDelegate() {
        return this.delegate;
    }

    public void setDelegate(IInputControlBaseDelegate delegate) {
        this.delegate = delegate;
    }

    public InputControlBase(Context context) {
        super(context);
    }

    /**
     * Stores the delegate before calling initializeControl so subclasses can read it there, then
     * tags the view; the one-argument constructor does neither.
     */
    public InputControlBase(Context context, IInputControlBaseDelegate delegate) {
        super(context);
        this.delegate = delegate;
        initializeControl();
        setTag(InputControlConstants.DIC_TAG_BASE);
    }

    public void setViewLayout(Rect aFrame, float aZoomRatio) {

    }

    public void onDocumentDidZoom(float oldRatio, float newRatio) {
    }

    public void showEditingView() {

    }

    /**
     * Needs a delegate; the flag is added once when the delegate reports a modification and
     * removed when it does not, so repeated calls with the same state change nothing.
     */
    public void showModificationFlag() {
        if ( delegate.shouldMarkChange() ) {
            boolean isShow = delegate.isModified();
            if ( isShow && mFlagView == null ) {
                mFlagView = new FlagMarkView(getContext(), delegate.getScaleRatio());
                addView(mFlagView);
            } else if ( isShow == false && mFlagView != null ) {
                removeView(mFlagView);
                mFlagView = null;
            }
        }
    }
}
