package com.ralrerix.android.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.transaction.offline.RWOfflineTransactionDef;
import com.ralrerix.android.stability.StabilityGuard;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.GroupbyViewerController;
import com.ralrerix.android.ui.controller.LayoutContainerViewerController;
import com.ralrerix.android.ui.controller.RootViewerController;
import com.ralrerix.android.ui.fragment.DocumentFragment;
import com.ralrerix.android.ui.fragment.PhoneInfoWindowFragment;
import com.ralrerix.android.ui.view.PromptSummaryHelper;
import com.ralrerix.android.ui.view.RootViewerContainer;
import com.ralrerix.android.ui.view.transaction.IResultHandleDelegate;
import com.ralrerix.android.ui.view.transaction.offline.TranspendingActivity;
import com.ralrerix.android.websdk.R;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Document View Activity.
 */
public class DocumentViewerActivity extends MSTRNonStartupBaseActivity implements
    PromptSummaryHelper.PromptDelegate,
    DocumentFragment.FragmentChangeListener,
    PhoneInfoWindowFragment.PhoneInfoWindowFragmentStatusListener,
    StabilityGuard.StabilityDelegate,
    FragmentManager.OnBackStackChangedListener, Commander.DisableUserActionDelegate {

    private ArrayList<OnActivityStateChangedListener> activityStateChangedListeners;
    private DocumentFragment currentFragment;
    private View emptyView;
    private ArrayList<DocumentFragment> documentFragments = new ArrayList<>(1);

    private OrientationEventListener orientationListener;
    private int deviceDefaultOrientation;
    private boolean sensorOrientationEnabled = false;

    private boolean isActionBarEnabled = true;
    private boolean isSaveStateCalled;

    /**
     * Click listener for toggling action bar.
     */
    private View.OnClickListener actionBarToggleViewOnClickListener = null;
    private View.OnAttachStateChangeListener actionBarSpinnerAttachChangeListenner = null;

    private IResultHandleDelegate mResultHandleDelegate;

    public interface OnActivityStateChangedListener {
        void onActivityPause(Activity activity);

        void onActivityResume(Activity activity);
    }

    /**
     * Called when the activity goes into the background.
     */
    @Override
    protected void onPause() {
        // The reset-container flag is turned off on pause. Registered listeners are then notified
        // under the activity's lock, which guards the listener list.
        super.onPause();
       
        if(currentFragment != null && currentFragment.getCommander() != null){
            RootViewerController lRootViewerController = currentFragment.getCommander().getRootViewerController();
            if(lRootViewerController != null){
                lRootViewerController.disableResetContainerBoolean();
            }
        }
        
        synchronized (this) {
            if (activityStateChangedListeners != null) {
                for (int i = 0; i < activityStateChangedListeners.size(); ++i) {
                    OnActivityStateChangedListener listener = activityStateChangedListeners.get(i);
                    listener.onActivityPause(this);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This records that instance state has been saved since the last reset of this flag.
        isSaveStateCalled = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Auto refresh is stopped while the activity is not visible and started again in
        // onRestart.
        atrfStopAutoRefreshInternal();
        if (Commander.isTrackEnabled) {
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        atrfStartAutoRefresh();
    }


    private void setActionBarVisible(boolean show) {
        ActionBar actionBar = getActionBar();
        // The bar is only shown or hidden when its state actually differs.
        if (actionBar.isShowing() != show) {
            if (show) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    private TextView documentOfflineIndicator;

    private void setDocumentOfflineIndicatorVisibility(boolean visible) {
        if (documentOfflineIndicator!=null) {
            // GONE rather than INVISIBLE, so the indicator takes no layout space when hidden. This
            // does nothing before the indicator exists.
            documentOfflineIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setActionBarAnimation() {
        // Clearing pending messages first keeps at most one of each queued, so repeated calls
        // restart the delay instead of stacking hides. Message 8 is sent now and 9 after
        // actionBarDelayMillis (2000 ms).
        removeActionBarAnimation();
        handler.sendEmptyMessage(8);
        handler.sendEmptyMessageDelayed(9, actionBarDelayMillis);
    }

    private static long actionBarDelayMillis = 2000;

    public void removeActionBarAnimation() {
        handler.removeMessages(9);
        handler.removeMessages(8);
    }

    /**
     * Dismisses the group by / page by selector if it is showing.
     */
    public boolean dismissGroupbyDialog(boolean isAnimated) {
        // currentFragment must be non-null. This returns true only if a dialog was showing and has
        // been dismissed.
        Commander lCommander = currentFragment.getCommander();
        RootViewerController lRootViewerController = lCommander == null ? null : lCommander.getRootViewerController();
        GroupbyViewerController controller = null;
        if (lRootViewerController != null) {
            controller = lRootViewerController.getGroupbyViewerController();
        }
        boolean result = false;
        if (controller != null && controller.isGroupbyDialogShowing()) {
            result = true;
            controller.dismissGroupbyDialog(isAnimated);
        }
        return result;
    }

    public void openGroupbyPicker(HashMap<String, String> groupByParams) {
        Commander lCommander = currentFragment.getCommander();
        RootViewerController lRootViewerController = lCommander == null ? null : lCommander.getRootViewerController();
        GroupbyViewerController controller = null;
        if (lRootViewerController != null) {
            controller = lRootViewerController.getGroupbyViewerController();
        }
        if (controller != null && !controller.isGroupbyDialogShowing()) {
            controller.openGroupbyPicker(groupByParams);
        }

    }

    public void openLayoutPicker() {
        Commander lCommander = currentFragment.getCommander();
        RootViewerController lRootViewerController = lCommander == null ? null : lCommander.getRootViewerController();
        LayoutContainerViewerController controller = null;
        if (lRootViewerController != null) {
            controller = lRootViewerController.getLayoutContainerViewerController();
        }
        if (controller != null) {
            controller.openLayoutPicker();
        }
    }

    public void onGroupbyDialogDismissed() {
        if (this.isFullScreenMode()) {
            this.setActionBarAnimation();
        }
    }

    private void setActionBarMenuListener() {
        final ActionBar lActionBar = getActionBar();
        ActionBar.OnMenuVisibilityListener lListener = new ActionBar.OnMenuVisibilityListener() {
            // In full-screen mode, an open overflow menu cancels the auto-hide and closing it
            // restarts the hide.
            public void onMenuVisibilityChanged(boolean isVisible) {
                if (DocumentViewerActivity.this.isFullScreenMode()) {
                    if (isVisible) {
                        DocumentViewerActivity.this.removeActionBarAnimation();
                    } else {
                        DocumentViewerActivity.this.setActionBarAnimation();
                    }
                }
            }
        };
        lActionBar.addOnMenuVisibilityListener(lListener);
        ActionBar.OnMenuVisibilityListener lListenerForGroupbyDialog = new ActionBar.OnMenuVisibilityListener() {
            public void onMenuVisibilityChanged(boolean isVisible) {
                // Opening the menu dismisses the group-by dialog without animation so the two
                // never overlap.
                if (isVisible) {
                    DocumentViewerActivity.this.dismissGroupbyDialog(false);
                }
            }
        };
        lActionBar.addOnMenuVisibilityListener(lListenerForGroupbyDialog);
    }

    public View.OnAttachStateChangeListener getActionBarSpinnerAttachChangeListener() {
        // The listener is created lazily and reused, so the same instance can be attached to and
        // detached from the spinner.
        if (actionBarSpinnerAttachChangeListenner == null) {
            actionBarSpinnerAttachChangeListenner = new View.OnAttachStateChangeListener() {

                @Override
                public void onViewDetachedFromWindow(View v) {
                    if (DocumentViewerActivity.this.isFullScreenMode()) {
                        DocumentViewerActivity.this.setActionBarAnimation();
                    }
                }

                @Override
                public void onViewAttachedToWindow(View v) {
                    // While the spinner is attached, the action bar stays visible, and open
                    // group-by and grid popovers are closed.
                    if (DocumentViewerActivity.this.isFullScreenMode()) {
                        DocumentViewerActivity.this.removeActionBarAnimation();
                    }
                    DocumentViewerActivity.this.dismissGroupbyDialog(false);
                    DocumentViewerActivity.this.dismissAllGridActionPopovers(false);
                }
            };
        }
        return actionBarSpinnerAttachChangeListenner;
    }

    private View.OnClickListener getActionBarToggleViewOnClickListener() {
        if (actionBarToggleViewOnClickListener == null) {
            actionBarToggleViewOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DocumentViewerActivity.this.setActionBarAnimation();
                }
            };
        }
        return actionBarToggleViewOnClickListener;
    }

    private void updateActionBarFullScreen(DocumentFragment df) {
        if (df == null || df.getCommander() == null || df.getCommander().getRootViewerController() == null) {
            return;
        }
        RootViewerContainer viewerContainer = df.getCommander().getRootViewerController().getRootViewerContainer();
        if (viewerContainer == null) {
            return;
        }
        RWDocModel docModel = df.getDocModel();
        // Any pending animation is cancelled before the model check, so a fragment without a doc
        // model still stops an earlier auto-hide.
        removeActionBarAnimation();
        if (docModel == null) {
            return;
        }
        boolean fullScreen = df.isFullScreen();
        boolean showActionBarToggle = fullScreen && df.showActionBarToggle();

        if (fullScreen) {
            // Once action bar is hidden, we'll show an image view so that users can click to show action bar again.
            if (showActionBarToggle) {
                RootViewerContainer rootViewerContainer = df.getCommander().getRootViewerController().getRootViewerContainer();
                // The toggle image is added only once per container, so repeated updates do not
                // stack image views.
                if (!rootViewerContainer.isAddedActionBarToggleImageView()){
                    rootViewerContainer.addActionBarToggleImageView(getNewActionBarToggleImageView(), getActionBarToggleLayoutParams());
                }
            }

            // Start hide action bar animation only when the action bar is already visible.
            if (getActionBar().isShowing()) {
                setActionBarAnimation();
            }
        } else {
            setActionBarVisible(true);
        }
    }

    private ImageView getNewActionBarToggleImageView() {
        ImageView imageView = new ImageView(getApplicationContext());
        imageView.setImageResource(R.drawable.mstr_action_bar_exit_full_screen_dark);
        imageView.setOnClickListener(getActionBarToggleViewOnClickListener());
        return imageView;
    }

    private RelativeLayout.LayoutParams getActionBarToggleLayoutParams() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The toggle image sits at the top right of the container at its natural size.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        return layoutParams;
    }

    /**
     * open the http/url link.
     */
    public void onHttpLink(Bundle bundle) {
        dismissAllInfoWindow();
        String url = bundle.getString("url");
        // The current title is used when the bundle has no "title". Share and annotation are
        // offered only when a doc model is loaded.
        String title = bundle.getString("title", getCurrentTitle());
        Intent intent = new Intent(getApplicationContext(), InlineBrowserActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("showShare", currentFragment.getDocModel() != null && canShare());
        intent.putExtra("showAnnotation", currentFragment.getDocModel() != null && canAnnotate());
        // The browser uses request code 0 and the transaction view uses request code 1, which lets
        // results tell them apart.
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.slide_bottom_enter, R.anim.hold);
    }

    private boolean isConfigOrMatchesDocOr(int configOr, RWDocModel.EnumRWDocOrientationType docOr) {
        // Only portrait and landscape document orientations can match. Any other document
        // orientation type returns false.
        return (configOr == Configuration.ORIENTATION_PORTRAIT && docOr == RWDocModel.EnumRWDocOrientationType.EnumRWDocOrientationTypePortrait) ||
                (configOr == Configuration.ORIENTATION_LANDSCAPE && docOr == RWDocModel.EnumRWDocOrientationType.EnumRWDocOrientationTypeLandscape);
    }

    private void createSensorOrientorListener() {
        if (this.orientationListener == null) {
            // This is a one-shot listener. Once the physical orientation matches the document's
            // orientation, the lock is released to SCREEN_ORIENTATION_USER and the listener turns
            // itself off, so it does not keep overriding the user's rotation.
            this.orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int initOrientation) {
                    if (isSensorOrientationEnabled()) {
                        int orientation = getDeviceOrientation(initOrientation);
                        // A result of -1 means the angle is between the bands or the device is
                        // flat. Such readings are ignored rather than unlocking on an ambiguous
                        // angle.
                        if (orientation != -1 && isConfigOrMatchesDocOr(orientation, getCurrentDocOrientation())) {
                            DocumentViewerActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            setSensorOrientationEnabled(false);
                        }
                    }
                }
            };
        }
    }

    /**
     * The flag and the listener state are kept in step. orientationListener must already exist
     * (see createSensorOrientorListener), or this throws.
     */
    private void setSensorOrientationEnabled(boolean enable) {
        this.sensorOrientationEnabled = enable;
        if (enable) {
            this.orientationListener.enable();
        } else {
            this.orientationListener.disable();
        }
    }

    private boolean isSensorOrientationEnabled() {
        return this.sensorOrientationEnabled;
    }

    /**
     * Maps an OrientationEventListener angle in degrees to a Configuration orientation. Angles
     * within 10 degrees of 0 or 180 give the device's natural orientation, and angles within 10
     * degrees of 90 or 270 give the other one. Anything else, including -1 for a flat device,
     * gives -1. For example, 95 on a natural-portrait phone gives landscape, and 45 gives -1.
     */
    private int getDeviceOrientation(int initOrientation) {
        int o = -1;
        if ((initOrientation >= 350 && initOrientation <= 360) ||
                (initOrientation >= 0 && initOrientation <= 10) ||
                (initOrientation >= 170 && initOrientation <= 190)) {
            // it's some degree close to DeviceDefaultOrientation
            o = getDeviceDefaultOrientation();
        } else if ((initOrientation >= 80 && initOrientation <= 100) ||
                (initOrientation >= 260 && initOrientation <= 280)) {
            // it's some degree close to Opposite DeviceDefaultOrientation
            o = getDeviceDefaultOrientation() == Configuration.ORIENTATION_PORTRAIT ?
                Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        }
        return o;
    }

    private void setDeviceDefaultOrientation() {
        WindowManager windowManager =  (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int configOrientation = getResources().getConfiguration().orientation;
        int rotation = windowManager.getDefaultDisplay().getRotation();

        // A rotation of 0 or 180 means the display is in its natural position, so a landscape
        // config there means the device is naturally landscape. The same holds for 90 or 270 with
        // a portrait config. For example, a tablet at ROTATION_0 reporting landscape is stored as
        // landscape.
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && configOrientation == Configuration.ORIENTATION_LANDSCAPE) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && configOrientation == Configuration.ORIENTATION_PORTRAIT)) {
            this.deviceDefaultOrientation = Configuration.ORIENTATION_LANDSCAPE;
        } else {
            this.deviceDefaultOrientation = Configuration.ORIENTATION_PORTRAIT;
        }
    }

    private int getDeviceDefaultOrientation() {
        return this.deviceDefaultOrientation;
    }

    /**
     * Callback when an ActionBar option is created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.document_viewer_menu, menu);

        // Share and annotation items are hidden when unavailable, not just disabled.
        if (!canShare()) {
            MenuItem shareItem = menu.findItem(R.id.action_share);
            shareItem.setVisible(false);
        }
        if (!canAnnotate()) {
            MenuItem annotationItem = menu.findItem(R.id.action_annotation);
            annotationItem.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (currentFragment == null) {
            return super.onPrepareOptionsMenu(menu);
        }

        // Menu items are enabled only if isActionBarEnabled is true.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setEnabled(isActionBarEnabled());
        }

        MenuItem pageBySelectorItem = menu.findItem(R.id.action_pageby_selection);
        boolean lIsSimpleActionBar = needShowSimpleActionBar();
        boolean lIsModalTableInfoWindow = isShowingModalTabletInfoWindow();
        if (pageBySelectorItem != null) {
            // In the simple action bar these three items are hidden regardless of fragment state.
            // Each icon switches to its "off" drawable when the item is disabled.
            pageBySelectorItem.setVisible(currentFragment.showPageBy() && !lIsSimpleActionBar);
            pageBySelectorItem.setEnabled(isActionBarEnabled() && !lIsModalTableInfoWindow);
            pageBySelectorItem.setIcon(
                pageBySelectorItem.isEnabled() ? R.drawable.mstr_action_bar_page_by_dark : R.drawable.mstr_action_bar_page_by_off);
        }
        MenuItem rePromptItem = menu.findItem(R.id.action_reprompt);
        if (rePromptItem != null) {
            rePromptItem.setVisible(currentFragment.showRepromptIcon() && !lIsSimpleActionBar);
            rePromptItem.setEnabled(isActionBarEnabled() && !lIsModalTableInfoWindow);
            rePromptItem.setIcon(
                rePromptItem.isEnabled() ? R.drawable.mstr_action_bar_filter_dark : R.drawable.mstr_action_bar_filter_off);
        }
        MenuItem offlineTransactionItem = menu.findItem(R.id.action_offline_transaction);
        if (offlineTransactionItem != null) {
            RWOfflineTransactionDef offlineTransactionDef = RWOfflineTransactionDef.getInstance();
            offlineTransactionItem.setVisible(currentFragment.getDocModel() != null && offlineTransactionDef.hasOfflineTrans() && !lIsSimpleActionBar);
            offlineTransactionItem.setEnabled(isActionBarEnabled() && !lIsModalTableInfoWindow);
            offlineTransactionItem.setIcon(
                offlineTransactionItem.isEnabled() ? R.drawable.mstr_action_bar_offline_transactions_dark : R.drawable.mstr_action_bar_offline_transactions_off);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu item is clicked on the actionbar.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_pageby_selection) {
            dismissAllGridActionPopovers(false);

            Commander lCommander = currentFragment.getCommander();
            RootViewerController lRootViewerController = lCommander == null ? null : lCommander.getRootViewerController();
            GroupbyViewerController lGroupbyViewerController = lRootViewerController == null ? null : lRootViewerController.getGroupbyViewerController();

            // The picker only opens once the page-by tree is built. The action bar is shown and
            // kept visible so the auto-hide does not cover the open dialog.
            if(lGroupbyViewerController!= null && lGroupbyViewerController.isPageByTreeBuilt()){
                lGroupbyViewerController.toggleGroupbyDialogShowing(true);
                removeActionBarAnimation();
                setActionBarVisible(true);
            }
        }  else if (id == R.id.action_annotation) {
            handleShareOrAnnotateSelection(false, null);
            return true;
        } else if (id == R.id.action_share) {
            handleShareOrAnnotateSelection(true, null);
            return true;
        } else if (id == R.id.action_reprompt) {
            dismissAllGridActionPopovers(false);
            dismissGroupbyDialog(false);
            rePrompt(false);
        } else if (id == android.R.id.home) {
            // The checks run in priority order: a prompt on the back stack, then a reprompt, then
            // an open info window. Only when none applies does the document close.
            if (currentFragment.hasPromptFragmentAddToBackStack()) {
                onBackPressed();
            } else if (currentFragment.isReprompt()) {
                // The reprompt flag is cleared only after the back navigation has run.
                onBackPressed();
                currentFragment.setReprompt(false);
            } else if (isShowingInfoWindow()) {
                dismissAllInfoWindow();
            } else {

                // Neither earlier branch handled the press, so this leaves the document. Any
                // running request is cancelled before controllers are torn down.
                cancelCurrentRequest();

                if (!usedAsHomeScreen()) {
                    destroyAllViewerControllers();
                    // set the current view after close
                    try {
                        RWDocModel docModel = currentFragment != null ? currentFragment.getDocModel() : null;
                        if (myApp != null && docModel != null) {
                            // Every open fragment's document info ID is collected and reset to 0
                            // before the server's current view is set. A failure is reported, but
                            // the activity still finishes.
                            ArrayList<Integer> closedDocuments = new ArrayList<Integer>();
                            for(DocumentFragment fragment : documentFragments) {
                                closedDocuments.add(fragment.getDocumentInfoID());
                                fragment.setDocumentInfoID(0);
                            }
                            RequestHelper.setCurrentView(myApp, closedDocuments, 0, "", docModel.getProject(), null);
                        }
                    } catch (MSTRException e) {
                        onDocumentExecutionFailed(e.getMessage(), false);
                    }
                    finish();
                } else {
                    // When used as the home screen, the activity stays open. It pops a prompt
                    // fragment if one is on the back stack, closes overlays, and re-enables user
                    // actions.
                    emptyView.setVisibility(View.INVISIBLE);
                    FragmentManager fm = getFragmentManager();
                    if (fm.getBackStackEntryCount() >= 1 && currentFragment.isHasPrompt()) {
                        getFragmentManager().popBackStackImmediate();
                        fm.getBackStackEntryCount();
                    }
                    if (isShowingInfoWindow()) {
                        getRootViewerController().dismissTopVisibleInfoWindow(true);
                    }
                    dismissGroupbyDialog(false);
                    onUpBtnPressedForCustomHomeScreen();
                    Commander.enableUserAction(this);
                }

            }
            // The home button is always consumed. Page-by, reprompt and offline-transaction
            // selections fall through to super.
            return true;
        } else if (id == R.id.action_offline_transaction) {
            showTranspendingView(false);
        }
        return super.onOptionsItemSelected(item);
    }

    // for offline transaction
    @Override
    public void onNetworkConnectivityChanged(boolean isConnected) {
        super.onNetworkConnectivityChanged(isConnected);
        // On reconnect, queued offline transactions are submitted. A toast appears only on
        // success, but the menu is refreshed either way so the offline-transaction item reflects
        // what is still pending.
        if (isConnected) {
            RWOfflineTransactionDef offlineTransactionDef = RWOfflineTransactionDef.getInstance();
            offlineTransactionDef.submitOfflineTransactions(new RWOfflineTransactionDef.SubmitCallback(){
                @Override
                public void onSubmit(boolean isSuccess) {
                    if (isSuccess) {
                        Toast.makeText(myApp, R.string.PENDING_TRANSACTION_SUCCESS, Toast.LENGTH_SHORT).show();
                    }
                    invalidateOptionsMenu();
                }
            });
        }
        // The offline indicator is shown exactly while disconnected.
        setDocumentOfflineIndicatorVisibility(!isConnected);
    }

    /**
     * show the Transpending view.
     */
    public void showTranspendingView(boolean isURLApi) {
        this.dismissGroupbyDialog(false);
        Intent intent = new Intent(this, TranspendingActivity.class);
        intent.putExtra("offsetY", Utils.getActionBarHeight(this));
        // This requires a loaded doc model. offsetY places the view below the action bar, and
        // tablets open it without a transition.
        intent.putExtra("currentDocumentId", currentFragment.getDocModel().getDocID());
        intent.putExtra("isURLApi", isURLApi);
        startActivityForResult(intent, 1);
        if (MstrApplication.getInstance().isTablet()) {
            overridePendingTransition(0, 0);
        }
    }

    public void setResultHandleDelegate(IResultHandleDelegate mResultHandleDelegate) {
        this.mResultHandleDelegate = mResultHandleDelegate;
    }
}
