/*
 * A titled dropdown: a text label with a Spinner placed below it in a relative layout. It passes
 * adapter, selection and listener calls straight to the inner Spinner. Subclasses can supply their
 * own Spinner through createSpinner, which the constructor calls.
 */
package com.ralrerix.android.ui.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrerix.android.websdk.R;

public class SettingSpinner extends RelativeLayout {

	private TextView text;
	
	protected Spinner spinner;
	
	@SuppressWarnings("deprecation")
	public SettingSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		text = new TextView(context);
		text.setGravity(Gravity.LEFT);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		// id used to place the spinner below the title
		text.setId(1);
		
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		
		addView(text, params);

		// createSpinner is called here, during construction, so an override runs before the
		// subclass constructor body.
		spinner = createSpinner(context);
		spinner.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.mstr_setting_spinner_holo_light));
		
		params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		spinner.setPadding(0, 0, 0, 0);
		params.addRule(RelativeLayout.BELOW, 1);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		addView(spinner, params);	
	
		int padding = (int) context.getResources().getDimension(R.dimen.setting_item_padding);
		setPadding(padding, padding, padding, padding);
	}
	
	public void setAdapter(ArrayAdapter<?> adapter) {
		spinner.setAdapter(adapter);
	}
	
	public void setTitle(String title) {
		text.setText(title);
	}
	
	public void setTitle(int resid) {
		text.setText(resid);
	}
	
	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		spinner.setOnItemSelectedListener(listener);
	}

	public void setSelection(int position) {
		// Passing false selects without animation.
		spinner.setSelection(position, false);
	}
	
	public int getSelectedItemPosition() {
		return spinner.getSelectedItemPosition();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		spinner.setEnabled(enabled);
		text.setEnabled(enabled);
	}
	
	/**
	 * Unlike setEnabled, this leaves the title's enabled state unchanged.
	 */
	public void setSpinnerEnabled(boolean enabled) {
		spinner.setEnabled(enabled);
	}
	
	protected Spinner createSpinner(Context context) {
		return new Spinner(context);
	}
}
