/*
 * Holds one document or report on screen: a container view that rendered content is added to, plus
 * the model, renderer, prompts and link parameters tied to that document. Prompts are shown in one
 * of two ways: either a PromptsFragment is pushed onto the activity's back stack, or a tablet
 * dialog activity reports back through the PromptDialogListener callbacks. The
 * isTabletPromptDisplaying flag stops a second display while one is up. A one-permit semaphore
 * created in onCreate serialises rendering: callers acquire it before rendering, and the destroy
 * methods and releaseRenderSemaphore give it back. Layout queries lazily refresh a cached layout
 * definition from the model's current layout key.
 */
package com.ralrerix.android.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.model.RWLinkParameter;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.prompt.Prompts;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWLayoutDef;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.PromptsActivity;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.DocumentRender;
import com.ralrerix.android.ui.controller.RootViewerController;
import com.ralrerix.android.ui.model.DynamicListDataIterator;
import com.ralrerix.android.ui.view.PromptSummaryHelper;
import com.ralrerix.android.ui.view.RootViewerContainer;
import com.ralrerix.android.websdk.R;

import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

public class DocumentFragment extends Fragment implements PromptsActivity.PromptDialogListener {
    /**
     * Implemented by the host activity; onAttach picks it up and onResume reports this fragment to
     * it each time the fragment comes back to the foreground.
     */
    public interface FragmentChangeListener {
        void onFragmentChanged(DocumentFragment fragment);
    }

    /**
     * Values for promptShowingType. With either set, displayPromptsUI skips
     * synchronizeModelToController, which runs only while the type is below 1 (the default is -1).
     */
    public static int ALWAYS_SHOW_PREVIOUS_SELECTION = 1;

    public static int ALWAYS_SHOW_DEFAULT_SELECTION = 2;

    private Commander commander;

    private RWDocModel docModel;

    /**
     * Cached layout definition; updateCurrentLayoutDef replaces it when the model's current layout
     * key no longer matches its node key.
     */
    private RWLayoutDef currentLayout;

    private RWDocModel.EnumRWDocOrientationType docOrientation;

    private View containerView;

    private Prompts prompts;

    /**
     * Reused across prompt displays; displayPromptsUI creates it only when null.
     */
    private PromptsFragment promptsFragment;

    private boolean isReprompt = false;

    private boolean hasPrompt = false;

    /**
     * Set by onDialogShowing and cleared on confirm, cancel or dismissTabletPrompt; while true,
     * displayPromptsUI returns without showing anything.
     */
    private boolean isTabletPromptDisplaying = false;

    private boolean hasMultiLayout = false;

    private boolean hasPageBy = false;

    /**
     * Separate from isFromDrillDown. onAttach reads this flag, so it must be set before the
     * fragment is attached.
     */
    private boolean fromDrill;

    private boolean isReport = false;

    private RWLinkParameter linkParameter;

    /**
     * Also captured from the model by destroyViewerAndModel, so it still answers after the model
     * is dropped.
     */
    private String messageID;

    private DocumentRender docRender;

    /**
     * One permit, so at most one caller holds it between acquireRenderSemaphore and a release.
     */
    private Semaphore renderSemaphore;

    private MobileProjectSettings project;

    private String objectID;

    private FragmentChangeListener fragChangeListener;

    /**
     * Holds the last known layout key, so getCurrentLayoutKey still answers after
     * destroyViewerAndModel clears docModel.
     */
    private String currentLayoutKey;

    private int promptShowingType = -1;

    private boolean hasCheckedCache = false;

    private boolean isFromDrillDown = false;

    private boolean isFullScreen = false;

    private boolean showActionBarToggle = false;

    private boolean isUpdatingCache = false;

    private String documentName;

    private JSONObject subscriptionInfo;

    private int documentInfoID;

    private String offlineTransactionTimestamp;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, so acquire and release calls made before onCreate find it null and do
        // nothing.
        renderSemaphore = new Semaphore(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses an existing view so rendered children survive when the fragment's view is
        // recreated; addContentView may already have inflated it.
        if (containerView == null) {
            containerView = inflater.inflate(R.layout.fragment_container, null);
        }
        return containerView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * May run before onCreateView. In that case it inflates the container through the commander's
     * activity, so the commander must already be set. A null view is ignored.
     */
    public void addContentView(View view) {
        if (view != null) {
            // Create new view if container view is not initialized.
            if (containerView == null) {
                LayoutInflater inflater = commander.getDocumentViewerActivity().getLayoutInflater();
                containerView = inflater.inflate(R.layout.fragment_container, null);
            }

            ((ViewGroup) containerView).addView(view);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (fragChangeListener != null) {
            fragChangeListener.onFragmentChanged(this);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is taken only from activities that implement it; otherwise onResume
        // notifies nobody.
        if (activity instanceof FragmentChangeListener) {
            fragChangeListener = (FragmentChangeListener) activity;
        }
        if (activity instanceof DocumentViewerActivity) {
            // The up arrow is hidden only when the viewer is the home screen and the document was
            // not opened from a drill. For example, a home-screen viewer with fromDrill true still
            // shows it.
            if (((DocumentViewerActivity) activity).usedAsHomeScreen() && !fromDrill) {
                activity.getActionBar().setDisplayHomeAsUpEnabled(false);
            } else {
                activity.getActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // whether it's from drill down
    public void setIsFromDrillDown(boolean isFromDrill) {
        this.isFromDrillDown = isFromDrill;
    }

    public boolean isFromDrillDown() {
        return isFromDrillDown;
    }

    // whether it's full screen mode
    public void setIsFullScreen(boolean isFullScreen) {
        this.isFullScreen = isFullScreen;
    }

    public boolean isFullScreen() {
        return isFullScreen;
    }

    // whether it should show action bar toggle mode
    public void setShowActionBarToggle(boolean bShow) {
        this.showActionBarToggle = bShow;
    }

    public boolean showActionBarToggle() {
        return showActionBarToggle;
    }

    // get/set document id
    public String getDocumentID() {
        return this.objectID;
    }

    public void setDocumentID(String docID) {
        this.objectID = docID;
    }

    public boolean isFromDrill() {
        return fromDrill;
    }

    public void setFromDrill(boolean fromDrill) {
        this.fromDrill = fromDrill;
    }

    public RWDocModel getDocModel() {
        return docModel;
    }

    /**
     * Must not be null. It also adopts the model's project and marks the model as a report or not;
     * the report ID comes from objectID, so setIsReport and setDocumentID should be called first.
     */
    public void setDocModel(RWDocModel docModel) {
        this.docModel = docModel;
        setProject(docModel.getProject());
        docModel.setAsReport(this.isReport);
        if (isReport) {
            docModel.setReportID(this.objectID);
        }
    }

    /**
     * Forwards the back-stack pop so the prompts fragment can update its own navigation state.
     */
    public void onPromptFragmentPopFromBackStack() {
        if (this.getPromptsFragment() != null) {
            this.getPromptsFragment().onPromptFragmentPopFromBackStack();
        }
    }

    public PromptsFragment getPromptsFragment() {
        return promptsFragment;
    }

    public void setPromptsFragment(PromptsFragment promptsFragment) {
        this.promptsFragment = promptsFragment;
    }

    public boolean hasPromptFragmentAddToBackStack() {
        // True only when prompts exist and the prompts fragment has navigated below its root
        // level, so that level can handle the back action.
        return isHasPrompt() && getPromptsFragment() != null && !getPromptsFragment().isAtRootLevel();
    }

    public boolean isReprompt() {
        return isReprompt;
    }

    public void setReprompt(boolean isReprompt) {
        this.isReprompt = isReprompt;
    }

    // Display prompt UIs
    public void displayPromptsUI(Prompts promptsModel, boolean triggerAnswerIfNoListPrompt, Activity activity) {
        // If the prompts fragment is already visible, don't do anything.
        if (promptsFragment != null && promptsFragment.isVisible()) {
            // Only one prompts UI at a time: a visible fragment or an open tablet dialog stops
            // this call.
            return;
        }

        // Return if it's on tablet prompt is displaying.
        if (isTabletPromptDisplaying) {
            return;
        }

        if (promptsModel != null) {
            // Only while no showing type has been chosen (the default -1) is the model synced to
            // its controller before display.
            if (promptShowingType < 1) {
                promptsModel.synchronizeModelToController();
            }
        }

        // This local reads the same field as this.linkParameter. With link parameters present,
        // promptsModel must be a DynamicListDataIterator, because it is cast without a check.
        RWLinkParameter linkParameter = getLinkParameter();
        if (linkParameter != null) {
            // Show all prompts only when reprompting.
            ((DynamicListDataIterator) promptsModel).setShowAllPrompts(isReprompt ? true : false);

            // On a first-time prompt opened from a link, the link parameters pre-answer prompts.
            // If none remain, the activity, which must implement PromptDelegate, answers directly
            // and no fragment is shown.
            if (!isReprompt) {
                promptsModel.setLinkParams(linkParameter);

                // If there's no prompt left to be answered, answer the prompts directly.
                if (((DynamicListDataIterator) promptsModel).getItemCount() == 0) {
                    ((PromptSummaryHelper.PromptDelegate) activity).answerPrompts(triggerAnswerIfNoListPrompt);
                    return;
                }
            }
        }

        if (promptsFragment == null) {
            promptsFragment = new PromptsFragment();
        }

        promptsFragment.setShowType(promptShowingType);

        promptsFragment.setPrompts(promptsModel);
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Both branches add the same fragment to content_container; only the back-stack entry name
        // differs ("reprompt" or "prompt"), so a pop by name can target either one.
        if (isReprompt) {
            transaction.add(R.id.content_container, promptsFragment);
            transaction.addToBackStack("reprompt");
        } else {
            transaction.add(R.id.content_container, promptsFragment);
            transaction.addToBackStack("prompt");
        }

        // commit schedules the transaction, so the fragment is not yet attached when this method
        // returns.
        transaction.commit();
    }

    public boolean isHasPrompt() {
        // Parsed as (hasPrompt || prompts != null) ? true : false, so a prompts model alone is
        // enough, even if the flag was never set.
        return hasPrompt || prompts != null ? true : false;
    }

    public void setHasPrompt(boolean hasPrompt) {
        this.hasPrompt = hasPrompt;
    }

    public boolean isHasMultiLayout() {
        return hasMultiLayout;
    }

    public void setHasMultiLayout(boolean hasMultiLayout) {
        this.hasMultiLayout = hasMultiLayout;
    }

    public boolean isHasPageBy() {
        return hasPageBy;
    }

    public void setHasPageBy(boolean hasPageBy) {
        this.hasPageBy = hasPageBy;
    }

    public int subViewCount() {
        // Returns 0 before any container view has been inflated.
        return containerView == null ? 0 : ((ViewGroup) containerView).getChildCount();
    }

    public void removeAllViews() {

        ViewGroup container = (ViewGroup) containerView;
        // Expects containerView to be inflated already. If the first child is a
        // RootViewerContainer, its controller chain is torn down before the views are detached.
        if (container.getChildCount() > 0) {
            if (container.getChildAt(0) instanceof RootViewerContainer) {
                ((RootViewerContainer) container.getChildAt(0)).getRootViewerController()
                        .destroyControllerUpward();
            }
        }

        ((ViewGroup) containerView).removeAllViews();
    }

    public boolean isReport() {
        return this.isReport;
    }

    public void setIsReport(boolean b) {
        this.isReport = b;
    }

    public Prompts getPrompts() {
        return prompts;
    }

    /**
     * A non-null value sets hasPrompt and passes in the current project, so setProject or
     * setDocModel should come first. Passing null does not clear hasPrompt.
     */
    public void setPrompts(Prompts prompts) {
        this.prompts = prompts;

        if (prompts != null) {
            hasPrompt = true;
            prompts.setProject(project);
        }
    }

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public void setCommander(Commander commander) {
        this.commander = commander;
    }

    public Commander getCommander() {
        return commander;
    }

    public void setCurrentOrientation(RWDocModel.EnumRWDocOrientationType orientation) {
        docOrientation = orientation;
    }

    public RWDocModel.EnumRWDocOrientationType getCurrentOrientation() {
        return docOrientation;
    }

    public boolean showPageBy() {
        updateCurrentLayoutDef();
        // Needs both the page-by flag and a resolved layout; with no layout it answers false
        // without asking the layout.
        return hasPageBy && currentLayout != null ? currentLayout.showPageByBar() : false;
    }

    private void updateCurrentLayoutDef() {
        if (docModel != null) {
            // Compares with equals on the model's key, so the model's current layout key must be
            // non-null here.
            if (currentLayout == null
                    || !docModel.getCurrentLayoutKey().equals(currentLayout.getNodeKey())) {
                //Get the layout definition from doc model
                currentLayout = docModel.getDefinition().getLayoutDef(docModel.getCurrentLayoutKey());

            }
        }
    }

    public boolean showRepromptIcon() {
        updateCurrentLayoutDef();
        // Reads the hasPrompt field itself, not isHasPrompt, so a prompts model alone without the
        // flag yields false.
        return hasPrompt && currentLayout != null ? currentLayout.showRepromptIcon() : false;
    }

    public boolean hasCheckedCache() {
        return hasCheckedCache;
    }

    public void setCheckedCache(boolean hasCheckedCache) {
        this.hasCheckedCache = hasCheckedCache;
    }

    public RWLinkParameter getLinkParameter() {
        return this.linkParameter;
    }

    public void setLinkParameter(RWLinkParameter linkParam) {
        this.linkParameter = linkParam;
    }

    public boolean hasCarryOverGroupBy() {
        boolean bHasCarryGroup = false;
        if (this.linkParameter != null) {
            Map<String, String> linkparams = this.linkParameter.getLinkParams();
            if (linkparams != null) {
                // Only the presence of the "groupByElements" key is checked; its value, even empty
                // or null, does not matter.
                if (linkparams.containsKey("groupByElements")) {
                    bHasCarryGroup = true;
                }
            }
        }
        return bHasCarryGroup;
    }

    public View getContainerView() {
        return containerView;
    }

    /**
     * Saves the layout key and message ID before dropping the model, cancels any running render,
     * clears the views and drops the commander, renderer and listener. With no model, it only
     * releases the render permit.
     */
    public void destroyViewerAndModel() {
        if (docModel != null) // destroy model
        {
            currentLayoutKey = docModel.getCurrentLayoutKey();
            if (docRender != null) {
                docRender.cancelDocumentRendering();
            }

            messageID = docModel.getMessageID();
            docModel = null;
            if (containerView != null) {
                ((ViewGroup) containerView).removeAllViews();
            }
            commander = null;
            docRender = null;
            fragChangeListener = null;

            // trigger gc after a document close
            System.gc();
        }

        // Releases the render permit so that a thread blocked in acquireRenderSemaphore can go on.
        if (renderSemaphore != null) {
            renderSemaphore.release();
        }
    }

    /**
     * Keeps the model and the listener. It cancels an active render; if there is none, it tears
     * down the commander's root controller chain instead.
     */
    public void destroyControllerAndViewer() {
        if (docRender != null) {
            docRender.cancelDocumentRendering();
        } else if (commander != null) {
            RootViewerController rootViewerController = commander.getRootViewerController();
            if (rootViewerController != null) {
                rootViewerController.destroyControllerUpward();
            }
        }

        if (containerView != null) {
            ((ViewGroup) containerView).removeAllViews();
        }

        commander = null;
        docRender = null;

        // trigger gc after a document close
        System.gc();

        if (renderSemaphore != null) {
            renderSemaphore.release();
        }
    }

    public DocumentRender getDocRender() {
        return docRender;
    }

    public void setDocRender(DocumentRender docRender) {
        this.docRender = docRender;
    }

    /**
     * Blocks the calling thread until the permit is free. If the thread is interrupted, the
     * exception is printed and the method returns without holding the permit.
     */
    public void acquireRenderSemaphore() {
        try {
            if (renderSemaphore != null) {
                renderSemaphore.acquire();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void releaseRenderSemaphore() {
        try {
            if (renderSemaphore != null) {
                renderSemaphore.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public MobileProjectSettings getProject() {
        return project;
    }

    public void setProject(MobileProjectSettings project) {
        this.project = project;
    }

    public String getCurrentLayoutKey() {
        // Refreshes the cached key from the model when one is present; otherwise it returns the
        // value saved by destroyViewerAndModel.
        if (docModel != null) {
            currentLayoutKey = docModel.getCurrentLayoutKey();
        }
        return currentLayoutKey;
    }

    public void setIsUpdatingCache(boolean isUpdatingCache) {
        this.isUpdatingCache = isUpdatingCache;
    }

    public boolean isUpdatingCache() {
        return isUpdatingCache;
    }

    /**
     * @return the documentName
     */
    public String getDocumentName() {
        return documentName;
    }

    /**
     * @param documentName the documentName to set
     */
    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public JSONObject getSubscriptionInfo() {
        return subscriptionInfo;
    }

    public void setSubscriptionInfo(JSONObject subscriptionInfo) {
        this.subscriptionInfo = subscriptionInfo;
    }

    public int getDocumentInfoID() {
        return documentInfoID;
    }

    public void setDocumentInfoID(int id) {
        this.documentInfoID = id;

    }

    /**
     * Return whether this fragment has an Document Model.
     */
    public boolean hasDocModel() {
        return this.docModel != null;
    }

    /**
     * Dismiss the dialog for displaying the prompt view on tablets.
     */
    public void dismissTabletPrompt() {
        // Acts only on a recorded dialog activity that is not already finishing, and clears the
        // reference and flag so a new prompt can be shown.
        if (promptsActivity != null && !promptsActivity.isFinishing()) {
            promptsActivity.finish();
            promptsActivity = null;
            isTabletPromptDisplaying = false;
        }
    }

    @Override
    public void onDialogConfirm(Activity dialog) {
        isTabletPromptDisplaying = false;
    }

    @Override
    public void onDialogCancel(Activity dialog) {
        onTabletPromptDismiss();
    }

    @Override
    public void onDialogShowing(Activity dialog) {
        // Records the dialog activity so dismissTabletPrompt can finish it later. The host must be
        // a DocumentViewerActivity, because of the cast below.
        promptsActivity = dialog;
        isTabletPromptDisplaying = true;
        ((DocumentViewerActivity) getActivity()).setDisplayPromptUI(true);
    }

    private Activity promptsActivity;

    private void onTabletPromptDismiss() {
        // Cancelling a first-time prompt also runs the activity's back action. Cancelling a
        // reprompt leaves the document open.
        if (isReprompt() == false) {
            this.getActivity().onBackPressed();
        }

        isTabletPromptDisplaying = false;
        ((DocumentViewerActivity) getActivity()).setDisplayPromptUI(false);
    }

    /**
     * @return the offlineTransactionTimestamp
     */
    public String getOfflineTransactionTimestamp() {
        return offlineTransactionTimestamp;
    }

    /**
     * @param offlineTransactionTimestamp the offlineTransactionTimestamp to set
     */
    public void setOfflineTransactionTimestamp(String offlineTransactionTimestamp) {
        this.offlineTransactionTimestamp = offlineTransactionTimestamp;
    }

    public void setPromptShowingType(int promptShowingType) {
        this.promptShowingType = promptShowingType;
    }

    public int getPromptShowingType() {
        return this.promptShowingType;
    }

}
