/*
 * Times one diagnosis session through a single shared instance and writes the results to the
 * Android log. start() stamps the session start, sets the started flag and empties four lists.
 * While a session runs, begin calls add items to waiting lists and finish calls record end times.
 * Requests are paired with their begin item by identifier at finish time. Events are paired only
 * inside end(), which then builds the report with generateDetailLogs(), logs each line and clears
 * all lists.
 */
package com.ralrerix.android.ui;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers reach the shared instance through getInstance(); begin and finish calls made while no
 * session is started are ignored.
 */
public class PerformanceDiagnosis {
    
    /**
     * Each list is synchronized for single add, remove or clear calls. The for-each loops in this
     * class, except the one in performanceRequestFinishes(), iterate them without holding the list lock.
     */
    private List<PerformanceEventItem> waitingEvents;
    /**
     * Holds finish records for events; their start times are copied in from waitingEvents by
     * processPerformanceEvents().
     */
    private List<PerformanceEventItem> completeEvents;
    /**
     * Requests that have begun but not finished, looked up by identifier in
     * performanceRequestFinishes().
     */
    private List<PerformanceRequestItem> waitingRequests;
    /**
     * Finished requests with both times set; only these appear in the "Request Process Stats"
     * section.
     */
    private List<PerformanceRequestItem> completeRequests;
    /**
     * Printed only in the report header; if it was never set, the header shows "null".
     */
    private String docName;

    /**
     * Overrides the session start, which is the zero point for every "starts at" and "ends at"
     * offset in the report.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * end() overwrites this value with the current time before the report is built.
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }
    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance() as the
     * only way to reach an instance.
     */
    private static final PerformanceDiagnosis instance = new PerformanceDiagnosis();
    private long startTime;
    private long endTime;
    /**
     * Gates every begin and finish recorder and end(); start() sets it and end() clears it.
     */
    private boolean hasStarted;
    private static final String TAG = "MSTR";
    
    private PerformanceDiagnosis(){
        waitingEvents = Collections.synchronizedList(new ArrayList<PerformanceEventItem>());
        completeEvents = Collections.synchronizedList(new ArrayList<PerformanceEventItem>());
        waitingRequests = Collections.synchronizedList(new ArrayList<PerformanceRequestItem>());
        completeRequests = Collections.synchronizedList(new ArrayList<PerformanceRequestItem>());
    }
    
    public static PerformanceDiagnosis getInstance(){
        return instance;
    }
    
    /**
     * Calling this during a running session restarts the clock and discards everything recorded so
     * far.
     */
    public void start(){
        startTime = System.currentTimeMillis();
        hasStarted = true;
        clearLists();
    }
    
    /**
     * The order of steps matters. endTime is stamped first so that Total Time ends here. Events
     * are paired before printLog() so that each has a start time. The lists are cleared only after
     * printing. A second end() without a new start() does nothing.
     */
    public void end(){
        if (hasStarted) {
            endTime = System.currentTimeMillis();
            processPerformanceEvents();
            printLog();
            hasStarted = false;
            clearLists();
        }
    }
    
    public void clearLists(){
        waitingEvents.clear();
        completeEvents.clear();
        waitingRequests.clear();
        completeRequests.clear();
    }
    
    /**
     * The description is the "taskId" string inside the action's "params" object. It stays null
     * when "params" is absent. It is an empty string when "params" has no taskId, because
     * org.json's optString returns "" for a missing key.
     */
    public void performanceRequestBegins(String identifier, String action){
        if (hasStarted) {
            PerformanceRequestItem perfRequest = new PerformanceRequestItem();
            perfRequest.setRequestID(identifier);
            perfRequest.setStartTime(System.currentTimeMillis());
            try {
                JSONObject actionJSON = new JSONObject(action);
                JSONObject paramsJSON = actionJSON.optJSONObject("params");
                String taskId = paramsJSON != null ? paramsJSON.optString("taskId") : null;
                perfRequest.setRequestDesc(taskId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Added even when the action text is not valid JSON, so the finish call can still pair
            // it by identifier; its description then stays null.
            waitingRequests.add(perfRequest);
        }
    }
    
    /**
     * Only the first waiting request with an equal identifier is finished, so duplicates are
     * closed one per call in the order they began. Unknown identifiers are ignored.
     */
    public void performanceRequestFinishes(String identifier){
        if (hasStarted) {
            long endTime = System.currentTimeMillis();
            // The list lock is held for the whole scan so other threads cannot add or remove items
            // mid-iteration. Removing inside the loop works only because the loop breaks right
            // after.
            synchronized (waitingRequests) {
                for (PerformanceRequestItem requestItem : waitingRequests) {
                    if (requestItem.getRequestID().equals(identifier)) {
                        requestItem.setEndTime(endTime);
                        waitingRequests.remove(requestItem);
                        completeRequests.add(requestItem);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Records only a start time; the controller is kept so that per-controller event types can be
     * paired with their own finish.
     */
    public void performanceEventBegins(PerformanceType type, Object controller){
        if (hasStarted) {
            PerformanceEventItem eventItem = new PerformanceEventItem();
            eventItem.setStartTime(System.currentTimeMillis());
            eventItem.setType(type);
            eventItem.setController(controller);
            waitingEvents.add(eventItem);
        }
    }
    
    /**
     * Creates a new item holding only an end time instead of finding the waiting one; its start
     * time stays 0 until processPerformanceEvents() pairs it.
     */
    public void performanceEventFinishes(PerformanceType type, Object controller){
        if (hasStarted) {
            PerformanceEventItem eventItem = new PerformanceEventItem();
            eventItem.setEndTime(System.currentTimeMillis());
            eventItem.setType(type);
            eventItem.setController(controller);
            completeEvents.add(eventItem);
        }
    }
    
    /**
     * Each finished event takes its start time from the first matching waiting event. Waiting
     * events are not used up. If DRAWING begins at 100 and 300 and finishes at 200 and 400, both
     * finishes get start 100, giving 100 and 300 ms. Finishes with no match are dropped so they
     * never report a duration counted from 0.
     */
    public void processPerformanceEvents(){
        // Removals are collected here and applied after the loop, because removing from
        // completeEvents while iterating it would throw ConcurrentModificationException.
        List<PerformanceEventItem> removeList = new ArrayList<PerformanceEventItem>();
        for (PerformanceEventItem completeEvent : completeEvents) {
            boolean typeNotFound = true;
            for (PerformanceEventItem waitingEvent : waitingEvents) {
                if (performanceEventMatches(waitingEvent, completeEvent.type, completeEvent.controller)) {
                    typeNotFound = false;
                    completeEvent.startTime = waitingEvent.startTime;
                    break;
                }
            }
            if (typeNotFound) {
                removeList.add(completeEvent);
            }
        }
        completeEvents.removeAll(removeList);
    }
    
    /**
     * The two per-controller types must match on both type and controller, and a null controller
     * on the finish call never matches. Every other type matches on type alone.
     */
    private boolean performanceEventMatches(PerformanceEventItem perfEvent, PerformanceType type, Object controller){
        boolean ret = false;
        
        if (type == PerformanceType.CONTROLLERLOADINGMODEL || type == PerformanceType.CONTROLLINGPOPULATINGCONTENTS) {
            if (perfEvent.type.equals(type) && controller != null && perfEvent.controller.equals(controller)) {
                ret = true;
            } else {
                ret = false;
            }                
        } else {
            if (perfEvent.type.equals(type)) {
                ret = true;
            } else {
                ret = false;
            }
        }
        
        return ret;
    }
    
    /**
     * Builds the report anew on each call and writes each line at debug level under TAG.
     */
    public void printLog(){
        for (String logLine : generateDetailLogs()) {
            Log.d(TAG, logLine);
        }
    }
    
    /**
     * The report has a header and one summary line for each of six top-level types. Then come all
     * completed requests, and then per-controller events longer than 10 ms.
     */
    public List<String> generateDetailLogs(){
        List<String> detailLogs = new ArrayList<String>();
        detailLogs.add("*********** Performance Diagnosis ***********");
        detailLogs.add("Summary Stats:");
        detailLogs.add("Document's Name:"+docName);
        detailLogs.add("Total Time:"+String.valueOf(endTime-startTime));
        PerformanceEventItem requestItem = null;
        PerformanceEventItem modelItem = null;
        PerformanceEventItem controllerItem = null;
        PerformanceEventItem viewerItem = null;
        PerformanceEventItem drawingItem = null;
        PerformanceEventItem contentItem = null;
        // When several completed events share a type, the last one in list order wins, so the
        // summary shows that one.
        for (PerformanceEventItem item : completeEvents) {
            switch (item.type) {
            case REQUEST:
                requestItem = item;
                break;
            case MODELCREATION:
                modelItem = item;
                break;
            case CONTROLLERSBUILDING:
                controllerItem = item;
                break;
            case VIEWERCREATION:
                viewerItem = item;
                break;
            case DRAWING:
                drawingItem = item;
                break;
            case VIEWERCONTENTRENDER:
                contentItem = item;
                break;
            // The two per-controller types land here; they are reported only in the "Rendering
            // Process Stats" section.
            default:
                break;   
            }
        }
        detailLogs.add(generateDetailLogItem(requestItem, "REQUEST"));
        detailLogs.add(generateDetailLogItem(modelItem, "MODELCREATION"));
        detailLogs.add(generateDetailLogItem(controllerItem, "CONTROLLERSBUILDING"));
        detailLogs.add(generateDetailLogItem(viewerItem, "VIEWERCREATION"));
        detailLogs.add(generateDetailLogItem(drawingItem, "DRAWING"));
        detailLogs.add(generateDetailLogItem(contentItem, "VIEWERCONTENTRENDER"));
        
        detailLogs.add("Request Process Stats:");
        // Offsets are relative to the session start. A session starting at 1000 with a request
        // running from 1200 to 1500 logs "Request X: 300, starts at:200 ends at:500".
        for (PerformanceRequestItem request : completeRequests) {
            long time = request.getEndTime() - request.getStartTime();
            StringBuilder requestLog = new StringBuilder();
            requestLog.append("Request ");
            requestLog.append(request.getRequestDesc());
            requestLog.append(": ");
            requestLog.append(time);
            requestLog.append(", starts at:");
            requestLog.append(request.getStartTime() - startTime);
            requestLog.append(" ends at:");
            requestLog.append(request.getEndTime() - startTime);
            detailLogs.add(requestLog.toString());  
        }
        
        detailLogs.add("Rendering Process Stats:");
        for (PerformanceEventItem eventItem : completeEvents) {
            long time = eventItem.getEndTime() - eventItem.getStartTime();
            PerformanceType type = eventItem.getType();
            // The limit is strictly greater than 10 ms: a 12 ms controller event is listed, but a
            // 10 ms one is not.
            if (time > 10 && (type == PerformanceType.CONTROLLERLOADINGMODEL || type == PerformanceType.CONTROLLINGPOPULATINGCONTENTS)) {
                StringBuilder eventLog = new StringBuilder();
                // After processPerformanceEvents(), events of these two types survive only if
                // their controller was non-null, since pairing them requires one.
                eventLog.append(eventItem.controller.toString());
                eventLog.append(" ");
                eventLog.append(eventItem.getType());
                eventLog.append(" : ");
                eventLog.append(time);
                eventLog.append(", starts at: ");
                eventLog.append(eventItem.getStartTime() - startTime);
                eventLog.append(" ends at:");
                eventLog.append(eventItem.getEndTime() - startTime);
                detailLogs.add(eventLog.toString());
            }
        }
        
        return detailLogs;
    }
    
    /**
     * The name is used only in the "No record" text. A present item prints its own type, e.g.
     * start 1000, item 1100 to 1400 gives "DRAWING Time: 300, starts at:100 ends at:400".
     */
    public String generateDetailLogItem(PerformanceEventItem item, String name){
        String ret = "";
        if (item != null) {
            StringBuilder requestLog = new StringBuilder();
            requestLog.append(item.type);
            requestLog.append(" Time: ");
            requestLog.append(item.getEndTime() - item.getStartTime());
            requestLog.append(", starts at:");
            requestLog.append(item.getStartTime() - startTime);
            requestLog.append(" ends at:");
            requestLog.append(item.getEndTime() - startTime);
            ret = requestLog.toString();
        } else {
            ret = "No record for " + name;
        }
        return ret;
    }
    
    /**
     * Inner class bound to the outer instance; the outer class also reads its fields directly.
     * Times are raw epoch milliseconds.
     */
    public class PerformanceEventItem {
        private long startTime;
        private long endTime;
        private PerformanceType type;
        private Object controller;
        
        public Object getController() {
            return controller;
        }
        public void setController(Object controller) {
            this.controller = controller;
        }
        public long getStartTime() {
            return startTime;
        }
        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }
        public long getEndTime() {
            return endTime;
        }
        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }
        public PerformanceType getType() {
            return type;
        }
        public void setType(PerformanceType type) {
            this.type = type;
        }
        
    }
    
    /**
     * A request timing keyed by requestID. requestDesc holds the taskId taken from the action
     * JSON, or null.
     */
    public class PerformanceRequestItem {
        private long startTime;
        private long endTime;
        private String requestDesc;
        private String requestID;
        
        public long getStartTime() {
            return startTime;
        }
        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }
        public long getEndTime() {
            return endTime;
        }
        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }
        public String getRequestDesc(){
            return requestDesc;
        }
        public void setRequestDesc(String requestDesc){
            this.requestDesc = requestDesc;
        }
        public String getRequestID(){
            return requestID;
        }
        public void setRequestID(String requestID){
            this.requestID = requestID;
        }
    }
    
    /**
     * The last two values are per-controller types: they are paired by controller as well as type
     * and appear only in the rendering section.
     */
    public enum PerformanceType{
        REQUEST,
        MODELCREATION,
        CONTROLLERSBUILDING,
        VIEWERCREATION,
        DRAWING,
        VIEWERCONTENTRENDER,
        CONTROLLERLOADINGMODEL,
        CONTROLLINGPOPULATINGCONTENTS
    }
}
