package com.ralrerix.android.model.transaction.offline;

import android.os.Handler;
import android.os.Looper;
import android.widget.BaseExpandableListAdapter;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.network.RequestTransport;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*****************
 * RW offline transaction definition:
 * 
 * Main class responsible for handling all the logics for offline transaction. This is a singleton class.
 * 
 * Information is organized in the order: Project Id -> Document Id -> Document related offline transactions.
 *
 */
public class RWOfflineTransactionDef {
    /**
     * The fields are static, so every instance shares them; each populate call replaces both.
     */
    private static RWOfflineTransactionDef singleton = null;
    private static ArrayList<DocumentOfflineTransactions> mDocTransArrayList;
    private static Set<String> mProjectIDs;

    /**
     * Bound to the main looper so that response handling, list changes and adapter updates run on
     * the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private MstrApplication myApp = MstrApplication.getInstance();
    private ArrayList<WeakReference<OfflineTransactionQueueChangedListener>> mQueueChangedListeners = null;
    private BaseExpandableListAdapter mAdapter = null;

    public interface SubmitCallback {
        void onSubmit(boolean isQueueEmpty);
    }

    /**
     * Submit offline transactions stored in the queue to backend.
     */
    public void submitOfflineTransactions (final SubmitCallback iCallback) {
        // This is a copy, so removing a project from it on success does not touch mProjectIDs.
        final ArrayList<String> projectIdsStrings = getProjectIds();
        // Responses still outstanding; only changed on the main thread.
        final int[] pendingResponses = new int[] { projectIdsStrings.size() };
        for (final String projectId : projectIdsStrings) {
            RequestTransport.Callback submitCallback = new RequestTransport.Callback() {

                @Override
                public void returnResponse(String response, final boolean success) {
                    // Network callbacks may arrive on another thread; all state changes are moved
                    // to the main thread.
                    RWOfflineTransactionDef.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                projectIdsStrings.remove(projectId);
                                // Drops the submitted project's groups from memory before the
                                // server state is fetched again.
                                deleteOfflineTransactionsForProjectId(projectId);
                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                            // Runs once after the last response, success or not, so the queue is
                            // refreshed and the callback fires once.
                            if (--pendingResponses[0] == 0) {
                                updateTransDef(iCallback);
                            }
                        }
                    });
                }

                @Override
                public void reportProgress(int perc) {
                }
            };

            try {
                // If the request cannot be sent, it is counted as a failed response.
                RequestHelper.submitOfflineTransaction(myApp, projectId, submitCallback);
            } catch (MSTRException e) {
                e.printStackTrace();
                submitCallback.returnResponse(null, false);
            }
        }
    }

    /* updates the current transaction definition by querying the server */
    private void updateTransDef(final SubmitCallback iCallback) {
        RequestTransport.Callback callback = new RequestTransport.Callback() {

            @Override
            public void returnResponse(final String response, final boolean success) {
                RWOfflineTransactionDef.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On a failed or empty response the state is kept and iCallback is not
                        // invoked.
                        if (success && response.length() > 0) {
                            RWOfflineTransactionDef tran = getInstance();
                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(response);
                                tran.populate(jsonObject);
                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                }
                                if (iCallback != null) {
                                    // The queue counts as empty when the refreshed data holds no
                                    // project with a document.
                                    iCallback.onSubmit(mProjectIDs.size() == 0);
                                }
                            } catch (JSONException e) {
                                // A response that is not valid JSON leaves the old state and skips
                                // iCallback.
                                e.printStackTrace();
                            }

                        }
                    }
                });
            }

            @Override
            public void reportProgress(int perc) {
            }
        };

        try {
            RequestHelper.getOfflineTransaction(myApp, callback);
        } catch (MSTRException e) {
            e.printStackTrace();
        }
    }

    /**
     * Private constructor for the singleton class.
     */
    private RWOfflineTransactionDef() {
    }

    /**
     * Notifies each listener in <code>mQueueChangedListeners</code> that the queue has changed.
     */
    private void notifyTransactionQueueListeners(int queueSize) {
        synchronized (this) {
            if (mQueueChangedListeners != null) {
                for (WeakReference<OfflineTransactionQueueChangedListener> weakListener : mQueueChangedListeners) {
                    OfflineTransactionQueueChangedListener listener = weakListener.get();
                    if (listener != null) {
                        listener.onTransactionQueueChanged(queueSize);
                    }
                }
            }
        }
    }

    /**
     * Gets the instance of this singleton class.
     * 
     * @return <code>RWOfflineTransactionDef</code> The instance of this singleton class.
     */
    public static RWOfflineTransactionDef getInstance() {
        // Created on first use and reused after that.
        if (singleton == null) {
            singleton = new RWOfflineTransactionDef();
        }
        return singleton;
    }

    /**
     * Checks to see if there are any offline transactions queued.
     * 
     * @return A <code>boolean</code> which is true if there are any offline transactions queued, false otherwise.
     */
    public boolean hasOfflineTrans() {
        // Returns false before the first populate call.
        return mDocTransArrayList != null && mDocTransArrayList.size() > 0;
    }

    /**
     * Gets the group index for the document name of the list of offline transactions queued.
     * 
     * @param iDocumentId The ID of the document.
     * @return An <code>int</code> which represents the index of the queued transactions referred to by the document ID
     *         (returns -1 if the document ID requested is not found).
     */
    public int getGroupIndexForDocument(String iDocumentId) {
        // Needs populate to have run first, because mDocTransArrayList is null until then.
        int transDocCount = mDocTransArrayList.size();
        for (int index = 0; index < transDocCount; index++) {
            DocumentOfflineTransactions docOfflineTrans = mDocTransArrayList.get(index);
            String id = docOfflineTrans.getDocumentId();
            if (iDocumentId.equals(id)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Rebuilds the queued offline transactions from the given JSON and notifies listeners if the queue size changed.
     */
    public void populate(JSONObject iJSONObj) {
        if (iJSONObj != null) {
            Iterator<String> iteratorProj = iJSONObj.keys();
            // The count is taken before the list is replaced, so listeners hear only about changes
            // in the number of document groups.
            int preQueueSize = mDocTransArrayList == null ? 0 : mDocTransArrayList.size();
            mDocTransArrayList = new ArrayList<DocumentOfflineTransactions>();
            mProjectIDs = new HashSet<String>();
            // For each project offline trans id iterate the trans definition inside the project.
            while (iteratorProj.hasNext()) {
                String projectId = iteratorProj.next();
                JSONObject projectTrans = iJSONObj.optJSONObject(projectId);
                // Each project value must be a JSON object; optJSONObject yields null otherwise
                // and keys() would throw.
                Iterator<String> iteratorDoc = projectTrans.keys();
                HashMap<String, DocumentOfflineTransactions> documentTransMap =
                   new HashMap<String, DocumentOfflineTransactions>();
                ArrayList<String> docIDsArrayList = new ArrayList<String>();

                // For each document id in the project trans definition, iterator inside the document definition.
                while (iteratorDoc.hasNext()) {
                    String docId = iteratorDoc.next();
                    docIDsArrayList.add(docId);
                    DocumentOfflineTransactions documentOfflineTransactions = new DocumentOfflineTransactions();
                    // Keys sort in descending string order, for example "300", "200", "100". This
                    // is newest first only when timestamps have equal width: "9" sorts before
                    // "20".
                    documentOfflineTransactions.mDocEntriesMap =
                       new TreeMap<String, TranspendingEntry>(new Comparator<String>() {
                           @Override
                           public int compare(String o1, String o2) {
                               // Reverse order of the timestamp keys.
                               return o2.compareTo(o1);
                           }
                       });
                    JSONObject docTrans = projectTrans.optJSONObject(docId);
                    // A project is recorded only if it holds at least one document.
                    mProjectIDs.add(projectId);

                    documentOfflineTransactions.setProjectId(projectId);
                    documentOfflineTransactions.setDocumentId(docId);
                    documentOfflineTransactions.setDocumentName(docTrans
                       .optString(RWOfflineTransactionConstants.NAME));

                    // Both "pending" and "failed" arrays must be present; optJSONArray returns
                    // null when one is missing.
                    JSONArray pending =
                       docTrans.optJSONArray(RWOfflineTransactionConstants.PENDING);
                    for (int i = 0; i < pending.length(); i++) {
                        JSONObject pendingobj = pending.optJSONObject(i);
                        String keyString =
                           pendingobj.optString(RWOfflineTransactionConstants.TIMESTAMP);
                        // Entries are keyed by timestamp, so a repeated timestamp overwrites the
                        // earlier one. Failed entries are read last and win.
                        documentOfflineTransactions.mDocEntriesMap.put(keyString, new TranspendingEntry(
                           keyString, true));
                    }

                    JSONArray failed =
                       docTrans.optJSONArray(RWOfflineTransactionConstants.FAILED);
                    for (int i = 0; i < failed.length(); i++) {
                        JSONObject pendingobj = failed.optJSONObject(i);
                        String keyString =
                           pendingobj.optString(RWOfflineTransactionConstants.TIMESTAMP);
                        documentOfflineTransactions.mDocEntriesMap.put(keyString, new TranspendingEntry(
                           keyString, false));
                    }
                    documentTransMap.put(docId, documentOfflineTransactions);
                    mDocTransArrayList.add(documentOfflineTransactions);
                }
            }
            int newQueueSize = mDocTransArrayList == null ? 0 : mDocTransArrayList.size();
            // Listeners are not told when only the number of transactions inside the groups
            // changes.
            if (newQueueSize != preQueueSize) {
                notifyTransactionQueueListeners(newQueueSize);
            }
        }
    }

    /**
     * Gets the project ID of the offline transactions at the given index.
     * 
     * @param iPath The index of the offline transaction to retrieve.
     * @return The <code>String</code> of the project ID.
     */
    public String getProjectID(int iPath) {
        return mDocTransArrayList.get(iPath).getProjectId();
    }

    /**
     * Gets the document ID of the document.
     * 
     * @param iPath The index of the document to retrieve.
     * @return The <code>String</code> of the document ID.
     */
    public String getDocumentID(int iPath) {
        return mDocTransArrayList.get(iPath).getDocumentId();
    }

    /**
     * Gets the class of offline transactions of a document.
     * 
     * @param iPath The index of the document to retrieve information for.
     * @return A <code>DocumentOfflineTransactions</code> class of the document.
     */
    public DocumentOfflineTransactions getDocumentOfflineTrans(int iPath) {
        return mDocTransArrayList.get(iPath);
    }

    /**
     * Gets the number of offline transactions for one document.
     * 
     * @param iPath The index of the document to retrieve information for.
     * @return An <code>int</code> which indicates the number of offline transactions.
     */
    public int getOfflineTransCountForGroup(int iPath) {
        // Same as the map's size; each timestamp counts once.
        return getDocumentOfflineTrans(iPath).getDocEntriesMap().values().size();
    }

    /**
     * Gets the name of the document given by the index passed as a parameter.
     * 
     * @param iDocIndex The index of the document.
     * @return A <code>String</code> which indicates the name of the document.
     */
    public String getDocumentNameForGroup(int iDocIndex) {
        return getDocumentOfflineTrans(iDocIndex).getDocumentName();
    }

    /**
     * Gets the count of the offline document transactions.
     * 
     * @return An <code>int</code> which represents the number of offline document transactions.
     */
    public int getDocumentOfflineTransCount() {
        return mDocTransArrayList.size();
    }

    /**
     * Gets the pending status of a transaction of a document.
     * 
     * @param iGroup The index of the document.
     * @param iChild The index of the child of a document.
     * @return A <code>Boolean</code> which indicates whether or not the transaction is pending.
     */
    public Boolean getIsPending(int iGroup, int iChild) {
        DocumentOfflineTransactions test = getDocumentOfflineTrans(iGroup);
        TranspendingEntry entry =
           test.getDocEntriesMap().values().toArray(new TranspendingEntry[0])[iChild];
        return entry.mIsPending;
    }

    /**
     * Gets the timestamp of a transaction of a document.
     * 
     * @param iGroup The index of the document.
     * @param iChild The index of the child of a document.
     * @return A <code>String</code> representing the timestamp of the transaction.
     */
    public String getTimestamp(int iGroup, int iChild) {
        DocumentOfflineTransactions test = getDocumentOfflineTrans(iGroup);
        TranspendingEntry entry =
           test.getDocEntriesMap().values().toArray(new TranspendingEntry[0])[iChild];
        return entry.mTimeStamp;
    }

    /**
     * Deletes one transaction of a document, and the document's group when it becomes empty.
     * 
     * @param iGroup The index of the document.
     * @param iChild The index of the child of a document.
     */
    public void deleteTransactions(int iGroup, int iChild) {
        DocumentOfflineTransactions offlineTrans = getDocumentOfflineTrans(iGroup);
        TranspendingEntry entry =
           offlineTrans.getDocEntriesMap().values().toArray(new TranspendingEntry[0])[iChild];
        String timeStampString = entry.mTimeStamp;
        // Removal is by timestamp key, which is unique within the map.
        offlineTrans.getDocEntriesMap().remove(timeStampString);
        if (offlineTrans.getDocEntriesMap().size() == 0) {
            // A group is removed only when its last entry is gone. Later group indices then shift
            // down by one.
            mDocTransArrayList.remove(iGroup);
            // Listeners receive the number of document groups, not the number of transactions.
            notifyTransactionQueueListeners(mDocTransArrayList.size());
        }
    }

    /**
     * Gets all the project IDs for offline transactions.
     * 
     * @return An <code>ArrayList</code> of <code>String</code>s where each string corresponds to a project ID for
     *         offline transactions.
     */
    public ArrayList<String> getProjectIds() {
        // Returns a new list, so callers may change it freely; it is empty before the first
        // populate.
        return mProjectIDs != null ? new ArrayList<String>(mProjectIDs) : new ArrayList<String>(0);
    }

    /**
     * Clears all offline transactions from memory.
     */
    public void clearOfflineTransactions() {
        // Needs populate to have run first. Listeners and the adapter are not notified here.
        mProjectIDs.clear();
        mDocTransArrayList.clear();
    }

    /**
     * Clears the offline transactions in memory for the given project id.
     * 
     * @param projectIdString The project ID whose offline transactions are removed.
     */
    public void deleteOfflineTransactionsForProjectId(String projectIdString) {
        int removedCount = 0;
        for (int index = 0; index < mDocTransArrayList.size(); index++) {
            DocumentOfflineTransactions docOfflineTrans = mDocTransArrayList.get(index);
            if (docOfflineTrans.mProId.equals(projectIdString)) {
                // Removes the element found at this index; later elements shift left.
                boolean removed = mDocTransArrayList.remove(docOfflineTrans);
                if (mAdapter != null && removed) {
                    mAdapter.notifyDataSetChanged();
                }
                // HashSet removal is harmless when the ID is already gone.
                mProjectIDs.remove(projectIdString);
                if (removed) {
                    removedCount++;
                    // The next element shifted into this index.
                    index--;
                }
            }
        }
        if (removedCount > 0) {
            // One notification after all removals, carrying the remaining group count.
            notifyTransactionQueueListeners(mDocTransArrayList.size());
        }
    }

    /**
     * Add a listener for changes to the transaction queue.
     */
    public void addOfflineTransactionQueueChangedListener(OfflineTransactionQueueChangedListener iListener) {
        // Locks the same monitor as notifyTransactionQueueListeners, so the list is never changed
        // during a notification pass.
        synchronized (this) {
            if (mQueueChangedListeners == null) {
                mQueueChangedListeners = new ArrayList<WeakReference<OfflineTransactionQueueChangedListener>>();
            }

            // A null listener is ignored, though the list is still created.
            if (iListener != null) {
                boolean alreadyAdded = false;
                ArrayList<WeakReference<OfflineTransactionQueueChangedListener>> effectList =
                    new ArrayList<WeakReference<OfflineTransactionQueueChangedListener>>();
                // The list is rebuilt, which drops references whose listeners were already
                // collected.
                for (WeakReference<OfflineTransactionQueueChangedListener> weakListener : mQueueChangedListeners) {
                    OfflineTransactionQueueChangedListener listener = weakListener.get();
                    if (listener != null) {
                        effectList.add(weakListener);
                    }
                    // Identity check, so the same object is never registered twice.
                    if (listener == iListener) {
                        alreadyAdded = true;
                    }
                }

                if (!alreadyAdded) {
                    // Only a weak reference is kept; the caller must hold the listener strongly or
                    // it may be collected and silently stop receiving events.
                    effectList.add(new WeakReference<OfflineTransactionQueueChangedListener>(iListener));
                }

                mQueueChangedListeners = effectList;
            }
        }
    }

    /**
     * Removes a listener for changes to the transaction queue.
     * 
     * @param iListener The listener to remove for changes to the transaction queue.
     */
    public void removeOfflineTransactionQueueChangedListener(OfflineTransactionQueueChangedListener iListener) {
        synchronized (this) {
            if (mQueueChangedListeners != null) {
                ArrayList<WeakReference<OfflineTransactionQueueChangedListener>> effectList =
                    new ArrayList<WeakReference<OfflineTransactionQueueChangedListener>>();
                for (WeakReference<OfflineTransactionQueueChangedListener> weakListener : mQueueChangedListeners) {
                    OfflineTransactionQueueChangedListener listener = weakListener.get();
                    if (listener != null) {
                        // Collected references are dropped here as well.
                        if (listener != iListener) {
                            effectList.add(weakListener);
                        }
                    }
                }
                mQueueChangedListeners = effectList;
            }
        }
    }

    public interface OfflineTransactionQueueChangedListener {
        /**
         * iQueueSize is the number of document groups still queued.
         */
        void onTransactionQueueChanged(int iQueueSize);
    }

    /**
     * Internal class for organizing all the pending status and document name of one document.
     */
    private class DocumentOfflineTransactions {
        private String mProId;
        private String mDocId;
        private String mDocName;
        private TreeMap<String, TranspendingEntry> mDocEntriesMap;

        public DocumentOfflineTransactions() {
        }

        /**
         * Gets the project ID of the document.
         * 
         * @return A <code>String</code> of the project ID.
         */
        public String getProjectId() {
            return mProId;
        }

        /**
         * Sets the project ID for the document.
         * 
         * @param iProjectId The new project ID for the document.
         */
        public void setProjectId(String iProjectId) {
            mProId = iProjectId;
        }

        /**
         * Gets the document ID of the document.
         * 
         * @return A <code>String</code> of the document ID.
         */
        public String getDocumentId() {
            return mDocId;
        }

        /**
         * Sets the document ID for the document.
         * 
         * @param iDocuId The new document ID for the document.
         */
        public void setDocumentId(String iDocuId) {
            mDocId = iDocuId;
        }

        /**
         * Gets the document name of the document.
         * 
         * @return A <code>String</code> of the document name.
         */
        public String getDocumentName() {
            return mDocName;
        }

        /**
         * Sets the document name for the document.
         * 
         * @param iDocuName The new document name for the document.
         */
        public void setDocumentName(String iDocuName) {
            mDocName = iDocuName;
        }

        /**
         * Gets the map of Document Entries.
         * 
         * @return A <code>TreeMap</code> containing Document Entries.
         */
        public TreeMap<String, TranspendingEntry> getDocEntriesMap() {
            return mDocEntriesMap;
        }
    }

    /**
     * Internal class for organizing the pending status and the timestamp of one transaction.
     */
    private class TranspendingEntry {
        private String mTimeStamp;
        private boolean mIsPending;

        /**
         * Constructor for the internal class TranspendingEntry for RWOfflineTransactions.
         */
        TranspendingEntry(String iTimeStamp, boolean iIsPending) {
            mTimeStamp = iTimeStamp;
            mIsPending = iIsPending;
        }
    }

    /**
     * Sets the Expandable List Adapter.
     */
    public void setOfflineTransactionListAdapter(BaseExpandableListAdapter myExpandableListAdapter) {
        // The adapter is held strongly and refreshed whenever a submit or deletion changes the
        // groups; pass null to stop those updates.
        mAdapter = myExpandableListAdapter;
    }
}
