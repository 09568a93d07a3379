/*
 * Controls a multimedia widget: it builds the viewer scaled to the template frame, wraps the data
 * wrapper in a data provider, and limits item downloads so that at most three run at once while
 * the rest wait in arrival order. Download handlers are started through addDownloadTask, report
 * completion through endDownloadTask (which starts the next waiting one), and are stopped through
 * the cancel methods. destroyController cancels all downloads and removes the connectivity
 * listener that createViewer registered. Before a file opens in another activity, its URL is
 * stored so that on return the content can be marked as done viewing.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.RectF;
import android.util.Log;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.IViewer;
import com.ralrerix.android.ui.view.widget.MultimediaWidgetDP;
import com.ralrerix.android.ui.view.widget.MultimediaWidgetDownloadHandler;
import com.ralrerix.android.ui.view.widget.MultimediaWidgetViewer;
import com.ralrerix.android.utils.FormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultimediaWidgetViewerController extends WidgetViewerController implements
        DocumentViewerActivity.ActivityEntryDelegate {

    private MultimediaWidgetDP mMultimediaWidgetDP;
    /**
     * Handlers waiting for a free slot, started oldest first.
     */
    private List<MultimediaWidgetDownloadHandler> mDLQueue = new ArrayList<MultimediaWidgetDownloadHandler>();
    /**
     * Handlers whose download has started and has not yet ended or been cancelled.
     */
    private List<MultimediaWidgetDownloadHandler> mCurrentDLQueue = new ArrayList<MultimediaWidgetDownloadHandler>();
    /**
     * Number of started downloads, capped at three by addDownloadTask.
     */
    private int mCurrentDLNum = 0;

    private String mCurrentUrl;

    public MultimediaWidgetViewerController(TemplateViewerController tvc) {
        super(tvc);
    }

    @Override
    public IViewer createViewer() {
        // Converts a copy of the template's backend frame into scaled pixel coordinates for the
        // viewer.
        mActualFrame = FormatUtils.backendRectFToPixelRectFScaled(new RectF(templateViewerController.getActualFrame()),
                getTemplateViewerController());
        mWidgetViewer = null;
        mWidgetViewer = new MultimediaWidgetViewer(mContext, this);
        MstrApplication app = (MstrApplication) getCommander().getDocumentViewerActivity().getApplication();
        // Paired with the unregister call in destroyController, so each created viewer must be
        // followed by destroying the controller.
        app.registerNetworkConnectivityListener(this);
        return mWidgetViewer;
    }

    @Override
    public void handleEvent(HashMap<String, Object> event) {
        super.handleEvent(event);
    }

    @Override
    public void loadModel() {
        super.loadModel();
        loadWidgetProperties();
    }

    @Override
    public void createWidgetDataProvider() {
        mMultimediaWidgetDP = new MultimediaWidgetDP(mDataWrapper);
        mMultimediaWidgetDP.createDP();
    }

    @Override
    public void loadWidgetProperties() {

    }

    @Override
    public void saveStateForRotate() {

    }

    @Override
    public void destroyController() {
        // Downloads are cancelled while the data provider is still available, because it supplies
        // each item's data.
        cancelAllDownload();
        MstrApplication app = (MstrApplication) getCommander().getDocumentViewerActivity().getApplication();
        app.unRegisterNetworkConnectivityListener(this);
        super.destroyController();
    }

    @Override
    public void handleWidgetFrameChanged(){
        doMultimediaUpdate();
    }

    public void doMultimediaUpdate() {
        // The viewer is resized only when the frame-updated flag is set.
        if (mHasFrameUpdated) {
            // need to change frame
            mWidgetViewer.updateFrame();
        }
    }

    public MultimediaWidgetDP getMultimediaWidgetDP() {
        return mMultimediaWidgetDP;
    }

    public void addDownloadTask(MultimediaWidgetDownloadHandler dlh) {

        // For example, while three downloads are running, a fourth handler is queued and starts
        // only when one of the three ends; the handler's position selects its item data.
        if (mCurrentDLNum < 3) {
            mCurrentDLQueue.add(dlh);
            int po = dlh.getPostion();
            Map<String, String> itemData = this.mMultimediaWidgetDP.getItemWithIndex(po);
            dlh.startDownload(itemData);
            mCurrentDLNum++;
        } else {
            mDLQueue.add(dlh);
        }
    }

    public void endDownloadTask(MultimediaWidgetDownloadHandler dlhOld) {
        // This frees one slot on every call, so it must be called exactly once for each started
        // download.
        mCurrentDLNum--;
        if(mCurrentDLQueue.contains(dlhOld)) {
            mCurrentDLQueue.remove(dlhOld);
        }
        if (!mDLQueue.isEmpty()) {

            // Takes the oldest waiting handler and removes it from the queue only after its
            // download has started.
            MultimediaWidgetDownloadHandler dlh = mDLQueue.get(0);
            if (dlh != null) {
                mCurrentDLQueue.add(dlh);
                int po = dlh.getPostion();
                Map<String, String> itemData = this.mMultimediaWidgetDP.getItemWithIndex(po);
                dlh.startDownload(itemData);
                mCurrentDLNum++;

                mDLQueue.remove(0);
            }
        }
    }

    public void cancelDownloadTask(MultimediaWidgetDownloadHandler dlh) {
        int po = dlh.getPostion();
        Map<String, String> itemData = this.mMultimediaWidgetDP.getItemWithIndex(po);
        // A queued handler has not started yet, so it is simply dropped; a running one is
        // cancelled and then ended, which frees its slot for the next waiting handler.
        if (mDLQueue.contains(dlh)) {
            mDLQueue.remove(dlh);
        } else if (mCurrentDLQueue.contains(dlh)) {
            dlh.cancelDownload(itemData);
            endDownloadTask(dlh);
        }
    }

    public void cancelAllDownload() {

        // Running handlers are cancelled with their item data; waiting handlers are discarded
        // without being notified.
        for (MultimediaWidgetDownloadHandler temp : mCurrentDLQueue) {
            int po = temp.getPostion();
            Map<String, String> itemData = this.mMultimediaWidgetDP.getItemWithIndex(po);
            temp.cancelDownload(itemData);
        }
        mCurrentDLQueue.clear();
        mDLQueue.clear();
    }

    public boolean getDatasetValid() {
        return mMultimediaWidgetDP.getDatasetValid();
    }

    public boolean getTemplateValid() {
        return mMultimediaWidgetDP.getTemplateValid();
    }

    public boolean getDataSetEmpty() {
        return this.mMultimediaWidgetDP.getDataSetEmpty();
    }

    public String getDataSetErrmsg() {
        return this.mMultimediaWidgetDP.getErrmsg();
    }

    public void beforeOpenFileActivity(String url, String path, String suffix){
        mCurrentUrl = url;
        // Registers this controller under the file-open request code so that onActivityDidReturn
        // runs when the opened activity returns.
        getCommander().getDocumentViewerActivity().addActivityEntry(String.valueOf(DocumentViewerActivity.MULTIMEDIA_FILEOPEN_REQUEST), this);
    }
    @Override
    public void onActivityDidReturn(String key) {
        try {
            // Marks the stored URL as done viewing; if this fails, the error is only logged.
            RequestHelper.doneViewingContentForURL((MstrApplication)getCommander().getDocumentViewerActivity().getApplication(), mCurrentUrl);
        } catch (MSTRException ignored) {
            Log.v("MultimediaWidget", "doneViewFile failed");
        }
    }
}
