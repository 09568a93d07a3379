/*
 * A LinearLayout for the search fragment's content that can ignore touches and expose its position
 * as a share of the screen. Touches are swallowed while the fragment's disable-user-action
 * delegate reports them disabled; with no fragment or delegate they pass through. The fraction
 * getters and setters convert between pixels and a share of the display width or height.
 */
package com.ralrerix.android.ui.view.selector;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.ralrerix.android.ui.controller.Commander;

public class SearchFragmentContentLinearLayout extends LinearLayout {
	Context mContext;
	SearchViewFragment mSearchViewFragment;

	public SearchFragmentContentLinearLayout(Context context) {
		super(context);
		mContext = context;
	}

	public SearchFragmentContentLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public SearchFragmentContentLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	/**
	 * Until a fragment is set, dispatchTouchEvent passes every touch on.
	 */
	public void setContainerFragment(SearchViewFragment searchViewFragment)
	{
		this.mSearchViewFragment = searchViewFragment;
	}
	

    /**
     * Returning true without calling super consumes the event, so child views never receive it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	Commander.DisableUserActionDelegate disableUserActionDelegate = null;
    	
    	if(mSearchViewFragment!=null)
    	{
    		disableUserActionDelegate = mSearchViewFragment.getDisableUserActionDelegate();
    	}
    	
		boolean touchEventEnable = true;
    	
    	if(disableUserActionDelegate!=null)
    	{
    		touchEventEnable = disableUserActionDelegate.isTouchEventEnabled();
    	}
    	
    	// swallow the touch event while user actions are disabled
    	return (touchEventEnable) ? super.dispatchTouchEvent(ev) : true;
    }

    /**
     * The context must be an Activity for the cast to work. E.g. x of 270 on a 1080-pixel-wide
     * display gives 0.25; a zero width returns 0 instead of dividing by zero.
     */
    public float getXFraction() {
    	float resultPosition = 0;

        int width = ((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth();
        
        if (width == 0) {
        	return 0;
	   }
	   else
	   {
	   	  resultPosition  = getX() / width;
	   }
	   
    	

        return  resultPosition;
    }

    /**
     * Inverse of getXFraction: 0.5 on a 1080-pixel-wide display moves the view to x 540; a
     * non-positive width puts it at 0.
     */
    public void setXFraction(float xFraction) {
    	
        int width = ((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth();
        
        final float x;
        if (width > 0) {
        	x = width * xFraction;
        } else {
        	x = 0;
        }
        setX(x);
    }
    
    /**
     * Same as getXFraction, using y and the display height.
     */
    public float getYFraction() {
    	float resultPosition = 0;

        int height = ((Activity) mContext).getWindowManager().getDefaultDisplay().getHeight();
        
        if (height == 0) {
        	return 0;
	   }
	   else
	   {
	   	  resultPosition  = getY() / height;
	   }
	   
    	

        return  resultPosition;
    }

    /**
     * Same as setXFraction, using the display height; a non-positive height puts the view at y 0.
     */
    public void setYFraction(float yFraction) {
    	
        int height = ((Activity) mContext).getWindowManager().getDefaultDisplay().getHeight();
        
        final float y;
        if (height > 0) {
        	y = height * yFraction;
        } else {
        	y = 0;
        }
        setY(y);
    }
    
}
