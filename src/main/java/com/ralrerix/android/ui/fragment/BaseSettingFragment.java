package com.ralrerix.android.ui.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrerix.android.model.config.MobileCredentials;
import com.ralrerix.android.model.config.Setting;
import com.ralrerix.android.model.setting.SettingSpinnerItem;
import com.ralrerix.android.ui.activity.SettingActivity;
import com.ralrerix.android.ui.view.setting.IntegerSettingEditText;
import com.ralrerix.android.ui.view.setting.SettingAuthentication;
import com.ralrerix.android.ui.view.setting.SettingCheckBox;
import com.ralrerix.android.ui.view.setting.SettingEditText;
import com.ralrerix.android.ui.view.setting.SettingSpinner;
import com.ralrerix.android.ui.view.setting.SettingSwitch;

/**
 * Base for settings screens. It binds Setting objects to setting widgets so that edits write back
 * to the setting, and it shows validation errors in errorMessageView. Subclasses must supply
 * setupActionBar.
 */
public abstract class BaseSettingFragment extends MSTRBaseFragment {
    /* ************************************************************************
     * Constants
     * ************************************************************************
     */
    protected final static int DEFAULT_MIN_INTEGER_SETTING = 1;
    /**
     * Bounds used by the three-argument initIntegerSetting and passed to setRange as 1 and 9999.
     */
    protected final static int DEFAULT_MAX_INTEGER_SETTING = 9999;

    /* ************************************************************************
     * UI views
     * ************************************************************************
     */
    protected TextView errorMessageView;

    /* ************************************************************************
     * Lifecycle
     * ************************************************************************
     */

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The action bar is configured only when isAppInAbnormalState() is false.
        if (!isAppInAbnormalState()) {
            setupActionBar(getActivity().getActionBar());
        }
    }

    /* ************************************************************************
     * Methods
     * ************************************************************************
     */

    //init switch setting view
    protected void initSwitchSetting(SettingSwitch view, final Setting<Boolean> setting) {
        // The view shows the current value first, and the listener is attached afterwards, so this
        // initial setChecked does not write back. Every later toggle writes to the setting at
        // once, with no separate save step.
        view.setChecked(setting.getValue());
        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setting.setValue(isChecked);
            }
        });
    }

    //init spinner setting view
    protected void initSpinnerSetting(SettingSpinner settingSpinner, final ArrayAdapter<SettingSpinnerItem> adapter, final Setting<Integer> setting, int resid) {
        // The first adapter item whose intValue equals the setting value wins. If none matches,
        // null is passed to getPosition below.
        SettingSpinnerItem selectedItem = null;
        // iterating through array adapter
        for (int i = 0; i < adapter.getCount(); i++) {
            // if the value of the adapter value is equal with the setting value, then we found our selected item
            if (adapter.getItem(i).intValue() == setting.getValue().intValue()) {
                selectedItem = adapter.getItem(i);
                break;
            }
        }

        // initialize setting spinner
        settingSpinner.setTitle(getResources().getString(resid));
        // set array adapter to the spinner
        settingSpinner.setAdapter(adapter);
        // set the selected item to the spinner and with the adapter item position variable
        settingSpinner.setSelection(adapter.getPosition(selectedItem));
        // set listener for selecting an item in the spinner
        settingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // initialize selected item
                SettingSpinnerItem selectedItem = adapter.getItem(position);
                // set the new value to the setting
                setting.setValue(selectedItem.intValue());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    // init setting switch setting based on integer setting
    protected void initSwitchFromIntegerSetting(SettingSwitch view, final Setting<Integer> setting, final int trueValue) {
        // An integer setting shown as on/off is checked only when its value equals trueValue.
        // Unchecking always writes 0, so with trueValue 2, a stored 3 shows as off, checking
        // writes 2 and unchecking writes 0.
        view.setChecked(setting.getValue() == trueValue);
        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setting.setValue(isChecked ? trueValue : 0);
            }
        });
    }

    //init setting check box
    protected void initCheckBoxSetting(SettingCheckBox view, final Setting<Boolean> setting) {
        view.setChecked(setting.getValue());
        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setting.setValue(isChecked);
            }
        });
    }

    //init the authentication view
    protected void initCredentials(SettingAuthentication view, MobileCredentials credentials, boolean isPromptVisable, int titleResid) {
        view.setCredentials(credentials, isPromptVisable);
        view.setTitle(titleResid);
        // Credentials are persisted only while the general "npc" setting is false.
        view.setShouldPersist(!mobileConfig.getGeneralSettingsObj().getBooleanSetting("npc").getValue());
    }

    //init the integer input view
    protected void initIntegerSetting(final IntegerSettingEditText view, final Setting<Integer> setting, int minVal, int maxVal, int resid) {
        view.setTitle(getResources().getString(resid));
        view.setText(String.valueOf(setting.getValue()));
        view.setRange(minVal, maxVal);
    }

    //init the integer input view with default min and max value
    protected void initIntegerSetting(final IntegerSettingEditText view, final Setting<Integer> setting, int resid) {
        // Same as the five-argument form, with the range 1 to 9999.
        initIntegerSetting(view, setting, DEFAULT_MIN_INTEGER_SETTING, DEFAULT_MAX_INTEGER_SETTING, resid);
    }

    //save the input to the setting
    //return the error message if validate() return string
    protected String saveIntegerSetting(IntegerSettingEditText view, Setting<Integer> setting) {
        // validate() returns null on success, otherwise a message that gets the title prefixed,
        // e.g. "Timeout" + " " + "is too large". Integer.valueOf throws on text that is not a
        // decimal int, so the setting is written only after validation passes.
        String s = view.validate();
        if (s != null) {
            return view.getTitle() + " " + s;
        } else {
            setting.setValue(Integer.valueOf(view.getText()));
            return null;
        }
    }

    //save the input to the setting
    //return the error message if validate() return string
    protected String saveStringSetting(SettingEditText view, Setting<String> setting) {
        // The setting is left unchanged when validation fails, and the prefixed message is
        // returned instead.
        String s = view.validate();
        if (s != null) {
            return view.getTitle() + " " + s;
        } else {
            setting.setValue(view.getText());
            return null;
        }
    }

    //init the string input view
    protected void initStringSetting(SettingEditText view, final Setting<String> setting, int resid) {
        view.setTitle(getResources().getString(resid));
        view.setText(setting.getValue());
    }

    protected abstract void setupActionBar(ActionBar actionBar);

    //return true if validate passed, otherwise return false
    //return true by default
    public boolean validateOnBackPressed() {
        // By default back navigation is always allowed. Subclasses override this to block it when
        // input is invalid.
        return true;
    }

    protected void displayErrorMessage(String errmsg) {
        // This is a no-op when there is no message, no error view, or the fragment's view is gone.
        if (errmsg == null || errorMessageView == null || getView() == null) {
            return;
        }

        errorMessageView.setText(errmsg);
        errorMessageView.setVisibility(View.VISIBLE);

        //create an animation for the view
        TranslateAnimation slideInAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
        slideInAnim.setDuration(400);
        errorMessageView.startAnimation(slideInAnim);

        //make the view slide out after a while
        errorMessageView.postDelayed(new Runnable() {
            public void run() {
                TranslateAnimation slideOutAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
                slideOutAnim.setDuration(400);
                errorMessageView.startAnimation(slideOutAnim);
                errorMessageView.setVisibility(View.GONE);
            }
        }, 3000);
    }

    //Sets up the view. When a blank area is touched, the keyboard will be closed.
    protected void setupUI(View view) {
        // only when the view is not a SettingEditText
        if (view instanceof SettingEditText) {
        } else {
            // if the view is not an EditText, make sure tapping outside the EditText on screen will hide the keyboard
            if ((!(view instanceof EditText))) {
                // SettingEditText subtrees are skipped entirely, with no listener and no
                // recursion. Other non-EditText views get a touch listener that closes the
                // keyboard.
                view.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // This is null when nothing has focus, in which case there is no keyboard
                        // to hide.
                        View view = getActivity().getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        // Returning false leaves the touch unconsumed, so the view still handles
                        // it normally.
                        return false;
                    }
                });
            }
            // if the view is a viewgroup, setup the UI components recursively
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View innerView = ((ViewGroup) view).getChildAt(i);
                    setupUI(innerView);
                }
            }
        }
    }

    // set the title for this setting view
    protected void setActionBarTitle(String title) {
        ((SettingActivity) getActivity()).setActionBarTitle(title);
    }

}
