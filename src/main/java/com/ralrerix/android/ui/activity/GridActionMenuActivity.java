/*
 * Shows a small popup window beside a touch point, listing info rows, link names or drill names
 * under a tab bar, with an optional sort control. onCreate builds a shadowed white container and
 * reads dimensions, then updateInfoAndViews reads the launch extras, measures the free screen area
 * and opens the info list. Sizes come from row counts, and putWindow picks a side of the finger,
 * clamps the frame inside the screen margins and applies it through updateWindowFrame, whose
 * stored frame later tab switches reuse. Choosing a link, a drill row or a sort returns the action
 * and index as the result and closes the popup.
 */
package com.ralrerix.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ralrerix.android.ui.adapter.GridActionMenuInfoListAdapter;
import com.ralrerix.android.ui.adapter.GridActionMenuListAdapter;
import com.ralrerix.android.ui.view.PopoverView;
import com.ralrerix.android.ui.view.grid.GridActionBarView;
import com.ralrerix.android.ui.view.grid.GridActionMenuView;
import com.ralrerix.android.ui.view.grid.GridMagnifyGlassSortView;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

public class GridActionMenuActivity extends Activity {
	/**
	 * Incremented in onCreate and decremented in onDestroy, so it counts live instances; read
	 * through getInstanceCount.
	 */
	public static int sInstanceCount = 0;
	/**
	 * Bits tested against the "tabMask" extra and sent back as the "action" result extra; the
	 * info, link and drill bits count as tabs, while the sort bit only enables the sort control.
	 */
	public static final int GRID_ACTION_INFO = 1;
	public static final int GRID_ACTION_LINK = 2;
	public static final int GRID_ACTION_TAB_TYPES = 3;
	public static final int GRID_ACTION_DRILL = 4;
	public static final int GRID_ACTION_SORT = 8;
	public static final int GRID_SORT_ASC = 0;
	public static final int GRID_SORT_DESC = 1;
	public static final int GRID_SORT_UNSORTED = -1;
	
	private GridActionMenuView mBaseView;
	private String[] mInfoTitles;
	private Parcelable[] mInfoImages;
	private String[] mInfoValues;
	private String[] mLinkNames;
	private String[] mDrills;
	/**
	 * Gap kept between the finger and the popup and between the popup and each screen edge.
	 */
	private int mWindowMargin;
	private int mRowHeight;
	private int mDefaultListRowHeight;
	/**
	 * Popup content width from resources, shrunk in updateInfoAndViews when the display is too
	 * narrow to fit it with margins and shadow.
	 */
	private int mWindowWidth;
	private int mCurrentSortType;
	private RelativeLayout mBackground;
	
	private Resources mResource;
	/**
	 * Stays 0 when the platform defines no status bar height dimension.
	 */
	private int mStatusBarHeight;
	/**
	 * Taken from the "actionBarHeight" extra; subtracted from the finger Y and the available
	 * height, then added back when the window is placed.
	 */
	private int mActionBarHeight;
	private boolean mHasSort;
	/**
	 * Most recently created instance, cleared in onDestroy only if no newer instance has replaced
	 * it.
	 */
	private static GridActionMenuActivity sInstance;
	
	/**
	 * Shadow offsets in pixels around the white content; placement adds them to the content frame
	 * on the matching sides.
	 */
	private int mTopPadding;
	private int mBottomPadding;
	private int mLeftPadding;
	private int mRightPadding;
	
	private int mHorizontalPadding;
	private int mVerticalPadding;
	
	// the current values
	private int mCurrentWidth;
	private int mCurrentHeight;
	private int mCurrentX;
	private int mCurrentY;
	
	/**
	 * Touch point from the "x" and "y" extras; Y is measured below the status bar and action bar,
	 * the same space as mAvaliableHeight.
	 */
	private int mFingerX;
	private int mFingerY;
	/**
	 * Display width, and display height less status bar and action bar, set in updateInfoAndViews
	 * before any placement.
	 */
	private int mAvaliableWidth;
	private int mAvaliableHeight;
	private int mSortRowHeight;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		RelativeLayout layout = new RelativeLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
	                RelativeLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(params);
		
		setContentView(layout);
		mBackground = new RelativeLayout(this);
		// The shadow drawable fills the whole window; the white menu view is inset by the shadow
		// offsets below so the shadow shows around it.
		mBackground.setBackgroundResource(R.drawable.mstr_gb_and_iw_shadow);
		layout.addView(mBackground, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

		// Shadow offsets are defined in dp and rounded to pixels; they serve both as the menu
		// view's margins and as the extra window size added in updateWindowFrame.
		int leftShadow = Math.round(FormatUtils.dpsToPixels(PopoverView.LEFT_SHADOW_OFFSET, this));
		int rightShadow = Math.round(FormatUtils.dpsToPixels(PopoverView.RIGHT_SHADOW_OFFSET,    this));
		int topShadow = Math.round(FormatUtils.dpsToPixels(PopoverView.TOP_SHADOW_OFFSET, this));
		int bottomShadow = Math.round(FormatUtils.dpsToPixels(PopoverView.BOTTOM_SHADOW_OFFSET, this));

		mTopPadding = topShadow;
		mBottomPadding = bottomShadow;
		mLeftPadding = leftShadow;
		mRightPadding = rightShadow;
		
		mHorizontalPadding = leftShadow + rightShadow;
		mVerticalPadding = topShadow + bottomShadow;
		
		mBaseView = new GridActionMenuView(this);
		RelativeLayout.LayoutParams baseLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
		baseLayoutParams.leftMargin = leftShadow;
		baseLayoutParams.rightMargin = rightShadow;
		baseLayoutParams.topMargin = topShadow;
		baseLayoutParams.bottomMargin = bottomShadow;
		mBaseView.setLayoutParams(baseLayoutParams);
		mBaseView.setBackgroundColor(Color.WHITE);
		layout.addView(mBaseView);
		
		mResource = this.getResources();
		mWindowWidth = mResource.getDimensionPixelOffset(R.dimen.grid_action_menu_width);
		mStatusBarHeight = 0;
		// Looks up the platform's own status bar dimension by name; an id of 0 means it is absent.
		int statusBarResId = mResource.getIdentifier("status_bar_height", "dimen", "android");
		if (statusBarResId > 0) {
			mStatusBarHeight = mResource.getDimensionPixelSize(statusBarResId);
		}
		
		mWindowMargin = mResource.getDimensionPixelOffset(R.dimen.grid_action_menu_width_margin);
		mRowHeight = mResource.getDimensionPixelOffset(R.dimen.grid_action_menu_row_height);
		// Row height less the dividing line height.
		mDefaultListRowHeight = mRowHeight - mResource.getDimensionPixelOffset(R.dimen.grid_action_menu_row_dividing_line_height);
		mSortRowHeight = mResource.getDimensionPixelOffset(R.dimen.grid_action_menu_sort_view_height);

		// Counted here and uncounted in onDestroy, which keeps getInstanceCount equal to the
		// number of live popups.
		sInstanceCount++;
		sInstance = this;
		
		// A touch outside the popup finishes it without setting a result, so the caller receives
		// the default canceled result.
		setFinishOnTouchOutside(true);

		Intent intentData = this.getIntent();
		Bundle data = intentData.getExtras();
		// Must run after the dimensions above are read, since placement uses the margin, row
		// heights and status bar height.
		updateInfoAndViews(data);
	}
	
	public void onDestroy() {
		super.onDestroy();
		sInstanceCount--;
		// The identity check keeps a newer popup registered when an older one is destroyed after
		// it.
		if (sInstance == this) {
			sInstance = null;
		}
	}
	
	/**
	 * Records the content frame and applies it to the window: gravity TOP|LEFT makes x and y
	 * offsets from the top-left corner, width and height grow by the shadow padding, and y gains
	 * the action bar height because callers work in a space that starts below it. Clearing
	 * FLAG_DIM_BEHIND leaves the screen behind the popup undimmed.
	 */
	private void updateWindowFrame(int windowWidth, int windowHeight, int x, int y) {
		mCurrentX = x;
		mCurrentY = y;
		mCurrentWidth = windowWidth;
		mCurrentHeight = windowHeight;
		
		Window w = this.getWindow();
		
		WindowManager.LayoutParams params = w.getAttributes();
		params.gravity = Gravity.TOP | Gravity.LEFT;

		params.width = windowWidth + this.mHorizontalPadding;
		params.height = windowHeight + this.mVerticalPadding;
		params.x = x;
		params.y = y + mActionBarHeight;
		
		params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

		w.setAttributes(params);
	}
	
	/**
	 * Changes only the height, keeping width and x; if the taller frame would run past the bottom
	 * margin, it is centered vertically instead. Example: available height 1000, current y 700,
	 * new height 400, padding 20 and margin 10 give 1130 > 1000, so y becomes (1000 - 400) / 2 =
	 * 300.
	 */
	private void adjustWindowHeight(int addHeight) {
		int y = mCurrentY;
		if (mCurrentY + addHeight + mVerticalPadding + mWindowMargin > mAvaliableHeight) {
			y = (mAvaliableHeight - addHeight) / 2;
		}
		updateWindowFrame(mCurrentWidth, addHeight, mCurrentX, y);
	}
	
	/**
	 * Caps a content height at the available height minus the shadow padding; smaller heights pass
	 * unchanged.
	 */
	private int checkHeight(int height) {
		int maxHeight = mAvaliableHeight - mVerticalPadding;
		if (maxHeight < height)
			return maxHeight;
		else
			return height;
	}
	
	/**
	 * Returns whole rows for rowCount plus one more row, limited to as many rows as fit, plus the
	 * sort row when present. Example: available 800, padding 20 and sort row 60 leave 720; with
	 * 80-pixel rows at most 9 fit, so 3 rows give min(4, 9) * 80 + 60 = 380.
	 */
	private int getExpectedHeight(int rowCount, boolean hasSort) {
		int maxHeight = mAvaliableHeight - mVerticalPadding;
		if (hasSort) {
			maxHeight -= mSortRowHeight;
		}
		int actualRow = Math.min(rowCount + 1, maxHeight / mRowHeight);
		int height = mRowHeight * actualRow;
		if (hasSort) {
			height += mSortRowHeight;
		}
		return height;
	}
	
	/**
	 * Each of these tests asks whether the popup, its shadow padding and two margins fit between
	 * the finger and that screen edge.
	 */
	private boolean canPutRight(int width) {
		return mFingerX + mWindowMargin * 2 + width + mHorizontalPadding <= mAvaliableWidth;
	}
	private boolean canPutLeft(int width) {
		return mFingerX - mWindowMargin * 2 - width - mHorizontalPadding >= 0;
	}
	private boolean canPutTop(int height) {
		return mFingerY - mWindowMargin * 2 - height - mVerticalPadding >= 0;
	}
	private boolean canPutBottom(int height) {
		return mFingerY + mWindowMargin * 2 + height + mVerticalPadding <= mAvaliableHeight;
	}
	
	/**
	 * Places the popup one margin right of the finger, centered on it vertically, then slides it
	 * back inside the margins. Right and bottom serve only these checks; a top overflow is fixed
	 * first, and the bottom check runs only when the top was fine.
	 */
	private void putRight(int width, int height) {
		int newLeft = mFingerX + mWindowMargin;
		int newTop = mFingerY - height / 2 - mTopPadding;
		int right = newLeft + width + mHorizontalPadding;
		int bottom = mFingerY + height / 2 + mBottomPadding;
		// Shifts left by the overflow so the right edge sits one margin from the screen edge.
		if (right + mWindowMargin > mAvaliableWidth){
			int overHead = right + mWindowMargin - mAvaliableWidth;
			right -= overHead;
			newLeft -= overHead;
		}
		if (newTop - mWindowMargin < 0) {
			int overHead = mWindowMargin - newTop;
			newTop += overHead;
			bottom += overHead;
		} else
		if (bottom + mWindowMargin > mAvaliableHeight) {
			int overHead = bottom + mWindowMargin - mAvaliableHeight;
			newTop -=  overHead;
			bottom -= overHead;
		}
		
		updateWindowFrame(width, height, newLeft, newTop);
	}
	
	/**
	 * Mirror of putRight: the right edge sits one margin left of the finger, and a left overflow
	 * is pushed back to the margin.
	 */
	private void putLeft(int width, int height) {
		int right = mFingerX - mWindowMargin;
		int newTop = mFingerY - height / 2 - mTopPadding;
		int newLeft = right - width - mHorizontalPadding;
		int bottom = mFingerY + height / 2 + mBottomPadding;
		if (newLeft - mWindowMargin < 0){
			int overHead = mWindowMargin - newLeft;
			right += overHead;
			newLeft += overHead;
		}
		if (newTop - mWindowMargin < 0) {
			int overHead = mWindowMargin - newTop;
			newTop += overHead;
			bottom += overHead;
		} else
		if (bottom + mWindowMargin > mAvaliableHeight) {
			int overHead = bottom + mWindowMargin - mAvaliableHeight;
			newTop -=  overHead;
			bottom -= overHead;
		}
		
		updateWindowFrame(width, height, newLeft, newTop);
	}
	
	/**
	 * Places the popup above the finger, centered horizontally. The top is pushed down to the
	 * margin if needed; of the two horizontal fixes the right-edge one runs last, so it wins when
	 * both edges overflow.
	 */
	private void putTop(int width, int height) {
		int bottom = mFingerY - mWindowMargin;
		int newLeft = mFingerX - width / 2 - mLeftPadding;
		int newTop = bottom - height - mVerticalPadding;
		int right = mFingerX + width/2 + mRightPadding;
		
		if (newTop - mWindowMargin < 0) {
			int overHead = mWindowMargin - newTop;
			newTop += overHead;
			bottom += overHead;
		}
		
		if (newLeft - mWindowMargin < 0){
			int overHead = mWindowMargin - newLeft;
			right += overHead;
			newLeft += overHead;
		} 
		
		if (right + mWindowMargin > mAvaliableWidth){
			int overHead = right + mWindowMargin - mAvaliableWidth;
			right -= overHead;
			newLeft -= overHead;
		}
		
		

		updateWindowFrame(width, height, newLeft, newTop);
	}
	
	/**
	 * Places the popup below the finger, centered horizontally; a bottom overflow moves it up,
	 * then left and right are clamped as in putTop.
	 */
	private void putBottom(int width, int height) {
		int newTop = mFingerY + mWindowMargin;
		int newLeft = mFingerX - width / 2 - mLeftPadding;
		int bottom = newTop + height + mVerticalPadding;
		int right = mFingerX + width /2 + mRightPadding;
		if (bottom + mWindowMargin > mAvaliableHeight) {
			int overHead = bottom + mWindowMargin - mAvaliableHeight;
			newTop -=  overHead;
			bottom -= overHead;
		}
		if (newLeft - mWindowMargin < 0){
			int overHead = mWindowMargin - newLeft;
			right += overHead;
			newLeft += overHead;
		} 
		if (right + mWindowMargin > mAvaliableWidth){
			int overHead = right + mWindowMargin - mAvaliableWidth;
			right -= overHead;
			newLeft -= overHead;
		}
		updateWindowFrame(width, height, newLeft, newTop);
	}

	/**
	 * Tries right, left, above and below the finger in that order; when no side fits it still uses
	 * putBottom, whose clamping moves the frame up into the screen.
	 */
	private void putWindow(int newWidth, int newHeight) {
		if (canPutRight(newWidth)){
			putRight(newWidth, newHeight);
		} else if (canPutLeft(newWidth)) {
			putLeft(newWidth, newHeight);
		} else if (canPutTop(newHeight)) {
			putTop(newWidth, newHeight);
		} else if (canPutBottom(newHeight)) {
			putBottom(newWidth, newHeight);
		} else {
			putBottom(newWidth, newHeight);
		}
	}
	
	/**
	 * Grows the current height, capped by checkHeight, and re-runs full placement around the
	 * finger with the current width.
	 */
	private void increaseWindowHeight(int addHeight){
		int newHeight = mCurrentHeight + addHeight;
		newHeight = checkHeight(newHeight);
		putWindow(mCurrentWidth, newHeight);
	}
	
	/**
	 * With fixTop the popup keeps its position and width and only resizes, as when switching tabs;
	 * otherwise it is placed afresh with the resource width, as on first show.
	 */
	private void requestSizeForRowNumber(int rowCount, boolean hasSort, boolean fixTop) {
		int newHeight = getExpectedHeight(rowCount, hasSort);
		int newWidth = mWindowWidth;
		if (fixTop) {
			adjustWindowHeight(newHeight);
		} else {
			putWindow(newWidth, newHeight);
		}
	}

	/**
	 * Returns the sort action with the given value in the "index" extra and closes the popup.
	 */
	public void performSort(int ascending) {
		Intent data = new Intent();
		data.putExtra("action", GRID_ACTION_SORT);
		data.putExtra("index", ascending);
		setResult(Activity.RESULT_OK, data);
		this.finish();
	}
	
	/**
	 * Switches the detail list; the info tab keeps the popup's position. Values other than the
	 * three tab bits are ignored.
	 */
	public void selectTab(int tabType) {
		switch (tabType) {
		case GRID_ACTION_INFO:
			showInfoView(true);
			break;
		case GRID_ACTION_LINK:
			showLinkView();
			break;
		case GRID_ACTION_DRILL:
			showDrillView();
			break;
		}
	}
	
	/**
	 * update window size if image height > list item height
	 */
	private void updateSizeForImages() {
		if (mInfoImages == null) {
			return;
		}
		int delta = 0;
		for (int pos=0; pos < mInfoImages.length; pos++) {
			Bitmap image = (Bitmap)mInfoImages[pos];
			if (image != null && image.getHeight() > mDefaultListRowHeight) {
				delta += image.getHeight() - mDefaultListRowHeight;
			}
		}
		if (delta > 0) {
			increaseWindowHeight(delta);
		}
	}
	
	/**
	 * Resizes before building the list of title and value rows; the sort view is attached only
	 * when the sort bit was set.
	 */
	private void showInfoView(boolean fixTop) {
		requestSizeForRowNumber(mInfoTitles.length, mHasSort, fixTop);
		updateSizeForImages();
		ListView listview = new ListView(this);
		
		GridActionMenuInfoListAdapter adapter = new GridActionMenuInfoListAdapter(this, mInfoTitles, mInfoValues, mInfoImages);
		
		listview.setAdapter(adapter);
		listview.setBackgroundColor(Color.rgb(247, 247, 247));
		mBaseView.setDetailView(listview);
		
		if (mHasSort) {
			GridMagnifyGlassSortView magView = new GridMagnifyGlassSortView(this, mCurrentSortType);
			mBaseView.setSortView(magView);
		} else {
			mBaseView.setSortView(null);
		}
	}
	
	/**
	 * Sizes for one row per link with no sort space, keeping position; tapping a row returns
	 * GRID_ACTION_LINK with its position as "index" and closes the popup.
	 */
	private void showLinkView() {
		requestSizeForRowNumber(mLinkNames.length, false, true);
		ListView listview = new ListView(this);
		GridActionMenuListAdapter adapter = new GridActionMenuListAdapter(this, mLinkNames, null, -1);
		listview.setAdapter(adapter);
		listview.setBackgroundColor(Color.rgb(247, 247, 247));
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent data = new Intent();
				data.putExtra("action", GRID_ACTION_LINK);
				data.putExtra("index", position);
				setResult(Activity.RESULT_OK, data);
				finish();
			}

		});
		mBaseView.setDetailView(listview);
		mBaseView.setSortView(null);
	}
	
	/**
	 * Same as showLinkView for the drill names, returning GRID_ACTION_DRILL with the tapped
	 * position.
	 */
	private void showDrillView() {
		requestSizeForRowNumber(mDrills.length, false, true);
		ListView listview = new ListView(this);
		GridActionMenuListAdapter adapter = new GridActionMenuListAdapter(this, mDrills, null, -1);
		listview.setAdapter(adapter);
		listview.setBackgroundColor(Color.rgb(247, 247, 247));
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent data = new Intent();
				data.putExtra("action", GRID_ACTION_DRILL);
				data.putExtra("index", position);
				setResult(Activity.RESULT_OK, data);
				finish();					
			}
		});
		mBaseView.setDetailView(listview);
		mBaseView.setSortView(null);
	}
	
	/**
	 * Reads the launch extras, builds the tab bar, measures the screen and shows the info tab
	 * placed around the touch point. Links, drills and the sort type are read only when their bits
	 * are set in "tabMask".
	 */
	public void updateInfoAndViews(Bundle data) {
		int availableTabs = 0;
		if (data != null) {
			availableTabs = data.getInt("tabMask");
			mInfoTitles = data.getStringArray("titles");
			mInfoValues = data.getStringArray("values");
			if ((availableTabs & GRID_ACTION_LINK) != 0) {
				mLinkNames = data.getStringArray("links");
			}
			if ((availableTabs & GRID_ACTION_DRILL) != 0) {
				mDrills = data.getStringArray("drills");
			}
			mHasSort = ((availableTabs & GRID_ACTION_SORT) != 0);
			if (mHasSort) {
				mCurrentSortType = data.getInt("sortType");
			}
			mActionBarHeight = data.getInt("actionBarHeight");
 		}
		 
         int numberOfTabs = 0;
         // Counts only bits 0 to 2 (info, link, drill), so the sort bit is not a tab. Example:
         // tabMask 11 (1 | 2 | 8) gives 2 tabs and enables sort.
         for (int i = 0; i < 3; i++) {
        	 if (((1 << i) & availableTabs) != 0) {
        		 numberOfTabs++;
        	 }
         }
         
         GridActionBarView actionBarView = new GridActionBarView(this, numberOfTabs, availableTabs);
         mBaseView.setActionBar(actionBarView);
         
         mFingerX = data.getInt("x");
         // Moves the finger Y into the space below the status bar and action bar, the same space
         // mAvaliableHeight uses.
         mFingerY = data.getInt("y") - mStatusBarHeight - mActionBarHeight;
         Display display = getWindowManager().getDefaultDisplay();
 		 Point size = new Point();
 		 display.getSize(size);
 		 
         mAvaliableWidth = size.x;
         // Shrinks the width so popup, shadow and a margin on each side fit the display; the
         // reduced width stays for later calls.
         int maxWidth = size.x - mWindowMargin * 2 - mHorizontalPadding;
         if (maxWidth < mWindowWidth) {
        	 mWindowWidth = maxWidth;
         }
         mAvaliableHeight = size.y - mStatusBarHeight -  mActionBarHeight;
         // Runs last because placement needs the finger point, available size and width set above.
         showInfoView(false);
	}
	
	public static int getInstanceCount(){
		return sInstanceCount;
	}
	
	public static GridActionMenuActivity getInstance() {
		return sInstance;
	}
	
	/**
	 * Closes the popup, since its frame was computed for the old screen size and finger position.
	 */
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.finish();
	}
}
