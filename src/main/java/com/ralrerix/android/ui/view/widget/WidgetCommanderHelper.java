/*
 * Turns taps on a grid widget's header titles and header elements into commands: the action-type
 * bit flags on a header decide what a tap can do, the matching selector or link parameter is
 * looked up, and a GridSelectionManipulation or link drill is handed to the Commander. mData
 * supplies headers, elements, parameters and the column-to-unit mapping. mCommander runs
 * manipulations and resolves viewer controllers by key. mWidgetViewerController supplies the
 * template viewer controller that manipulations and info window lookups need. The entire-row
 * handlers delegate to the per-element handlers for the first column that qualifies, and several
 * hooks are stubs that return false, null or a fixed value.
 */
package com.ralrerix.android.ui.view.widget;

import android.graphics.Rect;
import android.view.View;

import com.ralrerix.android.model.RWGridHeader;
import com.ralrerix.android.model.RWGridTitle;
import com.ralrerix.android.model.RWLinkParameter;
import com.ralrerix.android.model.RWSelectorParameter;
import com.ralrerix.android.model.rw.RWGrid;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWTemplateDef;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.IViewerController;
import com.ralrerix.android.ui.controller.InfoWindowViewerController;
import com.ralrerix.android.ui.controller.WidgetViewerController;
import com.ralrerix.android.ui.mainpulation.GridSelectionManipulation;
import com.ralrerix.android.ui.view.PopoverView;
import com.ralrerix.android.ui.view.widget.WidgetDataWrapper.EnumAxisType;
import com.ralrerix.android.utils.xml.XMLBuilderException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no state besides the four references given to the constructor, so every method reads
 * current data from mData at call time rather than caching it.
 */
public class WidgetCommanderHelper {

    /**
     * Kinds of targets a selector on a header can have
     */
    public enum EnumSelectorTargetType {
        /**
         * Within this class only getSelectorTypeOnTitle returns this enum, and it always returns
         * EnumNoTarget, so no method here produces the other constants.
         */
        EnumWrongIndex,         // Wrong index
        EnumNoTarget,           // no selector nor info windows
        EnumInfoWindowOnly,     // only has 1 info window
        EnumSelectorOnly,       // only has targets other than info windows
        EnumInfoWindowAndSelector,      // has 1 info window and targets other than info windows
        EnumMultiInfoWindow,    // has more than one info windows
        EnumMultiInfoWindowAndSelector  // has more than one info windows and targets other than info windows
    }

    /**
     * Joins several element IDs into the single string that handleHeaderElementSelection passes to
     * its manipulation; target keys are split with
     * InfoWindowViewerController.TARGET_KEYS_SEPARATOR instead, so the two separators must not be
     * swapped.
     */
    public static String KEYS_SEPARATOR = "\u001E";

    /**
     * Source of header titles, header elements, selector and link parameters and the
     * column-to-unit index mapping; every handler reads through it.
     */
    protected WidgetDataWrapper mData;
    /**
     * Used only to reach the node definition, which the info-window-only handlers cast to
     * RWTemplateDef to get the selector key context.
     */
    protected RWNode mNode;
    /**
     * Supplies the template viewer controller given to every manipulation and to the static info
     * window lookups.
     */
    protected WidgetViewerController mWidgetViewerController;
    /**
     * Executes manipulations, resolves the viewer controllers registered for a key and performs
     * link drills.
     */
    protected Commander mCommander;

    /**
     * Stores the references without null checks, and every method later dereferences mData, so
     * callers must pass non-null collaborators.
     */
    public WidgetCommanderHelper(Commander cmr, WidgetDataWrapper wdw, RWNode node, WidgetViewerController wvc) {
        mCommander = cmr;
        mData = wdw;
        mNode = node;
        mWidgetViewerController = wvc;
    }

    // Selector

    public boolean isHeaderTitleSelectable(EnumAxisType type, int cIndex) {
        // Reads the title in row 0 of the given axis. The action type is a bitmask, so a value of
        // 6 (binary 110) gives 6 & 2 = 2 and the title counts as selectable, while 5 gives 0.
        RWGridTitle hTilte;
        if (type == EnumAxisType.EnumAxisTypeRow) {
            hTilte = mData.getRowHeaderTitle(0, cIndex);
        } else {
            hTilte = mData.getColHeaderTitle(0, cIndex);
        }

        // bit 2: selector
        return (hTilte.getActionType() & 2) != 0;
    }

    /**
     * Checks the element's own action type at rIndex, so selectability can differ from row to row
     * within one column, unlike the title check above.
     */
    public boolean isHeaderElementSelectable(EnumAxisType type, int rIndex, int cIndex) {
        RWGridHeader hElement;
        if (type == EnumAxisType.EnumAxisTypeRow) {
            hElement = mData.getRowHeader(rIndex, cIndex);
        } else {
            hElement = mData.getColHeader(rIndex, cIndex);
        }

        // bit 2: selector
        return (hElement.getActionType() & 2) != 0;
    }

    /**
     * Returns true only when the element is selectable and its selector either names a target info
     * window key directly, or lists target keys of which at least one resolves to an
     * InfoWindowViewerController through the commander.
     */
    public boolean isHeaderElementHasInfowin(EnumAxisType type, int rIndex, int cIndex) {
        RWGridHeader hElement;
        if (type == EnumAxisType.EnumAxisTypeRow) {
            hElement = mData.getRowHeader(rIndex, cIndex);
        } else {
            hElement = mData.getColHeader(rIndex, cIndex);
        }

        if ((hElement.getActionType() & 2) != 0) {
            // The grid column index is mapped to a unit index first; the row axis then indexes the
            // selector list directly, while the column axis adds an offset.
            int uIndex = mData.colIndexToUnitIndex(type, cIndex);
            RWSelectorParameter selectorParameter;
            if (type == EnumAxisType.EnumAxisTypeRow) {
                selectorParameter = mData.getSelectorParameter(type, rIndex).get(uIndex);
            } else {
                // Column-axis offset example: with 2 row titles and the extra column shown, unit 1
                // maps to list index 1 + 2 - 1 = 2; without the extra column it maps to 3.
                int rowHeaderCount = mData.getRowTitleCount();
                selectorParameter = mData.getSelectorParameter(type, rIndex).get(uIndex + rowHeaderCount - (mData.mShowExtraColumn?1:0));
            }
            // A null entry means this unit has no selector parameter, so the method falls through
            // to false.
            if (selectorParameter != null) {
                if (selectorParameter.getTargetInfoWindowKey() != null) {
                    return true;
                } else {
                    String targetKeys = selectorParameter.getTargetKeys();
                    if (targetKeys != null) {
                        // String.split treats the separator as a regular expression. For example,
                        // with keys K1 and K2, where only K2 has an info window controller, the
                        // loop returns true when it reaches K2.
                        String[] nodeKeys = targetKeys.split(InfoWindowViewerController.TARGET_KEYS_SEPARATOR);
                        for (String key : nodeKeys) {
                            // A null list means nothing is registered under the key, so that key
                            // is skipped.
                            List<IViewerController> controllers = mCommander.getControllersForKey(key);
                            if (controllers != null) {
                                for (IViewerController controller : controllers) {
                                    if (controller instanceof InfoWindowViewerController) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Selects at title level: it takes the selector parameter from row 0, passes a fixed element
     * ID instead of any element's own ID, and clears the popup anchors. When showIW is false, info
     * window popping is disabled for the manipulation.
     */
    public void handleHeaderTitleSelection(EnumAxisType type, int cIndex, boolean showIW) {
        // A fixed ID stands for the whole attribute, since a title tap is not tied to any single
        // header element.
        String elementID = "OA:(All)";

        int uIndex = mData.colIndexToUnitIndex(type, cIndex);
        RWSelectorParameter selectorParameter;
        if (type == EnumAxisType.EnumAxisTypeRow) {
            // Row 0 is used because the title applies to the whole column; this assumes the
            // selector list for row 0 exists.
            selectorParameter = mData.getSelectorParameter(type, 0).get(uIndex);
        } else {
            int rowHeaderCount = mData.getRowTitleCount();
            selectorParameter = mData.getSelectorParameter(type, 0).get(uIndex + rowHeaderCount - (mData.mShowExtraColumn?1:0));
        }

        if (selectorParameter != null) {
            // Generate the selection manipulation
            HashMap<String, Object> eventInfo = new HashMap<String, Object>();
            GridSelectionManipulation lManipulation = new GridSelectionManipulation(selectorParameter, elementID, eventInfo, mWidgetViewerController.getTemplateViewerController(), null);
            // Both anchors are cleared so any popup triggered by a title tap has no view or
            // rectangle to attach to.
            lManipulation.setPopupAnchorView(null);
            lManipulation.setPopupAnchorRect(null);

            if (!showIW) {
                lManipulation.setDisableInfoWindowPopping(true);
            }

            mCommander.execute(lManipulation);
        }
    }

    /**
     * Selects several elements of one column at once: their IDs are joined into one string, but
     * the selector parameter comes only from the first row in rIndex and is used for all of them.
     * A null or empty array does nothing, and info window popping is always disabled.
     */
    public void handleHeaderElementSelection(EnumAxisType type, Integer[] rIndex, int cIndex) {
        if (rIndex !=null && rIndex.length != 0) {
            int uIndex = mData.colIndexToUnitIndex(type, cIndex);
            StringBuilder sb = new StringBuilder();
            RWSelectorParameter selectorParameter;
            if (type == EnumAxisType.EnumAxisTypeRow) {
                selectorParameter = mData.getSelectorParameter(type, rIndex[0]).get(uIndex);
                for (Integer index : rIndex) {
                    // The separator goes only between IDs, so rows giving a, b and c produce a,
                    // separator, b, separator, c, with no leading or trailing separator.
                    if (sb.length() > 0) {
                        sb.append(KEYS_SEPARATOR);
                    }
                    // Each index in the array is looked up independently, so the rows passed do
                    // not need to be adjacent or sorted.
                    sb.append(mData.getRowHeaderElement(index, cIndex).getElementID());
                }
            } else {
                int rowHeaderCount = mData.getRowTitleCount();
                selectorParameter = mData.getSelectorParameter(type, rIndex[0]).get(uIndex + rowHeaderCount - (mData.mShowExtraColumn?1:0));
                for (Integer index : rIndex) {
                    if (sb.length() > 0) {
                        sb.append(KEYS_SEPARATOR);
                    }
                    sb.append(mData.getColHeaderElement(index, cIndex).getElementID());
                }
            }
            String elementIDs = sb.toString();

            if (selectorParameter != null) {
                    // Generate the selection manipulation
                HashMap<String, Object> eventInfo = new HashMap<String, Object>();
                GridSelectionManipulation lManipulation = new GridSelectionManipulation(selectorParameter, elementIDs, eventInfo, mWidgetViewerController.getTemplateViewerController(), null);
                lManipulation.setPopupAnchorView(null);
                lManipulation.setPopupAnchorRect(null);
                // Multi-element selection never pops info windows, unlike
                // handleElementSelectionAndInfowin.
                lManipulation.setDisableInfoWindowPopping(true);

                mCommander.execute(lManipulation);
            }

        }
    }

    /**
     * Selects one element and anchors any resulting popup to the given view and frame. Info window
     * popping is left at the manipulation's default, which is what lets an info window appear.
     */
    public void handleElementSelectionAndInfowin(EnumAxisType type, int rIndex, int cIndex, View targetView, Rect targetFrame) {
        int uIndex = mData.colIndexToUnitIndex(type, cIndex);
        RWSelectorParameter selectorParameter;
        String elementID;
        if (type == EnumAxisType.EnumAxisTypeRow) {
            selectorParameter = mData.getSelectorParameter(type, rIndex).get(uIndex);
            elementID = mData.getRowHeaderElement(rIndex, cIndex).getElementID();
        } else {
            int rowHeaderCount = mData.getRowTitleCount();
            // The same column-axis offset as in isHeaderElementHasInfowin; the element itself is
            // read with the raw cIndex, not the unit index.
            selectorParameter = mData.getSelectorParameter(type, rIndex).get(uIndex + rowHeaderCount - (mData.mShowExtraColumn?1:0));
            elementID = mData.getColHeaderElement(rIndex, cIndex).getElementID();
        }
        if (selectorParameter != null) {
            // Generate the selection manipulation
            HashMap<String, Object> eventInfo = new HashMap<String, Object>();
            GridSelectionManipulation lManipulation = new GridSelectionManipulation(selectorParameter, elementID, eventInfo, mWidgetViewerController.getTemplateViewerController(), null);
            lManipulation.setPopupAnchorView(targetView);
            lManipulation.setPopupAnchorRect(targetFrame);

            mCommander.execute(lManipulation);
        }
    }

    /**
     * Same flow as handleElementSelectionAndInfowin, plus the title-bar and always-in-popover
     * flags passed through to the manipulation before it runs.
     */
    public void handleElementSelectionAndInfowinWithProperties(EnumAxisType type, int rIndex, int cIndex, View targetView, Rect targetFrame, boolean hideTitileBar, boolean showInPopover) {
        int uIndex = mData.colIndexToUnitIndex(type, cIndex);
        RWSelectorParameter selectorParameter;
        String elementID;
        if (type == EnumAxisType.EnumAxisTypeRow) {
            selectorParameter = mData.getSelectorParameter(type, rIndex).get(uIndex);
            elementID = mData.getRowHeaderElement(rIndex, cIndex).getElementID();
        } else {
            int rowHeaderCount = mData.getRowTitleCount();
            selectorParameter = mData.getSelectorParameter(type, rIndex).get(uIndex + rowHeaderCount - (mData.mShowExtraColumn?1:0));
            elementID = mData.getColHeaderElement(rIndex, cIndex).getElementID();
        }
        if (selectorParameter != null) {
            // Generate the selection manipulation
            HashMap<String, Object> eventInfo = new HashMap<String, Object>();
            GridSelectionManipulation lManipulation = new GridSelectionManipulation(selectorParameter, elementID, eventInfo, mWidgetViewerController.getTemplateViewerController(), null);
            lManipulation.setHideInfoWindowTitleBar(hideTitileBar);
            lManipulation.setAlwaysShowInfoWindowInPopover(showInPopover);
            lManipulation.setPopupAnchorView(targetView);
            lManipulation.setPopupAnchorRect(targetFrame);

            mCommander.execute(lManipulation);
        }
    }

    /**
     * Targets only info windows: the selector's target keys are filtered down to those that
     * resolve to an InfoWindowViewerController, and a manipulation is built from the template's
     * selector key context, the filtered keys, the selector's control key and the element ID. A
     * directly named target info window key is added as an extra key to update.
     */
    public void handleElementSelectionForInfowinOnly(EnumAxisType type, int rIndex, int cIndex, View targetView, Rect targetFrame) {
        int uIndex = mData.colIndexToUnitIndex(type, cIndex);
        RWSelectorParameter selectorParameter;
        String elementID;
        if (type == EnumAxisType.EnumAxisTypeRow) {
            selectorParameter = mData.getSelectorParameter(type, rIndex).get(uIndex);
            elementID = mData.getRowHeaderElement(rIndex, cIndex).getElementID();
        } else {
            int rowHeaderCount = mData.getRowTitleCount();
            selectorParameter = mData.getSelectorParameter(type, rIndex).get(uIndex + rowHeaderCount - (mData.mShowExtraColumn?1:0));
            elementID = mData.getColHeaderElement(rIndex, cIndex).getElementID();
        }
        if (selectorParameter != null) {
            //Filter out the matching info windows from target keys list
            String lNodeRawKeys = selectorParameter.getTargetKeys();
            StringBuilder sb = new StringBuilder();
            if (lNodeRawKeys != null) {
                String[] lNodeKeys = lNodeRawKeys.split(InfoWindowViewerController.TARGET_KEYS_SEPARATOR);
                // Filtering example: raw keys K1 and K2, where only K2 has an info window
                // controller, give K2 alone. A key with two such controllers is appended twice,
                // once per matching controller.
                for (String lKey : lNodeKeys) {
                    List<IViewerController> lControllers = mCommander.getControllersForKey(lKey);
                    if (lControllers != null) {
                        for (IViewerController lController : lControllers) {
                            if (lController instanceof InfoWindowViewerController) {
                                if (sb.length() > 0) {
                                    sb.append(InfoWindowViewerController.TARGET_KEYS_SEPARATOR);
                                }
                                sb.append(lKey);
                            }
                        }
                    }
                }
            }
            // Generate the selection manipulation
            HashMap<String, Object> eventInfo = new HashMap<String, Object>();
            // The cast requires the node's definition to be an RWTemplateDef, or a
            // ClassCastException is thrown.
            RWTemplateDef templateDef = (RWTemplateDef) mNode.getNodeDef();
            // This constructor takes explicit key context, keys and control key, so only the
            // filtered info window keys are targeted rather than all of the selector's targets.
            GridSelectionManipulation infoWindowOnlyManipulation = new GridSelectionManipulation(templateDef.getSelectorKeyContext(), sb.toString(), selectorParameter.getControlKey(), elementID,  eventInfo, mWidgetViewerController.getTemplateViewerController(), null);
            // The direct info window key is added separately because the filtered list holds only
            // keys that have registered info window controllers.
            if (selectorParameter.getTargetInfoWindowKey() != null) {
                List<String> keys = new ArrayList<String>(1);
                keys.add(selectorParameter.getTargetInfoWindowKey());
                infoWindowOnlyManipulation.setAddtionalKeysToUpdate(keys);
            }
            infoWindowOnlyManipulation.setPopupAnchorView(targetView);
            infoWindowOnlyManipulation.setPopupAnchorRect(targetFrame);

            mCommander.execute(infoWindowOnlyManipulation);
        }
    }

    /**
     * Same as handleElementSelectionForInfowinOnly plus the title-bar and popover flags; every
     * setter runs before execute, so the order in which they are called here does not matter.
     */
    public void handleElementInfowinOnlyWithProperties(EnumAxisType type, int rIndex, int cIndex, View targetView, Rect targetFrame, boolean hideTitileBar, boolean showInPopover) {
        int uIndex = mData.colIndexToUnitIndex(type, cIndex);
        RWSelectorParameter selectorParameter;
        String elementID;
        if (type == EnumAxisType.EnumAxisTypeRow) {
            selectorParameter = mData.getSelectorParameter(type, rIndex).get(uIndex);
            elementID = mData.getRowHeaderElement(rIndex, cIndex).getElementID();
        } else {
            int rowHeaderCount = mData.getRowTitleCount();
            selectorParameter = mData.getSelectorParameter(type, rIndex).get(uIndex + rowHeaderCount - (mData.mShowExtraColumn?1:0));
            elementID = mData.getColHeaderElement(rIndex, cIndex).getElementID();
        }
        if (selectorParameter != null) {
            //Filter out the matching info windows from target keys list
            String lNodeRawKeys = selectorParameter.getTargetKeys();
            StringBuilder sb = new StringBuilder();
            if (lNodeRawKeys != null) {
                String[] lNodeKeys = lNodeRawKeys.split(InfoWindowViewerController.TARGET_KEYS_SEPARATOR);
                for (String lKey : lNodeKeys) {
                    List<IViewerController> lControllers = mCommander.getControllersForKey(lKey);
                    if (lControllers != null) {
                        for (IViewerController lController : lControllers) {
                            if (lController instanceof InfoWindowViewerController) {
                                if (sb.length() > 0) {
                                    sb.append(InfoWindowViewerController.TARGET_KEYS_SEPARATOR);
                                }
                                sb.append(lKey);
                            }
                        }
                    }
                }
            }
            // Generate the selection manipulation
            HashMap<String, Object> eventInfo = new HashMap<String, Object>();
            RWTemplateDef templateDef = (RWTemplateDef) mNode.getNodeDef();
            GridSelectionManipulation infoWindowOnlyManipulation = new GridSelectionManipulation(templateDef.getSelectorKeyContext(), sb.toString(), selectorParameter.getControlKey(), elementID,  eventInfo, mWidgetViewerController.getTemplateViewerController(), null);
            infoWindowOnlyManipulation.setHideInfoWindowTitleBar(hideTitileBar);
            infoWindowOnlyManipulation.setAlwaysShowInfoWindowInPopover(showInPopover);

            infoWindowOnlyManipulation.setPopupAnchorView(targetView);
            infoWindowOnlyManipulation.setPopupAnchorRect(targetFrame);

            if (selectorParameter.getTargetInfoWindowKey() != null) {
                List<String> keys = new ArrayList<String>(1);
                keys.add(selectorParameter.getTargetInfoWindowKey());
                infoWindowOnlyManipulation.setAddtionalKeysToUpdate(keys);
            }

            mCommander.execute(infoWindowOnlyManipulation);
        }
    }

    /**
     * Scans columns from index 0 and selects only the first element in row rIndex that is
     * selectable, through handleHeaderElementSelection, so info windows stay disabled. If no
     * column is selectable, nothing happens.
     */
    public void handleElementSelectionForEntireRow(EnumAxisType type, int rIndex) {
        if (type == EnumAxisType.EnumAxisTypeRow) {
            // The loop bound is the header count for the axis, so every header column of the row
            // is checked.
            int cCount = mData.getRowHeaderCount();
            for (int i = 0; i < cCount; i++) {
                if (isHeaderElementSelectable(type, rIndex, i)) {
                    handleHeaderElementSelection(type, new Integer[]{rIndex}, i);
                    break;
                }
            }
        } else {
            int cCount = mData.getColHeaderCount();
            for (int i = 0; i < cCount; i++) {
                if (isHeaderElementSelectable(type, rIndex, i)) {
                    handleHeaderElementSelection(type, new Integer[]{rIndex}, i);
                    break;
                }
            }
        }
    }

    /**
     * Same first-selectable-column scan as handleElementSelectionForEntireRow, but it goes through
     * handleElementSelectionAndInfowin so the popup can be anchored to the given view and frame.
     */
    public void handleElementSelectionAndInfowinForEntireRow(EnumAxisType type, int rIndex, View targetView, Rect targetFrame) {
        if (type == EnumAxisType.EnumAxisTypeRow) {
            int cCount = mData.getRowHeaderCount();
            for (int i = 0; i < cCount; i++) {
                if (isHeaderElementSelectable(type, rIndex, i)) {
                    handleElementSelectionAndInfowin(type, rIndex, i, targetView, targetFrame);
                    break;
                }
            }
        } else {
            int cCount = mData.getColHeaderCount();
            for (int i = 0; i < cCount; i++) {
                if (isHeaderElementSelectable(type, rIndex, i)) {
                    handleElementSelectionAndInfowin(type, rIndex, i, targetView, targetFrame);
                    break;
                }
            }
        }
    }

    public boolean hasTemplateSelectorDefined() {
        // Always false, so template-level selection is never reported as available.
        return false;
    }

    /**
     * Does nothing; no template-level selection is performed.
     */
    public void handleTemplateLevelSelection() {
    }

    // Drill -- regular
    public boolean hasRegularDrillOnHeader(EnumAxisType type, int cIndex) {
        // Reads the row 0 header, so regular drill is treated as a per-column setting.
        RWGridHeader aHeader;
        if (type == EnumAxisType.EnumAxisTypeRow) {
            aHeader = mData.getRowHeader(0, cIndex);
        } else {
            aHeader = mData.getColHeader(0, cIndex);
        }

        // bit 1: regular drill
        return (aHeader.getActionType() & 1) != 0;
    }

    /**
     * Does nothing; regular drill on an element performs no action.
     */
    public void handleRegularDrillOnElement(EnumAxisType type, int rIndex, int cIndex) {
    }

    // Drill -- link
    public boolean hasLinkDrillOnHeader(EnumAxisType type, int cIndex) {
        RWGridHeader aHeader;
        if (type == EnumAxisType.EnumAxisTypeRow) {
            aHeader = mData.getRowHeader(0, cIndex);
        } else {
            aHeader = mData.getColHeader(0, cIndex);
        }

        // bit 4: link drill
        return (aHeader.getActionType() & 4) != 0;
    }

    /**
     * Looks up the link parameter for the element, maps its element ID to its display name, builds
     * the link drill answer into that parameter and then asks the commander to drill. On the
     * column axis the parameter index is the unit index plus the row title count, with no
     * extra-column term.
     */
    public void handleLinkDrillOnElement(EnumAxisType type, int rIndex, int cIndex) {
        int uIndex = mData.colIndexToUnitIndex(type, cIndex);
        RWLinkParameter linkParameter;
        String elementID;
        String stringValue;
        if (type == EnumAxisType.EnumAxisTypeRow) {
            linkParameter = mData.getLinkParameters(type, rIndex).get(uIndex);
            elementID = mData.getRowHeaderElement(rIndex, cIndex).getElementID();
            stringValue = mData.getRowHeaderElement(rIndex, cIndex).getName();
        } else {
            int rowHeaderCount = mData.getRowTitleCount();
            linkParameter = mData.getLinkParameters(type, rIndex).get(uIndex + rowHeaderCount);
            elementID = mData.getColHeaderElement(rIndex, cIndex).getElementID();
            stringValue = mData.getColHeaderElement(rIndex, cIndex).getName();
        }

        if (linkParameter != null) {
            // If building the answer throws, the stack trace is printed and handleLinkDrill still
            // runs with the same parameter object.
            try {
                Map<String, String> iElementMap = new HashMap<String, String>();
                iElementMap.put(elementID, stringValue);
                RWLinkParameter.linkdrillAnswerBuilder(linkParameter, iElementMap, mCommander.getDocumentViewerActivity().getMessageID());
            } catch (XMLBuilderException e) {
                e.printStackTrace();
            }
            mCommander.handleLinkDrill(linkParameter);
        }
    }

    // Drill -- URL link
    public boolean hasURLlinkOnHeader(EnumAxisType type, int cIndex) {
        // Always false, so URL links are never reported on any header.
        return false;
    }

    /**
     * Does nothing; URL links on elements perform no action.
     */
    public void handleURLlinkOnElement(EnumAxisType type, int rIndex, int cIndex) {
    }

    /**
     * Returns true at the first column whose row 0 header has bit 4 set; rCount is a count of
     * header columns, not of data rows.
     */
    public boolean hasLinkDrillOnEntireRow(EnumAxisType type ) {
        if (type == EnumAxisType.EnumAxisTypeRow) {
            int rCount = mData.getRowHeaderCount();
            for (int i = 0; i < rCount; i++) {
                RWGridHeader aHeader = mData.getRowHeader(0, i);
                if ((aHeader.getActionType() & 4) != 0) {
                    return true;
                }
            }

            return false;

        } else {
            int cCount = mData.getColHeaderCount();
            for (int i = 0; i < cCount; i++) {
                RWGridHeader aHeader = mData.getColHeader(0, i);
                if ((aHeader.getActionType() & 4) != 0) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Finds the first column whose row 0 header has link drill set, then reads that column's link
     * parameter and element for row rIndex and drills as handleLinkDrillOnElement does. colIndex
     * stays -1 when no column qualifies.
     */
    public void handleLinkDrillForEntireRow(EnumAxisType type, int rIndex) {
        int colIndex = -1;
        int uIndex = -1;
        RWLinkParameter linkParameter = null;
        // These empty defaults are never used, because the guard below requires a found column and
        // a non-null parameter.
        String elementID = "";
        String stringValue = "";
        if (type == EnumAxisType.EnumAxisTypeRow) {
            int rCount = mData.getRowHeaderCount();
            for (int i = 0; i < rCount; i++) {
                RWGridHeader aHeader = mData.getRowHeader(0, i);
                if ((aHeader.getActionType() & 4) != 0) {
                    colIndex = i;
                    uIndex = mData.colIndexToUnitIndex(type, colIndex);
                    linkParameter = mData.getLinkParameters(type, rIndex).get(uIndex);
                    elementID = mData.getRowHeaderElement(rIndex, colIndex).getElementID();
                    stringValue = mData.getRowHeaderElement(rIndex, colIndex).getName();
                    break;
                }
            }
        } else {
            int cCount = mData.getColHeaderCount();
            for (int i = 0; i < cCount; i++) {
                RWGridHeader aHeader = mData.getColHeader(0, i);
                if ((aHeader.getActionType() & 4) != 0) {
                    colIndex = i;
                    uIndex = mData.colIndexToUnitIndex(type, colIndex);
                    int rowHeaderCount = mData.getRowTitleCount();
                    // Same parameter offset as handleLinkDrillOnElement: unit index plus row title
                    // count.
                    linkParameter = mData.getLinkParameters(type, rIndex).get(uIndex + rowHeaderCount);
                    elementID = mData.getColHeaderElement(rIndex, colIndex).getElementID();
                    stringValue = mData.getColHeaderElement(rIndex, colIndex).getName();
                    break;
                }
            }
        }

        // Both checks are needed, since a column can carry the link drill bit while its parameter
        // entry for this row is null.
        if (colIndex != -1 && linkParameter != null) {
            try {
                Map<String, String> iElementMap = new HashMap<String, String>();
                iElementMap.put(elementID, stringValue);
                RWLinkParameter.linkdrillAnswerBuilder(linkParameter, iElementMap, mCommander.getDocumentViewerActivity().getMessageID());
            } catch (XMLBuilderException e) {
                e.printStackTrace();
            }

            mCommander.handleLinkDrill(linkParameter);
        }
    }

    // Info window
    public PopoverView getInfowindowViewer() {
        // Returns null unconditionally, as do the two viewer-list getters that follow.
        return null;
    }

    public ArrayList<PopoverView> getArrayofInfowindowViewers(EnumAxisType type, int cIndex) {
        return null;
    }

    public ArrayList<PopoverView> getAllInfowindowViewers() {
        return null;
    }

    public EnumSelectorTargetType getSelectorTypeOnTitle(EnumAxisType type, int cIndex) {
        // Returns EnumNoTarget whatever axis or column is given.
        return EnumSelectorTargetType.EnumNoTarget;
    }

    public void dismissAllTriggeredIWs() {
        // The grid is taken from row 0; if none exists, nothing is dismissed.
        RWGrid aGrid = mData.getRWGridWithRowIndex(0);
        if (aGrid != null) {
            InfoWindowViewerController.dismissAllTriggeredInfoWindows(mWidgetViewerController.getTemplateViewerController(), aGrid, true);
        }
    }

    /**
     * Resolves this column's selector parameter from row 0 and dismisses only the first triggered
     * info window found for it, not every one.
     */
    public void dismissAllTriggeredIWsForAttribute(EnumAxisType type, int cIndex) {
        int uIndex = mData.colIndexToUnitIndex(type, cIndex);
        RWSelectorParameter selectorParameter;
        if (type == EnumAxisType.EnumAxisTypeRow) {
            selectorParameter = mData.getSelectorParameter(type, 0).get(uIndex);
        } else {
            int rowHeaderCount = mData.getRowTitleCount();
            selectorParameter = mData.getSelectorParameter(type, 0).get(uIndex + rowHeaderCount - (mData.mShowExtraColumn?1:0));
        }
        if(selectorParameter != null) {

            InfoWindowViewerController aInfowin = InfoWindowViewerController.getFirstTriggeredInfoWindow(mWidgetViewerController.getTemplateViewerController(), selectorParameter);
            if (aInfowin != null) {
                aInfowin.dismissInfoWindow(true);
            }
        }
    }

    /**
     * Attaches the listener to the first triggered info window for the column's selector only; if
     * none is triggered yet, the listener is silently not registered.
     */
    public void registerListenerForIW(EnumAxisType type, int cIndex, InfoWindowViewerController.InfoWindowStatusListener listener) {
        int uIndex = mData.colIndexToUnitIndex(type, cIndex);
        RWSelectorParameter selectorParameter;
        if (type == EnumAxisType.EnumAxisTypeRow) {
            selectorParameter = mData.getSelectorParameter(type, 0).get(uIndex);
        } else {
            int rowHeaderCount = mData.getRowTitleCount();
            selectorParameter = mData.getSelectorParameter(type, 0).get(uIndex + rowHeaderCount - (mData.mShowExtraColumn?1:0));
        }
        if (selectorParameter != null) {
            InfoWindowViewerController aInfowin = InfoWindowViewerController.getFirstTriggeredInfoWindow(mWidgetViewerController.getTemplateViewerController(), selectorParameter);
            if (aInfowin != null) {
                aInfowin.registerInfoWindowListener(listener);
            }
        }
    }

    /**
     * Removes the listener from every triggered info window for the row 0 grid's selector
     * parameter, which covers listeners registered per column through registerListenerForIW.
     */
    public void unregisterListenerForAllIWs(InfoWindowViewerController.InfoWindowStatusListener listener) {
        RWGrid aGrid = mData.getRWGridWithRowIndex(0);
        if (aGrid != null) {
            List<InfoWindowViewerController> lInfoWindowViewerControllers =
                    InfoWindowViewerController.getAllTriggeredInfoWindows(mWidgetViewerController.getTemplateViewerController(), aGrid.getSelectorParameter());
            // The returned list is iterated directly, without a null check, so the lookup must
            // return a list even when no info windows are triggered.
            for (InfoWindowViewerController lInfoWindowViewerController : lInfoWindowViewerControllers) {
                lInfoWindowViewerController.unregisterInfoWindowListener(listener);
            }
        }
    }
}
