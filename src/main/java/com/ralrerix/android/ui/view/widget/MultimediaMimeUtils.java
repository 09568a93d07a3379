package com.ralrerix.android.ui.view.widget;

import android.webkit.MimeTypeMap;

/**
 * MIME types for the files a multimedia widget hands to other apps.
 */
public class MultimediaMimeUtils {

    /**
     * Returns the MIME type registered for the extension (given without its dot), or null when none is.
     */
    public static String guessMimeTypeFromExtension(String extension) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
