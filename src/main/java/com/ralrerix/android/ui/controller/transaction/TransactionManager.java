/*
 * Coordinates editing of one control at a time. Instances are cached in a static map keyed by type
 * and identifier, and created by type on first lookup. setEditableController inserts the manager
 * as the controller's delegate and keeps the previous delegate in mDelegate, to which most
 * interface calls are forwarded. showControlAnimated starts the transaction and builds and shows a
 * popover. onEndTransaction writes a changed value to the backend, notifies the original delegate,
 * and detaches both. Several layout queries are answered locally with zero, null or false instead
 * of being forwarded.
 */
package com.ralrerix.android.ui.controller.transaction;

import android.graphics.Rect;
import android.view.View;

import com.ralrerix.android.ui.controller.Commander;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * Manager class responsible for creating and handling the transaction.
 *
 * @see com.ralrerix.android.ui.controller.transaction.AbstractEditableController
 * @see com.ralrerix.android.ui.controller.transaction.AbstractPopoverController
 * @see com.ralrerix.android.ui.controller.transaction.DefaultEditableController
 */
public class TransactionManager implements IDataInputControlDelegate {

    /**
     * Created on the first lookup; this class only adds entries and never removes them.
     */
    private static HashMap<String, TransactionManager> managerStore = null;
    /**
     * Controller currently being edited; onEndTransaction sets it back to null.
     */
    private AbstractEditableController mEditableController;
    /**
     * The controller's own delegate before this manager replaced it; forwarding methods throw
     * NullPointerException while it is null.
     */
    private IDataInputControlDelegate mDelegate;
    /**
     * Popover created by showControlAnimated, or null when none is shown or after the transaction
     * ends.
     */
    private AbstractPopoverController mPopoverController;

    /**
     * A null identifier gives keys such as "2:null" for the grid type.
     */
    public static TransactionManager transactionManagerWithType(int type) {
        return transactionManagerWithTypeAndIdentifier(type, null);
    }

    public static TransactionManager transactionManagerWithTypeAndIdentifier(
            int type, String identifier) {
        if (managerStore == null) {
            managerStore = new HashMap<String, TransactionManager>();
        }

        // Concatenation turns a null identifier into "null", so type 0 with no identifier maps to
        // "0:null", the same key as the literal identifier "null".
        String key = type + ":" + identifier;

        TransactionManager manager = managerStore.get(key);

        // An unknown type falls back to a plain TransactionManager, but it is still cached under
        // its own key, for example "7:null".
        if (manager == null) {
            switch (type) {
                case EnumTransactionType.kTransactionTypeDefault:
                    manager = new TransactionManager();
                    break;
                case EnumTransactionType.kTransactionTypeFieldGroup:
                    manager = new FieldGroupTransactionManager();
                    break;
                case EnumTransactionType.kTransactionTypeGrid:
                    manager = new GridTransactionManager();
                    break;
                case EnumTransactionType.kTransactionTypeTable:
                    manager = new TableTransactionManager();
                    break;
                default:
                    manager = new TransactionManager();
                    break;
            }

            managerStore.put(key, manager);
        }

        return manager;
    }

    public AbstractEditableController getEditableController() {
        return mEditableController;
    }

    public void setEditableController(AbstractEditableController editableController) {
        // Passing the current controller again does nothing; without this check the swap below
        // would store this manager as its own delegate and forwarding would recurse.
        if (mEditableController != editableController) {
            // A visible previous controller has its popover dismissed, but its delegate field is
            // left pointing at this manager.
            if (mEditableController != null && mEditableController.isVisible()) {
                dismissControlAnimated(false);
            }

            mEditableController = editableController;

            if (mEditableController != null) {
                // Interpose this manager between the controller and its original delegate
                mDelegate = mEditableController.delegate;
                mEditableController.delegate = this;
            } else {
                mDelegate = null;
            }
        }
    }

    public IDataInputControlDelegate getDelegate() {
        return mDelegate;
    }

    /**
     * Changes only the forwarding target; the controller's delegate field is untouched.
     */
    public void setDelegate(IDataInputControlDelegate delegate) {
        this.mDelegate = delegate;
    }

    public AbstractPopoverController getPopoverController() {
        return mPopoverController;
    }

    public void setmPopoverController(AbstractPopoverController mPopoverController) {
        this.mPopoverController = mPopoverController;
    }

    public void showControlAnimated(boolean animated) {
        if (mEditableController != null) {
            mEditableController.setAnimationEnabled(true);
            // The original delegate hears of the start before the popover is created and shown
            // with this manager as its delegate.
            onStartTransaction(mEditableController);
            mEditableController.getControlShowStyle();
            mPopoverController = AbstractPopoverController.newPopoverController(mEditableController, this);
            mPopoverController.showPopoverWindow();
        }
    }

    /**
     * Dismisses and forgets the popover only while a controller is set; the controller stays
     * attached until onEndTransaction or setEditableController replaces it.
     */
    public void dismissControlAnimated(boolean animated) {
        if (mEditableController != null) {
            mEditableController.getControlShowStyle();
            if (mPopoverController != null) {
                mPopoverController.dismissPopoverWindow();
                mPopoverController = null;
            }
        }
    }

    @Override
    public void writeToFrontend(String value) {
        mDelegate.writeToFrontend(value);
    }

    @Override
    public void writeToBackend(String value) {
        mDelegate.writeToBackend(value);
    }

    @Override
    public String getValue() {
        return mDelegate.getValue();
    }

    @Override
    public void onStartTransaction(AbstractEditableController controller) {
        // Calls for any controller other than the current one are ignored.
        if (mEditableController == controller) {
            mDelegate.onStartTransaction(controller);
        }
    }

    @Override
    public void onEndTransaction(AbstractEditableController controller) {
        // The popover reference is dropped without dismissing it. The write and the notification
        // below must happen before the detach, because setEditableController(null) clears
        // mDelegate.
        if (mEditableController == controller) {
            if (mPopoverController != null) {
                mPopoverController = null;
            }

            // Only a non-null changed value is written, through this manager's own forwarding
            // writeToBackend.
            if (controller.getChangedValue() != null) {
                this.writeToBackend(controller.getChangedValue());
            }

            mDelegate.onEndTransaction(controller);
            setEditableController(null);
            setDelegate(null);
        }
    }

    @Override
    public String getPlaceholder() {
        return mDelegate.getPlaceholder();
    }

    @Override
    public Commander getCommander() {
        return mDelegate.getCommander();
    }

    @Override
    public View getEditingView() {
        return mDelegate.getEditingView();
    }

    @Override
    public Rect getEditingFrame() {
        return mDelegate.getEditingFrame();
    }

    @Override
    public int getDataType() {
        return mDelegate.getDataType();
    }

    @Override
    public boolean isModified() {
        return mDelegate.isModified();
    }

    @Override
    public boolean needsInput() {
        return mDelegate.needsInput();
    }

    @Override
    public boolean shouldMarkChange() {
        return mDelegate.shouldMarkChange();
    }

    @Override
    public Rect rectOfControl(AbstractEditableController controller) {
        return mDelegate.rectOfControl(controller);
    }

    /**
     * Answered locally with 0 instead of being forwarded.
     */
    @Override
    public int getPromptControlWidth(AbstractEditableController controller) {
        return 0;
    }

    @Override
    public int getHorizontalAlignment() {
        return mDelegate.getHorizontalAlignment();
    }

    @Override
    public int getVerticalAlignment() {
        return mDelegate.getVerticalAlignment();
    }

    @Override
    public int adjustViewForPopupControlHeight(int keyBoardHeight) {
        return 0;
    }

    @Override
    public void keyboardDismissAfterEndEditing(AbstractEditableController controller) {

    }

    @Override
    public int getDataInputControlRenderStyle() {
        return mDelegate.getDataInputControlRenderStyle();
    }

    @Override
    public float getScaleRatio() {
        return mDelegate.getScaleRatio();
    }

    /**
     * Not forwarded; callers always get null here.
     */
    @Override
    public Rect alignedRectOfControl(int controlWidth, int controlHeight) {
        return null;
    }

    @Override
    public boolean needsResize() {
        return false;
    }

    @Override
    public String getRawValue() {
        return mDelegate.getRawValue();
    }

    @Override
    public String getFormatString() {
        return null;
    }

    @Override
    public float getFontSize() {
        return 0;
    }

    @Override
    public void showModificationFlag() {
        mDelegate.showModificationFlag();
    }

    /**
     * Not forwarded; null for every key.
     */
    @Override
    public JSONArray getDataset(String aControlKey){
        return null;
    }

    /**
     * Type codes for the factory: 0 default, 1 field group, 2 grid, 3 table.
     */
    public interface EnumTransactionType {
        static final int kTransactionTypeDefault = 0;
        static final int kTransactionTypeFieldGroup = 1;
        static final int kTransactionTypeGrid = 2;
        static final int kTransactionTypeTable = 3;
    }
}
