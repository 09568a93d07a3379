package com.ralrerix.android.ui.view.grid;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.controller.GridViewerController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;

/**
 * Lays out up to four scrollable regions (fix header, row header, column header and data) plus
 * border views, and keeps their scroll offsets in step.
 */
public class GridViewer extends ViewGroup implements CustScrollView.CustScrollViewListener {

	GridViewerController mGridViewerController;
	
	TextView mEmptyMessageView;
	
	CustScrollView mDataView;
	CustScrollView mRowHeaderView;
	CustScrollView mColHeaderView;
	GridFixHeaderView mFixHeaderView;
	
	// container border and grid border views
	private GridBordersView mGridContainerBorderView;
	private GridBordersView mGridBorderView;
		
	GridCellViewPool mRowHeaderViewPool;
	GridCellViewPool mDataViewPool;
	
	private boolean isOnline;

	public static final int UPDATE_MSG_WHAT = 1001;

	/**
	 * Holds the viewer only weakly, so a queued update does not keep a discarded viewer alive; if
	 * the viewer has been collected by the time the message runs, the update is skipped.
	 */
	static class UpdateHandler extends Handler {
		private final WeakReference<GridViewer> mGridViewer; 
		
		UpdateHandler(GridViewer gridViewer) {
			mGridViewer = new WeakReference<GridViewer>(gridViewer);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
	        	case UPDATE_MSG_WHAT:
	        		GridViewer gridViewer = mGridViewer.get();
	        		if (gridViewer != null) {
	        			gridViewer.updateViewsForCurrentWindowInner();
	        		}
	            break;
	        	default:
	        		break;
			}
		}
	}; 
	
	private UpdateHandler myHandler;
	
	public GridViewer(Context context, GridViewerController iGridViewerController) {
		super(context);
		
		mGridViewerController = iGridViewerController;
		
		hInit();
		setContentDescription("GridViewer");
	}
	
	/**
	 * Row header and data cells are drawn from separate pools; column header cells are created
	 * directly and are not pooled.
	 */
	private void hInit()
	{
		// create pool
		mRowHeaderViewPool = new GridCellViewPool(this);
		mDataViewPool = new GridCellViewPool(this);

		// init Handler
		if (myHandler == null) {
			myHandler = new UpdateHandler(this);
		}
	}
	
	private void hCreateBorderView()
	{
		// inner border and outter border

		// container border is only created when no viz container is needed.
		if (mGridContainerBorderView == null && !this.mGridViewerController.getTemplateViewerController().needVizContainer()){
			mGridContainerBorderView = new GridBordersView(getContext(), mGridViewerController.getGridContainerBorder(), this, false);
			addView(mGridContainerBorderView);
		}
		
		if (mGridBorderView == null) {
			mGridBorderView = new GridBordersView(getContext(), mGridViewerController.getGridBorder(), this, true);
			addView(mGridBorderView);
		}
	}

	public void handleEvent(HashMap<String, Object> eventInfo) {
		// The old children are detached and the pools and border references dropped before
		// rebuilding; without clearing the border fields, the null checks in hCreateBorderView
		// would skip creation and no border would be attached to the new tree.
		removeAllViews();
		hCleanUp();
		createViewsForCurrentWindow();
		
		if (eventInfo != null) {
			Set<String> events = eventInfo.keySet();
			for(String s : events ){
				if(s.equals("showRequiredFiled")){
				}
			}
		}
	}	

	
	private void hCleanUp()
	{
		// clean up pools
		mRowHeaderViewPool.resetPool();
		mDataViewPool.resetPool();
		
		mGridContainerBorderView = null;
		mGridBorderView = null;
		
		mFixHeaderView = null;
		mRowHeaderView = null;
		mColHeaderView = null;
	}
	
	public GridViewerController getGridViewerController()
	{
		return mGridViewerController;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Children are measured without constraints; their positions and sizes come from the
		// frames applied in onLayout.
		final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		
        // measure children for border views
		final int count = getChildCount();
        for (int i = 0; i < count; i++) 
        {
            getChildAt(i).measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }
	}
	
	@Override
	protected void onLayout (boolean changed, int l, int t, int r, int b)
	{
		final int count = getChildCount();

        for (int i = 0; i < count; i++) 
        {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE)
            {
                // These checks match the exact class, not subclasses; any other child type falls
                // to the last branch.
                if (child.getClass().equals(CustScrollView.class))
                {
                    final CustScrollView lScrollView = (CustScrollView)child;
                	final Rect lFrame = lScrollView.mFrame;
                	child.layout(lFrame.left,             lFrame.top, 
                			     lFrame.right, lFrame.bottom); 
                }
                else if (child.getClass().equals(GridCellView.class))
                {
                	final GridCellView lView = (GridCellView)child;
                	lView.layoutCellView();
                }
                else if (child.getClass().equals(GridBordersView.class))
                {
                	final GridBordersView lView = (GridBordersView)child;
                	final Rect lFrame = lView.getFrame();
                	child.layout(lFrame.left,             lFrame.top, 
                			     lFrame.right, lFrame.bottom); 
                }
                else if (child.getClass().equals(GridFixHeaderView.class))
                {
                	final GridFixHeaderView lView = (GridFixHeaderView)child;
                	final Rect lFrame = lView.getFrame();
                	child.layout(lFrame.left,             lFrame.top, 
                			     lFrame.right, lFrame.bottom); 
                }
                else
                {
                	// TODO: need to check whether these logic is correct
                	child.layout(0, 0,
            			     	 child.getMeasuredWidth(), child.getMeasuredHeight());                	
                }
            }
        }
	}
	
	// For effective display, all cell views are reused from the pools. 
	// When the window scrolls, some of the cell views will be moved out of the current screen, 
	// the new in-screen cell views will be reused from the inner pool. If the pool is running out of 
	// reusable cell, new cell views will be created temporarily.
	public void createViewsForCurrentWindow()
	{
		// An empty grid gets only the message view; the scroll views stay null, so methods that
		// read mDataView are not usable in that state.
		if (mGridViewerController.isEmptyGrid())
		{
			hCreateEmptyMessageView();
		}
		else
		{
			// Border views are added before the scroll views and cell views; the scroll views must
			// exist before cell views are created, because hGetParentViewForCell routes each cell
			// into one of them.
			hCreateBorderView();			
			hSetBordersFrame();			
			hCreateSubviews();
			hCreateCellViews();
			setScrollViewFrameAndSize();
		}
	}
	
	public void updateViewsForCurrentWindow()
	{
		// Drop any update still queued before posting a new one, so a burst of requests in one
		// looper turn collapses into a single pass that runs later on the handler's thread rather
		// than right here.
		this.myHandler.removeMessages(UPDATE_MSG_WHAT);
		this.myHandler.sendEmptyMessage(UPDATE_MSG_WHAT);
	}
	
	private void updateViewsForCurrentWindowInner()
	{
		// mark all cell views' status as out of screen, assume all cells would be out of screen by default.
		mRowHeaderViewPool.markAllCellsOutofScreen();
		mDataViewPool.markAllCellsOutofScreen();
		
		// Connectivity is read once per pass and handed to every on-screen cell view.
		this.isOnline = MstrApplication.getInstance().isAppOnline();
		
		hCreateRowHeaderAndDataCellViews();
		
		mRowHeaderViewPool.recycleImage();
		mDataViewPool.recycleImage();
		
		setScrollViewFrameAndSize();
		
		hSetBordersFrame();
	}

	
	public GridCellView CreateGridCellView(GridCellMeasurer iGridCellMeasurer)
	{
		GridCellView lGridCellView = new GridCellView(getContext(), iGridCellMeasurer);
		ViewGroup lParentView = hGetParentViewForCell(iGridCellMeasurer);
		// The cell view is attached to whichever region its row and column fall in, so that
		// region's scroll view must already exist.
		lParentView.addView(lGridCellView);

		return lGridCellView;
	}
	
	private void hCreateEmptyMessageView()
	{
		mEmptyMessageView = new TextView(getContext());
		addView(mEmptyMessageView);
		
		mEmptyMessageView.setText(mGridViewerController.getDataSetEmptyMessage());
		// Sized from the layout params, which must already be set when an empty grid is built.
		mEmptyMessageView.setWidth(getLayoutParams().width);
		mEmptyMessageView.setHeight(getLayoutParams().height);
	}
	
	private void hCreateSubviews()
	{
		// Fix header is optional and only shown when:
	    // 1. row header is needed to be lock and scrollable
	    // 2. column header is needed to be lock and scrollable
		if (mGridViewerController.getLockRowHeader() && mGridViewerController.getLockColHeader())
		{
			mFixHeaderView = new GridFixHeaderView(getContext());
			addView(mFixHeaderView);
		}
		
		if (mGridViewerController.getLockRowHeader())
		{
			mRowHeaderView = hCreateBasicScrollView(true, true, View.OVER_SCROLL_IF_CONTENT_SCROLLS);
			addView(mRowHeaderView);
			
	        hAllowEmbeddedScrolling(mRowHeaderView);
	        mRowHeaderView.setVerticalScrollBarEnabled(false);
	        mRowHeaderView.setHorizontalScrollBarEnabled(false);
		}
			
		if (mGridViewerController.getLockColHeader())
		{
			mColHeaderView = hCreateBasicScrollView(true, true, View.OVER_SCROLL_IF_CONTENT_SCROLLS);
			addView(mColHeaderView);
			
	        hAllowEmbeddedScrolling(mColHeaderView);
	        mColHeaderView.setVerticalScrollBarEnabled(false);
	        mColHeaderView.setHorizontalScrollBarEnabled(false);
		}
		
		mDataView = hCreateBasicScrollView(true, true, View.OVER_SCROLL_IF_CONTENT_SCROLLS);
		addView(mDataView);
		
        hAllowEmbeddedScrolling(mDataView);
	}	
	
	// Allow embedded scrolling inside an enclosing scrollview: the parent is asked not to
	// intercept touch events while a gesture is in progress on the scroll view.
	private void hAllowEmbeddedScrolling(CustScrollView iScrollView)
	{
	    // The listener consumes every event and forwards it to the scroll view's own onTouchEvent,
	    // so the scroll view still scrolls while its parent is kept from intercepting between down
	    // and up.
	    iScrollView.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            final int action = event.getAction();
	            switch (action) {
	            case MotionEvent.ACTION_DOWN:
	                // Reject touch event interception by the parent.
	                v.getParent().requestDisallowInterceptTouchEvent(true);
	                break;
	            case MotionEvent.ACTION_UP:
	                v.getParent().requestDisallowInterceptTouchEvent(false);
	                break;
	            default:
	                break;
	            }
	            
	            v.onTouchEvent(event);
	            return true;
	        }
	    });
	}
	
	private void hCreateCellViews()
	{
		this.isOnline = MstrApplication.getInstance().isAppOnline();
		hCreateColHeaderCellViews();
		hCreateRowHeaderAndDataCellViews();
	}
	
	private void hCreateColHeaderCellViews()
	{
		ArrayList<ArrayList<GridCellMeasurer>> lMeasurers = mGridViewerController.getColHeaderMeasurers();
		
		int lRows = lMeasurers.size();
		for(int row = 0; row < lRows; row++)
		{
			ArrayList<GridCellMeasurer> lRowMeasurers = lMeasurers.get(row);
			int lRowSize = lRowMeasurers.size();
			for(int col = 0; col < lRowSize; col++)
			{
				GridCellMeasurer lGridCellMeasurer = lRowMeasurers.get(col);

				// Cells with zero width or height get no view.
				if (lGridCellMeasurer.getFrame().width() == 0 || lGridCellMeasurer.getFrame().height() == 0)
				{
					continue;
				}

				// Only measurers with a zero row offset get a view of their own here; the rest are
				// still told the connectivity state if they already hold a parent view.
				if (lGridCellMeasurer.mGridCell.rowOffset == 0)
				{
					CreateGridCellView(lGridCellMeasurer);
				}
				
				if (lGridCellMeasurer.mParentView != null) {
					lGridCellMeasurer.mParentView.handleNetworkConnectivityChanged(this.isOnline);
				}
			}
		}
	}
	
	private void hCreateRowHeaderAndDataCellViews()
	{
		// Loop through each column and get cells that are in current screen
		ArrayList<LinkedList<GridCellMeasurer>> lMeasurers = mGridViewerController.getRowHeaderAndDataMeasurers();
		
		if(lMeasurers.isEmpty())
		{
			return;
		}

		Rect lCurrentWindow = mGridViewerController.mDataViewCurrentWindow;
		
		ArrayList<GridCellMeasurer> lRowHeaderOnScreenMeasurers = new ArrayList<GridCellMeasurer>();
		int lRowHeaderCount = mGridViewerController.getRowHeaderCount();
		for (int i = 0; i < lRowHeaderCount; i++)
		{
			LinkedList<GridCellMeasurer> lColumnMeasurers = lMeasurers.get(i);
			
			if (lColumnMeasurers.isEmpty())
			{
				continue;
			}
			
			// The row header search returns the last measurer whose row is at or above the target.
			// With rows [0, 3, 5] and a window top of 4 it returns index 1, so a cell starting
			// above the window but reaching into it is still included; -1 means the window top
			// lies above the first measurer, so the scan starts from 0.
			int lStartRow = searchMeasureTargetRow(lColumnMeasurers, lCurrentWindow.top, true);
			if (lStartRow == -1)
			{
				lStartRow = 0;
			}
			int lEndRow = searchMeasureTargetRow(lColumnMeasurers, lCurrentWindow.bottom, true);		
			// An end of -1 means every measurer in this column starts below the window bottom, so
			// nothing in it is visible.
			if (lEndRow == -1)
			{
				continue;
			}

			// The columns are LinkedLists, so walking with an iterator from the start index avoids
			// a linear get() for each row.
			ListIterator<GridCellMeasurer> lIt = lColumnMeasurers.listIterator(lStartRow);
			for (int j = lStartRow; j <= lEndRow; j++)
			{
				GridCellMeasurer lGridCellMeasurer = lIt.next();
				lGridCellMeasurer.mIsInCurrentScreen = true;
				
				lRowHeaderOnScreenMeasurers.add(lGridCellMeasurer);
			}
		}

		ArrayList<GridCellMeasurer> lDataOnScreenMeasurers = new ArrayList<GridCellMeasurer>();
		// Here the window's left and right are used as column indexes into the measurer list,
		// while top and bottom are row numbers passed to the search.
		int lStartCol = lCurrentWindow.left;
		int lEndCol = lCurrentWindow.right;
		
		// defensive check to avoid crash when the window goes beyond the available columns
		if (lStartCol >= lMeasurers.size()) lStartCol = lMeasurers.size()-1;
		if (lEndCol >= lMeasurers.size()) lEndCol = lMeasurers.size()-1;
		if (lStartCol > -1 && lEndCol > -1)
		{
			for (int i = lStartCol; i <= lEndCol; i++)
			{
				LinkedList<GridCellMeasurer> lColumnMeasurers = lMeasurers.get(i);
				
				if (lColumnMeasurers.isEmpty())
				{
					continue;
				}
				
				// For data columns the index is computed rather than searched; it can be negative
				// or past the end, and a column is used only when both indexes are non-negative
				// after clamping to the last row.
				int lStartRow = searchMeasureTargetRow(lColumnMeasurers, lCurrentWindow.top, false);
				int lEndRow = searchMeasureTargetRow(lColumnMeasurers, lCurrentWindow.bottom, false);
				
				// defensive check to avoid crash when the window goes beyond the available rows
				if (lStartRow >= lColumnMeasurers.size()) lStartRow = lColumnMeasurers.size()-1;
				if (lEndRow >= lColumnMeasurers.size()) lEndRow = lColumnMeasurers.size()-1;			
				if (lStartRow > -1 && lEndRow > -1)
				{
					ListIterator<GridCellMeasurer> lIt = lColumnMeasurers.listIterator(lStartRow);				
					for (int j = lStartRow; j <= lEndRow; j++)
					{
						GridCellMeasurer lGridCellMeasurer = lIt.next();
						lGridCellMeasurer.mIsInCurrentScreen = true;
						
						lDataOnScreenMeasurers.add(lGridCellMeasurer);
					}
				}
			}
		}

		
		// loop on-screen cell measurers and create/update cell view and insert to sub grids
		int lOnScreenCount = lRowHeaderOnScreenMeasurers.size();
		for(int i = 0; i < lOnScreenCount; i++)
		{
			GridCellMeasurer lGridCellMeasurer = lRowHeaderOnScreenMeasurers.get(i);

			if (lGridCellMeasurer.getFrame().width() == 0 || lGridCellMeasurer.getFrame().height() == 0)
			{
				continue;
			}
			
			if (lGridCellMeasurer.mGridCell.rowOffset == 0 && lGridCellMeasurer.mParentView == null)
			{
				// visible and this measurer's cell view is out of current screen, 
				// Talk to the pool about getting this cell view associated with this measurer
				// If there is remaining cell views in the reusable pool, the cell view pool will return one and associate with this measurer.
				// Otherwise, a new cell view will be created and associated with this measurer.
				mRowHeaderViewPool.updateCellViewForMeasurer(lGridCellMeasurer);
			}
			else if (lGridCellMeasurer.mParentView != null)
			{
				// visible and this measurer's cell view is in current screen, force cell image to be updated
				lGridCellMeasurer.mParentView.updateImage();
			}
			
			// reposition the parent view to new calculated position
			updateGridCellParentView(lGridCellMeasurer);
			
			if (lGridCellMeasurer.mParentView != null) {
				lGridCellMeasurer.mParentView.handleNetworkConnectivityChanged(this.isOnline);
			}
		}

		lOnScreenCount = lDataOnScreenMeasurers.size();
		for(int i = 0; i < lOnScreenCount; i++)
		{
			GridCellMeasurer lGridCellMeasurer = lDataOnScreenMeasurers.get(i);

			if (lGridCellMeasurer.getFrame().width() == 0 || lGridCellMeasurer.getFrame().height() == 0)
			{
				continue;
			}
			
			if (lGridCellMeasurer.mGridCell.rowOffset == 0 && lGridCellMeasurer.mParentView == null)
			{
				// visible and this measurer's cell view is out of current screen, 
				// Talk to the pool about getting this cell view associated with this measurer
				// If there is remaining cell views in the reusable pool, the cell view pool will return one and associate with this measurer.
				// Otherwise, a new cell view will be created and associated with this measurer.
				mDataViewPool.updateCellViewForMeasurer(lGridCellMeasurer);
			}
			else if (lGridCellMeasurer.mParentView != null)
			{
				// visible and this measurer's cell view is in current screen, force cell image to be updated
				lGridCellMeasurer.mParentView.updateImage();
			}
			
			// reposition the parent view to new calculated position
			updateGridCellParentView(lGridCellMeasurer);
			
			
			if (lGridCellMeasurer.mParentView != null) {
				lGridCellMeasurer.mParentView.handleNetworkConnectivityChanged(this.isOnline);
			}
		}
		
		// clean up
		lRowHeaderOnScreenMeasurers.clear();
		lDataOnScreenMeasurers.clear();
	}
	
	// iMeasurerColumn will be a column in row header or data measure matrix, iTargetRow will be the target row.
	// This will work for both row header or data measurers.
	public int searchMeasureTargetRow(LinkedList<GridCellMeasurer> iMeasurerColumn, int iTargetRow, boolean iIsRowHeader)
	{
		if (iIsRowHeader)
		{
			// For row header, binary search for the last measurer whose row is not greater than the target row
			
			int lStart = 0;
			int lEnd = iMeasurerColumn.size() - 1;

			int lResult = -1;
			
			while (lStart <= lEnd) 
			{						
				int lMid = (lStart+lEnd) / 2;
				GridCellMeasurer lGridCellMeasurer = iMeasurerColumn.get(lMid);
				if(lGridCellMeasurer.mGridCell.row < iTargetRow)
				{
					lResult = lMid;
					lStart = lMid + 1;
				}
				else if (lGridCellMeasurer.mGridCell.row == iTargetRow) 
				{
					lResult = lMid;
					break;
				}
				else
				{
					lEnd = lMid - 1;
				}
			}

			return lResult;
		}
		else
		{
			// For data view, the index is computed directly from the target row,
			// the column header count and the first row index
			int lResult = iTargetRow - mGridViewerController.getColHeaderCount() - this.mGridViewerController.getFirstRowIndex();
			return lResult;
		}
	}
	
	private ViewGroup hGetParentViewForCell(GridCellMeasurer iGridCellMeasurer)
	{
		ViewGroup lResult;
		
		// Cells in the first row-header-count columns and the first column-header-count rows go to
		// the fix header. It exists exactly when both headers are locked, which matches this
		// branch requiring both header scroll views.
		if (mRowHeaderView != null && mColHeaderView != null)
		{
			if (iGridCellMeasurer.mGridCell.col < mGridViewerController.getRowHeaderCount() &&
				iGridCellMeasurer.mGridCell.row < mGridViewerController.getColHeaderCount())
			{
				lResult = mFixHeaderView;
			}
			else if (iGridCellMeasurer.mGridCell.col < mGridViewerController.getRowHeaderCount())
			{
				lResult = mRowHeaderView;
			}
			else if (iGridCellMeasurer.mGridCell.row < mGridViewerController.getColHeaderCount())
			{
				lResult = mColHeaderView;
			}
			else
			{
				lResult = mDataView;
			}
		}
		else if (mRowHeaderView != null)
		{
			if (iGridCellMeasurer.mGridCell.col < mGridViewerController.getRowHeaderCount())
			{
				lResult = mRowHeaderView;
			}
			else
			{
				lResult = mDataView;
			}
		}
		else if (mColHeaderView != null)
		{
			if (iGridCellMeasurer.mGridCell.row < mGridViewerController.getColHeaderCount())
			{
				lResult = mColHeaderView;
			}
			else
			{
				lResult = mDataView;
			}
		}
		else
		{
			lResult = mDataView;
		}
		
		return lResult;
	}
		
    private CustScrollView hCreateBasicScrollView(boolean iShowHScrollBar, boolean iShowVScrollBar, int iOverScrollMode)
    {
    	CustScrollView lResultView = new CustScrollView(getContext());
    	assert lResultView != null;
    	lResultView.setHorizontalScrollBarEnabled(iShowHScrollBar);
    	lResultView.setVerticalScrollBarEnabled(iShowVScrollBar);
    	lResultView.setOverScrollMode(iOverScrollMode);
    	
    	lResultView.mScrollListener = this;
    	
    	return lResultView;
    }
        
    public void setScrollViewFrameAndSize()
    {
    	Rect lFrame = mGridViewerController.getContentFrame();
    	
        // Header sizes are capped at the content frame so the data frame never gets a negative
        // size: with a frame 300 wide and a row header 400 wide, the header gets 300 and the data
        // view 0.
        int lRowHeaderFrameWidth = Math.min(mGridViewerController.getRowHeaderWidth(), lFrame.width());
        
        if (!mGridViewerController.getLockRowHeader())
        {
        	lRowHeaderFrameWidth = 0;
        }
        
        int lColHeaderFrameHeight = Math.min(mGridViewerController.getColHeaderHeight(), lFrame.height());
        
        if (!mGridViewerController.getLockColHeader())
        {
        	lColHeaderFrameHeight = 0;
        }
        
        int lDataFrameWidth = lFrame.width() - lRowHeaderFrameWidth;
        int lDataFrameHeight = lFrame.height() - lColHeaderFrameHeight;

        // set data view frame and size
        mDataView.setFrame(new Rect(lFrame.left + lRowHeaderFrameWidth,
                                    lFrame.top + lColHeaderFrameHeight, 
                                    lFrame.left + lRowHeaderFrameWidth + lDataFrameWidth, 
                                    lFrame.top + lColHeaderFrameHeight + lDataFrameHeight));
        
        Point contentSize = mGridViewerController.getDataviewContentSize();
        // when incremental fetch is needed and content size <= frame size, increase the content size to enable scrolling.
        if(contentSize.y <= (mDataView.mFrame.bottom - mDataView.mFrame.top) && this.mGridViewerController.needIncrementalFetch())
        	contentSize.y = (mDataView.mFrame.bottom - mDataView.mFrame.top) + 1;
        
        mDataView.setContentSize(contentSize.x, contentSize.y);
        
        // fix header view
        if (mFixHeaderView != null)
        {
        	mFixHeaderView.setFrame(new Rect(lFrame.left, lFrame.top,
                                             lFrame.left + lRowHeaderFrameWidth, 
                                             lFrame.top + lColHeaderFrameHeight));
        }
        
        // The row header view's content size(height) is the same as data view's.
        if (mRowHeaderView != null)
        {
        	mRowHeaderView.setFrame(new Rect(lFrame.left,
        			                         lFrame.top + lColHeaderFrameHeight,
        			                         lFrame.left + lRowHeaderFrameWidth,
        			                         lFrame.top + lColHeaderFrameHeight + lDataFrameHeight));
        	
        	// The row header content is exactly as wide as its frame, so it scrolls only
        	// vertically, with the same height as the data content.
        	mRowHeaderView.setContentSize(lRowHeaderFrameWidth, contentSize.y);
        }
        
        // The column header view's content size(width) is the same as data view's.
        if (mColHeaderView != null)
        {
        	mColHeaderView.setFrame(new Rect(lFrame.left + lRowHeaderFrameWidth,
        			                         lFrame.top,
        			                         lFrame.left + lRowHeaderFrameWidth + lDataFrameWidth,
        			                         lFrame.top + lColHeaderFrameHeight));
        	
        	// The column header content is exactly as tall as its frame, so it scrolls only
        	// horizontally, with the same width as the data content.
        	mColHeaderView.setContentSize(contentSize.x, lColHeaderFrameHeight);
        }
    }
    
    private void hSetBordersFrame()
    {
    	//set gridcontainer bounds to include bounds
    	if (!this.mGridViewerController.getTemplateViewerController().needVizContainer()){
    		this.mGridContainerBorderView.getBorder().setBounds(this.mGridViewerController.GetGridContainerBorderFrame());
    		this.mGridContainerBorderView.setFrame(this.mGridViewerController.GetGridContainerBorderViewFrame());
    	}
        this.mGridBorderView.getBorder().setBounds(this.mGridViewerController.GetGridBorderFrame());
        this.mGridBorderView.setFrame(this.mGridViewerController.GetGridBorderViewFrame());    	
    }
    
    // returned offset is clamped to the data view's scrollable range
    public Point getDataViewContentOffset()
    {
    	Point lOffset = new Point(mDataView.getScrollX(), mDataView.getScrollY());
    	
    	// The maximum offset is negative when the content is smaller than the frame; the lower
    	// clamps run after the upper ones so that case ends at 0. With content 200 wide and a
    	// frame 300 wide, the max is -100 and the result x is 0.
    	Point lDataViewMaxOffset = new Point(mDataView.getContentWidth() - mDataView.mFrame.width(), 
    			                             mDataView.getContentHeight() - mDataView.mFrame.height());

    	if (lOffset.x > lDataViewMaxOffset.x)
    	{
    		lOffset.x = lDataViewMaxOffset.x;
    	}
    	
    	if (lOffset.y > lDataViewMaxOffset.y)
    	{
    		lOffset.y = lDataViewMaxOffset.y;
    	}
    	
    	if (lOffset.x < 0)
    	{
    		lOffset.x = 0;
    	}
    	
    	if (lOffset.y < 0)
    	{
    		lOffset.y = 0;
    	}
    	
    	return lOffset;    	
    }
    
    // iOffset will be within content frame
    public void setDataViewContentOffset(Point iOffset, boolean iIsAnimated)
    {
    	mDataView.setContentOffset(iOffset.x, iOffset.y, iIsAnimated);
    	
    	if (mRowHeaderView != null)
    	{
    		// Each header follows only the axis it shares with the data view and keeps its own
    		// offset on the other axis.
    		mRowHeaderView.setContentOffset(mRowHeaderView.getScrollX(), iOffset.y, iIsAnimated);
    	}

    	if (mColHeaderView != null)
    	{
    		mColHeaderView.setContentOffset(iOffset.x, mColHeaderView.getScrollY(), iIsAnimated);
    	}    	
    }
    
	@Override
	public void handleScroll(CustScrollView iScrollView) {
		int lOffsetX = iScrollView.getScrollX();
		int lOffsetY = iScrollView.getScrollY();
		
		if (iScrollView == mRowHeaderView)
		{
			// A header scroll moves the data view. The offset sent to the controller uses the data
			// view's X, because the row header's own X is not the data offset.
			mDataView.setContentOffset(mDataView.getScrollX(), iScrollView.getScrollY(), false);
			
			lOffsetX = mDataView.getScrollX();
		}
		
		if (iScrollView == mColHeaderView)
		{
			mDataView.setContentOffset(iScrollView.getScrollX(), mDataView.getScrollY(), false);
			// The column header only drives X, so Y is read back from the data view.
			lOffsetY = mDataView.getScrollY();
		}
		else if (iScrollView == mDataView)
		{
			if (mRowHeaderView != null)
			{
				mRowHeaderView.setContentOffset(mRowHeaderView.getScrollX(), iScrollView.getScrollY(), false);
			}
			
			if (mColHeaderView != null)
			{
				mColHeaderView.setContentOffset(iScrollView.getScrollX(), mColHeaderView.getScrollY(), false);
			}
		}		
		
		// The inner border visibility depends on the data view's scroll position, so the border is
		// redrawn on every scroll.
		mGridBorderView.invalidate();
		getGridViewerController().handleScroll();
		getGridViewerController().updateCurrentWindowWithOffset(lOffsetX,  lOffsetY, true, true);
	}
	

	
	// forwards the cell selection to the controller
	public void handleSelection(GridCellView iGridCellView) 
	{
		mGridViewerController.handleSelection(iGridCellView);
	}
	
	public void handleSingleTap()
	{
	}
	
	public void printSubtree()
	{
		actualPrint(this);		
	}

	/**
	 * Debug dump of the view tree, recursing into scroll views and printing each cell's measured
	 * frame.
	 */
	private void actualPrint(ViewGroup iParentView)
	{
		if (iParentView instanceof GridViewer)
		{
			System.out.printf("GridViewer, frame:(%f, %f, %f, %f)\n", mGridViewerController.getActualFrame().left, mGridViewerController.getActualFrame().top, mGridViewerController.getActualFrame().right, mGridViewerController.getActualFrame().bottom);
		}
		
		int lSize = iParentView.getChildCount();
		for (int i = 0; i < lSize; i++)
		{
			View child = iParentView.getChildAt(i);
			if (child instanceof CustScrollView)
			{
				CustScrollView lScrollView = (CustScrollView)child;
				System.out.printf("-CustScrollView, frame:(%d, %d, %d, %d)\n", lScrollView.mFrame.left, lScrollView.mFrame.top, lScrollView.mFrame.right, lScrollView.mFrame.bottom);
				actualPrint(lScrollView);
			}
			else if (child instanceof GridCellView)
			{
				GridCellView lCellView = (GridCellView)child;
				GridCellMeasurer lCellMeasurer = lCellView.mGridCellMeasurer;
				System.out.printf("---GridCellView, frame:(%d, %d, %d, %d)\n", lCellMeasurer.getFrame().left, lCellMeasurer.getFrame().top, lCellMeasurer.getFrame().right, lCellMeasurer.getFrame().bottom);
			}
		}
	}
	
	// hide left inner border when horizontal scroll > 0, and no row header
	public boolean hideLeftInnerBorder()
	{
		return (mRowHeaderView == null) && (mDataView.getScrollX() > 0);
	}

	// hide top inner border when vertical scroll > 0, and no header
	public boolean hideTopInnerBorder()
	{
		return (mColHeaderView == null) && (mDataView.getScrollY() > 0);		
	}

	// hide right inner border when current horizontal scroll offset + view width less than content width
	public boolean hideRightInnerBorder()
	{
		return (mDataView.getScrollX() + mDataView.mFrame.width()) < mDataView.getContentWidth();  
	}

	// hide bottom inner border when current vertical scroll offset + view height less than content height
	public boolean hideBottomInnerBorder()
	{
		return (mDataView.getScrollY() + mDataView.mFrame.height()) < mDataView.getContentHeight();
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
    {
		// While the action popover is showing, every touch is taken by this view so moves reach
		// onTouchEvent, which updates the popover.
		if (this.mGridViewerController.mActionPopoverController != null && this.mGridViewerController.mActionPopoverController.isShowing())
		    return true;
		else
		{
	        return false;
		}
    }
	
	private GridCellView getSelectedView(float x, float y)
	{
		GridCellView selectedView = null;
		// When children overlap at the touch point, the last matching child in drawing order wins.
		for(int i = 0 ; i < this.getChildCount() ; i++)
		{
			View v = this.getChildAt(i);
			if (x >= v.getLeft() && x <= v.getRight() && y >= v.getTop() && y <= v.getBottom())
			{
				if(v instanceof CustScrollView)
					selectedView = ((CustScrollView)v).getSelectedView(x - v.getLeft(), y - v.getTop());
				else if(v instanceof GridFixHeaderView)
					selectedView = ((GridFixHeaderView)v).getSelectedView(x - v.getLeft(), y - v.getTop());
			}
		}
		
		return selectedView;
	}
	
	private void updateGridCellParentView(GridCellMeasurer iGridCellMeasurer)
	{
		if (iGridCellMeasurer != null)
		{
			ViewGroup lGrandParentView = hGetParentViewForCell(iGridCellMeasurer);

			if (lGrandParentView != null)
			{
				// A cell view is reparented only when its current parent differs from the one the
				// routing picks. It is removed from the old parent first, since Android refuses to
				// add a view that already has a parent.
				if (lGrandParentView != iGridCellMeasurer.mParentView.getParent())
				{
					if(iGridCellMeasurer.mParentView.getParent() != null)
						((ViewGroup)iGridCellMeasurer.mParentView.getParent()).removeView(iGridCellMeasurer.mParentView);
					
					lGrandParentView.addView(iGridCellMeasurer.mParentView);
				}
			}
		}
	}

	// on updating the visibility of action popover when in scrolling
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		boolean lResult = false;
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getActionMasked()) 
		{
			case MotionEvent.ACTION_MOVE:
				{
					int toposnX = (int)ev.getRawX();
					int toposnY = (int)ev.getRawY();
					GridCellView view = getSelectedView(x, y);
					if (view != null)
						view.updateActionPopover();
					lResult = true;
				}
				break;
			default:
				break;
		}
		return lResult;
	}
	
	public void handleNetworkConnectivityChanged(boolean isOnline)
	{
		// Any of these can be null, depending on which headers are locked and whether the grid is
		// empty.
		ViewGroup[] subViews = {mFixHeaderView, mDataView, mColHeaderView, mRowHeaderView};
		for(ViewGroup subView : subViews){
			if(subView != null){
				for(int i = 0; i < subView.getChildCount(); i++){
					View gridCellView = subView.getChildAt(i);
					if(gridCellView instanceof GridCellView){
						((GridCellView)gridCellView).handleNetworkConnectivityChanged(isOnline);
					}
				}
			}
		}
	}
}
