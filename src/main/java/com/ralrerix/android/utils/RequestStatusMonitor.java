/*
 * Keeps a process-wide, bounded history of request statuses. add records a request, update fills
 * in the outcome for a matching id, and getRequests hands out a copy. Compound steps lock the list
 * itself, the same lock the synchronized wrapper uses.
 */
package com.ralrerix.android.utils;

import com.ralrerix.android.model.setting.RequestStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RequestStatusMonitor {
    /**
     * When full, add drops the oldest entry first, so at most 1000 entries are kept.
     */
    private static final int MAX_REQUEST_COUNT = 1000;
    private static RequestStatusMonitor instance;
    private List<RequestStatus> requests;

    private RequestStatusMonitor() {
        requests = Collections.synchronizedList(new ArrayList<RequestStatus>());
    }

    public static synchronized RequestStatusMonitor getInstance() {
        if (instance == null) {
            instance = new RequestStatusMonitor();
        }
        return instance;
    }

    /**
     * newInstance may return null, in which case nothing is recorded.
     */
    public void add(String reqId, String paramString) {
        RequestStatus request = RequestStatus.newInstance(reqId, paramString);
        if (request != null) {
            synchronized (requests) {
                if (requests.size() >= MAX_REQUEST_COUNT) {
                    requests.remove(0);
                }
                requests.add(request);
            }
        }
    }

    /**
     * Updates only the first entry with an equal id; an unknown id leaves the list unchanged.
     */
    public void update(String reqId, boolean success, String response) {
        synchronized (requests) {
            for (int i = 0; i < requests.size(); i++) {
                RequestStatus requestStatus = requests.get(i);
                if (requestStatus.getReqId().equals(reqId)) {
                    requestStatus.setStatus(success);
                    requestStatus.setResponse(response);
                    break;
                }
            }
        }
    }

    public void clear() {
        requests.clear();
    }

    /**
     * Returns a new list that callers can iterate freely; the status objects inside are shared.
     */
    public List<RequestStatus> getRequests() {
        return new ArrayList<RequestStatus>(requests);
    }
}
