/*
 * Builds a two-button alert from string resource ids and reports which button was pressed, with
 * the alert's type, to a Callback set after creation.
 */
package com.ralrerix.android.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * An alert with a title, a message and two buttons. The button pressed is reported to the callback
 * together with the type the alert was made with, so one callback can serve several alerts.
 */
public class AlertDialogFragment extends DialogFragment {

    public interface Callback {
        void doPositiveClick(int type);

        void doNegativeClick(int type);
    }

    private Callback mCallback;

    /**
     * All five values go into the arguments bundle, so a fragment the system re-creates can
     * rebuild the same dialog; the callback is not stored there and must be set again with
     * setCallback.
     */
    public static AlertDialogFragment newInstance(int titleRes, int msgRes, int posRes, int negRes, int type) {
        AlertDialogFragment f = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putInt("message", msgRes);
        args.putInt("positive", posRes);
        args.putInt("negative", negRes);
        args.putInt("type", type);
        f.setArguments(args);
        return f;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getInt returns 0 for any key that newInstance did not set.
        Bundle args = getArguments();
        // Copied into a final local so both button listeners can report it.
        final int type = args.getInt("type");
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt("title"))
                .setMessage(args.getInt("message"))
                .setPositiveButton(args.getInt("positive"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A re-created fragment whose callback was never set again ignores the
                        // click here.
                        if (mCallback != null) {
                            mCallback.doPositiveClick(type);
                        }
                    }
                })
                .setNegativeButton(args.getInt("negative"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mCallback != null) {
                            mCallback.doNegativeClick(type);
                        }
                    }
                })
                .create();
    }
}
