/*
 * The activity walks the user through getting a client certificate as a series of UI states. On
 * create it checks whether a certificate server URL is configured, then either shows a
 * configuration error or fetches login field descriptions on a background task. The returned
 * fields become text inputs, and OK gathers their values into a name-to-value map that a second
 * background task sends to request a new certificate. Each state method reconfigures the same
 * shared views and rebinds OK, and every button or back exit reports the outcome to
 * AdditionalAuthenticationHelper with the CLIENT_CERTIFICATE type, true only after a certificate
 * is obtained.
 */
package com.ralrerix.android.ui.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ralrerix.android.network.AdditionalAuthenticationHelper;
import com.ralrerix.android.network.SecureClientHelper;
import com.ralrerix.android.utils.ErrorHelper;
import com.ralrerix.android.websdk.R;

import java.util.HashMap;
import java.util.Map;

public class GetClientCertActivity extends MSTRNonStartupBaseActivity {

    /**
     * Root of the dialog layout; each state method calls refreshDrawableState on it after changing
     * the views inside it.
     */
    private View mContainer;

    private TextView mTitle;

    /**
     * Holds one EditTextField per returned auth field; UserLoginTask reads only EditTextField
     * children, so any other view added here contributes no value.
     */
    private ViewGroup mFields;

    private ProgressBar mProgress;

    private TextView mStatus;

    private Button mCancel;

    /**
     * Its click listener is rebound by the states, so OK closes with failure, starts
     * authenticating or closes with success depending on which state ran last.
     */
    private Button mOk;


    /** (non-Javadoc)
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


    /** (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_cert_login);
        // Touches outside the window do not dismiss it, so closing goes through the buttons or
        // back, which report the outcome to the helper.
        setFinishOnTouchOutside(false);

        mContainer = findViewById(R.id.client_cert_login_container);

        mTitle = (TextView)findViewById(R.id.client_cert_login_title);
        mFields = (ViewGroup)findViewById(R.id.client_cert_login_fields);
        mProgress = (ProgressBar)findViewById(R.id.client_cert_login_progress);
        mStatus = (TextView)findViewById(R.id.client_cert_login_status_msg);
        mCancel = (Button)findViewById(R.id.client_cert_login_cancel);
        mOk = (Button)findViewById(R.id.client_cert_login_ok);

        // Cancel is bound once here and keeps the same failure-reporting listener in every state.
        mCancel.setOnClickListener(cancelListener);

        if (SecureClientHelper.getInstance().hasCertificateServerURL()) {
            // if certificate exchange server URL is available - let's try to obtain client certificate
            stateGetAuthFields();
        }
        else {
            //we don't have certificate exchange server URL
            stateNotConfigured();
        }
    }


    /** (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Failure is reported before the activity finishes, so pressing back counts as cancelling
        // the certificate request.
        AdditionalAuthenticationHelper.additionalAuthContinue(false, AdditionalAuthenticationHelper.AdditionalAuthenticationType.CLIENT_CERTIFICATE);
        super.onBackPressed();
    }


    /**
     * Configuration Error
     *
     * state error displayed
     */
    private void stateNotConfigured() {
        showProgress(false);
        mTitle.setText("");
        mStatus.setTextColor(Color.RED);
        mStatus.setText(R.string.csr_not_configured);
        mCancel.setVisibility(View.INVISIBLE);
        mOk.setVisibility(View.VISIBLE);
        // With Cancel hidden, OK takes over its role and closes the activity, reporting failure.
        mOk.setOnClickListener(cancelListener);
        mContainer.refreshDrawableState();
    }


    /**
     * Start getting login fields
     *
     * state getting fields
     */
    private void stateGetAuthFields() {
        showProgress(true);
        mStatus.setTextColor(Color.BLACK);
        mStatus.setText(R.string.csr_retrieving_auth);
        mCancel.setVisibility(View.VISIBLE);
        mOk.setVisibility(View.INVISIBLE);
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting on
        // the serial default executor.
        new GetAuthenticationFieldsAsync().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
        mContainer.refreshDrawableState();
    }


    /**
     * Error retrieving login fields
     *
     * state error displayed
     */
    private void stateGetAuthFieldsError(Throwable e) {
        showProgress(false);
        // This is the same view as mOk; in this error state OK closes the activity and reports
        // failure.
        findViewById(R.id.client_cert_login_ok).setOnClickListener(cancelListener);

        // With an exception the text becomes the base message, ". ", then the extracted detail; a
        // null exception, as when the helper returns null without throwing, shows the base message
        // alone.
        StringBuilder msg = new StringBuilder(getString(R.string.csr_error_retrieving_auth));
        if (e != null) {
            msg.append(". ");
            msg.append(ErrorHelper.extractMessage(e));
        }

        mStatus.setTextColor(Color.RED);
        mStatus.setText(msg.toString());
        mCancel.setVisibility(View.INVISIBLE);
        mOk.setVisibility(View.VISIBLE);
        mContainer.refreshDrawableState();
    }


    /**
     * Got login fields, display login dialog
     *
     * state display fields
     */
    private void stateDisplayLogin(SecureClientHelper.LoginInfo authFields) {
        int numFields = authFields.fields.size();

        showProgress(false);
        mFields.removeAllViews();

        // The server message is appended rather than set, so it appears on a new line beneath
        // whatever title text the layout already shows.
        mTitle.append(System.getProperty("line.separator"));
        mTitle.append(authFields.msg.toString());

        for (int i = 0; i < numFields; i++) {
            SecureClientHelper.AuthField field = authFields.fields.get(i);
            // The field name stored on the view becomes the map key sent for the certificate; the
            // display name is only shown as a hint.
            EditTextField param = new EditTextField(getApplicationContext(), field.getName());
            param.setHint(field.getDisplayName());
            param.setTextColor(Color.BLACK);
            // Width is a fixed 250 pixels, while height wraps the text.
            param.setLayoutParams(new TableLayout.LayoutParams(250, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Only the exact string "true" under the "pass" parameter masks input; a missing key
            // or any other value gives plain text.
            if ("true".equals(field.parameters.get("pass"))) {
                param.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            else {
                param.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            mFields.addView(param);
        }

        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stateAuthenticating();
            }
        });

        mStatus.setTextColor(Color.BLACK);
        // The status line is hidden while the fields are shown; stateAuthenticating and
        // stateLoginError make it visible again.
        mStatus.setVisibility(View.GONE);
        mCancel.setVisibility(View.VISIBLE);
        mOk.setVisibility(View.VISIBLE);
        mContainer.refreshDrawableState();
    }


    /**
     * Authenticating user
     *
     * state authenticating
     */
    private void stateAuthenticating() {
        showProgress(true);

        mStatus.setTextColor(Color.BLACK);
        mStatus.setText(R.string.csr_obtaining);
        mStatus.setVisibility(View.VISIBLE);
        // Fields are hidden, not removed, so their values stay available to the background task
        // and to a retry after an error.
        mFields.setVisibility(View.GONE);
        mOk.setVisibility(View.INVISIBLE);

        new UserLoginTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);

        mContainer.refreshDrawableState();
    }


    /**
     * Got client certificate
     *
     * state cert received
     */
    private void stateGotClientCertificate() {
        showProgress(false);

        // Setting the title replaces the server message appended in stateDisplayLogin.
        mTitle.setText(R.string.csr_title);
        mStatus.setTextColor(Color.BLACK);
        mStatus.setText(R.string.csr_obtained);
        mFields.setVisibility(View.GONE);
        mCancel.setVisibility(View.INVISIBLE);

        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only this listener reports success to the helper.
                AdditionalAuthenticationHelper.additionalAuthContinue(true, AdditionalAuthenticationHelper.AdditionalAuthenticationType.CLIENT_CERTIFICATE);
                GetClientCertActivity.this.finish();
            }
        });
        mOk.setVisibility(View.VISIBLE);

        mContainer.refreshDrawableState();
    }


    /**
     * Error logging in
     *
     * state show fields, display error message
     */
    private void stateLoginError(Exception e) {
        showProgress(false);

        mStatus.setTextColor(Color.RED);
        // The exception's extracted message takes precedence; the generic string is used only when
        // no exception is passed.
        if (e != null)
            mStatus.setText(ErrorHelper.extractMessage(e));
        else
            mStatus.setText(R.string.csr_error_obtaining);

        mStatus.setVisibility(View.VISIBLE);
        // The fields reappear with the values already entered, and OK keeps the listener that
        // calls stateAuthenticating, so pressing OK retries with any edits.
        mFields.setVisibility(View.VISIBLE);
        mCancel.setVisibility(View.VISIBLE);
        mOk.setVisibility(View.VISIBLE);

        mContainer.refreshDrawableState();
    }


    /**
     * Shows the progress UI
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(boolean show) {
        mProgress.setVisibility((show) ? View.VISIBLE : View.GONE);
    }


    /** protected boolean shouldShowOfflineIndicator() {...}
     *
     *  This Activity does not show offline indicator.
     *  Returns false.
     *
     * (non-Javadoc)
     * @see com.ralrerix.android.ui.activity.MSTRBaseActivity#shouldShowOfflineIndicator()
     */
    @Override
    protected boolean shouldShowOfflineIndicator() {
        return false;
    }


    /**
     * EditText that carries the field name, so values can be keyed by name without a separate
     * lookup from view to field.
     */
    private static class EditTextField extends EditText {
        final String name;

        public EditTextField(Context context, String name) {
            super(context);

            this.name = name;
        }
    }


    /**
     * Represents an asynchronous login task used to authenticate
     * the user and obtain a client certificate.
     */
    private class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set only when getNewCertificate throws, then read by onPostExecute to show the error.
         */
        private Exception err;

        @Override
        protected Boolean doInBackground(Void... params) {
            Map<String, String> authValues = new HashMap<String, String>();
            // Walks the field group's children in order; if two fields share a name, the later
            // one's value overwrites the earlier in the map.
            for (int i = 0; i < mFields.getChildCount(); i++) {
                View c = mFields.getChildAt(i);
                if (c instanceof EditTextField) {
                    EditTextField field = (EditTextField)c;
                    authValues.put(field.name, field.getText().toString());
                }
            }

            try {
                // Any exception from the request turns into a false result, with the exception
                // kept for onPostExecute.
                SecureClientHelper.getInstance().getNewCertificate(authValues);
            }
            catch (Exception e ) {
                err = e;
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            showProgress(false);
            if (success) {
                stateGotClientCertificate();
            }
            else {
                stateLoginError(err);
            }
        }

        @Override
        protected void onCancelled() {
            // On cancellation only the progress bar is hidden; no state method runs, so the
            // buttons and status stay as they were.
            showProgress(false);
        }
    }


    /**
     * Represents an asynchronous task used to get the authentication fields
     */
    private class GetAuthenticationFieldsAsync extends
            AsyncTask<Void, Void, SecureClientHelper.LoginInfo> {

        /**
         * Holds whatever getAuthenticationFields threw, so onPostExecute can include its message
         * in the error text.
         */
        private Throwable e;


        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected SecureClientHelper.LoginInfo doInBackground(
                Void... params) {
            SecureClientHelper.LoginInfo r = null;

            try {

                // Both arguments are passed as null.
                r = SecureClientHelper.getInstance().getAuthenticationFields(null, null);
                return r;
            }
            catch (Throwable e) {
                this.e = e;
                // The failure is logged and the task falls through with r still null, which
                // onPostExecute treats as an error.
                Log.e("MSTR Android", e.getMessage(), e);
            }

            // Reached only after a throw, so this returns null.
            return r;
        }


        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(SecureClientHelper.LoginInfo authFields) {
            // A null result also occurs if the helper returns null without throwing; e is then
            // null and the error text carries no detail.
            if (authFields != null) {
                // we got authentication fields
                // let's display login dialog
                stateDisplayLogin(authFields);
            }
            else {
                stateGetAuthFieldsError(e);
            }
        }

    }


    /**
     * onClick On Cancel button disposing logging dialog, and cancelling authentication request
     */
    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Shared by Cancel in every state and by OK in the two error states: report failure,
            // then close.
            AdditionalAuthenticationHelper.additionalAuthContinue(false, AdditionalAuthenticationHelper.AdditionalAuthenticationType.CLIENT_CERTIFICATE);
            GetClientCertActivity.this.finish();
        }
    };

}
