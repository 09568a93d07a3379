package com.ralrerix.android.ui.controller;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Pair;
import com.ralrerix.android.model.RWGridHeader;
import com.ralrerix.android.model.RWGridHeaderRow;
import com.ralrerix.android.model.RWGridImpl;
import com.ralrerix.android.model.RWGridTitle;
import com.ralrerix.android.model.RWLinkParameter;
import com.ralrerix.android.model.RWSelectorParameter;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.ui.BorderDrawable;
import com.ralrerix.android.ui.controller.transaction.IMarkRowDelegate;
import com.ralrerix.android.ui.controller.transaction.IPopoverControllerRotationDelegate;
import com.ralrerix.android.ui.mainpulation.GridSelectionManipulation;
import com.ralrerix.android.ui.view.grid.GridCell;
import com.ralrerix.android.ui.view.grid.GridCellMeasurer;
import com.ralrerix.android.ui.view.grid.GridCellView;
import com.ralrerix.android.ui.view.grid.GridIterator;
import com.ralrerix.android.ui.view.grid.GridViewer;
import com.ralrerix.android.utils.NetworkConnectivityReceiver;
import com.ralrerix.android.utils.xml.XMLBuilderException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class GridViewerController extends IBasicViewerController.DefaultBasicViewerController
        implements IPopoverControllerRotationDelegate, IMarkRowDelegate, NetworkConnectivityReceiver.NetworkConnectivityListener {

	protected Commander commander;
	protected TemplateViewerController templateViewerController;
	protected RWNode rwNode;

	GridViewer mGridViewer;

	private int mColCount;
	private int mTotalRowCount;
	private int mColHeaderCount;

    private int mRowHeaderCount;
    private int mHiddenRowHeaderCount;
    
    private int mLastRowIndex;
    
    /**
     * Column-header measurers are grouped per header row. Row-header and data measurers are
     * grouped per column and searched by row.
     */
    private ArrayList<ArrayList<GridCellMeasurer>>   mGridCellMeasurersForColHeader;
    private ArrayList<LinkedList<GridCellMeasurer>> mGridCellMeasurersForRowHeaderAndData;
    private ArrayList<LinkedList<GridCellMeasurer>> mGridCellMeasurersForRowHeaderWhenHidden;

	public Rect mDataViewCurrentWindow;
    	
    private Map<String, RWSelectorParameter> mSelectorParameters;
    private Map<String, ArrayList<RWLinkParameter>>  mLinkParameters;
    private Map<String, Integer> mLinkDefaultIndex;
    private boolean mIsViewContentCreated;

	/**
	 * Shared by all instances, not per grid.
	 */
	private static Object dataModelLock = new Object();	
	
    private GridIterator mGridIterator;
	
    private BorderDrawable mGridContainerBorder;
    private BorderDrawable mGridBorder;

    ////////////////////////////// 
    // Actions/Sorting/MarkRows
	////////////////////////////// 
	private ArrayList<GridCellView> mCurrentSortCellViews;
	private GridCellView mActionPopoverTriggerView;
	public GridActionPopoverController mActionPopoverController;
	/**
	 * Marks a cell view only while the action popover is showing and the cell is one of the
	 * current sort cells. It is kept in the sort-cell list and also becomes the popover trigger,
	 * so the last cell marked wins as trigger.
	 */
	private void applySortHighlight(GridCellView iGridCellView) {
		if (this.isCurrentSortCells(iGridCellView)) {
			if (this.mActionPopoverController!=null && this.mActionPopoverController.isShowing() ) {
				iGridCellView.setActionPopoverHighlight(true);
				if (mCurrentSortCellViews ==null) {
					mCurrentSortCellViews = new ArrayList<GridCellView>();
				}
				mCurrentSortCellViews.add(iGridCellView);
				mActionPopoverTriggerView = iGridCellView;
			}
		}
	}
    
    
    ////////////////////////////// 
    // DrillLink
    ////////////////////////////// 
    
    private String getMetricId(GridCell iGridCell) {
    	String lMetricId = null; 
		RWGridImpl gridImpl = (RWGridImpl)this.rwNode;
    	if ( gridImpl.hasMetricsInRowHeader() ) {
    		int lHeaderColCount = mRowHeaderCount;
    		ArrayList<LinkedList<GridCellMeasurer>> lArray = mGridCellMeasurersForRowHeaderAndData;
        	
    		// With the row header hidden, the hidden-header measurers and count are searched
    		// instead. Both lists are indexed by header column.
    		if ( ! mGridIterator.showRowHeader()) {
    			lHeaderColCount = mHiddenRowHeaderCount;
    			lArray = mGridCellMeasurersForRowHeaderWhenHidden;    			
    		};
    		
    		LinkedList<GridCellMeasurer> lCellMeasurers;
    		for (int col = 0; col < lHeaderColCount; col++) {
    			
    			lCellMeasurers = lArray.get(col);
    			
    			int lFoundIndex = this.mGridViewer.searchMeasureTargetRow(lCellMeasurers, iGridCell.row, true);
    			if (lFoundIndex != -1) {
    				GridCellMeasurer lCellMeasurer = lCellMeasurers.get(lFoundIndex);
    				// The first header measurer on the cell's row whose cell id is empty supplies
    				// the metric id.
    				if (lCellMeasurer.mGridCell.id.equals("")) {
        				return lCellMeasurer.mGridCell.oid;    					
    				}
    			}
    		} 
    	}
    	else if ( gridImpl.hasMetricsInColumnHeader()) {
    		if (this.mGridIterator.showColHeader()) {
				ArrayList<GridCellMeasurer>         arrayList = null;
				GridCellMeasurer                     lCellMeasurer    = null;
				int r, c;
				for(r=0; r<mColHeaderCount; r++)
				{
					arrayList = mGridCellMeasurersForColHeader.get(r);
					
					for(c=0; c<arrayList.size(); c++)
					{
						lCellMeasurer = (GridCellMeasurer) arrayList.get(c);
						// A header cell spans columns col to col+colSpan-1. Example: col 3 with
						// span 2 covers columns 3 and 4.
						if ((lCellMeasurer.mGridCell.col <= iGridCell.col) && (lCellMeasurer.mGridCell.col + lCellMeasurer.mGridCell.colSpan-1 >= iGridCell.col) && (lCellMeasurer.mGridCell.id.equals(""))) {
		    				return lCellMeasurer.mGridCell.oid;    					
						}						
					}
				}
    		}
    		else {
    			// Converts the grid column to a data-area column by removing the row-header
    			// columns.
    			ArrayList<GridCell> lHiddenCellList = this.mGridIterator.getHiddenColHeaderCells(iGridCell.col - this.mRowHeaderCount);
    			for (int i = 0; i < lHiddenCellList.size(); i++) {
    				GridCell lCell = lHiddenCellList.get(i);
    				if (lCell.id.equals("")) {
        				return lCell.oid;    					
    				}
    			}
    		}
    	}
    	
    	return lMetricId;
    }
    
    private String getLinkMapKey(GridCell iGridCell) {
    	String result = null;
    	if (iGridCell.isAttributeHeader()) {
    		result = iGridCell.id; // element
    	}
    	else if (iGridCell.isMetricHeader()) {
    		result = iGridCell.oid; // metric
    	}
    	else {
    		result = this.getMetricId(iGridCell);
    		if (result == null) {
    			result = null;
    		}
    	}
    	
    	return result;
    }
    
    private ArrayList<RWLinkParameter> getLinkParameters(GridCell iGridCell) {
    	String lKey = this.getLinkMapKey(iGridCell);
    	
    	ArrayList<RWLinkParameter> result = null;
    	if (lKey != null) {
    		result = this.mLinkParameters.get(lKey);
    	}
    	return result;
    }
    
    public int getDefaultLinkIndex(GridCell iGridCell) {
    	String lKey = this.getLinkMapKey(iGridCell);
    	
    	int result = -1;
    	
    	// containsKey guards the unboxing of the stored Integer. A missing key or a null key
    	// yields -1.
    	if (lKey != null && this.mLinkDefaultIndex.containsKey(lKey)) {
    		result = this.mLinkDefaultIndex.get(lKey);
    	}
    	
    	return result;
    }
    
    public RWLinkParameter getLinkWithIndex(GridCell iGridCell, int iIndex) {
    	ArrayList<RWLinkParameter> lLinkWithIndexes = this.getLinkParameters(iGridCell);
    	
    	RWLinkParameter result = null;
    	if (lLinkWithIndexes != null) {
    		// An index past the end of the list yields null instead of throwing.
    		if (iIndex < lLinkWithIndexes.size()) {
    			result = lLinkWithIndexes.get(iIndex);
    		}
    	}
    	return result;
    }
    

    public void handleLinkDrilling(GridCell iGridCell) {
    	int lDefaultIndex = this.getDefaultLinkIndex(iGridCell); 
    	this.handleLinkDrillingWithIndex(iGridCell, lDefaultIndex);
    }

    /*
     * get linkDrill cell answer value
     */
    private String getLinkDrillAnswerValue(GridCell iGridCell)
    {
    	String lStringValue = null;
		// get cell value from selected cell for link drill answer

    	if (iGridCell.mCellDisplayType != 1)
    		lStringValue = iGridCell.mStringValue;
    	else
    	{
    		ArrayList<Pair<Integer, Integer>> lParentIndexPairList = iGridCell.getParentIndex();
    		// Only cells with exactly one parent walk the header ancestors. Any other case falls
    		// back to the cell's own string value.
    		if ((lParentIndexPairList.size() == 1))
    		{
    			int lParentRowIndex = lParentIndexPairList.get(0).first;
    			int lParentColIndex = lParentIndexPairList.get(0).second;
    			RWGridImpl     gridImpl  = (RWGridImpl)this.rwNode;
    			if (iGridCell.row < mColHeaderCount && iGridCell.col >= mRowHeaderCount)
    			{
    				RWGridHeaderRow lGridHeaderRow; 
    				RWGridHeader    lGridHeader;
    				RWGridTitle     lTitle;   					
    				while (lParentColIndex!=-1 && lParentRowIndex!=-1)
    				{
    					lGridHeaderRow = gridImpl.getColHeaders(lParentRowIndex);
    					lGridHeader = lGridHeaderRow.get(lParentColIndex);
    					lTitle      = gridImpl.getColTitle(lGridHeader.getTitleIndex());
    					int lElementIndex  = lGridHeader.getElementIndex();
    					String lElementID = "";
    					if (lElementIndex != -1)
    						lElementID = lTitle.getElement(lElementIndex).getElementID();

    					// Returns the name of the first ancestor header whose element matches the
    					// clicked cell and whose base form type is not 4.
    					if (lElementID.equals(iGridCell.mElementID) 
										&&(lGridHeader.getBaseFormType() != 4)) {
    						return lTitle.getElement(lElementIndex).getName();
    					}

    					lParentColIndex = lGridHeader.getParentColIndex();
    					lParentRowIndex = lGridHeader.getParentRowIndex();
    				}
    			}
    			else if (iGridCell.row >= mColHeaderCount && iGridCell.col < mRowHeaderCount )
    			{
    				RWGridHeaderRow lGridHeaderRow; 
    				RWGridHeader    lGridHeader;
    				RWGridTitle     lTitle; 
    				while (lParentColIndex!=-1 && lParentRowIndex!=-1)
    				{
    					lGridHeaderRow = gridImpl.getRowHeadersAt(lParentRowIndex);
    					lGridHeader = lGridHeaderRow.get(lParentColIndex);
    					lTitle      = gridImpl.getRowTitle(lGridHeader.getTitleIndex());

    					int lElementIndex  = lGridHeader.getElementIndex();
    					String lElementID  = "";
    					if ( lElementIndex != -1) {
	    					lElementID = lTitle.getElement(lGridHeader.getElementIndex()).getElementID();
    					}

    					if (lElementID.equals(iGridCell.mElementID) 
										&&(lGridHeader.getBaseFormType() != 4)) {
    						return lTitle.getElement(lGridHeader.getElementIndex()).getName();
    					}

    					lParentColIndex = lGridHeader.getParentColIndex();
    					lParentRowIndex = lGridHeader.getParentRowIndex();
    				}
    			}
    		}
    		lStringValue = iGridCell.mStringValue;
    	}		
		return lStringValue;
    }
    
	private void handleLinkDrillingWithIndex(GridCell iGridCell, int iIndex) {    	
    	RWLinkParameter lRWLinkParameter = this.getLinkWithIndex(iGridCell, iIndex);
    	
		Map<String, String> lLinkDrillElementIDList = this.getLinkDrillElementID(iGridCell, lRWLinkParameter);

		try {
			// A builder failure is only logged; the drill below still runs with the same
			// parameter.
			RWLinkParameter.linkdrillAnswerBuilder(lRWLinkParameter, lLinkDrillElementIDList, this.commander.getDocumentViewerActivity().getMessageID());
		} catch (XMLBuilderException e) {
			e.printStackTrace();
		}    	
    	
    	this.commander.handleLinkDrill(lRWLinkParameter);
    }
    
    private Map<String, String> getElementListForHeader(int rowIndex, int colIndex, boolean iIsColHeader) {
    	Map<String, String> result = new HashMap<String, String>();
		RWGridImpl     gridImpl  = (RWGridImpl)this.rwNode;
		
		RWGridHeaderRow lGridHeaderRow; 
		RWGridHeader    lGridHeader;
		RWGridTitle     lTitle;   						
		
		int lParentRowIndex = rowIndex;
		int lParentColIndex = colIndex;
		
		// walk up the parent headers, collecting their element ids
		while (lParentColIndex!=-1 && lParentRowIndex!=-1) {
			
			if (iIsColHeader) {
				lGridHeaderRow = gridImpl.getColHeaders(lParentRowIndex);	
			}
			else {
				lGridHeaderRow = gridImpl.getRowHeadersAt(lParentRowIndex);
			}

			// Stops at a missing header row or a column index beyond its width, so a partially
			// loaded header gives a shorter map instead of an error.
			if (lGridHeaderRow == null || lGridHeaderRow.getWidth() <= lParentColIndex) {
				break;
			}
			
			lGridHeader   = lGridHeaderRow.get(lParentColIndex);
			if (iIsColHeader) {
				lTitle      = gridImpl.getColTitle(lGridHeader.getTitleIndex());
			}
			else {
				lTitle      = gridImpl.getRowTitle(lGridHeader.getTitleIndex());
			}

			if (lTitle != null) {
				int lElementIndex  = lGridHeader.getElementIndex();
				String lElementID = "";
				if (lElementIndex != -1) {
					lElementID = lTitle.getElement(lElementIndex).getElementID();
				}
				
				String lElementValue = "";
				if (lElementIndex != -1) {
					lElementValue = lTitle.getElement(lElementIndex).getName();
				}
				
				// Blank element ids and base form type 4 are skipped. The walk ends when either
				// parent index reaches -1.
				if (!lElementID.trim().equals("") && (lGridHeader.getBaseFormType() != 4)) {
					result.put(lElementID, lElementValue);
				}	
			}
			
			lParentColIndex = lGridHeader.getParentColIndex();
			lParentRowIndex = lGridHeader.getParentRowIndex();
		}		
    	
    	return result;
    }
    
    private Map<String, String> getLinkDrillElementID(GridCell _gridCell, RWLinkParameter linkParameter) {    	
		Map<String, String>     result  = new HashMap<String, String>();	
    	
		// Grids whose start row is past 1 use the separate id map builder instead of the parent
		// walk.
		if ((( RWGridImpl)this.rwNode).getStartRow() > 1) {
	    	result = getLinkDrillELementIdMap(_gridCell);		
		} else {
			ArrayList<Pair<Integer, Integer>> lParentIndexPairList = _gridCell.getParentIndex();

			// The first pair is the left (row) header parent and the second is the top (column)
			// header parent.
			if (lParentIndexPairList.size() == 2) {
				// cell with both a left and a top parent header
				int leftHeaderRowIndex = lParentIndexPairList.get(0).first;
				int leftHeaderColIndex = lParentIndexPairList.get(0).second;
				int topHeaderRowIndex = lParentIndexPairList.get(1).first;
				int topHeaderColIndex = lParentIndexPairList.get(1).second;
				
				Map<String, String> leftHeaderElementList = getElementListForHeader(leftHeaderRowIndex, leftHeaderColIndex, false);
				Map<String, String> topHeaderElementList = getElementListForHeader(topHeaderRowIndex, topHeaderColIndex, true);
				
				result.putAll(leftHeaderElementList);
				// Top-header entries are added last, so they win on a duplicate element id.
				result.putAll(topHeaderElementList);
				
			} else if (lParentIndexPairList.size() == 1) {
				// header cell with a single parent
				int parentRowIndex = lParentIndexPairList.get(0).first;
				int parentColIndex = lParentIndexPairList.get(0).second;
				
				if (_gridCell.row < mColHeaderCount && _gridCell.col >= mRowHeaderCount) {
					result.putAll(getElementListForHeader(parentRowIndex, parentColIndex, true));
				}
				else if (_gridCell.row >= mColHeaderCount && _gridCell.col < mRowHeaderCount )			
				{
					result.putAll(getElementListForHeader(parentRowIndex, parentColIndex, false));
				}
			}
		}
		
		// The clicked cell's own element is added only when the header walk has not already
		// supplied that id.
		if (_gridCell.mElementID != null && _gridCell.mElementID.length() > 0 && !result.containsKey(_gridCell.mElementID)) {
			result.put(_gridCell.mElementID, _gridCell.mStringValue);
		}
		
		// Value-prompt links overwrite the collected value with the cell carrying the prompt's
		// base form.
		if (linkParameter != null && linkParameter.containsAnyValuePromptInLink()) {
			// overwrite elements in the link answer with the value prompt cell
			resolveDynamicAnswerForValuePrompt(linkParameter.getBaseFormID(), _gridCell, result);			
		}
		
		return result;
    }
    
	/**
     * Puts the value of the cell whose form matches the value prompt base form
     * into the clicked elements.
     *  
     * @param baseFormId
     * @param gridCell
     * @param clickedElements
     */
    private void resolveDynamicAnswerForValuePrompt(String baseFormId, GridCell gridCell, Map<String, String> clickedElements) {

    	// Any missing input leaves the clicked elements unchanged.
    	if (baseFormId == null || clickedElements == null || gridCell.mElementID == null) {
    		return;
    	}
    	
		if (baseFormId.equals(gridCell.formId)) {
			clickedElements.put(gridCell.mElementID, gridCell.mStringValue);
			return;
		}
		
		// Cells right of the row header match against column-header cells; row-header cells match
		// against row-header cells on the same row.
		if(gridCell.col >= mRowHeaderCount) {
			
			int r,c;
			ArrayList<GridCellMeasurer> arrayList = null;
			GridCellMeasurer lCellMeasurer = null;
			for(r=0; r<mColHeaderCount; r++)
			{
				arrayList = mGridCellMeasurersForColHeader.get(r);
				
				for(c=0; c<arrayList.size(); c++)
				{
					lCellMeasurer = arrayList.get(c);
					
					GridCell lCell = lCellMeasurer.mGridCell;
					if ( baseFormId.equals(lCell.formId) && gridCell.mElementID.equals(lCell.mElementID)) {
						clickedElements.put(lCell.mElementID, lCell.mStringValue);
						return;
					}
				}
			}
		}
		else {
    		for (int col = 0; col < mRowHeaderCount; col++) {
    			
    			LinkedList<GridCellMeasurer> lCellMeasurers = this.mGridCellMeasurersForRowHeaderAndData.get(col);
    			
    			int lFoundIndex = this.mGridViewer.searchMeasureTargetRow(lCellMeasurers, gridCell.row, true);
    			if (lFoundIndex != -1) {
    				GridCellMeasurer lCellMeasurer = lCellMeasurers.get(lFoundIndex);
    				GridCell lCell = lCellMeasurer.mGridCell;
					if ( baseFormId.equals(lCell.formId) && gridCell.mElementID.equals(lCell.mElementID)) {
						clickedElements.put(lCell.mElementID, lCell.mStringValue);
						break;
					}
    			}
    		}
		}
    }    
    
    private String getSelectionKey(GridCell iGridCell) {
    	String result = null;
    	if (iGridCell.isAttributeHeader()) {
    		result = iGridCell.id; // element
    	}
    	else if (iGridCell.isMetricHeader()) {
    		result = iGridCell.oid; // metric
    	}
    	return result;
    }
    
    private RWSelectorParameter getSelectorParameter(GridCell cell) {
    	RWSelectorParameter result = null;
    	String key = this.getSelectionKey(cell);
    	if (key == null) {
    		result = null;
    	}
    	else {
    		result = this.mSelectorParameters.get(key);
    	}
    	return result;
    }

    ////////////////////////////// 
    // Selection
    ///////////////////////////////
	public void handleSelection(GridCellView iGridCellView) {
		int row = iGridCellView.mGridCellMeasurer.mGridCell.row;
		int col = iGridCellView.mGridCellMeasurer.mGridCell.col;
		String elementID = iGridCellView.mGridCellMeasurer.mGridCell.mElementID;

		boolean selectAll = false;
		boolean dismiss = false;
		boolean highlight = false;

		RWSelectorParameter selectorParameter = this.getSelectorParameter(iGridCellView.mGridCellMeasurer.mGridCell);

		Object topVisibleInfoWindow = this.templateViewerController.getRootViewerController().getTopVisableInfoWindow();
		
		InfoWindowViewerController infoWindow = InfoWindowViewerController.getFirstTriggeredInfoWindow(templateViewerController, selectorParameter);
		if(null != topVisibleInfoWindow && topVisibleInfoWindow != infoWindow) {
			// Any info window on top that this selector would not open is dismissed.
			dismiss = true;
		}

		// A row-header column at or below the last column-header row. With 2 column-header rows,
		// row 1 there is the title row and selects all; rows 2 and up are element cells.
		if  (col < mRowHeaderCount && row >= (this.mColHeaderCount - 1)) {
			if (row == (mColHeaderCount-1)) {
				selectAll = true;
			}
			else {
				highlight = true;
				if (this.isHighlightedElement(elementID, 0, col)) {
					if (this.isOnlyTargetInfoWindow(selectorParameter)) {
						// in case that its target is infowindow
						if (infoWindow==null || infoWindow.isInfoWindowVisible()) {
							selectAll = true;
						}
					}
					else if(selectorParameter.isShowAll()) {
						selectAll = true;
					}
					else {
						// && binds tighter than ||, so this reads: no info window, or (visible and
						// owned by this controller). Tapping the already selected cell, or any tap
						// while another info window is on top, then dismisses and returns without
						// running a selection.
						if ((infoWindow==null || infoWindow.isInfoWindowVisible() && infoWindow.getParentController() == this)
								&& (dismiss || this.mSelectedCellView == iGridCellView)) {
							this.dismissInfoWindow();
							return;
						}
					}
				}
			}
		}
		else if (row < mColHeaderCount) {
			if (col < mRowHeaderCount) {
				selectAll = true;
			}
			else {
				highlight = true;
				if (this.isHighlightedElement(elementID, 0, col)) {
					if (this.isOnlyTargetInfoWindow(selectorParameter)) {
						// in case that its target is infowindow
						if (infoWindow==null || infoWindow.isInfoWindowVisible()) {
							selectAll = true;
						}
					}
					else if(selectorParameter.isShowAll()) {
						selectAll = true;
					}
					else {
						// Same toggle rule as in the row-header branch: && binds tighter than ||,
						// so a second tap on the selected cell only dismisses the info window.
						if ((infoWindow==null || infoWindow.isInfoWindowVisible() && infoWindow.getParentController() == this
								) && (dismiss|| this.mSelectedCellView == iGridCellView)) {
							this.dismissInfoWindow();
							return;
						}
					}
				}
			}
		}
		
		if (selectAll) {
			// Select-all replaces the clicked element id with this literal token before the
			// manipulation is built.
			elementID = "OA:(All)";
		}
		
		// Without a selector parameter nothing is selected; the only possible effect is closing a
		// foreign info window.
		if (selectorParameter != null ) {
			if (selectAll || dismiss) {
				this.dismissInfoWindow();
			}
			
			// infowindow is either dismissed or need to show
			if (highlight) {
				// Remembered only for highlighted cells, so the toggle check above can tell a
				// repeated tap on the same view.
				this.mSelectedCellView = iGridCellView;
			}
			
			this.highlightSelection(iGridCellView);
			
			HashMap<String, Object> eventInfo = new HashMap<String, Object>();
			// Anchor rectangle in the cell's own coordinates: origin 0,0 with the frame's width
			// and height.
			Rect lRect = new Rect(0, 0, iGridCellView.mGridCellMeasurer.getFrame().width(), 
											iGridCellView.mGridCellMeasurer.getFrame().height());
			
			GridSelectionManipulation lManipulation = new GridSelectionManipulation(
					selectorParameter, elementID, eventInfo, this.templateViewerController,null
			);
			
			// The popup anchor is only needed when an info window is or will be the target.
			if (infoWindow!=null || selectorParameter.getTargetInfoWindowKey()!=null) {
				lManipulation.setPopupAnchorView(iGridCellView);
				lManipulation.setPopupAnchorRect(lRect);
			}
				

			this.commander.execute(lManipulation);
		}
		else {
			if (dismiss) {
				this.dismissInfoWindow();
			}
		}
	}
    
	
    public BorderDrawable getGridContainerBorder() {
    	return mGridContainerBorder;
    }
    
    public BorderDrawable getGridBorder() {
    	return mGridBorder;
    }
    
    /**
     * With a viz container only the grid's own border counts; otherwise the container border is
     * added. The other three sides follow the same rule.
     */
    public int getTotalLeftBorderWidth() {
    	if (this.templateViewerController.needVizContainer()) {
    		return this.mGridBorder.getLeftBorderWidth();
    	}
    	else {
    		return this.mGridContainerBorder.getLeftBorderWidth() + this.mGridBorder.getLeftBorderWidth();
    	}
    }
    
    public int getTotalTopBorderWidth() {
    	if (this.templateViewerController.needVizContainer()) {
    		return this.mGridBorder.getTopBorderWidth();        
    	}
    	else {
    		return this.mGridContainerBorder.getTopBorderWidth() + this.mGridBorder.getTopBorderWidth();    		
    	}
    }
    
    public int getTotalRightBorderWidth() {
    	if (this.templateViewerController.needVizContainer()) {
    		return this.mGridBorder.getRightBorderWidth();
    	}
    	else {
    		return this.mGridContainerBorder.getRightBorderWidth() + this.mGridBorder.getRightBorderWidth();
    	}
    }

    public int getTotalBottomBorderWidth() {
    	if (this.templateViewerController.needVizContainer()) {
    		return this.mGridBorder.getBottomBorderWidth();
    	}
    	else {
    		return this.mGridContainerBorder.getBottomBorderWidth() + this.mGridBorder.getBottomBorderWidth();
    	}
    }

	public boolean needIncrementalFetch()	{
		// Header rows are added back before comparing with the total. Example: 2 header rows, last
		// row index 99, total 102 gives 101 < 102, so more rows must be fetched.
		return mLastRowIndex + mColHeaderCount < mTotalRowCount;
	}

	public boolean isScrolledToLastRow()
	{
		// bottom is an inclusive zero-based index. Example: 50 rows total and bottom 49 gives 50
		// >= 50, so this is the last row.
		return (mDataViewCurrentWindow.bottom + 1) >= mTotalRowCount;
	}
	
	public boolean isScrolledToLastCol()
	{
		return (mDataViewCurrentWindow.right + 1) >= mColCount;
	}
    
	/**********************************************************
	 * 
	 * Adjust measurer position & frame, in different fit mode
	 * Handle scroll
	 * 
	 ***********************************************************/
    public void handleScroll() {
    	this.adjustFrameForFitMode();
    }
    
	public void adjustFrameForFitMode() {
		// Pre-adjust must run before post-adjust, and the optional second auto-fit pass depends on
		// both having placed the frames.
		this.preAdjustFrameForFitMode();
		this.postAdjustFrameForFitMode();
		
		// Second measurement if it needs to auto fit
		this.doSecondMeasureIfNeeded();
	}
        
	/**
	 * A returned image only changes the layout when a bitmap actually arrived.
	 */
	public void onCellImageReturn(final GridCellMeasurer iGridCellMeasurer) {
		if (iGridCellMeasurer.getBitmap() != null) {
            this.onCellSizeChanged(iGridCellMeasurer);
		}
	}
	
	public void onCellSizeChanged(final GridCellMeasurer iGridCellMeasurer) {
		boolean lWidthHeightUpdated;		
		
		// The lock is static, so size updates from every grid controller run one at a time. Frames
		// are only recomputed when a row height or column width actually changed.
		synchronized(dataModelLock)	{
			lWidthHeightUpdated = this.hUpdateRowWColHForImageReturn(iGridCellMeasurer);
			if (lWidthHeightUpdated) {
				this.hCalculateWidthHeightInfoForImageCallBack();
				this.updateAllMeasurersFrame();
			}
		}
		
		// Views are only touched once content exists. Otherwise the updated measurements are
		// simply used when the views are built.
		if (this.mIsViewContentCreated)	{
		    if (lWidthHeightUpdated) {	
		        //Update offset
		        this.getTemplateViewerController().getCommander().getDocumentViewerActivity().runOnUiThread(new Runnable() { 
                    public void run() {
                        Point lOffset = mGridViewer.getDataViewContentOffset();
                        mGridViewer.setDataViewContentOffset(lOffset, true);
                    }
                });
                
		        // Notify viewer to refresh it       
                Point lOffset = this.mGridViewer.getDataViewContentOffset();    
                this.adjustFrameForFitMode();
		        this.updateCurrentWindowWithOffset(lOffset.x, lOffset.y, true, false);
		    }
		    else if (iGridCellMeasurer.mParentView!=null) {
		    	this.getTemplateViewerController().getCommander().getDocumentViewerActivity().runOnUiThread(new Runnable() { 
                    public void run() {
                    	// Checked again inside the runnable because the parent view may be
                    	// detached between posting and running.
                    	if (iGridCellMeasurer.mParentView!=null) {
                    		iGridCellMeasurer.mParentView.invalidate();
                    	}
                    }
                });    
		    }
		}
	}

	private GridCellView mSelectedCellView;
}
