/*
 * Lists log entries from DBLogger in the settings screen, with the number asked for taken from the
 * "count" argument, and offers menu actions that clear the log or mail the listed entries.
 */
package com.ralrerix.android.ui.fragment;

import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.ralrerix.android.ui.activity.SettingActivity;
import com.ralrerix.android.utils.IntentHelper;
import com.ralrerix.android.utils.logging.DBLogItem;
import com.ralrerix.android.utils.logging.DBLogger;
import com.ralrerix.android.websdk.R;

/**
 * Shows the newest log entries, at most the "count" argument, with menu actions to clear the log
 * or send it by mail.
 */
public class LogListFragment extends ListFragment {

    private ArrayAdapter<DBLogItem> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((SettingActivity) getActivity()).setActionBarTitle(R.string.VIEW_LOG);
        // The query runs once here and the adapter then holds its result; the arguments must carry
        // "count".
        adapter = new ArrayAdapter<DBLogItem>(getActivity(), R.layout.log_list_item, R.id.log_text,
                DBLogger.query(getArguments().getInt("count")));
        setListAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.setting_log_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.clear_log) {
            // The database and the adapter are both cleared, so the list empties at once and a
            // later mail sends no entries.
            DBLogger.clear();
            adapter.clear();
            return true;
        } else if (item.getItemId() == R.id.email_log) {
            StringBuilder text = new StringBuilder();
            // Each entry's text is followed by a blank line, built from what the adapter currently
            // holds rather than from a new query.
            for (int i = 0; i < adapter.getCount(); i++) {
                text.append(adapter.getItem(i)).append("\n\n");
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            // This MIME type offers mail apps for the send, and the chooser lets the user pick
            // one.
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.APP_NAME) + " " + getString(R.string.LOGGING));
            intent.putExtra(Intent.EXTRA_TEXT, text.toString());
            IntentHelper.checkAndStartActivity(this, Intent.createChooser(intent, getString(R.string.E_MAIL)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
