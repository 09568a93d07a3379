/*
 * Drives a swipeable pager of info-window pages for map objects. On selection it finds the
 * document's info-window layout, prefixes the element ID with the key of that layout's first
 * group-by, and hands both to a render runnable. The first selection renders the layout through a
 * callback. Later selections post the runnable straight to the main thread. The callback moves the
 * group-by section's header and body views out of the rendered layout into static fields and parks
 * them, invisible, in a pager page. showInfoWindow later moves them into the page at the current
 * object index.
 */
package com.ralrerix.android.ui.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWEnums;
import com.ralrerix.android.model.rw.RWGroupBy;
import com.ralrerix.android.model.rw.RWGroupBys;
import com.ralrerix.android.model.rw.RWLayout;
import com.ralrerix.android.model.rw.RWLayoutDef;
import com.ralrerix.android.ui.view.DragViewPager;
import com.ralrerix.android.websdk.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * @exclude from jdoc
 */
public class DraggableInfoWindowViewerController extends WidgetViewerController {

    /**
     * Joined between the first group-by key and the element ID to build the selection ID. For key
     * "K" and element "E", the result is "K", this character, then "E".
     */
    public static final String SEPERATOR = "\u001F";
    private static final String TAG = DraggableInfoWindowViewerController.class.getSimpleName();
    private DragViewPager mDraggableInfoWindowViewer;

    private RWLayout mLayoutNode;
    private MapLayoutAsInfoWindowRenderCallback mMapLayoutInfoWndRenderCallback;
    /**
     * Holds the last selected index, with -1 meaning no selection; hideInfoWindow resets it to -1.
     */
    private int lastSelectedObjIndex = -1;
    /**
     * Page index that showInfoWindow uses to pick which page's head and body containers receive
     * the views; set at the start of every selection.
     */
    private int mObjIndex = 0;
    /**
     * Static, so the captured header view is shared by every instance of this controller, not just
     * the one that rendered it.
     */
    private static ViewGroup infoHead;
    private static ViewGroup infoBody;
    /**
     * Set true once a selection is dispatched; cleared when showInfoWindow completes or the window
     * is hidden.
     */
    private boolean isGroupBySelectionSent = false;
    /**
     * Stays false until the render callback has processed a layout once; after that, selections
     * skip layout rendering.
     */
    private boolean isRendered = false;
    /**
     * Bound to the main looper so runnables posted from the render callback run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());


    public DraggableInfoWindowViewerController(TemplateViewerController tvController) {
        super(tvController);
    }

    @Override
    public DragViewPager createViewer() {
        // Reuses an existing pager, so repeated calls return the same instance.
        if (mDraggableInfoWindowViewer == null) {
            Log.i(TAG, "mDraggableInfoWindowViewer was null");
            mDraggableInfoWindowViewer = new DragViewPager(mContext);
        }
        return mDraggableInfoWindowViewer;
    }

    @Override
    public void destroyController() {
        if (mDraggableInfoWindowViewer != null) {
            mDraggableInfoWindowViewer.destroyViewer();
        }
        // Cleared after destroying so a later getViewer builds a fresh pager.
        mDraggableInfoWindowViewer = null;
        super.destroyController();
    }

    @Override
    public void handleEvent(HashMap<String, Object> eventInfo) {
        Log.d(TAG, "draggableInfoWindow handle event called");
        super.handleEvent(eventInfo);
    }


    @Override
    public Context getContext() {
        return mContext;
    }

    /**
     * Lazily creates the pager. handleObjectSelection and showInfoWindow read the field directly,
     * so the pager must exist before they run.
     */
    public DragViewPager getViewer() {
        if(mDraggableInfoWindowViewer == null) {
            mDraggableInfoWindowViewer = createViewer();
        }
        return mDraggableInfoWindowViewer;
    }

    public void mapTouched() {
        // An anchored window only hides its content; otherwise the whole window is hidden and
        // selection state is reset.
        if (getViewer().isAnchored()) {
            hideInfoContent();
        } else {
            hideInfoWindow();
        }
    }

    public void hideInfoContent() {
        getViewer().hideInfoContent();
    }

    public void hideInfoWindow() {
        lastSelectedObjIndex = -1;
        getViewer().hideInfoWindow("DraggableInfoWindow::hideInfoWindow");
        isGroupBySelectionSent = false;
    }

    public void setDraggableInfoWindowViewer(DragViewPager draggableInfoWindowViewer) {
        mDraggableInfoWindowViewer = draggableInfoWindowViewer;
    }

    /**
     * Builds the prefixed selection ID and either renders the info-window layout or, once
     * rendered, posts the render runnable. If no layout is marked as an info window, the pager is
     * hidden. If the layout has no first group-by, the method returns early without recording the
     * index.
     */
    public void handleObjectSelection(int objIndex, String elementID, boolean isSwiped) {
        Log.i(TAG, "hOS : DragInfWnd: objIndex=" + objIndex + " isSwiped=" + isSwiped);

        mObjIndex = objIndex;
        RWDocModel docModel = getCommander().getRootViewerController().getDocModel();
        List<RWLayoutDef> layouts = docModel.getDefinition().getLayoutDefs();
        String key = null;
        // Does not stop at the first match, so when several layout definitions are info windows,
        // the last one wins.
        for (RWLayoutDef oneLayout : layouts) {
            if (oneLayout.isInfoWindow()) {
                key = oneLayout.getNodeKey();
            }
        }
        if (key != null) {
            mLayoutNode = docModel.getData().getLayout(key);

            RWGroupBys groupBys = mLayoutNode.getGroupBys();
            if (groupBys == null || groupBys.getGroupBy(0) == null) {
                Log.i(TAG, "groupbys are null");
                return;
            }
            RWGroupBy firstGroupBy = groupBys.getGroupBy(0);
            key = firstGroupBy.getKey();

            elementID = key + SEPERATOR + elementID;
            HashMap<String, Object> eventInfo = new HashMap<String, Object>();
            eventInfo.put("DISABLE_INFO_WINDOW_POPING", true);

            isGroupBySelectionSent = true;

            // A swipe has already moved the pager to this page; only programmatic selections
            // scroll it, with animation.
            if (!isSwiped) {
                mDraggableInfoWindowViewer.getPager().setCurrentItem(objIndex, true);
            }

            // Runs after the render runnable so the captured head and body views are moved into
            // the page at mObjIndex.
            Runnable postManipulatonRunnable = new Runnable() {
                @Override
                public void run() {
                    showInfoWindow();
                }
            };

            GMapWidgetViewerController.InfoWindowRenderRunnable runnable = new GMapWidgetViewerController.InfoWindowRenderRunnable(groupBys, elementID, this, postManipulatonRunnable);

            // First selection: the callback captures the views, sets isRendered and posts the
            // runnable. Later selections reuse the captured views.
            if (!isRendered) {
                mMapLayoutInfoWndRenderCallback = new MapLayoutAsInfoWindowRenderCallback(objIndex, runnable);
                InfoWindowViewerController.renderInfoWindowLayout(mLayoutNode, getCommander(), mMapLayoutInfoWndRenderCallback);
            } else {
                handler.post(runnable);
            }
        } else {
            Log.i(TAG, "infowindow layout keys are null");
            // No info-window layout exists, so the pager is removed from layout entirely.
            getViewer().setVisibility(View.GONE);
        }
        // Recorded in both branches, including when no info-window layout was found.
        lastSelectedObjIndex = objIndex;
    }

    private void showInfoWindow() {

        Log.i(TAG, "showInfoWindow");

        // Nothing to move until the render callback has captured both views.
        if (infoHead == null || infoBody == null) {
            return;
        }

        ViewGroup parentHead = ((ViewGroup) infoHead.getParent());
        ViewGroup parentBody = ((ViewGroup) infoBody.getParent());

        // A view can have only one parent, and addView throws if it still has one, so both views
        // are detached first. The old page's progress indicator is shown again.
        parentHead.removeView(infoHead);
        parentHead.findViewById(R.id.info_progress).setVisibility(View.VISIBLE);
        parentBody.removeView(infoBody);

        ((ViewGroup)mDraggableInfoWindowViewer.getInfoContentHead(mObjIndex)).addView(infoHead);
        ((ViewGroup)mDraggableInfoWindowViewer.getInfoContentHead(mObjIndex)).setVisibility(View.VISIBLE);
        ((ViewGroup)mDraggableInfoWindowViewer.getInfoContentHead(mObjIndex)).findViewById(R.id.info_progress).setVisibility(View.INVISIBLE);
        ((ViewGroup)mDraggableInfoWindowViewer.getInfoContentBody(mObjIndex)).addView(infoBody);
        ((ViewGroup)mDraggableInfoWindowViewer.getInfoContentBody(mObjIndex)).setVisibility(View.VISIBLE);

        infoHead.setVisibility(View.VISIBLE);
        infoBody.setVisibility(View.VISIBLE);
        // Marks the dispatched selection as fully shown.
        isGroupBySelectionSent = false;
    }


    /**
     * Receives the rendered info-window layout for the page at mPos. It extracts the group-by
     * section's header and body views and then posts the follow-up runnable.
     */
    public class MapLayoutAsInfoWindowRenderCallback implements InfoWindowViewerController.LayoutAsInfoWindowRenderCallback {

        int mPos = -1;
        Runnable postFinishedRunnable;

        public MapLayoutAsInfoWindowRenderCallback(int pos, Runnable postFinishedRunnable) {
            mPos = pos;
            this.postFinishedRunnable = postFinishedRunnable;
        }

        public void onLayoutRenderFinished(LayoutViewerController layoutViewerController, RWLayout layoutNode) {
            Log.i("MapLayoutAsInfoWindowRenderCallback", "callback called pos=" + mPos);

            // Skips everything, including setting isRendered, when there is no controller or
            // pager, or the target page has no body container.
            if (layoutViewerController != null && mDraggableInfoWindowViewer != null && mDraggableInfoWindowViewer.getInfoContentBody(mPos) != null) {
                ViewGroup mHead = (ViewGroup) mDraggableInfoWindowViewer.getInfoContentHead(mPos);
                ViewGroup mBody = (ViewGroup) mDraggableInfoWindowViewer.getInfoContentBody(mPos);

                List<IViewerController> childViews = layoutViewerController.getChildControllers();
                if (childViews != null) {
                    Iterator<IViewerController> childViewIterator = childViews.iterator();
                    while (childViewIterator.hasNext()) {
                        IViewerContainerController infoWndLayout = (IViewerContainerController)childViewIterator.next();
                        // Only group-by sections are handled. They are removed through the
                        // iterator to avoid concurrent modification, and also detached from their
                        // parent controller.
                        if (infoWndLayout.getRwNode().getNodeDef().getSectionType() == RWEnums.EnumRWSectionType.DssRWSectionGroupBySection) {
                            childViewIterator.remove();
                            infoWndLayout.removeFromParentController();


                            // Every child view is detached from its parent. A group-by header
                            // becomes infoHead and a body header becomes infoBody; other section
                            // types are just dropped.
                            List<IViewerController> sections = infoWndLayout.getChildControllers();
                            for (IViewerController oneChild : sections) {
                                Log.i(TAG, "" + oneChild.getRwNode().getNodeDef().getSectionType());
                                ViewGroup currentView = (ViewGroup) oneChild.getViewer();
                                ViewGroup currentViewParent = (ViewGroup) currentView.getParent();
                                currentViewParent.removeView(currentView);
                                if (oneChild.getRwNode().getNodeDef().getSectionType() == RWEnums.EnumRWSectionType.DssRWSectionGroupByHeader) {
                                    infoHead = currentView;
                                } else if (oneChild.getRwNode().getNodeDef().getSectionType() == RWEnums.EnumRWSectionType.DssRWSectionBodyHeader) {
                                        infoBody = currentView;
                                }
                            }
                            if (infoHead != null) {
                                ViewGroup parent = (ViewGroup) infoHead.getParent();
                                if (parent != null) {
                                    parent.removeView(infoHead);
                                }
                                // Added invisible so the page holds the views until showInfoWindow
                                // reveals them.
                                mHead.addView(infoHead);
                                infoHead.setVisibility(View.INVISIBLE);
                            }
                            if (infoBody != null) {
                                ViewGroup parent = (ViewGroup) infoBody.getParent();
                                if (parent != null) {
                                    parent.removeView(infoBody);
                                }
                                mBody.addView(infoBody);
                                infoBody.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    // Set and posted whenever the child list is non-null, even if no group-by
                    // section was found.
                    isRendered = true;
                    handler.post(postFinishedRunnable);
                }
            }
        }
    }
}
