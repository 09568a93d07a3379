/*
 * Hosts all setting pages as fragments in a single container. On first creation it adds either the
 * request status page, when launched from the status link, or the overview page. Each selection
 * callback replaces the container and pushes the change onto the back stack, so back returns to
 * the previous page. Back and the action bar up button both pass through the top fragment's
 * validation first. On tablets the activity is a dimmed popup sized to 80% of the display, and the
 * configuration is saved on every pause.
 */
package com.ralrerix.android.ui.activity;

import android.app.Fragment;
import android.app.ListFragment;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.setting.RequestStatus;
import com.ralrerix.android.ui.fragment.AboutFragment;
import com.ralrerix.android.ui.fragment.BackgroundSyncingSettingFragment;
import com.ralrerix.android.ui.fragment.BaseSettingFragment;
import com.ralrerix.android.ui.fragment.FailedRequestFragment;
import com.ralrerix.android.ui.fragment.LegalFragment;
import com.ralrerix.android.ui.fragment.LogListFragment;
import com.ralrerix.android.ui.fragment.LogSettingFragment;
import com.ralrerix.android.ui.fragment.ProjectSettingFragment;
import com.ralrerix.android.ui.fragment.RequestStatusFragment;
import com.ralrerix.android.ui.fragment.ServerSettingFragment;
import com.ralrerix.android.ui.fragment.SettingOverviewFragment;
import com.ralrerix.android.websdk.R;

/**
 * The setting activity to show setting category list and setting pages.
 *
 */
public class SettingActivity extends MSTRNonStartupBaseActivity
        implements SettingOverviewFragment.OnSubCategorySelectedListener,
        ServerSettingFragment.OnProjectSelectedListener,
        LogSettingFragment.onViewLogSelectedListener,
        AboutFragment.OnLegalSelectedListener,
        RequestStatusFragment.OnFailedRequestSelectedListener
{

    public static final String EXTRA_DATA_NAME_FROM_STATUS_LINK = "com.ralrerix.android.webapp.FromStatusLink";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate because the requestWindowFeature call inside must happen
        // before any content is set.
        showAsPopupIfOnTablet();
        super.onCreate(savedInstanceState);
        // If isInitialized is false, no layout or fragments are set up.
        if (isInitialized()) {
            setContentView(R.layout.setting);

            Fragment firstFragment = null;
            // After recreation the fragment manager restores the existing fragments, so adding one
            // again would stack a duplicate.
            if (savedInstanceState == null) {
                if (getIntent().getBooleanExtra(EXTRA_DATA_NAME_FROM_STATUS_LINK, false)) {
                    // if started by the status link
                    firstFragment = new RequestStatusFragment();
                }
                else {
                    // default case
                    firstFragment = new SettingOverviewFragment();
                }
                getFragmentManager().beginTransaction().add(R.id.setting_fragment, firstFragment,null).commit();
            }

            initActionBar();
        }
    }
    public void showAsPopupIfOnTablet() {
        if (((MstrApplication) getApplication()).isTablet()) {
            setFinishOnTouchOutside(false);

            requestWindowFeature(Window.FEATURE_ACTION_BAR);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.alpha = 1.0f;
            // Dims the content behind the popup to half strength, while the popup itself stays
            // fully opaque.
            params.dimAmount = 0.5f;
            getWindow().setAttributes(params);

            setWindowLayoutOnTablet();
        }
    }
    private void initActionBar() {
        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setWindowLayoutOnTablet();
    }
    private void setWindowLayoutOnTablet() {
        if (((MstrApplication) getApplication()).isTablet()) {
            Point size = getDisplaySize();
            // Each side is 80% of the display, rounded. For example, 1280x800 gives 1024x640.
            int width = Math.round(size.x * 0.8f);
            int height = Math.round(size.y * 0.8f);
            getWindow().setLayout(width, height);
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean result = false;

        // The up button goes through onBackPressed so that the same fragment validation applies to
        // it.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // When validation fails, the back press is ignored and the current page stays.
        if (validateOnBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onBackgroundSyncingSelected() {
        replace(new BackgroundSyncingSettingFragment());
    }

    @Override
    public void onLogSelected() {
        LogSettingFragment logSettingFragment = new LogSettingFragment();
        replace(logSettingFragment);
    }

    @Override
    public void onServerSelected(int serverIndex, boolean isNewServer) {
        ServerSettingFragment serverSettingFragment = ServerSettingFragment.newInstance(serverIndex, isNewServer);
        replace(serverSettingFragment);
    }

    @Override
    public void onProjectSelected(int serverIndex, int projectIndex, boolean isNewProject) {
        ProjectSettingFragment projectSettingFragment = ProjectSettingFragment.newInstance(serverIndex, projectIndex, isNewProject);
        replace(projectSettingFragment);
    }

    @Override
    public void onStatusSelected() {
        RequestStatusFragment requestStatusFragment = new RequestStatusFragment();
        replace(requestStatusFragment);
    }

    @Override
    public void onAboutSelected() {
        AboutFragment aboutFragment = new AboutFragment();
        replace(aboutFragment);
    }

    @Override
    public void onViewLogSelected(int count) {
        ListFragment logFragment = new LogListFragment();
        Bundle bundle = new Bundle();
        // The log list fragment reads the requested entry count from the "count" argument.
        bundle.putInt("count", count);
        logFragment.setArguments(bundle);
        replace(logFragment);
    }

    @Override
    public void onLegalSelected() {
        LegalFragment legalFragment = new LegalFragment();
        replace(legalFragment);
    }

    /**
     * Every page change is added to the back stack, so each back press pops exactly one page.
     */
    private void replace(Fragment fragment) {
        getFragmentManager().beginTransaction()
                .replace(R.id.setting_fragment, fragment,null)
                .addToBackStack(null).commit();
    }


    /**
     * Only a BaseSettingFragment can block back navigation. An empty container or any other
     * fragment type allows it.
     */
    private boolean validateOnBackPressed() {
        boolean result = false;

        Fragment topFragment = getFragmentManager().findFragmentById(R.id.setting_fragment);
        if (topFragment != null) {
            if (topFragment instanceof BaseSettingFragment) {
                result = ((BaseSettingFragment)topFragment).validateOnBackPressed();
            } else {
                result = true;
            }
        } else {
            result = true;
        }

        return  result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MstrApplication)getApplication()).saveConfig();
    }

    @Override
    public void onFailedRequestSelected(RequestStatus failedRequest) {
        FailedRequestFragment failedRequestFragment =
                FailedRequestFragment.newInstance(failedRequest);
        replace(failedRequestFragment);
    }

    private Point getDisplaySize() {
        Point size = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(size);
        return size;
    }

    @Override
    public void onNetworkConnectivityChanged(boolean online) {
        // On tablets the offline indicator is never toggled here.
        if (!((MstrApplication) getApplication()).isTablet()) {
            setActionBarOfflineIndicatorVisibility(!online);
        }
    }
}
