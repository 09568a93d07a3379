/*
 * Holds the tag string that InputControlBase sets when it is constructed with a delegate.
 */
package com.ralrerix.android.ui.view.transaction;

public final class InputControlConstants {
    public static final String DIC_TAG_BASE = "88000";
}
