/*
 * Editable controller for list-type controls. It creates an InputControlList view with itself as
 * the view's delegate, then answers the view's queries by reading its model as an
 * IListControlModel: subtype, input type, numeric range and interval, value list, unset value,
 * column count and key. The text format comes from the delegate only when that delegate is a
 * TransactionViewerController. The dataset is fetched from the delegate under the model's key.
 */
package com.ralrerix.android.ui.controller.transaction;

import android.util.Pair;
import android.view.View;

import com.ralrerix.android.model.rw.RWNodeFormat;
import com.ralrerix.android.model.transaction.control.IControlModel;
import com.ralrerix.android.model.transaction.control.IListControlModel;
import com.ralrerix.android.ui.controller.TransactionViewerController;
import com.ralrerix.android.ui.view.transaction.IListInputControlDelegate;
import com.ralrerix.android.ui.view.transaction.InputControlList;

import java.util.List;

import org.json.JSONArray;

public class ListEditableController extends DefaultEditableController implements IListInputControlDelegate {

    public ListEditableController(IControlModel model, IDataInputControlDelegate aDelegate) {
        super(model, aDelegate);
    }

    @Override
    public View onCreateView() {
        // The view gets the commander's document viewer activity as its context; each call builds
        // a new view.
        InputControlList list =
                new InputControlList(delegate.getCommander().getDocumentViewerActivity(), this);

        return list;
    }

    /**
     * Assumes the model given to the constructor implements IListControlModel; any other model
     * makes every accessor below throw ClassCastException.
     */
    private IListControlModel getListControlModel() {
        return (IListControlModel) getModel();
    }

    @Override
    public int getSubtype() {
        return getListControlModel().getSubtype();
    }

    @Override
    public int getInputType() {
        return getListControlModel().getInputType();
    }

    @Override
    public double getMinValue() {
        return getListControlModel().getMinValue();
    }

    @Override
    public double getMaxValue() {
        return getListControlModel().getMaxValue();
    }

    @Override
    public double getInterval() {
        return getListControlModel().getInterval();
    }

    @Override
    public List<Pair<String, String>> getValueList() {
        return getListControlModel().getValueList();
    }

    @Override
    public String getUnsetValue() {
        return getListControlModel().getUnsetValue();
    }

    @Override
    public int getNumberColumns() {
        return getListControlModel().getNumColumns();
    }

    @Override
    public RWNodeFormat getTextFormat() {
        // Only a TransactionViewerController returned by getDelegate() can supply a text format;
        // any other delegate yields null, so callers must cope with a missing format.
        if (getDelegate() instanceof TransactionViewerController) {
            TransactionViewerController transController =
                    (TransactionViewerController) getDelegate();
            return transController.getTextFormat();
        }
        return null;
    }

    @Override
    public JSONArray getDataset() {
        // Uses the same model key that getKey returns, so the dataset and key always refer to one
        // entry.
        return getDelegate().getDataset(getListControlModel().getKey());
    }

    @Override
    public String getKey() {
        return (getListControlModel()).getKey();
    }
}
