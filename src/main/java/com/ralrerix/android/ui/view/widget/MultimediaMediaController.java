/*
 * Keeps a media playback controller on screen until told otherwise: the normal hide request is
 * ignored and hideFinally performs the real hide. The back key closes it and triggers the
 * activity's back action, volume keys pass through, and every other key is consumed.
 */
package com.ralrerix.android.ui.view.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.MediaController;

public class MultimediaMediaController extends MediaController  {

	public MultimediaMediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public MultimediaMediaController(Context context, boolean useFastForward) {
		super(context, useFastForward);
		
	}

	public MultimediaMediaController(Context context) {
		super(context);
		
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController#hide()
	 */
	@Override
	public void hide() {
		 // Intentionally does nothing so the controller stays visible;
		 // use hideFinally() to actually hide it.
	}

	public void hideFinally() {  
	    super.hide();
	}  
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	   if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) { 
	   super.hide();
	   // Requires the controller to have been created with an Activity context, otherwise this
	   // cast fails.
	   Activity activity = (Activity)getContext();
	    activity.onBackPressed();
	   }
	   // volume keys are not handled here
	   else if(event.getKeyCode()==KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode()==KeyEvent.KEYCODE_VOLUME_UP
			   ) {
		   return false;
	   }
	   // Every other key, including back on press-down, is consumed here without reaching the
	   // superclass.
	   return true;
	}
}
