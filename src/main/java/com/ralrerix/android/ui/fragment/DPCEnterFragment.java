package com.ralrerix.android.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrerix.android.db.MstrDBManager;
import com.ralrerix.android.ui.activity.MstrStartupActivity;
import com.ralrerix.android.ui.view.DPCLockoutView;
import com.ralrerix.android.utils.Base64Harder;
import com.ralrerix.android.utils.MSTRKeyManager;
import com.ralrerix.android.websdk.R;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The Fragment shown to a user to enter the Device PIN Code.
 */
public class DPCEnterFragment extends DPCFragment implements DPCLockoutView.DPCLockoutCompletionListener {
    private TextView triesRemainingView;
    private EditText dpcEditText;
    private TextView invalidPasswordText;
    private MstrDBManager dbMan;
    private MSTRKeyManager km;
    /**
     * The failure count and the failure timestamp (in milliseconds) are persisted through dbMan.
     * Lockout and the tries counter therefore carry over when the fragment is recreated.
     */
    private long failureCount;
    private int maxTries;
    private long failureTimestamp;
    private long lockoutTime;
    private DPCLockoutView lockoutView;
    private View processingView;
    private Runnable showErrorUI;
    private MSTRKeyManager.StoreType currentStoreType;
    private DPCCreateFragment mCreateFragment;
    private boolean mExpirationEnabled;
    private int mExpirationDays;
    private long mLastSetTimestamp;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int. Because the constant is long,
     * products with it are computed in long.
     */
    static final long DAY_IN_MILLISECONDS = 1 * 60 * 60 * 24 * 1000;


    public DPCEnterFragment(MSTRKeyManager.StoreType currentStoreType)
    {
        this.currentStoreType = currentStoreType;
    }

    // for unit test
    DPCEnterFragment(boolean forUnitTest) {
        // Loads only the expiration settings, so processDPCExpiration and isDPCExpired can run
        // without onCreateView.
        if (forUnitTest) {
            dbMan = new MstrDBManager(null);
            km = new MSTRKeyManager(null);
            mExpirationEnabled = dbMan.isDPCExpirationEnabled();
            mExpirationDays = dbMan.getDPCExpirationDays();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dpc_frag_enter, container, false);

        dbMan = getApp().getDBManager();
        km = getApp().getKeyManager();
        maxTries = dbMan.getMaxTries();
        failureCount = dbMan.getDPCFailureCount();
        failureTimestamp = dbMan.getDPCFailureTimestamp();
        mExpirationEnabled = dbMan.isDPCExpirationEnabled();
        mExpirationDays = dbMan.getDPCExpirationDays();

        triesRemainingView = (TextView) v.findViewById(R.id.mstr_text_passcode_tries_remaining);
        // Must follow the reads of maxTries and failureCount just above, since the text is derived
        // from them.
        setTriesRemaining();

        lockoutTime = dbMan.getDPCFailureDelayInMS();

        lockoutView = (DPCLockoutView) v.findViewById(R.id.dpcLockout);
        processingView = v.findViewById(R.id.dpcProcessing);
        invalidPasswordText = (TextView) v.findViewById(R.id.dpcInvalidPasswordText);
        dpcEditText = (EditText) v.findViewById(R.id.dpcEnterText);

        return v;
    }

    @Override
    public void onResume()
    {
        // Resumes a lockout still running from an earlier failure. With no failure on record the
        // remaining time is negative, and input stays open.
        if(getLockoutTimeRemaining() > 0)
        {
            isActionEnabled = false;
            startLockout();
        }
        else
        {
            passwordTextBox.setVisibility(View.VISIBLE);
        }

        super.onResume();
    }

    @Override
    protected void handleAction() {
        // Runs off the UI thread; every view change goes through runOnUiThread. Each path either
        // sets isActionEnabled back to true or keeps it false on purpose (lockout, wipe, success).
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // A blank entry is not counted as a failed attempt.
                if (password != null && password.length() != 0) {
                    if(loadFromDiskAndExitIfEOF(password)) {
                        showProcessing();

                        String dbpw = km.getDatabasePassword();
                        // First try the stored database key. If that fails, open with the passcode
                        // and re-key to the database key, so the first attempt succeeds next time.
                        if(dbMan.getPreferencesDB() == null) {
                            //either the DB does not exist or the database key is wrong

                            //try with database key to open the db
                            dbMan.initializeDatabasesWithPassword(dbpw);

                            if(dbMan.getPreferencesDB() == null) {
                                dbMan.initializeDatabasesWithPassword(password);
                                //the database is still keyed by the passcode, re-key it with the database key
                                dbMan.changePasscode(dbpw);
                            }
                        }

                        // Reset the failure count
                        failureCount = 0;

                        // Update the list of previous DPCs if a non-reuse limit is set
                        initializePrevDPCList();

                        // The DPC entered is correct. Check for password expiration.
                        if (!processDPCExpiration()) {
                            // Dismiss the fragment
                            notifyListenerOfCompletion(getJson(true));
                        }

                    } else {
                        // Password was incorrect. Increment the failure count
                        failureCount ++ ;
                        // Reaching exactly maxTries wipes the data, e.g. with 5 tries the fifth
                        // wrong entry. The count then restarts at 0 and is persisted below.
                        if(failureCount == maxTries) {
                            // Reset failure count.
                            failureCount = 0;

                            showProcessing();

                            //wipe out the db content
                            dbMan.resetDatabasesToDefaultConfiguration();
                            // Keys are unloaded before their files are deleted.
                            km.unLoad();
                            km.deleteAllManagerFiles("mstrKeys");
                            //Show reset view to notify user
                            hideProcessing();
                        } else {
                            // The lockout ends at this timestamp plus lockoutTime. It is stored
                            // below so onResume can resume the countdown.
                            failureTimestamp = System.currentTimeMillis();

                            // Failed to open the file due to bad password
                            // Show some error UI
                            if(showErrorUI == null)
                            {
                                // Built once and reused for every later failure.
                                showErrorUI = new Runnable()
                                {

                                    @Override
                                    public void run()
                                    {
                                        // Show a message to log in again
                                        invalidPasswordText.setVisibility(View.VISIBLE);
                                        dpcEditText.setText("");
                                        setTriesRemaining();
                                    }
                                };
                            }

                            // Update the UI related to the failed attempt
                            getActivity().runOnUiThread(showErrorUI);

                            // Set the view to show the stall period (if specified), or reset the action flag.
                            if (lockoutTime > 0L) {
                                // isActionEnabled stays false until onDPCLockoutCompletion.
                                startLockout();
                            } else {
                                isActionEnabled = true;
                            }

                            dbMan.setDPCFailureTimestamp(failureTimestamp);
                        }
                    }

                    // Persisted on every non-blank attempt, including the reset to 0.
                    dbMan.setDPCFailureCount(failureCount);
                }

                else
                {
                    // The password provided was blank
                    isActionEnabled = true;
                }

                return null;
            }
        }.execute();


    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        processingView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected int getTextBoxId()
    {
        return R.id.dpcEnterText;
    }

    /**
     * Called when the countdown ends; reopens input.
     */
    @Override
    public void onDPCLockoutCompletion()
    {
        lockoutView.setVisibility(View.INVISIBLE);
        passwordTextBox.setVisibility(View.VISIBLE);
        isActionEnabled = true;
    }

    private void showProcessing() {
        // Update the UI to remove the EditText and show the progress animation
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processingView.setVisibility(View.VISIBLE);

                // Hide notification of invalid password
                View invalidPwView = getActivity().findViewById(R.id.dpcInvalidPasswordText);
                invalidPwView.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void hideProcessing() {
        // We exceeded the maximum # of retries.  Show an alert indicating that the local data store has been reset.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processingView.setVisibility(View.INVISIBLE);
                passwordTextBox.setVisibility(View.INVISIBLE);

                // Hide tries remaining value
                getActivity().findViewById(R.id.mstr_text_passcode_tries_remaining).setVisibility(View.INVISIBLE);

                // Show views related to the reset of the app data
                getActivity().findViewById(R.id.dpcTooManyFailuresText).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.dpcAppHasBeenReset).setVisibility(View.VISIBLE);

                // Permit the user to dismiss the empty fragment
                Button ok = (Button) getActivity().findViewById(R.id.dpcOKButton);
                ok.setVisibility(View.VISIBLE);

                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyListenerOfCompletion(getJson(false));
                    }
                });
            }
        });
    }

    /**
     * Returns true only when loadFromDisk accepts the password. On EOFException the key files are
     * deleted and the listener receives success false with the error text. Either exception
     * returns false, so the caller also counts it as a failed attempt.
     */
    private boolean loadFromDiskAndExitIfEOF(String password) {
        boolean isValidKeyStore = false;
        try {
            isValidKeyStore = km.loadFromDisk(currentStoreType, "mstrKeys", password);
        } catch (EOFException ex) {
            String error = ex.toString();
            String message = String.format("{'%s':%b, '%s':%s}",
                    RESPONSE_SUCCESS_NAME, false,
                    RESPONSE_ERROR_NAME, error);

            km.unLoad();
            km.deleteAllManagerFiles("mstrKeys");

            // If the text cannot be parsed, getJsonFromText returns an empty object.
            notifyListenerOfCompletion(getJsonFromText(message));
        } catch (IOException ex) {
            Log.d(TAG, "Failed to load keystore from disk: " + ex.getMessage());
        }

        return isValidKeyStore;
    }

    private void setTriesRemaining() {
        // For example, maxTries 5 and failureCount 2 give "3", which is coloured inside the
        // formatted message.
        String triesRemainingString = String.valueOf(maxTries - failureCount);

        String textString = String.format(getString(R.string.X_ATTEMPTS_REMAIN_BEFORE_THE_APPLICATION_DATA_IS_RESTORED), triesRemainingString);
        SpannableString txt = new SpannableString(textString);

        int index = textString.indexOf(triesRemainingString);

        txt.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.dpc_tries_count)), index,
                index + triesRemainingString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        triesRemainingView.setText(txt);
    }

    private void startLockout() {
        // Animate to hide the password text box and show the countdown timer
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                lockoutView.setVisibility(View.VISIBLE);
                passwordTextBox.setVisibility(View.INVISIBLE);

                lockoutView.setDPCLockoutCompletionListener(DPCEnterFragment.this);
                // Passes the absolute end time and the full duration, both in milliseconds.
                lockoutView.startTimeout(failureTimestamp + lockoutTime, lockoutTime);
            }
        });
    }

    private double getLockoutTimeRemaining() {
        // Seconds as a double, e.g. failure at 100000 ms, lockout 30000 ms, now 115000 ms gives
        // 15.0. Negative once the lockout has passed.
        return ((failureTimestamp + lockoutTime) - System.currentTimeMillis()) / 1000.;
    }

    /**
     * Returns true only when the expiry notice is shown, and the caller then skips its own
     * completion call. Disabled or non-positive days return false. A stored timestamp of 0 means
     * none yet: the clock starts now and the passcode is not expired.
     */
    boolean processDPCExpiration() {
        if (!mExpirationEnabled || (mExpirationDays <= 0)) {
            return false;
        } else {
            mLastSetTimestamp = dbMan.getDPCLastSetTimestamp();

            if (0 == mLastSetTimestamp) {
                // Set the timestamp for the current instance
                mLastSetTimestamp = System.currentTimeMillis();
                dbMan.setDPCLastSetTimestamp(mLastSetTimestamp);

            } else {
                // Check if the current passcode has expired and if so display the create fragment instead
                if (isDPCExpired()) {
                    showCreateFragment();
                    return true;
                }
            }
        }
        return false;
    }

    boolean isDPCExpired() {
        long currentTimestamp = System.currentTimeMillis();
        long timeSinceDPCWasSet = currentTimestamp - mLastSetTimestamp;

        // For example, 90 days is 7,776,000,000 ms, beyond the int range.
        long expiryIntervalInMs = mExpirationDays * DAY_IN_MILLISECONDS;

        // Expires once the interval is reached exactly (>=).
        return ((mExpirationDays > 0) && (timeSinceDPCWasSet >= expiryIntervalInMs));
    }

    void showCreateFragment() {
        // We  have exceeded the expiration period to reuse the current DPC.
        // Show the expiry notice and let the user continue to reset the passcode.

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                processingView.setVisibility(View.INVISIBLE);
                passwordTextBox.setVisibility(View.INVISIBLE);
                triesRemainingView.setVisibility(View.INVISIBLE);

                // Show the notice that the passcode has expired
                getActivity().findViewById(R.id.dpcHasExpired).setVisibility(View.VISIBLE);

                // Permit the user to dismiss the fragment
                Button ok = (Button) getActivity().findViewById(R.id.dpcOKButton);
                ok.setVisibility(View.VISIBLE);

                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The "resettingAfterExpiry" extra goes on the activity's intent before
                        // completion is reported, so the listener sees it.
                        final Intent intent = new Intent(getActivity(), MstrStartupActivity.class);
                        // Set the flag to indicate that the app is being reset
                        intent.putExtra("resettingAfterExpiry", Boolean.TRUE);

                        // Close the activity and fragment
                        getActivity().setIntent(intent);
                        notifyListenerOfCompletion(getJson(true));
                    }
                });
            }
        });

    }

    private void initializePrevDPCList() {
        // Only when a non-reuse limit is set and no list is stored yet. The list is then seeded
        // with the current passcode's hash. An existing list is left unchanged.
        if(dbMan.getDPCNonReuseLimit() > 0) {
            String serializedPreviousDPCs = dbMan.getPreviousDPCs();

            // do nothing if the list is not empty
            if ((serializedPreviousDPCs == null) || serializedPreviousDPCs.isEmpty()) {
                ArrayList<String> prevPasswordList = new ArrayList<>();

                // add current passcode hash to the list
                String passwordHash = km.getHashFromString(password);
                prevPasswordList.add(passwordHash);
                String serializedDPCsToStore = Base64Harder.encodeObject(prevPasswordList);
                dbMan.setPreviousDPCs(serializedDPCsToStore);
            }
        }
    }
}
