/*
 * An authentication picker for a project connection. It offers six modes in a fixed order, and the
 * spinner position indexes that list. Windows, trusted and Usher disable the user name and
 * password fields, and the remaining three modes keep them enabled.
 */
package com.ralrerix.android.ui.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.setting.SettingSpinnerItem;
import com.ralrerix.android.ui.adapter.SettingSpinnerAdapter;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.List;

public class ProjectAuthentication extends SettingAuthentication {

	public ProjectAuthentication(Context context, AttributeSet attrs) {
		super(context, attrs);	
	}

	public ProjectAuthentication(Context context) {
		super(context);
	}

	@Override
	protected ArrayAdapter<SettingSpinnerItem> createAdapter(Context context) {
		// List order sets spinner positions: standard is 0 and Usher is 5. The base class finds a
		// stored mode by scanning these items.
		List<SettingSpinnerItem> items = new ArrayList<SettingSpinnerItem>();
		
		items.add(new SettingSpinnerItem(MobileProjectSettings.STANDARD_MODE, context.getString(R.string.STANDARD)));
		items.add(new SettingSpinnerItem(MobileProjectSettings.WINDOWS_MODE, context.getString(R.string.WINDOWS)));
		items.add(new SettingSpinnerItem(MobileProjectSettings.LDAP_MODE, context.getString(R.string.LDAP)));
		items.add(new SettingSpinnerItem(MobileProjectSettings.DATABASE_MODE, context.getString(R.string.DATABASE)));
		items.add(new SettingSpinnerItem(MobileProjectSettings.TRUSTED_MODE, context.getString(R.string.TRUSTED)));
		// Unlike the other labels, this one is a literal string rather than a string resource.
		items.add(new SettingSpinnerItem(MobileProjectSettings.USHER_MODE, "Usher"));
		
		return new SettingSpinnerAdapter<SettingSpinnerItem>(context, items);			
	}

	@Override
	protected boolean shouldEnableUserNameAndPassword(int index){
		// windows, trusted and usher modes take no user name and password
		int mode = adapter.getItem(index).intValue();
		return mode != MobileProjectSettings.WINDOWS_MODE && mode != MobileProjectSettings.TRUSTED_MODE && mode != MobileProjectSettings.USHER_MODE;
	}
}
