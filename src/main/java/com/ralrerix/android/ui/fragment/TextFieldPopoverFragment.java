package com.ralrerix.android.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Popover holding the text field of a text field control. The field writes its value and closes
 * the popover on the keyboard's Done action; a touch outside closes it without writing.
 */
public class TextFieldPopoverFragment extends PopoverFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mDialog = new AlertDialog.Builder(getActivity())
                .setView(getPopoverController().getEditableController().getControlView()).create();
        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return mDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        getPopoverController().onDismiss(this);
    }
}
