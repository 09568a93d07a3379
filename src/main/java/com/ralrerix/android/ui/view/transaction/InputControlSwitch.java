/*
 * Wraps an on/off widget, either a CheckBox or a Switch as chosen by the delegate, in a layout
 * container and maps its checked state to two strings. initializeControl reads the off and on
 * strings from the delegate's value list. It checks the widget when the delegate's original value
 * equals the on string and reports each toggle through onValueChanged. onMeasure starts from the
 * parent's suggested size and grows to the widget's natural size when the delegate asks. onLayout
 * places children in a rect the delegate aligns, and onDocumentDidZoom rescales the widget and
 * flag view by the ratio between the old and new zoom.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;

import java.util.ArrayList;

public class InputControlSwitch extends InputControlBase {

	/**
	 * Variables
	 */
    private View mInternalControlView;
    
    /**
     * String reported when the widget is checked and compared with the delegate's original value;
     * taken from index 1 of the value list on the first initialization.
     */
    private String onValue;
    
    
    public String getOnValue() {
		return onValue;
	}

	public void setOnValue(String onValue) {
		this.onValue = onValue;
	}

	/**
	 * String reported when the widget is unchecked; taken from index 0 of the value list on the
	 * first initialization.
	 */
	private String offValue;

	public String getOffValue() {
		return offValue;
	}

	public void setOffValue(String offValue) {
		this.offValue = offValue;
	}

	/**
	 * Fixed on the first initialization; later calls reuse and cast the existing widget, so the
	 * widget kind cannot change afterwards.
	 */
	private boolean mIsCheckbox;
    
    /**
     * -- Constructors
     */

    public InputControlSwitch(Context context, IInputControlBaseDelegate delegate) {
    	super(context, delegate);
    }
    
    @Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			
			if (child.getVisibility() == GONE) {
				continue;
			}
						
			// The rect is derived from the internal widget's measured size, so every visible child
			// gets the same rect; initializeControl must have run first or mInternalControlView is
			// null here.
			Rect rect = getDelegate().alignedRectOfControl(mInternalControlView.getMeasuredWidth(), mInternalControlView.getMeasuredHeight());
			child.layout(rect.left, rect.top, rect.right, rect.bottom);			
		}
		
		
	}
    
    	/**
	     * First, check our intrinsic size. We always want to be at least that
	     * size; how we wrap the content is based off of this.
	     */
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int suggestedWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int suggestedHeight = MeasureSpec.getSize(heightMeasureSpec);
	    // Starts at the spec sizes whatever the spec mode is, so the control is never smaller than
	    // what the parent offered.
	    setMeasuredDimension(suggestedWidth, suggestedHeight);
	    	    
    	// UNSPECIFIED lets the widget report its natural size instead of being squeezed into the
    	// parent's.
    	int measureWidth = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    	int measureHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    	
		final int count = getChildCount();
		
	    // There'd be only child i.e. check box. However, in future, if there is more than one child, 
	    // it would be having rect specified by delegate and need to account for it.
		
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);

			/* Measure the switch/check box at its intrinsic size */
			child.measure(measureWidth, measureHeight);
			
			/* Grow to fit the child if the delegate allows it */
			if (getDelegate().needsResize()) {
		    	// Example: suggested 40x20 with a 48x48 checkbox gives 48x48; each dimension keeps
		    	// the larger value independently.
		    	setMeasuredDimension(Math.max(getMeasuredWidth(), child.getMeasuredWidth()), Math.max(getMeasuredHeight(), child.getMeasuredHeight()));
			} 
		}
	}
    
    
    @Override
    public void initializeControl() {
    	
        // A null widget marks the first call; later calls only refresh the checked state and
        // listener of the existing widget.
        final boolean isInitialization = mInternalControlView == null;
        
        if (isInitialization) {
	    	// The list needs at least two entries, off value first and on value second.
	    	ArrayList<String> valuelist = ((IInputControlSwitchDelegate)getDelegate()).getValueList();
	    	offValue = valuelist.get(0);
	    	onValue = valuelist.get(1);
	    	
	    	mIsCheckbox = ((IInputControlSwitchDelegate)getDelegate()).isCheckBox();
        }
        
    	if (mIsCheckbox) {
    		CheckBox lCheckBox;
    		
    		if (isInitialization) {
    			lCheckBox = new CheckBox(getContext()); 	
    		} else {
    			lCheckBox = (CheckBox)mInternalControlView;
    			// The listener is detached before setChecked so restoring the stored value does
    			// not report a change back to the delegate.
    			lCheckBox.setOnCheckedChangeListener(null);
    		}
    		  		
    		// Exact string match: any value other than onValue, including unknown ones, leaves the
    		// box unchecked. The original value must be non-null.
    		if (getDelegate().getOriginalValue().equals(onValue)) {
    			lCheckBox.setChecked(true);
    		} else {
    			lCheckBox.setChecked(false);
    		}
        	lCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    			
    			@Override 
    			public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {	
    				String lValue = "";
    				if (_isChecked) {
    					lValue = onValue;
    				} else {
    					lValue = offValue;
    				}
    				// The chosen string is passed as both arguments of onValueChanged.
    				getDelegate().onValueChanged(lValue, lValue);
    			}
    		});

    		mInternalControlView = lCheckBox;
    	} else {
    		Switch lCheckBox = new Switch(getContext());;
    		if (isInitialization) {
    			lCheckBox = new Switch(getContext());
    		} else {
    			
    			lCheckBox = (Switch)mInternalControlView;
    			lCheckBox.setOnCheckedChangeListener(null);
    		}
    		
    		// Same rule as the checkbox branch: only an exact match with onValue checks the
    		// switch.
    		if (getDelegate().getOriginalValue().equals(onValue)) {
    			lCheckBox.setChecked(true);
    		} else {
    			lCheckBox.setChecked(false);
    		}
        	lCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    			
    			@Override 
    			public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked) {	
    				String lValue = "";
    				if (_isChecked) {
    					lValue = onValue;
    				} else {
    					lValue = offValue;
    				}
    				getDelegate().onValueChanged(lValue, lValue);
    			}
    		});

    		mInternalControlView = lCheckBox;
    	}

		
        // Definitely needs to happen for the first time:
        if (isInitialization) {
            // Added only once, because refresh calls reuse the widget that is already attached.
            addView(mInternalControlView);
        }
    }

    @Override
    public void onDocumentDidZoom(float oldRatio, float newRatio) {
		
		// A zero old ratio is skipped because it would divide by zero.
		if (oldRatio != 0) {
			// Example: zooming from 1.0 to 1.5 gives 1.5, so a 40 px wide widget is set to 60 px.
			float scaleFactorDiff = newRatio / oldRatio;
			ViewGroup.LayoutParams innerview_params = mInternalControlView.getLayoutParams();
			innerview_params.width = Math.round(mInternalControlView.getWidth() * scaleFactorDiff);
			innerview_params.height = Math.round(mInternalControlView.getHeight() * scaleFactorDiff);
			updateViewLayout(mInternalControlView, innerview_params);
			
			if (mInternalControlView instanceof CheckBox) {
				CheckBox mInnerView = (CheckBox) mInternalControlView;
				// The text size is read and set in pixels, so the label scales by the same factor
				// as the box.
				mInnerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mInnerView.getTextSize() * scaleFactorDiff);
			} else if (mInternalControlView instanceof Switch) {
				Switch mInnerView = (Switch) mInternalControlView;
				mInnerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mInnerView.getTextSize() * scaleFactorDiff);
			}
			
			if (mFlagView != null) {
				ViewGroup.LayoutParams validation_view_params = mFlagView.getLayoutParams();
				validation_view_params.width = Math.round(mFlagView.getWidth() * scaleFactorDiff);
				validation_view_params.height = Math.round(mFlagView.getHeight() * scaleFactorDiff);
				updateViewLayout(mFlagView, validation_view_params);
				// The flag view is resized by the relative factor but receives the absolute new
				// ratio.
				mFlagView.setScaleRatio(newRatio);
			}
		}
	}
    
}
