/*
 * Draws a number inside a filled circle whose diameter is the view's measured height; setText
 * stores the string and invalidates so onDraw repaints with it.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.ralrerix.android.websdk.R;

public class BarcodeNumberView extends View {

	private String mNumberString = "";
	private Paint mPaint = new Paint();
	private Rect mTextBounds = new Rect();
	
	public BarcodeNumberView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setText(String _number){
		this.mNumberString = _number;
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// r is half the height, so the circle centred at (r, r) touches the top, bottom and left
		// edges.
		int h = getMeasuredHeight();
		int r = h/2;
		mPaint.setColor(this.getResources().getColor(R.color.barcode_accent_color));
		mPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(r, r, r, mPaint);
		
		float fontsize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
		
		mPaint.setTextSize(fontsize);
		mPaint.setColor(this.getResources().getColor(R.color.barcode_main_bkgcolor));
		
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.getTextBounds(this.mNumberString, 0, this.mNumberString.length(), mTextBounds);
		int textH = mTextBounds.height();
		// The baseline is r plus half of the text bounds' height minus their bottom; for bounds
		// with top -10 and bottom 2 that is r + (12 - 2) / 2 = r + 5.
		canvas.drawText(this.mNumberString, r, r + (textH - mTextBounds.bottom)/2, mPaint);
	}
}
