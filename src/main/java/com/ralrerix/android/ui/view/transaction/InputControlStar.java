/*
 * Shows a star rating input: the delegate's list of pairs supplies the values, and star i+1 stands
 * for list entry i. initializeControl creates the rating bar once and registers this control as
 * its listener; every call then clears the cached size and reapplies the star count, style and raw
 * value. onMeasure gets a size from calculateSize, which is cached until the scale ratio changes,
 * and gives the rating bar and the flag view exactly that size. onLayout puts both views at the
 * origin.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.Pair;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.ralrerix.android.utils.Debug;
import com.ralrerix.android.websdk.R;

import java.util.List;

public class InputControlStar extends InputControlBase implements StarRatingBar.OnRatingChangedListener {

	private StarRatingBar mStarRatingBar;
	/**
	 * Cached control size, valid for mScaleRatio.
	 */
	private Rect mRect;
	private float mScaleRatio = 1.0f;
	private IInputControlStarDelegate mDelegate;
	private List<Pair<String, String>> mValueList;

	public InputControlStar(Context context,
			IInputControlBaseDelegate delegate) {
		super(context, delegate);
	}

	@Override
	public void initializeControl() {
		if (null == mStarRatingBar) {
			mStarRatingBar = StarRatingBar.fromXML(getContext());
			mStarRatingBar.setOnRatingChangedListener(this);
			addView(mStarRatingBar);
		}
		// Clearing the cache makes the next measure recompute the size for the possibly changed
		// star count.
		mRect = null;
		setInitValue();
	}

	private void setInitValue() {
		mDelegate = (IInputControlStarDelegate) getDelegate();
		mValueList = mDelegate.getStarValueList();
		mStarRatingBar.setStarCount(mValueList.size());
		StarView.StarStyle style = mDelegate.getStarStyle();
		mStarRatingBar.setStarStyle(style);
		
		String val = getDelegate().getRawValue();
		Debug.logStackTrace("original value: " + val);
    	// Each pair whose second element equals the raw value sets the rating to its 1-based
    	// position, so with duplicate values the last match wins.
    	if(val != null) {
    		for(int i = 0; i < mValueList.size();i++) {
    			Pair<String, String> pair = mValueList.get(i);
    			String value = pair.second;
    			if(val.equals(value)) {
    				mStarRatingBar.setRating(i+1, false);
    			}
    		}
    	}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Rect tmpRect = calculateSize(getDelegate().getScaleRatio());
		setMeasuredDimension(tmpRect.width(), tmpRect.height());

		int childWidthSpec = MeasureSpec.makeMeasureSpec(tmpRect.width(),
				MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(tmpRect.height(),
				MeasureSpec.EXACTLY);

		mStarRatingBar.measure(childWidthSpec, childHeightSpec);
		
		if(null != mFlagView){
			childWidthSpec = MeasureSpec.makeMeasureSpec(tmpRect.width(),
					MeasureSpec.EXACTLY);
			childHeightSpec = MeasureSpec.makeMeasureSpec(tmpRect.height(),
					MeasureSpec.EXACTLY);
			mFlagView.measure(childWidthSpec, childHeightSpec);
		}
	}

	private Rect calculateSize(float scaleRatio) {

		// Recomputes when nothing is cached or the scale ratio has changed since the last
		// computation.
		if (null == mRect || mScaleRatio != scaleRatio) {
			mScaleRatio = scaleRatio;
			Rect oriRect = getDelegate().rectOfControl();
			if (!getDelegate().needsResize())
				mRect = oriRect;

			Resources resource = this.getContext().getResources();
			int gap = Math.round(resource
					.getDimensionPixelOffset(R.dimen.star_rating_bar_margin_between_stars)
					* mScaleRatio);
			int widthOfStar = Math
					.round((resource.getDrawable(R.drawable.mstr_txn_unselected_star)
							.getIntrinsicWidth()) * mScaleRatio);
			int numberOfStars = mStarRatingBar.getStarCount();
			// Example: 5 stars 30 px wide with a 6 px gap need 150 + 24 = 174 px.
			int minimumTotalWidth = numberOfStars * widthOfStar
					+ (numberOfStars - 1) * gap;
			int heightOfStar = Math
					.round(resource
							.getDimensionPixelOffset(R.dimen.star_rating_bar_min_height)
							* mScaleRatio);

			int parentWidth = -1;
			ViewParent parent = this.getParent();
			ViewGroup.LayoutParams parentParams = ((ViewGroup) parent).getLayoutParams();
			// Only a fixed positive parent width is used as a cap; MATCH_PARENT and WRAP_CONTENT
			// are negative constants.
			if (parentParams.width > 0)
				parentWidth = parentParams.width;

			// The width grows from the delegate's rectangle to at least the stars' minimum width,
			// then is capped by the parent width; the height is at least one star height.
			int width = oriRect.width() < minimumTotalWidth ? minimumTotalWidth
					: oriRect.width();
			if (parentWidth > 0 && width > parentWidth)
				width = parentWidth;

			int height = oriRect.height() < heightOfStar ? heightOfStar
					: oriRect.height();
			mRect = new Rect(0, 0, width, height);
		}

		return mRect;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		mStarRatingBar.layout(0, 0, mStarRatingBar.getMeasuredWidth(),
				mStarRatingBar.getMeasuredHeight());
		if(null != mFlagView)
			mFlagView.layout(0, 0, mFlagView.getMeasuredWidth(),
					mFlagView.getMeasuredHeight());
	}

	@Override
	public void onDocumentDidZoom(float oldScaleRatio, float newScaleRatio) {
		// Recomputes the cached rectangle for the new ratio so the next measure uses it.
		calculateSize(newScaleRatio);
		float needScaleFactor = newScaleRatio/oldScaleRatio;
		if(null != mFlagView)
			mFlagView.setScaleRatio(newScaleRatio);
	}

	// Called when the rating changes; reports the value of the selected star
	@Override
	public void onRatingChanged(int newRating) {
		// Ratings are 1-based, hence the minus one; the pair's second element is sent as both the
		// display value and the raw value.
		Pair<String, String> pair = mValueList.get(newRating - 1);
		String value = pair.second;
		getDelegate().onValueChanged(value, value);
	}
	

}
