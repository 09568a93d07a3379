package com.ralrerix.android.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ralrerix.android.websdk.R;

/**
 * Asks the user to confirm an action. OK calls onContinue; Cancel, back or a touch outside calls
 * onCancel.
 */
public class ConfirmationDialogFragment extends DialogFragment {
    public interface ConfirmationDelegate {
        void onContinue();

        void onCancel();
    }

    private ConfirmationDelegate delegate;
    private String message;

    public void setConfirmationDelegate(ConfirmationDelegate delegate) {
        this.delegate = delegate;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The message and delegate live only in this instance. A copy the system re-creates, for
     * example after the activity was recreated, has neither, so it shows no dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowsDialog(delegate != null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setMessage(message)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (delegate != null) {
                            delegate.onContinue();
                        }
                    }
                }).setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancel(dialog);
                    }
                }).create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (delegate != null) {
            delegate.onCancel();
        }
    }
}
