/*
 * Serialises current-view requests on a single worker thread, collapsing whatever items are queued
 * when a run starts into one request. enqueue adds an Item under the itemQueue lock and submits
 * this runnable only when no run is scheduled. run merges the queue into its last item, sends it
 * through RequestHelper.sendRequest, and blocks until the response arrives. It then resubmits
 * itself if more items came in meanwhile. Only the last merged item's callback is kept, and it is
 * told only if the queue is still empty when the response comes, so superseded requests stay
 * silent.
 */
package com.ralrerix.android.infrastructure;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.network.RequestTransport;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;

public class CurrentViewRequestQueue implements Runnable
{
    /**
     * Eagerly created singleton, so every caller shares one queue and one worker thread.
     */
    private static CurrentViewRequestQueue queue = new CurrentViewRequestQueue();
    /**
     * Also serves as the lock guarding future, so checking and rescheduling a run never race with
     * enqueue.
     */
    private final Queue<Item> itemQueue = new ArrayDeque<Item>();
    /**
     * Null or done means no run is scheduled; enqueue and run both read and write it only while
     * holding itemQueue.
     */
    private Future<?> future;
    /**
     * One thread, so at most one run executes at a time and requests are sent one after another.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Holds the arguments of one enqueue call until they are passed to RequestHelper.sendRequest.
     */
    private static class Item
    {
        public MstrApplication app;
        public String taskId;
        public Map<String, Object> params;
        public MobileProjectSettings project;
        public boolean needLogin;
        public RequestTransport.Callback callback;

        public Item(MstrApplication app, String taskId, Map<String, Object> params,
                MobileProjectSettings project, boolean needLogin, RequestTransport.Callback callback)
        {
            this.app = app;
            this.taskId = taskId;
            this.params = params;
            this.project = project;
            this.needLogin = needLogin;
            this.callback = callback;
        }
    }

    public static CurrentViewRequestQueue getInstance()
    {
        return queue;
    }

    public void enqueue(MstrApplication myApp, String taskId, Map<String, Object> params,
            MobileProjectSettings project, boolean needLogin, RequestTransport.Callback callback)
    {
        synchronized (itemQueue)
        {
            itemQueue.add(new Item(myApp, taskId, params, project, needLogin, callback));

            // Starts a run only when none is pending; otherwise the running pass picks the new
            // item up when it reschedules itself.
            if (future == null || future.isDone())
            {
                future = executor.submit(this);
            }
        }
    }

    @Override
    public void run()
    {
        // Drains the whole queue; it is null only when nothing was queued.
        Item item = mergeItems();
        if (null != item)
        {
            final Item finalItem = item;
            // Zero permits make acquire block until returnResponse releases, holding the worker so
            // the next merged request is not sent before this one answers.
            final Semaphore waitObject = new Semaphore(0);

            RequestTransport.Callback callback = new RequestTransport.Callback()
            {
                @Override
                public void returnResponse(String response, boolean isSessionExpired)
                {
                    // only callback when the last item in queue is complete
                    if (finalItem.callback != null && itemQueue.isEmpty())
                    {
                        finalItem.callback.returnResponse(response, isSessionExpired);
                    }
                    // Released even when the caller is not notified; otherwise the worker would
                    // wait forever.
                    waitObject.release();
                }

                @Override
                public void reportProgress(int progress)
                {
                    if (finalItem.callback != null && itemQueue.isEmpty())
                    {
                        finalItem.callback.reportProgress(progress);
                    }
                }
            };

            try
            {
                RequestHelper.sendRequest(item.app, item.taskId, item.params, item.project, item.needLogin, callback);
                waitObject.acquire();
            }
            catch (Exception e)
            {
                // log the exception
                e.printStackTrace();
            }
        }

        // Items enqueued while the request was in flight did not trigger a submit, because future
        // was not yet done, so they are picked up here.
        synchronized (itemQueue)
        {
            if (!itemQueue.isEmpty())
            {
                // On a single-thread executor this task starts only after the current run returns.
                future = executor.submit(this);
            }
            else
            {
                // Clearing future lets the next enqueue start a fresh run.
                future = null;
            }
        }
    }
    
    /**
     * Polls every queued item and keeps the last. restored becomes the last non-zero "restored"
     * value, and closed gathers the "closed" IDs of all items. If restored is among the closed IDs
     * it is reset to 0, and both are written into the last item's params map, the caller's own
     * map. Example: {restored:5} then {closed:[5,7]} leaves the last item with restored 0 and
     * closed [5,7]; {closed:[3]} then {restored:4} gives restored 4 and closed [3].
     */
    private Item mergeItems()
    {
        Item item = null;
        synchronized (itemQueue)
        {
            int restoredDocument = 0;
            JSONArray closedDocuments = new JSONArray();
            while (!itemQueue.isEmpty())
            {
                item = itemQueue.poll();
                Map<String, Object> params = item.params;

                if (params.containsKey("restored"))
                {
                    int restored = (Integer) params.get("restored");
                    if (restored != 0)
                    {
                        restoredDocument = restored;
                    }
                }
                if (params.containsKey("closed"))
                {
                    JSONArray closed = (JSONArray) params.get("closed");
                    if (closed != null)
                    {
                        for (int i = 0; i < closed.length(); i++)
                        {
                            // optInt yields 0 for an entry that is not a number.
                            closedDocuments.put(closed.optInt(i));
                        }
                    }
                }

                // True only for the last polled item, which is the one returned and sent.
                if (itemQueue.isEmpty())
                {
                    for (int i = 0; i < closedDocuments.length(); i++)
                    {
                        if (closedDocuments.optInt(i) == restoredDocument)
                        {
                            restoredDocument = 0;
                            break;
                        }
                    }
                    item.params.put("restored", restoredDocument);
                    item.params.put("closed", closedDocuments);
                }
            }
        }
        
        return item;
    }
}
