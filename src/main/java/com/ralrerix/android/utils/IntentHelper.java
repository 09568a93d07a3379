/*
 * Starts activities only when some installed activity can handle the intent, checked through the
 * application-wide package manager. A missing handler is skipped silently instead of throwing
 * ActivityNotFoundException. The Context and Fragment overloads launch plainly. The ForResult
 * overloads pass the request code back through onActivityResult.
 */
package com.ralrerix.android.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import com.ralrerix.android.MstrApplication;

public class IntentHelper {
    public static void checkAndStartActivity(Context context, Intent intent) {
        if (intent.resolveActivity(MstrApplication.getInstance().getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    public static void checkAndStartActivity(Fragment fragment, Intent intent) {
        if (intent.resolveActivity(MstrApplication.getInstance().getPackageManager()) != null) {
            fragment.startActivity(intent);
        }
    }

    /**
     * FileSharingManager.share launches its share chooser through this method with request code
     * 10023.
     */
    public static void checkAndStartActivityForResult(Activity activity, Intent intent, int requestCode) {
        if (intent.resolveActivity(MstrApplication.getInstance().getPackageManager()) != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static void checkAndStartActivityForResult(Fragment fragment, Intent intent, int requestCode) {
        if (intent.resolveActivity(MstrApplication.getInstance().getPackageManager()) != null) {
            fragment.startActivityForResult(intent, requestCode);
        }
    }

}
