/*
 * A setting row whose control is a CheckBox built in getChild, with the checked state and change
 * listener forwarded to that box.
 */
package com.ralrerix.android.ui.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class SettingCheckBox extends SettingItemWithText {

	/**
	 * Assigned in getChild during the superclass constructor, so it has no initializer.
	 */
	private CheckBox checkBox;

	public SettingCheckBox(Context context) {
		// Passes null attributes so creation from code goes through the same constructor as
		// inflation.
		this(context, null);
	}

	public SettingCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Valid only once construction has finished, since checkBox is unset before getChild runs.
	 */
	public void setChecked(boolean checked) {
		checkBox.setChecked(checked);
	}

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		checkBox.setOnCheckedChangeListener(listener);
	}

	@Override
	protected View getChild(Context context) {
		checkBox = new CheckBox(context);
		return checkBox;
	}
}
