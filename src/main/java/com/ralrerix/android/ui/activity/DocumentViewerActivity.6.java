package com.ralrerix.android.ui.activity;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWLayout;
import com.ralrerix.android.model.rw.RWLayoutDef;
import com.ralrerix.android.network.RequestTransport;
import com.ralrerix.android.stability.StabilityGuard;
import com.ralrerix.android.ui.PerformanceDiagnosis;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.DocumentRender;
import com.ralrerix.android.ui.controller.GridActionPopoverController;
import com.ralrerix.android.ui.controller.RootViewerController;
import com.ralrerix.android.ui.fragment.DocumentFragment;
import com.ralrerix.android.ui.fragment.PhoneInfoWindowFragment;
import com.ralrerix.android.ui.view.PerformanceEndingView;
import com.ralrerix.android.ui.view.PromptSummaryHelper;
import com.ralrerix.android.ui.view.RootViewerContainer;
import com.ralrerix.android.ui.view.selector.SearchViewFragment;
import com.ralrerix.android.ui.view.selector.SelectorViewer;
import com.ralrerix.android.websdk.R;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentViewerActivity extends MSTRNonStartupBaseActivity implements PromptSummaryHelper.PromptDelegate, DocumentFragment.FragmentChangeListener,
      PhoneInfoWindowFragment.PhoneInfoWindowFragmentStatusListener, StabilityGuard.StabilityDelegate, FragmentManager.OnBackStackChangedListener,Commander.DisableUserActionDelegate {

   private enum AutoRefreshStatus {ATRFSTNil, ATRFSTIdle, ATRFSTRunning, ATRFSTTerminated};
   private AutoRefreshStatus atrfStatus;

   private DocumentFragment originalFragment;
   private DocumentFragment currentFragment;
   private GridActionPopoverController mGridActionPopoverController;

   private View emptyView;

   private ArrayList<DocumentFragment> documentFragments = new ArrayList(1);

   private boolean isTouchEventEnabled = true;
   private boolean isInPromptUI = false;
   private boolean isInitialRendering = false;
   private boolean isLinkDrillBacking = false;
   /**
    * This is the inverse of DocumentRender's static ignore flag, read once when the activity is
    * created.
    */
   private boolean renderOffScreenViewerContentInitially = !DocumentRender.ignoreOffScreenControllersStatic;

   private ArrayList<Commander> mCommanderList;
   private String currentRequest;

   /**
    * These runnables wait for the saved state to clear. The list is synchronized because it can be
    * added to from any thread.
    */
   private List<Runnable> queuedOperationsAfterStateSaved = Collections.synchronizedList(new ArrayList(2));
   private boolean isSaveStateCalled;

   private SelectorViewer.AfterSelectorFinishRenderDelegate afterSelectorFinishRenderDelegate;

   /*
    * Get page-by element info
    */
   public void getPageByTree(final RWDocModel lDocModel) {
      if (lDocModel != null) {
         final RWLayout currentLayout = lDocModel.getData().getLayout(lDocModel.getCurrentLayoutKey());
         // The page-by tree is requested only when the current layout has group-bys.
         if (currentLayout != null && currentLayout.getGroupBys() != null) {
            try {

               // The request handle is kept until a response arrives and is cleared on success and
               // on failure.
               currentRequest = RequestHelper.setPageByTree(myApp, lDocModel, new RequestTransport.Callback() {
                  @Override
                  public void returnResponse(String inResponse, boolean status) {
                     currentRequest = null;
                     if (status) {
                        try {
                           JSONObject pageByTreeInfo = new JSONObject(inResponse);
                           currentLayout.getGroupBys().populatePageByInfo(pageByTreeInfo);
                        }catch (JSONException jsonExc) {
                           onDocumentExecutionFailed(getString(R.string.JSON_ERROR), false);
                           jsonExc.printStackTrace();
                        }catch (Exception exc) {
                           onDocumentExecutionFailed(getString(R.string.ERROR), false);
                           exc.printStackTrace();
                        }
                     }else {
                        try {
                           // On failure, the server's "message" field is shown. A body that is not
                           // JSON falls back to the generic JSON error.
                           String errorMsg = new JSONObject(inResponse).optString("message");
                           onDocumentExecutionFailed(errorMsg, true);

                        } catch (JSONException e) {
                           onDocumentExecutionFailed(getString(R.string.JSON_ERROR), false);
                           e.printStackTrace();
                        }catch (Exception e) {
                           onDocumentExecutionFailed(getString(R.string.ERROR), false);
                           e.printStackTrace();
                        }
                     }
                  }

                  @Override
                  public void reportProgress(int bytes) {}
               });
            }
            catch(MSTRException mstrExpection) {
               onDocumentExecutionFailed(mstrExpection.getMessage(), false);
            }
         }
      }
   }

   public void renderDocument(final DocumentFragment docFragment) {
      final RWDocModel model = docFragment.getDocModel();
      if (!isFinishing() && docFragment == currentFragment && model != null) {
         runOrQueueRunnableForStateSaved(new Runnable() {
            @Override
            public void run() {
               // A drilled fragment is swapped into the container only when it was reached by
               // drilling forward and is not already attached; a link-drill back navigation reuses
               // the fragment already shown. The flag is cleared after every render either way.
               if (docFragment.isFromDrill() && !isLinkDrillBacking && !docFragment.isAdded()) {
                  FragmentTransaction transaction = getFragmentManager().beginTransaction();
                  transaction.replace(R.id.content_container, docFragment, docFragment.getDocumentID());
                  transaction.commit();
               }
               isLinkDrillBacking = false;
            }
         });
         final Commander commander = new Commander();
         mCommanderList.add(commander);

         // A render started by auto refresh runs without animation.
         if (getAtrfStatus() == AutoRefreshStatus.ATRFSTRunning) {
            commander.isDisableAnimation = true;
         }
         commander.setDocumentViewerActivity(this);
         commander.setDocumentFragment(docFragment);

         // The old controller and viewer are destroyed before the new commander is attached, so
         // the fragment never holds both.
         docFragment.destroyControllerAndViewer();
         docFragment.setCommander(commander);
         final DocumentRender lRender = new DocumentRender( commander);

         docFragment.setDocRender(lRender);
         // Off-screen controllers are skipped when the initial setting says not to render them.
         lRender.setIgnoreOffScreenControllers(renderOffScreenViewerContentInitially == false);

         lRender.setRenderCallback(new DocumentRender.DocumentRenderCallback() {
            public void onDocumentRenderPhase(int documentRenderPhase) {
               // A cancelled render ends the initial-rendering state but leaves the render
               // semaphore and the commander list as they are.
               if (lRender.isRenderingCancelled()) {
                  isInitialRendering = false;
                  return;
               }
               // A callback from a render whose commander now points to a different fragment is
               // stale: its commander is dropped from the list and the phase is ignored.
               if(commander.getDocumentFragment() != docFragment) {
                  if(mCommanderList.contains(commander)) {
                     mCommanderList.remove(commander);
                  }
                  return;
               }
               PerformanceDiagnosis pd = PerformanceDiagnosis.getInstance();
               if (documentRenderPhase == 2) {
                  final RootViewerController lRootViewerController = lRender.getRootViewerController();
                  emptyView.setVisibility(View.INVISIBLE);
                  //add viewer to the current DocumentFragment
                  if (docFragment.subViewCount() > 0) {
                     docFragment.removeAllViews();
                  }
                  docFragment.addContentView((View)lRootViewerController.getViewer());
                  pd.performanceEventFinishes(PerformanceDiagnosis.PerformanceType.VIEWERCREATION, null);
                  pd.performanceEventBegins(PerformanceDiagnosis.PerformanceType.DRAWING, null);
                  pd.performanceEventBegins(PerformanceDiagnosis.PerformanceType.VIEWERCONTENTRENDER, null);
                  updateActionbar(docFragment);
               } else if (documentRenderPhase == 0) {

                  addVisibleInfoWindowsListener(lRender.getRootViewerController());

                  pd.performanceEventFinishes(PerformanceDiagnosis.PerformanceType.CONTROLLERSBUILDING, null);

               } else if (documentRenderPhase == 4) {
                  runOrQueueRunnableForStateSaved(new Runnable() {
                     @Override
                     public void run() {
                        // The "prompt" entry is popped before "reprompt". Both pops are inclusive
                        // and go through the state-saved queue.
                        getFragmentManager().popBackStackImmediate("prompt", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        getFragmentManager().popBackStackImmediate("reprompt", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                     }
                  });

                  RootViewerController rootViewerController = getRootViewerController();
                  if (rootViewerController != null) {
                     rootViewerController.addDockedSectionsToRootViewerContainer();
                  }

               } else if (documentRenderPhase == 100) {

                  commander.addTrackEventData(null, null, "Document General", null, "Document Render", new Long(1), false);
                  if (mCommanderList.contains(commander)) {
                     mCommanderList.remove(commander);
                  }

                  // delegate for selector finish render
                  if (afterSelectorFinishRenderDelegate != null) {
                     afterSelectorFinishRenderDelegate.onAfterSelectorFinishRender();
                  }
                  pd.performanceEventFinishes(PerformanceDiagnosis.PerformanceType.VIEWERCONTENTRENDER, null);

                  // update the end performance diagnosis view
                  RootViewerContainer rootView = (RootViewerContainer)lRender.getRootViewerController().getViewer();
                  if(rootView != null && rootView.getPerformanceEndingView() != null) {
                     PerformanceEndingView pdEndingView = rootView.getPerformanceEndingView();
                     pdEndingView.setEndPD(true);
                     pdEndingView.invalidate();
                  }

                  // start auto refresh here.
                  AutoRefreshStatus atrfStatus = getAtrfStatus();

                  boolean needShowMessage = true;
                  if (atrfStatus == AutoRefreshStatus.ATRFSTRunning) {
                     // no messages while auto refreshing
                     needShowMessage = false;
                  }

                  // User actions stay disabled when this is the initial render and the fragment is
                  // still updating its cache. In that case the caching flag is also left set.
                  if (!(isInitialRendering == true && docFragment.isUpdatingCache())) {
                     docFragment.setIsUpdatingCache(false);
                     Commander.enableUserAction(DocumentViewerActivity.this,true,needShowMessage,false);
                  }

                  isInitialRendering = false;
                  synchronized (this) {
                     // Each completed render resets the auto refresh cycle before starting it
                     // again.
                     atrfResetCurrentLoop();
                     atrfStartAutoRefresh();
                  }
                  // These clear the render and release the semaphore taken before renderDocument,
                  // so the next render of this fragment can start.
                  docFragment.setDocRender(null);
                  docFragment.releaseRenderSemaphore();
               }
            }
         });

         updateDocumentContainerTopMargin(!docFragment.isFullScreen());

         // With full screen and no action bar toggle, the action bar is hidden and the render
         // starts 250 ms later. The semaphore is taken only inside the delayed runnable.
         if(docFragment.isFullScreen() && !docFragment.showActionBarToggle()) {
            setActionBarVisible(false);
            handler.postDelayed(new Runnable() {
               public void run() {
                  docFragment.acquireRenderSemaphore();
                  lRender.renderDocument(model);
               }
            }, 250L);
         } else {
            docFragment.acquireRenderSemaphore();
            lRender.renderDocument(model);
         }
      }
   }

   /**
    * Fragment transactions committed after the state has been saved throw IllegalStateException,
    * so while isSaveStateCalled is set, work goes into a synchronized list in call order instead
    * of running now.
    */
   public void runOrQueueRunnableForStateSaved(Runnable runnable) {
      if (isSaveStateCalled) {
         queuedOperationsAfterStateSaved.add(runnable);
      } else {
         runnable.run();
      }
   }

   public void updateActionbar(DocumentFragment fragment) {
      if (fragment != null) {
         Commander lCommander = fragment.getCommander();
         // This is null when there is no commander or the commander has no root viewer controller
         // yet.
         final RootViewerController lRootViewerController = lCommander != null && lCommander.getRootViewerController() != null ? lCommander.getRootViewerController() : null;
         final RWDocModel model = fragment.getDocModel();

         updateActionBarFullScreen(fragment);

         String lDocName;
         if (isShowingPhoneInfoWindow() && lRootViewerController.getTopVisiblePanelStackInfoWindow() != null) {
            String ltitle = lRootViewerController.getTopVisiblePanelStackInfoWindow().getInfoWindowTitle();

            lDocName = ltitle;

         } else if (isInPromptUI()) {
            lDocName = getActionBarTitle();

         } else if (model != null) {
            lDocName = model.getDocName();
         } else {
            // With no model and no info window or prompt title, the method returns before setting
            // the title, the layout and page-by flags, or the menu.
            return;
         }

         updateCurrentTitle(lDocName);

         updateActionBarForLayoutsBasedOnOrientation(fragment);

         if (model != null && model.getData() != null) {
            // Only non-info-window layouts count. For example, three layout definitions where one
            // is an info window give 2, so multi-layout is true.
            int layoutSize = 0;

            if(model.getDefinition().hasLayout()) {
               List<RWLayoutDef> layoutDefs= model.getDefinition().getLayoutDefs();
               for(RWLayoutDef lDef : layoutDefs) {
                  if (!lDef.isInfoWindow()) {
                     layoutSize++;
                  }
               }
            }
            fragment.setHasMultiLayout(layoutSize > 1);
            // check if current layout has page-by unit

            RWLayout currentLayout = model.getData().getLayout(model.getCurrentLayoutKey());
            if (currentLayout != null) {
               fragment.setHasPageBy((currentLayout.getGroupBys() != null && currentLayout.getGroupBys().getSize() > 0) ? true : false);
            }

            // check if the document has prompts
            if(model.getPrompts() != null &&  model.getPrompts().getCount() > 0) {
               // This only ever sets the flag to true. A document without prompts leaves the
               // earlier value unchanged.
               fragment.setHasPrompt(true);
            }

            invalidateOptionsMenu();
         }
      }
   }

   private void addVisibleInfoWindowsListener(RootViewerController rootViewerController) {

      RootViewerController.VisibleInfoWindowsChangeListener visibleInfoWindowsChangeListener = new RootViewerController.VisibleInfoWindowsChangeListener() {
         @Override
         public void onVisibleInfoWindowsDidChange(RootViewerController rootViewerController) {
            // While a modal tablet info window is visible, the home button is disabled instead of
            // being refreshed from the back stack.
            if (isShowingModalTabletInfoWindow()) {
               getActionBar().setHomeButtonEnabled(false);
            } else {
               onBackStackChanged();
            }
            invalidateOptionsMenu();
            updateActionBarForLayoutsBasedOnOrientation(currentFragment);
         }
      };
      rootViewerController.regisiterVisibleInfoWindowsChangeListener(visibleInfoWindowsChangeListener);
   }

   @Override
   public void disableActionBarExceptUpButton() {
      // This acts only when the state changes, so repeated calls do not redraw the menu.
      if (isActionBarEnabled == true) {
         isActionBarEnabled = false;
         if (actionBarSpinner != null) {
            actionBarSpinner.setEnabled(isActionBarEnabled() && !isShowingModalTabletInfoWindow() && !isInPromptUI());
         }
         invalidateOptionsMenu();
      }
   }

   @Override
   public void enableActionBar() {
      if (isActionBarEnabled == false) {
         isActionBarEnabled = true;
         if (currentFragment != null) {
            updateActionbar(currentFragment);
         }
      }
   }

   public void setDisplayPromptUI(boolean isPromptUI) {
      if(isPromptUI!=isInPromptUI){
         isInPromptUI = isPromptUI;
         updateActionbar(getCurrentFragment());
      }
   }

   public boolean isInPromptUI() {
      return isInPromptUI;
   }

   public boolean needShowSimpleActionBar() {
      return isShowingPhoneInfoWindow() || isInPromptUI();
   }


   @Override
   public void setTouchEventEnabled(boolean isEnabled) {
      isTouchEventEnabled = isEnabled;
   }

   /**
    * Delegate for Commander
    */
   @Override
   public boolean isTouchEventEnabled() {
      return isTouchEventEnabled;
   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent ev) {
      ActionBar lActionBar = getActionBar();

      float motionY = ev.getRawY();
      int topStatusBarHeight = Utils.getTopStatusBarHeight(this);

      // Touches inside the action bar band still pass when input is disabled. For example, a 24 px
      // status bar and a 56 px bar let y from 24 to 80 through.
      boolean isOnActionBar = lActionBar.isShowing() && motionY >= topStatusBarHeight
            && motionY <= lActionBar.getHeight() + topStatusBarHeight;

      if (isTouchEventEnabled || isOnActionBar) {
         return super.dispatchTouchEvent(ev);
      } else {
         // Returning true consumes the event, so disabled views never receive it.
         return true;
      }
   }

   private boolean isActionBarEnabled = true;

   public boolean isActionBarEnabled() {
      return isActionBarEnabled;
   }

   @Override
   public void onBackPressed() {
      boolean isTablet = MstrApplication.getInstance().isTablet();
      if (!isTablet) {
         // On phones, an open search dialog is closed first and consumes the back press.
         Fragment myFragment = getFragmentManager().findFragmentByTag("search_dialog");
         if (myFragment != null && myFragment instanceof SearchViewFragment && myFragment.isVisible()) {
            ((SearchViewFragment)myFragment).getSelectorViewer().setManipulationFromDialogFlag(true);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(0, R.animator.search_box_slider_out, 0, R.animator.search_box_slider_out);
            ft.remove(myFragment);
            ft.commit();
            return;
         }
      }
      // An open group-by dialog takes priority over every other back action.
      boolean isDismissGroupbyDialog = dismissGroupbyDialog(true);

      if (!isDismissGroupbyDialog) {
         emptyView.setVisibility(View.INVISIBLE);
          /* auto refresh stop. */
         atrfStopAutoRefreshInternal();

         FragmentManager fm = getFragmentManager();
         if (fm.getBackStackEntryCount() >= 1) {
            String name = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            if (name != null) {
               // A "reprompt" entry pops alone. A "prompt" entry pops and then recurses to pop the
               // "reprompt" entry beneath it as well.
               if (name.equals("reprompt")) {
                  getFragmentManager().popBackStackImmediate();
                  return;
               } else if (name.equals("prompt")) {
                  getFragmentManager().popBackStackImmediate();
                  onBackPressed(); // pop reprompt also
                  return;
               }
            }else if (currentFragment.hasPromptFragmentAddToBackStack()){
               getFragmentManager().popBackStackImmediate();
               currentFragment.onPromptFragmentPopFromBackStack();
               return;
            }
         }

         int stackCount = fm.getBackStackEntryCount();
         String fragName = null;

         if(stackCount >= 1){
            FragmentManager.BackStackEntry backstackEntry = fm.getBackStackEntryAt(stackCount - 1);
            fragName = backstackEntry.getName();
         }

         RootViewerController lRootViewerController = getRootViewerController();

         // The order is grid popover, then info window, then the document itself. Only the first
         // match is handled.
         if (mGridActionPopoverController != null && mGridActionPopoverController.isShowing()) {
            mGridActionPopoverController.dismiss(true);
         }else if (isShowingInfoWindow()) {

            lRootViewerController.dismissTopVisibleInfoWindow(true);
         }else if (stackCount == 0 || fragName != null && fragName.equals("document")) {
            if (lRootViewerController != null) {
               lRootViewerController.destroyControllerUpward();
            }

            // When the entry below the document is "infowindow", the fragment third from the top
            // becomes current. With only two entries, the original fragment becomes current
            // instead.
            if(stackCount>=2){
               FragmentManager.BackStackEntry next_backstackEntry = fm.getBackStackEntryAt(stackCount - 2);
               String next_fragName = next_backstackEntry.getName();
               if(next_fragName!=null && next_fragName.equals("infowindow")){
                  DocumentFragment fragment = null;
                  if(stackCount>=3){
                     int fragId = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 3).getId();
                     fragment = (DocumentFragment) fm.findFragmentById(fragId);
                  }else{
                     fragment = originalFragment;
                  }
                  if(fragment!=null) {
                    onFragmentChanged(fragment);
                  }
               }
            }


            ArrayList<Integer> closedDocuments = new ArrayList();
            // When the current fragment is not attached, only the bookkeeping changes and no
            // transaction is made. The restored id is 0 if no fragment remains.
            if (!currentFragment.isAdded() && !documentFragments.isEmpty()) {
               DocumentFragment closedFragment = getLastFragment();
               closedDocuments.add(closedFragment.getDocumentInfoID());
               removeFragment(closedFragment);

               int restoredDocument = 0;
               if (!documentFragments.isEmpty()) {
                  onFragmentChanged(getLastFragment());
                  restoredDocument = currentFragment.getDocumentInfoID();
               }
               setCurrentViewNormally(closedDocuments, restoredDocument);
               Commander.enableUserAction(DocumentViewerActivity.this);
            } else {
               // The closed fragment is removed and the previous one added back in the same
               // transaction.
               FragmentTransaction transaction = getFragmentManager().beginTransaction();
               if (!documentFragments.isEmpty()) {
                  DocumentFragment closedFragment = getLastFragment();
                  closedDocuments.add(closedFragment.getDocumentInfoID());
                  transaction.remove(closedFragment);
                  removeFragment(closedFragment);
               }

               boolean backToFolder = false;
               if (!documentFragments.isEmpty()) {
                  transaction.add(R.id.content_container, getLastFragment());
                  transaction.commit();
                  onFragmentChanged(getLastFragment());
               } else {
                  backToFolder = true;
               }
                cancelCurrentRequest();
               RWDocModel docModel = currentFragment.getDocModel();
               // A restored fragment without a model has not been processed yet, so its view is
               // rebuilt by replaying manipulations.
               if(!backToFolder) {
                  if (docModel != null ) {
                     // document already processed
                     setCurrentViewNormally(closedDocuments, currentFragment.getDocumentInfoID());
                  } else {
                     // document not processed yet
                     setCurrentViewWithReplayManipulation(closedDocuments);
                  }
               } else {
                  // Closing the last document reports 0 as the restored document, re-enables input
                  // and finishes the activity.
                  setCurrentViewNormally(closedDocuments, 0);
                  Commander.enableUserAction(DocumentViewerActivity.this);
                  finish();
               }
            }
         }
      }
   }

}
