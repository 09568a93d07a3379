package com.ralrerix.android.ui.view.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.ralrerix.android.websdk.R;

/**
 * A horizontal settings row with a two-line text on the left and a control supplied by the
 * subclass on the right. Tapping anywhere on the row flips the control's checked state, so the
 * control getChild returns must be a CompoundButton.
 */
public abstract class SettingItemWithText extends LinearLayout implements View.OnClickListener {

	protected SettingTwoLineText text;
	protected View child;
	
	public SettingItemWithText(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		text = new SettingTwoLineText(context, attrs);
		text.setBackgroundDrawable(null);
		text.setPadding(0, 0, 0, 0);
		text.setDescriptionTextSize(14f);
		
		// Weight 1 with zero width lets the text take all the space the control does not use.
		addView(text, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		
		// getChild runs during this constructor, before the subclass's field initializers. A
		// subclass field set inside it must not have an initializer of its own.
		child = getChild(context);
		child.setPadding(0, 0, 0, 0);
		addView(child, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		
		// Uses the theme's selectable background so the row shows touch feedback; the TypedArray
		// is recycled after the drawable is read.
		TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.selectableItemBackground});
		setBackgroundDrawable(array.getDrawable(0));
		array.recycle();
		
		setOnClickListener(this);
		
		int padding = (int) context.getResources().getDimension(R.dimen.setting_item_padding);
		setPadding(padding, padding, padding, padding);
	}
	
	public void setTitle(String title) {
		text.setTitle(title);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		text.setEnabled(enabled);
		child.setEnabled(enabled);
	}
	
	@Override
	public void onClick(View v) {
		// Throws ClassCastException if the child is not a CompoundButton.
		CompoundButton button = (CompoundButton)child;
		button.setChecked(!button.isChecked());
	}
	
	protected abstract View getChild(Context context);
}
