/*
 * An authentication picker for a server connection, offering anonymous, basic and windows modes.
 * Only anonymous disables the user name and password fields.
 */
package com.ralrerix.android.ui.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import com.ralrerix.android.model.setting.SettingSpinnerItem;
import com.ralrerix.android.ui.adapter.SettingSpinnerAdapter;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.List;

public class ServerAuthentication extends SettingAuthentication {
	
	/**
	 * These mode numbers are what the base class compares against the stored "am" setting and
	 * writes back on save.
	 */
	private static final int ANONYMOUS_MODE = 1;
	private static final int BASIC_MODE = 2;
	private static final int WINDOWS_MODE = 3;

	public ServerAuthentication(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ServerAuthentication(Context context) {
		super(context);
	}

	@Override
	protected boolean shouldEnableUserNameAndPassword(int index){
		int authenticationMode = adapter.getItem(index).intValue();
		// Basic and windows both return true, so the credential fields stay usable in either mode.
		return !(authenticationMode == ANONYMOUS_MODE);
	}

	@Override
	protected ArrayAdapter<SettingSpinnerItem> createAdapter(Context context) {
		List<SettingSpinnerItem> items = new ArrayList<SettingSpinnerItem>();
		
		items.add(new SettingSpinnerItem(ANONYMOUS_MODE, context.getString(R.string.ANONYMOUS)));
		items.add(new SettingSpinnerItem(BASIC_MODE, context.getString(R.string.BASIC)));
		items.add(new SettingSpinnerItem(WINDOWS_MODE, context.getString(R.string.WINDOWS)));
		
		return new SettingSpinnerAdapter<SettingSpinnerItem>(context, items);
	}	
}
