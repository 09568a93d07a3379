/*
 * Turns an error status code into a localized message and shows messages in an alert dialog with
 * an OK button. The error variant prefixes the text with a localized label, then delegates to the
 * plain dialog method.
 */
package com.ralrerix.android.infrastructure;

import android.app.AlertDialog;
import android.content.Context;

import com.ralrerix.android.websdk.R;

public class ErrorHandler {

    /**
     * Only OBJECT_NOT_FOUND produces text; every other status returns null, so callers must check
     * the result before showing it.
     */
    public static String getErrorMessage(int status, String errorObjectName, Context context) {
        String message = null;
        switch (status) {
            case EnumErrorCodes.OBJECT_NOT_FOUND:
                message = String.format(context.getResources().getString(R.string.OBJECT_X_NOT_FOUND),
                        (errorObjectName == null) ? "" : errorObjectName);
                break;
        }

        return message;
    }

    public static void showErrorDialogWithOKButton(final Context context, final String msg,
            final android.content.DialogInterface.OnClickListener listener) {
        // The dialog body is the message prefixed with the localized error label.
        String dialogMessage = context.getResources().getString(R.string.ERROR) + ": " + msg;
        showDialogWithOKButton(context, dialogMessage, listener);
    }

    public static void showDialogWithOKButton(Context context, String msg,
            android.content.DialogInterface.OnClickListener listener) {
        // With a null context no dialog is built and the listener is never called.
        if (context != null) {
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
            dlgBuilder.setMessage(msg);
            dlgBuilder.setTitle(context.getResources().getString(R.string.ERROR_DIALOG_TITLE));
            dlgBuilder.setPositiveButton(R.string.OK, listener);
            dlgBuilder.show();
        }
    }

}
