/*
 * An activity that shows one login prompt for a configured project and closes once that prompt is
 * answered or cancelled. onCreate reads server and project indices from the launch intent and gets
 * a validity code from CredentialsHelper. From that code and the project's auth mode it asks the
 * shared MobileLoginManager for a change-password, OAuth or authentication fragment and places it
 * in the login_fragment container. The fragment then drives the activity through its public
 * methods: swapping to change-password, showing or hiding a progress overlay, and dismissing. The
 * prompt status in MobileLoginManager is the shared state, set by dismissFragment and by the
 * session check that onNewIntent runs for usher-scheme redirects.
 */
package com.ralrerix.android.ui.activity;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.MobileLoginManager;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.model.config.MobileConfig;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.config.MobileServerSettings;
import com.ralrerix.android.network.CredentialsHelper;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.view.ProgressWheel;
import com.ralrerix.android.utils.MSTRFeature;
import com.ralrerix.android.websdk.R;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends MSTRNonStartupBaseActivity {
    private static final String LOG_TAG = LoginActivity.class.getSimpleName();
    /**
     * These keys name the intent extras that carry the indices, and the same strings key the map
     * each login fragment receives, so the fragment can look up the same project.
     */
    public static final String KEY_PROJECT_INDEX = "com.ralrerix.android.webapp.projectIndex";
    public static final String KEY_SERVER_INDEX = "com.ralrerix.android.webapp.serverIndex";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system is not initialized, no layout is set and no prompt is chosen, so the
        // activity stays empty.
        if (isInitialized()) {  // ensure the system has been initialized

            setContentView(R.layout.login_view);

            if (Utils.hasKitKat()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            if (!MstrApplication.getInstance().isTablet()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // Only on first creation; after recreation the fragment manager restores the fragment
            // already shown, so adding another here would stack a second prompt.
            if (savedInstanceState == null) {
                // getInt returns 0 for a missing key, so an intent without these extras selects
                // the first server and project.
                final int serverIndex = getIntent().getExtras().getInt(KEY_SERVER_INDEX);
                final int projectIndex = getIntent().getExtras().getInt(KEY_PROJECT_INDEX);

                MobileProjectSettings project = getMobileConfig().getProject(serverIndex, projectIndex);

                // No project at these indices means there is nothing to log in to, so the activity
                // closes without a prompt.
                if (project == null) {
                    finish();
                } else {
                    int projectAndParentServerValidity = CredentialsHelper.checkProjectAndParentServerValidity(project);
                    MobileLoginManager loginManager = MobileLoginManager.sharedLoginManager();
                    Fragment toShow;

                    // The order of checks sets priority: a change-password-only error wins over
                    // the auth mode, and a mode 5 project gets the OAuth prompt even if the
                    // validity code also reports an authentication error.
                    if (CredentialsHelper.isOnlyProjectChangePasswordError(projectAndParentServerValidity)) {
                        toShow = loginManager.newLoginFragment(MobileLoginManager.CHANGE_PASSWORD_PROMPT_TYPE, new HashMap<String, Object>() {
                            {
                                put(KEY_SERVER_INDEX, serverIndex);
                                put(KEY_PROJECT_INDEX, projectIndex);
                            }
                        });
                    } else if (project.getCredentials().getAuthMode() == 5) {
                        // Usher authentication
                        if (!MstrApplication.getInstance().getSecurityHandler()
                                .isFeatureAvailable(MSTRFeature.UsherAuthentication)) {
                            // When the feature is not licensed, the user is told, and the return
                            // skips showFragment after finish.
                            Toast.makeText(this, R.string.FEATURE_NOT_AVAILABLE_MSG, Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        toShow = loginManager.newLoginFragment(MobileLoginManager.OAUTH_LOGIN_PROMPT_TYPE, new HashMap<String, Object>() {
                            {
                                put(KEY_SERVER_INDEX, serverIndex);
                                put(KEY_PROJECT_INDEX, projectIndex);
                            }
                        });
                    } else if (CredentialsHelper.isAuthenticationError(projectAndParentServerValidity)) {
                        // regular login prompt
                        toShow = loginManager.newLoginFragment(MobileLoginManager.AUTHENTICATION_PROMPT_TYPE, new HashMap<String, Object>() {
                            {
                                put(KEY_SERVER_INDEX, serverIndex);
                                put(KEY_PROJECT_INDEX, projectIndex);
                            }
                        });
                    } else {
                        // The validity code needs no prompt, so the activity closes at once.
                        finish();
                        return;
                    }

                    showFragment(toShow);
                }
            }
        }
    }

    @Override
    protected boolean shouldShowOfflineIndicator() {
        return false;
    }

    @Override
    protected void onDestroy() {

        // isFinishing separates a real close from recreation, such as a tablet rotation. The
        // current prompt view is dismissed only when the activity is really going away.
        if (isFinishing()) {
            MobileLoginManager.sharedLoginManager().dismissCurrentDisplayingMobileLoginPromptView();
        }

        super.onDestroy();
    }

    public MobileConfig getMobileConfig() {
        MstrApplication application = MstrApplication.getInstance();
        return application.getConfigObject();
    }

    /**
     * Shows the same fragment type that onCreate uses for a change-password-only error. The
     * errorMessage argument is not passed on.
     */
    public void onNeedChangePassword(final int serverIndex, final int projectIndex, String errorMessage) {
        MobileLoginManager loginManager = MobileLoginManager.sharedLoginManager();
        showFragment(loginManager.newLoginFragment(MobileLoginManager.CHANGE_PASSWORD_PROMPT_TYPE, new HashMap<String, Object>() {
            {
                put(KEY_SERVER_INDEX, serverIndex);
                put(KEY_PROJECT_INDEX, projectIndex);
            }
        }));
    }

    private void showFragment(Fragment loginFragment) {
        Log.i("Authentication", "showFragment");
        // replace leaves at most one login fragment in the container, so onNeedChangePassword
        // swaps out the current prompt rather than layering over it.
        getFragmentManager().beginTransaction().replace(R.id.login_fragment, loginFragment).commit();
    }

    public void dismissFragment(boolean isAuthenticated) {
        Log.i("Authentication", "dismissFragment");
        MobileLoginManager loginManager = MobileLoginManager.sharedLoginManager();
        // The activity closes either way.
        loginManager.setMobileLoginPromptStatus(isAuthenticated ? MobileLoginManager.MOBILE_LOGIN_PROMPT_STATUS_ANSWERED : MobileLoginManager.MOBILE_LOGIN_PROMPT_STATUS_CANCELLED);
        // finish runs after the status is set, so code that reads the status after the activity
        // closes sees the outcome.
        finish();
    }

    /**
     * Unlike dismissProgressBar, this touches views directly, so callers must already be on the UI
     * thread.
     */
    public void showProgressBar() {
        Log.i("Authentication", "showProgressBar");
        RelativeLayout disableView = (RelativeLayout) findViewById(R.id.disable_view);
        if (disableView.getVisibility() != View.VISIBLE) {
            disableView.setVisibility(View.VISIBLE);
        }
        // bringToFront puts the overlay above the login fragment, so it blocks touches while work
        // is in progress.
        disableView.bringToFront();

        View maskProgressBar = disableView.findViewById(R.id.overlay_circular_progressbar);

        // The overlay is inflated only on the first call; later calls reuse it and only restart
        // the spin. removeAllViews clears any other children first, so the wheel sits alone and
        // centred.
        if (maskProgressBar == null) {
            disableView.removeAllViews();
            maskProgressBar = getLayoutInflater().inflate(R.layout.overlay_circular_progressbar, disableView, false);
            disableView.setGravity(Gravity.CENTER);
            disableView.addView(maskProgressBar);
        }
        View progressBar = maskProgressBar.findViewById(R.id.progressbar_in_overlay);
        ((ProgressWheel) progressBar).spin();
    }

    public void dismissProgressBar() {
        Log.i("Authentication", "dismissProgressBar");
        // Posting to the UI thread lets a login callback on any thread hide the overlay.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout disableView = (RelativeLayout) findViewById(R.id.disable_view);

                View maskProgressBar = disableView.findViewById(R.id.overlay_circular_progressbar);
                // If the overlay was never inflated there is no wheel to stop, but the mask is
                // still hidden below.
                if (maskProgressBar != null) {
                    View progressBar = maskProgressBar.findViewById(R.id.progressbar_in_overlay);
                    ((ProgressWheel) progressBar).stopSpinning();
                }

                if (disableView.getVisibility() == View.VISIBLE) {
                    // GONE rather than INVISIBLE drops the mask from layout, so it stops
                    // intercepting touches.
                    disableView.setVisibility(View.GONE);   // hide the mask view
                }
            }
        });
    }

    /**
     * Each lookup is null-checked, so this returns false before the layout exists or before
     * showProgressBar first inflates the overlay.
     */
    public boolean isProgressBarSpinning() {
        RelativeLayout disableView = (RelativeLayout) findViewById(R.id.disable_view);
        if (disableView == null) {
            return false;
        }

        View maskProgressBar = disableView.findViewById(R.id.overlay_circular_progressbar);
        if (maskProgressBar == null) {
            return false;
        }

        View progressBar = maskProgressBar.findViewById(R.id.progressbar_in_overlay);
        if (progressBar == null) {
            return false;
        }

        return ((ProgressWheel) progressBar).isSpinning();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {

            Uri uri = intent.getData();
            // Only redirects whose scheme matches usher_scheme are handled; any other new intent
            // is ignored.
            if (uri != null  && uri.getScheme().equals(getString(R.string.usher_scheme))) {
                // The indices come from getIntent(), which still holds the launch intent because
                // setIntent is not called, so the redirect is tied to the project this activity
                // was opened for.
                final int serverIndex = getIntent().getExtras().getInt(KEY_SERVER_INDEX);
                final int projectIndex = getIntent().getExtras().getInt(KEY_PROJECT_INDEX);

                MobileServerSettings mobileServer = getMobileConfig().getMobileServer(serverIndex);
                MobileProjectSettings project = mobileServer.getProject(projectIndex);

                // The indeterminate dialog stays up until the validation callback dismisses it.
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setTitle(getString(R.string.LOGIN));
                dialog.setMessage(getString(R.string.WAIT));
                dialog.setIndeterminate(true);
                dialog.show();

                // Validation is asynchronous. The activity finishes from the callback whatever the
                // result, and the prompt status changes only if the response carries a session
                // state.
                SessionManager.getInstance().validate(project, false, new SessionManager.GetSessionInfoCallback() {
                    @Override
                    public void returnResponse(Map sessionStateInfo) {
                        // A response carrying "sessionState" counts as logged in. The status moves
                        // to answered only while still waiting, so an outcome already recorded is kept.
                        if (sessionStateInfo != null && sessionStateInfo.containsKey("sessionState")) {
                            MobileLoginManager loginManager = MobileLoginManager.sharedLoginManager();
                            if (loginManager.getMobileLoginPromptStatus() == MobileLoginManager.MOBILE_LOGIN_PROMPT_STATUS_WAITING) {
                                loginManager.setMobileLoginPromptStatus(MobileLoginManager.MOBILE_LOGIN_PROMPT_STATUS_ANSWERED);
                            }
                        }

                        // The callback thread is not known, so the dialog is dismissed on the UI
                        // thread.
                        LoginActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        });

                        // The activity finishes even when no session state came back, and the
                        // prompt status then keeps its previous value.
                        LoginActivity.this.finish();
                    }
                });

            }
        }

    }
}
