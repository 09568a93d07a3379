/*
 * Coordinates a document viewer's controllers: registered viewer controllers are mapped by node
 * key, manipulations run one at a time from a FIFO queue, and each finished backend step is sent
 * on to the affected controllers. notifyViewerControllersOfKeysAndInList gives every called
 * controller one shared callback and tracks each controller's handle-event phase. It tells
 * manipulation listeners when all controllers have passed a phase, and the finished phase drives
 * completion and the start of the next queued manipulation. While work runs, a disable view blocks
 * touches, the action bar and rotation; its style and the rotation lock live in static fields
 * shared across instances. It also finds panel-stack controllers and buffers analytics events.
 */
package com.ralrerix.android.ui.controller;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.ralrerix.android.model.RWLinkParameter;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWGroupBys;
import com.ralrerix.android.model.rw.RWLayout;
import com.ralrerix.android.model.rw.RWLayoutDef;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWPanelDef;
import com.ralrerix.android.model.rw.RWPanelStack;
import com.ralrerix.android.model.rw.RWPanelStackDef;
import com.ralrerix.android.model.rw.RWSelector;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.fragment.DocumentFragment;
import com.ralrerix.android.ui.mainpulation.Manipulation;
import com.ralrerix.android.ui.mainpulation.ManipulationPerformanceLog;
import com.ralrerix.android.ui.mainpulation.SwitchPanelManipulation;
import com.ralrerix.android.ui.model.TrackData;
import com.ralrerix.android.ui.view.ProgressWheel;
import com.ralrerix.android.utils.Coordinates;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Commander {

    /**
     * Constant feature switches; none of them is consulted inside this class.
     */
    public static final boolean enableGroupbyIncremental = true;
    public static final boolean enablePinchZoom = false;
    public static final boolean enableVIDashboard = false;

    /**
     * Process-wide state of the blocking overlay, shared by every Commander and activity: whether
     * this class has locked rotation, whether locking is wanted at all, and which overlay style is
     * showing (null when none has been chosen or after enableUserAction clears it).
     */
    static boolean isRotationDisabled = false;
    static boolean shouldDisableRotation = false;
    static EnumDisableViewType disableViewType;

    private RootViewerController rootViewerController;
    DocumentViewerActivity documentViewerActivity;
    private DocumentFragment fragment;
    /**
     * Node key to the controllers registered for it. The map is created on first registration, and
     * a key is dropped once its list empties, so lookups yield null rather than an empty list.
     * Each list also serves as its own lock.
     */
    private Map<String, List<IViewerController>> mapNodeKeytoControllers;
    private ArrayList<BackendModelUpdateListener> backendModelUpdateListeners;

    /**
     * FIFO of manipulations not yet started; with inExecutingManipulation it keeps to one running
     * manipulation at a time, the next being pulled when the current one completes.
     */
    private Queue<Manipulation> manipulationsWaitQueue = new LinkedList<>();
    private Manipulation inExecutingManipulation;

    /**
     * Receive phase and completion notifications; registration compares by reference.
     */
    List<ManipulationListener> manipulationListeners = new ArrayList<>();
    List<GroupByChangedListener> cgbChangeListeners;
    private List<TrackData> trackDataList = new ArrayList<>();
    /**
     * Controllers whose events are skipped; a container entry also silences its descendants (see
     * shouldSuppressEventForController).
     */
    private List<IViewerController> suppressEventControllers = new ArrayList<>(5);
    private List<ControllerDestroyListener> controllerDestroyListeners = new ArrayList<>(5);

    public static final boolean enableNewTabletPrompt = false;
    public boolean isDisableAnimation = false;

    public interface BlankSpaceTapListener {
        void onBlankSpaceTapped();
    }

    public interface PanelStackManipulateDelegate {
        void onPanelChanged(RWPanelStack panelStack, String panelKey, HashMap<String, Object> eventInfo);
    }

    public interface LayoutManipulateDelegate {
        void onLayoutChanged(RWLayout layout, String currentLayoutKey, int newLayoutId);
    }

    public interface GroupByManipulateDelegate {
        void onGroupBySelectionChanged(RWGroupBys groupBys, String itemKey, boolean reportBy, HashMap<String, Object> eventInfo);
    }

    public interface SelectorManipulateDelegate {
        void onSelectionChanged(RWSelector selector, String itemKey, HashMap<String, Object> eventInfo);

        void applyTransactionAction(RWSelector transactionSelector);
    }

    public interface GraphSelectorDelegate {
        void applySeletion(String rwnodeKey, int workingDimIndex, int selectedIndex, int state, HashMap<String, Object> eventInfo);
    }

    public interface GridSelectorDelegate {
        void applyGridSeletion(String nodeKey, String columnKey, String preSelectedRowKeyForThisColumn, String selectedRowKey, HashMap<String, Object> eventInfo);

        void applyGridSort(String nodeKey, String columnKey, String sortName, boolean isAscending, HashMap<String, Object> eventInfo);
    }

    public interface VizSelectorDelegte {
        void applyMultiDocSelection(boolean discard, String unitKey, HashMap<String, Object> eventInfo);

        void applyVizSort(String rwnodeKey, int unitKeyColumnIndex, String unitID, String sortName, boolean isSetOriginalSort, HashMap<String, Object> eventInfo);
    }

    public interface TransactionMarkRowDelegate {

        void applyTransactionMarkRow(String nodeKey, int unitKeyCount, int measureIndex, String measureId, int rowIndex);
    }

    public interface TransactionDataChangeDelegate {

        void applyTransactionDataChange(String nodeKey, ArrayList<JSONObject> changesData, boolean usedReverseIndex, String targetId, int unitCount);
    }

    /**
     * The enable and disable paths check the activity for this interface and switch touch handling
     * and the action bar through it.
     */
    public interface DisableUserActionDelegate {

        boolean isTouchEventEnabled();

        void setTouchEventEnabled(boolean enable);

        void enableActionBar();

        void disableActionBarExceptUpButton();
    }

    public interface ControllerDestroyListener {
        void onControllerDidDestroy(IViewerController viewerController);
    }

    public interface GroupByChangedListener {
        void onGroupbyChanged();
    }

    /**
     * Counts calls per handle-event phase and forwards to the wrapped callback only on the call
     * that brings that phase's count to exactly the controller number, so it fires once per phase
     * after all controllers have reported. With 3 controllers, the third report of a phase
     * forwards; a fourth report makes the count 4 and forwards nothing.
     */
    public static class ZeroTriggerHandleEventCallback extends IViewerController.DefaultHandleEventCallback {

        private IViewerController.HandleEventCallback handleEventCallback;
        private int interControllerNumber = 0;
        SparseIntArray phaseMapToCalledTimes;

        public ZeroTriggerHandleEventCallback(int iNumberOfControllers, IViewerController.HandleEventCallback iHandleEventCallback) {
            interControllerNumber = iNumberOfControllers;
            handleEventCallback = iHandleEventCallback;
            phaseMapToCalledTimes = new SparseIntArray();
        }

        @Override
        public void onHandleEventPhase(int handleEventPhase, IViewerController viewerController) {
            // The lock lets controllers report from different threads; the count is stored after
            // the check, so the equality test succeeds only once per phase.
            synchronized (phaseMapToCalledTimes) {
                int times = phaseMapToCalledTimes.get(handleEventPhase, 0);
                times++;
                if (times == interControllerNumber && handleEventCallback != null) {
                    handleEventCallback.onHandleEventPhase(handleEventPhase, viewerController);
                }
                phaseMapToCalledTimes.put(handleEventPhase, times);
            }
        }
    }

    public RootViewerController getRootViewerController() {
        return rootViewerController;
    }

    public void setRootViewerController(RootViewerController rootViewerController) {
        this.rootViewerController = rootViewerController;
    }

    public DocumentViewerActivity getDocumentViewerActivity() {
        return documentViewerActivity;
    }

    public void setDocumentViewerActivity(DocumentViewerActivity documentViewerActivity) {
        this.documentViewerActivity = documentViewerActivity;
    }

    /**
     * Adds the controller under every key from getNodeKeys, but only when it has a node; a
     * controller without a node is never registered. A new key gets a fresh list, and for an
     * existing key the list is scanned with equals before adding.
     */
    public void registerViewerController(IViewerController controller) {
        if (controller == null) {
            return;
        }

        if (mapNodeKeytoControllers == null) {
            mapNodeKeytoControllers = new HashMap<>();
        }
        List<String> nodeKeys = null;
        final RWNode node = controller.getRwNode();
        if (node != null) {
            nodeKeys = controller.getNodeKeys();
        }

        if (nodeKeys != null) {
            for (int i = 0; i < nodeKeys.size(); i++) {
                List<IViewerController> controllers = mapNodeKeytoControllers.get(nodeKeys.get(i));
                if (controllers == null) {
                    controllers = new ArrayList<>();
                    controllers.add(controller);
                    mapNodeKeytoControllers.put(nodeKeys.get(i), controllers);
                } else {
                    synchronized (controllers) {
                        // an already registered controller stops the registration of the remaining keys
                        for (IViewerController con : controllers) {
                            if (con.equals(controller)) {
                                return;
                            }
                        }
                        controllers.add(controller);
                    }
                }
            }
        }
    }

    /**
     * Mirrors registration: removes the controller from each of its keys' lists and drops a key
     * whose list becomes empty. A null controller or a map not yet created makes it a no-op.
     */
    public void unRegisterViewerContoller(IViewerController controller) {
        if (controller == null || mapNodeKeytoControllers == null) {
            return;
        }
        List<String> nodeKeys = null;
        final RWNode node = controller.getRwNode();
        if (node != null) {
            nodeKeys = controller.getNodeKeys();
        }

        if (nodeKeys != null) {
            for (int i = 0; i < nodeKeys.size(); i++) {
                List<IViewerController> controllers = mapNodeKeytoControllers.get(nodeKeys.get(i));
                if (controllers != null) {
                    synchronized (controllers) {
                        controllers.remove(controller);
                        if (controllers.size() == 0) {
                            mapNodeKeytoControllers.remove(nodeKeys.get(i));
                        }
                    }
                }
            }
        }
    }

    /**
     * True while one manipulation is executing or any is still queued.
     */
    public boolean hasManipulationRunningOrWaiting() {
        return (inExecutingManipulation != null) || (!manipulationsWaitQueue.isEmpty());
    }

    /**
     * Queues the manipulation and starts it at once if nothing else is running; otherwise it
     * starts when the running one completes.
     */
    public void execute(Manipulation manipulation) {
        manipulationsWaitQueue.add(manipulation);
        executeAManipulationIfAllowed();
    }

    /**
     * Called when a running manipulation's backend work is done, or directly by
     * executeAManipulationIfAllowed when no backend round-trip is needed. It runs the
     * backend-ready hook and runnable. It then either notifies the controllers the manipulation
     * names and lets their finished phase complete it, or completes it straight away on the UI
     * thread.
     */
    public void manipulationBackendReady(Manipulation manipulation) {
        // Only logged; processing continues with the passed manipulation regardless.
        if (inExecutingManipulation != manipulation) {
            Log.e("Commander", "manipulation in executing doesn't match the manipulation back from backend! Wrong execution order");
        }
        
        // If the root has been destroyed, this commander should have been out of service, 
        // so stop processing anything.
        if (getRootViewerController() != null && getRootViewerController().isDestroyed()) {
            return;
        }

        manipulation.manipulationBackendReady();

        if (manipulation.getBackendReadyRunnable() != null) {
            Utils.runOnUiThread(getDocumentViewerActivity(), manipulation.getBackendReadyRunnable());
        }
        
        // Completion step: marks the manipulation completed, posts its completion runnable,
        // informs listeners, frees the executing slot and starts the next queued manipulation.
        // Only when nothing else starts does it re-enable user action and end the performance log,
        // so the overlay stays up across a chain of queued manipulations.
        final Runnable lCompletionRunnable = new Runnable() {
            @Override
            public void run() {
                manipulation.manipulationCompleted();
                Utils.runOnUiThread(documentViewerActivity, manipulation.getCompletionRunnable());
                for(int i = 0; manipulationListeners != null && i < manipulationListeners.size(); i ++) {
                    manipulationListeners.get(i).onManipulationCompleted(manipulation);
                }
                // Cleared before trying the next one so executeAManipulationIfAllowed sees a free
                // slot.
                inExecutingManipulation = null;
                boolean lExecuted = executeAManipulationIfAllowed();
                if (!lExecuted) {
                    if (manipulation.enableUserActionWhenComplete()) {
                        // Both empty branches leave user action blocked when the manipulation
                        // leads to another document execution or to a re-execution of this one.
                        if (manipulation.willExecuteOtherDocument()) {
                            //DO NOTHING
                        } else if (manipulation.willReExecuteCurrentDocument()) {
                            //DO NOTHING
                        } else {
                            enableUserAction();
                        }
                    }

                    ManipulationPerformanceLog mpl = ManipulationPerformanceLog.getInstance();
                    mpl.ManipulationEnd(manipulation.getManipulationType());
                }
            }
        };
        
        // Failed manipulations, and those not needing controller updates, go straight to the
        // completion step.
        if (manipulation.needUpdateViewerControllers() && !manipulation.isFailed()) {

            final HashMap<String, Object> lEventInfo = manipulation.getEventInfo();
            
            final Manipulation.KeysAndControllers lKeysAndControllers = manipulation.getKeysAndControllersToUpdate(lEventInfo);
            manipulation.beforeUpdateControllers(lEventInfo);
            
            // One shallow copy of the event info per key and per listed controller, so
            // per-controller entries such as the callback do not collide across groups. With keys
            // [a, b] and one controller, 2 and 1 copies are made.
            List<HashMap<String, Object>> eventInfosForKeys = getCopiesOf(lEventInfo, (lKeysAndControllers.keys == null)? 0: lKeysAndControllers.keys.size());
            List<HashMap<String, Object>> eventInfosForList = getCopiesOf(lEventInfo, (lKeysAndControllers.controllers == null)? 0: lKeysAndControllers.controllers.size());
            
            // Same rule as in the completion step, computed up front so the finished phase can
            // re-enable user action.
            boolean lEnableUserActionWhenFinish = manipulation.enableUserActionWhenComplete()
                    && !manipulation.willExecuteOtherDocument() && !manipulation.willReExecuteCurrentDocument();
            notifyViewerControllersOfKeysAndInList(lKeysAndControllers.keys, eventInfosForKeys, lKeysAndControllers.controllers, eventInfosForList, lCompletionRunnable, lEnableUserActionWhenFinish);
        } else {
            Utils.runOnUiThread(getDocumentViewerActivity(), lCompletionRunnable);
        }
    }

    /**
     * Starts the head of the queue only when nothing is executing and the root controller is not
     * destroyed; returns whether one was started.
     */
    private boolean executeAManipulationIfAllowed() {
        if (getRootViewerController() != null && getRootViewerController().isDestroyed()) {
            return false;
        }
        
        if (inExecutingManipulation == null) {
            Manipulation lManipulation = manipulationsWaitQueue.peek();
            if (lManipulation != null) {
                lManipulation = manipulationsWaitQueue.remove();
                lManipulation.setCommander(this);

                // Guarantees a non-null event info map and stores the manipulation in it under
                // MANIPULATION, so controllers handling the event can reach it.
                HashMap<String, Object> eventInfo = lManipulation.getEventInfo();
                if (eventInfo == null) {
                    lManipulation.setEventInfo(new HashMap<String, Object>(5));
                }
                eventInfo = lManipulation.getEventInfo();
                eventInfo.put("MANIPULATION", lManipulation);

                // Only the first manipulation of a busy period shows the overlay and begins the
                // performance log; later ones reuse the overlay already visible and keep its
                // style.
                if (!isUserActionDisabled(getDocumentViewerActivity())) {
                    disableUserAction(getDocumentViewerActivity(), lManipulation.getDisableActionType());
                }

                lManipulation.execute();
                // Set after execute(). A manipulation that needs no backend is then completed
                // synchronously here, and that completion may start the next queued one in turn.
                inExecutingManipulation = lManipulation;

                if (!lManipulation.needBackFromBackend()) {
                    manipulationBackendReady(lManipulation);
                }

                return true;
            }
        }
        return false;
    }
    
    /**
     * Runs a manipulation outside the queue: no executing slot, no overlay and no controller
     * notification. It pairs with manipulationBackendReadyStatic, which only runs the
     * backend-ready and completion runnables on the manipulation's activity.
     */
    public static void execute(Manipulation manipulation, DocumentViewerActivity activity) {
        manipulation.setActivity(activity);
        manipulation.execute();
    }
    
    public static void manipulationBackendReadyStatic(Manipulation manipulation) {
        
        // Without an activity nothing runs, not even the backend-ready hook.
        DocumentViewerActivity lActivity = manipulation.getDocumentViewerActivity();
        if (lActivity == null) {
            return;
        }
        
        manipulation.manipulationBackendReady();
        
        if (manipulation.getBackendReadyRunnable() != null) {
            Utils.runOnUiThread(lActivity, manipulation.getBackendReadyRunnable());
        }
        
        final Runnable lCompletionRunnable = manipulation.getCompletionRunnable();
        
        Utils.runOnUiThread(lActivity, lCompletionRunnable);
    }

    /**
     * Delivers the same event info instance to each unsuppressed controller under the key. It
     * iterates a copy of the list taken under the list's lock, so handlers may register or
     * unregister controllers meanwhile. When a state map is given, each notified controller is
     * marked -1, meaning called but no phase reported yet.
     */
    public void notifyViewerControllers(String nodeKey, HashMap<String, Object> eventInfo, HashMap<IViewerController, Integer> controllerStateMap) {
        if (mapNodeKeytoControllers == null || nodeKey == null) {
            return;
        }
        List<IViewerController> controllers = mapNodeKeytoControllers.get(nodeKey);
        if (controllers != null) {
            List<IViewerController> lTempControllers;
            synchronized (controllers) {
                lTempControllers = new ArrayList<>(controllers);
            }
            for (IViewerController con : lTempControllers) {
                HashMap<String, Object> lNewEventInfo = eventInfo;
                if (shouldSuppressEventForController(con)) {
                    continue;
                }

                if (controllerStateMap != null) {
                    synchronized (controllerStateMap) {
                        controllerStateMap.put(con, -1);
                    }
                }
                con.handleEvent(lNewEventInfo);
            }
        }
    }

    /**
     * List variant: iterates the caller's list directly, so that list must not change during
     * delivery; otherwise it behaves like the key variant.
     */
    public void notifyViewerControllers(List<IViewerController> controllers, HashMap<String, Object> eventInfo, final HashMap<IViewerController, Integer> controllerStateMap) {
        if (controllers == null) {
            return;
        }
        for (IViewerController con : controllers) {
            HashMap<String, Object> lNewEventInfo = eventInfo;
            if (shouldSuppressEventForController(con)) {
                continue;
            }

            if (controllerStateMap != null) {
                synchronized (controllerStateMap) {
                    controllerStateMap.put(con, -1);
                }
            }
            con.handleEvent(lNewEventInfo);

        }
    }

    /**
     * True when the last reported phase of every non-destroyed controller is at least the wanted
     * value; -1 entries and lower phases block, and destroyed controllers are ignored. Example:
     * with states {A: -1, B: p} and A destroyed, the check for phase p passes.
     */
    private boolean isAllControllerAfterPhase(HashMap<IViewerController, Integer> controllerStateMap, int wantedHandleEventPhase) {
        boolean lAllReady = true;
        for (Map.Entry<IViewerController, Integer> entry : controllerStateMap.entrySet()) {
            if (!entry.getKey().isDestroyed() && entry.getValue() < wantedHandleEventPhase) {
                lAllReady = false;
                break;
            }
        }
        return lAllReady;
    }

    /**
     * Central dispatch. It deduplicates the keys and gathers unsuppressed controllers from the key
     * map and from the list into parallel lists with their event info. It puts one shared phase
     * callback into every event info under HANDLE_EVENT_CALLBACK and calls handleEvent on each
     * live controller. The completion runnable and the re-enabling of user action are then driven
     * by that callback once all controllers reach the finished phase, or they run at once when no
     * controller was called.
     */
    public void notifyViewerControllersOfKeysAndInList(final List<String> keySet, List<HashMap<String, Object>> eventInfosForKeys, List<IViewerController> controllerList, List<HashMap<String, Object>> eventInfosForList, final Runnable completionRunnable, final boolean enableUserActionWhenFinish) {

        // Keeps first occurrences in order: [a, b, a] becomes [a, b]. Event infos for keys are
        // then indexed by position in this filtered list.
        ArrayList<String> lFilteredKeySet = null;
        if (keySet != null) {
            lFilteredKeySet = new ArrayList<>();
            for (int i = 0 ; i < keySet.size(); i ++) {
                if (!lFilteredKeySet.contains(keySet.get(i))) {
                    lFilteredKeySet.add(keySet.get(i));
                }
            }
        }
        int keySize = (lFilteredKeySet == null) ? 0 : lFilteredKeySet.size();
        int listSize = (controllerList == null) ? 0 : controllerList.size();
        // Controller to last reported phase, where -1 means called but not yet reported; guarded
        // by its own monitor because controllers may report from other threads.
        final HashMap<IViewerController, Integer> lReallyCalledControllerStateMap = new HashMap<>(keySize + listSize);
        List<HashMap<String, Object>> lReallyCalledEventInfos = new ArrayList<>();
        final ArrayList<IViewerController> lReallyCalledControllers = new ArrayList<>(keySize + listSize);
        // Shared by every called controller: records the reported phase and, whenever that report
        // leaves all live controllers at or past the phase, runs the phase actions on the main
        // thread.
        IViewerController.DefaultHandleEventCallback lHandleEventCallBack = new IViewerController.DefaultHandleEventCallback() {
            @Override
            public void onHandleEventPhase(final int handleEventPhase, final IViewerController controller) {

                synchronized (lReallyCalledControllerStateMap) {
                    if (Utils.isDebugMode(getDocumentViewerActivity())) {
                        Log.d("Commander", (controller.getRwNode() == null ? controller.toString() : controller.getRwNode().getKey()) + " handleEvent " + handleEventPhase);
                    }
                    lReallyCalledControllerStateMap.put(controller, handleEventPhase);

                    if (isAllControllerAfterPhase(lReallyCalledControllerStateMap, handleEventPhase)) {
                        Runnable lRunnableAfterEveryHandleEventPhase = new Runnable() {
                            private int mHandleEventPhase = handleEventPhase;

                            @Override
                            public void run() {

                                // One measure round first, so animations start on measured views,
                                // then the listeners are told.
                                if (mHandleEventPhase == IViewerController.HandleEventCallback.HandleEventViewerContentReady) {
                                    
                                    getRootViewerController().measureOneRoundIfNeeded();
                                    
                                    synchronized (lReallyCalledControllerStateMap) {
                                        startGraphAnimationForTemplateControllers(lReallyCalledControllerStateMap.keySet());
                                    }

                                    for (int i = 0; manipulationListeners != null && i < manipulationListeners.size(); i++) {
                                        manipulationListeners.get(i).onAllHandleEventViewerContentReady(lReallyCalledControllers);
                                    }
                                } else if (mHandleEventPhase == IViewerController.HandleEventCallback.HandleEventFinished) {
                                    
                                    // The finished phase ends the round: it re-enables user action
                                    // if requested, tells listeners, then posts the completion
                                    // runnable, which for queued manipulations starts the next
                                    // one.
                                    if (enableUserActionWhenFinish) {
                                        enableUserAction();
                                    }

                                    for (int i = 0; manipulationListeners != null && i < manipulationListeners.size(); i++) {
                                        manipulationListeners.get(i).onAllHandleEventFinished(lReallyCalledControllers);
                                    }

                                    Utils.runOnUiThread(getDocumentViewerActivity(), completionRunnable);
                                } else if (manipulationListeners == null || manipulationListeners.size() <= 0
                                        || mHandleEventPhase == IViewerController.HandleEventCallback.HandleEventViewerContentReady || mHandleEventPhase == IViewerController.HandleEventCallback.HandleEventFinished) {
                                    return;
                                } else {
                                    for (int i = 0; i < manipulationListeners.size(); i++) {
                                        switch (mHandleEventPhase) {
                                            case IViewerController.HandleEventCallback.HandleEventViewerControllerTreeReady:
                                                manipulationListeners.get(i).onAllHandleEventViewerControllerReady(lReallyCalledControllers);
                                                break;
                                            case IViewerController.HandleEventCallback.HandleEventViewerBackboneReady:
                                                manipulationListeners.get(i).onAllHandleEventViewerBackboneReady(lReallyCalledControllers);
                                                break;
                                            case IViewerController.HandleEventCallback.HandleEventGraphAnimationFinished:
                                                manipulationListeners.get(i).onAllHandleEventGraphAnimationFinished(lReallyCalledControllers);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }

                            }
                        };

                        // to make listener's callback method run in main thread
                        if (Utils.isMainThread()) {
                            lRunnableAfterEveryHandleEventPhase.run();
                        } else {
                            getDocumentViewerActivity().runOnUiThread(lRunnableAfterEveryHandleEventPhase);
                        }
                    }
                }
            }
        };
        
        // Every controller under the i-th filtered key receives the same event info map from
        // eventInfosForKeys, so they share its entries; a missing map is replaced with an empty
        // one.
        if (mapNodeKeytoControllers != null && keySize > 0) {
            Iterator<String> ite = lFilteredKeySet.iterator();
            int i = 0;
            while (ite.hasNext()) {
                String conKey = ite.next();
                HashMap<String, Object> lEventInfo;
                if (conKey != null && mapNodeKeytoControllers.get(conKey) != null) {
                    List<IViewerController> controllers = mapNodeKeytoControllers.get(conKey);
                    for (IViewerController controller : controllers) {
                        if (shouldSuppressEventForController(controller)) {
                            continue;
                        }
                        // Marked -1 before any handleEvent call, so an early report from one
                        // controller cannot look like completion while others have not been called
                        // yet.
                        synchronized (lReallyCalledControllerStateMap) {
                            lReallyCalledControllerStateMap.put(controller, -1);
                        }
                        lEventInfo = (eventInfosForKeys == null) ? null : eventInfosForKeys.get(i);
                        if (lEventInfo == null) {
                            lEventInfo = new HashMap<>();
                        }
                        lEventInfo.put("HANDLE_EVENT_CALLBACK", lHandleEventCallBack);
                        lReallyCalledEventInfos.add(lEventInfo);
                        lReallyCalledControllers.add(controller);
                    }
                }
                i++;
            }
        }
        // Listed controllers are paired with eventInfosForList by position; a null list or null
        // entry gives an empty map.
        if (controllerList != null && listSize > 0) {
            for (int i = 0; i < controllerList.size(); i++) {
                IViewerController con = controllerList.get(i);
                HashMap<String, Object> lEventInfo;
                if (shouldSuppressEventForController(con)) {
                    continue;
                }
                synchronized (lReallyCalledControllerStateMap) {
                    lReallyCalledControllerStateMap.put(con, -1);
                }
                lEventInfo = (eventInfosForList == null) ? null : eventInfosForList.get(i);
                if (lEventInfo == null) {
                    lEventInfo = new HashMap<>();
                }
                lEventInfo.put("HANDLE_EVENT_CALLBACK", lHandleEventCallBack);
                lReallyCalledEventInfos.add(lEventInfo);
                lReallyCalledControllers.add(con);
            }
        }

        // Dispatch happens only while the root controller is alive. Destroyed controllers are
        // skipped but keep their -1 entry, which isAllControllerAfterPhase ignores.
        boolean lHasNotifiedAnInfoWindow = false;
        int i = 0;
        RootViewerController lRootViewerController = getRootViewerController();
        if (lRootViewerController != null && !lRootViewerController.isDestroyed()) {
            for (IViewerController lController : lReallyCalledControllers) {

                if (!lController.isDestroyed()) {
                    // Suppression is checked again because a handler earlier in this loop may have
                    // added a suppress controller; such a controller is removed from the state map
                    // so it does not hold back the phase checks.
                    if (shouldSuppressEventForController(lController)) {
                        synchronized (lReallyCalledControllerStateMap) {
                            lReallyCalledControllerStateMap.remove(lController);
                        }
                    } else {

                        // for multiple info windows, only one info window popup is opened.
                        if (lController instanceof InfoWindowViewerController) {
                            // The first info window is notified normally; later ones get
                            // DISABLE_INFO_WINDOW_POPING set to true in their event info.
                            if (!lHasNotifiedAnInfoWindow) {
                                lHasNotifiedAnInfoWindow = true;
                            } else {
                                HashMap<String, Object> lEventInfo = lReallyCalledEventInfos.get(i);
                                if (lEventInfo == null) {
                                    lEventInfo = new HashMap<>();
                                }
                                lEventInfo.put("DISABLE_INFO_WINDOW_POPING", true);
                            }
                        }

                        if (Utils.isDebugMode(getDocumentViewerActivity())) {
                            Log.d("Commander", (lController.getRwNode() == null ? lController.toString() : lController.getRwNode().getKey())
                                    + " added");
                        }
                        lController.handleEvent(lReallyCalledEventInfos.get(i));
                        i++;
                    }
                }
            }
        }

        // With nobody called no phase callback will arrive, so re-enabling and completion happen
        // here instead.
        if (lReallyCalledControllers == null || lReallyCalledControllers.size() == 0) {
            if (enableUserActionWhenFinish) {
                enableUserAction();
            }

            Utils.runOnUiThread(getDocumentViewerActivity(), completionRunnable);
        }

    }

    /**
     * Sends one event info to every controller under every key, ignoring suppression and phase
     * tracking. Keys are copied to an array first so handlers can change the map during the loop.
     */
    public void notifyAllViewerControllersAfterPartialPrompt(HashMap<String, Object> eventInfo) {
        if (mapNodeKeytoControllers == null) {
            return;
        }
        Set<String> keySet = mapNodeKeytoControllers.keySet();
        String[] keys = keySet.toArray(new String[0]);
        for (int i = 0; i < keys.length; i++) {
            String nodeKey = keys[i];
            List<IViewerController> controllers = mapNodeKeytoControllers.get(nodeKey);
            if (controllers != null) {
                List<IViewerController> lTempControllers;
                synchronized (controllers) {
                    lTempControllers = new ArrayList<>(controllers);
                }
                for (IViewerController con : lTempControllers) {
                    con.handleEvent(eventInfo);
                }
            }
        }
    }

    /**
     * Routes the event through the tracked dispatch to the root's layout container controller
     * alone, re-enabling user action at the finished phase; no completion runnable is given.
     */
    public void notifyLayoutContainerViewerController(HashMap<String, Object> eventInfo) {
        LayoutContainerViewerController layoutContainerViewerController = getRootViewerController()
                .getLayoutContainerViewerController();
        ArrayList<IViewerController> lControllerList = new ArrayList<>();
        lControllerList.add(layoutContainerViewerController);
        ArrayList<HashMap<String, Object>> lEventInfoList = new ArrayList<>();
        lEventInfoList.add(eventInfo);
        notifyViewerControllersOfKeysAndInList(null, null, lControllerList, lEventInfoList, null, true);
    }

    /**
     * Adds a listener at most once, comparing by reference, under the list's own lock.
     */
    public void registerManipulationListener(ManipulationListener listener){
        synchronized (manipulationListeners) {
            boolean isListenerAlreadyAdded = false;
            for (ManipulationListener lListener : manipulationListeners) {
                if (lListener == listener) {
                    isListenerAlreadyAdded = true;
                    break;
                }
            }
            if (!isListenerAlreadyAdded) {
                manipulationListeners.add(listener);
            }
        }
    }

    /**
     * Removes the first listener that is the same reference.
     */
    public void unRegisterManipulationListener(ManipulationListener listener){
        synchronized (manipulationListeners){
            if (manipulationListeners != null){
                for (int i = 0; i < manipulationListeners.size(); i ++){
                    ManipulationListener lListener = manipulationListeners.get(i);
                    if (lListener == listener){
                        manipulationListeners.remove(listener);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Callbacks fired on the main thread by notifyViewerControllersOfKeysAndInList when all called
     * controllers pass a phase, plus onManipulationCompleted from the queued completion step.
     */
    public interface ManipulationListener {
        public void onManipulationCompleted(Manipulation manipulation);
        public void onAllHandleEventViewerControllerReady(ArrayList<IViewerController> calledControllerList);
        public void onAllHandleEventViewerBackboneReady(ArrayList<IViewerController> calledControllerList);
        public void onAllHandleEventViewerContentReady(ArrayList<IViewerController> calledControllerList);
        public void onAllHandleEventGraphAnimationFinished(ArrayList<IViewerController> calledControllerList);
        public void onAllHandleEventFinished(ArrayList<IViewerController> calledControllerList);
    }

    /**
     * No-op implementation, so callers override only the callbacks they need.
     */
    public static class SimpleManipulationListener implements ManipulationListener {

        @Override
        public void onManipulationCompleted(Manipulation manipulation) {}

        @Override
        public void onAllHandleEventViewerControllerReady(ArrayList<IViewerController> calledControllerList) {}

        @Override
        public void onAllHandleEventViewerBackboneReady(ArrayList<IViewerController> calledControllerList) {}

        @Override
        public void onAllHandleEventViewerContentReady(ArrayList<IViewerController> calledControllerList) {}

        @Override
        public void onAllHandleEventGraphAnimationFinished(ArrayList<IViewerController> calledControllerList) {}

        @Override
        public void onAllHandleEventFinished(ArrayList<IViewerController> calledControllerList) {}
    }

    /**
     * Starts animation only on controllers that implement IAnimationController and have their
     * model loaded; others are skipped. It is called with the state map's key set, under that
     * map's lock, once the content-ready phase is reached.
     */
    public static void startGraphAnimationForTemplateControllers(Set<IViewerController> controllers) {
        Iterator<IViewerController> iterator = controllers.iterator();
        while (iterator.hasNext()) {
            IViewerController controller = iterator.next();
            if (controller instanceof IViewerController.IAnimationController && controller.isModelLoaded()) {
                ((IViewerController.IAnimationController)controller).startAnimation();
            }
        }
    }

    /**
     * The statics outlive the activity, so the rotation flags and the overlay style are reset
     * here; otherwise a new activity would inherit a lock or style from the old one.
     */
    public static void onDocumentViewerActivityDestroyed() {

        isRotationDisabled = false;
        disableViewType = null;
        shouldDisableRotation = false;
    }

    /**
     * Begins the performance log, then maps the action type to an overlay style. Document
     * execution and null keep the previous style (circular if there is none), refresh and
     * transaction submit use the bottom linear bar, manipulations use the circular overlay, and
     * None shows an empty blocking container.
     */
    public static void disableUserAction(final Activity iActivity, EnumDocumentDisableActionType iDisableActionType) {
        ManipulationPerformanceLog mpl = ManipulationPerformanceLog.getInstance();
        mpl.ManipulationBegin();

        if (iDisableActionType == null) {
            disableUserActionByViewType(iActivity, null);
            return;
        }

        switch (iDisableActionType) {
            case EnumDisableTypeExecuteDocument:
                disableUserActionByViewType(iActivity, null);
                break;
            case EnumDisableTypeRefreshDocument:
                disableUserActionByViewType(iActivity, EnumDisableViewType.EnumLinearQuery);
                break;
            case EnumDisableTypeExecuteManipulation:
                disableUserActionByViewType(iActivity, EnumDisableViewType.EnumOverlayCircular);
                break;
            case EnumDisableTypeSubmitTransaction:
                disableUserActionByViewType(iActivity, EnumDisableViewType.EnumLinearQuery);
                break;
            case EnumDisableTypeNone:
                disableUserActionByViewType(iActivity, EnumDisableViewType.EnumNone);
                break;
        }

    }

    /**
     * Updates the visible overlay's progress only while the disable view is shown and a style is
     * known. The circular wheel takes a fraction, so progress 50 becomes 0.5. The linear bar
     * leaves indeterminate mode first and then takes the raw value, so progress is on a 0 to 100
     * scale.
     */
    public static void setProgressOnDisableView(Activity iActivity, final int progress) {
        RelativeLayout disableView = (RelativeLayout) iActivity.findViewById(R.id.disable_view);
        if (disableView == null || disableView.getVisibility() != View.VISIBLE || disableViewType == null) {
            return;
        }

        switch (disableViewType) {
            case EnumOverlayCircular:
                final View progressBar = iActivity.findViewById(R.id.progressbar_in_overlay);
                if (progressBar != null && progressBar instanceof ProgressWheel) {
                    float degreeOfProgress = progress / 100.0f;
                    ((ProgressWheel) progressBar).setProgress(degreeOfProgress);
                }

                break;
            case EnumLinearQuery:
                final View linearProgressBar = iActivity.findViewById(R.id.linear_progressbar);
                if (linearProgressBar != null && linearProgressBar instanceof ProgressBar) {
                    ProgressBar horizontalProgressBar = (ProgressBar) linearProgressBar;
                    if (horizontalProgressBar.isIndeterminate()) {
                        horizontalProgressBar.setIndeterminate(false);
                    }
                    horizontalProgressBar.setProgress(progress);
                }
                break;
        }
    }

    /**
     * Re-enables through this commander's activity.
     */
    public void enableUserAction() {
        Activity activity = getDocumentViewerActivity();

        enableUserAction(activity);
    }

    /**
     * Default release: no progress reset, no message, and the overlay style is cleared.
     */
    public static void enableUserAction(final Activity activity) {
        enableUserAction(activity, false, false, false);
    }

    /**
     * Posts to the UI thread. Action bar, touch and rotation are restored only if the overlay was
     * still visible, and then the overlay is hidden. With needResetProgress the wheel returns to 0
     * or the linear bar is detached, so the next linear overlay is inflated anew; for the linear
     * style, showMessage also shows a toast. keepPreviousType leaves disableViewType set, so a
     * later disable with a null type reuses it.
     */
    public static void enableUserAction(final Activity activity, final boolean needResetProgress, final boolean showMessage, final boolean keepPreviousType) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                RelativeLayout disableViewContainer = (RelativeLayout) activity.findViewById(R.id.disable_view);

                if (disableViewContainer == null) {
                    return;
                }

                // Checked before hiding the overlay, because the overlay's visibility is the
                // disabled state.
                if (isUserActionDisabled(activity)) {
                    if (activity instanceof DisableUserActionDelegate) {
                        ((DisableUserActionDelegate) activity).enableActionBar();
                        ((DisableUserActionDelegate) activity).setTouchEventEnabled(true);
                    }
                    enableRotation(activity);
                }

                if (disableViewContainer.getVisibility() != View.GONE) {
                    disableViewContainer.setVisibility(View.GONE);
                }
                if (disableViewType != null && needResetProgress) {
                    switch (disableViewType) {
                        case EnumOverlayCircular:
                            final View progressBar = disableViewContainer.findViewById(R.id.progressbar_in_overlay);
                            if (progressBar != null && progressBar instanceof ProgressWheel) {
                                ((ProgressWheel) progressBar).setProgress(0.0f);
                            }
                            break;
                        case EnumLinearQuery:
                            final View linearProgressBar = disableViewContainer.findViewById(R.id.linear_progressbar);
                            if (linearProgressBar != null && linearProgressBar.getParent() != null) {
                                ((ViewGroup) linearProgressBar.getParent()).removeView(linearProgressBar);
                            }
                            if (showMessage) {
                                Toast.makeText(activity, R.string.CHECK_CACHE_MESSAGE, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                }

                if (!keepPreviousType) {
                    disableViewType = null;
                }
            }
        });
    }

    /**
     * The lock serializes callers, but only touch disabling happens on the calling thread; the
     * overlay work is posted to the UI thread and runs after the lock is released. Activities that
     * do not implement DisableUserActionDelegate are left untouched.
     */
    private static synchronized void disableUserActionByViewType(final Activity activity, final EnumDisableViewType disableViewType) {

        if (activity instanceof DisableUserActionDelegate) {
            ((DisableUserActionDelegate) activity).setTouchEventEnabled(false);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout disableViewContainer = (RelativeLayout) activity.findViewById(R.id.disable_view);

                    if (disableViewContainer == null) {
                        return;
                    }


                    // Read before any change: if the overlay was already up, the action bar,
                    // rotation and visibility steps are skipped.
                    boolean isUserActionDisabled = isUserActionDisabled(activity);

                    if (!isUserActionDisabled) {

                        ((DisableUserActionDelegate) activity).disableActionBarExceptUpButton();
                        disableRotation(activity);
                        if (disableViewContainer.getVisibility() != View.VISIBLE) {
                            disableViewContainer.setVisibility(View.VISIBLE);
                        }
                        disableViewContainer.bringToFront();

                    }

                    // A null requested type keeps the current style, or picks circular when there
                    // is none; a non-null type replaces it.
                    EnumDisableViewType previousType = Commander.disableViewType;

                    if (disableViewType == null) {
                        if (Commander.disableViewType == null) {
                            // if no previous disable view type is set and disableViewType is also null,
                            // please set it to EnumOverlayCircular.
                            Commander.disableViewType = EnumDisableViewType.EnumOverlayCircular;
                        }
                    } else {
                        Commander.disableViewType = disableViewType;
                    }

                    // Already blocked with the same style, so the existing views are kept and the
                    // spinner or bar is not rebuilt.
                    if (isUserActionDisabled && previousType == Commander.disableViewType) {
                        // There may be not need to change the view.
                        return;
                    }

                    switch (Commander.disableViewType) {
                        case EnumOverlayCircular: {
                            // The linear bar is looked up in the whole decor view, not only the
                            // container, and detached before the circular overlay is shown.
                            FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
                            final View linearProgressBar = decorView.findViewById(R.id.linear_progressbar);
                            if (linearProgressBar != null && linearProgressBar.getParent() != null) {
                                ((ViewGroup) linearProgressBar.getParent()).removeView(linearProgressBar);
                            }

                            View overlayProgressbar = disableViewContainer.findViewById(R.id.overlay_circular_progressbar);
                            // Inflated only when absent, into a container cleared of other overlay
                            // views, and centered.
                            if (overlayProgressbar == null) {
                                disableViewContainer.removeAllViews();
                                overlayProgressbar = activity.getLayoutInflater().inflate(R.layout.overlay_circular_progressbar, disableViewContainer, false);

                                disableViewContainer.setGravity(Gravity.CENTER);
                                disableViewContainer.addView(overlayProgressbar);
                            }

                            final View progressBar = overlayProgressbar.findViewById(R.id.progressbar_in_overlay);
                            ((ProgressWheel) progressBar).spin();

                            break;
                        }
                        case EnumLinearQuery: {
                            View linearView = disableViewContainer.findViewById(R.id.linear_progressbar);
                            // Inflated when absent into a cleared container, full width and
                            // aligned to the bottom edge, with padding removed.
                            if (linearView == null) {
                                disableViewContainer.removeAllViews();
                                linearView = activity.getLayoutInflater().inflate(R.layout.linear_query_progressbar, disableViewContainer, false);
                                RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                                disableViewContainer.setGravity(Gravity.BOTTOM);
                                disableViewContainer.setPadding(0, 0, 0, 0);
                                disableViewContainer.addView(linearView, lParams);
                            }
                            ((ProgressBar) linearView).setIndeterminate(true);
                            final ProgressBar linearProgressBar = (ProgressBar) linearView;
                            ViewTreeObserver observer = linearProgressBar.getViewTreeObserver();
                            // One-shot layout listener: once the bar is laid out it moves it down
                            // by height / 24 * 10 pixels in integer arithmetic, then unregisters
                            // itself. For example, a 48 px bar moves 20 px, and any height under
                            // 24 px gives 0.
                            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {

                                    float Y = linearProgressBar.getY();
                                    Y += linearProgressBar.getHeight() / 24 * 10;
                                    linearProgressBar.setY(Y);

                                    ViewTreeObserver observer = linearProgressBar.getViewTreeObserver();
                                    observer.removeGlobalOnLayoutListener(this);
                                }
                            });

                            break;
                        }
                        case EnumNone:
                            // EnumNone keeps the container visible but empty, so input is still
                            // blocked without any indicator.
                            disableViewContainer.removeAllViews();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Locks the screen to its current orientation, but only when locking is wanted and not already
     * active. If the activity already requests one of the four fixed orientations it is left alone
     * and isRotationDisabled stays false, so enableRotation will not reset it.
     */
    public static void disableRotation(Activity iActivity) {

        if (!isRotationDisabled && shouldDisableRotation()) {
            int lRequestedOrientation = iActivity.getRequestedOrientation();
            if (lRequestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                    lRequestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
                    lRequestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE || lRequestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                return;
            }
            isRotationDisabled = true;
            int lDeviceOrientation = getScreenOrientation(iActivity);
            iActivity.setRequestedOrientation(lDeviceOrientation);
        }
    }

    /**
     * Undoes only a lock this class made, handing orientation back to the user's rotation setting.
     */
    public static void enableRotation(Activity iActivity) {

        if (isRotationDisabled) {
            iActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            isRotationDisabled = false;
        }
    }

    /**
     * Turning the wish off releases any lock already in place.
     */
    public static void setShouldDisableRotation(Activity iActivity, boolean iShouldDisable) {
        shouldDisableRotation = iShouldDisable;
        if (!iShouldDisable && isRotationDisabled) {
            enableRotation(iActivity);
            isRotationDisabled = false;
        }
    }

    public static boolean shouldDisableRotation() {
        return shouldDisableRotation;
    }

    /**
     * The disabled state is derived from the disable view being visible, not stored; it is false
     * when the activity has no such view.
     */
    public static synchronized boolean isUserActionDisabled(Activity iActivity) {
        RelativeLayout disableViewContainer = (RelativeLayout) iActivity.findViewById(R.id.disable_view);
        return (disableViewContainer != null && disableViewContainer.getVisibility() == View.VISIBLE);
    }

    /**
     * Looks up the check-cache progress bar by id; null when the layout lacks it.
     */
    public static ProgressBar getProgressBarChild(Activity iActivity) {

        ProgressBar lProgressBar = (ProgressBar) iActivity.findViewById(R.id.checkcache_progress_bar);
        return lProgressBar;
    }

    /**
     * Maps the current rotation to a fixed orientation while allowing for the device's natural
     * orientation. When rotation and configuration agree (0 or 180 with portrait, 90 or 270 with
     * landscape) the device is treated as natural-portrait, so rotation 90 gives LANDSCAPE.
     * Otherwise it is treated as natural-landscape, so rotation 0 gives LANDSCAPE and 90 gives
     * REVERSE_PORTRAIT.
     */
    public static int getScreenOrientation(Activity iActivity) {

        int rotation = iActivity.getWindowManager().getDefaultDisplay().getRotation();
        Configuration config = iActivity.getResources().getConfiguration();
        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_PORTRAIT) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        } else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;
    }

    /**
     * Returns the live registered list rather than a copy, or null for an unknown key; callers
     * that iterate it should lock on it as this class does.
     */
    public List<IViewerController> getControllersForKey(String nodeKey) {
        return mapNodeKeytoControllers.get(nodeKey);
    }

    /**
     * Collects the non-null nodes of the controllers registered under the key into a new list,
     * which is empty when the key is unknown.
     */
    public List<RWNode> getNodesByKey(String nodeKey) {
        List<RWNode> nodes = new ArrayList<>();
        List<IViewerController> controllers = mapNodeKeytoControllers.get(nodeKey);

        if (controllers != null) {
            synchronized (controllers) {
                for (IViewerController con : controllers) {
                    RWNode node = con.getRwNode();
                    if (node != null) {
                        nodes.add(node);
                    }

                }
            }
        }
        return nodes;
    }

    /**
     * Switches a panel locally without a backend call. It blocks user action with the circular
     * overlay and sets the new current panel on the parent panel-stack definition from the given
     * layout, and on every live panel-stack node registered under the parent key. It returns the
     * parent key, or null when the panel or its parent definition is missing; in either case the
     * overlay stays up.
     */
    public String setCurrentPanelLocally(RWDocModel docModel, RWPanelDef newPanel, String parentLayoutKey, HashMap<String, Object> eventInfo, boolean needPartialUpdate) {

        disableUserAction(getDocumentViewerActivity(), EnumDocumentDisableActionType.EnumDisableTypeExecuteManipulation);
        String parentKey = null;
        RWPanelStackDef parent = newPanel != null ? (RWPanelStackDef) docModel.getDefinition().getNodeDef(newPanel.getParentKey(), parentLayoutKey) : null;
        if (parent != null) {
            parent.setCurrentPanelKey(newPanel.getNodeKey());
            List<RWNode> nodes = getNodesByKey(newPanel.getParentKey());
            Iterator<RWNode> ite = nodes.iterator();
            while (ite.hasNext()) {
                RWNode node = ite.next();
                if (node instanceof RWPanelStack) {
                    ((RWPanelStack) node).setCurrentPanelKey(newPanel.getNodeKey());

                    // For partial updates, changes to non-current panels are switched off on those
                    // nodes.
                    if (needPartialUpdate){
                        ((RWPanelStack) node).setChangeNonCurrentPanelEnabled(false);
                    }
                }
            }
            parentKey = newPanel.getParentKey();
        }
        return parentKey;
    }

    /**
     * Updates only the current layout key in the model and returns the root's layout container
     * controller, which this method does not notify.
     */
    public LayoutContainerViewerController setCurrentLayoutLocally(RWDocModel docModel, RWLayoutDef newLayout, HashMap<String, Object> eventInfo) {
        docModel.setCurrentLayoutKey(newLayout.getNodeKey());
        return getRootViewerController().getLayoutContainerViewerController();
    }

    public void handleLinkDrill(RWLinkParameter param) {
        if (param != null) {
            documentViewerActivity.onLinkDrill(param);
        }
    }

    /**
     * The linear query bar is shown before the activity refreshes the document.
     */
    public void handleRefreshDocument(boolean refresh) {
        disableUserAction(getDocumentViewerActivity(), EnumDocumentDisableActionType.EnumDisableTypeRefreshDocument);
        documentViewerActivity.onRefreshDocument(refresh);
    }

    public void handleHttpLink(Bundle bundle) {
        documentViewerActivity.onHttpLink(bundle);
    }

    /**
     * Container entries suppress any descendant through isDescendantOfController, and other
     * entries match by equals; the scan stops at the first match.
     */
    public boolean shouldSuppressEventForController(IViewerController iViewerController) {
        boolean lShould = false;
        synchronized (suppressEventControllers) {
            for (IViewerController lController : suppressEventControllers) {
                if (lController instanceof IViewerContainerController) {
                    lShould = iViewerController.isDescendantOfController((IViewerContainerController) lController);
                } else {
                    lShould = iViewerController.equals(lController);
                }
                if (lShould) {
                    break;
                }
            }
        }
        return lShould;
    }

    /**
     * Adds without duplicates under the list's lock.
     */
    public void addSuppressEventController(IViewerController iViewerController) {
        synchronized (suppressEventControllers) {
            if (!suppressEventControllers.contains(iViewerController)) {
                suppressEventControllers.add(iViewerController);
            }
        }
    }

    public void removeSuppressEventController(IViewerController iViewerController) {
        synchronized (suppressEventControllers) {
            suppressEventControllers.remove(iViewerController);
        }
    }

    /**
     * Searches each registered key's list for a panel stack controller with the given name, or for
     * an info window containing one. Suppressed controllers are searched last, and a hit there is
     * returned only if shouldSuppressEventForController does not reject it.
     */
    public IViewerController getControllerContainsPanelStackOfName(String panelStackName) {
        IViewerController parentController = null;
        Collection<List<IViewerController>> controllerCollectioin = mapNodeKeytoControllers.values();
        for (List<IViewerController> controllerList : controllerCollectioin) {
            parentController = traverseToGetControllerContainsPanelStackOfName(controllerList, panelStackName);
            if (parentController != null) {
                break;
            }
        }
        if (parentController == null) {
            IViewerController controller = traverseToGetControllerContainsPanelStackOfName(suppressEventControllers, panelStackName);
            if (controller != null && !shouldSuppressEventForController(controller)) {
                parentController = controller;
            }
        }
        return parentController;
    }

    /**
     * Checks this level first and recurses into containers only if nothing matched, so a match
     * directly in the list beats a deeper one. For [container holding stack S, stack S'] with both
     * named X, S' is returned.
     */
    private IViewerController traverseToGetControllerContainsPanelStackOfName(List<IViewerController> controllerList, String panelStackName) {
        IViewerController parentController = null;
        for (IViewerController controller : controllerList) {
            if (controller instanceof PanelStackViewerController) {
                if (((PanelStackViewerController) controller).isPanelStackNameEqualsName(panelStackName)) {
                    parentController = controller;
                    break;
                }
            } else if (controller instanceof InfoWindowViewerController) {
                if (((InfoWindowViewerController) controller).containsPanelStackOfName(panelStackName)) {
                    parentController = controller;
                    break;
                }
            }
        }

        for (int i = 0; parentController == null && i < controllerList.size(); i++) {
            IViewerController controller = controllerList.get(i);
            if (controller instanceof IViewerContainerController) {
                parentController = traverseToGetControllerContainsPanelStackOfName(((IViewerContainerController) controller).getChildControllers(), panelStackName);
            }
        }
        return parentController;
    }

    /**
     * Same search as by panel-stack name, but for the controller holding a panel of the given
     * name.
     */
    public IViewerController getParentControllerContainsPanelOfName(String panelName) {
        IViewerController parentController = null;
        Collection<List<IViewerController>> controllerCollectioin = mapNodeKeytoControllers.values();
        for (List<IViewerController> controllerList : controllerCollectioin) {
            parentController = traverseToGetParentControllerContainsPanelOfName(controllerList, panelName);
            if (parentController != null) {
                break;
            }
        }
        if (parentController == null) {
            IViewerController controller = traverseToGetParentControllerContainsPanelOfName(suppressEventControllers, panelName);
            if (controller != null && !shouldSuppressEventForController(controller)) {
                parentController = controller;
            }
        }
        return parentController;
    }

    private IViewerController traverseToGetParentControllerContainsPanelOfName(List<IViewerController> controllerList, String panelName) {
        IViewerController parentController = null;
        for (IViewerController controller : controllerList) {
            if (controller instanceof PanelStackViewerController) {
                if (((PanelStackViewerController) controller).containsPanelOfName(panelName)) {
                    parentController = controller;
                    break;
                }
            } else if (controller instanceof InfoWindowViewerController) {
                if (((InfoWindowViewerController) controller).containsPanelOfName(panelName)) {
                    parentController = controller;
                    break;
                }
            }
        }

        for (int i = 0; parentController == null && i < controllerList.size(); i++) {
            IViewerController controller = controllerList.get(i);
            if (controller instanceof IViewerContainerController) {
                parentController = traverseToGetParentControllerContainsPanelOfName(((IViewerContainerController) controller).getChildControllers(), panelName);
            }
        }
        return parentController;
    }

    /**
     * Looks only at the direct children of a container, comparing each child's node key; false for
     * non-containers.
     */
    private boolean containsNodeOfKey(IViewerController parentController, String panelKey) {
        boolean has = false;
        if (parentController instanceof IViewerContainerController) {
            List<IViewerController> childControllers = ((IViewerContainerController) parentController).getChildControllers();
            for (IViewerController controller : childControllers) {
                if (controller.getRwNode().getKey().equals(panelKey)) {
                    has = true;
                    break;
                }
            }
        }
        return has;
    }

    public IViewerController getControllerContainsPanelStackOfKey(String key) {
        IViewerController parentController = null;
        Collection<List<IViewerController>> controllerCollectioin = mapNodeKeytoControllers.values();
        for (List<IViewerController> controllerList : controllerCollectioin) {
            parentController = traverseToGetControllerContainsPanelStackOfKey(controllerList, key);
            if (parentController != null) {
                break;
            }
        }
        if (parentController == null) {
            IViewerController controller = traverseToGetControllerContainsPanelStackOfKey(suppressEventControllers, key);
            if (controller != null && !shouldSuppressEventForController(controller)) {
                parentController = controller;
            }
        }
        return parentController;
    }

    /**
     * A panel stack or info window matches if its own node key is the wanted key or one of its
     * direct children has that key.
     */
    private IViewerController traverseToGetControllerContainsPanelStackOfKey(List<IViewerController> controllerList, String panelStackKey) {
        IViewerController parentController = null;
        for (IViewerController controller : controllerList) {
            if (controller instanceof PanelStackViewerController || controller instanceof InfoWindowViewerController) {
                if (controller.getRwNode().getKey().equals(panelStackKey) || containsNodeOfKey(controller, panelStackKey)) {
                    parentController = controller;
                    break;
                }
            }
        }

        for (int i = 0; parentController == null && i < controllerList.size(); i++) {
            IViewerController controller = controllerList.get(i);
            if (controller instanceof IViewerContainerController) {
                parentController = traverseToGetControllerContainsPanelStackOfKey(((IViewerContainerController) controller).getChildControllers(), panelStackKey);
            }
        }
        return parentController;
    }

    public IViewerController getParentControllerContainsPanelOfKey(String panelKey) {
        IViewerController parentController = null;
        Collection<List<IViewerController>> controllerCollectioin = mapNodeKeytoControllers.values();
        for (List<IViewerController> controllerList : controllerCollectioin) {
            parentController = traverseToGetParentControllerContainsPanelOfKey(controllerList, panelKey);
            if (parentController != null) {
                break;
            }
        }
        if (parentController == null) {
            IViewerController controller = traverseToGetParentControllerContainsPanelOfKey(suppressEventControllers, panelKey);
            if (controller != null && !shouldSuppressEventForController(controller)) {
                parentController = controller;
            }
        }
        return parentController;
    }

    /**
     * Matches a panel stack or info window whose direct child has the panel key; the two branches
     * apply the same test.
     */
    private IViewerController traverseToGetParentControllerContainsPanelOfKey(List<IViewerController> controllerList, String panelKey) {
        IViewerController parentController = null;
        for (IViewerController controller : controllerList) {
            if (controller instanceof PanelStackViewerController) {
                if (containsNodeOfKey(controller, panelKey)) {
                    parentController = controller;
                    break;
                }
            } else if (controller instanceof InfoWindowViewerController) {
                if (containsNodeOfKey(controller, panelKey)) {
                    parentController = controller;
                    break;
                }
            }
        }

        for (int i = 0; parentController == null && i < controllerList.size(); i++) {
            IViewerController controller = controllerList.get(i);
            if (controller instanceof IViewerContainerController) {
                parentController = traverseToGetParentControllerContainsPanelOfKey(((IViewerContainerController) controller).getChildControllers(), panelKey);
            }
        }
        return parentController;
    }

    /**
     * Sends the event to the single controller found, under the circular overlay, re-enabling at
     * the finished phase; with no match nothing happens and the overlay is not shown.
     */
    public void drillToPanelStackByName(String name, HashMap<String, Object> eventInfo) {

        List<IViewerController> controllerList = new ArrayList<>(1);
        IViewerController lController = getControllerContainsPanelStackOfName(name);

        if (lController != null) {
            controllerList.add(lController);
            List<HashMap<String, Object>> eventInfoList = new ArrayList<>(1);
            eventInfoList.add(eventInfo);

            disableUserAction(getDocumentViewerActivity(), EnumDocumentDisableActionType.EnumDisableTypeExecuteManipulation);
            notifyViewerControllersOfKeysAndInList(null, null, controllerList, eventInfoList, null, true);
        }

    }

    /**
     * Key-based counterpart of drillToPanelStackByName.
     */
    public void drillToPanelStackByKey(String key, HashMap<String, Object> eventInfo) {
        List<IViewerController> controllerList = new ArrayList<>(1);
        IViewerController lController = getControllerContainsPanelStackOfKey(key);

        if (lController != null) {
            controllerList.add(lController);
            List<HashMap<String, Object>> eventInfoList = new ArrayList<>(1);
            eventInfoList.add(eventInfo);

            disableUserAction(getDocumentViewerActivity(), EnumDocumentDisableActionType.EnumDisableTypeExecuteManipulation);
            notifyViewerControllersOfKeysAndInList(null, null, controllerList, eventInfoList, null, true);
        }
    }

    /**
     * Reads parallel arrays: psKey wins over psName and pKey over pName, and pairs are taken by
     * index up to the shorter array. With psName [A, B] and pName [P1], only A switches to P1.
     * Each pair whose target differs from the current panel queues a SwitchPanelManipulation, so
     * several switches run one after another.
     */
    public void applyPanelStackSelectors(HashMap<String, String[]> selectorParams) {
        String[] panelStacks = null;
        String[] panels = null;
        boolean containsPSKeys = false;
        boolean containsPKeys = false;

        if (selectorParams != null) {
            if (selectorParams.containsKey("psKey")) {
                panelStacks = selectorParams.get("psKey");
                containsPSKeys = true;
            } else if (selectorParams.containsKey("psName")) {
                panelStacks = selectorParams.get("psName");
            }

            if (selectorParams.containsKey("pKey")) {
                panels = selectorParams.get("pKey");
                containsPKeys = true;
            } else if (selectorParams.containsKey("pName")) {
                panels = selectorParams.get("pName");
            }

            for (int i = 0; panelStacks != null && i < panelStacks.length && panels != null && panels.length > i; i++) {
                String panelStack = panelStacks[i];
                String panel = panels[i];
                IViewerController lController = null;
                if (containsPSKeys) {
                    lController = getControllerContainsPanelStackOfKey(panelStack);
                } else {
                    lController = getControllerContainsPanelStackOfName(panelStack);
                }
                // An info window is replaced by its inner panel stack controller.
                if (lController != null && lController instanceof InfoWindowViewerController) {
                    lController = ((InfoWindowViewerController) lController).getPanelStackViewerController();
                }

                if (lController != null && lController instanceof PanelStackViewerController) {
                    PanelStackViewerController panelStackViewerController = (PanelStackViewerController) lController;
                    RWPanelStack panelStackNode = panelStackViewerController.getPanelStackNode();
                    // if we passed in the pName, but not pKey, we need to get the key
                    if (!containsPKeys) {
                        // A name is turned into a key; a null or empty result is skipped by the
                        // next check.
                        panel = PanelStackViewerController.getNodeKeyViaName(panelStackNode, panel);
                    }
                    if (panel != null && panel.length() > 0 && panelStackNode != null) {
                        if (!panelStackNode.getCurrentPanelKey().equals(panel)) {
                            SwitchPanelManipulation lManipulation = new SwitchPanelManipulation(panelStackNode, panel, null, panelStackViewerController, null);
                            execute(lManipulation);
                        }
                    }
                }
            }
        }
    }

    /**
     * Listeners are kept without duplicates under the list's lock.
     */
    public void registerAsControllerDestroyListener(ControllerDestroyListener iListener) {
        synchronized (controllerDestroyListeners) {
            if (!controllerDestroyListeners.contains(iListener)) {
                controllerDestroyListeners.add(iListener);
            }
        }
    }

    public void unregisterAsControllerDestroyListener(ControllerDestroyListener iListener) {
        synchronized (controllerDestroyListeners) {
            controllerDestroyListeners.remove(iListener);
        }
    }

    /**
     * Callbacks run on the caller's thread while the list's lock is held.
     */
    public void notifyControllerDestroyListeners(IViewerController iViewerController) {
        synchronized (controllerDestroyListeners) {
            for (ControllerDestroyListener lListener : controllerDestroyListeners) {
                lListener.onControllerDidDestroy(iViewerController);
            }
        }
    }

    /**
     * A null top controller means the root controller.
     */
    public void registerAsBlankSpaceTapsListener(BlankSpaceTapListener iListener, ViewerController topController) {
        topController = (topController == null) ? getRootViewerController() : topController;
        topController.addBlankTapListeningController(iListener);
    }

    public void unregisterAsBlankSpaceTapsListener(BlankSpaceTapListener iListener, ViewerController topController) {
        topController = (topController == null) ? getRootViewerController() : topController;
        topController.removeBlankTapListeningController(iListener);
    }

    /**
     * These group-by methods synchronize on this Commander, the same monitor used by the
     * backend-update listener methods.
     */
    public synchronized void registerAsGroupBychangedListener(GroupByChangedListener listener) {
        if (cgbChangeListeners == null) {
            cgbChangeListeners = new ArrayList<>();
        }
        if (!cgbChangeListeners.contains(listener)) {
            cgbChangeListeners.add(listener);
        }
    }

    public synchronized void unRegisterAsGroupByChangedListener (GroupByChangedListener listener) {
        if (cgbChangeListeners != null) {
            cgbChangeListeners.remove(listener);
        }
    }

    /**
     * The if statement guards the loop; listeners run on the caller's thread while this Commander
     * is locked.
     */
    public synchronized void notifyGroupByChangedListeners() {
        if (cgbChangeListeners != null && cgbChangeListeners.size() != 0)

        for (GroupByChangedListener listener : cgbChangeListeners) {
            listener.onGroupbyChanged();
        }
    }

    public void handleLocationPromptsUpdate(List<Double> answers) {
        documentViewerActivity.onLocationPromptsUpdated(answers);
    }

    public void handleLocationPromptsUpdate(Coordinates newlocation) {
        documentViewerActivity.onLocationPromptsUpdated(newlocation);
    }

    public DocumentFragment getDocumentFragment() {
        return fragment;
    }

    public void setDocumentFragment(DocumentFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Shallow copies: each map is new but the values are shared. A count of zero yields an empty
     * list; eventInfo must be non-null when the count is positive, since HashMap.putAll rejects
     * null.
     */
    private static List<HashMap<String, Object>> getCopiesOf(HashMap<String, Object> eventInfo, int numberOfCopies) {

        List<HashMap<String, Object>> eventInfosForKeys = new ArrayList<>(numberOfCopies);

        for (int i = 0; i < numberOfCopies; i++) {
            HashMap<String, Object> eventInfoForKey = new HashMap<>();
            eventInfoForKey.putAll(eventInfo);
            eventInfosForKeys.add(eventInfoForKey);
        }

        return eventInfosForKeys;
    }

    /**
     * Blocks user action first, then hands the change to the activity, which must implement
     * GroupByManipulateDelegate for the cast to succeed.
     */
    public void handleGroupBySelectionChange(RWGroupBys groupBys, String newGroupBySelection, boolean isCurrentLayout, HashMap<String, Object> eventInfo) {
        disableUserAction(getDocumentViewerActivity(), EnumDocumentDisableActionType.EnumDisableTypeExecuteManipulation);
        ((GroupByManipulateDelegate) documentViewerActivity).onGroupBySelectionChanged(groupBys, newGroupBySelection, isCurrentLayout, eventInfo);
    }

    /**
     * Tracking configuration read from the tag container: the allowed categories and, per
     * category, the allowed labels. tagLastRefreshTime starts at -1 so the first loaded container
     * is always read.
     */
    private static List<String> trackedCategorie = new ArrayList<>();
    private static HashMap<String, ArrayList<String>> trackedLabels = new HashMap<>();
    private static long tagLastRefreshTime = -1;

    /**
     * Seconds to wait for the tag container load callback.
     */
    private static final long GOOGLE_TAG_TIMEOUT = 2;



    private static final String GOOGLE_TAG_ID = "GTM-XXXXXXX";

    public static boolean isUsingManipulations = true;

    // Google analytics script property.

    private static final String GOOGLE_ANALYTICS_ID = "UA-00000000-0";

    private static Tracker GATracker;

    private static final String SCREEN_NAME = "DocumentViewer";

    /**
     * Global switch set from the container's DocumentTrackEnabled value; when false, no event is
     * buffered or sent.
     */
    public static boolean isTrackEnabled = true;

    public static boolean isCategoryTrackEnabled(String category) {
        return trackedCategorie.contains(category);
    }

    /**
     * An event is tracked only when its label is listed under its category; an unknown category
     * gives false.
     */
    public static boolean isLabelTrackEnabled(String category, String label) {
        boolean enabled = false;
        ArrayList<String> labels = trackedLabels.get(category);
        if (labels != null && labels.contains(label)) {
            enabled = true;
        }
        return enabled;
    }

    public static Container getTagContainer() {
        return tagContainer;
    }

    private static Container tagContainer;

    /**
     * Drops the container and clears the allow lists, so nothing is buffered until tags are read
     * again.
     */
    public static void closeTagContainer() {
        tagContainer = null;
        trackedCategorie.clear();
        trackedLabels.clear();
    }

    /**
     * Loads the container preferring a fresh copy, with the bundled default resource as fallback,
     * and waits up to GOOGLE_TAG_TIMEOUT seconds. The container is stored whatever the status, but
     * refresh and reading the tags happen only on success. A null context does nothing.
     */
    public static void openTagContainer(final Context context) {
        if (context != null) {
            TagManager tagManager = TagManager.getInstance(context);

            PendingResult<ContainerHolder> pending =
                    tagManager.loadContainerPreferFresh(GOOGLE_TAG_ID, R.raw.gtm_default);
            pending.setResultCallback(new ResultCallback<ContainerHolder>() {
                @Override
                public void onResult(ContainerHolder containerHolder) {
                    tagContainer = containerHolder.getContainer();
                    if (containerHolder.getStatus().isSuccess()) {
                        containerHolder.refresh();
                        updateTrackTags(context);
                    }

                }
            }, GOOGLE_TAG_TIMEOUT, TimeUnit.SECONDS);
        }
    }

    /**
     * One tracker per process, created lazily from the tracker configuration; a null context
     * before creation returns null.
     */
    public static synchronized Tracker getGATracker(Context context) {
        if (GATracker == null && context != null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            GATracker = analytics.newTracker(R.xml.app_tracker);
        }
        return GATracker;
    }

    /**
     * Re-reads tags only when the container's last refresh time has changed. The configuration
     * JSON lists categories, and each category names its own label array: {EnabledCategories:
     * [Grid], Grid: [Sort, Select]} allows labels Sort and Select under Grid. Disabling tracking
     * puts the analytics instance in dry-run mode, so hits are not sent.
     */
    public static synchronized void updateTrackTags(Context context) {
        if (tagContainer == null || tagLastRefreshTime == tagContainer.getLastRefreshTime()) {
            return;
        }
        tagLastRefreshTime = tagContainer.getLastRefreshTime();

        trackedCategorie.clear();
        trackedLabels.clear();

        boolean trackEnabled = tagContainer.getBoolean("DocumentTrackEnabled");
        isTrackEnabled = trackEnabled;
        if (isTrackEnabled) {
            GoogleAnalytics.getInstance(context).setDryRun(false);

            try {
                String jsonString = tagContainer.getString("TagConfiguration");
                JSONObject configJson = new JSONObject(jsonString);
                JSONArray enabledCategories = configJson.getJSONArray("EnabledCategories");
                for (int i = 0; i < enabledCategories.length(); i++) {
                    String category = enabledCategories.getString(i);
                    trackedCategorie.add(category);
                    JSONArray labelJsonArray = configJson.getJSONArray(category);
                    ArrayList<String> labelList = new ArrayList<>();
                    for (int j = 0; j < labelJsonArray.length(); j++) {
                        labelList.add(labelJsonArray.getString(j));
                    }
                    trackedLabels.put(category, labelList);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            GoogleAnalytics.getInstance(context).setDryRun(true);
        }
    }

    /**
     * Buffers an event, merging entries equal on layout, node, category, action and label. With
     * accuValue a non-negative value is added (3 plus 2 gives 5) and a negative value adds 1 (3
     * gives 4); without accuValue the value is overwritten.
     */
    public void addTrackEventData(String layoutKey, String nodeKey, String category, String action, String label, long value, boolean accuValue) {

        if (!isTrackEnabled || !isLabelTrackEnabled(category, label)) {
            return;
        }

        long startTime = System.currentTimeMillis();

        if (trackDataList != null) {
            synchronized (trackDataList) {
                boolean isAdded = false;

                for (int i = 0, size = trackDataList.size(); i < size; i++) {
                    TrackData lData = trackDataList.get(i);
                    if (lData.equalsEvent(layoutKey, nodeKey, category, action, label)) {
                        if (accuValue) {
                            if (value >= 0) {
                                lData.setValue(lData.getValue() + value);
                            } else {
                                lData.increaseValue(1);
                            }
                        } else {
                            lData.setValue(value);
                        }
                        isAdded = true;
                        break;
                    }
                }

                if (!isAdded) {
                    TrackData lNewData = new TrackData(layoutKey, nodeKey, category, action, label, value);
                    trackDataList.add(lNewData);
                }

            }
        }
        long duration = (System.currentTimeMillis() - startTime);
        if (Utils.isDebugMode(getDocumentViewerActivity())) {
            Log.d("GoogleAnalytics", "add track data duration: " + duration + "ms");
        }

    }

    /**
     * Exact-match lookup over the buffered events.
     */
    public boolean isEventDataAdded(String layoutKey, String nodeKey, String category, String action, String label) {
        boolean isAdded = false;
        if (trackDataList == null) {
            return isAdded;
        }

        for (int i = 0, size = trackDataList.size(); i < size; i++) {
            TrackData lData = trackDataList.get(i);
            if (lData.equalsEvent(layoutKey, nodeKey, category, action, label)) {
                isAdded = true;
                break;
            }
        }

        return isAdded;
    }

    /**
     * Like isEventDataAdded, but matches by label prefix through hasLabelPrefix.
     */
    public boolean isEventDataOfLabelPrefixAdded(String layouKey, String nodeKey, String category, String action, String labelPrefix) {
        boolean isAdded = false;
        if (trackDataList == null) {
            return isAdded;
        }

        for (int i = 0, size = trackDataList.size(); i < size; i++) {
            TrackData lData = trackDataList.get(i);
            if (lData.hasLabelPrefix(layouKey, nodeKey, category, action, labelPrefix)) {
                isAdded = true;
                break;
            }
        }

        return isAdded;
    }

    /**
     * Sends every buffered event under the DocumentViewer screen name, using the label as the
     * action when the action is null, then clears the buffer and the screen name. With no activity
     * or tracker, the buffer is kept for a later call.
     */
    public void sendAllTrackEventData() {
        if (!isTrackEnabled) {
            return;
        }
        long startTime = System.currentTimeMillis();
        Tracker lGATracker = getGATracker(getDocumentViewerActivity());
        if (getDocumentViewerActivity() != null && lGATracker != null) {
            lGATracker.setScreenName(SCREEN_NAME);
            synchronized (trackDataList) {
                for(TrackData lData : trackDataList){

                    Map<String, String> lMapToSend;
                    String s = lData.getAction() == null ? lData.getLabel() : lData.getAction();
                    lMapToSend = new HitBuilders.EventBuilder()
                            .setCategory(lData.getCategory())
                            .setAction(s)
                            .setLabel(lData.getLabel())
                            .setValue(lData.getValue())
                            .build();

                    lGATracker.send(lMapToSend);
                }
                trackDataList.clear();
                lGATracker.setScreenName(null);
            }
        }

        long duration = (System.currentTimeMillis() - startTime);
        if (Utils.isDebugMode(getDocumentViewerActivity())) {
            Log.d("GoogleAnalytics", "send all track data duration: " + duration + "ms");
        }

    }

    /**
     * The listener list is created on first registration and kept free of duplicates.
     */
    public void registerAsBackendModelUpdateListener(BackendModelUpdateListener listener) {
        synchronized (this) {
            if (backendModelUpdateListeners == null) {
                backendModelUpdateListeners = new ArrayList<>(1);
            }
            if (!backendModelUpdateListeners.contains(listener)) {
                backendModelUpdateListeners.add(listener);
            }
        }
    }

    public void unRegisterAsBackendModelUpdateListener(BackendModelUpdateListener listener) {
        synchronized (this) {
            if (listener != null && backendModelUpdateListeners != null) {
                backendModelUpdateListeners.remove(listener);
            }
        }
    }

    /**
     * Maps the status to the matching callback on every listener; any other value is ignored.
     */
    public void notifySetCurrentViewRequestStatus(int status) {
        synchronized (this) {
            if (backendModelUpdateListeners != null) {
                BackendModelUpdateListener lListener;
                for (int i = 0; i < backendModelUpdateListeners.size(); i++) {
                    lListener = backendModelUpdateListeners.get(i);
                    switch (status) {
                        case BackendModelUpdateListener.STATUS_WILL_UPDATE:
                            lListener.onWillUpdateBackendModel();
                            break;
                        case BackendModelUpdateListener.STATUS_FINISH_UPDATE:
                            lListener.onFinishUpdateBackendModel();
                            break;
                    }
                }
            }
        }
    }

    public interface BackendModelUpdateListener {
        int STATUS_WILL_UPDATE = 1;
        int STATUS_FINISH_UPDATE = 2;

        public void onWillUpdateBackendModel();

        public void onFinishUpdateBackendModel();
    }

    /**
     * Overlay styles used by the disable view and stored in the static disableViewType.
     */
    private enum EnumDisableViewType {
        EnumOverlayCircular,
        EnumCircular,
        EnumLinearQuery,
        EnumNone
    }

    /**
     * Kinds of work that block the user; disableUserAction maps each one to an overlay style.
     */
    public enum EnumDocumentDisableActionType{
        EnumDisableTypeExecuteDocument,
        EnumDisableTypeRefreshDocument,
        EnumDisableTypeExecuteManipulation,
        EnumDisableTypeSubmitTransaction,
        EnumDisableTypeNone
    }

}
