/*
 * An EditText that blocks backspace while it is empty. Its input connection drops a backspace
 * key-down when the field holds no text. It also sends a one-character delete before the cursor as
 * backspace key events, so that path passes through the same check.
 */
package com.ralrerix.android.ui.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class BackspaceInterceptorEditText extends EditText {

	public BackspaceInterceptorEditText(Context context) {
		super(context);
	}

	public BackspaceInterceptorEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BackspaceInterceptorEditText(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// Wraps the connection the plain EditText would create; passing true makes the wrapper
		// mutable, so its target can be replaced later.
		return new BackspaceInterceptorInputConnection(super.onCreateInputConnection(outAttrs), true);
	}
	
	private class BackspaceInterceptorInputConnection extends InputConnectionWrapper {

		public BackspaceInterceptorInputConnection(InputConnection target, boolean mutable) {
			super(target, mutable);
		}
		
		@Override
		public boolean sendKeyEvent(KeyEvent event) {
			
			// Only key-down is tested, so a matching key-up still passes through. getText() here
			// is the outer EditText's text.
			if(event.getAction() == KeyEvent.ACTION_DOWN && 
					event.getKeyCode() == KeyEvent.KEYCODE_DEL &&
					getText().length() == 0){
				// Returning false drops the event, so an empty field sees no delete.
				return false;
			}
			
			return super.sendKeyEvent(event);
		}
		
		@Override
		public boolean deleteSurroundingText(int beforeLength, int afterLength){
			// a single-character delete before the cursor is sent as backspace key events
            if (beforeLength == 1 && afterLength == 0) {
                // backspace
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                    && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }

            // Multi-character or after-cursor deletes skip the empty-field check.
            return super.deleteSurroundingText(beforeLength, afterLength);
		}
		
	}

}
