/*
 * Shows the details of one failed request and lets the user share them as an email-style message.
 * newInstance stores the RequestStatus as a Parcelable argument, and getFailedRequest reads it
 * back. As a result, the rows built in onCreateView and the text built in share come from the same
 * argument. onCreate enables the options menu, and its share item leads to share, which builds a
 * subject and body and opens a chooser. The fragment must be created through newInstance, because
 * both readers expect the argument to be present.
 */
package com.ralrerix.android.ui.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.model.setting.RequestStatus;
import com.ralrerix.android.ui.view.setting.SettingTwoLineText;
import com.ralrerix.android.utils.IntentHelper;
import com.ralrerix.android.websdk.R;

public class FailedRequestFragment extends Fragment {
    /**
     * Bundle key used both by newInstance to store the request and by getFailedRequest to read it
     * back; both sides must use the same string.
     */
    public static final String REQUEST_KEY = "request";

    /**
     * Separates the fields of the shared body, one per line; the last field gets no trailing
     * separator.
     */
    private static final String NEW_LINE = "\n";

    /**
     * Packs the request into the argument bundle rather than a constructor parameter, because the
     * framework keeps arguments when it recreates the fragment.
     */
    public static FailedRequestFragment newInstance(RequestStatus request) {
        Bundle args = new Bundle();
        args.putParcelable(REQUEST_KEY, request);

        FailedRequestFragment fragment = new FailedRequestFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework never calls onCreateOptionsMenu, so the share item would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.setting_failed_request_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The share item is consumed here by returning true; any other item falls through to the
        // default handling.
        if (item.getItemId() == R.id.share) {
            share();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View root = inflater.inflate(R.layout.fragment_failed_request, container, false);

        // Each labelled row gets one field of the request as its description, and share uses the
        // same fields in the same order.
        RequestStatus request = getFailedRequest();
        ((SettingTwoLineText) root.findViewById(R.id.task)).setDescription(request.getTaskDescription());
        ((SettingTwoLineText) root.findViewById(R.id.start_time)).setDescription(request.getStartTimeString());
        ((SettingTwoLineText) root.findViewById(R.id.completion_time)).setDescription(request.getCompletionTimeString());
        ((SettingTwoLineText) root.findViewById(R.id.error)).setDescription(request.getErrorMessage());

        ((SettingTwoLineText) root.findViewById(R.id.project_name)).setDescription(request.getProjectName());
        ((SettingTwoLineText) root.findViewById(R.id.iserver_name)).setDescription(request.getIServerName());
        ((SettingTwoLineText) root.findViewById(R.id.mobile_server_name)).setDescription(request.getMobileServerName());
        ((SettingTwoLineText) root.findViewById(R.id.mobile_server_port)).setDescription(request.getMobileServerPort());
        ((SettingTwoLineText) root.findViewById(R.id.mobile_server_path)).setDescription(request.getMobileServerPath());

        return root;
    }

    private RequestStatus getFailedRequest() {
        // Reads the Parcelable back from the arguments on each call rather than caching it, so the
        // view and the share text always reflect the stored argument.
        return (RequestStatus) getArguments().getParcelable(REQUEST_KEY);
    }

    private void share() {
        Intent intent;
        RequestStatus request = getFailedRequest();

        intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser toward apps that handle email.
        intent.setType("message/rfc822");
        // Subject has the form "Error: <task> - <start time>", so a task named Sync gives "Error:
        // Sync - " followed by its start time string.
        StringBuilder subjectBuilder = new StringBuilder();
        subjectBuilder.append("Error: ");
        subjectBuilder.append(request.getTaskDescription());
        subjectBuilder.append(" - ");
        subjectBuilder.append(request.getStartTimeString());

        intent.putExtra(Intent.EXTRA_SUBJECT, subjectBuilder.toString());

        // Body is one "Label: value" line per field, in the same order as the rows on screen,
        // ending with the mobile server path and no newline after it.
        StringBuilder bodyBuilder = new StringBuilder();
        bodyBuilder.append("Task: ");
        bodyBuilder.append(request.getTaskDescription());
        bodyBuilder.append(NEW_LINE);

        bodyBuilder.append("Start Time: ");
        bodyBuilder.append(request.getStartTimeString());
        bodyBuilder.append(NEW_LINE);

        bodyBuilder.append("End Time: ");
        bodyBuilder.append(request.getCompletionTimeString());
        bodyBuilder.append(NEW_LINE);

        bodyBuilder.append("Error: ");
        bodyBuilder.append(request.getErrorMessage());
        bodyBuilder.append(NEW_LINE);

        bodyBuilder.append("Project: ");
        bodyBuilder.append(request.getProjectName());
        bodyBuilder.append(NEW_LINE);

        bodyBuilder.append("Server: ");
        bodyBuilder.append(request.getIServerName());
        bodyBuilder.append(NEW_LINE);

        bodyBuilder.append("Mobile Server: ");
        bodyBuilder.append(request.getMobileServerName());
        bodyBuilder.append(NEW_LINE);

        bodyBuilder.append("Mobile Server Port: ");
        bodyBuilder.append(request.getMobileServerPort());
        bodyBuilder.append(NEW_LINE);

        bodyBuilder.append("Mobile Server Path: ");
        bodyBuilder.append(request.getMobileServerPath());

        intent.putExtra(Intent.EXTRA_TEXT, bodyBuilder.toString());

        // Wrapping the intent in a chooser makes the system ask which app to use each time instead
        // of going straight to a default.
        intent = Intent.createChooser(intent, "Share via...");

        IntentHelper.checkAndStartActivity(this, intent);
    }
}
