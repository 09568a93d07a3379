package com.ralrerix.android.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Popover holding the slider of a slider control that is not shown inline. The slider reports each
 * move to its editable controller, which keeps the value until the dismissal ends the transaction.
 */
public class SliderPopoverFragment extends PopoverFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mDialog = new AlertDialog.Builder(getActivity())
                .setView(getPopoverController().getEditableController().getControlView()).create();
        return mDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        getPopoverController().onDismiss(this);
    }
}
