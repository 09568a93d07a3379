/*
 * Binds a list of string pairs to rows by passing the data, layout id and ViewBinder straight to
 * BaseListAdapter.
 */
package com.ralrerix.android.ui.adapter;

import android.content.Context;
import android.util.Pair;

import java.util.List;

public class ListInputControlAdapter extends BaseListAdapter<Pair<String, String>> {
	public ListInputControlAdapter(Context context, List<Pair<String, String>> data, int id, ViewBinder<Pair<String, String>> viewBinder) {
		super(context, data, id, viewBinder);
	}
}
