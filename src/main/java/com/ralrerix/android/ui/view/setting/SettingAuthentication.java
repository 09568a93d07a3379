/*
 * A vertical settings group: a mode spinner above a user-name row and a password row, bound to one
 * MobileCredentials object. setCredentials must be called before save or any selection change,
 * because both read the stored "am", "lo" and "ps" settings. Choosing a mode reloads or clears the
 * fields and enables them only when the subclass says that mode uses them. save writes the chosen
 * mode back, plus the field values when they are both persisted and used, and reports whether
 * anything changed.
 */
package com.ralrerix.android.ui.view.setting;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.model.config.MobileCredentials;
import com.ralrerix.android.model.config.Setting;
import com.ralrerix.android.model.setting.SettingSpinnerItem;
import com.ralrerix.android.websdk.R;

public abstract class SettingAuthentication extends LinearLayout implements AdapterView.OnItemSelectedListener {

	private TextView passwordTextView;
	private TextView userNameTextView;

	protected EditText passwordEditText;
	protected EditText userNameEditText;

	protected ArrayAdapter<SettingSpinnerItem> adapter;
	/**
	 * Tracks the fields' current enabled state so that repeated calls do nothing. It starts true
	 * because newly built views are enabled.
	 */
	private boolean isUserNameAndPasswordEnabled = true;
	protected SettingSpinner spinner;
	/**
	 * When false, the credential fields are hidden and neither loaded nor saved.
	 */
	private boolean shouldPersist = true;

	protected MobileCredentials credentials;

	public SettingAuthentication(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(LinearLayout.VERTICAL);

		spinner = new SettingSpinner(context, attrs);
		spinner.setPadding(0, 0, 0, 0);

		addView(spinner, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Building each row also assigns the label and edit fields, so these calls must come
		// before passwordEditText is used below.
		addView(createPasswordOrUsername(context, false), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(createPasswordOrUsername(context, true), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		spinner.setOnItemSelectedListener(this);

		passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

		// createAdapter is a subclass hook that runs here, inside the base constructor, before any
		// subclass constructor body.
		adapter = createAdapter(context);
		spinner.setAdapter(adapter);

		int padding = (int) context.getResources().getDimension(R.dimen.setting_item_padding);
		setPadding(padding, padding, padding, padding);
	}

	public SettingAuthentication(Context context) {
		this(context, null);
	}

	private void setUserNameAndPasswordEnabled(boolean enabled) {
		if(isUserNameAndPasswordEnabled != enabled) {
			userNameEditText.setEnabled(enabled);
			passwordEditText.setEnabled(enabled);
			userNameTextView.setEnabled(enabled);
			passwordTextView.setEnabled(enabled);

			isUserNameAndPasswordEnabled = enabled;
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		spinner.setEnabled(enabled);

		// The fields are enabled only when the whole view is enabled and the selected mode uses
		// credentials.
		if(shouldEnableUserNameAndPassword(spinner.getSelectedItemPosition()) && enabled) {
			setUserNameAndPasswordEnabled(true);
		} else {
			setUserNameAndPasswordEnabled(false);
		}
	}

	private LinearLayout createPasswordOrUsername(Context context, boolean isPassword) {
		TextView text = new TextView(context);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		text.setText(isPassword ? R.string.PASSWORD : R.string.USER_NAME);
		text.setGravity(Gravity.RIGHT);
		text.setSingleLine();
		text.setEllipsize(TextUtils.TruncateAt.END);

		EditText edit = new EditText(context);
		edit.setSingleLine();

		if(isPassword) {
			passwordTextView = text;
			passwordEditText = edit;
		} else {
			userNameEditText = edit;
			userNameTextView = text;
		}

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		// Each row gives its label one third of the width and its edit field two thirds.
		layout.addView(text, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		layout.addView(edit, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));

		return layout;
	}

	private void showUserNameAndPassword() {
		userNameEditText.setText(credentials.getStringSetting("lo").getValue());
		passwordEditText.setText(credentials.getStringSetting("ps").getValue());
	}

	private void clearUserNameAndPassword() {
		userNameEditText.setText("");
		passwordEditText.setText("");
	}

	public void setCredentials(MobileCredentials credentials, boolean enabled) {
		this.credentials = credentials;

		// Reads the stored mode, then selects the spinner item whose mode number matches it.
		Setting<Integer> mode = credentials.getIntegerSetting("am");

		for(int i = 0; i < adapter.getCount(); i++) {
			if(adapter.getItem(i).intValue() == mode.getValue().intValue()) {
				// The listener is removed so that this programmatic selection does not trigger
				// onItemSelected.
				spinner.setOnItemSelectedListener(null);
				spinner.setSelection(i);
				updateText(i);
				setEnabled(enabled);
				// The listener is reattached in a posted task, so it is back only after this
				// selection has been handled.
				spinner.post(new Runnable() {
					@Override
					public void run() {
						spinner.setOnItemSelectedListener(SettingAuthentication.this);
					}
				});
				// If no item matches the stored mode, the spinner and the fields are left
				// unchanged, but the credentials are still kept.
				break;
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
		// Switching modes reloads the stored values, so unsaved typing in the fields is lost.
		updateText(index);

		setUserNameAndPasswordEnabled(shouldEnableUserNameAndPassword(index));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) { }

	public boolean save() {
		boolean changed = false;

		int index = spinner.getSelectedItemPosition();
		int mode = adapter.getItem(index).intValue();

		Setting<Integer> settingMode = credentials.getIntegerSetting("am");

		// Unboxes the stored Integer and compares it by value with the selected mode.
		if(settingMode.getValue() != mode) {
			settingMode.setValue(mode);
			changed = true;
		}

		// For a mode without credentials, or when not persisting, the stored user name and
		// password are left untouched.
		if(shouldPersist && shouldEnableUserNameAndPassword(index)) {
			Setting<String> settingPassword = credentials.getStringSetting("ps");
			String password = passwordEditText.getText().toString();

			if(!settingPassword.getValue().equals(password)) {
				settingPassword.setValue(password);
				changed = true;
			}

			Setting<String> settingUserName = credentials.getStringSetting("lo");
			String userName = userNameEditText.getText().toString();

			if(!settingUserName.getValue().equals(userName)) {
				settingUserName.setValue(userName);
				changed = true;
			}
		}

		return changed;
	}

	protected abstract ArrayAdapter<SettingSpinnerItem> createAdapter(Context context);

	protected abstract boolean shouldEnableUserNameAndPassword(int index);

	/**
	 * When not persisting, the fields keep whatever they hold.
	 */
	protected void updateText(int index) {
		if(shouldPersist) {
			if(shouldEnableUserNameAndPassword(index)) {
				showUserNameAndPassword();
			} else {
				clearUserNameAndPassword();
			}
		}
	}

	public boolean shouldPersist() {
		return shouldPersist;
	}

	public void setShouldPersist(boolean shouldPersist) {
		if(this.shouldPersist != shouldPersist) {
			this.shouldPersist = shouldPersist;

			// GONE hides the labels and edit fields without reserving their space; the row layouts
			// that hold them stay attached.
			int visibility = shouldPersist ? VISIBLE : GONE;

			userNameEditText.setVisibility(visibility);
			passwordEditText.setVisibility(visibility);
			userNameTextView.setVisibility(visibility);
			passwordTextView.setVisibility(visibility);
		}
	}

	public void setTitle(int resid) {
		spinner.setTitle(resid);
	}
}
