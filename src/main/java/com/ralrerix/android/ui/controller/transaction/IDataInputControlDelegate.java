/*
 * Contract between an editable control and whatever owns its data: reading and writing the value,
 * reporting data type, format, geometry, alignment and render style, and hearing when editing
 * starts and ends. TransactionManager implements it by forwarding most calls to another
 * implementation.
 */
package com.ralrerix.android.ui.controller.transaction;

import android.graphics.Rect;
import android.view.View;

import com.ralrerix.android.ui.controller.Commander;

import org.json.JSONArray;

public interface IDataInputControlDelegate {

    String getValue();

    /**
     * TransactionManager calls this with the controller's changed value when a transaction ends,
     * if that value is non-null.
     */
    void writeToBackend(String value);

    void writeToFrontend(String value);

    /**
     * TransactionManager forwards this only for the controller it is currently managing.
     */
    void onStartTransaction(AbstractEditableController controller);

    void onEndTransaction(AbstractEditableController controller);

    String getPlaceholder();

    Commander getCommander();

    View getEditingView();

    Rect getEditingFrame();

    int getDataType();

    boolean isModified();

    boolean needsInput();

    boolean shouldMarkChange();

    Rect rectOfControl(AbstractEditableController controller);

    int getPromptControlWidth(AbstractEditableController controller);

    int getHorizontalAlignment();

    int getVerticalAlignment();

    int adjustViewForPopupControlHeight(int keyBoardHeight);

    void keyboardDismissAfterEndEditing(AbstractEditableController controller);

    int getDataInputControlRenderStyle();

    float getScaleRatio();

    Rect alignedRectOfControl(int controlWidth, int controlHeight);

    boolean needsResize();

    String getRawValue();

    String getFormatString();

    float getFontSize();

    void showModificationFlag();

    JSONArray getDataset(String key);
}
