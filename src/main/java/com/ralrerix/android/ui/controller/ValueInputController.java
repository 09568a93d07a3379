/*
 * Holds at most one string as a single-item data source for a dynamic list, and calls an optional
 * delegate each time setValue replaces it. size is 1 while a value is set and 0 while it is null,
 * and get returns that value for any location.
 */
package com.ralrerix.android.ui.controller;

import android.content.Context;

import java.util.Collection;
import java.util.List;

public class ValueInputController extends DynamicListChildDataController<String>
{
	public interface OnValueInputChangedListener <T>
	{
		public void onValueChanged (T newValue);
	}

	public interface ValueInputDelegate
	{
		void onValueChanged();
	}

	private String mValueInput = null;
	private ValueInputDelegate mDelegate = null;

	public ValueInputDelegate getDelegate()
	{
		return mDelegate;
	}

	public void setDelegate(ValueInputDelegate iDelegate)
	{
		this.mDelegate = iDelegate;
	}

	public String getValue()
	{
		return mValueInput;
	}

	public int size()
	{
		return mValueInput == null ? 0 : 1;
	}

	public void setValue(String iInputValue)
	{
		this.mValueInput = iInputValue;
		if (mDelegate != null)
		{
			mDelegate.onValueChanged();
		}
	}

	@Override
	public String get(int location)
	{
		return mValueInput;
	}

	@Override
	public boolean isSelected(String data)
	{
		// Any non-null string counts as selected, even one that differs from the held value.
		return data != null;
	}

	@Override
	public int getTotalSize()
	{
		// Returns 0 whatever value is held, unlike size.
		return 0;
	}

	@Override
	public List<String> getCurrentSelections()
	{
		return null;
	}

	@Override
	public void updateCurrentSelections(Collection<? extends String> selections)
	{

	}

	@Override
	public String getDisplayText(String data, Context context)
	{
		return null;
	}
}
