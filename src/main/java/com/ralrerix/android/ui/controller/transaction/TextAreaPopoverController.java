/*
 * Shows a multi-line text editor in a popover fragment that is built once in the constructor and
 * linked back to this controller. showPopoverWindow displays it through the document viewer
 * activity's fragment manager, and dismissPopoverWindow closes that same fragment.
 */
package com.ralrerix.android.ui.controller.transaction;

import com.ralrerix.android.ui.fragment.PopoverFragment;
import com.ralrerix.android.ui.fragment.TextAreaPopoverFragment;

/**
 * Popover controller that shows the text area editor in a popover fragment.
 *
 * @see TransactionManager
 *
 */
public class TextAreaPopoverController extends AbstractPopoverController {

    private TextAreaPopoverFragment mTextAreaFragment;

    public TextAreaPopoverController(AbstractEditableController editableController, IDataInputControlDelegate aDelegate) {
        super(editableController, aDelegate);

        // The cast relies on newPopoverFragment returning a TextAreaPopoverFragment for this
        // model.
        mTextAreaFragment =
                (TextAreaPopoverFragment) PopoverFragment.newPopoverFragment(
                        editableController.getModel(), aDelegate);
        mTextAreaFragment.setPopoverController(this);
    }

    @Override
    public void showPopoverWindow() {
        // The fragment is shown with an empty tag, so it is tracked through this field rather than
        // found by tag.
        mTextAreaFragment.show(getEditableController().getCommander()
                .getDocumentViewerActivity().getFragmentManager(), "");
    }

    @Override
    public void dismissPopoverWindow() {
        mTextAreaFragment.dismiss();
    }

    /**
     * Rotation needs no handling here.
     */
    @Override
    public void handleRotation() {

    }
}
