package com.ralrerix.android.ui.controller;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Parcelable;
import com.ralrerix.android.model.RWGridTitle;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWTemplateDef;
import com.ralrerix.android.ui.controller.transaction.IMarkRowDelegate;
import com.ralrerix.android.ui.controller.transaction.IPopoverControllerRotationDelegate;
import com.ralrerix.android.ui.mainpulation.GridSortManipulation;
import com.ralrerix.android.ui.view.grid.GridCell;
import com.ralrerix.android.ui.view.grid.GridCellMeasurer;
import com.ralrerix.android.ui.view.grid.GridCellView;
import com.ralrerix.android.ui.view.grid.GridIterator;
import com.ralrerix.android.ui.view.grid.GridViewer;
import com.ralrerix.android.utils.NetworkConnectivityReceiver;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GridViewerController extends IBasicViewerController.DefaultBasicViewerController implements IPopoverControllerRotationDelegate, IMarkRowDelegate, NetworkConnectivityReceiver.NetworkConnectivityListener {
    // model access and lock
    private static Object dataModelLock = new Object();
    protected TemplateViewerController templateViewerController;
    protected Commander commander;
    protected RWNode rwNode;
    private int[] mColWidth;
    private int[] mRowHeight;
    
    int mColScenario;
    int mRowScenario;
    
    private int mRowHeaderCount;
    private int mColHeaderCount;
    private int mHiddenRowHeaderCount;
    private ArrayList<ArrayList<GridCellMeasurer>> mGridCellMeasurersForColHeader;
    private ArrayList<LinkedList<GridCellMeasurer>> mGridCellMeasurersForRowHeaderAndData;
    private ArrayList<LinkedList<GridCellMeasurer>> mGridCellMeasurersForRowHeaderWhenHidden;
    
    // Bitmap of image in cell could not be rendered
    private Bitmap mFailedImagePlaceHolder;
    
    private GridIterator mGridIterator;

    private boolean mIsViewContentCreated;
    
    private boolean mWidthUpdated;
    
    
    GridViewer mGridViewer;

    /**
     * Cancels column header images first, then row header and data images; each part returns early
     * on a null or empty list.
     */
    private void cancelImageServices(){
        cancelImageServicesForColHeader();
        cancelImageServicesForRowHeaderAndDataCell();
    }
    
    private void cancelImageServicesForColHeader(){
        ArrayList<ArrayList<GridCellMeasurer>> lMeasurers = getColHeaderMeasurers();
        if(lMeasurers == null || lMeasurers.isEmpty()){
            return;
        }
        
        int lRows = lMeasurers.size();
        for(int i=0; i<lRows; i++){
            ArrayList<GridCellMeasurer> lRowMeasurers  = lMeasurers.get(i);
            int lRowSize = lRowMeasurers.size();
            for(int j=0; j<lRowSize; j++){
                GridCellMeasurer lGridCellMeasurer = lRowMeasurers.get(j);
                lGridCellMeasurer.cancelImageService();
            }
        }
    }
    
    private void cancelImageServicesForRowHeaderAndDataCell(){
        ArrayList<LinkedList<GridCellMeasurer>> lMeasurers = getRowHeaderAndDataMeasurers();
        if(lMeasurers == null || lMeasurers.isEmpty()){
            return;
        }
        
        int lRows = lMeasurers.size();
        for(int i=0; i<lRows; i++){
            LinkedList<GridCellMeasurer> lColMeasurers  = lMeasurers.get(i);
            int lColSize = lColMeasurers.size();
            for(int j=0; j<lColSize; j++){
                GridCellMeasurer lGridCellMeasurer = lColMeasurers.get(j);
                lGridCellMeasurer.cancelImageService();
            }
        }
    }
    
    /**
     * Always adds exactly one entry to each list, with null in the slot not used, so the lists
     * stay aligned.
     */
    private void getStringOrImage(GridCellMeasurer measurer, List<String>values, List<Parcelable> images){
        if(measurer.mGridCell.isCellShowAsImage()){
            values.add(null);
            images.add(measurer.mBitmap);
        }
        else{
            values.add(measurer.mGridCell.mStringValue);
            images.add(null);
        }
    }
    
    /**
     * A metric header is a type 1 cell whose id is empty.
     */
    private boolean isMetricHeader(GridCell cell){
        return cell.mCellType == 1 && cell.id.equals("");
    }
    
    /**
     * Fills titles, values and images as parallel lists describing the cell: the cell's own
     * entries first, then its related headers.
     */
    private void getAllInfoString(GridCellMeasurer measurer, List<String>titles, List<String>values, List<Parcelable> images){
        Map<String, String> idToNameMap = new HashMap<String, String>();
        boolean hideType = false;     // when set, only the cell's value is shown as title, without a type name
        List<String> mainTitles = new ArrayList<String>();
        List<String>mainValues = new ArrayList<String>();
        List<Parcelable> mainImages = new ArrayList<Parcelable>();
        RWGridTitle title;
        int rowTitleCount = mGridIterator.getRowTitleCount();
        int i;
        for(i = 0; i < rowTitleCount; i++){
            title = mGridIterator.getRowTitle(i);
            if(title.getId() != null && !title.getId().equals("")){
                // Titles are keyed by id + "___" + form id; cells build the same key below, and a
                // key with no match gives a null title.
                idToNameMap.put(title.getId() + "___" + title.getFormID(), title.getName());
            }
        }
        
        int colTitleCount = mGridIterator.getColTitleCount();
        for(i = 0; i < colTitleCount; i++){
            title = mGridIterator.getColTitle(i);
            if(title.getId() != null && !title.getId().equals("")){
                idToNameMap.put(title.getId() + "___" + title.getFormID(), title.getName());
            }
        }
        
        String mainTitle = null;
        if(measurer.mGridCell.mCellType == 2){
            int headerColCount;
            ArrayList<LinkedList<GridCellMeasurer>> headerArray;
            // When row headers are hidden, use the hidden measurers and their count instead.
            if(mGridIterator.showRowHeader()){
                headerColCount = mRowHeaderCount;
                headerArray = mGridCellMeasurersForRowHeaderAndData;
            }
            else{
                headerColCount = mHiddenRowHeaderCount;
                headerArray = mGridCellMeasurersForRowHeaderWhenHidden;
            }
            
            for(int colIndex = 0; colIndex < headerColCount; colIndex++){
                LinkedList<GridCellMeasurer> currentColumnMeasurers = headerArray.get(colIndex);
                // A result of -1 means there was no match, and that header column is skipped.
                int index = mGridViewer.searchMeasureTargetRow(currentColumnMeasurers, measurer.mGridCell.row, true);
                if(index != -1){
                    GridCellMeasurer lCellMeasurer = currentColumnMeasurers.get(index);
                    if(lCellMeasurer.mGridCell.mCellType != GridCell.CellCategoryEmpty){
                        // A metric header adds no title/value pair; its text becomes the main
                        // title, and a later match overwrites an earlier one.
                        if(isMetricHeader(lCellMeasurer.mGridCell)){
                            mainTitle = lCellMeasurer.mGridCell.mStringValue;
                        }
                        else{
                            String attributeId = lCellMeasurer.mGridCell.id + "___" + lCellMeasurer.mGridCell.formId;
                            titles.add(idToNameMap.get(attributeId));
                            getStringOrImage(lCellMeasurer, values, images);
                        }    
                    }
                }
            }
            
            if(mGridIterator.showColHeader()){
                for(i = 0; i < mColHeaderCount; i++){
                    ArrayList<GridCellMeasurer> arrayList = mGridCellMeasurersForColHeader.get(i);
                    for(int j = 0; j < arrayList.size(); j++){
                        GridCellMeasurer lCellMeasurer = arrayList.get(j);
                        // The header covers this column if the column lies in [col, col + colSpan
                        // - 1]. For example, col 2 with colSpan 3 covers columns 2 to 4.
                        if(lCellMeasurer.mGridCell.col <= measurer.mGridCell.col &&
                           lCellMeasurer.mGridCell.col + lCellMeasurer.mGridCell.colSpan - 1>= measurer.mGridCell.col &&
                           lCellMeasurer.mGridCell.mCellType != GridCell.CellCategoryEmpty){
                            if(isMetricHeader(lCellMeasurer.mGridCell)){
                                mainTitle = lCellMeasurer.mGridCell.mStringValue;
                            }
                            else{
                                String attributeId = lCellMeasurer.mGridCell.id + "___" + lCellMeasurer.mGridCell.formId;
                                titles.add(idToNameMap.get(attributeId));
                                getStringOrImage(lCellMeasurer, values, images);
                            }
                        }
                    }
                }
            }
            else{
                // Hidden column headers are looked up by data column, that is, the grid column
                // minus the row header columns. For example, col 5 with 2 row header columns gives
                // 3.
                ArrayList<GridCell> hiddenHeaderCells = mGridIterator.getHiddenColHeaderCells(measurer.mGridCell.col-mRowHeaderCount);
                for(int j = 0; j < hiddenHeaderCells.size(); j++){
                    GridCell lCell = hiddenHeaderCells.get(j);
                    if(lCell.mCellType != GridCell.CellCategoryEmpty){
                        if(isMetricHeader(lCell)){
                            mainTitle = lCell.mStringValue;
                        }
                        else{
                            String attributeId = lCell.id + "___" + lCell.formId;
                            titles.add(idToNameMap.get(attributeId));
                            // Hidden header cells have no measurer bitmap, so they always
                            // contribute text.
                            values.add(lCell.mStringValue);
                            images.add(null);
                        }
                    }
                }
            }
        }
        else if(measurer.mGridCell.mCellType == 1){
            if(isMetricHeader(measurer.mGridCell)){
                mainTitle = "Metric";   // metricheader will use name only, no type
                hideType = true;
            }
            else{
                String attributeId = measurer.mGridCell.id + "___" + measurer.mGridCell.formId;
                mainTitle = idToNameMap.get(attributeId);
                // For a row header cell, collect the header cells to its left in the same row;
                // otherwise collect the column header cells above it that span its column. Cells
                // with the same id as this one go to the main lists.
                if(measurer.mGridCell.col < mRowHeaderCount){
                    for(int colIndex = 0; colIndex < measurer.mGridCell.col; colIndex++){
                        LinkedList<GridCellMeasurer> currentColumnMeasurers = mGridCellMeasurersForRowHeaderAndData.get(colIndex);
                        int index = mGridViewer.searchMeasureTargetRow(currentColumnMeasurers, measurer.mGridCell.row, true);
                        if(index != -1){
                            GridCellMeasurer lCellMeasurer = currentColumnMeasurers.get(index);
                            if(lCellMeasurer.mGridCell.id != null && !lCellMeasurer.mGridCell.id.equals("")){
                                attributeId = lCellMeasurer.mGridCell.id + "___" + lCellMeasurer.mGridCell.formId;
                                if(lCellMeasurer.mGridCell.id.equals(measurer.mGridCell.id)){
                                    mainTitles.add(idToNameMap.get(attributeId));
                                    getStringOrImage(lCellMeasurer, mainValues, mainImages);
                                }
                                else{
                                    titles.add(idToNameMap.get(attributeId));
                                    getStringOrImage(lCellMeasurer, values, images);
                                }
                            }
                        }
                    }
                }
                else{
                    for(i = 0; i < mColHeaderCount; i++){
                        ArrayList<GridCellMeasurer> arrayList = mGridCellMeasurersForColHeader.get(i);
                        for(int j = 0; j < arrayList.size(); j++){
                            GridCellMeasurer lCellMeasurer = arrayList.get(j);
                            if(lCellMeasurer.mGridCell.col <= measurer.mGridCell.col &&
                               lCellMeasurer.mGridCell.col + lCellMeasurer.mGridCell.colSpan - 1>= measurer.mGridCell.col &&
                               lCellMeasurer.mGridCell.row < measurer.mGridCell.row &&
                               lCellMeasurer.mGridCell.id != null && !lCellMeasurer.mGridCell.id.equals("")){
                                attributeId = lCellMeasurer.mGridCell.id + "___" + lCellMeasurer.mGridCell.formId;
                                if(lCellMeasurer.mGridCell.id.equals(measurer.mGridCell.id)){
                                    mainTitles.add(idToNameMap.get(attributeId));
                                    getStringOrImage(lCellMeasurer, mainValues, mainImages);
                                }
                                else{
                                    titles.add(idToNameMap.get(attributeId));
                                    getStringOrImage(lCellMeasurer, values, images);
                                }
                            }
                        }
                    }
                }
            }
        }
        else if(measurer.mGridCell.mCellType == 0){
            // A type 0 cell with no id leaves mainTitle null, and the null is still added as its
            // title.
            if(measurer.mGridCell.id != null && !measurer.mGridCell.id.equals("")){
                mainTitle = "Attribute";
                hideType = true;
            }
        }
        else{
            mainTitle = "Empty";
        }
        
        // With hideType, the cell's own text becomes the title and the value is empty.
        if(hideType){
            mainTitles.add(measurer.mGridCell.mStringValue);
            mainValues.add("");
            mainImages.add(null);
        }
        else{
            mainTitles.add(mainTitle);
            if(measurer.mGridCell.isCellShowAsImage()){
                mainValues.add(null);
                mainImages.add(measurer.mBitmap);
            }
            else{
                mainValues.add(measurer.mGridCell.mStringValue);
                mainImages.add(null);
            }    
        }
        
        // Insert the main entries at the front, walking them backwards so that they keep their own
        // order. For example, mainTitles [A, B] and titles [C] become [A, B, C]. The three lists
        // stay index-aligned.
        for(i = 0; i < mainTitles.size(); i++){
            titles.add(0, mainTitles.get(mainTitles.size() - i - 1));
            values.add(0, mainValues.get(mainTitles.size() - i - 1));
            images.add(0, mainImages.get(mainTitles.size() - i - 1));
        }
    }
    
    /**
     * Holds the most recent sort request; the empty strings and -1 values remain until the first
     * sort.
     */
    private static class SortCellMetaData{
        String id = "";
        String formId = "";
        int sortCode = -1;
        int ordinal = -1;
    }
    
    private SortCellMetaData mCurrentSortCellMetaData;
    
    /**
     * The requested sort is recorded even when the cell has no sort id, but a sort is sent only
     * when the id is non-empty.
     */
    private void handleSort(GridCell iGridCell, int sortCode){
        String id = iGridCell.getSortId();
        String formId = iGridCell.getSortFormId();
        
        if(mCurrentSortCellMetaData == null){
            mCurrentSortCellMetaData = new SortCellMetaData();
        }
        mCurrentSortCellMetaData.id = id;
        mCurrentSortCellMetaData.formId = formId;
        mCurrentSortCellMetaData.sortCode = sortCode;
        mCurrentSortCellMetaData.ordinal = iGridCell.rowOrdinal;
        
        if(!id.isEmpty()){
            GridSortManipulation lManipulation = new GridSortManipulation(((RWTemplateDef)rwNode.getNodeDef()).getNodeKey() // node key
                                                      , id // sort obj id
                                                      , formId // sort form id
                                                      , iGridCell.col < mRowHeaderCount ? 0 : 1 // axis
                                                      , iGridCell.rowOrdinal // ordinal
                                                      , iGridCell.unitIndex // unit index
                                                      , sortCode // sort order
                                                      , null
                                                      , templateViewerController
                                                      , null);
            commander.execute(lManipulation);
        }
    }
    
    /**
     * Collects the non-empty element ids of the header cells that lead to this cell. For a row
     * header cell, these come from the columns to its left, left to right. Otherwise they come
     * from the column header rows above it that span its column, top to bottom.
     */
    private ArrayList<String> getELementIdArray(GridCell iGridCell){
        ArrayList<String> elementIdArray = new ArrayList<String>();
        if(iGridCell.col < mRowHeaderCount){
            for(int colIndex = 0; colIndex < iGridCell.col; colIndex++){
                LinkedList<GridCellMeasurer> currentColumnMeasurers = mGridCellMeasurersForRowHeaderAndData.get(colIndex);
                int index = mGridViewer.searchMeasureTargetRow(currentColumnMeasurers, iGridCell.row, true);
                if(index != -1){
                    GridCell lCell = currentColumnMeasurers.get(index).mGridCell;
                    if(lCell.mElementID != null && !lCell.mElementID.equals("")){
                        elementIdArray.add(lCell.mElementID);
                    }
                }
            }
        }
        else{
            for(int i = 0; i < mColHeaderCount; i++){
                ArrayList<GridCellMeasurer> arrayList = mGridCellMeasurersForColHeader.get(i);
                for(int j = 0; j < arrayList.size(); j++){
                    GridCell lCell = arrayList.get(j).mGridCell;
                    if(lCell.col <= iGridCell.col &&
                          lCell.col + lCell.colSpan - 1>= iGridCell.col &&
                          lCell.row < iGridCell.row &&
                        lCell.mElementID != null && !lCell.mElementID.equals("")){
                        elementIdArray.add(lCell.mElementID);
                    }
                }
            }    
        }
        return elementIdArray;
    }
    
    /**
     * Re-measures a cell after its image has arrived and widens its column or heightens its row
     * when the new size is larger. Returns true if any width or height grew.
     */
    private boolean hUpdateRowWColHForImageReturn(GridCellMeasurer iGridCellMeasurer) {
        boolean lUpdated = false;

        boolean lNormalMeasureNeeded = false;
        boolean lSpanMeasureNeeded = false;
        if(mColScenario == 2)
        {
            if(iGridCellMeasurer.mGridCell.colSpan == 1){
                lNormalMeasureNeeded = true;
            }
            else{
                lSpanMeasureNeeded = true;
            }
        }

        // Column header rows are always re-measured for height, even when row height is not
        // expandable.
        if(mRowScenario == 2 || iGridCellMeasurer.mGridCell.row < mColHeaderCount )
        {
            if(iGridCellMeasurer.mGridCell.rowSpan == 1)
            {
                lNormalMeasureNeeded = true;
            }
            else{
                lSpanMeasureNeeded = true;
            }
        }

        if(lNormalMeasureNeeded)
        {
            Point lSize = hMeasureGridCellMeasurer(iGridCellMeasurer);
            // The colSpan check is needed because lNormalMeasureNeeded may have been set by the
            // row branch for a cell that spans columns, and the rowSpan check is needed for the
            // reverse case. Sizes only ever grow here, never shrink.
            if(iGridCellMeasurer.mGridCell.colSpan == 1 && lSize.x > mColWidth[iGridCellMeasurer.mGridCell.col])
            {
                mColWidth[iGridCellMeasurer.mGridCell.col] = lSize.x;
                lUpdated = true;
            }
            if(iGridCellMeasurer.mGridCell.rowSpan == 1 && lSize.y > mRowHeight[iGridCellMeasurer.mGridCell.row])
            {
                mRowHeight[iGridCellMeasurer.mGridCell.row] = lSize.y;
                lUpdated = true;
            }
        }

        if(lSpanMeasureNeeded)
        {
            if(hMeasureSpanCell(iGridCellMeasurer))
            {
                lUpdated = true;
            }
        }
        return lUpdated;
    }

    public void onHtmlViewUpdated(GridCellView view){
        boolean lWidthHeightUpdated;
        // The lock is static, so every instance of this class shares it. Sizes and measurer frames
        // change together under it, and the UI work below stays outside it.
        synchronized(dataModelLock){
            lWidthHeightUpdated = hUpdateRowWColHForHtmlViewUpdate(view);
            if(lWidthHeightUpdated){
                hCalculateWidthHeightInfoForImageCallBack();
                // Update measurers frame for scroll action
                updateAllMeasurersFrame();
            }    
        }

        // Relayout only once the view content exists and something actually grew. The scroller
        // reset is posted to the UI thread, while the fit-mode and window updates run on the
        // calling thread with the offset read here.
        if(mIsViewContentCreated && lWidthHeightUpdated){
            getTemplateViewerController().getCommander().getDocumentViewerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Use this method to re-layout the Scroll View to update scroller
                    Point lOffset = mGridViewer.getDataViewContentOffset();
                    mGridViewer.setDataViewContentOffset(lOffset, true);
                }
            });

            Point lOffset = mGridViewer.getDataViewContentOffset();

            // Re-adjust scale and content size after each content update
            // update content size first
            adjustFrameForFitMode();
            // re-adjust the current visiable windows
            updateCurrentWindowWithOffset(lOffset.x, lOffset.y, true, false);
        }
    }

    /**
     * Same rules as hUpdateRowWColHForImageReturn, but the size comes from the measurer's current
     * frame instead of a new measurement.
     */
    private boolean hUpdateRowWColHForHtmlViewUpdate(GridCellView view) {
        boolean lUpdated = false;

        boolean lNormalMeasureNeeded = false;
        boolean lSpanMeasureNeeded = false;
        if(mColScenario == 2)
        {
            if(view.mGridCellMeasurer.mGridCell.colSpan == 1){
                lNormalMeasureNeeded = true;
            }
            else{
                lSpanMeasureNeeded = true;
            }
        }

        if(mRowScenario == 2 || view.mGridCellMeasurer.mGridCell.row < mColHeaderCount )
        {
            if(view.mGridCellMeasurer.mGridCell.rowSpan == 1)
            {
                lNormalMeasureNeeded = true;
            }
            else{
                lSpanMeasureNeeded = true;
            }
        }

        if(lNormalMeasureNeeded)
        {
            Rect frame = view.mGridCellMeasurer.getFrame();
            Point lSize = new Point(frame.width(), frame.height());
            if(view.mGridCellMeasurer.mGridCell.colSpan == 1 && lSize.x > mColWidth[view.mGridCellMeasurer.mGridCell.col])
            {
                mColWidth[view.mGridCellMeasurer.mGridCell.col] = lSize.x;
                lUpdated = true;
            }
            if(view.mGridCellMeasurer.mGridCell.rowSpan == 1 && lSize.y > mRowHeight[view.mGridCellMeasurer.mGridCell.row])
            {
                mRowHeight[view.mGridCellMeasurer.mGridCell.row] = lSize.y;
                lUpdated = true;
            }
        }

        if(lSpanMeasureNeeded)
        {
            if(hMeasureSpanCellForHtml(view))
            {
                lUpdated = true;
            }
        }
        return lUpdated;
    }

    /**
     *
     * @param view -- cell contains HTML table string.
     * @return true if a row height or column width was updated
     */
    private boolean hMeasureSpanCellForHtml(GridCellView view) {
        GridCellMeasurer iGridCellMeasurer = view.mGridCellMeasurer;
        boolean lUpdated = false;
        Rect frame = view.mGridCellMeasurer.getFrame();
        Point lSize = new Point(frame.width(), frame.height());
        // Spanned rows grow only when row height is expandable. A spanned header row that got here
        // through the header-row condition is left as it is.
        if(iGridCellMeasurer.mGridCell.rowSpan > 1  && mRowScenario == 2)
        {
            // Sum the current heights of rows row through row+rowSpan-1; the span must lie inside
            // mRowHeight.
            int lTotalHeight = mRowHeight[iGridCellMeasurer.mGridCell.row];
            for(int j = 1 ; j < iGridCellMeasurer.mGridCell.rowSpan; j++){
                lTotalHeight += mRowHeight[iGridCellMeasurer.mGridCell.row+j];
            }
            if(lSize.y > lTotalHeight)
            {
                lUpdated = true;
                int lDelta = lSize.y - lTotalHeight;
                // Spread the missing height over the spanned rows, with the remainder going to the
                // first rows. For example, a delta of 7 over rowSpan 3 gives lQuot 2 and lRem 1,
                // so the rows grow by 3, 2 and 2, which adds up to exactly 7.
                int lQuot = lDelta/iGridCellMeasurer.mGridCell.rowSpan;
                int lRem = lDelta - iGridCellMeasurer.mGridCell.rowSpan * lQuot;
                int k;
                for(k=0; k< iGridCellMeasurer.mGridCell.rowSpan; k++){
                    mRowHeight[iGridCellMeasurer.mGridCell.row+k] += lQuot;
                }
                for(k = 0; k< lRem; k++){
                    mRowHeight[iGridCellMeasurer.mGridCell.row+k]++;
                }
            }
        }
        if(iGridCellMeasurer.mGridCell.colSpan > 1 && mColScenario == 2)
        {
            int lTotalWidth = mColWidth[iGridCellMeasurer.mGridCell.col];
            for(int j = 1 ; j < iGridCellMeasurer.mGridCell.colSpan; j++){
                lTotalWidth += mColWidth[iGridCellMeasurer.mGridCell.col+j];
            }
            if(lSize.x > lTotalWidth)
            {
                lUpdated = true;
                // Only this spanned-width path sets mWidthUpdated; the single-column paths leave
                // it unchanged.
                mWidthUpdated = true;
                int lDelta = lSize.x - lTotalWidth;
                // Same split for columns: a delta of 10 over colSpan 4 gives lQuot 2 and lRem 2,
                // so the columns grow by 3, 3, 2 and 2.
                int lQuot = lDelta/iGridCellMeasurer.mGridCell.colSpan;
                int lRem = lDelta - iGridCellMeasurer.mGridCell.colSpan * lQuot;
                int k;
                for(k=0; k< iGridCellMeasurer.mGridCell.colSpan; k++){
                    mColWidth[iGridCellMeasurer.mGridCell.col+k] += lQuot;
                }
                for(k = 0; k< lRem; k++){
                    mColWidth[iGridCellMeasurer.mGridCell.col+k]++;
                }
            }
        }
        return lUpdated;
    }

    /**
     * Scenario 2 is the one in which column widths may grow to fit content.
     */
    public boolean widthExpandable(){
        return (mColScenario == 2);
    }

    public boolean heightExpandable(){
        return (mRowScenario == 2);
    }

    /**
     * Built lazily on first use and then reused: a 14x14 px bitmap with a black border and a red
     * cross.
     */
    public Bitmap getFailedImagePlaceHolder() {
        if (mFailedImagePlaceHolder == null) {
            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            mFailedImagePlaceHolder = Bitmap.createBitmap(14, 14, conf);

            Canvas canvas = new Canvas(mFailedImagePlaceHolder);

            Paint redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            redPaint.setStyle(Paint.Style.STROKE);
            redPaint.setColor(Color.RED);
            redPaint.setStrokeWidth(2);

            Paint blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            blackPaint.setStyle(Paint.Style.STROKE);
            blackPaint.setColor(Color.BLACK);
            blackPaint.setStrokeWidth(2);

            //TODO: convert from dp to px
            canvas.drawRect(0, 0, 14, 14, blackPaint);
            canvas.drawLine(4, 4, 10, 10, redPaint);
            canvas.drawLine(4, 10, 10, 4, redPaint);
        }

        return mFailedImagePlaceHolder;
    }

}
