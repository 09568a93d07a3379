/*
 * A settings row whose right-hand control is a Switch. Tapping the row toggles it, and callers set
 * its state and listen for changes through this class.
 */
package com.ralrerix.android.ui.view.setting;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

public class SettingSwitch extends SettingItemWithText {
	
	/**
	 * Declared without an initializer because getChild assigns it during the superclass
	 * constructor; an initializer would run afterwards and reset it to null.
	 */
	private Switch switchView;
	
	public SettingSwitch(Context context) {
		this(context, null);
	}
	
	public SettingSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setChecked(boolean checked) {
		switchView.setChecked(checked);
	}
	
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		switchView.setOnCheckedChangeListener(listener);		
	}
	
	/**
	 * Marked for API level 14, because the Switch widget is created here.
	 */
	@TargetApi(14)
	@Override
	protected View getChild(Context context) {	
		switchView = new Switch(context);
		return switchView;
	}
}
