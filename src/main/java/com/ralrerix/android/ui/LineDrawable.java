/*
 * Draws one horizontal or vertical line, solid, dashed, dotted or double, within a band weight
 * pixels thick at the top or left of the drawable. The constructor fixes the paint's style, stroke
 * width and dash pattern once from the line style, and draw() only places the strokes. A width or
 * height of -1 is replaced from the bounds when they are set.
 */
package com.ralrerix.android.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class LineDrawable extends Drawable {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Line length comes from width when horizontal and from height when vertical; -1 means the
	 * value is taken from the bounds.
	 */
	private int width;
	private int height;	
	private int weight;
	private int orientation;
	private int style;
	
	/**
	 * Any other code, including 0 and 1, draws one solid line.
	 */
	private static final int STYLE_NONE = 0;
	private static final int STYLE_DASHED = 2;
	private static final int STYLE_DOTTED = 3;
	private static final int STYLE_DOUBLE = 4;
	
	/**
	 * 
	 * @param lineStyle : line style
	 * @param lineOrientation: 0(HORIZONTAL), anything else is vertical
	 * @param line_weight: line weight
	 * @param w: intrinsic width
	 * @param h: intrinsic height
	 */
	public LineDrawable(int lineStyle, int lineOrientation, int line_weight, int w, int h)
	{
		super();
		this.width = w;
		this.height = h;
		this.weight = line_weight; 
		this.orientation = lineOrientation;
		this.style = lineStyle;
		
		// The line is red until setLineColor is called.
		paint.setStyle(Style.FILL);
		paint.setColor(0xFFFF0000);

		// A double line uses two strokes, each a third of the weight; weight 6 gives 2-pixel
		// strokes. Dashed repeats 3*weight on and 3*weight off, and dotted repeats weight on and
		// weight off.
		paint.setStrokeWidth((lineStyle == STYLE_DOUBLE) ? (line_weight / 3f) : line_weight);
		if (lineStyle == STYLE_DASHED) {
			paint.setStyle(Style.STROKE);    
			paint.setPathEffect(new DashPathEffect(new float[]{line_weight*3, line_weight*3}, 0));
		} else if (lineStyle == STYLE_DOTTED) {
			paint.setStyle(Style.STROKE);    
			paint.setPathEffect(new DashPathEffect(new float[]{line_weight, line_weight}, 0));
		}
	}

	@Override
	protected void onBoundsChange(Rect bounds) 
	{
		super.onBoundsChange(bounds);
		if (width == -1) {
			width = bounds.width();
		} else if (height == -1) {
			height = bounds.height();
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (orientation == 0) { // horizontal
			if (style == STYLE_DOUBLE) {
				// Strokes centred at weight/6 and 5*weight/6 cover the outer thirds of the band;
				// for weight 6 that is 0 to 2 and 4 to 6, leaving 2 to 4 empty.
				canvas.drawLine(0, weight/6f, width*1f, weight/6f, paint);
				canvas.drawLine(0, weight*5/6f, width*1f, weight*5/6f, paint);
			} else if(style == STYLE_DOTTED || style == STYLE_DASHED) {
				// Drawn as a path so that the paint's dash effect applies along it.
				Path path = new Path();
				path.moveTo(0, weight*0.5f);
				path.lineTo(width*1f, weight*0.5f);
				canvas.drawPath(path, paint);
			} else {
				canvas.drawLine(0, weight*.5f, width*1f, .5f*weight, paint);
			}
		} else { // vertical
			if (style == STYLE_DOUBLE) {
				canvas.drawLine(weight/6f, 0, weight/6f, height*1f, paint);
				canvas.drawLine(weight*5/6f, 0, weight*5/6f, height*1f, paint);
			} else if(style == STYLE_DOTTED || style == STYLE_DASHED) {
				Path path = new Path();
				path.moveTo(weight*0.5f, 0);
				path.lineTo(weight*0.5f, height*1f);
				canvas.drawPath(path, paint);
			} else {
				canvas.drawLine(weight*.5f, 0, weight*.5f, height*1f, paint);
			}
		}
	}


	@Override
	public void setAlpha(int alpha) {
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}
	
	@Override
	public int getIntrinsicWidth() {
		return width;
	}


	@Override
	public int getIntrinsicHeight() {
		return height;
	}
	
	public void setLineColor(int lineColor) {
		// The alpha byte is forced to 0xFF, so 0x00336699 draws as opaque 0xFF336699.
		paint.setColor(0xff000000 | lineColor);
	}

}
