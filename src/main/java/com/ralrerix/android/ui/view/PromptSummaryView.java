/*
 * Builds a vertical list of prompt rows supplied by PromptSummaryController, placing a text hint
 * above a row when the controller reports hint type 1 or 2. Because hints occupy child slots, the
 * view keeps the child positions of up to two hints and converts between child positions and
 * prompt indexes in both directions. A click on a row is turned into a prompt index, stored on the
 * controller and then passed to the listener; performChildClick goes the other way and clicks the
 * matching row.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.controller.PromptSummaryController;
import com.ralrerix.android.websdk.R;

public class PromptSummaryView extends LinearLayout implements
        android.view.View.OnClickListener {
	public interface OnChildClickListener {
		void onChildClick(View view, int promptIndex);
	}

	PromptSummaryController controller;
	OnChildClickListener childClickListener;
	/**
	 * Child positions of the hint views, or -1 when that hint is absent; both index conversions
	 * below skip these slots.
	 */
	private int requiredHintViewIndex = -1;
	private int optionalHintViewIndex = -1;
	private boolean isTablet = false;

	public PromptSummaryView(Context context,
			PromptSummaryController iController) {
		super(context);
		controller = iController;
		isTablet = MstrApplication.getInstance().isTablet();
		init();
	}

	private void init() {
		setOrientation(VERTICAL);

		for (int i = 0; i < controller.getPromptsCount(); i++) {
			View hintView = getHintView(i);
			if (hintView != null) {
				addView(hintView, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

				// The slot is chosen by prompt position, not by hint type: a hint before prompt 0
				// is always child 0, and a hint before any later prompt is stored as the optional
				// one, with a later such hint replacing an earlier one.
				if (i == 0){
					requiredHintViewIndex = 0;
				}
				else{
					optionalHintViewIndex = getChildCount() - 1;
				}
			}
			View childView = controller.getChildView(i);
			// on Lollipop and later, pass the touch position to the ripple background
			Drawable childBackground = childView.getBackground();
			if (Utils.hasLollipop() && childBackground != null && childBackground instanceof RippleDrawable) {
				childView.setOnTouchListener(new DrawableHotspotTouch((RippleDrawable) childView.getBackground()));
			}
			addView(childView);
			childView.setOnClickListener(this);
		}

	}

	public void onClick(View v) {
		int i = indexOfChild(v);
		if(i < 0 || i >= getChildCount())
			return;

		// Clicks on a hint slot are dropped, so the controller and the listener only ever get
		// prompt rows.
		if (i == optionalHintViewIndex || i == requiredHintViewIndex){
			return;
		}else{
			int promptIndex = getPromptChildIndex(i);
			controller.setLastClickedPostion(promptIndex);

			if (childClickListener != null) {
				childClickListener.onChildClick(v, promptIndex);
			}
		}
	}

	public void performChildClick(int promptIndex) {
		int childIndex = getInternalChildIndex(promptIndex);
		if (childIndex < 0 || childIndex >= this.getChildCount())
			return;

		View child = this.getChildAt(childIndex);
		child.performClick();
	}

	public void setOnChildClickListener(OnChildClickListener listener) {
		childClickListener = listener;
	}

	/**
	 * Adds one for a hint at child 0 and one more once the position reaches the later hint.
	 * Example with children hint, p0, p1, hint, p2 (hint slots 0 and 3): prompt 2 becomes 3 and
	 * then 4, while prompt 1 becomes 2 and stops. The bound is checked against the child count,
	 * not the prompt count.
	 */
	private int getInternalChildIndex(int promptIndex){
		if(promptIndex < 0 || promptIndex >= getChildCount())
			return -1;

		int position = promptIndex;
		if(requiredHintViewIndex != -1){
			++position;
		}

		if(optionalHintViewIndex!= -1 && position >= optionalHintViewIndex){
			++position;	
		}
		return position;
	}

	private int getPromptChildIndex(int internalChildIndex){

		int position = internalChildIndex;
		// Inverse of getInternalChildIndex: with hint slots 0 and 3, child 4 loses one for each
		// hint before it and yields prompt 2.
		if(optionalHintViewIndex!= -1 &&  internalChildIndex > optionalHintViewIndex){
			--position;
		}
		if(requiredHintViewIndex != -1 &&  internalChildIndex > requiredHintViewIndex){
			--position;
		}

		return position;
	}

	private View getHintView(final int position) {
		// Any type other than 1 or 2 returns null, and no hint is added.
		int type = controller.getHintType(position);
		TextView hintView = null;
		// 2: optional hint, 1: required hint
		if (type == 2 || type == 1) {
			hintView = new TextView(getContext());
			hintView.setText(type == 2 ?
			                 getContext().getString(R.string.OPTIONAL_BELOW) :
			                 getContext().getString(R.string.REQUIRED_BELOW));
			hintView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
			                     getContext().getResources().
			                     getDimensionPixelSize(R.dimen.prompt_required_hint_textsize));
			hintView.setTextColor(getResources().getColor(R.color.prompt_apply_disable_text_color));

			int summaryPadding = getContext().getResources().
			                     getDimensionPixelSize(R.dimen.prompt_summary_padding);

			int textPadding = getContext().getResources().
			                  getDimensionPixelSize(R.dimen.prompt_required_hint_padding);
			
			// The sides match the summary padding, the top padding separates the hint from the row
			// above, and there is no bottom padding.
			hintView.setPadding(summaryPadding, textPadding, summaryPadding, 0);
			hintView.setIncludeFontPadding(false);
			hintView.setClickable(false);
		}
		return hintView;
	}
	
}
