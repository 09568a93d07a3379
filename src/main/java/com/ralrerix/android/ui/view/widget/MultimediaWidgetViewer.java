/*
 * Lays out a list of multimedia items inside a document widget, either as a multi-column grid when
 * the frame is tall enough or as a single horizontal strip when it is not. setOrUpdateFrame reads
 * the controller's frame in pixels, picks the orientation and enforces a minimum height.
 * populateWidgetContent then adds a hidden message view, and when the data checks pass it calls
 * setupPageStyle, which writes row count, column count, row height and column width to the
 * controller's data provider for the create methods to read back. One adapter is shared by both
 * layouts and is rebuilt only after cleanViews drops it.
 */
package com.ralrerix.android.ui.view.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.adapter.MultimediaWidgetGridAdapter;
import com.ralrerix.android.ui.controller.MultimediaWidgetViewerController;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

/**
 * MultimediaWidget view class.
 */
public class MultimediaWidgetViewer extends WidgetViewer {
	private LinearLayout mContainerView;
	private int mListItemHeight = 100;
	private MultimediaWidgetExtGridView mGridView;
	private MultimediaWidgetExtListView mListView;
	private MultimediaWidgetGridAdapter mMultiGridAdapter;
	/**
	 * Pixels per dip; every dip-to-pixel conversion below multiplies by it.
	 */
	private float mScale = 1.0f;
	private int mBackColor = 0xff303030;
	private int mHeight = 100;
	private int mWidth = 100;
	private int mGridPadding = 10;
	/**
	 * True selects the horizontal list and false the grid; set only by setOrUpdateFrame.
	 */
	private boolean mIsHorizontal = false;
	private TextView mEmptyView;
	
	
	public MultimediaWidgetViewer(Context context, MultimediaWidgetViewerController mwController) {
		super(context, mwController);
		if(mwController.getTheme() == 0) {
			mBackColor = 0xffe5e5e5;
		} else {
			mBackColor = 0xff303030;
		}
		
		
		// The scale must be known before setOrUpdateFrame, which divides the pixel height by it.
		mScale = FormatUtils.dpsToPixels(1.0f, mContext);
		// The container does not exist yet at this point, so only sizes and orientation are set;
		// the frame size is applied to the container on later calls from updateFrame.
		setOrUpdateFrame();
		
		mContainerView = new LinearLayout(mContext);
		mContainerView.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		mContainerView.setLayoutParams(params);
		mContainerView.setBackgroundColor(mBackColor);
		addView(mContainerView);
		
		
	}
	
	private void setOrUpdateFrame() {
		mActualFrame = mWidgetViewerController.getActualFrame();
		if (mActualFrame != null) {
			mHeight = (int) (mActualFrame.bottom - mActualFrame.top);
			mWidth = (int) (mActualFrame.right - mActualFrame.left);
		} 
		
		// The grid needs room for two 100 dip rows plus three 10 dip gaps, 230 dip; for example
		// 600 px at scale 2 is 300 dip, so the grid is used.
		if ((int)((float)mHeight/mScale) >= mListItemHeight*2 + mGridPadding*3) {
			mIsHorizontal = false;
		} else {
			mIsHorizontal = true;
		}
		
		// Height is raised to at least one row plus two gaps, 120 dip; for example 200 px at scale
		// 2 is 100 dip and becomes 240 px.
		if ((int)((float)mHeight/mScale) < mListItemHeight + mGridPadding*2) {
			mHeight = (int)(((float)mListItemHeight + (float)mGridPadding*2)*mScale);
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mWidth, mHeight);
		if(this.mContainerView != null) {
			mContainerView.setLayoutParams(params);
			mContainerView.setBackgroundColor(mBackColor);
		}
	}
	
	/**
	 * Set up page style.
	 */
	public void setupPageStyle() {
 
		int colNum;
		int rowNum;
		int rowHeight = mListItemHeight;
		int colWidth;
		
		int tCount = ((MultimediaWidgetViewerController) mWidgetViewerController).getMultimediaWidgetDP().getListTotalCount();
		// Re-reads the scale because this method converts the stored sizes to dip and back.
		mScale = FormatUtils.dpsToPixels(1.0f, mContext);  
		
		if (!mIsHorizontal) {
			// Keeps the pixel sizes so they can be restored after the dip-based column choice
			// below.
			int tw = mWidth;
			int th = mHeight;
			mWidth = (int) ((float)mWidth / mScale);
			mHeight = (int) ((float)mHeight / mScale); 
			
			if (mWidth > 1280) {
				mWidth = 1280;
			}
			
			if (mWidth < 300) {
				mWidth = 300;
			}
			
			// width in dip, clamped to 300 to 1280
			// width: 300 to 600, 1 column
			// width: 600 to 900, 2 columns
			// width: 900 and above, 3 columns
			if (mWidth >= 300 && mWidth < 600) { 
				colNum = 1;	
				// Margins are 10 dip of padding times columns plus one, so 20, 30 and 40 dip; for
				// example 1500 px at scale 2 is 750 dip, giving 2 columns of (1500 - 60) / 2 = 720
				// px.
				colWidth = tw - (int)((float)20*mScale);
				rowHeight = (int)((float)mListItemHeight*mScale);
				rowNum = tCount;
			} else if (mWidth >= 600 && mWidth < 900) {
				colNum = 2;	
				colWidth = (tw - (int)((float)30*mScale))/2;
				rowHeight = (int)((float)mListItemHeight*mScale);
				// Rounds up, so 5 items over 2 columns give 3 rows.
				rowNum = (tCount + 1) / 2;
			} else {
				colNum = 3;	
				colWidth = (tw - (int)((float)40*mScale))/3; 
				rowHeight = (int)((float)mListItemHeight*mScale);
				rowNum = (tCount + 2) / 3;
			}  
			
			mHeight = th;
			mWidth = tw;

			((MultimediaWidgetViewerController) mWidgetViewerController).getMultimediaWidgetDP().setItemRowNumber(rowNum);
			((MultimediaWidgetViewerController) mWidgetViewerController).getMultimediaWidgetDP().setItemColNumber(colNum);
			((MultimediaWidgetViewerController) mWidgetViewerController).getMultimediaWidgetDP().setRowHeight(rowHeight);
			((MultimediaWidgetViewerController) mWidgetViewerController).getMultimediaWidgetDP().setColWidth(colWidth) ;
		} else { 
			// In the horizontal case only the column width is stored, fixed at 300 dip; row and
			// column counts are not set here.
			mWidth = (int) ((float)mWidth / mScale);
			mWidth = (int) ((float)mWidth * mScale);
			((MultimediaWidgetViewerController) mWidgetViewerController).getMultimediaWidgetDP().setColWidth((int)((float)300*mScale));
		}
	}
	
	private void createVerticalLayout() {
		MstrApplication app = (MstrApplication) mWidgetViewerController.getCommander().getDocumentViewerActivity()
				.getApplication();
		 
		// The grid's column count and spacing come from the values setupPageStyle stored, so that
		// method must run first.
		mGridView = new MultimediaWidgetExtGridView(mContext, (int)((float)mGridPadding*mScale), ((MultimediaWidgetViewerController) mWidgetViewerController).getMultimediaWidgetDP().getItemColNumber());         		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		mGridView.setLayoutParams(params); 
		
		
		// The content width drops the padding on both sides, and the height is rows times 100 dip;
		// for example 3 rows at scale 2 give 600 px.
		mGridView.setContentSize(mWidth - (int)((float)mGridPadding*2*mScale), (int) 
				(
				(((float)(((MultimediaWidgetViewerController) mWidgetViewerController).getMultimediaWidgetDP().getItemRowNumber()) * (float)mListItemHeight) * mScale)
				));
		
		mGridView.setItemCount(((MultimediaWidgetViewerController) mWidgetViewerController).getMultimediaWidgetDP().getListTotalCount());
		
		mContainerView.addView(mGridView);
	  
        // An existing adapter survives updateViews, so on a frame update it is refreshed rather
        // than rebuilt.
        if (mMultiGridAdapter == null) {
        	mMultiGridAdapter = new MultimediaWidgetGridAdapter(mContext, (MultimediaWidgetViewerController) mWidgetViewerController,
                    app);
        } else {
            mMultiGridAdapter.updateAdapter();
        }

		mGridView.setAdapter(mMultiGridAdapter);
		// mEmptyView must already exist, which populateWidgetContent ensures by creating it first.
		mGridView.setEmptyView(mEmptyView);
		// Lets the grid scroll inside a scrolling parent.
		hAllowEmbeddedScrolling(mGridView);
		
	}
	
	
	private void createHorizontalLayout() {
		MstrApplication app = (MstrApplication) mWidgetViewerController.getCommander().getDocumentViewerActivity().getApplication();

		mListView = new MultimediaWidgetExtListView(mContext, null, (int)((float)mGridPadding*mScale));         		
		// The list uses the pixel frame size, which setOrUpdateFrame may have raised to the
		// minimum height.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mWidth, mHeight); 
		mListView.setLayoutParams(params);
		
		// set the width of each item to be 300dip
		mListView.setContentSize(((MultimediaWidgetViewerController) mWidgetViewerController).getMultimediaWidgetDP().getListTotalCount()*(int)((float)300*mScale), (int) ((float)mListItemHeight * mScale));
		mListView.setItemCount(((MultimediaWidgetViewerController) mWidgetViewerController).getMultimediaWidgetDP().getListTotalCount());
		 
		mContainerView.addView(mListView);
		mListView.setDividerWidth((int)((float)mGridPadding*mScale));
		
	      if (mMultiGridAdapter == null) {
	        	mMultiGridAdapter = new MultimediaWidgetGridAdapter(mContext, (MultimediaWidgetViewerController) mWidgetViewerController,
	                    app);
	        } else {
	            mMultiGridAdapter.updateAdapter();
	        }

			mListView.setAdapter(mMultiGridAdapter);
			mListView.setEmptyView(mEmptyView);		
	}
	
	private void createEmptyView() {
		mEmptyView = new TextView(mContext);
		mEmptyView.setTextSize(20);
		mEmptyView.setText("No Data is Returned!");
		LinearLayout.LayoutParams tvp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		tvp.gravity = Gravity.CENTER_VERTICAL;
		mEmptyView.setLayoutParams(tvp);
		// Starts hidden; populateWidgetContent shows it only when invalidDataHandling reports a
		// problem.
		mEmptyView.setVisibility(View.GONE);
		mContainerView.addView(mEmptyView);
	}
	
	@Override
	public void populateWidgetContent() {
		// A new message view is added on every call; updateFrame and recreateLayout remove the
		// earlier one through updateViews first.
		createEmptyView();
		
		if (invalidDataHandling()) {
			mEmptyView.setVisibility(View.VISIBLE);
		} else {
			this.setupPageStyle();
			if (!mIsHorizontal){ // Grid View
				createVerticalLayout();
			} else {
				createHorizontalLayout();
			}
		}

	}
	
	/**
	 * Checks template, then dataset, then emptiness, and the first failing check sets the message;
	 * returns true if any check failed.
	 */
	private boolean invalidDataHandling() {
		boolean noData = false;
		
		if (!((MultimediaWidgetViewerController) mWidgetViewerController).getTemplateValid()) { // invalid template
			mEmptyView.setText(((MultimediaWidgetViewerController) mWidgetViewerController).getDataSetErrmsg());	
			noData = true;
		} else if (!((MultimediaWidgetViewerController) mWidgetViewerController).getDatasetValid()) { 					// invalid dataset
			mEmptyView.setText(R.string.MULTIMEIDA_ERR_TEMPLATE);
			mEmptyView.setText("The attributes required to render this widget were not found on the template. Please make sure the attribute names meet the widget requirements.");
			noData = true;
		} else if (((MultimediaWidgetViewerController) mWidgetViewerController).getDataSetEmpty()) {
			mEmptyView.setText("No data returned for this view, this might be because the applied filter excludes all data.");
			noData = true;
		} 
		
		return noData;
	}
	
	@Override
	public void updateFrame() {
		// New sizes and orientation must be known before the old children are removed and the
		// content is rebuilt.
		setOrUpdateFrame();
		updateViews();
		populateWidgetContent();
	}
	
	@Override
	public void recreateLayout() {
		// cleanViews also drops the adapter, so the rebuild creates a new one.
		cleanViews();
		populateWidgetContent();
	}
	
	@Override
    public void onConnectivityDidChange(boolean onlineState) {
		// A grid adapter gets updateState, a list adapter only a data-change notice, and nothing
		// happens before an adapter exists.
		if (mGridView != null && mMultiGridAdapter != null) {
			mMultiGridAdapter.updateState();
		} else if (mListView != null && mMultiGridAdapter != null) {
			mMultiGridAdapter.notifyDataSetChanged();
		}
	}
	
	
	private void hAllowEmbeddedScrolling(MultimediaWidgetExtGridView iScrollView) { 
		iScrollView.setOnTouchListener(new View.OnTouchListener() { 
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
			    switch (action) { 
			        case MotionEvent.ACTION_DOWN: 
			             // On touch-down the parent is told not to take over the gesture, so the
			             // grid keeps vertical scrolling; touch-up gives control back.
			             v.getParent().requestDisallowInterceptTouchEvent(true); 
			             break; 
			        case MotionEvent.ACTION_UP: 
			             v.getParent().requestDisallowInterceptTouchEvent(false); 
			             break; 
			    } 
			    
			    // The event is passed to the grid itself and always reported as consumed.
			    v.onTouchEvent(event); 
			    return true; 
			} 
		}); 
	}  
	
	@Override
	public void cleanViews() {
		// Removes the child views first, then clears and drops the adapter, unlike updateViews,
		// which keeps it.
		updateViews();
		if(mMultiGridAdapter != null)
		{
			mMultiGridAdapter.emptyViewsList();
			mMultiGridAdapter = null;
		}
	}
	
	public void updateViews()
	{

		if(mListView != null)
		{
			mContainerView.removeView(mListView);
			mListView = null;
		}
		if(mGridView != null)
		{
			mContainerView.removeView(mGridView);
			mGridView = null;
		}
		if(mEmptyView != null)
		{
			mContainerView.removeView(mEmptyView);
			mEmptyView = null;
		} 
 
	}
	
	@Override
	public void destroyViewer(){
		cleanViews(); 
		if(mContainerView != null)
		{
			// Called after cleanViews, so the container no longer holds children when its
			// reference is dropped.
			mContainerView = null;
		}
	}
}
