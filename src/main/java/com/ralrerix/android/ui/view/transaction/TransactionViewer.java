/*
 * Hosts one transaction input control, sized and driven by a TransactionViewerController. For the
 * inline show style the constructor asks for an editable controller and adds its view as a child.
 * For the popover style a tap builds an editable controller and shows it through a field-group
 * TransactionManager. The viewer also adds and removes a modification flag and a required-field
 * icon from the controller's modified and validation state, and rescales text and flag children
 * when the document zooms.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrerix.android.model.transaction.control.ControlProperty;
import com.ralrerix.android.ui.controller.TransactionViewerController;
import com.ralrerix.android.ui.controller.transaction.AbstractEditableController;
import com.ralrerix.android.ui.controller.transaction.EnumDataInputControlShowStyle;
import com.ralrerix.android.ui.controller.transaction.TransactionHelper;
import com.ralrerix.android.ui.controller.transaction.TransactionManager;
import com.ralrerix.android.ui.view.IViewer;
import com.ralrerix.android.ui.view.TextViewer;
import com.ralrerix.android.websdk.R;

/**
 * Hosts one transaction control. The inline style embeds the control inline, and the popover
 * style opens it in a popover on tap. It also shows the modification flag and the required-field
 * icon.
 */
public class TransactionViewer extends ViewGroup implements IViewer, View.OnTouchListener {

    /**
     * Supplies the frame, control property, scale ratio and modified and validation state; most
     * methods dereference it without a null check.
     */
    private TransactionViewerController controller;

    public TransactionViewerController getController() {
        return controller;
    }

    /**
     * @param controller
     *            the controller to set
     */
    public void setController(TransactionViewerController controller) {
        this.controller = controller;
    }

    public TransactionViewer(Context context, TransactionViewerController controller) {
        super(context);
        this.controller = controller;
        // Reads the controller's control property, so the controller must be set before this call.
        this.showInlineControl();
    }

    @Override
    public void destroyViewer() {
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }

            // The required icon sits in the top-right corner of the controller's frame; every
            // other child is placed at the origin at its measured size.
            if (child == mRequiredIconView) {
                int w = controller.getFrame().width();
                child.layout(w - child.getMeasuredWidth(), 0, w, child.getMeasuredHeight());
            } else {
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }

        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.setMeasuredDimension(controller.getFrame().width(), controller.getFrame().height());
        int controlWidthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.UNSPECIFIED);
        int controlHeightMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.UNSPECIFIED);

        int textViewerWidthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int textViewerHeightMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);

        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            // Text viewers and the flag get exactly the frame size, so they cover the whole
            // viewer.
            if (child instanceof TextViewer || child instanceof FlagMarkView) {
                child.measure(textViewerWidthMeasureSpec, textViewerHeightMeasureSpec);
                continue;
            }

            // Other children, such as the inline control view, measure freely and can enlarge the
            // viewer: a 200 × 40 frame with a control measuring 220 × 30 gives 220 × 40.
            child.measure(controlWidthMeasureSpec, controlHeightMeasureSpec);

            this.setMeasuredDimension(Math.max(getMeasuredWidth(), child.getMeasuredWidth()),
                    Math.max(getMeasuredHeight(), child.getMeasuredHeight()));
        }

    }

    private void showNonInlineControl() {
        ControlProperty controlProperty = this.controller.getControlProperty();
        if (null == controlProperty) {
            return;
        }

        // non-inline control
        if (EnumDataInputControlShowStyle.kDataInputControlShowStylePopover != TransactionHelper.controlShowStyle(controlProperty)) {
            return;
        }

        TransactionManager lManager = TransactionManager
                .transactionManagerWithType(TransactionManager.EnumTransactionType.kTransactionTypeFieldGroup);
        // Each tap builds a new editable controller for the property and hands it to the manager.
        lManager.setEditableController(AbstractEditableController.newEditableController(controlProperty,
                this.controller));
        lManager.showControlAnimated(true);
        // The controller receives rotation callbacks from the popover.
        lManager.getPopoverController().setRotationDelegate(this.controller);
    }

    private void handleSingleTap() {
        this.showNonInlineControl();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int lAction = motionEvent.getAction();

        // Every ACTION_UP counts as a tap, with no check of movement or duration.
        switch (lAction) {
        case MotionEvent.ACTION_UP:
            this.handleSingleTap();

            break;
        default:
            ;
            break;
        }
        // Returning true, also for ACTION_DOWN, keeps the rest of the gesture coming to this view,
        // so ACTION_UP arrives.
        return true;
    }

    private void showInlineControl() {
        ControlProperty controlProperty = this.controller.getControlProperty();
        if (null == controlProperty) {
            return;
        }

        if (EnumDataInputControlShowStyle.kDataInputControlShowStyleInline != TransactionHelper.controlShowStyle(controlProperty)) {
            return;
        }

        this.controller.setEditableController(AbstractEditableController.newEditableController(controlProperty,
                this.controller));
        // The editable controller may come back null, in which case nothing is added.
        if (null != this.controller.getEditableController()) {
            this.addView(this.controller.getEditableController().getControlView());
        }
    }

    /**
     * Refreshes the control view or the modification flag, and the required icon.
     */
    public void reinit() {

        ControlProperty controlProperty = this.controller.getControlProperty();

        if (null == controlProperty) {
            return;
        }

        // The inline style refreshes its editable controller's view, which must exist for that
        // style; other styles only toggle the flag.
        if (EnumDataInputControlShowStyle.kDataInputControlShowStyleInline == TransactionHelper.controlShowStyle(controlProperty))
        {
            this.controller.getEditableController().refreshControlView();
        } else {
            this.showModificationFlag();
        }
        
        // Clearing first means showRequiredIcon builds a fresh icon view whenever the state still
        // calls for one.
        this.clearRequiredIcon();
        this.showRequiredIcon();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Same tap handling as onTouchEvent, for when the viewer is the touch listener of another
        // view; returning true consumes the event there.
        int lAction = event.getAction();

        switch (lAction) {
        case MotionEvent.ACTION_UP:
            this.handleSingleTap();

            break;
        default:
            ;
            break;
        }

        return true;
    }

    private FlagMarkView mFlagView;
    
    public void showModificationFlag() {
        // Nothing changes when the controller does not mark changes, even if a flag is already
        // shown.
        if (!this.controller.shouldMarkChange()) {
            return;
        }

        boolean shouldShow = this.controller.isModified();
            
        // At most one flag view exists: created on the first modified state, removed and dropped
        // once no longer modified.
        if (shouldShow && this.mFlagView == null) {
            this.mFlagView = new FlagMarkView(getContext(), controller.getScaleRatio());
            this.addView(this.mFlagView);
        } else if (!shouldShow && this.mFlagView != null) {
            this.removeView(this.mFlagView);
            this.mFlagView = null;
        }

    }
    
    private View mRequiredIconView;
    
    public void clearRequiredIcon() {
        // The reference is cleared only when the icon was attached.
        if (this.mRequiredIconView != null && this.mRequiredIconView.getParent() != null) {
            this.removeView(this.mRequiredIconView);
            this.mRequiredIconView = null;
        }
    }
    
    public void showRequiredIcon() {
        // Shown only for a required control that is unmodified and failed validation; otherwise an
        // attached icon is left as it is.
        if (controller.getControlProperty().isRequired() && !controller.isModified() && controller
                .isRequiredFailed()) {
            if (this.mRequiredIconView == null) {
                this.mRequiredIconView = new View(getContext());
                this.mRequiredIconView.setBackground(getResources().getDrawable(
                        R.drawable.mstr_txn_required_validation));
            }
            
            if (this.mRequiredIconView.getParent() == null) {
                this.addView(this.mRequiredIconView);
            } else {
                // Moves the attached icon to the end of the child order so it draws above the
                // control view.
                this.mRequiredIconView.bringToFront();
            }

        }
    }
    
    public void setInputControlViewLayout(Rect frame, float scaleRatio) {
        // No-op until an editable controller exists.
        if (this.controller != null && this.controller.getEditableController() != null) {
            this.controller.getEditableController().setInputControlViewLayout(frame, scaleRatio);
        }
    }
    
    public void onDocumentDidZoom(float oldScaleRatio, float newScaleRatio) {
        // With a zero old ratio, direct children are left unscaled, but the editable controller is
        // still told.
        if (oldScaleRatio != 0) {
            // Zooming from 1.0 to 1.5 gives 1.5, so 12 px text becomes 18 px and a flag at ratio
            // 1.0 moves to 1.5.
            float needScaleFactor = newScaleRatio / oldScaleRatio;
            int childCount = this.getChildCount();
            
            for (int i = 0; i < childCount; i++) {
                View child = this.getChildAt(i);
                // Only TextView and FlagMarkView children are scaled here; other children are left
                // as they are.
                if (child instanceof TextView) {
                    TextView textChild = (TextView) child;
                    textChild.setTextSize(TypedValue.COMPLEX_UNIT_PX, textChild.getTextSize() * needScaleFactor);
                } else if (child instanceof FlagMarkView) {
                    FlagMarkView flagChild = (FlagMarkView) child;
                    flagChild.setScaleRatio(flagChild.getScaleRatio() * needScaleFactor);
                }
            }
        }
        
        if (this.controller != null && this.controller.getEditableController() != null) {
            this.controller.getEditableController().onDocumentDidZoom(oldScaleRatio, newScaleRatio);
        }
        
    }

}
