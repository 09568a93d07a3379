/*
 * Supplies a star style and value pairs, without extending the base delegate.
 */
package com.ralrerix.android.ui.view.transaction;

import android.util.Pair;

import java.util.ArrayList;

public interface IInputControlStarDelegate {
	StarView.StarStyle getStarStyle();
	ArrayList<Pair<String, String>> getStarValueList();
}
