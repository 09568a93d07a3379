package com.ralrerix.android.ui.activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import com.ralrerix.android.infrastructure.DocumentManager;
import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.model.CacheInfo;
import com.ralrerix.android.model.ModelFactory;
import com.ralrerix.android.model.RWLinkParameter;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.prompt.Prompt;
import com.ralrerix.android.model.prompt.Prompts;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.network.RequestTransport;
import com.ralrerix.android.stability.StabilityGuard;
import com.ralrerix.android.ui.PerformanceDiagnosis;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.LayoutContainerViewerController;
import com.ralrerix.android.ui.fragment.DocumentFragment;
import com.ralrerix.android.ui.fragment.PhoneInfoWindowFragment;
import com.ralrerix.android.ui.view.PromptSummaryHelper;
import com.ralrerix.android.utils.LocaleFormatter;
import com.ralrerix.android.websdk.R;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentViewerActivity extends MSTRNonStartupBaseActivity implements
        PromptSummaryHelper.PromptDelegate,
        DocumentFragment.FragmentChangeListener,
        PhoneInfoWindowFragment.PhoneInfoWindowFragmentStatusListener,
        StabilityGuard.StabilityDelegate,
        FragmentManager.OnBackStackChangedListener,
        Commander.DisableUserActionDelegate {

    /**
     * Save current fragment
     */
    private DocumentFragment currentFragment;

    /**
     * Set only while the device is rotating; holds the step that hands the document fragment to
     * the handler.
     */
    private Runnable oneTimeRunnableInLayoutChanged = null;

    private View emptyView;

    /**
     * Handle of the request in flight; each callback clears it when its response arrives.
     */
    private String currentRequest;

    /**
     * Get prompts from HTTP request
     *
     * @param messageID      message ID of the executed document
     * @param loadOnly       Load prompt only
     * @param answerDirectly Answer prompts directly instead of showing the prompt UI
     * @param showPrompts    passed on to the prompts request
     */
    private void getPrompts(final String messageID, final boolean loadOnly, final boolean answerDirectly, int showPrompts) {
        try {
            final RWLinkParameter linkParameter = currentFragment.getLinkParameter();
            // isAlert is true only when a link parameter exists and its prompts require the server
            // application.
            final boolean isAlert = linkParameter != null && linkParameter.promptsRequireServerApplication();
            currentRequest = RequestHelper.getPrompts(myApp, getProject(), messageID, new RequestTransport.Callback() {
                @Override
                public void reportProgress(int progress) {
                }

                @Override
                public void returnResponse(String response, boolean success) {
                    currentRequest = null;
                    try {
                        if (success) {
                            // An empty body or "{}" skips parsing but still reaches the action
                            // below. With loadOnly false and no prompts stored on the fragment,
                            // that ends in the unsupported-prompt failure.
                            if (response != null && response.length() != 0 && !response.equals("{}")) {
                                JSONObject resJson = new JSONObject(response);

                                /*handle locale formats sent with the prompts*/
                                if (resJson.has("lcl_format_xml")) {
                                    LocaleFormatter.getInstance().parseLocaleXML(resJson.optInt("lcl"), resJson.optString("lcl_format_xml"));
                                }

                                Prompts prompts = ModelFactory.getInstance().newPromptList(resJson);
                                if (prompts != null && prompts.getCount() != 0) {
                                    currentFragment.setPrompts(prompts);
                                    if (currentFragment.getDocModel() != null) {
                                        currentFragment.getDocModel().setPrompts(prompts);
                                    }

                                    List<Prompt> promptList = prompts.getPrompts();
                                    if (promptList != null && currentFragment.getCommander() != null) {
                                        for (Prompt p : promptList) {
                                            // Only prompt types 1 and 2 are recorded as tracking
                                            // events; any other type is skipped.
                                            switch (p.getPromptType()) {
                                                case 1: {
                                                    currentFragment.getCommander().addTrackEventData(null, null, "URL API/Link Drill", null, "Answer Prompt-Value Prompt", 1L, true);
                                                    break;
                                                }
                                                case 2: {
                                                    currentFragment.getCommander().addTrackEventData(null, null, "URL API/Link Drill", null, "Answer Prompt-Attribute Element Prompt", 1L, true);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            Runnable action = new Runnable() {
                                @Override
                                public void run() {
                                    // With loadOnly, the prompts are only stored; the options menu
                                    // is rebuilt to reflect them.
                                    if (loadOnly) {
                                        invalidateOptionsMenu();
                                    } else if (currentFragment.getPrompts() != null && currentFragment.getPrompts().getCount() >= currentFragment.getPrompts().getRealCount()) {
                                        if (answerDirectly) {
                                            answerPrompts(false);
                                        } else if (autoAnswerPrompts()) {
                                            autoAnswerPrompts(currentFragment.getPrompts());
                                        } else {
                                            if (emptyView != null && emptyView.getVisibility() == View.VISIBLE) {
                                                emptyView.setVisibility(View.GONE);
                                            }
                                            // User actions are re-enabled so the user can work
                                            // with the prompt UI.
                                            Commander.enableUserAction(DocumentViewerActivity.this, false, false, true);
                                            // The fragment must be attached to the content
                                            // container before its prompt UI can be shown; it is
                                            // tagged with its document ID.
                                            if (!currentFragment.isAdded()) {
                                                FragmentTransaction f = getFragmentManager().beginTransaction();
                                                f.replace(R.id.content_container, currentFragment, currentFragment.getDocumentID());
                                                f.commit();
                                            }

                                            currentFragment.displayPromptsUI(currentFragment.getPrompts(), false, DocumentViewerActivity.this);
                                        }
                                    } else {
                                        // no prompts, or some prompts could not be parsed
                                        onDocumentExecutionFailed(getString(R.string.UNSUPPORTED_PROMPT), true);
                                    }
                                }
                            };
                            Utils.runOnUiThread(DocumentViewerActivity.this, action);
                        } else {
                            // The failure body is parsed as JSON. If it is not JSON, the catch
                            // below reports the exception message with the second argument set to
                            // false.
                            onDocumentExecutionFailed((new JSONObject(response)).optString("message"), true);
                        }
                    } catch (Exception ex) {
                        onDocumentExecutionFailed(ex.getMessage(), false);
                    }
                }
            }, currentFragment.isReport(), LocaleFormatter.getInstance().needLoadLocaleFormats(), showPrompts, isAlert);
        } catch (MSTRException e) {
            // Failing to create the request goes to onRequestFailed; failures after a response
            // arrive go to onDocumentExecutionFailed.
            onRequestFailed(e.getMessage(), false);
        }
    }

    /**
     * Returning true makes getPrompts answer prompts through autoAnswerPrompts(Prompts) instead of
     * showing the prompt UI; here it is always false.
     */
    protected boolean autoAnswerPrompts() {
        return false;
    }

    /**
     * Get document result
     *
     * @param docFragment docFragment
     * @param messageID   messageID
     * @param linkProject linkProject
     */
    private void getDocumentResult(final DocumentFragment docFragment, final String messageID, MobileProjectSettings linkProject) {
        // Disabled until postDocumentExecute finishes or fails.
        Commander.disableUserAction(DocumentViewerActivity.this, null);
        try {
            // Falls back to the activity's project when the link does not name one. That project
            // is also assigned to the resulting model.
            final MobileProjectSettings docProject = linkProject == null ? getProject() : linkProject;
            int pendingDoc = DocumentManager.getPendingDocument();
            int currentDoc = DocumentManager.getCurrentDocument();
            currentRequest = RequestHelper.getExecuteResult(docProject, myApp, getCurrentDocOrientation().getValue(), Utils.getDeviceWidth(this), Utils.getDeviceHeight(this),
                    messageID, shouldCheckSubscriptionCache(docFragment.getDocumentID()), currentDoc, pendingDoc, new RequestTransport.Callback() {
                @Override
                public void reportProgress(int progress) {
                    Commander.setProgressOnDisableView(DocumentViewerActivity.this, progress);
                }

                @Override
                public void returnResponse(String response, boolean success) {
                    currentRequest = null;
                    postDocumentExecute(docFragment, response, success, docProject);
                }
            });

            // Kept so checkCache can cancel this request if the server says the cached result
            // needs an update.
            this.lastGetDocumentResultRequest = this.currentRequest;
        } catch (MSTRException e) {
            onDocumentExecutionFailed(e.getMessage(), false);
        }
    }

    private String lastGetDocumentResultRequest;

    /**
     * Once set, every later postDocumentExecute in the shown code checks the cache.
     */
    private boolean isLinkDrillBacking = false;

    private void getDocumentJSON(final int documentInfoID) {
        try {
            final DocumentFragment df = currentFragment;
            setCurrentDocOrientation(this.getResources().getConfiguration().orientation);
            currentRequest = RequestHelper.getDocumentJSON(this, myApp, documentInfoID, getProject(), new RequestTransport.Callback() {
                @Override
                public void reportProgress(int progress) {
                }

                @Override
                public void returnResponse(String response, boolean success) {
                    // A response for a fragment that has since been replaced only clears the
                    // request.
                    if (df != currentFragment) {
                        currentRequest = null;
                    } else {
                        currentRequest = null;
                        // Setting this flag makes the cache check in postDocumentExecute run
                        // regardless of whether the fragment has already been checked.
                        isLinkDrillBacking = true;
                        postDocumentExecute(df, response, success, null);
                    }
                }
            });
        } catch (MSTRException e) {
            isLinkDrillBacking = false;
            onDocumentExecutionFailed(e.getMessage(), false);
        }

    }

    /**
     * Parsing the response and building the model run on a new background thread; every view
     * change is posted back with runOnUiThread. A response for a fragment that is no longer
     * current, or one that arrives while finishing, is dropped.
     */
    private void postDocumentExecute(final DocumentFragment docFragment, final String response, final boolean success, final MobileProjectSettings project) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                try {
                    if (docFragment == currentFragment && !isFinishing()) {
                        JSONObject json = new JSONObject(response);

                        if (success) {
                            final PerformanceDiagnosis pd = PerformanceDiagnosis.getInstance();
                            pd.performanceEventFinishes(PerformanceDiagnosis.PerformanceType.REQUEST, null);
                            pd.performanceEventBegins(PerformanceDiagnosis.PerformanceType.MODELCREATION, null);

                            final RWDocModel lDocModel = ModelFactory.getInstance().newDocModel(json);

                            //project for switch on fly, for default not switch case, project should be current project
                            if (project == null) {
                                lDocModel.setProject(getProject());
                            } else {//switch case, project should be current switch project.
                                lDocModel.setProject(project);
                            }
                            docFragment.setDocModel(lDocModel);

                            // A link that carries prompt answers, but a model without prompts,
                            // loads the prompts in load-only mode so they are kept without showing
                            // the prompt UI.
                            if (docFragment.getLinkParameter() != null && docFragment.getLinkParameter().hasPromptAnswers() && lDocModel.getPrompts() == null) {
                                //need to load prompt
                                getPrompts(lDocModel.getMessageID(), true, false, 0);
                            }

                            docFragment.setDocumentID(lDocModel.getDocID());
                            docFragment.setDocumentName(lDocModel.getDocName());
                            updateCurrentTitle(lDocModel.getDocName());
                            // Documents opened by drill-down keep their existing full-screen
                            // settings. The action-bar toggle is only shown when the document is
                            // full screen.
                            if (!docFragment.isFromDrillDown()) {
                                docFragment.setIsFullScreen(lDocModel.getIsFullScreen());
                                docFragment.setShowActionBarToggle(lDocModel.getIsFullScreen() && lDocModel.getShowActionBarToggle());
                            }
                            if (!lDocModel.isDocumentSupported()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final AlertDialog alertDialog = new AlertDialog.Builder(DocumentViewerActivity.this).create();
                                        alertDialog.setTitle(lDocModel.getDocName());
                                        alertDialog.setMessage(getString(R.string.VI_NOT_SUPPORTED_MSG));
                                        // Touching outside cannot close the dialog; leaving goes
                                        // through OK or the back key.
                                        alertDialog.setCanceledOnTouchOutside(false);
                                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog, int which) {
                                                onBackPressed();
                                            }
                                        });
                                        // Only the key-up of BACK is consumed, so one press calls
                                        // onBackPressed once and the key-down keeps its default
                                        // handling.
                                        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                            @Override
                                            public boolean onKey(DialogInterface dialog, int keyCode,
                                                                 KeyEvent event) {
                                                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                                                    onBackPressed();
                                                    alertDialog.dismiss();
                                                    return true;
                                                }
                                                return false;
                                            }
                                        });
                                        alertDialog.show();
                                    }
                                });
                            } else if (lDocModel.getData() != null) {
                                setCurrentDocOrientation(getResources()
                                        .getConfiguration().orientation);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again on the UI thread because currentFragment
                                        // can change between the background parse and this posted
                                        // runnable.
                                        if (docFragment == currentFragment && !isFinishing()) {
                                            // Prompts are synced both ways. The fragment's prompts
                                            // fill a model that has none; otherwise the model's
                                            // prompts replace the fragment's.
                                            if (docFragment.getPrompts() != null && lDocModel.getPrompts() == null) {
                                                lDocModel.setPrompts(docFragment.getPrompts());
                                            } else if (lDocModel.getPrompts() != null) {
                                                docFragment.setPrompts(lDocModel.getPrompts());
                                            }
                                            final LayoutContainerViewerController.EnumRotateType rotateType = LayoutContainerViewerController.getRotateType(DocumentViewerActivity.this, lDocModel);
                                            // This branch loads a different layout instead, so the
                                            // MODELCREATION event is not finished and no handler
                                            // message is sent here.
                                            if (rotateType == LayoutContainerViewerController.EnumRotateType.EnumRotateTypeRenderNewLayout) {
                                                LayoutContainerViewerController.loadTargetLayoutBasedOnDocOrientation(
                                                        DocumentViewerActivity.this,
                                                        lDocModel, 6,
                                                        0);
                                            } else {
                                                pd.performanceEventFinishes(PerformanceDiagnosis.PerformanceType.MODELCREATION, null);
                                                pd.setDocName(lDocModel.getDocName());
                                                // The hand-off to the handler is wrapped so that,
                                                // when the device is rotating, it can be held in
                                                // this field and run once later instead of now.
                                                oneTimeRunnableInLayoutChanged = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Message msg = handler.obtainMessage(2);
                                                        msg.obj = docFragment;
                                                        handler.sendMessage(msg);
                                                    }
                                                };
                                                // Only the device-rotation case keeps the runnable
                                                // pending; every other type runs it right away and
                                                // clears the field so it cannot run twice.
                                                if (rotateType != LayoutContainerViewerController.EnumRotateType.EnumRotateTypeRotateDevice) {
                                                    oneTimeRunnableInLayoutChanged.run();
                                                    oneTimeRunnableInLayoutChanged = null;
                                                }
                                            }
                                            // The should-disable-rotation flag is set on every
                                            // path; rotation is locked only when the device is not
                                            // mid-rotation.
                                            Commander.setShouldDisableRotation(DocumentViewerActivity.this, true);
                                            if (rotateType != LayoutContainerViewerController.EnumRotateType.EnumRotateTypeRotateDevice) {
                                                // lock the rotation unless the device is being rotated
                                                Commander.disableRotation(DocumentViewerActivity.this);
                                            }
                                            // The cache is checked once per fragment for cached
                                            // models; going back through a link drill forces a
                                            // check even if one was done.
                                            if ((!docFragment.hasCheckedCache() && docFragment.getDocModel() != null && docFragment.getDocModel().isFromCache())
                                                    || isLinkDrillBacking) {
                                                // Marked before the request, so a re-execution
                                                // started by that check does not trigger another
                                                // check.
                                                docFragment.setCheckedCache(true);
                                                checkCache(docFragment.getDocModel().getCacheInfo(), isLinkDrillBacking);
                                            }

                                        }
                                    }
                                });
                            }
                        } else {
                            onDocumentExecutionFailed(json.optString("message"), true);
                        }
                    } else {
                        // A dropped response must still re-enable user actions, since
                        // getDocumentResult disabled them before sending the request.
                        Commander.enableUserAction(DocumentViewerActivity.this, true, false, false);
                    }
                } catch (JSONException e) {
                    onDocumentExecutionFailed(getString(R.string.JSON_ERROR), false);
                }
            }
        };
        new Thread(action).start();
    }

    /**
     * A null cacheInfo sends no request. disableForNoCacheDoc is passed straight to the
     * cache-check request.
     */
    private void checkCache(CacheInfo cacheInfo, final boolean disableForNoCacheDoc) {
        if (cacheInfo != null) {
            try {
                currentRequest = RequestHelper.checkCache(myApp, cacheInfo, getProject(), disableForNoCacheDoc, new RequestTransport.Callback() {
                    @Override
                    public void reportProgress(int progress) {
                    }

                    @Override
                    public void returnResponse(String response, boolean success) {
                        try {
                            currentRequest = null;
                            // The response is parsed before success is checked, so a non-JSON body
                            // on either path goes to the JSON error handler.
                            JSONObject result = new JSONObject(response);
                            if (success) {
                                boolean needUpdate = result.optBoolean("needUpdate", false);
                                // A failed request, or needUpdate false or absent, leaves the
                                // current document as it is.
                                if (needUpdate) {
                                    //cancel the last document result request
                                    if (lastGetDocumentResultRequest != null && !lastGetDocumentResultRequest.isEmpty()) {
                                        // The pending result would be stale, so it is cancelled
                                        // before the document is executed again.
                                        myApp.getBinaryTransport().cancelRequest(lastGetDocumentResultRequest);
                                    }
                                    currentFragment.setIsUpdatingCache(true);
                                    // The refresh-type disable view restarts at 0 before the
                                    // document is executed again.
                                    Commander.disableUserAction(DocumentViewerActivity.this, Commander.EnumDocumentDisableActionType.EnumDisableTypeRefreshDocument);
                                    Commander.setProgressOnDisableView(DocumentViewerActivity.this, 0);
                                    executeDocument(currentFragment, false, null);
                                }
                            }
                        } catch (JSONException e) {
                            onDocumentExecutionFailed(
                                    getString(R.string.JSON_ERROR), false);
                            e.printStackTrace();
                        }
                    }

                });
            } catch (MSTRException e) {
                // A request that cannot be created is only logged; no failure is reported to the
                // user.
                e.printStackTrace();
            }
        }
    }

    private void checkCacheWithoutDialog(CacheInfo cacheInfo) {
        if (cacheInfo != null) {
            try {
                // User actions are disabled before the request. Each reply path either starts a
                // refresh or resets the loop and re-enables them.
                Commander.disableUserAction(DocumentViewerActivity.this, Commander.EnumDocumentDisableActionType.EnumDisableTypeRefreshDocument);
                currentRequest = RequestHelper.checkCache(myApp, cacheInfo, getProject(), false, new RequestTransport.Callback() {
                    @Override
                    public void reportProgress(int progress) {
                    }

                    @Override
                    public void returnResponse(String response, boolean success) {
                        try {
                            currentRequest = null;
                            JSONObject result = new JSONObject(response);
                            if (success) {
                                boolean needUpdate = result.optBoolean("needUpdate", false);
                                if (needUpdate) {
                                    Commander.setProgressOnDisableView(DocumentViewerActivity.this, 0);
                                    // The refresh takes over the disabled view; the loop is not
                                    // reset on this path.
                                    onRefreshDocument(false);
                                } else {
                                    atrfResetCurrentLoop();
                                    Commander.setProgressOnDisableView(DocumentViewerActivity.this, 100);
                                    Commander.enableUserAction(DocumentViewerActivity.this);
                                }
                            } else {
                                atrfResetCurrentLoop();
                                Commander.setProgressOnDisableView(DocumentViewerActivity.this, 100);
                                Commander.enableUserAction(DocumentViewerActivity.this);
                            }
                        } catch (JSONException e) {
                            atrfResetCurrentLoop();
                            onDocumentExecutionFailed(getString(R.string.JSON_ERROR), false);
                            e.printStackTrace();
                        }
                    }

                });
            } catch (MSTRException e) {
                e.printStackTrace();
                atrfResetCurrentLoop();
            }
        }
    }

}
