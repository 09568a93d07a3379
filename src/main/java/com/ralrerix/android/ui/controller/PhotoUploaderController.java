package com.ralrerix.android.ui.controller;

import android.graphics.RectF;

import com.ralrerix.android.model.RWGridImpl;
import com.ralrerix.android.model.rw.RWGrid;
import com.ralrerix.android.model.transaction.control.EnumDataType;
import com.ralrerix.android.ui.mainpulation.TransactionDataChangeManipulation;
import com.ralrerix.android.ui.view.IViewer;
import com.ralrerix.android.ui.view.widget.PhotoUploaderViewer;
import com.ralrerix.android.utils.FormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Controller of the photo uploader widget. Its grid holds one row per photo, the image path in
 * data column 0 and the description in data column 1; an upload writes both into its row. The
 * uploader options come from the widget properties under the keys PhotoUploadingActivity reads.
 */
public class PhotoUploaderController extends WidgetViewerController {

    private int mAllowChooseImg = 0;
    private int mCameraType = 0;
    private int mImageSize = 3;
    private int mImageQuality = 1;
    private boolean mAllowMultiple = false;

    public PhotoUploaderController(TemplateViewerController templateViewerController) {
        super(templateViewerController);
    }

    @Override
    public IViewer createViewer() {
        mActualFrame = FormatUtils.backendRectFToPixelRectFScaled(new RectF(templateViewerController.getActualFrame()),
                getTemplateViewerController());
        mWidgetViewer = new PhotoUploaderViewer(mContext, this);
        return mWidgetViewer;
    }

    @Override
    public void loadModel() {
        super.loadModel();
        loadWidgetProperties();
    }

    @Override
    public void loadWidgetProperties() {
        if (mWidgetProperties != null && !mWidgetProperties.isEmptyProps()) {
            mAllowChooseImg = mWidgetProperties.getWidgetPropertyIntWithDefault("allowchoose", mAllowChooseImg);
            mCameraType = mWidgetProperties.getWidgetPropertyIntWithDefault("defaultcamera", mCameraType);
            mImageSize = mWidgetProperties.getWidgetPropertyIntWithDefault("imgsize", mImageSize);
            mImageQuality = mWidgetProperties.getWidgetPropertyIntWithDefault("imgquality", mImageQuality);
            mAllowMultiple = mWidgetProperties.getWidgetPropertyBooleanWithDefault("allowmultiple", mAllowMultiple);
        }
    }

    public int getAllowChooseImg() {
        return mAllowChooseImg;
    }

    public int getCameraType() {
        return mCameraType;
    }

    public int getImageSize() {
        return mImageSize;
    }

    public int getImageQuality() {
        return mImageQuality;
    }

    public boolean getAllowMultiple() {
        return mAllowMultiple;
    }

    public int getMaxRowNumber() {
        return ((RWGridImpl) rwNode).getRowCount();
    }

    public String getInvalidMsg() {
        return ((RWGridImpl) rwNode).getDSErrmsg();
    }

    /**
     * 0 when the grid can take photos; otherwise the error the viewer shows: 1 fewer than two data
     * columns, 2 no row, 3 an empty template, 4 a data set error (getInvalidMsg).
     */
    public int getErrorHandlingResult() {
        RWGridImpl grid = (RWGridImpl) rwNode;
        if (!grid.isValid()) {
            return 4;
        }
        if (grid.getRowCount() == 0 && grid.getColCount() == 0) {
            return 3;
        }
        if (grid.getColCount() < 2) {
            return 1;
        }
        return grid.getRowCount() < 1 ? 2 : 0;
    }

    /**
     * Writes the image path and its description into row iRow.
     */
    public void applyDataChange(int iRow, String iImageUrl, String iImageDesc) {
        ArrayList<JSONObject> cells = new ArrayList<JSONObject>();
        cells.add(getCellJSON(0, iRow, iImageUrl));
        cells.add(getCellJSON(1, iRow, iImageDesc));
        commander.execute(new TransactionDataChangeManipulation(rwNode.getKey(), cells, false, "",
                ((RWGrid) rwNode).getSliceID(), null, templateViewerController, null));
    }

    private static JSONObject getCellJSON(int iCol, int iRow, String iValue) {
        Map<String, Object> cellInfoMap = new HashMap<String, Object>();
        cellInfoMap.put("colOrdinal", iCol);
        cellInfoMap.put("rowOrdinal", iRow);
        cellInfoMap.put("dataType", EnumDataType.DssDataTypeVarChar);
        cellInfoMap.put("newValue", iValue);
        return new JSONObject(cellInfoMap);
    }
}
