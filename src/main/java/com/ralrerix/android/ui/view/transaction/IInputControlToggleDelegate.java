/*
 * Adds an unset label and a list of value pairs to the base delegate.
 */
package com.ralrerix.android.ui.view.transaction;

import android.util.Pair;

import java.util.ArrayList;

public interface IInputControlToggleDelegate extends IInputControlBaseDelegate {
	String getUnsetLabel();
	ArrayList<Pair<String, String>> getToggleValueList();
}
