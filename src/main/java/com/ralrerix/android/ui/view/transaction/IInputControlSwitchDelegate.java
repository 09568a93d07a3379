/*
 * Adds a checkbox flag and a value list to the base delegate.
 */
package com.ralrerix.android.ui.view.transaction;

import java.util.ArrayList;

public interface IInputControlSwitchDelegate extends IInputControlBaseDelegate {
	boolean isCheckBox();
	ArrayList<String> getValueList();
}
