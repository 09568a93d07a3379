package com.ralrerix.android.ui;

/**
 * Public intent actions of the app.
 */
public class MSTRActions {
    /**
     * Launches the app's main screen.
     */
    public static final String LAUCH_MAIN = "com.ralrerix.android.ui.MSTRActions.LAUCH_MAIN";

    /**
     * View a document.
     */
    public static final String VIEW_DOCUMENT = "com.ralrerix.android.ui.MSTRActions.VIEW_DOCUMENT";

}
