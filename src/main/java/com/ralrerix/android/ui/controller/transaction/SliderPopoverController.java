/*
 * Shows a slider editor in a popover fragment. The constructor builds the fragment from the
 * control's model and links it back to this controller. showPopoverWindow then displays it through
 * the document viewer activity's fragment manager.
 */
package com.ralrerix.android.ui.controller.transaction;

import android.app.DialogFragment;

import com.ralrerix.android.ui.fragment.PopoverFragment;
import com.ralrerix.android.ui.fragment.SliderPopoverFragment;

public class SliderPopoverController extends AbstractPopoverController {

    private SliderPopoverFragment mSliderFragment;

    public SliderPopoverController(AbstractEditableController editableController, IDataInputControlDelegate aDelegate) {
        super(editableController, aDelegate);

        // The cast relies on newPopoverFragment returning a SliderPopoverFragment for a slider
        // model; otherwise construction throws ClassCastException.
        mSliderFragment = (SliderPopoverFragment) PopoverFragment.newPopoverFragment(editableController.getModel(), aDelegate);
        mSliderFragment.setPopoverController(this);
    }

    @Override
    public void showPopoverWindow() {
        mSliderFragment.show(getEditableController().getCommander().getDocumentViewerActivity().getFragmentManager(), "");
    }

    /**
     * Rotation needs no handling here.
     */
    @Override
    public void handleRotation() {

    }

    @Override
    public void onDismiss(DialogFragment fragment) {
        super.onDismiss(fragment);
    }
}
