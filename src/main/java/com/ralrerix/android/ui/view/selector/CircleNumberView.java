/*
 * An image view that draws one of two list drawables, using the blue one while active, and, while
 * active, a filled circle with the current number centred in white on the drawable's right edge.
 * The view measures itself as the drawable's intrinsic width plus the circle radius, by the
 * drawable's intrinsic height. setNumber and setActiviteFlag store state and invalidate, so onDraw
 * picks up the new values on the next pass.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrerix.android.websdk.R;

public class CircleNumberView extends ImageView {
	/**
	 * Text drawn inside the circle; starts as an empty string.
	 */
	String currentNumber = "";
	Drawable CheckAndLines;
	Drawable CheckAndLinesInBlue;
	
	/**
	 * Radius in pixels. It is also the extra width reserved to the right of the drawable for the
	 * circle's overhang.
	 */
	int circleRadius;

	Paint paint;
	
	Context mContext;
	
	boolean isActivite;
	
	int inactiveColor;
	int activeColor;
	
	public CircleNumberView(Context context) {
		super(context);
		init(context);
	}
	public CircleNumberView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public CircleNumberView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void setNumber(String number){
		currentNumber = number;
		
		invalidate();
	}
	
	private void init(Context context){
		inactiveColor = 0xffbdbdbd;
		activeColor = 0xff2bacfe;

		
		mContext = context;
		// getDimension returns pixels as a float; the cast drops the fraction.
		circleRadius = (int) context.getResources().getDimension(R.dimen.search_box_selector_count_number_circle_radius);
		CheckAndLines = getResources().getDrawable(R.drawable.mstr_selector_selected_list);
		CheckAndLinesInBlue = getResources().getDrawable(R.drawable.mstr_selector_selected_list_blue);
		
	}
	
	public void setActiviteFlag(boolean flag){
		isActivite = flag;
		
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		int left = 0;
		int top = 0;
		
		// With the measured width equal to intrinsic width plus radius, right equals the intrinsic
		// width. For example, a 40-wide drawable with radius 12 gives a 52-wide view and right =
		// 40, the circle's centre x.
		int right = this.getWidth() - circleRadius;
		int bottom = this.getHeight();
		

		Drawable d = isActivite ? CheckAndLinesInBlue : CheckAndLines;
		d.setBounds(left, top, right, bottom);
		
		d.draw(canvas);

		drawCircleAndText(canvas);
		
		// Runs after the custom drawing, so any image set on the ImageView paints over the
		// drawable and circle.
		super.onDraw(canvas);
	}

	private void drawCircleAndText(Canvas canvas){
		
			if(isActivite){
				// One Paint is reused across draws; reset clears the text size and style left by
				// the previous pass.
				if(paint == null){
					paint = new Paint();
				}else{
					paint.reset();
				}
				
				paint.setStyle(Paint.Style.FILL);
				paint.setAntiAlias(true);
				
				int color = isActivite ? activeColor : inactiveColor;
				paint.setColor(color);
				
				// Centred at (intrinsic width, radius), so the circle's top touches y = 0 and its
				// right half sits in the reserved area.
				canvas.drawCircle(CheckAndLines.getIntrinsicWidth(), circleRadius,circleRadius, paint);
				
				//draw number
				
				paint.reset();
				paint.setStyle(Paint.Style.STROKE);
				paint.setAntiAlias(true);
				
				paint.setColor(0xffffffff);

				String numberString = currentNumber;
				int marginInCircle = circleRadius;
				
				// Sizes the text so both its width and its height fit within one radius.
				setTextSizeForWidth(paint, circleRadius,  numberString);
				
				// measure the number's rendered width with a throwaway TextView
				TextView simuTextView = new TextView(mContext);
				simuTextView.setText(numberString);

				simuTextView.setTextSize( TypedValue.COMPLEX_UNIT_PX, paint.getTextSize());
				
				// UNSPECIFIED specs let the TextView report its natural width for this text size.
				simuTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				
				int textviewWidth = simuTextView.getMeasuredWidth();
				
				
				
				Rect textRect = new Rect();
				paint.getTextBounds(numberString, 0, numberString.length(), textRect);
				
				int width = CheckAndLines.getIntrinsicWidth();

				// Subtracts half the text width from the circle's centre x; a width of 40 and text
				// 10 wide give x = 35.
				int startX = width - (textviewWidth / 2);
				int startY = marginInCircle;
				int curX = startX;
				// Places the baseline half the text height below the circle's centre; a radius of
				// 12 and a height of 8 give y = 16.
				int curY = startY + textRect.height() / 2;
				
				canvas.drawText(numberString, curX, curY, paint);
					
				
			}			
	}
	
	/**
	 * Measures the text at a 48 px sample size and scales linearly. For example, bounds 60×40 with
	 * a desired size of 12 give 9.6 and 14.4; the smaller value, 9.6, is used so both dimensions
	 * fit.
	 */
	private void setTextSizeForWidth(Paint paint, float desiredWidth,
            String text) {
	    
	    final float testTextSize = 48f;
	    paint.setTextSize(testTextSize);
	    Rect bounds = new Rect();
	    paint.getTextBounds(text, 0, text.length(), bounds);
	    float desiredTextSize1 = testTextSize * desiredWidth / bounds.width();
	    float desiredTextSize2 = testTextSize * desiredWidth / bounds.height();
	    float desiredTextSize = Math.min(desiredTextSize1, desiredTextSize2);
	    paint.setTextSize(desiredTextSize);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Replaces the size from super.onMeasure with the drawable's size plus the circle
		// overhang, whatever specs the parent passed.
		setMeasuredDimension(CheckAndLines.getIntrinsicWidth() + circleRadius, CheckAndLines.getIntrinsicHeight());
	}
}
