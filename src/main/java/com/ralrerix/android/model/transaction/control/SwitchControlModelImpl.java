/*
 * Switch control model that returns the checkbox flag and the value list of the wrapped
 * ControlPropertySwitch.
 */
package com.ralrerix.android.model.transaction.control;

import java.util.ArrayList;

public class SwitchControlModelImpl extends ControlModelImpl implements ISwitchControlModel{

	public SwitchControlModelImpl(ControlProperty property) {
		super(property);
	}

	@Override
	public boolean isCheckBox() {
		return ((ControlPropertySwitch)getProperty()).isCheckBox();
	}

	@Override
	public ArrayList<String> getValueList() {
		return ((ControlPropertySwitch)getProperty()).getValueList();
	}
	
}
