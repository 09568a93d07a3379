/*
 * Edits a time value through a radial time-picker dialog. showPopoverWindow parses the delegate's
 * raw value into mHour and mMinute, stores the formatted starting value in originalValue, and
 * shows a new dialog seeded with those fields. The dialog calls back onTimeSet, which stores the
 * picked values and calls updateDateTime. On rotation the dialog is dismissed and rebuilt with the
 * hour and minute it held. When the current dialog is dismissed, the rotation delegate's popover
 * controller is cleared before the parent's handling runs.
 */
package com.ralrerix.android.ui.controller.transaction;

import android.app.DialogFragment;

import com.ralrerix.android.ui.fragment.TimePickerDialogFragment;

import mirko.android.datetimepicker.time.RadialPickerLayout;
import mirko.android.datetimepicker.time.TimePickerDialog;

/**
 * Controller class of DateTime type's fragment, used to display Input Control's
 * Time editor in a dialog.
 */
public class TimePickerPopoverController extends DateTimePopoverController
        implements TimePickerDialog.OnTimeSetListener {

    /**
     * Replaced on every show, so handleRotation and onDismiss always refer to the newest dialog.
     */
    private TimePickerDialogFragment mTimePickerDialogFragment;

    public TimePickerPopoverController(AbstractEditableController editableController,
                                       IDataInputControlDelegate aDelegate) {
        super(editableController, aDelegate);
    }

    private void createAndShowFragment() {
        // Reads mHour and mMinute at creation time, so they must be set before this is called.
        mTimePickerDialogFragment = TimePickerDialogFragment
                .newInstance(this, mHour, mMinute, this);

        mTimePickerDialogFragment.show(getEditableController().getCommander()
                .getDocumentViewerActivity().getFragmentManager(), "");
    }

    @Override
    public void showPopoverWindow() {
        String timeString = mDelegate.getRawValue();
        parseValueString(timeString);
        // Captured before the dialog opens, so it holds the value as it was before any onTimeSet.
        originalValue = getValueString();
        createAndShowFragment();
    }

    /*
     * Callback received when a new value has been set
     */
    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        mHour = hourOfDay;
        mMinute = minute;
        updateDateTime();
    }

    @Override
    public void handleRotation() {
        // The rotate flag is set before the dismiss call.
        rotate = true;
        mTimePickerDialogFragment.dismiss();

        // Read back from the old fragment so the new dialog opens at the hour and minute it
        // reports.
        mHour = mTimePickerDialogFragment.getHour();
        mMinute = mTimePickerDialogFragment.getMinute();

        createAndShowFragment();
    }

    @Override
    public void onDismiss(DialogFragment fragment) {
        // A dismissal of any other fragment, such as one already replaced, leaves the registration
        // in place.
        if (fragment == mTimePickerDialogFragment) {
            mRotationDelegate.setPopoverController(null);
        }

        super.onDismiss(fragment);
    }
}
