/*
 * Builds a dialog that puts the editable controller's text area into an inflated container with
 * Cancel and Done buttons. Both buttons close through dismiss(), so onDismiss is where the popover
 * controller hears that the popover ended, whichever way it closed.
 */
package com.ralrerix.android.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ralrerix.android.ui.view.transaction.InputControlTextArea;
import com.ralrerix.android.websdk.R;

/**
 * Popover holding the text area of a text area control above Cancel and Done. Done writes the text
 * if it is valid (otherwise the error shows and the popover stays); Cancel closes without writing.
 */
public class TextAreaPopoverFragment extends PopoverFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = getActivity().getLayoutInflater().inflate(R.layout.transaction_popover_text_area_container, null);
        // This is the controller's own view, not a copy, so addView fails if the view is still
        // attached to another parent.
        final InputControlTextArea textArea =
                (InputControlTextArea) getPopoverController().getEditableController().getControlView();
        ((ViewGroup) content.findViewById(R.id.text_area_container)).addView(textArea);
        content.findViewById(R.id.text_area_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This runs before dismiss(), so the text area has already been told editing was
                // cancelled when onDismiss reaches the popover controller.
                textArea.onCancelEditing();
                dismiss();
            }
        });
        content.findViewById(R.id.text_area_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only isValid decides whether the popover closes; on false nothing else happens
                // here and the dialog stays open.
                if (textArea.isValid()) {
                    dismiss();
                }
            }
        });
        mDialog = new AlertDialog.Builder(getActivity()).setView(content).create();
        // The keyboard opens as soon as the dialog window shows, without a tap on the text area
        // first.
        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return mDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Super runs first, then the controller is told, for Cancel, Done and any other dismissal.
        getPopoverController().onDismiss(this);
    }
}
