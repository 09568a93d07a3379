package com.ralrerix.android.ui.activity;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.model.ModelFactory;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.transaction.offline.RWOfflineTransactionDef;
import com.ralrerix.android.stability.StabilityGuard;
import com.ralrerix.android.ui.PerformanceDiagnosis;
import com.ralrerix.android.ui.annotation.AnnotationActivity;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.LayoutContainerViewerController;
import com.ralrerix.android.ui.controller.RootViewerController;
import com.ralrerix.android.ui.fragment.DocumentFragment;
import com.ralrerix.android.ui.fragment.PhoneInfoWindowFragment;
import com.ralrerix.android.ui.view.PromptSummaryHelper;
import com.ralrerix.android.ui.view.transaction.IResultHandleDelegate;
import com.ralrerix.android.ui.view.widget.GMapWidgetViewer;
import com.ralrerix.android.utils.BitmapUtils;
import com.ralrerix.android.utils.FileSharingManager;
import com.ralrerix.android.websdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentViewerActivity extends
        MSTRNonStartupBaseActivity implements
        PromptSummaryHelper.PromptDelegate, DocumentFragment.FragmentChangeListener,
        PhoneInfoWindowFragment.PhoneInfoWindowFragmentStatusListener, StabilityGuard.StabilityDelegate, 
        FragmentManager.OnBackStackChangedListener, Commander.DisableUserActionDelegate {

    /**
     * This interface provides the callback method sent by the
     * {@link DocumentViewerActivity} after its child
     * {@link android.app.Activity} such finishes and expects its parent
     * {@link android.app.Activity} to resume to the top.
     */
    public interface ActivityEntryDelegate {
        public void onActivityDidReturn(String response);
    }
    
    /**
     * Keyed by the request code as a decimal string, so each request code holds at most one
     * waiting delegate.
     */
    private Map<String, ActivityEntryDelegate> activityEntryMap = new HashMap<String, ActivityEntryDelegate>();
    
    /**
     * Action bar
     * 
     */

    private ActionBar actionBar;

    private int configOrientation;

    private DocumentFragment currentFragment;

    private String currentTitle;

    /**
     * Empty view, which is used to display the empty state when entering prompts
     * 
     */
    private View emptyView;

    private IResultHandleDelegate mResultHandleDelegate;

    /**
     * Holds the document fragments. destroyAllViewerControllers walks this list from the end.
     */
    private ArrayList<DocumentFragment> documentFragments = new ArrayList<DocumentFragment>(1);

    private boolean resumeFromInnerActivity = false;
    
    /**
     * Receives the document bitmap on the UI thread.
     */
    public interface OnDocumentBitmapAvailableListener {
        void onDocumentBitmapAvailable(Bitmap bitmap);
    }

    // dispatches the results of child activities by their request code
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Set for every returning child activity, including request codes with no branch below.
        this.resumeFromInnerActivity = true;
        if (requestCode == 10) {
            // a picture was picked; hand its path and description to the waiting delegate
            if ((resultCode == RESULT_OK) && (this.activityEntryMap.containsKey(String.valueOf(requestCode)))) {
                Bundle bundle = data.getExtras();
                String imgUrl = bundle.getString("imagePath");
                String imgDesc = bundle.getString("imageDesc");
                ActivityEntryDelegate delegate = this.activityEntryMap.get(String.valueOf(requestCode));
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("imgurl", imgUrl);
                    jsonObj.put("imgdesc", imgDesc);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                delegate.onActivityDidReturn(jsonObj.toString());
                // Each registered delegate serves a single result, so a new request must register
                // again.
                this.activityEntryMap.remove(String.valueOf(requestCode));
            }
        } else if (requestCode == 11) {
            // This delegate is called with an empty string whatever the result code was.
            if (this.activityEntryMap.containsKey(String.valueOf(requestCode))) {
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                ActivityEntryDelegate delegate = this.activityEntryMap.get(String.valueOf(requestCode));
                delegate.onActivityDidReturn("");
                this.activityEntryMap.remove(String.valueOf(requestCode));
            }
        }  else if (requestCode == 1) {
            // A null intent still refreshes the options menu once no offline transactions remain.
            if (data != null) {
                String response = data.getExtras().getString("result");
                postOfflineTransDocumentExecute(
                        this.currentFragment,
                        response,
                        true,
                        data.getStringExtra("offlineTransactionTimestamp"));
            } else {
                RWOfflineTransactionDef rWOfflineTransactionDef = RWOfflineTransactionDef.getInstance();
                if (!rWOfflineTransactionDef.hasOfflineTrans()) {
                    this.invalidateOptionsMenu();
                }
            }
        } else if (requestCode == 16) {
            // The delegate is cleared after any result, so it is used once. handleResult is only
            // called on RESULT_OK.
            if (mResultHandleDelegate != null) {
                if (resultCode == RESULT_OK) {
                    mResultHandleDelegate.handleResult(data);
                }
                mResultHandleDelegate = null;
            }
        }
    }

    /**
     * Builds the document model from an offline transaction response on a
     * background thread and hands it to the given fragment.
     */
    private void postOfflineTransDocumentExecute(final DocumentFragment docFragment, final String response,
            final boolean success, final String offlineTransactionTimestamp) {
        Runnable r = new Runnable() {
            public void run() {
                try {
                    // The response is dropped if another fragment became current or the activity
                    // is closing while the thread started. User action is still re-enabled so the
                    // screen is not left locked.
                    if (docFragment != DocumentViewerActivity.this.currentFragment 
                            || DocumentViewerActivity.this.isFinishing()) {
                        Commander.enableUserAction(DocumentViewerActivity.this, true, false, false);
                    } else {
                        JSONObject responseJSON = new JSONObject(response);
    
                        if (success) {
                            final PerformanceDiagnosis pd = PerformanceDiagnosis.getInstance();
                            pd.performanceEventFinishes(PerformanceDiagnosis.PerformanceType.REQUEST, null);
                            pd.performanceEventBegins(PerformanceDiagnosis.PerformanceType.MODELCREATION, null);
    
                            final RWDocModel lDocModel = ModelFactory.getInstance().newDocModel(responseJSON);
                            lDocModel.setProject(getProject());
    
                            // A model without data is neither applied to the fragment nor
                            // displayed.
                            if (lDocModel.getData() != null) {
                                docFragment.setDocModel(lDocModel);
                                docFragment.setProject(getProject());
                                docFragment.setDocumentName(lDocModel.getDocName());
                                docFragment.setDocumentID(lDocModel.getDocID());
                                docFragment.setOfflineTransactionTimestamp(offlineTransactionTimestamp);
                                // The previous document info ID is read before it is replaced
                                // below with the response's "pendingDocument" value. optInt yields
                                // 0 when that key is absent, and an ID of 0 skips setCurrentView.
                                final int documentInfoID = docFragment.getDocumentInfoID();
                                if (documentInfoID != 0) {
                                    try {
                                        RequestHelper.setCurrentView(
                                                DocumentViewerActivity.this.myApp,
                                                new ArrayList<Integer>() {{
                                                    this.add(documentInfoID);
                                                }}, 0, "", getProject(), null);
                                    } catch (MSTRException e) {
                                        e.printStackTrace();
                                    }
                                }
    
                                docFragment.setDocumentInfoID(responseJSON.optInt("pendingDocument"));
                                updateCurrentTitle(lDocModel.getDocName());
                                
                                // Prompts already held by the fragment are carried into the new
                                // model only when the response brought none.
                                if (docFragment.getPrompts() != null && lDocModel.getPrompts() == null) {
                                    lDocModel.setPrompts(docFragment.getPrompts());
                                }
                                LayoutContainerViewerController.EnumRotateType rotateType = LayoutContainerViewerController.getRotateType(
                                        DocumentViewerActivity.this,
                                        lDocModel);
    
                                // Only the non-relayout branch closes the MODELCREATION timing and
                                // posts message 2 with the fragment to the handler.
                                if (rotateType == LayoutContainerViewerController.EnumRotateType.EnumRotateTypeRenderNewLayout) {
                                    // load the layout matching the document orientation
                                    LayoutContainerViewerController.loadTargetLayoutBasedOnDocOrientation(
                                            DocumentViewerActivity.this,
                                            lDocModel,
                                            6,
                                            0);
                                } else {
                                    pd.performanceEventFinishes(PerformanceDiagnosis.PerformanceType.MODELCREATION, null);
                                    pd.setDocName(lDocModel.getDocName());
                                    Message message = DocumentViewerActivity.this.handler
                                            .obtainMessage(2);
                                    message.obj = docFragment;
                                    DocumentViewerActivity.this.handler.sendMessage(message);
                                }
                            }
                        } else {
                            onDocumentExecutionFailed(responseJSON.optString("message"), true);
                        }
                    }
                } catch (JSONException e) {
                    // A parse failure reports a generic JSON error with false as the second flag,
                    // unlike the server-message failure path above.
                    onDocumentExecutionFailed(
                            getString(R.string.JSON_ERROR), 
                            false);
                }
            }
        };
        // Parsing and model creation run off the UI thread.
        new Thread(r).start();
    }

    public void rePrompt(boolean partialPrompt) {
        RWDocModel docModel = this.currentFragment.getDocModel();

        String messageID = this.currentFragment.getMessageID();
        this.currentFragment.setReprompt(true);
        
        // Prompts are cached on the fragment from the model on first use. If neither has prompts,
        // they are requested with the fragment's message ID instead.
        if (this.currentFragment.getPrompts() == null) {
            this.currentFragment.setPrompts(docModel.getPrompts());
        }

        if (this.currentFragment.getPrompts() != null) {
            // The empty view is hidden before the prompt UI is shown.
            if (this.emptyView != null && this.emptyView.getVisibility() == View.VISIBLE) {
                this.emptyView.setVisibility(View.GONE);
            }
            // User action is re-enabled so the prompts can be answered. This method requires
            // currentFragment to be set.
            Commander.enableUserAction(this);
            this.currentFragment.displayPromptsUI(this.currentFragment.getPrompts(), 
                    partialPrompt, this);
        } else {
            this.getPrompts(messageID, false, false, -1);
        }
    }

    public void handleShareOrAnnotateSelection(final boolean isShareSelected, final String subject) {
        // Returns without doing anything when the chosen action is not allowed.
        if ((isShareSelected && !canShare()) || (!isShareSelected && !canAnnotate())) {
            return;
        }
        final List<Integer> gMapIDs = GMapWidgetViewer.getGMapFragmentIDs();
        final List<Integer> visibleMapIDs = new ArrayList<Integer>();
        if (gMapIDs != null && gMapIDs.size() != 0) {
            final SparseArray<Bitmap> bitmaps = new SparseArray<Bitmap>(gMapIDs.size());
            Bitmap documentBitmap;
            for (final Integer mapID : gMapIDs) {
                final MapFragment gMapFragment = (MapFragment) getFragmentManager().findFragmentById(mapID);
                if (gMapFragment != null && gMapFragment.isVisible()) {
                    visibleMapIDs.add(mapID);
                    gMapFragment.getMap().snapshot(new GoogleMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap snapshot) {
                            // Snapshots arrive asynchronously. They are keyed by the fragment's
                            // id, which equals mapID because the fragment was found by that id, so
                            // the later bitmaps.get(mapID) finds them.
                            bitmaps.put(gMapFragment.getId(), snapshot);
                        }
                    });
                }
            }
            // With no visible map, the document bitmap is taken synchronously on the calling
            // thread.
            if (visibleMapIDs.size() == 0) {
                documentBitmap = this.getDocumentBitmap(1f, 1f);
                this.startShareOrAnnotate(documentBitmap, isShareSelected, subject);
            } else {
                Runnable shareOrAnnotateTask = new Runnable() {
                    @Override
                    public void run() {
                        Log.i("DocumentView", "starting new runnable");
                        Bitmap finalBitmap = null;

                        // Polls every 100 ms until one snapshot per visible map has been
                        // collected. There is no other exit than interruption.
                        while (bitmaps.size() < visibleMapIDs.size()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                // if waiting is interrupted, just create a bitmap
                                // use the gmap bitmap if exist
                                Log.e("DocumentView", "shareOrAnnotateTask interrupted");
                                // When interrupted, the first non-null snapshot collected so far
                                // is shared or annotated on its own, without the document drawn
                                // over it.
                                for (int index = 0; index < bitmaps.size(); index++) {
                                    Bitmap firstMap = bitmaps.valueAt(index);
                                    if (firstMap != null) {
                                        startShareOrAnnotate(firstMap, isShareSelected, subject);
                                        firstMap.recycle();
                                        bitmaps.clear();
                                        return;
                                    }
                                }
                                // else generate a bitmap without gmap
                                Bitmap documentBitmap = getDocumentBitmap(1f, 1f);
                                startShareOrAnnotate(documentBitmap, isShareSelected, subject);
                                return;
                            }
                        }
                        // Every visible map is composed onto the running result. The first call
                        // builds the document base bitmap because finalBitmap is still null.
                        for (Integer mapID : visibleMapIDs) {
                            
                            MapFragment gMapFragment = (MapFragment)DocumentViewerActivity.this.getFragmentManager().findFragmentById(mapID);
                            Bitmap bmp = bitmaps.get(mapID);
                            finalBitmap = getMapDocumentBitmap(gMapFragment.getView(), bmp, finalBitmap);
                            bitmaps.put(mapID, null);
                            bmp.recycle();
                        }
                        // finalBitmap is recycled as soon as startShareOrAnnotate returns, so
                        // sharing or annotating must finish reading the bitmap before returning.
                        startShareOrAnnotate(finalBitmap, isShareSelected, subject);
                        bitmaps.clear();

                        if (finalBitmap != null) {
                            finalBitmap.recycle();
                        }

                        visibleMapIDs.clear();

                    }
                };
                Thread t = new Thread(shareOrAnnotateTask);
                t.start();
            }
        } else {
            Bitmap documentBitmap = getDocumentBitmap(1f, 1f);
            startShareOrAnnotate(documentBitmap, isShareSelected, subject);
        }
    }

    public void getWholeDocumentBitmap(final OnDocumentBitmapAvailableListener callbackListener, final float scaleX, final float scaleY) {
        // A one-element array so the bitmap can be assigned from inside the anonymous callbacks.
        // The listener is always invoked on the UI thread, and a null listener only skips the
        // notification.
        final Bitmap[] resultBitmap = new Bitmap[1];
        final List<Integer> gMapIDs = GMapWidgetViewer.getGMapFragmentIDs();
        final List<Integer> visibleMapIDs = new ArrayList<Integer>();

        if (gMapIDs != null && gMapIDs.size() != 0) {
            // has google map widget, so get Bitmaps from them to draw
            final SparseArray<Bitmap> bitmaps = new SparseArray<Bitmap>(gMapIDs.size());
            for (int index = 0; index < gMapIDs.size(); index++) {
                Integer mapID = gMapIDs.get(index);
                final MapFragment gMapFragment = (MapFragment) getFragmentManager().findFragmentById(mapID);
                if (gMapFragment != null && gMapFragment.isVisible()) {
                    visibleMapIDs.add(mapID);
                    gMapFragment.getMap().snapshot(new GoogleMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap snapshot) {
                            // Each snapshot is scaled to match the requested document scale. For
                            // example, 800x600 with scaleX = scaleY = 0.5 becomes 400x300, with
                            // Math.round applied to each side.
                            Bitmap resizedBitmap = Bitmap.createScaledBitmap(snapshot,
                                    Math.round(snapshot.getWidth() * scaleX), Math.round(snapshot.getHeight() * scaleY), false);
                            bitmaps.put(gMapFragment.getId(), resizedBitmap);
                            Log.i("DocumentView", "put bitmap, size" + "\uff1a" + resizedBitmap.getWidth()
                                    + ", " + resizedBitmap.getHeight());
                        }
                    });
                }
            }
            // With no visible map, the document bitmap is taken immediately and the listener is
            // notified on the UI thread.
            if (visibleMapIDs.size() == 0) {
                // no visible MapView
                resultBitmap[0] = this.getDocumentBitmap(scaleX, scaleY);
                if (callbackListener != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callbackListener.onDocumentBitmapAvailable(resultBitmap[0]);
                        }
                    });
                }
            } else {
                // wait for the map snapshots on a new thread
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.i("DocumentView", "starting new runnable");
                        boolean interrupted = false;
                        // Waits in 100 ms steps for one scaled snapshot per visible map.
                        while (bitmaps.size() < visibleMapIDs.size()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                // After an interruption, the composition below is skipped, and the
                                // listener receives either the first collected snapshot alone or a
                                // map-less document bitmap.
                                interrupted = true;
                                // if waiting is interrupted, just create a
                                // bitmap
                                // use the gmap bitmap if exist
                                Log.e("DocumentView", "getWholeDocumentBitmap interrupted");

                                boolean returnFirstMap = false;
                                for (int index = 0; index < bitmaps.size(); index++) {
                                    Bitmap firstMap = bitmaps.valueAt(index);
                                    if (firstMap != null) {
                                        resultBitmap[0] = firstMap;
                                        bitmaps.clear();
                                        returnFirstMap = true;
                                        break;
                                    }
                                }
                                if (!returnFirstMap) {
                                    // else generate a bitmap without g map
                                    resultBitmap[0] = getDocumentBitmap(scaleX, scaleY);
                                }
                            }
                        }
                        if (!interrupted) {
                            // not interrupted, build the bitmap
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    for (Integer mapID : visibleMapIDs) {
                                        // draw all bitmaps to final one
                                        MapFragment gMapFragment = (MapFragment) DocumentViewerActivity.this
                                                .getFragmentManager().findFragmentById(mapID);
                                        Bitmap bitmap = bitmaps.get(mapID);
                                        resultBitmap[0] = getMapDocumentBitmap(gMapFragment.getView(), bitmap,
                                                resultBitmap[0]);
                                        bitmaps.put(mapID, null);
                                        bitmap.recycle();
                                    }
                                    bitmaps.clear();
                                    visibleMapIDs.clear();
                                    if (callbackListener != null) {
                                        // notify the listener with complete
                                        // data
                                        callbackListener.onDocumentBitmapAvailable(resultBitmap[0]);
                                    }
                                }
                            });
                        } else if (callbackListener != null) {
                            // interrupted, notify the listener with incomplete
                            // data
                            DocumentViewerActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callbackListener.onDocumentBitmapAvailable(resultBitmap[0]);
                                }
                            });
                        }
                    }
                };
                new Thread(runnable).start();
            }
        } else {
            // when no google map widget, just get the document normally
            Bitmap documentBitmap = this.getDocumentBitmap(scaleX, scaleY);
            resultBitmap[0] = documentBitmap;
            if (callbackListener != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callbackListener.onDocumentBitmapAvailable(resultBitmap[0]);
                    }
                });
            }
        }
    }

    private void startShareOrAnnotate(Bitmap bitmap, boolean isShareSelected, String subject) {
        if (isShareSelected) {
            final String screenshotName = getDocumentScreenshotName();
            FileSharingManager.share(screenshotName, bitmap, this, subject);
        } else {
            this.annotate(bitmap);
        }
    }

    
    /**
     * Destroys the viewer controllers of all document fragments, last one first.
     * 
     */
    private void destroyAllViewerControllers() {
        int fragmentCount = this.documentFragments.size();
        // Runs in reverse order of the fragment list. Fragments without a root controller are
        // skipped.
        for (int i = fragmentCount - 1; i >= 0; i--) {
            DocumentFragment lDocFragment = this.documentFragments.get(i);
            RootViewerController lRootViewerController = getRootViewerControllerOfDocumentFragment(lDocFragment);
            if (lRootViewerController != null) {
                lRootViewerController.destroyControllerUpward();
            }
        }
    }
    
    /**
     * Generates bitmap of the document. If there are infowindows and/or graphs
     * displayed then they're drawn on the bitmap
     * 
     * @return Drawable bitmap of the document
     */
    private Bitmap getDocumentBitmap(float scaleX, float scaleY) {
        View documentView = this.getDocumentView();

        Bitmap bitmap = BitmapUtils.getViewBitmap(documentView);

        Canvas canvas = new Canvas(bitmap);

        // The document view's window position lets the overlays be placed relative to it.
        int[] rootLocation = new int[2];
        getDocumentView().getLocationInWindow(rootLocation);

        // Draws graphs on the canvas, if any exist
        RootViewerController rootController = this.getRootViewerController();
        // Graphs are drawn before info windows, so info windows end up on top. The scale only
        // applies to these overlays, not to the captured view bitmap.
        if (rootController != null) {
            rootController.drawGraphBitmapIfExisting(canvas, rootLocation, rootController, scaleX, scaleY);
        }

        // Draws info windows on the canvas, if any exist
        if (rootController != null) {
            rootController.drawInfowindowBitmapIfExisting(canvas, rootLocation, scaleX, scaleY);
        }
        return bitmap;
    }
    
    private Bitmap getMapDocumentBitmap(View mapView, Bitmap mapBitmap, Bitmap baseBitmap) {
        if (baseBitmap == null) {
            baseBitmap = BitmapUtils.getViewBitmap(getDocumentView());
        }
        int[] mapViewLocations = new int[2];
        int[] rootViewLocations = new int[2];
        mapView.getLocationInWindow(mapViewLocations);
        getDocumentView().getLocationInWindow(rootViewLocations);
        // A new bitmap is created on every call, sized to the base bitmap. With several maps, each
        // combined result becomes the base for the next map, so the maps accumulate.
        Bitmap combinedBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas combinedBitmapCanvas = new Canvas(combinedBitmap);
        // The map snapshot is drawn first at the map view's offset inside the document view, and
        // the document bitmap is then drawn over it. With the default source-over blending, the
        // map shows only where the document bitmap is transparent. For example, a map at window
        // (120, 300) and a document at (0, 100) lands at (120, 200).
        combinedBitmapCanvas.drawBitmap(mapBitmap, mapViewLocations[0] - rootViewLocations[0],
                mapViewLocations[1] - rootViewLocations[1], null);

        combinedBitmapCanvas.drawBitmap(baseBitmap, 0, 0, null);

        return combinedBitmap;
    }

    private View getDocumentView() {
        return findViewById(R.id.content_container);
    }

    private void annotate(Bitmap bitmap) {
        File file;
        final String filename = this.getDocumentScreenshotName();

        // if the bitmap is valid, save it into file and start annotation on it
        try {
            // If saving fails, no annotation is started.
            file = FileSharingManager.saveToInternalStorage(filename, bitmap, this);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (file != null && file.exists()) {
            Intent intent = new Intent(this, AnnotationActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("imageUriString", file.getAbsolutePath());
            bundle.putString("title", filename);
            intent.putExtras(bundle);

            // Request code 0 has no branch in onActivityResult beyond setting
            // resumeFromInnerActivity.
            startActivityForResult(intent, 0);
        }
    }

    private String getDocumentScreenshotName() {
        // The title becomes a file name, so slashes are replaced, for example "Sales/Q1" becomes
        // "Sales_Q1". A null title stays null.
        return (this.currentTitle != null) ? this.currentTitle.replaceAll("/", "_") : this.currentTitle;
    }

    /**
     * Stores the configuration orientation and passes the matching document
     * orientation to the current fragment.
     */
    protected void setCurrentDocOrientation(int configOr) {
        this.configOrientation = configOr;
        // Every configuration value other than portrait, including undefined, maps to landscape.
        RWDocModel.EnumRWDocOrientationType type = this.configOrientation == Configuration.ORIENTATION_PORTRAIT ? 
                RWDocModel.EnumRWDocOrientationType.EnumRWDocOrientationTypePortrait 
                : RWDocModel.EnumRWDocOrientationType.EnumRWDocOrientationTypeLandscape;
        // The orientation is stored even when no fragment is current.
        if (this.currentFragment != null) {
            this.currentFragment.setCurrentOrientation(type);
        }
    }
    
    protected void setCurrentConfigOrientation(Configuration config) {
        // This only stores the orientation and does not notify the fragment, unlike
        // setCurrentDocOrientation.
        this.configOrientation = config.orientation;
    }

    public void onScreenWillRotate(RWDocModel.EnumRWDocOrientationType lOrientation) {
        // Requires currentFragment to be set.
        this.currentFragment.setCurrentOrientation(lOrientation);
    }

    public String getCurrentTitle() {
        return this.currentTitle;
    }

    private void updateCurrentTitle(String lDocName) {
        this.currentTitle = lDocName;
    }

    public ActionBar getActionBarInstance() {
        return this.actionBar;
    }

    private void setActionBarDisplayDocNameText() {
        this.setShowTitleEnabled(true);
        this.setShowSpinnerEnabled(false);
        this.setActionBarTitle(this.currentTitle);
    }

}
