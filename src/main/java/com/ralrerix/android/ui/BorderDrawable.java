/*
 * Paints an optional background and four separately styled borders inside the drawable's bounds.
 * draw() fills the bounds with the background Drawable first. It then handles each side in the
 * order left, top, right, bottom: solid styles, or every side when 3D mode is on, get a filled
 * trapezoid, and the other styles get stroked lines. Last, it adds hairline diagonals at corners
 * where two trapezoid sides share a colour. Every drawing step reads its widths through the width
 * getters, which return the stored widths only in 3D or specified-width mode and the style's
 * default width otherwise. One Paint, Rect and Path are shared by all steps, so each step sets or
 * resets the Paint state it needs.
 */
package com.ralrerix.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.PixelFormat;

public class BorderDrawable extends Drawable {

	/**
	 * Input codes for setLineStyle; convertLineStyleToBorderStyle turns them into BorderStyle
	 * codes, with Solid becoming Thin.
	 */
	private static class LineStyle {
		public static final int NONE = 0;
		public static final int Solid = 1;
		public static final int Dashed = 2;
		public static final int Dotted = 3;
		public static final int Double = 4;		
	}
	
	/**
	 * Style codes stored per side, plus the pixel sizes tied to them. The sizes are public
	 * non-final statics, so changing one affects every BorderDrawable drawn afterwards.
	 */
	public static class BorderStyle {
		public static final int NONE = 0;
		public static final int Thin = 1;
		public static final int Dashed = 3;
		public static final int Dotted = 4;
		public static final int Double = 6;
		public static final int Thick = 5;
		public static final int Hair = 7; // NOTE this does not match css border style		

		/**
		 * Equal on and off lengths, in pixels, of the dash pattern for Dashed and Dotted sides.
		 */
		public static float Dash_interval = 5f;
		public static float Dot_interval = 2f;

		/**
		 * Default widths used when neither 3D mode nor specified widths are on. getBorderWidth
		 * truncates them to int, so 2.9 would draw as 2. Dotted and Dashed also use Hair_width.
		 */
		public static float Hair_width = 1f;
		public static float Thin_width = 2f;	
		public static float Thick_width = 3f;
		public static float Double_width = 3f;
	}
     
	/**
	 * Raw widths as set by callers. They are read only through the width getters, which ignore
	 * them unless is3DBorder or hasSpecifiedWidth is true.
	 */
	private int leftBorderWidth = 0;
	private int rightBorderWidth = 0;
	private int leftBorderColor = Color.BLACK;
	private int rightBorderColor = Color.BLACK;
	private int topBorderWidth = 0;
	private int bottomBorderWidth = 0;
	private int topBorderColor = Color.BLACK;
	private int bottomBorderColor = Color.BLACK;
	
	private int topStyle = BorderStyle.NONE;
	private int bottomStyle = BorderStyle.NONE;
	private int leftStyle = BorderStyle.NONE;
	private int rightStyle = BorderStyle.NONE;
	/**
	 * When true, every side is drawn as a filled trapezoid whatever its style, and the raw widths
	 * are used.
	 */
	private boolean is3DBorder = false;
	
	/**
	 * When true, the raw widths replace the style defaults without forcing trapezoid drawing.
	 */
	private boolean hasSpecifiedWidth = false;
	
    private Drawable background = null;	

    /**
     * Scratch objects reused on every draw call; rect is replaced with a copy of the bounds at the
     * start of draw.
     */
    private Paint paint = new Paint();
    private Rect rect = new Rect();
    private Path path = new Path();
    private Context context;
    
    public BorderDrawable(Context context)
	{
		this(null, context);
	}
    
    public BorderDrawable(Drawable bgDraw, Context context)
	{
    	super();
    	background = bgDraw;
    	this.context = context;
	}
    
    public void setBackground(Drawable d)
    {
    	this.background = d;
    }
    
    /**
     * Builds the background from codes: 0 gives a ColorDrawable of bkColor, 2 a GradientDrawable,
     * and any other value sets the background to null. A gradient runs left to right for angle 0
     * and top to bottom for any other angle. Example: angle 0, colorX 100, colorY 0 gives a
     * two-stop gradient with the stops swapped, so gradientColor is on the left and bkColor on the
     * right.
     */
    public void setBackground(int bkStyle, int bkColor, int gradientColor, int angle, int  colorX , int colorY){
		Drawable bgdraw;
		int lStartColor = bkColor;
		int lEndColor = gradientColor;
		// style 0 is a solid fill, style 2 a gradient
		if (bkStyle==0) {
			bgdraw = new ColorDrawable(bkColor);
		}else if(bkStyle==2){
			boolean isHorizontal = (angle==0)? true:false;
			if (colorX != 50 && colorY != 50) {
				if ((angle == 0 && colorX == 100) || (angle == 90 && colorY == 100)) {
					lStartColor = gradientColor;
					lEndColor = bkColor;
				}
				bgdraw = new GradientDrawable(isHorizontal?Orientation.LEFT_RIGHT:Orientation.TOP_BOTTOM, 
						new int[]{lStartColor,  lEndColor});
			}
			else {
				// A 50 in either position gives a symmetric start, end, start gradient. The swap
				// test is not applied here, so bkColor is at both ends.
				bgdraw = new GradientDrawable(isHorizontal?Orientation.LEFT_RIGHT:Orientation.TOP_BOTTOM, 
						new int[]{lStartColor, lEndColor, lStartColor});				
			}				
		}else{
			bgdraw = null;
		}
		background = bgdraw;
    }
        
    public Drawable getBackground()
    {
    	return background;
    }
    
    private enum Direction {
    	Left, Top, Right, Bottom
    }
    
    @Override
    public void draw(Canvas canvas) {
    	// copyBounds returns a new Rect, so every helper below reads this call's bounds from the
    	// rect field.
    	rect = copyBounds();
    	// The background is painted first so the borders land on top of it.
    	if (background != null) {
    		background.setBounds(rect);
    		background.draw(canvas);
    	}
       	// Nothing more is painted when all four effective widths are zero. In 3D mode this check
       	// is skipped, and each side's own width > 0 test filters instead.
       	if(!is3DBorder &&
    			getLeftBorderWidth() == 0 && getTopBorderWidth() == 0 && getBottomBorderWidth() ==0 && getRightBorderWidth() == 0)
    	{
    		return;
    	}
       	    	
    	canvas.save();     	
    	
    	// Sides are painted left, top, right, bottom, so where 2D strokes overlap at a corner, the
    	// later side covers the earlier one.
    	if (is3DBorder(leftStyle))
    	draw3DBorder(canvas, Direction.Left);    	
    	else
    	draw2DBorder(canvas, Direction.Left);
    	
    	if (is3DBorder(topStyle))
        draw3DBorder(canvas, Direction.Top);
    	else
        draw2DBorder(canvas, Direction.Top);
    	
    	if (is3DBorder(rightStyle))
        draw3DBorder(canvas, Direction.Right);
    	else
        draw2DBorder(canvas, Direction.Right);
    	
    	if (is3DBorder(bottomStyle))    		
        draw3DBorder(canvas, Direction.Bottom);
    	else
        draw2DBorder(canvas, Direction.Bottom);        
 
    	//clear the path effect and reset the width for the stroke
        paint.setPathEffect(null);
        // The side helpers leave their own stroke width and possibly a dash effect on the shared
        // paint; width 0 makes each diagonal a one-pixel hairline.
        paint.setStrokeWidth(0);   
        paint.setAntiAlias(true);
        paint.setStyle(Style.STROKE);        
             	
        //where two adjoining 3D borders share a color, draw a thin line
        //along their shared corner diagonal
    	if(leftBorderColor == topBorderColor && is3DBorder(leftStyle) && is3DBorder(topStyle))
    	{
            // Each diagonal runs from the outer corner to the inner corner of the band. For
            // example, with left 4 and top 2 on bounds starting at (0,0), it runs from (0,0) to
            // (4,2), the edge the two trapezoids share.
            paint.setColor(leftBorderColor);            
    		canvas.drawLine(rect.left, rect.top, rect.left + getLeftBorderWidth(), rect.top + getTopBorderWidth(), paint);
    	}
    	if(leftBorderColor == bottomBorderColor && is3DBorder(leftStyle) && is3DBorder(bottomStyle))
    	{
            paint.setColor(leftBorderColor);            
    		canvas.drawLine(rect.left, rect.bottom, rect.left + getLeftBorderWidth(), rect.bottom - getBottomBorderWidth(), paint);
    	}
    	if(topBorderColor == rightBorderColor && is3DBorder(rightStyle) && is3DBorder(topStyle))
    	{    		
            paint.setColor(topBorderColor);            
    		canvas.drawLine(rect.right, rect.top, rect.right - getRightBorderWidth(), rect.top + getTopBorderWidth(), paint);
    	}
    	if(rightBorderColor == bottomBorderColor && is3DBorder(rightStyle) && is3DBorder(bottomStyle))
    	{
            paint.setColor(rightBorderColor);            
    		canvas.drawLine(rect.right, rect.bottom, rect.right - getRightBorderWidth(), rect.bottom - getBottomBorderWidth(), paint);
    	}

    	canvas.restore();
    	    	
    }

    /**
     * True for Thick, Thin and Hair, and for every style when 3D mode is on. Otherwise Dashed,
     * Dotted, Double, NONE and unknown codes go to draw2DBorder.
     */
    private boolean is3DBorder(int borderStyle)
    {
    	boolean is = false;
    	switch(borderStyle)
    	{
    	case BorderStyle.Thick:
    	case BorderStyle.Thin:
    	case BorderStyle.Hair:
    		is = true;
        	break;
    	}
    	
    	if(!is && is3DBorder)
    		is = true;
    	
    	return is;
    	
    }
   
    
    /**
     * Fills a side's band as a trapezoid whose outer edge is the full side of the bounds and whose
     * inner edge is shortened by the two adjacent widths. Neighbouring sides therefore meet along
     * the corner diagonals. Example: bounds (0,0,100,50) with left 4, top 2 and bottom 2 give the
     * left polygon (0,0), (4,2), (4,48), (0,50).
     */
    private void draw3DBorder(Canvas canvas, Direction dir)
    {
        // The paint may still carry a dash effect or stroke width from an earlier 2D side, so fill
        // mode is set again here.
        paint.setPathEffect(null);
        paint.setStyle(Style.FILL);        
        paint.setAntiAlias(true);
        paint.setStrokeWidth(0);
      			
        // Reads the effective widths into locals. The fields keep the widths the caller set,
        // so they are still used if specified widths are switched on later.
        int leftBorderWidth = getLeftBorderWidth();
        int topBorderWidth = getTopBorderWidth();
        int rightBorderWidth = getRightBorderWidth();
        int bottomBorderWidth = getBottomBorderWidth();
        
    	switch(dir) 
    	{
    	case Left:
    		if(leftBorderWidth > 0)
    		{
    			// The shared path is reset before each side so an earlier outline is not filled
    			// again.
    			path.reset();
                paint.setColor(leftBorderColor);
    			path.moveTo(rect.left, rect.top);
    			path.lineTo(rect.left + leftBorderWidth, rect.top + topBorderWidth);
    			path.lineTo(rect.left + leftBorderWidth, rect.bottom - bottomBorderWidth);
    			path.lineTo(rect.left, rect.bottom);
    			path.close();
    			canvas.drawPath(path, paint);
    		}
    		break;
    	case Top:
    	    	    		
    		if(topBorderWidth > 0)
    		{
    			path.reset();
                paint.setColor(topBorderColor);
    			path.moveTo(rect.left, rect.top);
    			path.lineTo(rect.left + leftBorderWidth, rect.top + topBorderWidth);
    			path.lineTo(rect.right - rightBorderWidth, rect.top + topBorderWidth);
    			path.lineTo(rect.right, rect.top);
    			path.close();
    			canvas.drawPath(path, paint);
    		}
    		break;
    	case Right:

    		if(rightBorderWidth > 0)
    		{
    			path.reset();
                paint.setColor(rightBorderColor);
    			path.moveTo(rect.right, rect.top);
    			path.lineTo(rect.right - rightBorderWidth, rect.top + topBorderWidth);
    			path.lineTo(rect.right - rightBorderWidth, rect.bottom - bottomBorderWidth);
    			path.lineTo(rect.right, rect.bottom);
    			path.close();
    			canvas.drawPath(path, paint);
    		}
    		break;
    	case Bottom:
    		if(bottomBorderWidth > 0)
    		{
    			path.reset();
                paint.setColor(bottomBorderColor);
    			path.moveTo(rect.left, rect.bottom);
    			path.lineTo(rect.left + leftBorderWidth, rect.bottom - bottomBorderWidth);
    			path.lineTo(rect.right - rightBorderWidth, rect.bottom - bottomBorderWidth);
    			path.lineTo(rect.right, rect.bottom);
    			path.close();
    			canvas.drawPath(path, paint);
    		}
    		break;  	    		
    	}         
    }
    
    /**
     * Works out the stroke geometry for one side: (x1,y1)-(x2,y2) runs along the side, and for
     * Double, (x3,y3)-(x4,y4) is the inner line. Other styles are stroked along the middle of the
     * band with a stroke as wide as the band, so the stroke covers the band exactly. For example,
     * a left Dashed side of width 1 is stroked at rect.left + 0.5.
     */
    private void draw2DBorder(Canvas canvas, Direction dir) {
    	float x1, y1, x2, y2,  x3, y3, x4, y4;
    	x1=y1=x2=y2=x3=y3=x4=y4=0.0f;

    	int pixelWidth =  0;
    	int style = BorderStyle.NONE;
    	int color = 0;

    	switch (dir)
    	{
    		case Left:
    			pixelWidth = getLeftBorderWidth();
    			style = leftStyle;
    			color = leftBorderColor;
    			// For Double, the outer line sits half a pixel in from the edge, so its 1-pixel
    			// stroke fills the outermost column; other styles use the centre of the band.
    			x1 = x2 = (rect.left+((style==BorderStyle.Double)?0.5f: 0.5f*getLeftBorderWidth()));
    			y1 = rect.top;
    			y2 = rect.bottom;
    			// The Double inner line sits half a pixel in from the band's inner edge. It runs
    			// from one pixel inside the top band to one pixel inside the bottom band, so it
    			// reaches the inner lines of adjacent Double sides. With width 3, the lines cover
    			// pixels 0 and 2 and leave pixel 1 as the gap.
    			x3=x4= rect.left + getLeftBorderWidth() -0.5f;
                y3 = rect.top + getTopBorderWidth()-1;
                y4 = rect.bottom - getBottomBorderWidth()+1;
    		break;
    		case Top:
    		{
    			pixelWidth = getTopBorderWidth();
    			style = topStyle;
    			color = topBorderColor;
    			x1 = rect.left;
    			x2 = rect.right;
    			y1 = y2 =  rect.top +((style==BorderStyle.Double)?0.5f: 0.5f*getTopBorderWidth());
    			
                x3 = rect.left + getLeftBorderWidth() -1;
                x4 = rect.right - getRightBorderWidth() +1;
                y3=y4= rect.top+getTopBorderWidth()-0.5f;     				    			
    		}
    		break;
    		case Right:
    			pixelWidth = getRightBorderWidth();
    			style = rightStyle;
    			color = rightBorderColor;
    			// Right and bottom mirror left and top by subtracting from the far edge. For
    			// example, a right Double of width 3 with rect.right 100 puts its lines at 99.5
    			// and 97.5.
    			x1 = x2 = rect.right - ((style==BorderStyle.Double)?0.5f: 0.5f*getRightBorderWidth());
    			y1 = rect.top;
    			y2 = rect.bottom;
                x3=x4= rect.right - getRightBorderWidth() +0.5f;                
                y3 = rect.top + getTopBorderWidth()-1;
                y4 = rect.bottom - getBottomBorderWidth()+1;
    		    
    		break;
    		case Bottom:
    			pixelWidth = getBottomBorderWidth();
    			style = bottomStyle;
    			color = bottomBorderColor;
                y1 = y2 = rect.bottom - ((style==BorderStyle.Double)?0.5f: 0.5f*getBottomBorderWidth());
    			x1 = rect.left;
    			x2 = rect.right;                
                x3 = rect.left + getLeftBorderWidth() -1;
                x4 = rect.right - getRightBorderWidth() +1;
                y3=y4= rect.bottom - getBottomBorderWidth()+0.5f;    		    
    		break;
    	}
    	
    	// A Double always draws two 1-pixel lines; the band width only sets the gap between them.
    	if(style == BorderStyle.Double)
    	{
	    	drawLine(canvas, x1, y1, x2, y2, color, 1);
	    	drawLine(canvas, x3, y3, x4, y4, color, 1);	    	
    	}
    	else
    	{
    		// drawBorder draws nothing for NONE or unknown codes, so such sides stay blank.
    		drawBorder(canvas, style, color, x1, y1, x2, y2, pixelWidth);
    	}    	
    }

	/**
	 * Picks a solid or dashed stroke. Double is handled in draw2DBorder before this call and, like
	 * any unknown code, draws nothing here.
	 */
	private void drawBorder(Canvas canvas, int style, int color, float x0, float y0, float x1, float y1, int weight) {
		switch (style) {
			case BorderStyle.Thin:
			case BorderStyle.Thick:				
			case BorderStyle.Hair:			
				drawLine(canvas, x0, y0, x1, y1, color, weight);
			break;
			case BorderStyle.Dashed:
			case BorderStyle.Dotted:
				// Dashes and gaps are equal: 5 pixels each for Dashed and 2 for Dotted, read from
				// the current BorderStyle values.
				float len = BorderStyle.Dash_interval;
				if (style == BorderStyle.Dotted) {
					len = BorderStyle.Dot_interval;
				}
				drawDashedLine(canvas, x0, y0, x1, y1, color, weight, len);
				break;
			case BorderStyle.Double:
			default:
		}
	}

    /**
     * paint.reset discards earlier settings, such as the fill style used for trapezoids. A new
     * Path is built on each call, so the shared path field is not touched.
     */
    private void drawDashedLine(Canvas canvas, float x0, float y0, float x1, float y1, int color, int weight, float len) {

		paint.reset();
    	paint.setColor(color);
		paint.setStyle(Style.STROKE);    
		paint.setStrokeWidth(weight);
		paint.setPathEffect(new DashPathEffect(new float[]{len, len}, 0));
		
		Path path = new Path();
		path.moveTo(x0,y0);
		path.lineTo(x1,y1);
		canvas.drawPath(path, paint);
		
	}
    
	/**
	 * Solid counterpart of drawDashedLine: the same reset, colour and stroke width, with no dash
	 * pattern.
	 */
	private void drawLine(Canvas canvas, float x0, float y0, float x1, float y1, int color, int weight) {
		paint.reset();
    	paint.setColor(color);
		paint.setStyle(Style.STROKE);    
		paint.setStrokeWidth(weight);
		paint.setPathEffect(null);
        canvas.drawLine(x0, y0, x1, y1, paint); 	
	}

	/**
	 * Default width for a style: Thin 2, Thick 3, Double 3, Hair, Dotted and Dashed 1. NONE and
	 * unknown codes get 0, which hides such sides. This is the same mapping as
	 * getBorderWidthFromOutside.
	 */
	private int getBorderWidth(int style) {
      	float width = 0;
      	switch (style)
      	{
      		case BorderStyle.Thin:
      			width = BorderStyle.Thin_width;
      			break;
      		case BorderStyle.Thick:
      			width = BorderStyle.Thick_width;
      			break;
      		case BorderStyle.Hair:
      		case BorderStyle.Dotted:
      		case BorderStyle.Dashed:
      			width = BorderStyle.Hair_width;
      			break;
      		case BorderStyle.Double:
      			width = BorderStyle.Double_width;
      			break;
      		default:
      	}      	
  		return (int)width;	
	}
   	
	/**
	 * Effective width read by all drawing code. Example: with both modes off and leftStyle Thick,
	 * this returns 3 even after setLeftBorderWidth(10).
	 */
	public int getLeftBorderWidth() {
		return (is3DBorder || hasSpecifiedWidth)? leftBorderWidth : getBorderWidth(leftStyle);
	}
	
	/**
	 * Stores the raw width only; it takes effect once set3DBorder(true) or
	 * setHasSpecifiedBorderWidth(true) is called.
	 */
	public void setLeftBorderWidth(int mLeftBorderWidth) {
		leftBorderWidth = mLeftBorderWidth;
	}
	
	public int getRightBorderWidth() {
		return (is3DBorder || hasSpecifiedWidth)? rightBorderWidth : getBorderWidth(rightStyle);
	}
	
	public void setRightBorderWidth(int mRightBorderWidth) {
		rightBorderWidth = mRightBorderWidth;
	}
	
	public int getLeftBorderColor() {
		return leftBorderColor;
	}
	
	public void setLeftBorderColor(int mLeftBorderColor) {
		leftBorderColor = mLeftBorderColor;
	}
	
	public int getRightBorderColor() {
		return rightBorderColor;
	}
	
	public void setRightBorderColor(int mRightBorderColor) {
		rightBorderColor = mRightBorderColor;
	}
	
	public int getTopBorderWidth() {
		return (is3DBorder || hasSpecifiedWidth)? topBorderWidth : getBorderWidth(topStyle);
	}

	public void setTopBorderWidth(int mTopBorderWidth) {
		topBorderWidth = mTopBorderWidth;
	}

	public int getBottomBorderWidth() {
		return (is3DBorder || hasSpecifiedWidth)? bottomBorderWidth : getBorderWidth(bottomStyle);
	}
	
	public void setBottomBorderWidth(int mBottomBorderWidth) {
		bottomBorderWidth = mBottomBorderWidth;
	}
	
	public int getTopBorderColor() {
		return topBorderColor;
	}
	
	public void setTopBorderColor(int mTopBorderColor) {
		topBorderColor = mTopBorderColor;
	}
	
	public int getBottomBorderColor() {
		return bottomBorderColor;
	}
	
	public void setBottomBorderColor(int mBottomBorderColor) {
		bottomBorderColor = mBottomBorderColor;
	}	
    
    /**
     * Sets width and colour together; the width follows the same mode rule as setLeftBorderWidth.
     */
    public void setLeftBorder(int width, int color)
    {
    	setLeftBorderWidth(width);
    	setLeftBorderColor(color);
    }
    
    public void setTopBorder(int width, int color)
    {
    	setTopBorderWidth(width);
    	setTopBorderColor(color);
    }

    public void setRightBorder(int width, int color)
    {
    	setRightBorderWidth(width);
    	setRightBorderColor(color);
    }
    
    public void setBottomBorder(int width, int color)
    {
    	setBottomBorderWidth(width);
    	setBottomBorderColor(color);
    }

    public int getLeftBorderStyle() {
    	return leftStyle;
	}
    
    /**
     * Codes are stored unchecked. A code outside BorderStyle draws nothing unless 3D mode is on,
     * which turns it into a trapezoid.
     */
    public void setLeftBorderStyle(int style) {
    	this.leftStyle = style;
	}
   
    public int getRightBorderStyle() {
    	return rightStyle;
	}
    
    public void setRightBorderStyle(int style) {
    	this.rightStyle = style;
	}
    
    public int getTopBorderStyle() {
    	return topStyle;
	}
    
    public void setTopBorderStyle(int style) {
    	this.topStyle = style;
	}
    
    public int getBottomBorderStyle() {
    	return bottomStyle;
	}
    
    public void setBottomBorderStyle(int style) {
    	this.bottomStyle = style;
	}  
	
	/**
	 * Turning this on also makes the getters return the stored widths, so sides whose width was
	 * never set stay at 0 and draw nothing.
	 */
	public void set3DBorder(boolean on)
	{
		is3DBorder = on;
	}
	
	public void setBorderColor(int l, int t, int r, int b)
	{
		leftBorderColor = l;
		topBorderColor = t;
		rightBorderColor = r;
		bottomBorderColor = b;
	}
	
	public void setBorderStyle(int l, int t, int r, int b)
	{
		leftStyle = l;
		topStyle = t;
		rightStyle = r;
		bottomStyle = b;
	}
	
	/**
	 * Takes LineStyle codes rather than BorderStyle codes. Solid becomes Thin, so solid sides are
	 * drawn as trapezoids, and codes outside LineStyle become NONE.
	 */
	public void setLineStyle(int left, int top, int right, int bottom)
	{
		this.leftStyle = convertLineStyleToBorderStyle(left);
		this.topStyle = convertLineStyleToBorderStyle(top);
		this.rightStyle = convertLineStyleToBorderStyle(right);
		this.bottomStyle = convertLineStyleToBorderStyle(bottom);
	}
	
	private int convertLineStyleToBorderStyle(int ls)
	{
		int style;
		switch (ls)
		{
			case LineStyle.Solid:
				style = BorderStyle.Thin;
				break;
			case LineStyle.Double:
				style = BorderStyle.Double;
				break;
			case LineStyle.Dashed:
				style = BorderStyle.Dashed;
				break;
			case LineStyle.Dotted:
				style = BorderStyle.Dotted;
				break;
			default:
				// default is "None";
				style = BorderStyle.NONE;
				break;			
		}
		return style;
	}
	
	/**
	 * Like the single-side setters, these widths apply only in 3D or specified-width mode.
	 */
	public void setBorderWidth(int left, int top, int right, int bottom)
	{
		leftBorderWidth = left;
		topBorderWidth = top;
		rightBorderWidth = right;
		bottomBorderWidth = bottom;
		
	}
    
	@Override
	public int getOpacity()
	{
		// Reports UNKNOWN rather than working out opacity from the background or the border
		// colours.
		return PixelFormat.UNKNOWN;
	}
	
	@Override
	public void setAlpha(int alpha) {
		
	}
	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}
	
	/**
	 * Lets callers supply their own widths while keeping style-based drawing: solid styles as
	 * trapezoids, and dashed, dotted and double as lines.
	 */
	public void setHasSpecifiedBorderWidth(boolean value)
	{
		hasSpecifiedWidth = value;
	}
	
	/**
	 * Get the default border width of a border style.
	 */
	public static int getBorderWidthFromOutside(int style) {
      	// Static form of getBorderWidth for use without an instance; for example, Thick gives 3.
      	float width = 0;
      	switch (style)
      	{
      		case BorderStyle.Thin:
      			width = BorderStyle.Thin_width;
      			break;
      		case BorderStyle.Thick:
      			width = BorderStyle.Thick_width;
      			break;
      		case BorderStyle.Hair:
      		case BorderStyle.Dotted:
      		case BorderStyle.Dashed:
      			width = BorderStyle.Hair_width;
      			break;
      		case BorderStyle.Double:
      			width = BorderStyle.Double_width;
      			break;
      		default:
      	}      	
  		return (int)width;	
	}
}
