package com.ralrerix.android.ui.controller.transaction;

import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWLayoutDef;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.transaction.RWTransactionDef;
import com.ralrerix.android.model.transaction.control.ControlProperty;
import com.ralrerix.android.model.transaction.control.ControlPropertySwitch;
import com.ralrerix.android.model.transaction.control.EnumControlType;
import com.ralrerix.android.model.transaction.control.EnumDataType;
import com.ralrerix.android.ui.view.GridGraphViewer;
import com.ralrerix.android.ui.view.PanelStackViewer;
import com.ralrerix.android.ui.view.transaction.InputControlTextEditor;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class TransactionHelper {

    /**
     * Looks up the node's transaction definition in the document's current layout, keyed by the
     * node key. Returns null when the layout has no map or no entry for that key.
     */
    public static RWTransactionDef getTransactionDefinition(RWNode node) {
        RWTransactionDef def;

        RWDocModel doc = node.getRWDocModel();

        RWLayoutDef layoutDef = node.getRWDocModel().getDefinition()
                .getLayoutDef(doc.getCurrentLayoutKey());
        HashMap<String, RWTransactionDef> transactonDefMap = layoutDef
                .getTransactionDefMap();

        if (transactonDefMap == null) {
            def = null;
        } else {
            String unitKey = node.getKey();
            def = transactonDefMap.get(unitKey);
        }

        return def;
    }

    /**
     * Uses the default render style, so a switch control always gets the inline show style here.
     */
    public static int controlShowStyle(ControlProperty controlProperty) {
        return controlShowStyle(controlProperty, EnumDataInputControlRenderStyle.kDataInputControlRenderStyleDefault);
    }

    public static int controlShowStyle(ControlProperty controlProperty,
                                       int renderStyle) {
        int showStyle = EnumDataInputControlShowStyle.kDataInputControlShowStyleNone;

        // Controls that are not controls or failed to parse are never shown
        if (controlProperty != null && controlProperty.getControlType() != EnumControlType.CT_PARSING_ERROR
                && controlProperty.getControlType() != EnumControlType.CT_NOT_CONTROL) {
            // Every path yields the none, inline or popover show style.
            switch (controlProperty.getControlType()) {
                case EnumControlType.CT_TEXTBOX:
                    return EnumDataInputControlShowStyle.kDataInputControlShowStyleInline;
                case EnumControlType.CT_SWITCH:
                    break;
                case EnumControlType.CT_LIST:
                    return EnumDataInputControlShowStyle.kDataInputControlShowStyleInline;
                case EnumControlType.CT_SLIDER:
                    if (controlProperty.getDisplayMode() == 1) {
                        return EnumDataInputControlShowStyle.kDataInputControlShowStyleInline;
                    }
                    if (controlProperty.getDisplayMode() == 0) {
                        return EnumDataInputControlShowStyle.kDataInputControlShowStylePopover;
                    }
                    // other display modes fall through
                case EnumControlType.CT_STARRATING:
                    return EnumDataInputControlShowStyle.kDataInputControlShowStyleInline;
                case EnumControlType.CT_DATE_PICKER:
                    return EnumDataInputControlShowStyle.kDataInputControlShowStylePopover;
                case EnumControlType.CT_TIME_PICKER:
                    return EnumDataInputControlShowStyle.kDataInputControlShowStylePopover;
                case EnumControlType.CT_TOGGLE:
                    return EnumDataInputControlShowStyle.kDataInputControlShowStyleInline;
                // Unlike sliders, other display modes break to the check below, as switches do.
                case EnumControlType.CT_TEXTAREA:
                    if (controlProperty.getDisplayMode() == 1) {
                        return EnumDataInputControlShowStyle.kDataInputControlShowStyleInline;
                    }
                    if (controlProperty.getDisplayMode() == 0) {
                        return EnumDataInputControlShowStyle.kDataInputControlShowStylePopover;
                    }
                    break;
                case EnumControlType.CT_SIGNATURE:
                    return EnumDataInputControlShowStyle.kDataInputControlShowStyleInline;
                case EnumControlType.CT_STEPPER:
                    return EnumDataInputControlShowStyle.kDataInputControlShowStyleInline;
                case EnumControlType.CT_BARCODE:
                    return EnumDataInputControlShowStyle.kDataInputControlShowStyleInline;
                case EnumControlType.CT_LIKERTSCALE:
                    return EnumDataInputControlShowStyle.kDataInputControlShowStyleInline;
                default:
                    return showStyle;
            }
            // Reached for switches and for text areas with other display modes, and the property
            // is cast to ControlPropertySwitch. A checkbox in the table render style keeps the
            // none show style; anything else gets inline.
            if (!((ControlPropertySwitch) controlProperty).isCheckBox() || renderStyle != EnumDataInputControlRenderStyle.kDataInputControlRenderStyleTable) {
                showStyle = EnumDataInputControlShowStyle.kDataInputControlShowStyleInline;
            }
        }
        return showStyle;
    }


    /**
     * Data type codes treated as numeric; any other code, including 0, returns false.
     */
    public static boolean isNumericType(int type) {
        return type == EnumDataType.DssDataTypeInteger || type == EnumDataType.DssDataTypeUnsigned || type == EnumDataType.DssDataTypeNumeric || type == EnumDataType.DssDataTypeShort || type == EnumDataType.DssDataTypeDecimal || type == EnumDataType.DssDataTypeReal
                || type == EnumDataType.DssDataTypeDouble || type == EnumDataType.DssDataTypeFloat || type == EnumDataType.DssDataTypeVarBin || type == EnumDataType.DssDataTypeBinary || type == EnumDataType.DssDataTypeBigDecimal
                || type == EnumDataType.DssDataTypeCellFormatData;
    }

    /**
     * dataType is not used; only the pattern shapes the output. For example, "#,##0.00" formats
     * 1234.5 as "1,234.50". A malformed pattern makes the DecimalFormat constructor throw
     * IllegalArgumentException.
     */
    public static String valueWithFormat(double value, int dataType,
                                          String formatString) {
        DecimalFormat decimalFormat = new DecimalFormat(formatString);
        return decimalFormat.format(value);
    }

    public static boolean checkAllValidation(ViewGroup viewGroup, List<String> inputControlKeys, boolean rootFlag) {
        /**
         * Before Submit Transaction ,need to validate the value of InputControl
         *
         * @param viewGroup ,check viewElement of viewGroup is InputControlTextEditor
         *                  or not
         * @param inputControlKeys  Keys of the PanelStack/GridGraph nodes to check
         * @param rootFlag Whether to check the next level PanelStack/GridGraph or not
         *                 The meaning of this parameter is whether to check the viewGroup root nodes
         *                 if true, when viewGroup contains PanelStack/GridGraph
         *                 if false,only check the viewGroup node
         *                 So,if viewGroup is not the root node, parameter must be passed into the false
         * @return true : validation passed  false: validation failed
         */
        boolean isValid = true;
        // Walks the tree breadth-first and keeps going past an invalid editor so that every editor
        // is checked. Matched keys are removed from inputControlKeys, so the caller's list is
        // consumed and must be mutable.
        LinkedList<View> linkedList = new LinkedList();
        linkedList.add(viewGroup);

        while (linkedList.size() > 0) {
            View childView = linkedList.removeFirst();

            if (childView instanceof InputControlTextEditor) {
                InputControlTextEditor inputControlTextEdit = (InputControlTextEditor) childView;
                if (!inputControlTextEdit.isValid()) {
                    isValid = false;
                }
                // An editor's own children are not queued.
                continue;
            } else if (childView instanceof PanelStackViewer) {
                PanelStackViewer panelStackViewer = (PanelStackViewer) childView;
                String rwNodeKey = panelStackViewer.getPanelStackViewerController().getPanelStackNode().getKey();
                // Whether or not the key matches, this viewer's children are also queued below,
                // since it is a ViewGroup.
                if (inputControlKeys.contains(rwNodeKey)) {
                    inputControlKeys.remove(rwNodeKey);
                    if (rootFlag) {
                        isValid &= checkAllValidation(panelStackViewer, inputControlKeys, false);
                        if (inputControlKeys.isEmpty()) {
                            // Stops once every listed key has been found; editors still waiting in
                            // the queue are then not checked.
                            break;
                        }
                    }

                }
            } else if (childView instanceof GridGraphViewer) {
                GridGraphViewer panelStackViewer = (GridGraphViewer) childView;
                String rwNodeKey = panelStackViewer.getGridGraphViewerController().getRwNode().getKey();
                if (inputControlKeys.contains(rwNodeKey)) {
                    inputControlKeys.remove(rwNodeKey);

                    if (rootFlag) {
                        isValid &= checkAllValidation(panelStackViewer, inputControlKeys, false);
                        if (inputControlKeys.isEmpty()) {
                            break;
                        }
                    }


                }
            }
            if (childView instanceof ViewGroup) {
                ViewGroup childViewGroup = (ViewGroup) childView;
                int childViewCount = childViewGroup.getChildCount();
                for (int i = 0; i < childViewCount; i++) {
                    linkedList.add(childViewGroup.getChildAt(i));
                }
            }


        }
        return isValid;
    }
}
