/*
 * Shows a single-line text editor in a popover fragment that is created once in the constructor
 * and linked back to this controller. showPopoverWindow displays it through the document viewer
 * activity's fragment manager, and dismissPopoverWindow closes the same instance.
 */
package com.ralrerix.android.ui.controller.transaction;

import com.ralrerix.android.ui.fragment.PopoverFragment;
import com.ralrerix.android.ui.fragment.TextFieldPopoverFragment;

/**
 * Popover controller that shows the text field editor in a popover fragment.
 *
 * @see com.ralrerix.android.ui.controller.transaction.TransactionManager
 *
 */
public class TextFieldPopoverController extends AbstractPopoverController {

    private TextFieldPopoverFragment mTextFieldFragment;

    public TextFieldPopoverController(AbstractEditableController editableController,
            IDataInputControlDelegate aDelegate) {
        super(editableController, aDelegate);

        // The cast relies on newPopoverFragment returning a TextFieldPopoverFragment for this
        // model; otherwise construction throws.
        mTextFieldFragment =
                (TextFieldPopoverFragment) PopoverFragment.newPopoverFragment(
                        editableController.getModel(), aDelegate);
        mTextFieldFragment.setPopoverController(this);
    }

    @Override
    public void showPopoverWindow() {
        // An empty tag is used, so later access goes through mTextFieldFragment.
        mTextFieldFragment.show(getEditableController().getCommander()
                .getDocumentViewerActivity().getFragmentManager(), "");
    }

    @Override
    public void dismissPopoverWindow() {
        mTextFieldFragment.dismiss();
    }

    /**
     * Rotation needs no handling here.
     */
    @Override
    public void handleRotation() {

    }
}
