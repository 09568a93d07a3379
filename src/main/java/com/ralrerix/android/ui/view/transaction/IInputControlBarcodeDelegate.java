/*
 * Adds font size, match key settings and per-format datasets to the base delegate.
 */
package com.ralrerix.android.ui.view.transaction;

import org.json.JSONArray;

public interface IInputControlBarcodeDelegate extends IInputControlBaseDelegate {
	float getFontSize();
	String getMatchKey();
	boolean isMatchValueEnabled();
	JSONArray getDataset(String formatType);
}
