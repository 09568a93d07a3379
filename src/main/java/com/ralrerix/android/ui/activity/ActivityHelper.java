/*
 * Shows error alerts titled with the owning activity's name. The alert either leaves the activity
 * open or, once the user taps OK, cancels its result and finishes it. Dialogs are always built and
 * shown on the UI thread, so these methods may be called from other threads.
 */
package com.ralrerix.android.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralrerix.android.websdk.R;

public class ActivityHelper {
	Activity activity;

	String activityName;

	ActivityHelper(Activity activity, String activityName) {
		this.activity = activity;
		this.activityName = activityName;
	}

	void finishWithError(Exception e) {
		// The localized message is passed on as it is, even when it is null.
		String message = e.getLocalizedMessage();
		finishWithError(message);
	}

	void finishWithError(String message) {
		reportError(message, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// The caller receives RESULT_CANCELED, and the activity finishes only after
					// the user dismisses the dialog with OK.
					activity.setResult(Activity.RESULT_CANCELED);
					activity.finish();

				}
			}

		});
	}

	void reportError(String message) {
		reportError(message, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}

		});
	}

	void reportError(final String message,
			final DialogInterface.OnClickListener listener) {

		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				builder.setTitle(activityName);
				builder.setMessage(message);
				builder.setPositiveButton(R.string.button_ok, listener);

				builder.show();
			}
		});

	}

}
