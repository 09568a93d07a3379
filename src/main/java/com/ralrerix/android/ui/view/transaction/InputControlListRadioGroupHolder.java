/*
 * Shows list choices as a horizontally scrollable grid of radio buttons: a HorizontalScrollView
 * wraps a TwoWayGridView fed by a ListInputControlAdapter. The shared mSelection index decides
 * which radio is checked whenever the adapter rebinds, and taps update it, trigger a rebind and
 * notify the selection listener. Heights come from the radio item dimension multiplied by a
 * cumulative scaleRatio, and are capped by the space left in an enclosing panel once the view tree
 * has been laid out. When the list delegate is a TransactionViewerController, its text format also
 * sets each radio's font, color, alignment and decorations.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;
import com.ralrerix.android.model.rw.RWNodeFormat;
import com.ralrerix.android.ui.adapter.BaseListAdapter;
import com.ralrerix.android.ui.adapter.ListInputControlAdapter;
import com.ralrerix.android.ui.controller.IViewerController;
import com.ralrerix.android.ui.controller.TransactionViewerController;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.utils.TextFontUtils;
import com.ralrerix.android.websdk.R;

import java.util.List;

public class InputControlListRadioGroupHolder extends InputControlListViewHolder implements
		TwoWayAdapterView.OnItemClickListener {
	private static final int USER_MOVED_THREHOLD = 20;
	/**
	 * The ScrollView contains a TwoWayGridView
	 */
	private HorizontalScrollView mContainerScrollView;
	private TwoWayGridView mGridView;
	private float scaleRatio = 1;
	/**
	 * Limits the deferred relayout in measure to the first pass that finds the transaction viewer
	 * still at top 0.
	 */
	private boolean mFirstMeasure = true;

	public InputControlListRadioGroupHolder(Context context,
			IListInputControlDelegate controlDelegate) {
		super(context, controlDelegate);
		mGridView = new TwoWayGridView(getContext());
		mGridView
				.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// This needs mContainerScrollView to exist already, so onCreateAdapterView must have run
		// before this line; the grid is the scroll view's only child.
		mContainerScrollView.addView(mGridView);
		mGridView.setOnItemClickListener(this);
	}

	@Override
	public ViewGroup onCreateAdapterView() {
		mContainerScrollView = new HorizontalScrollView(getContext());
		mContainerScrollView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return mContainerScrollView;
	}

	@Override
	public void setSelection(int position) {
		mSelection = position;
		if (mAdapter != null) {
			// Rebinding all items re-evaluates position == mSelection in bindView, so only the new
			// position stays checked.
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void setData(List<Pair<String, String>> data) {
		mData = data;
		mAdapter = new ListInputControlAdapter(getContext(), mData,
				getItemLayoutRes(), getViewBinder());
		mGridView.setAdapter(mAdapter);

		int numOfColumns = mListControlDelegate.getNumberColumns();
		int scrollDirection = 0;
		// A column count of zero or less gives every item its own column; for example, 4 items
		// make a single row of 4 that scrolls sideways.
		if (numOfColumns <= 0) {
			numOfColumns = data.size();
		}
		mGridView.setNumColumns(numOfColumns);
		mGridView
				.setScrollDirectionLandscape(scrollDirection);
		mGridView
				.setScrollDirectionPortrait(scrollDirection);
		mGridView.setHorizontalExpannable(true);

		mGridView.setHorizontalFadingEdgeEnabled(false);
		mGridView.setVerticalFadingEdgeEnabled(false);
	}
	
	@Override
	public BaseListAdapter.ViewBinder<Pair<String, String>> getViewBinder() {
		return new BaseListAdapter.ViewBinder<Pair<String, String>>() {

			@Override
			public void bindView(View view, Pair<String, String> item,
					int position, ViewGroup parent) {
				RadioButton radio = (RadioButton) view;
				radio.setText(item.first);
				radio.setChecked(position == mSelection);
				
				if (mListControlDelegate.getDataInputControlDelegate() instanceof TransactionViewerController){
					TransactionViewerController delegate = (TransactionViewerController) mListControlDelegate.getDataInputControlDelegate();
					applyTextFormat(delegate.getParentController(), delegate.getTextFormat(), (TextView)radio);
					// Item height is the base dimension times the cumulative scaleRatio, e.g. 40
					// px at ratio 1.5 gives 60 px. Formatting and height are applied only when the
					// delegate is a TransactionViewerController.
					radio.getLayoutParams().height = Math.round(getContext().getResources().getDimensionPixelOffset(R.dimen.radio_list_item_height)*scaleRatio);
				}
				
			}

		};
	}

	@Override
	public int getItemLayoutRes() {
		return R.layout.radio_list_item;
	}
	
	@Override
	public void measure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// With no items or no columns the grid is skipped and the base measurement applies.
		if (mAdapter.getCount() == 0 || mGridView.getNumColumns() == 0) {
			super.measure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int heightSpec;
		// Zero configured columns means the single-row mode set up in setData, so the height is
		// exactly one scaled item row.
		if (getListDelegate().getNumberColumns() == 0) {
			heightSpec = View.MeasureSpec.makeMeasureSpec(
					Math.round(getDimensionPixel(R.dimen.radio_list_item_height)*scaleRatio),
					View.MeasureSpec.EXACTLY);
			mContainerScrollView.measure(widthMeasureSpec, heightSpec);
		} else {
			int maxHeight = getMaxHeightFromPanelView();
			int realHeight = contentHeight();
			// Otherwise the scroll view may grow up to the content height, but no taller than the
			// room left in the panel.
			heightSpec = View.MeasureSpec.makeMeasureSpec(Math.min(maxHeight,
					realHeight), View.MeasureSpec.AT_MOST);
			mContainerScrollView.measure(widthMeasureSpec, heightSpec);
			// the transaction viewer may not be laid out yet, so measure the grid again later
			if (transactionViewerTop() == 0 && mFirstMeasure) {
				mFirstMeasure = false;
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						mGridView.requestLayout();
					}
				});
			}
		}

	}
	
	@Override
	public int getMeasuredWidth() {
		return mContainerScrollView.getMeasuredWidth();
	}
	
	@Override
	public int getMeasuredHeight() {
		return mContainerScrollView.getMeasuredHeight();
	}

	@Override
	public void scaleInnerView(float needScaleFactor) {
		// The negated test also rejects zero, negative values and NaN, and a factor of 1 leaves
		// the ratio unchanged.
		if (!(needScaleFactor > 0))
			return;
		if (needScaleFactor == 1)
			return;
		else
			scaleRatio = scaleRatio * needScaleFactor;
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();

	}

	private void applyTextFormat(IViewerController viewerController,
			RWNodeFormat textFormat, TextView tv) {

		// A null format leaves the view as it is.
		if (textFormat != null) {
			boolean isBold = textFormat.getBoolProperty("Bold");
			boolean isItalic = textFormat.getBoolProperty("Italic");
			int size;

			if (textFormat.hasProperty("Size")) {
				size = Math.round(FormatUtils.getDimensionProperty(
						viewerController.getContext(),
						textFormat, "Size"));
			} else {
				size = FormatUtils.backendPixelsToPixelsInt(10.0f,
						viewerController.getContext());
			}

			boolean isStrikethrough = textFormat.getBoolProperty("Strikeout");
			boolean isUnderline = textFormat.getBoolProperty("Underline");

			int color;
			if (textFormat.hasProperty("color")) {
				color = FormatUtils.getColorProperty(viewerController.getContext(), textFormat,
						"color");
			} else {
				color = Color.BLACK;
			}

			// The format's size is further multiplied by the viewer controller's scale ratio, so a
			// 12 px size at ratio 2 becomes 24 px.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * viewerController.getScaleRatio());
			tv.setTextColor(color);

			int style = 0;
			if (isBold) {
				style |= Typeface.BOLD;
			}

			if (isItalic) {
				style |= Typeface.ITALIC;
			}

			TextFontUtils.applyTextTypeFace(tv, textFormat);

			// Missing or unknown Horizontal values keep centered alignment.
			int hAlign = Gravity.CENTER_HORIZONTAL;
			int jsonHAlign = textFormat.getFormatJSON().optInt("Horizontal");
			switch (jsonHAlign) {
			case 0: // left
				hAlign = Gravity.LEFT;
				break;
			case 1: // right
				hAlign = Gravity.RIGHT;
				break;
			case 2: // center
				hAlign = Gravity.CENTER_HORIZONTAL;
				break;
			default:
				break;
			}
			int vAlign = Gravity.CENTER_VERTICAL;
			tv.setGravity(hAlign | vAlign);
			
			if(tv instanceof RadioButton){
				// Only left-aligned radio text is kept to one line; right-aligned and centered
				// text may wrap.
				tv.setSingleLine(!((hAlign == Gravity.RIGHT)||(hAlign == Gravity.CENTER_HORIZONTAL)));
			}

			// set strikeThrough
			if (isStrikethrough) {
				tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			} else if ( (tv.getPaintFlags( ) & Paint.STRIKE_THRU_TEXT_FLAG) != 0) {
				tv.setPaintFlags(tv.getPaintFlags( ) ^ Paint.STRIKE_THRU_TEXT_FLAG);
			}

			// set underline
			if (isUnderline) {
				tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			} else if ( (tv.getPaintFlags( ) & Paint.UNDERLINE_TEXT_FLAG) != 0){
				tv.setPaintFlags(tv.getPaintFlags( ) ^ Paint.UNDERLINE_TEXT_FLAG);
			}

			// set text italic
			if (isItalic) {
				tv.setText(FormatUtils.setTextStyleItalic(tv.getText()));
			}

		}

	}

	@Override
	public void onItemClick(TwoWayAdapterView<?> arg0, View arg1, int position,
			long id) {
		// Tapping the item that is already selected does nothing, so the listener hears only real
		// changes.
		if (mSelection != position) {
			setSelection(position);
			mSelectionChangedListener
					.onSelectionChanged((Pair<String, String>) mAdapter.getItem(position));
		}
	}
	
	private int getDimensionPixel(int res) {
		return getContext().getResources().getDimensionPixelOffset(res);
	}

	/**
	 * Returns the height of the panel viewer minus the top of the transaction viewer.
	 * 
	 * Caution! The value is only correct once the parent views have been laid out;
	 * before that getTop() of the transaction viewer may still return 0.
	 */
	private int getMaxHeightFromPanelView() {
		View panalViewer = (View) mGridView.getParent().getParent().getParent();
		int maxHeight = panalViewer.getHeight() - transactionViewerTop();
		return maxHeight;
	}

	/**
	 * Return the y value of the top of Transaction view, if the value is 0,
	 * means the Transaction view might not be drawn yet.
	 */
	private int transactionViewerTop() {
		View transactionViewer = (View) mGridView.getParent().getParent();
		return transactionViewer.getTop();
	}

	private int contentHeight() {
		// Rows are the ceiling of items divided by columns: 7 items in 3 columns give 2 full rows
		// plus 1, so 3 rows, which are then multiplied by the scaled item height.
		int rows = mAdapter.getCount() / mGridView.getNumColumns();
		if (mAdapter.getCount() % mGridView.getNumColumns() != 0) {
			rows++;
		}
		int height = Math.round(getDimensionPixel(R.dimen.radio_list_item_height)
				* rows*scaleRatio);

		return height;
	}
	
	private boolean heightModeFitToContent (){
		boolean fitToContent = false;
		if (mListControlDelegate.getDataInputControlDelegate() instanceof TransactionViewerController){
			TransactionViewerController delegate = (TransactionViewerController) mListControlDelegate.getDataInputControlDelegate();
			if (delegate.getTextFormat().getLongProperty("HeightMode")==2){
				fitToContent = true;
			}
		}
		return fitToContent;
	}
}
