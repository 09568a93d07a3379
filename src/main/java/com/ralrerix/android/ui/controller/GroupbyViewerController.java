/*
 * Runs the group-by picker of a document viewer. It finds the group-by units on its own node or on
 * the current layout and keeps one selected element tag per level. It also keeps each level's
 * previous selection and previous non-"(All)" selection. When the dialog opens, the model is
 * cloned into groupBysCopy, and every paging and count query the dialog makes reads that copy;
 * dismissing the dialog clears it. Paging and dependent-level fetches are sent one at a time,
 * guarded by isLoadingData and tracked through currentRequest. A changed selection becomes a
 * separator-joined string that goes to the Commander, and the group-by section is then re-rendered
 * with its footers moved back to the end.
 */
package com.ralrerix.android.ui.controller;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.Element;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWEnums;
import com.ralrerix.android.model.rw.RWGroupBy;
import com.ralrerix.android.model.rw.RWGroupByUnit;
import com.ralrerix.android.model.rw.RWGroupBys;
import com.ralrerix.android.model.rw.RWLayout;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWSection;
import com.ralrerix.android.network.RequestTransport;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.mainpulation.GroupBySelectionManipulation;
import com.ralrerix.android.ui.view.GroupbySelectionDialog;
import com.ralrerix.android.ui.view.IViewer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupbyViewerController extends ViewerController implements Commander.GroupByManipulateDelegate {
    /**
     * The element ID the code treats as the "(All)" entry. A tag with this ID is never stored in
     * lastNonAllSelections, and a level list that starts with it defaults to index 1.
     */
    public static final String ALL_ELEMENT_ID = "u;";
    public static final String ALL_ELEMENT_NAME = "(All)";
    /**
     * Joins object IDs, keys, object types and element IDs in every selection string built here,
     * between the two parts of a pair and between pairs.
     */
    public static final String SEPERATOR = "\u001f";
    // Model
    private RWGroupBys groupBys;

    // Merge copy
    private RWGroupBys groupBysCopy;

    // ViewModel
    ArrayList<String> groupNames; /* group name in document model*/

    /**
     * One tag per group-by level, in the same order as groupNames. An entry is null when the model
     * unit has no selected element.
     */
    ArrayList<ElementTag> selectedElementTags;
    /**
     * The selection each level held before its last change. reInitData seeds every slot with an
     * empty-ID tag, so reading mElementId from a slot that was never set still works.
     */
    ArrayList<ElementTag> lastSelections;
    /**
     * The latest selection per level whose ID is not ALL_ELEMENT_ID. It is seeded the same way as
     * lastSelections and is used to restore a real element after the parent leaves "(All)".
     */
    ArrayList<ElementTag> lastNonAllSelections;
    /**
     * The element list for each level. updateCollections builds it from getPageByChildren, using
     * the positions of the selections in the levels above.
     */
    ArrayList<List<Element>> groupCollections;

    // Current selections in string format
    String currentSelections = "";
    // Indicate whether data is loading or not
    boolean isLoadingData = false;

    // Request in transport
    String currentRequest = null;

    /**
     * Created on the first open and reused afterwards; later opens only call notifyDataSetChange
     * on it.
     */
    GroupbySelectionDialog groupbyDialog;

    /**
     * reInitData must run before tracking, because addGroupbyDataToTrackData reads the group-by
     * count from the groupBys it resolves.
     */
    GroupbyViewerController(Commander iCommander, RWNode iModel) {
        super(iCommander, iModel);
        reInitData();

        addGroupbyDataToTrackData();

    }

    /**
     * True once reInitData has found group-bys on this node or on the current layout.
     */
    public boolean isGroupbyDefined() {
        return groupBys != null;
    }

    /**
     * Any pending fetch is cancelled first so no request is left in transport after teardown, and
     * an open dialog is closed without animation.
     */
    @Override
    public void destroyController() {
        cancelRequest();
        if (isGroupbyDialogShowing()) {
            dismissGroupbyDialog(false);
        }
        super.destroyController();

    }

    /**
     * Passes false to super so the completion runs only here, after the open dialog has been laid
     * out again for the new orientation.
     */
    @Override
    public void onDeviceDidRotate(Runnable completionRunnable,
            boolean shouldRunCompletionRunnable) {
        super.onDeviceDidRotate(completionRunnable, false);
        if (getGroupbyDialog() != null) {
            getGroupbyDialog().updateDialogLayout();
        }

        if (completionRunnable != null && shouldRunCompletionRunnable) {
            completionRunnable.run();
        }
    }

    /**
     * Builds the selection string from the working copy and selectedElementTags, not from the
     * arguments. Object IDs are used on the current layout and group-by keys otherwise. Only when
     * that string differs from currentSelections does it warn the root controller and send either
     * a GroupBySelectionManipulation or a direct Commander call. Storing the string afterwards
     * makes a repeat of the same selection a no-op.
     */
    @Override
    public void onGroupBySelectionChanged(RWGroupBys iGroupBys, String newGroupBySelection,
            boolean isCurrentLayout, HashMap<String, Object> eventInfo) {
        RWGroupBys groupBys = this.groupBys;
        RWGroupBys lGroupBys = groupBysCopy;
        String s = generateCurrentGroupBySelection(lGroupBys, isCurrentLayout);
        if (!s.equals(currentSelections)) {
            getRootViewerController().onWillChangeGroupby();

            if (Commander.isUsingManipulations) {
                GroupBySelectionManipulation lManipulation = new GroupBySelectionManipulation(
                        lGroupBys, s, isCurrentLayout, eventInfo, this, null);
                getCommander().execute(lManipulation);
            } else {
                getCommander().handleGroupBySelectionChange(lGroupBys, s, isCurrentLayout, eventInfo);
            }
            currentSelections = s;
        }
    }

    /**
     * Returns the name of each unit's target object in list order. It returns an empty list, never
     * null, when there are no group-bys.
     */
    public ArrayList<String> getGroupNamesFromModel() {
        ArrayList<String> groupUnits = new ArrayList<String>();
        List<RWGroupBy> groupByList = groupBys == null ? null : groupBys.getGroupByList();
        if (groupByList != null && groupByList.size() > 0) {
            for (RWGroupBy groupby : groupByList) {
                RWGroupByUnit groupByUnit = groupby.getGroupByUnit();
                groupUnits.add(groupByUnit.getTarget().getObjectName());
            }
        }
        return groupUnits;
    }

    public ArrayList<String> getGroupNames() {
        return groupNames;
    }

    public ArrayList<ElementTag> getSelectedElementTagsFromModel() {
        return getSelectedElementTagsFromNode(groupBys);
    }

    /**
     * Returns null when the node is null or has no group-bys. Otherwise there is one entry per
     * group-by, null where the unit has no selected element. Each tag pairs the element's ID and
     * name with the unit's selected model index.
     */
    public static ArrayList<ElementTag> getSelectedElementTagsFromNode(RWGroupBys iGroupBys) {
        ArrayList<ElementTag> selectedElementTags = null;
        List<RWGroupBy> groupByList = iGroupBys == null ? null : iGroupBys.getGroupByList();
        if (groupByList != null && groupByList.size() > 0) {
            selectedElementTags = new ArrayList<ElementTag>(groupByList.size());
            for (RWGroupBy groupby : groupByList) {
                RWGroupByUnit groupByUnit = groupby.getGroupByUnit();
                Element element = groupByUnit.getSelectedElement();
                int selectedIndex = groupByUnit.getSelectedIndex();
                selectedElementTags.add(element == null ? null
                        : new ElementTag(element.getElementID(), element.getName(), selectedIndex));
            }
        }
        return selectedElementTags;
    }

    public ArrayList<ElementTag> getSelectedElementTags() {
        return selectedElementTags;
    }

    public RWGroupBys getGroupBys() {
        return groupBys;
    }

    /**
     * Removing the old section first yields its node key, which identifies the model node to
     * render again in its place. With a null controller nothing happens.
     */
    public void updateGroupbySection(IViewerContainerController controller,
            IViewerController.HandleEventCallback handleEventCallback) {
        if (controller != null) {
            String removeChildKey = removeCurrentGroupbySection(controller);
            getRootViewerController().onWillRenderNewGroupby();
            renderChildSection(controller, removeChildKey, handleEventCallback);
        }
    }

    /**
     * Finds the first child of the group-by-section type, destroys it, detaches it from the parent
     * controller and removes its view from the parent ViewGroup. It returns that child's node key,
     * or null when there is none.
     */
    public String removeCurrentGroupbySection(IViewerContainerController parentController) {

        String removeChildKey = null;
        IViewerController removeCon = getChildControllerViaSectionType(parentController,
                RWEnums.EnumRWSectionType.DssRWSectionGroupBySection);
        if (removeCon != null) {
            ((SectionViewerController) removeCon).destroyControllerUpward();
            ((SectionViewerController) removeCon).removeFromParentController();
            // need to tell parent's view to remove child's view
            IViewer lViewer = removeCon.getViewer();
            if (lViewer != null && lViewer instanceof View) {
                ViewGroup lParent = (ViewGroup) ((View) lViewer).getParent();
                lParent.removeView((View) lViewer);
            }
            removeChildKey = removeCon.getRwNode().getKey();
        }

        return removeChildKey;
    }

    /**
     * Renders one child node of the parent, found by key in the model, and reports every render
     * phase to the caller's callback.
     */
    public void renderChildSection(final IViewerContainerController parentController,
            final String renderChildKey, final IViewerController.HandleEventCallback handleEventCallback) {

        DocumentRender.DocumentRenderCallback renderCallback = new DocumentRender.DocumentRenderCallback() {
            public void onDocumentRenderPhase(int documentRenderPhase) {
                switch (documentRenderPhase) {
                    // Only the finished phase (DocumentRenderFinished) does the follow-up work.
                    // Fit-to-page mode invalidates frames from the root, while other modes only
                    // measure the new child section.
                    case DocumentRender.DocumentRenderCallback.DocumentRenderFinished: {
                        adjustFooterPosition(parentController);
                        if (getRootViewerController().isFitToPageMode()) {
                            getRootViewerController().setFrameValidDownward(false);
                        } else {
                            IViewerController lChildController = getChildControllerViaNodeKey(
                                    parentController, renderChildKey);
                            lChildController.requestMeasure();
                        }
                        getRootViewerController().onNewGroupbySectionRendered();

                        break;
                    }

                    default:
                        break;
                }

                // The caller's callback receives every phase, and for the finished phase it runs
                // after the footer work above.
                if (handleEventCallback != null) {
                    handleEventCallback.onHandleEventPhase(documentRenderPhase, parentController);
                }
            }
        };

        DocumentRender lRender = new DocumentRender(getCommander());
        lRender.setContainerController(parentController);
        lRender.setSubtreeRenderIncludeRoot(true);
        lRender.setRenderCallback(renderCallback);

        // The node is looked up in the model rather than among the child controllers, because the
        // old controller has already been removed.
        RWNode nodeToRender = getChildNodeViaNodeKey(parentController, renderChildKey);
        lRender.renderSubtree(nodeToRender);
    }

    /**
     * Rendering adds the new group-by section after the footers, so this moves them back to the
     * end of both the child controller list and the parent view group. On a layout the report
     * footer is moved first and the page footer second, so the page footer ends up last. On a
     * section only the group-by footer is moved. Remove-then-add puts each view last in drawing
     * order.
     */
    private void adjustFooterPosition(IViewerContainerController parentController) {
        IViewerController lDocumentFooterController = null;
        IViewerController lPageFooterController = null;
        if (parentController instanceof LayoutViewerController) {
            lDocumentFooterController = getChildControllerViaSectionType(
                    parentController, RWEnums.EnumRWSectionType.DssRWSectionReportFooter);
            lPageFooterController = getChildControllerViaSectionType(parentController,
                    RWEnums.EnumRWSectionType.DssRWSectionPageFooter);
        } else if (parentController instanceof SectionViewerController) {
            lDocumentFooterController = getChildControllerViaSectionType(parentController,
                    RWEnums.EnumRWSectionType.DssRWSectionGroupByFooter);
        }

        List<IViewerController> childList = parentController.getChildControllers();
        if (childList != null) {
            if (lDocumentFooterController != null) {
                childList.remove(lDocumentFooterController);
                childList.add(lDocumentFooterController);
                lDocumentFooterController.requestMeasure();

                IViewer lViewer = lDocumentFooterController.getViewer();
                if (lViewer != null && lViewer instanceof View) {
                    View lView = (View) lViewer;
                    ViewGroup lParent = (ViewGroup) ((View) lViewer).getParent();
                    lParent.removeView(lView);
                    lParent.addView(lView);
                }
            }

            if (lPageFooterController != null) {
                childList.remove(lPageFooterController);
                childList.add(lPageFooterController);
                lPageFooterController.requestMeasure();

                IViewer lViewer = lPageFooterController.getViewer();
                if (lViewer != null && lViewer instanceof View) {
                    View lView = (View) lViewer;
                    ViewGroup lParent = (ViewGroup) ((View) lViewer).getParent();
                    lParent.removeView(lView);
                    lParent.addView(lView);
                }
            }

        }
    }

    /**
     * Scans the children in order and returns the first one whose node's section type matches. It
     * returns null when there is no child or no match.
     */
    public IViewerController getChildControllerViaSectionType(
            IViewerContainerController parentController,
            RWEnums.EnumRWSectionType type) {
        IViewerController retCon = null;
        List<IViewerController> childList = parentController.getChildControllers();
        if (childList != null && childList.size() > 0) {
            int count = childList.size();
            for (int i = 0; i < count; i++) {
                IViewerController con = childList.get(i);
                if (con.getRwNode().getNodeDef().getSectionType() == type) {
                    retCon = con;
                    break;
                }
            }
        }

        return retCon;
    }

    /**
     * Returns the first child controller whose node key equals key, or null when none match.
     */
    public IViewerController getChildControllerViaNodeKey(
            IViewerContainerController parentController,
            String key) {
        IViewerController retCon = null;
        List<IViewerController> childList = parentController.getChildControllers();
        if (childList != null && childList.size() > 0) {
            int count = childList.size();
            for (int i = 0; i < count; i++) {
                IViewerController con = childList.get(i);
                if (con.getRwNode().getKey().equals(key)) {
                    retCon = con;
                    break;
                }
            }
        }

        return retCon;
    }

    /**
     * Searches the model rather than the controllers. A layout parent searches its sections and a
     * section parent searches its child nodes; any other parent type yields null.
     */
    public RWNode getChildNodeViaNodeKey(IViewerContainerController parentController, String key) {
        RWNode retNode = null;

        if (parentController instanceof LayoutViewerController) {
            RWLayout layout = (RWLayout) parentController.getRwNode();
            List<RWSection> sectionList = layout.getSections();

            if (sectionList != null && sectionList.size() > 0) {
                int count = sectionList.size();
                for (int i = 0; i < count; i++) {
                    RWNode child = sectionList.get(i);
                    if (child.getKey().equals(key)) {
                        retNode = child;
                        break;
                    }
                }
            }
        } else if (parentController instanceof SectionViewerController) {
            RWSection section = (RWSection) parentController.getRwNode();
            List<RWNode> childList = section.getChildren();
            if (childList != null && childList.size() > 0) {
                int count = childList.size();
                for (int i = 0; i < count; i++) {
                    RWNode child = childList.get(i);
                    if (child.getKey().equals(key)) {
                        retNode = child;
                        break;
                    }
                }
            }
        }

        return retNode;
    }

    public void setGroupbyDialog(GroupbySelectionDialog dialog) {
        groupbyDialog = dialog;
    }

    public GroupbySelectionDialog getGroupbyDialog() {
        return groupbyDialog;
    }

    /**
     * Takes a fresh clone of the model as the working copy, so the dialog's paging and fetches
     * change only the copy until a selection is committed.
     */
    public void openGroupbyDialog(boolean isOpenedByUrlAPI,
            boolean isAnimated,
            HashMap<String, String> groupByParams) {
        if (groupBys != null) {
            groupBysCopy = groupBys.clone();

            if (!isGroupbyDialogShowing()) {
                // Clears any loading flag left from an earlier session.
                setIsLoadingData(false);

                // Re-reads the model's selection. Only when it changed are the previous and
                // previous non-"(All)" selections refreshed from it.
                boolean isDataChanged = readSelectionFromModel();
                if (isDataChanged) {
                    saveSelectionsToVariables();
                }

                if (getGroupbyDialog() == null) {
                    GroupbySelectionDialog lDialog = new GroupbySelectionDialog(
                            (DocumentViewerActivity) getActivity(), this);
                    setGroupbyDialog(lDialog);
                } else {
                    getGroupbyDialog().notifyDataSetChange();
                }

                Activity lActivity = getActivity();
                FrameLayout lContentView = (FrameLayout) lActivity.getWindow()
                        .findViewById(android.R.id.content);
                // URL parameters name the attribute with "a" (matched against a target object ID)
                // and the element with "e". When both resolve, the selection is applied at once
                // and no dialog is shown. When only the attribute resolves, the dialog opens on
                // that level. When the attribute is not found, nothing is shown.
                if (hasGroupByParameters(groupByParams)) {
                    int groupByIndex = getGroupbyUnitsIndex(groupByParams);
                    if (groupByIndex >= 0) {
                        ElementTag elementTag = getElementTag(groupByIndex, groupByParams);
                        if (elementTag != null) {
                            setGroupSelectedElementTag(groupByIndex, elementTag);
                            changeGroupbySelection();
                        } else {
                            getGroupbyDialog().showDialog(lContentView, isOpenedByUrlAPI,
                                    isAnimated, groupByIndex);
                        }
                    }
                } else {
                    getGroupbyDialog().showDialog(lContentView, isOpenedByUrlAPI, isAnimated, -1);
                }

                // Sets the baseline so the first onGroupBySelectionChanged compares against the
                // model's own selection.
                if (currentSelections == null || currentSelections.length() == 0) {
                    currentSelections = generateCurrentGroupBySelection(groupBys, true);
                }
            }
        }
    }

    /**
     * Replaces selectedElementTags with a new list from the model and reports whether it differs
     * entry by entry from the old list. A null old list and a null new list count as equal.
     */
    public boolean readSelectionFromModel() {
        boolean isSelectionChanged = false;
        ArrayList<ElementTag> preSelectedIds = selectedElementTags;
        selectedElementTags = new ArrayList<ElementTag>(getSelectedElementTagsFromModel());
        if (!equals(preSelectedIds, selectedElementTags)) {
            isSelectionChanged = true;
        }
        return isSelectionChanged;
    }

    public void dismissGroupbyDialog(boolean isAnimated) {
        if (isGroupbyDialogShowing()) {
            getGroupbyDialog().dismissDialog(false, isAnimated);
        }
    }

    public void toggleGroupbyDialogShowing(boolean isAnimated) {
        if (!isGroupbyDialogShowing()) {
            openGroupbyDialog(false, isAnimated, null);
        } else {
            dismissGroupbyDialog(isAnimated);
        }
    }

    /**
     * Entry point for the URL API: it marks the open as URL-driven and opens without animation.
     */
    public void openGroupbyPicker(HashMap<String, String> groupByParams) {
        openGroupbyDialog(true, false, groupByParams);
    }

    public boolean isGroupbyDialogShowing() {
        boolean ret = false;
        if (getGroupbyDialog() != null) {
            ret = getGroupbyDialog().isShowing();
        }

        return ret;
    }

    /**
     * Clearing the copy also makes getGroupByUnit return null, so the level queries fall back to
     * their defaults (no placeholder rows, index -1). A fetch still in flight is cancelled, and
     * user actions are re-enabled here because its callback will not run.
     */
    public void onGroupbyDialogDismissed() {
        // If user drills on same selection to avoid changing the groupby selection, groupbysCopy will also be set to null, so i check whether
        // groupbyCopy is null to determine whether do something or not.
        if (groupBysCopy != null) {
            groupBysCopy.clear();
            groupBysCopy = null;

            // Cancel the pending request once the user closes this dialog.
            if (isLoadingData()) {
                cancelRequest();
                DocumentViewerActivity lActivity = getCommander().getDocumentViewerActivity();
                if (Commander.isUserActionDisabled(lActivity)) {
                    Commander.enableUserAction(lActivity);
                }
                setIsLoadingData(false);
            }
        }
    }

    /**
     * Needs groupNames, so it only works after reInitData has found group-bys.
     */
    public int getGroupsCount() {
        return groupNames.size();
    }

    public String getGroupName(int groupIndex) {
        return groupNames.get(groupIndex);
    }

    /**
     * Reads from the working copy, not the model. It returns null when no dialog session is active
     * or when the index has no group-by.
     */
    public RWGroupByUnit getGroupByUnit(int groupIndex) {
        RWGroupByUnit groupByUnit = null;
        RWGroupBys groupBys = this.groupBys;
        RWGroupBys lGroupBys = this.groupBysCopy;
        if (lGroupBys != null) {
            groupByUnit = lGroupBys.getGroupBy(groupIndex) != null ? lGroupBys.getGroupBy(groupIndex)
                    .getGroupByUnit() : null;
        }
        return groupByUnit;
    }

    public int getGroupStartIndex(int groupIndex) {
        RWGroupByUnit groupByUnit = getGroupByUnit(groupIndex);
        return groupByUnit == null ? -1 : groupByUnit.getStartIndex();
    }

    public int getGroupEndIndex(int groupIndex) {
        RWGroupByUnit groupByUnit = getGroupByUnit(groupIndex);
        return groupByUnit == null ? -1 : groupByUnit.getEndIndex();
    }

    public int getGroupSelectedNodeIndex(int groupIndex) {
        RWGroupByUnit groupByUnit = getGroupByUnit(groupIndex);
        return groupByUnit == null ? -1 : groupByUnit.getSelectedIndex();
    }

    /**
     * Position in the dialog list: selected model index minus the start of the loaded window, plus
     * one when a loading row leads the list. Example: start 20, selected 23, first element not
     * loaded gives 23 - 20 + 1 = 4.
     */
    public int getGroupSelectedListIndex(int groupIndex) {
        RWGroupByUnit groupByUnit = getGroupByUnit(groupIndex);
        int i = groupByUnit == null ? -1 : groupByUnit.getSelectedIndex() - groupByUnit
                .getStartIndex();
        if (!isFirstElementLoaded(groupIndex))
            i += 1;
        return i;
    }

    public ElementTag getGroupSelectedElementTag(int groupIndex) {
        return selectedElementTags == null ? null : selectedElementTags.get(groupIndex);
    }

    /**
     * Rows the dialog shows: the loaded elements plus one loading row at each end that is not yet
     * loaded. Example: 10 loaded elements with neither end loaded gives 12 rows.
     */
    public int getGroupElementsCount(int groupIndex) {
        RWGroupByUnit groupByUnit = getGroupByUnit(groupIndex);
        int elementCount = groupByUnit == null ? 0 : groupByUnit.getCurrentElementsCount();
        if (!isFirstElementLoaded(groupIndex)) {
            elementCount += 1;
        }

        if (!isLastElementLoaded(groupIndex)) {
            elementCount += 1;
        }

        return elementCount;
    }

    /**
     * A missing unit counts as fully loaded, so no loading rows are added for it.
     */
    public boolean isFirstElementLoaded(int groupIndex) {
        RWGroupByUnit groupByUnit = getGroupByUnit(groupIndex);
        return (groupByUnit == null || groupByUnit.isFirstElementLoaded());
    }

    public boolean isLastElementLoaded(int groupIndex) {
        RWGroupByUnit groupByUnit = getGroupByUnit(groupIndex);
        return (groupByUnit == null || groupByUnit.isLastElementLoaded());
    }

    /**
     * Row 0 is the loading row when the first element is missing. The last row is the loading row
     * when the last element is missing.
     */
    public boolean isLoadingIndex(int groupIndex, int elementIndex) {
        boolean loadingIndex = false;
        if (!isFirstElementLoaded(groupIndex) && elementIndex == 0) {
            loadingIndex = true;
        } else if (!isLastElementLoaded(groupIndex) && elementIndex == getGroupElementsCount
                (groupIndex) - 1) {
            loadingIndex = true;
        }

        return loadingIndex;
    }

    /**
     * Shifts the row index past a leading loading row before reading the loaded list. It returns
     * null when there is no unit or the index is past the end.
     */
    public String getGroupElementName(int groupIndex, int elementIndex) {
        String name = null;

        RWGroupByUnit groupByUnit = getGroupByUnit(groupIndex);
        if (groupByUnit != null) {
            List<Element> elements = groupByUnit.getGroupByElements();
            if (!isFirstElementLoaded(groupIndex))
                elementIndex -= 1;

            if (elements != null && elementIndex < elements.size()) {
                name = elements.get(elementIndex).getName();
            }
        }

        return name;
    }

    public String getGroupSelectedElementName(int groupIndex) {
        String name = null;
        if (selectedElementTags != null && selectedElementTags.get(groupIndex) != null) {
            name = selectedElementTags.get(groupIndex).mElementName;
        }

        return name;
    }

    /**
     * Returns null for loading rows. For element rows the model index is the window start plus the
     * position in the loaded list. Example: start 20 with a leading loading row, row 3 gives
     * element 2 and model index 22.
     */
    public ElementTag getGroupElementTag(int groupIndex, int elementIndex) {
        ElementTag tag = null;
        if (!isLoadingIndex(groupIndex, elementIndex)) {
            RWGroupByUnit groupByUnit = getGroupByUnit(groupIndex);
            if (!isFirstElementLoaded(groupIndex))
                elementIndex -= 1;
            if (groupByUnit != null) {
                List<Element> elements = groupByUnit.getGroupByElements();
                if (elements != null && elementIndex < elements.size()) {
                    Element element = elements.get(elementIndex);
                    tag = new ElementTag(element.getElementID(), element.getName(),
                            getGroupStartIndex(groupIndex) + elementIndex);
                }
            }
        }

        return tag;
    }

    /**
     * Before overwriting, the current tag is saved as the level's previous selection. It is also
     * saved as the previous non-"(All)" selection when it is a real element.
     */
    public void setGroupSelectedElementTag(int groupIndex, ElementTag selectedElementTag) {
        // save current selection to last selection
        ElementTag lastSelection = selectedElementTags.get(groupIndex);
        lastSelections.set(groupIndex, lastSelection);

        // save current selection to lastNonAll selection if it is not All
        if (lastSelection != null && !lastSelection.mElementId.equals(ALL_ELEMENT_ID))
            lastNonAllSelections.set(groupIndex, lastSelection);

        selectedElementTags.set(groupIndex, selectedElementTag);
    }

    /**
     * The selection for one level: element ID, display name and absolute index in the model's
     * element list. equals compares all three and expects this tag's ID and name to be non-null.
     */
    public static class ElementTag {
        public String mElementId;
        public String mElementName;
        public int mModelIndex;

        public ElementTag(String elementId, String elementName, int modelIndex) {
            mElementId = elementId;
            mElementName = elementName;
            mModelIndex = modelIndex;
        }

        @Override
        public boolean equals(Object elementTag) {
            boolean equals = false;
            if (elementTag != null && elementTag instanceof ElementTag) {
                ElementTag tag = (ElementTag) elementTag;
                if (mElementId.equals(tag.mElementId) && mElementName.equals(tag.mElementName)
                        && mModelIndex == tag.mModelIndex) {
                    equals = true;
                }
            }
            return equals;
        }
    }

    /**
     * Works down the levels. indexes collects, for each level already handled, the position of its
     * selection in that level's collection, so getPageByChildren(indexes) at level i gets the path
     * through levels 0 to i-1. Levels at or above groupPosition keep their lists. Each lower level
     * is refetched; if its list changed, its selection is reset to a default that prefers its last
     * non-"(All)" ID. The first call creates the list for level 0 with an empty path.
     */
    public void updateCollections(int groupPosition) {
        if (isGroupbyDefined()) {
            ArrayList<Integer> indexes = new ArrayList<Integer>();
            if (groupCollections == null) {
                groupCollections = new ArrayList<List<Element>>(groupNames.size());
                List<Element> childElements = getGroupBys().getPageByChildren(indexes);
                groupCollections.add(0, childElements);
            }

            for (int i = 0; i < groupNames.size(); i++) {
                if (i > groupPosition) {
                    List<Element> childElements = getGroupBys().getPageByChildren(indexes);
                    if (groupCollections.size() <= i) {
                        groupCollections.add(i, childElements);
                    } else if (!childElements.equals(groupCollections.get(i))) {
                        selectedElementTags.set(i, getNewDefaultElementTag(i, childElements,
                                lastNonAllSelections.get(i).mElementId));
                        groupCollections.set(i, childElements);
                    }

                    if (selectedElementTags.get(i) != null
                            && !selectedElementTags.get(i).mElementId.equals(ALL_ELEMENT_ID)) {
                        lastNonAllSelections.set(i, selectedElementTags.get(i));
                    }
                }

                // Reads the working copy, so this needs an open dialog session. The selection's
                // model index picks the element, and its position in the collection becomes the
                // next level's path entry, or 0 when the level has no selection.
                List<Element> elements = getGroupByUnit(i).getGroupByElements();
                ElementTag selectedElementTag = selectedElementTags.get(i);
                int indexInCollection = 0;
                if (selectedElementTag != null) {
                    Element selectedElement = elements.get(selectedElementTags.get(i).mModelIndex);
                    indexInCollection = groupCollections.get(i).indexOf(selectedElement);
                }
                indexes.add(indexInCollection);
            }
        }
    }

    /**
     * Returns the element's position in the copy's loaded list, matched by equals, or -1 when it
     * is not there.
     */
    private int findIndexInMdel(int groupIndex, Element element) {
        int index = -1;
        RWGroupByUnit groupByUnit = getGroupByUnit(groupIndex);
        if (groupByUnit != null) {
            List<Element> elements = groupByUnit.getGroupByElements();
            if (elements != null) {
                index = elements.indexOf(element);
            }
        }
        return index;
    }

    /**
     * Retries the lookup when group-bys were not found earlier, then reports whether they are now
     * known.
     */
    public boolean isPageByTreeBuilt() {
        if (this.groupBys == null) {
            reInitData();
        }

        boolean isReady;
        if (this.groupBys != null)
            isReady = true;
        else
            isReady = false;
        return isReady;
    }

    /**
     * Only levels with levels below them need a request; for the last level the completion runs
     * right away. The request carries the changed unit (object ID, separator, element ID) and the
     * full selection, with defaults applied to the lower levels. While a fetch is loading, the
     * call does nothing and the completion is not run.
     */
    public void fetchChangedGroupbyElements(int groupIndex, final Runnable completionRunnable) {
        if (groupBysCopy != null) {
            final DocumentViewerActivity docActivity = getCommander().getDocumentViewerActivity();
            if (groupIndex < getGroupsCount() - 1) {
                if (!isLoadingData()) {
                    List<RWGroupBy> groupByList = this.groupBysCopy.getGroupByList();
                    final RWGroupByUnit groupByUnit = (groupByList.get(groupIndex)).getGroupByUnit();

                    // Aligns the copy's selected index with the chosen tag before the request
                    // strings are built.
                    groupByUnit.setSelectedIndex(selectedElementTags.get(groupIndex).mModelIndex);
                    final String changedUnit = groupByUnit.getTarget().getObjectID() + SEPERATOR
                            + selectedElementTags.get(groupIndex).mElementId;
                    // This call also writes the chosen defaults into selectedElementTags for every
                    // level below groupIndex.
                    String userSelection = getUserSelectionByApplyingDefault(groupIndex);

                    GroupByUpdateCallback lCallback = new GroupByUpdateCallback() {
                        @Override
                        public void returnResponse(String response, boolean success) {
                            currentRequest = null;
                            setIsLoadingData(false);
                            // Re-reads the selections from the working copy after the response and
                            // records them as the new previous selections.
                            selectedElementTags = getSelectedElementTagsFromNode(GroupbyViewerController.this.groupBysCopy);
                            saveSelectionsToVariables();
                            if (completionRunnable != null && isGroupbyDialogShowing()) {
                                Utils.runOnUiThread(docActivity, completionRunnable);
                            }

                            Commander.enableUserAction(docActivity);
                        }
                    };

                    // User actions stay disabled until the callback re-enables them, or until the
                    // dialog is dismissed while loading.
                    Commander.disableUserAction(docActivity,
                            Commander.EnumDocumentDisableActionType.EnumDisableTypeExecuteManipulation);
                    setIsLoadingData(true);
                    currentRequest = groupBysCopy.fetchChangedGroupbyData(
                            docActivity, userSelection,
                            changedUnit,
                            lCallback);
                }
            } else {
                if (completionRunnable != null) {
                    Utils.runOnUiThread(docActivity, completionRunnable);
                }
            }
        }
    }

    /**
     * Loads one more element just before or just after the loaded window. Example: with a window
     * of 20 to 29, loading previously asks for 19 and loading forward asks for 30. A backward load
     * needs the first element to be missing, a forward load needs the last element to be missing,
     * and the index must not be negative.
     */
    public void fetchOneLevelGroupbyDataIncrementally(int groupIndex, boolean loadPreviously,
                               final Runnable completionRunnable) {
        if (this.groupBysCopy != null && !isLoadingData()) {
            List<RWGroupBy> groupByList = this.groupBysCopy.getGroupByList();
            RWGroupByUnit groupByUnit = getGroupByUnit(groupIndex);
            if (groupByUnit != null && groupByList != null && groupIndex >= 0
                    && groupIndex <= groupByList.size()) {
                final String groupKey = groupByList.get(groupIndex).getKey();
                final DocumentViewerActivity docActivity = getCommander().getDocumentViewerActivity();
                int loadIndex;
                if (loadPreviously) {
                    loadIndex = groupByUnit.getStartIndex() - 1;
                } else {
                    loadIndex = groupByUnit.getEndIndex() + 1;
                }

                if ((!isFirstElementLoaded(groupIndex) || !loadPreviously)
                        && (!isLastElementLoaded(groupIndex) || loadPreviously)
                        && loadIndex >= 0) {
                    final String scrolledUnit = groupByUnit.getTarget().getObjectID() + SEPERATOR
                            + selectedElementTags.get(groupIndex).mElementId;
                    // The selection string is sent without object types and uses the copy's units
                    // with the current tags.
                    String currentSelection = getGroupbyUnitsString(this.groupBysCopy, selectedElementTags, false);

                    GroupByUpdateCallback lCallback = new GroupByUpdateCallback() {
                        @Override
                        public void returnResponse(String response, boolean success) {
                            currentRequest = null;
                            setIsLoadingData(false);

                            if (completionRunnable != null && isGroupbyDialogShowing()) {
                                Utils.runOnUiThread(docActivity, completionRunnable);
                            }

                            Commander.enableUserAction(docActivity);
                            Log.d("GroupbySelectionDialog", "response return ");
                        }
                    };
                    Commander.disableUserAction(docActivity,
                            Commander.EnumDocumentDisableActionType.EnumDisableTypeExecuteManipulation);
                    setIsLoadingData(true);
                    currentRequest = this.groupBysCopy
                            .getGroupByElementAtIndexOf(docActivity,
                            groupKey, loadIndex,
                            currentSelection, scrolledUnit, lCallback);
                    Log.d("GroupbySelectionDialog", "get Index of " + loadIndex);
                }
            }
        }
    }

    /**
     * Does nothing on its own. The fetch methods subclass it anonymously, override returnResponse
     * to clear the loading state, and ignore progress.
     */
    public class GroupByUpdateCallback implements RequestTransport.Callback {
        @Override
        public void returnResponse(String response, boolean success) {
        }

        @Override
        public void reportProgress(int progress) {
        }
    }

    /**
     * Returns false when there is no activity or it is not a DocumentViewerActivity.
     */
    public boolean isFullScreenMode() {
        boolean isFullScreen = false;
        if (getActivity() != null && getActivity() instanceof DocumentViewerActivity) {
            isFullScreen = ((DocumentViewerActivity) getActivity()).isFullScreenMode();
        }
        return isFullScreen;
    }

    public void addActionBarAnimationIfNeed() {
        if (getActivity() != null && getActivity() instanceof DocumentViewerActivity) {
            ((DocumentViewerActivity) getActivity()).onGroupbyDialogDismissed();
        }
    }

    /**
     * The model's selection with object types included. It returns null when there are no
     * group-bys or no selections.
     */
    public String getModelSelectedGroupByUnitsString() {
        String selectedIDs = null;
        if (groupBys != null) {
            selectedIDs = getSelectedGroupByUnitsFromNode(groupBys, true);
        }
        return selectedIDs;
    }

    public static String getSelectedGroupByUnitsFromNode(RWGroupBys groupBys, boolean appendType) {
        String selectedIDs = null;
        ArrayList<ElementTag> selectedTags = getSelectedElementTagsFromNode(groupBys);

        if (selectedTags != null && selectedTags.size() > 0) {
            selectedIDs = getGroupbyUnitsString(groupBys, selectedTags, appendType);
        }

        return selectedIDs;
    }

    /**
     * Picks a new selection for a level whose list changed. When the parent's previous and current
     * selections are both real elements, this level's own previous ID replaces previousSelection.
     * The default is index 1 when the list has more than one entry and starts with "(All)",
     * otherwise index 0; the first ID match overrides it. Example: [All, X, Y] with previous Y
     * gives 2, and with previous Z gives 1 (X). newList must not be empty.
     */
    private ElementTag getNewDefaultElementTag(int groupIndex, List<Element> newList,
                                               String previousSelection) {
        int index = 0;
        if (groupIndex > 0) {
            String parentLastSelection = lastSelections.get(groupIndex - 1).mElementId;
            String parentCurrentSelection = selectedElementTags.get(groupIndex - 1).mElementId;
            if (!parentLastSelection.equals("") && !parentLastSelection.equals(ALL_ELEMENT_ID)
                    && !parentCurrentSelection.equals("")
                    && !parentCurrentSelection.equals(ALL_ELEMENT_ID)) {
                previousSelection = lastSelections.get(groupIndex).mElementId;
            }
        }

        if (newList.size() > 1 && newList.get(0).getElementID().equals(ALL_ELEMENT_ID)) {
            index = 1;
        }

        for (int i = 0; i < newList.size(); i++) {
            Element element = newList.get(i);
            if (element.getElementID().equals(previousSelection)) {
                index = i;
                break;
            }
        }

        Element element = newList.get(index);
        ElementTag tag = new ElementTag(element.getElementID(), element.getName(),
                findIndexInMdel(groupIndex, element));
        return tag;
    }

    /**
     * Chooses what a lower level should send once a level above it has been tapped. Level 0, or a
     * parent whose selection is unchanged, keeps the current tag. A parent that moved between two
     * real elements also keeps the current tag. A parent now on "(All)" gives an "(All)" tag with
     * model index 0. Otherwise the last non-"(All)" tag is used if it has an ID. Any empty result
     * falls back to the current tag.
     */
    private ElementTag getNewDefaultSelectedElementTag(int groupIndex) {
        ElementTag defaultSelectedTag = null;
        if (groupIndex > 0) {
            String parentLastSelection = lastSelections.get(groupIndex - 1).mElementId;

            String parentCurrentSelection = selectedElementTags.get(groupIndex - 1).mElementId;

            if (!parentCurrentSelection.equals(parentLastSelection)) {
                if (parentLastSelection.length() > 0 && !parentLastSelection.equals(ALL_ELEMENT_ID)
                        && parentCurrentSelection.length() > 0 && !parentCurrentSelection
                        .equals(ALL_ELEMENT_ID)) {
                    defaultSelectedTag = selectedElementTags.get(groupIndex);
                } else if (parentCurrentSelection.equals(ALL_ELEMENT_ID)) {
                    defaultSelectedTag = new ElementTag(ALL_ELEMENT_ID, ALL_ELEMENT_NAME, 0);
                } else if (lastNonAllSelections.get(groupIndex).mElementId.length() > 0) {
                    defaultSelectedTag = lastNonAllSelections.get(groupIndex);
                }
            } else {
                defaultSelectedTag = selectedElementTags.get(groupIndex);
            }
        }

        if (defaultSelectedTag == null || defaultSelectedTag.mElementId.length() == 0) {
            defaultSelectedTag = selectedElementTags.get(groupIndex);
        }

        return defaultSelectedTag;
    }

    /**
     * Builds object ID, separator, element ID for each level, with a separator between levels.
     * Levels up to the tapped one send their current tags and lower levels send defaults. Example
     * with three levels and the first tapped: o0, e0, o1, d1, o2, d2. Each default is also stored
     * as that level's selection, so the previous selections move with it.
     */
    private String getUserSelectionByApplyingDefault(int tappedGroup) {
        StringBuilder userSelection = new StringBuilder();
        List<RWGroupBy> groupByList = this.groupBysCopy.getGroupByList();

        for (int i = 0; groupByList != null && i < groupByList.size(); i++) {
            RWGroupByUnit lGroupByUnit = (groupByList.get(i)).getGroupByUnit();
            userSelection.append(lGroupByUnit.getTarget().getObjectID());
            userSelection.append(SEPERATOR);
            ElementTag expectedElement;
            if (i > tappedGroup) {
                expectedElement = getNewDefaultSelectedElementTag(i);
                setGroupSelectedElementTag(i, expectedElement);
            } else {
                expectedElement = selectedElementTags.get(i);
            }
            userSelection.append(expectedElement.mElementId);

            if (i < groupByList.size() - 1) {
                userSelection.append(SEPERATOR);
            }
        }

        return userSelection.toString();
    }

    /**
     * Copies each current tag into lastSelections, and each non-null, non-"(All)" tag into
     * lastNonAllSelections. Both lists need at least as many slots as there are tags.
     */
    private void saveSelectionsToVariables() {
        for (int i = 0; selectedElementTags != null && i < selectedElementTags.size(); i++) {
            ElementTag elementTag = selectedElementTags.get(i);
            lastSelections.set(i, elementTag);
            if (elementTag != null && !elementTag.mElementId.equals(ALL_ELEMENT_ID)) {
                lastNonAllSelections.set(i, elementTag);
            }
        }
    }

    /**
     * Uses this node when it is an RWGroupBys, otherwise the current layout's group-bys. The name
     * list and both previous-selection lists are created only the first time group-bys are found
     * and are kept on later calls.
     */
    private void reInitData() {
        if (getRwNode() != null && getRwNode() instanceof RWGroupBys) {
            this.groupBys = (RWGroupBys) getRwNode();
        } else {
            RWDocModel docModel = getCommander().getRootViewerController().getDocModel();
            String lCurrentLayoutKey = docModel.getCurrentLayoutKey();
            RWLayout layout = docModel.getData().getLayout(lCurrentLayoutKey);
            this.groupBys = layout.getGroupBys();
        }

        if (this.groupBys != null) {
            groupNames = (groupNames == null) ? new ArrayList<String>(getGroupNamesFromModel())
                    : groupNames;
            if (lastNonAllSelections == null) {
                lastNonAllSelections = new ArrayList<ElementTag>(groupNames.size());
                for (int i = 0; i < groupNames.size(); i++) {
                    lastNonAllSelections.add(new ElementTag("", "", -1));
                }
            }

            if (lastSelections == null) {
                lastSelections = new ArrayList<ElementTag>(groupNames.size());
                for (int i = 0; i < groupNames.size(); i++) {
                    lastSelections.add(new ElementTag("", "", -1));
                }
            }
        }
    }

    /**
     * Lists match when both are null, or when they have the same size and pairwise equal entries;
     * two nulls in the same slot count as equal. The loop stops at the first mismatch, so i
     * reaches number only when every pair matched.
     */
    private boolean equals(ArrayList<ElementTag> list1, ArrayList<ElementTag> list2) {
        boolean equals = false;
        if (list1 == null && list2 == null) {
            equals = true;
        } else if (list1 != null && list2 != null && list1.size() == list2.size()) {
            int number = list1.size();
            int i = 0;
            for (i = 0; i < number; i++) {
                ElementTag tag1 = list1.get(i);
                ElementTag tag2 = list2.get(i);
                if (tag1 == null && tag2 == null) {
                    continue;
                } else if (tag1 == null || !tag1.equals(tag2)) {
                    break;
                }
            }

            if (i == number) {
                equals = true;
            }
        }
        return equals;
    }

    /**
     * Reads and writes of the loading flag both go through this controller's monitor.
     */
    private synchronized boolean isLoadingData() {
        return isLoadingData;
    }

    private synchronized void setIsLoadingData(boolean loading) {
        isLoadingData = loading;
    }

    /**
     * Cancels through the application's binary transport and forgets the request, so a second call
     * does nothing.
     */
    private void cancelRequest() {
        if (currentRequest != null) {
            MstrApplication myApp = getApplication();
            myApp.getBinaryTransport().cancelRequest(currentRequest);
            currentRequest = null;
        }
    }

    /**
     * Levels with no tag or no unit are skipped. The object ID is used on the current layout and
     * the group-by key otherwise. Example for two levels: o0, separator, e0, separator, o1,
     * separator, e1. selectedElementTags needs an entry for every group-by.
     */
    private String generateCurrentGroupBySelection(RWGroupBys lGroupBys, boolean isCurrentLayout) {
        StringBuffer currentSelectedIDs = new StringBuffer();
        List<RWGroupBy> lGroupByList = lGroupBys == null ? null : lGroupBys.getGroupByList();
        int groupByCount = lGroupByList == null ? 0 : lGroupByList.size();
        for (int i = 0; i < groupByCount; i++) {
            RWGroupByUnit groupByUnit = lGroupByList.get(i).getGroupByUnit();
            if (selectedElementTags.get(i) != null && groupByUnit != null) {
                if (isCurrentLayout) {
                    currentSelectedIDs.append(groupByUnit.getTarget().getObjectID());
                } else {
                    currentSelectedIDs.append(lGroupByList.get(i).getKey());
                }
                currentSelectedIDs.append(SEPERATOR);
                currentSelectedIDs.append(selectedElementTags.get(i).mElementId);
                if (i < groupByCount - 1) {
                    currentSelectedIDs.append(SEPERATOR);
                }
            }
        }
        return currentSelectedIDs.toString();
    }

    /**
     * For each non-null tag it appends the object ID, then the object type when appendType is set,
     * then the element ID, all separator-joined. It returns null when either list is null or
     * empty.
     */
    private static String getGroupbyUnitsString(RWGroupBys lGroupBys,
                                        ArrayList<ElementTag> selectedTags, boolean appendType) {
        String s = null;
        StringBuffer currentSelectedIDs = new StringBuffer();
        List<RWGroupBy> lGroupByList = lGroupBys == null ? null : lGroupBys.getGroupByList();

        if (selectedTags != null && selectedTags.size() != 0 && lGroupByList != null
                && lGroupByList.size() != 0) {

            for (int i = 0; i < selectedTags.size(); i++) {
                ElementTag selectedTag = selectedTags.get(i);
                if (selectedTag != null) {
                    RWGroupByUnit groupByUnit = lGroupByList.get(i).getGroupByUnit();
                    currentSelectedIDs.append(groupByUnit.getTarget().getObjectID());
                    if (appendType) {
                        currentSelectedIDs.append(SEPERATOR);
                        currentSelectedIDs.append(groupByUnit.getTarget().getObjectType());
                    }
                    currentSelectedIDs.append(SEPERATOR);
                    currentSelectedIDs.append(selectedTag.mElementId);
                    if (i + 1 < selectedTags.size()) {
                        currentSelectedIDs.append(SEPERATOR);
                    }
                }
            }

            s = currentSelectedIDs.toString();
        }

        return s;

    }

    /**
     * Records the number of group-by attributes only once for each pair of parent layout key and
     * group-bys key.
     */
    private void addGroupbyDataToTrackData() {
        int size = 0;
        if (groupBys != null && groupBys.getGroupByList() != null) {
            size = groupBys.getGroupByList().size();
        }

        if (getCommander() != null && size > 0) {
            // Use layout key and section groupby key as key to decide whether to add groupby info
            // to trackdata or not.
            Commander commander = getCommander();
            String category = "Groupby";
            String label = "Number Of Groupby Attribute";
            if (!commander.isEventDataAdded(groupBys.getParentLayoutKey(), groupBys.getKey(),
                    category, null, label)) {
                commander.addTrackEventData(groupBys.getParentLayoutKey(), groupBys.getKey(),
                        category, null, label, size, false);
            }
        }
    }

    private boolean hasGroupByParameters(HashMap<String, String> groupByParams) {
        return groupByParams != null && groupByParams.size() != 0;
    }

    /**
     * Returns the index of the first group-by in the model whose target object ID equals the "a"
     * parameter. It returns -1 when the parameter is missing or empty, there are no group-bys, or
     * nothing matches.
     */
    private int getGroupbyUnitsIndex(HashMap<String, String> groupByParams) {
        String attID = "";
        int i;
        if (groupByParams == null) {
            i = -1;
        } else {
            if (groupByParams.containsKey("a")) {
                attID = groupByParams.get("a");
            }

            if (attID == null || attID.isEmpty()) {
                i = -1;
            } else {
                List<RWGroupBy> lGroupByList = groupBys == null ? null : groupBys.getGroupByList();
                if (lGroupByList == null || lGroupByList.size() == 0) {
                    i = -1;
                } else {
                    i = 0;

                    while (i < lGroupByList.size()) {
                        RWGroupByUnit groupByUnit = lGroupByList.get(i).getGroupByUnit();
                        if (groupByUnit != null) {
                            String targetAttID = groupByUnit.getTarget().getObjectID();
                            if (targetAttID.equals(attID)) {
                                return i;
                            }
                        }
                        ++i;
                    }

                    i = -1;
                }
            }
        }

        return i;
    }

    /**
     * Looks for the "e" parameter among the model unit's loaded elements and returns null when it
     * is missing or not loaded. The start index comes from the working copy, which
     * openGroupbyDialog has just cloned from the model, so the model index is that start plus the
     * position in the list.
     */
    private ElementTag getElementTag(int groupByIndex, HashMap<String, String> groupByParams) {
        ElementTag tag = null;
        if (groupByParams != null) {
            List<RWGroupBy> lGroupByList = groupBys == null ? null : groupBys.getGroupByList();
            if (lGroupByList != null && lGroupByList.size() != 0 && groupByIndex >= 0
                    && groupByIndex < lGroupByList.size()) {
                String elementID = "";

                if (groupByParams.containsKey("e")) {
                    elementID = groupByParams.get("e");
                }
                if (elementID == null || elementID.isEmpty()) {
                    return tag;
                }

                List<Element> elements = null;
                RWGroupByUnit groupByUnit = (lGroupByList.get(groupByIndex)).getGroupByUnit();
                if (groupByUnit != null) {
                    elements = groupByUnit.getGroupByElements();
                }

                if (elements != null && elements.size() != 0) {
                    for (int i = 0; elements != null && i < elements.size(); i++) {
                        Element element = elements.get(i);
                        if (element.getElementID().equals(elementID)) {
                            return new ElementTag(element.getElementID(), element.getName(),
                                    getGroupStartIndex(groupByIndex) + i);
                        }
                    }
                }
            }
        }
        return tag;
    }

    /**
     * Commits the current selectedElementTags for the current layout. Null arguments are passed
     * because onGroupBySelectionChanged builds the string from the working copy, and the event
     * flag is set to true.
     */
    public void changeGroupbySelection() {
        HashMap<String, Object> eventInfo = new HashMap<String, Object>();
        eventInfo.put("DISABLE_INFO_WINDOW_POPING", true);
        onGroupBySelectionChanged(null, null, true, eventInfo);
    }

}
