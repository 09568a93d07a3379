/*
 * Holds one process-wide guard that turns stack overflow and out-of-memory errors into a blocking
 * alert, then hands them to a delegate. initInstance must run before getInstance, which throws
 * otherwise or after release.
 */
package com.ralrerix.android.stability;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class StabilityGuard {
	private static StabilityGuard mInstance = null;
	private StabilityDelegate delegate;
	private Context context;
	private boolean dialogIsShowing = false;

	private StabilityGuard(StabilityDelegate delegate, Context context) {
		this.delegate = delegate;
		this.context = context;
		
	}

	public static synchronized StabilityGuard initInstance(StabilityDelegate delegate, Context context) {
		// Any earlier instance is dropped, so each call builds a fresh guard with the new delegate
		// and context.
		if (mInstance != null) {
			mInstance = null;
		}
		if (mInstance == null) {
			mInstance = new StabilityGuard(delegate, context);
		}
		return mInstance;
	}

	public static void release() {
		if (mInstance != null) {
			mInstance = null;
		}
	}
	
	public static StabilityGuard getInstance() {
		if(mInstance == null) {
			throw new RuntimeException("StabilityGuard need to be Initialized!");
		}
		return mInstance;
	}

	public void handleErrorEvent(final Throwable error) {
		// Other throwables are ignored, and while a dialog is up later errors show nothing; the
		// dialog uses the stored context, so call this from the UI thread.
		if ((error instanceof StackOverflowError || error instanceof OutOfMemoryError) && !dialogIsShowing) {
			new AlertDialog.Builder(context).setTitle("Memory Governor").setMessage("Document is too big to be rendered!").setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (error instanceof StackOverflowError) {
						delegate.handleStackOverflowError();
					} else if (error instanceof OutOfMemoryError) {
						delegate.handleOufOfMemoeryError();
					}
					dialogIsShowing = false;
				}
			}).setCancelable(false).show();
			// The flag is cleared only in the OK handler, and the dialog cannot be cancelled, so
			// exactly one delegate callback runs per shown dialog.
			dialogIsShowing = true;
		}
	}

	public interface StabilityDelegate {
		public void handleStackOverflowError();

		public void handleOufOfMemoeryError();
	}

}
