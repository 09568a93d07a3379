/*
 * Numeric keypad that edits a code in its text field and reports when the user confirms it. The
 * attribute constructor fills a table of button ids, and onFinishInflate finds the text field and
 * attaches one shared click listener to all thirteen buttons. Digit keys append their digit, clear
 * empties the field, delete drops the last character, and enter notifies the registered Callback.
 * getText and resetText let the owner read or clear the entered code.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ralrerix.android.websdk.R;

public class KeypadView extends TableLayout {
	public interface Callback {
		public void onDone();
	}

	private static int[] keyIds;
	private TextView keypadText;
	private Callback callback;

	public KeypadView(Context context) {
		super(context);
	}

	public KeypadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Slots 0–9 hold the digit buttons, so a slot's index is the digit it types; the clear,
		// delete and enter keys follow in slots 10–12.
		keyIds = new int[13];
		keyIds[0] = R.id.btn0;
		keyIds[1] = R.id.btn1;
		keyIds[2] = R.id.btn2;
		keyIds[3] = R.id.btn3;
		keyIds[4] = R.id.btn4;
		keyIds[5] = R.id.btn5;
		keyIds[6] = R.id.btn6;
		keyIds[7] = R.id.btn7;
		keyIds[8] = R.id.btn8;
		keyIds[9] = R.id.btn9;
		keyIds[10] = R.id.btnClear;
		keyIds[11] = R.id.btnDelete;
		keyIds[12] = R.id.btnEnter;
	}
	
	@Override
	public void onFinishInflate(){
		super.onFinishInflate();
		
		keypadText = ((TextView)findViewById(R.id.txtCode));
		
		// One listener serves every key and branches on the clicked view's id.
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				
				if ( id == R.id.btnClear) {
					keypadText.setText("");
				} else if ( id == R.id.btnDelete ) {
					String text = keypadText.getText().toString();
					// On an empty field delete does nothing instead of taking a substring with a
					// negative end.
					if ( text.length() > 0 )
						keypadText.setText(text.substring(0, text.length()-1));
				} else if ( id == R.id.btnEnter ) {
					if ( callback != null )
						callback.onDone();
				} else {
					// digit keys occupy the first ten slots of keyIds
					for ( int i = 0; i < 10; i++ ) {
						if ( keyIds[i] == id ) {
							keypadText.append(String.valueOf(i));
						}
					}
				}
			}
		};

		// Each id in keyIds must exist in the inflated layout, because every lookup result is used
		// directly.
		for (int i = 0; i < keyIds.length; i++) {
			Button btn = (Button) findViewById(keyIds[i]);
			btn.setOnClickListener(l);
		}
	}

	public String getText(){
		return keypadText.getText().toString();
	}
	
	public void resetText(){
		keypadText.setText("");
	}
	
	public void setCallback(Callback c){
		this.callback = c;
	}
}
