/*
 * Settings screen for logging, with a level spinner, a maximum log size field and a row that opens
 * the log. Whether the user may edit these comes from the boolean general setting "usl", read once
 * in onCreate. When it is false, the spinner and size field are hidden, nothing is saved, and the
 * stored "mls" value is used when viewing the log. A level change takes effect at once through
 * MLog.setLevel, while both settings are written back only in onPause. The host activity must
 * implement onViewLogSelectedListener, which onAttach enforces.
 */
package com.ralrerix.android.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.ralrerix.android.model.config.Setting;
import com.ralrerix.android.ui.adapter.SettingSpinnerAdapter;
import com.ralrerix.android.ui.view.setting.IntegerSettingEditText;
import com.ralrerix.android.ui.view.setting.SettingSpinner;
import com.ralrerix.android.ui.view.setting.SettingText;
import com.ralrerix.android.utils.logging.DBLogLevel;
import com.ralrerix.android.utils.logging.MLog;
import com.ralrerix.android.websdk.R;

import java.util.Arrays;
import java.util.List;

public class LogSettingFragment extends BaseSettingFragment {

    /**
     * Both settings are fetched in onCreate; logLevelSetting stays null when canModify is false,
     * so each use of it is guarded by canModify.
     */
    private Setting<Integer> logLevelSetting;
    private Setting<Integer> maxLogSizeSetting;

    private ArrayAdapter<DBLogLevel> adapter;
    private SettingSpinner logLevelView;
    private IntegerSettingEditText maxLogSize;
    private SettingText viewLog;
    private onViewLogSelectedListener listener;

    /**
     * Set once in onCreate; it decides which views are shown, what the view-log click passes and
     * whether onPause saves.
     */
    private boolean canModify;
    private AdapterView.OnItemSelectedListener levelSelectedListener;

    public static interface onViewLogSelectedListener {
        void onViewLogSelected(int maxLogSize);
    }

    /**
     * Order of entries in the spinner; the stored level is converted to one of these and
     * adapter.getPosition finds its index for the initial selection.
     */
    private static final List<DBLogLevel> levels = Arrays.asList(DBLogLevel.ALL,
            DBLogLevel.INFO,
            DBLogLevel.WARN,
            DBLogLevel.ERROR,
            DBLogLevel.OFF);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a config object there is nothing to read, so setup stops here and onCreateView
        // returns null as well.
        if (isAppInAbnormalState()) {
            return;
        }

        maxLogSizeSetting = mobileConfig.getGeneralSettingsObj().getIntegerSetting("mls");
        Setting<Boolean> userSettingsModifiable = mobileConfig.getGeneralSettingsObj().getBooleanSetting("usl");
        canModify = userSettingsModifiable.getValue();
        if (canModify) {
            logLevelSetting = mobileConfig.getLoggingLevel();
            adapter = new SettingSpinnerAdapter<DBLogLevel>(getActivity(), levels);
            levelSelectedListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Applies the chosen level to the logger immediately; persisting it waits
                    // until onPause.
                    MLog.setLevel(adapter.getItem(i));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            };
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (isAppInAbnormalState()) {
            return null;
        }

        View v = inflater.inflate(R.layout.logging_setting, container, false);
        logLevelView = (SettingSpinner) v.findViewById(R.id.log_level);
        maxLogSize = (IntegerSettingEditText) v.findViewById(R.id.log_size);

        if (canModify) {
            logLevelView.setTitle(R.string.LEVEL);
            logLevelView.setAdapter(adapter);
            logLevelView.setOnItemSelectedListener(levelSelectedListener);
            // Converts the stored integer to a DBLogLevel and then to its spinner index; for
            // example, a stored WARN value selects index 2 of levels.
            logLevelView.setSelection(adapter.getPosition(DBLogLevel.getLevel(logLevelSetting.getValue())));
            initIntegerSetting(maxLogSize, maxLogSizeSetting, R.string.MAX_LOG_SIZE);
        } else {
            logLevelView.setVisibility(View.GONE);
            maxLogSize.setVisibility(View.GONE);
        }

        viewLog = (SettingText) v.findViewById(R.id.view_log);
        viewLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canModify) {
                    // A null result from validate means the field is valid, and only then is its
                    // text parsed as the size passed to the activity; otherwise the click does
                    // nothing.
                    if (maxLogSize.validate() == null) {
                        listener.onViewLogSelected(Integer.valueOf(maxLogSize.getText()));
                    }
                } else {
                    // The size field is hidden in this case, so the stored setting value is passed
                    // instead.
                    listener.onViewLogSelected(maxLogSizeSetting.getValue());
                }
            }
        });
        setupUI(v);
        return v;
    }

    @Override
    protected void setupActionBar(ActionBar actionBar) {
        setActionBarTitle(getString(R.string.LOGGING));
    }

    private DBLogLevel getSelectedLogLevel() {
        // Reads the item at the spinner's current position; only usable when canModify, since the
        // adapter exists only then.
        return adapter.getItem(logLevelView.getSelectedItemPosition());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (canModify) {
            // Saving on every pause commits the level and size whenever the user leaves the
            // screen, without a separate save action.
            logLevelSetting.setValue(getSelectedLogLevel().getValue());
            saveIntegerSetting(maxLogSize, maxLogSizeSetting);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast makes a host that does not implement the listener fail at attach time, with
            // a message naming the activity, rather than at the first click.
            listener = (onViewLogSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onViewLogSelectedListener");
        }
    }
}
