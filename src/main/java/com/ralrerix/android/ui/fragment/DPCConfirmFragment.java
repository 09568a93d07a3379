/*
 * Confirms a newly created device passcode by comparing the inherited password value with the
 * passcode given to the constructor. handleAction does the check on a background AsyncTask. On a
 * match it runs the reuse check, switches the UI to a processing state, changes the key manager
 * and database passcodes, and stamps the set time when expiration is enabled. A reused passcode
 * shows a message and an OK button instead. A mismatch shows the not-matched label and clears the
 * field. Hashes of earlier passcodes are kept serialized in the database and trimmed to the
 * non-reuse limit.
 */
package com.ralrerix.android.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrerix.android.db.MstrDBManager;
import com.ralrerix.android.ui.activity.MstrStartupActivity;
import com.ralrerix.android.utils.Base64Harder;
import com.ralrerix.android.utils.MSTRKeyManager;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;

public class DPCConfirmFragment extends DPCFragment {

    /**
     * The one-string constructor stores an empty string in place of null, so equals always has a
     * value to compare against.
     */
    private String toBeConfirmed;
    private MstrDBManager dbMan;
    private MSTRKeyManager km;
    private View processingView;
    private TextView dpcConfirmNotMatched;
    private EditText dpcConfirmText;

    DPCConfirmFragment(String createdPassword) {
        toBeConfirmed = createdPassword == null? "" : createdPassword;
    }

    /**
     * Builds the managers without the application object and presets password, so
     * satisfiesDPCNonReuseLimit can run without onCreateView.
     */
    DPCConfirmFragment(boolean isTest, String createdPwd) {
        if (isTest) {
            dbMan = new MstrDBManager(null);
            km = new MSTRKeyManager(null);
            password = createdPwd;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dpc_frag_confirm, container, false);

        // Taken from the application each time the view is created, which replaces any managers
        // set by a constructor.
        dbMan = getApp().getDBManager();
        km = getApp().getKeyManager();
        processingView = v.findViewById(R.id.dpcConfirmProcessing);
        dpcConfirmNotMatched = (TextView)v.findViewById(R.id.dpc_confirm_not_matched);
        dpcConfirmText = (EditText)v.findViewById(R.id.dpcConfirmText);
        // Hides the not-matched message as soon as the field regains focus to be retyped.
        dpcConfirmText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    dpcConfirmNotMatched.setVisibility(View.INVISIBLE);
                }
            }
        });
        return v;
    }

    @Override
    protected void handleAction() {
        // Use AsyncTask to check and change the passcode in background
        new AsyncTask<Void, Void, Void>() {
            // doInBackground runs off the UI thread, so every view change below is posted through
            // runOnUiThread.
            @Override
            protected Void doInBackground(Void...unused) {
                if (password != null && password.equals(toBeConfirmed)) {
                    // This check also records the new hash, so it runs only after the passcodes
                    // match; a mismatch never adds an entry.
                    if (satisfiesDPCNonReuseLimit()) {
                        // Get rid of "Passwords do not match" if it was up
                        getActivity().runOnUiThread(
                                new Runnable() {
                                    public void run() {
                                        getActivity().findViewById(R.id.dpc_confirm_not_matched).
                                                setVisibility(View.INVISIBLE);
                                        processingView.setVisibility(View.VISIBLE);
                                        passwordTextBox.setVisibility(View.INVISIBLE);
                                        passwordTextBox.setText(""); // Clear the entered passcode
                                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                                                Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(passwordTextBox.getWindowToken(), 0);
                                    }
                                }
                        );

                        // The key manager is changed first because the database passcode on the
                        // next line is read from it afterwards.
                        km.changePasscode(password);
                        // Change the db passcode to the one derived by the key manager,
                        //  or to the default one when no passcode is set.
                        dbMan.changePasscode(password != null?
                                km.getDatabasePassword() :
                                "<default-db-password>");

                        // If DPC expiration is enabled, set timestamp to now:
                        if (dbMan.isDPCExpirationEnabled()) {
                            // Stored in milliseconds since the epoch.
                            dbMan.setDPCLastSetTimestamp(System.currentTimeMillis());
                        }
                        notifyListenerOfCompletion(getJson(true));
                    }
                    else { // Password previously used
                        // The passcode is among the remembered hashes, so nothing is changed and
                        // the reuse screen is shown.
                        showCreateFragment();
                    }
                }
                else {
                    getActivity().runOnUiThread(
                            new Runnable() {
                                public void run() {
                                    dpcConfirmNotMatched.setVisibility(View.VISIBLE);
                                    dpcConfirmText.setText("");
                                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(dpcConfirmText.getWindowToken(), 0);
                                    dpcConfirmText.clearFocus();
                                }
                            }
                    );
                }
                // Reset on every path, including mismatch and reuse, so that another action can be
                // triggered.
                isActionEnabled = true;
                return null;
            }
        }.execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the processing indicator when the view is torn down.
        processingView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected int getTextBoxId() {
        // The same confirm field that onCreateView binds to dpcConfirmText.
        return R.id.dpcConfirmText;
    }

    /**
     * Returns false without rewriting the list when the hash is already present. Otherwise it
     * appends the hash, drops the oldest entries and stores the list. Example with a limit of 3
     * and a list of a, b, c: a new hash d gives a, b, c, d, which is 4 entries, so one removal
     * from the front leaves b, c, d. With a limit of 0, the list ends up empty but the method
     * still returns true.
     */
    boolean satisfiesDPCNonReuseLimit() {
        boolean answer = false;
        ArrayList<String> prevPasswordList = null;

        String serializedPreviousDPCs = dbMan.getPreviousDPCs();
        if (serializedPreviousDPCs != null && !serializedPreviousDPCs.isEmpty()) {
            // An unchecked cast: the decoded object must be a list of strings.
            prevPasswordList = (ArrayList<String>) Base64Harder.decodeToObject(serializedPreviousDPCs);
        }
        // Only hashes are compared and stored, never the passcode itself.
        String passwordHash = km.getHashFromString(password);

        if (prevPasswordList == null) {
            prevPasswordList = new ArrayList<String>();
        }

        if (!prevPasswordList.contains(passwordHash)) {
            prevPasswordList.add(passwordHash); // add new pwd hash to list

            int dpcNonReuseLimit = dbMan.getDPCNonReuseLimit();
            // New hashes go on the end, so removing from index 0 drops the oldest first.
            if (prevPasswordList.size() > dpcNonReuseLimit) {
                int difference = prevPasswordList.size() - dpcNonReuseLimit;
                for (int ii=0; ii<difference; ii++) {
                    prevPasswordList.remove(0);
                }
                // Now the list holds at most dpcNonReuseLimit entries.
            }

            String serializedDPCsToStore = Base64Harder.encodeObject(prevPasswordList);
            dbMan.setPreviousDPCs(serializedDPCsToStore);

            answer = true;
        }

        // or else, we return false, as password has already been used

        return answer;
    }

    private void showCreateFragment() {
        // show the views that indicate old & new password can't be equal
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                processingView.setVisibility(View.INVISIBLE);
                passwordTextBox.setVisibility(View.INVISIBLE);
                getActivity().findViewById(R.id.dpc_confirm_not_matched).setVisibility(View.INVISIBLE) ;
                getActivity().findViewById(R.id.dpcNewPwdEqualsOld).setVisibility(View.VISIBLE);

                // The OK button sets a fresh startup intent carrying the dpcNonReuseNotSatisfied
                // flag on the activity. It then makes the same completion call as the success
                // path, so the intent flag is what marks this case.
                Button ok = (Button)getActivity().findViewById(R.id.dpcReusedPwdOKButton);
                ok.setVisibility(View.VISIBLE);
                ok.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), MstrStartupActivity.class);
                                intent.putExtra("dpcNonReuseNotSatisfied", Boolean.TRUE);
                                getActivity().setIntent(intent);
                                notifyListenerOfCompletion(getJson(true));
                            }
                        }
                );
            }
        });
    }
}
