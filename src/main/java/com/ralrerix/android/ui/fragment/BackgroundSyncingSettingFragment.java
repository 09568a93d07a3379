/*
 * Edits the background sync settings: a master switch in the action bar, an update-interval
 * spinner and two check boxes, each bound to a Setting from the config's BackgroundSyncSettings.
 * The switch writes its setting and then enables or disables the other three controls through
 * setEnabled. Choosing the daily interval opens a radial time picker, which stores the time as
 * minutes since midnight and shows it in the spinner's collapsed label. CustomSpinner re-fires the
 * selection listener when the current item is picked again, so the daily choice can reopen the
 * picker. setupActionBar installs the switch as the action bar's custom view, and onDestroy
 * restores the activity's own view.
 */
package com.ralrerix.android.ui.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrerix.android.model.config.BackgroundSyncSettings;
import com.ralrerix.android.model.config.Setting;
import com.ralrerix.android.model.setting.SettingSpinnerItem;
import com.ralrerix.android.ui.activity.SettingActivity;
import com.ralrerix.android.ui.adapter.SettingSpinnerAdapter;
import com.ralrerix.android.ui.view.setting.SettingCheckBox;
import com.ralrerix.android.ui.view.setting.SettingSpinner;
import com.ralrerix.android.ui.view.setting.SettingSwitch;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.List;

import mirko.android.datetimepicker.time.RadialPickerLayout;
import mirko.android.datetimepicker.time.TimePickerDialog;

public class BackgroundSyncingSettingFragment extends BaseSettingFragment implements TimePickerDialog.OnTimeSetListener {
	private UpdateIntervalSettingSpinnerAdapter adapter;
	/**
	 * Interval values in hours. ONE_DAY also marks the item whose time the user picks.
	 */
	private static final int ONE_HOUR = 1;
	private static final int TWO_HOURS = 2;
	private static final int FOUR_HOURS = 4;
	private static final int TEN_HOURS = 10;
	private static final int ONE_DAY = 24;
	
	private Setting<Boolean> backgroundSyncEnabledSetting;
	private Setting<Integer> updateIntervalSetting;
	/**
	 * Stored as minutes since midnight. It is read by showTimePickerDialog and getDisplayTime and
	 * written by onTimeSet.
	 */
	private Setting<Integer> timeOfDaySetting;
	private SettingSpinner updateInterval;
	private SettingCheckBox wifiOnly;
	private SettingCheckBox chargeOnly;
	private TimePickerDialog dialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;
		// In an abnormal state there is no view, and every setting and control field stays null.
		if(isAppInAbnormalState()){
			view = null;
		} else {
			view = inflater.inflate(R.layout.background_syncing_setting, container, false);
	        BackgroundSyncSettings settings = mobileConfig.getGeneralSettingsObj().getBackgroundSyncSettings();
	        backgroundSyncEnabledSetting = settings.getBooleanSetting("ebs");
	        updateIntervalSetting = settings.getIntegerSetting("ui");
	        timeOfDaySetting = settings.getIntegerSetting("tod");
	        // The spinner must be looked up before initUpdateIntervalSpinnerSetting, which
	        // configures it and attaches its listener.
	        updateInterval = (SettingSpinner) view.findViewById(R.id.update_interval);
	        initUpdateIntervalSpinnerSetting();
	        wifiOnly = (SettingCheckBox)view.findViewById(R.id.over_wifi);
	        initCheckBoxSetting(wifiOnly, settings.getBooleanSetting("wo"));
	        chargeOnly  = (SettingCheckBox)view.findViewById(R.id.charging);
	        initCheckBoxSetting(chargeOnly, settings.getBooleanSetting("co"));
		}
        return view;
	}
	
	private void initUpdateIntervalSpinnerSetting() {
	    adapter = createUpdateIntervalAdapter();
        initSpinnerSetting(updateInterval, adapter, updateIntervalSetting, R.string.UPDATE_INTERVAL);
        updateInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // Each selection writes the item's hour count. The daily item also opens the
                // picker, and through CustomSpinner it does so even when it was already selected.
                SettingSpinnerItem value = adapter.getItem(position);
                updateIntervalSetting.setValue(value.intValue());
                if(value.intValue() == ONE_DAY){
                    showTimePickerDialog();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                
            }
        });
    }
	
	@Override
	protected void setupActionBar(ActionBar actionBar) {
		actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.BACKGROUND_SYNCING);
        SettingSwitch settingSwitch = new SettingSwitch(getActivity());
        // Relies on onCreateView having filled the setting and control fields. setEnabled applies
        // the stored flag to the controls before any toggle happens.
        settingSwitch.setChecked(backgroundSyncEnabledSetting.getValue());
        setEnabled();
        settingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                backgroundSyncEnabledSetting.setValue(isChecked);
                setEnabled();
            }
        });
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT);
        // Places the switch at the right edge, vertically centered, with the setting margin.
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.setting_margin);
        actionBar.setCustomView(settingSwitch, layoutParams);
	}
	
	
	private UpdateIntervalSettingSpinnerAdapter createUpdateIntervalAdapter() {
	    List<SettingSpinnerItem> items = new ArrayList<SettingSpinnerItem>();
        String text = getString(R.string.UPDATE_INTERVAL_IN_HOURS);
        // Each item pairs an hour count with a label built from the UPDATE_INTERVAL_IN_HOURS
        // format. The first item fills the placeholder with an empty string, the others with the
        // number. The daily item uses its own label, which getView replaces with the chosen time.
        items.add(new SettingSpinnerItem(ONE_HOUR, String.format(text,  "")));
        items.add(new SettingSpinnerItem(TWO_HOURS, String.format(text,  "2")));
        items.add(new SettingSpinnerItem(FOUR_HOURS, String.format(text,  "4")));
        items.add(new SettingSpinnerItem(TEN_HOURS, String.format(text,  "10")));
        items.add(new SettingSpinnerItem(ONE_DAY, getString(R.string.PICK_YOUR_OWN)));
        
        return new UpdateIntervalSettingSpinnerAdapter(getActivity(), items);
    }

	 @Override
     public void onDestroy() {
         super.onDestroy();
         // Undoes setupActionBar by putting back the activity's own custom view and hiding the
         // title again. The cast requires the host to be a SettingActivity.
         restoreActionBarCustomView();
     }
     
     private void restoreActionBarCustomView() {
         SettingActivity settingActivity = (SettingActivity) getActivity();
         settingActivity.getActionBar().setCustomView(settingActivity.getActionBarCustomView());
         settingActivity.getActionBar().setDisplayShowTitleEnabled(false);
     }
	
	 private void setEnabled(){
	     // A single flag drives all three controls.
	     boolean isEnabled = backgroundSyncEnabledSetting.getValue();
	     updateInterval.setEnabled(isEnabled);
	     wifiOnly.setEnabled(isEnabled);
	     chargeOnly.setEnabled(isEnabled);
	 }
	 
	 private void showTimePickerDialog(){
	     int timeOfDayValue = timeOfDaySetting.getValue();
	     // Splits minutes into hours and the remainder. For example, 570 gives hour 9 and min 30.
	     int hour = timeOfDayValue / 60;
         int min  = timeOfDayValue - hour * 60;
         // The dialog is kept in a field so that onConfigurationChanged can dismiss it.
         dialog = TimePickerDialog.newInstance(this, hour, min, false);
         dialog.show(getActivity().getFragmentManager(), null);
	 }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        // For example, 14:05 is stored as 845. notifyDataSetChanged makes the collapsed label
        // redraw with the new time.
        int timeOfDayValue = hourOfDay * 60 + minute;
        timeOfDaySetting.setValue(timeOfDayValue);
        adapter.notifyDataSetChanged();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Dismiss the time picker dialog if it is currently shown.
        if(dialog != null && dialog.isAdded()){
            dialog.dismiss();
        }
    }
    
    private String getDisplayTime(){
        int timeOfDayValue = timeOfDaySetting.getValue();
        int hour = timeOfDayValue / 60;
        int min  = timeOfDayValue - hour * 60;
        // Zero-pads both parts and always adds "00" seconds. For example, 570 becomes "09:30:00"
        // and 845 becomes "14:05:00".
        String hour_of_day = hour < 10 ? "0" + hour : hour + "";
        String minute = min < 10 ? "0" + min : min + "";
        String second = "00";
        String separator = ":";
        return hour_of_day + separator + minute + separator + second;
    }
	
	private static class CustomSpinner extends Spinner {
		public CustomSpinner(Context context) {
			super(context);
		}

		@Override
		public void setSelection(int position, boolean animate) {
			// The position is compared before the super call, because super changes the selection.
			// A plain Spinner does not notify its listener when the position is unchanged, so this
			// call does it by hand.
			boolean sameSelected = position == getSelectedItemPosition();
			super.setSelection(position, animate);
			if (sameSelected) {
				OnItemSelectedListener listener = getOnItemSelectedListener();
				if (listener != null) {
					listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
				}
			}
		}

		@Override
		public void setSelection(int position) {
			// Does the same for the single-argument overload, so a re-selection notifies the
			// listener whichever overload is used.
			boolean sameSelected = position == getSelectedItemPosition();
			super.setSelection(position);
			if (sameSelected) {
				OnItemSelectedListener listener = getOnItemSelectedListener();
				if (listener != null) {
					listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
				}
			}
		}
	}
	
	/**
	 * The constructor takes an AttributeSet, so the class can be inflated from XML. Its
	 * createSpinner supplies a CustomSpinner.
	 */
	public static class UpdateIntervalSettingSpinner extends SettingSpinner {
		public UpdateIntervalSettingSpinner(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected Spinner createSpinner(Context context) {
			return new CustomSpinner(context);
		}
	}

	/**
	 * Declared as an inner, non-static class so getView can call the fragment's getDisplayTime.
	 */
	private class UpdateIntervalSettingSpinnerAdapter extends SettingSpinnerAdapter<SettingSpinnerItem> {
		public UpdateIntervalSettingSpinnerAdapter(Context context, List<SettingSpinnerItem> objects) {
			super(context, objects);
		}

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            SettingSpinnerItem value = getItem(position);
            // Only the collapsed view gets the time label. Items in the open list keep their own
            // text.
            if(value.intValue() == ONE_DAY){

                String label = "Every day at " + getDisplayTime();

                ((TextView) view).setText(label);
            }
            return view;
        }
	}

}
