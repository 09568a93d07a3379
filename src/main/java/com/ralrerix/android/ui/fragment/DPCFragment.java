/*
 * Shared base for the passcode dialogs. It listens for the keyboard action on the subclass's text
 * box, stores the text in `password` and calls the subclass's handleAction. `isActionEnabled`
 * blocks a second submit until the subclass sets it back to true. Results go to the listener as
 * small JSON objects built by getJson or getJsonFromText.
 */
package com.ralrerix.android.ui.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base Fragment that implements common functionality for the rest of the DPC fragments.
 * This should not be directly used.
 */
public abstract class DPCFragment extends DialogFragment {

    /**
     * Listener interface for passing responses back to the prompt.
     */
    public interface DPCFragmentListener {
        void onDPCFragmentCompletion(JSONObject response);
    }

    protected static final String RESPONSE_ERROR_NAME = "error";
    public static final String RESPONSE_SUCCESS_NAME = "success";

    protected static final String TAG = "DPCFragment";

    protected DPCFragmentListener listener;

    protected EditText passwordTextBox;
    protected String password;
    /**
     * Acts as a one-at-a-time latch: cleared on each accepted submit, and only the subclass
     * reopens it.
     */
    protected boolean isActionEnabled = true;

    private MstrApplication mstrApp;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        passwordTextBox = (EditText) view.findViewById(getTextBoxId());
        passwordTextBox.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Perform action when the editor sends the action we specified
                if (actionId == v.getImeOptions() && isActionEnabled)
                {
                    // Closed before handleAction runs, so repeated keyboard actions are ignored
                    // while a check is still in progress.
                    isActionEnabled = false;

                    // Get the entered text
                    password = passwordTextBox.getText().toString();

                    handleAction();
                }

                return true;
            }
        });

    }

    protected MstrApplication getApp()
    {
        // Cached on first use; the first call needs the fragment to be attached to an activity.
        if(mstrApp == null)
        {
            mstrApp = (MstrApplication) getActivity().getApplication();
        }
        return mstrApp;
    }

    protected abstract int getTextBoxId();

    protected abstract void handleAction();

    protected JSONObject getJson(boolean status)
    {
        // For true this gives {'success':true}, which org.json reads leniently with single quotes
        // as {"success":true}.
        String message = String.format("{'%s':%b}", RESPONSE_SUCCESS_NAME, status);
        return getJsonFromText(message);
    }

    protected JSONObject getJsonFromText(String message) {
        JSONObject messageObj = null;
        try
        {
            messageObj = new JSONObject(message);
        }
        catch(JSONException ex)
        {
            Log.e("DPCFragment", "Error while creating JSON from " + this.getClass().getName(), ex);
            // On a parse failure the listener gets an empty object instead of null.
            messageObj = new JSONObject();
        }

        return messageObj;
    }

    protected void notifyListenerOfCompletion(JSONObject response) {
        // A listener must be set through setDPCStateListener before any completion is reported.
        listener.onDPCFragmentCompletion(response);
    }

    public void setDPCStateListener(DPCFragmentListener listener)
    {
        this.listener = listener;
    }
}
