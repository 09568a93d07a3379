/*
 * Replays a chart, described as ordered lists of render instructions, onto an Android Canvas. Draw
 * walks UnitsArray in order, and DrawRenderIns builds up the shared mPath and mPaint one step at a
 * time. Path instructions add geometry, while fill, stroke and text instructions paint whatever
 * mPath holds, using a FormatUnit looked up by index in FormatsArray. Animated units blend many
 * parameters between two stored values by mProgress. Incremental mode keeps finished drawing in an
 * off-screen bitmap, so later frames add only new instructions. mChartSemaphore keeps Reset and
 * Draw apart, and the geometry helpers compute polygon inset depths, segment crossings and
 * gradient end points for the bevel and gradient fills.
 */
package com.ralrerix.android.ui.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.util.Log;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.controller.GraphViewerController;
import com.ralrerix.android.utils.TextFontUtils;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * Holds all drawing state for one chart. Callers fill the public arrays and sizes before calling
 * Draw, and hInit clears them again.
 */
public class JSONGraph {
	public int GraphType = 0;
	/**
	 * Pixel size of the off-screen bitmaps made by the incremental render and by hDrawPath while
	 * clipping. hInit sets both to -1, so they must be set positive before either bitmap is
	 * created, because Bitmap.createBitmap rejects sizes of zero or less.
	 */
	public int GraphWidth;
    public int GraphHeight;
    /**
     * Drawing order. Each GraphUnit carries its own instruction list and an IsAnimated flag. Draw
     * skips units whose list is null, but the incremental path expects every list to be non-null.
     */
    public ArrayList<GraphUnit> UnitsArray;
    /**
     * Read by each fill, stroke and text instruction through its FormatIndex, so every index an
     * instruction carries must be within this list.
     */
    public ArrayList<FormatUnit> FormatsArray;
    public String mWarningMSG;
	/**
	 * A single permit. Reset and Draw each acquire it before touching mPaint, mPath or the arrays,
	 * so one waits for the other.
	 */
	public final Semaphore mChartSemaphore = new Semaphore(1);
    /**
     * Outline of each marker shape as flat x,y pairs on a grid from -100 to 100.
     * hGetClockwisePolygon scales each coordinate by size/100 around the marker position. An empty
     * row gives an empty polygon, which hDrawPolygon ignores because it has fewer than three
     * points.
     */
    public static final double gMarkerShapes[][] = {{-100, -100, 100, -100, 100, 100, -100, 100},
		                                    {-80,-100, 0,-20, 80,-100, 100,-80, 20,0, 100,80, 80,100, 0,20, -80,100, -100,80, -20,0, -100,-80 },
		                                    {-33,-100, 33,-100, 33,-33, 100,-33, 100,33, 33,33, 33,100, -33,100, -33,33, -100,33, -100,-33, -33,-33},
		                                    {-50,-100, 50,-100, 50,-50, 100,-50, 100,50, 50,50, 50,100, -50,100, -50,50, -100,50, -100,-50, -50,-50},
		                                    { },
		                                    {0,-100, 100,0, 0,100, -100,0},
                                            {0,-100, 100,100, -100,100},
                                            {-100,-100, 100,-100, 100,100, -100,100},
                                            {0,-100, 23,-31, 95,-31, 36,12, 59,81, 0,38, -59,81, -36,12, -95,-31, -23,-31},
                                            {0,-60, 100,-100, 100,100, -100,100, -100,-100, 0,-60, 0,100},
                                            {-100,-100, 0,-50, 100,-100, 50,0, 100,100, 0,50, -100,100, -50,0}};
	public static final int gLocalMarkerSize = 100;
	/**
	 * Used to wrap arc sweeps and to flip rotation angles. Its value is shorter than Math.PI, so
	 * results can differ slightly from exact turns.
	 */
	public static final double PI = 3.1415926;
	/**
	 * Shared paint. State instructions such as line width and join change it, and paint
	 * instructions use it. Every format-based instruction replaces it with a fresh Paint, which
	 * drops the width and join set earlier.
	 */
	public Paint mPaint;
	/**
	 * Current path. Path instructions append to it, and fill and stroke instructions paint it
	 * without clearing it. The bevel and polygon helpers reset it and rebuild it.
	 */
	public Path mPath;
	protected GraphViewerController mGraphViewerController;
	
	/**
	 * Paint and path are created before hInit, because hInit sets flags on mPaint.
	 */
	public JSONGraph() {
		mPaint = new Paint();
		mPath = new Path();
		hInit();
	}
	/**
	 * Returns the object to its freshly built state so a new chart can be loaded. It waits for any
	 * Draw that holds the semaphore. The new Paint drops any shader, join or width left over from
	 * the last chart.
	 */
	public void Reset() {
		Log.d("GraphPerformanceTest", Thread.currentThread().getName()+"   Reset start!");
		try {
			mChartSemaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mPaint = new Paint();
		mPath.reset();
		hInit();
		mChartSemaphore.release();
		Log.d("GraphPerformanceTest", Thread.currentThread().getName()+"   Reset finished!");
	}
	/**
	 * Clears the chart data, the size and all frame bookkeeping. The -1 indexes mean nothing has
	 * been rendered yet. Dropping mBackUpBitmap makes the next incremental frame start from an
	 * empty bitmap.
	 */
	protected void hInit() {
		GraphWidth = -1;
		GraphHeight = -1;
		mWarningMSG = null;
		mCurrentLineJoinType = 0;
		mIsCliped = false;
		mEnableIncrementalRender = false;
		mCurrentFrameUnitIndex = -1;
		mCurrentFrameRenderInsIndex = -1;
		mLastFrameUnitIndex = -1;
		mLastFrameRenderInsIndex = -1;
		mBackUpBitmap = null;
		mIsRenderInsUpdated = false;
		UnitsArray = null;
		FormatsArray = null;
		mCurrentRotationCenter = null;
		mGraphViewerController = null;
		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
	}
	/**
	 * Tells the incremental path whether anything new must be drawn. It needs a valid current unit
	 * index. After that it renders when SetRenderInsUpdated flagged new instructions, or when the
	 * current unit is animated, because an animated unit looks different at every progress value.
	 */
	protected boolean hIsNeedToRender() {
		if(mCurrentFrameUnitIndex==-1 || UnitsArray == null || mCurrentFrameUnitIndex >= UnitsArray.size()) return false;
		return mIsRenderInsUpdated || UnitsArray.get(mCurrentFrameUnitIndex).IsAnimated;
	}
	/**
	 * Draws a frame by adding to mBackUpBitmap only the instructions not yet committed, then
	 * copying that bitmap onto canvas. It returns true when nothing needed rendering and after a
	 * render. It returns false only for an animated unit whose progress lies outside (0,1], after
	 * repainting the stored bitmap if there is one.
	 */
	protected boolean hInCrementalRender(Canvas canvas)
	{
		if(!hIsNeedToRender()) {
			if(mBackUpBitmap != null) { 
				canvas.drawBitmap(mBackUpBitmap, new Matrix(), null);
			}
			return true;
		}
		else {
			// Cleared first, so the next frame re-renders only if new instructions arrive or the
			// unit is animated.
			mIsRenderInsUpdated = false;
			// For an animated unit, progress outside (0,1] only shows the stored bitmap. None of
			// the frame bookkeeping changes.
			if(UnitsArray.get(mCurrentFrameUnitIndex).IsAnimated && (mProgress <= 0.0 || mProgress > 1.0)) {
				if(mBackUpBitmap != null) { 
					canvas.drawBitmap(mBackUpBitmap, new Matrix(), null);
				}
			}
			else {
				// Created on first render at the chart size. GraphWidth and GraphHeight must be
				// positive by this point.
				if(mBackUpBitmap == null) {
					mBackUpBitmap = Bitmap.createBitmap(GraphWidth, GraphHeight, Bitmap.Config.ARGB_8888);
					mBackUpCanvas = new Canvas(mBackUpBitmap);
				}
				Bitmap lTempBitmap = null;
				// Animated frame: first commit the static units before the current one, then take
				// a snapshot, then draw the current and later units into the bitmap for this frame
				// only. At the end the snapshot is restored, so animated drawing never stays in
				// the backup.
				if(UnitsArray.get(mCurrentFrameUnitIndex).IsAnimated) {
					// Starts from the last committed unit, or from unit 0 on the first frame, and
					// stops before the current unit.
					int i = (mLastFrameUnitIndex>-1)? mLastFrameUnitIndex : 0;
					for(; i<mCurrentFrameUnitIndex; ++i) {
						for(int j = mLastFrameRenderInsIndex+1; j<UnitsArray.get(i).mInstructionList.size(); ++j) {
							DrawRenderIns(UnitsArray.get(i).mInstructionList.get(j), mBackUpCanvas, UnitsArray.get(i).IsAnimated);
						}
					}
					// Marks the units up to the current one as committed, and restarts the
					// instruction index at 0.
					mLastFrameUnitIndex = mCurrentFrameUnitIndex;
					mLastFrameRenderInsIndex = 0;
					// Snapshot of the committed static drawing, taken before any animated unit is
					// drawn, so it can be put back at the end of this frame.
					lTempBitmap = mBackUpBitmap.copy(Bitmap.Config.ARGB_8888, true);	
					// Path and paint are reset so the animated units start from clean state, not
					// from whatever the committed instructions left behind.
					mPath.reset();
					mPaint = new Paint();
					// Draws from the current unit to the end of the list, so every unit after it
					// is also drawn at this frame's progress.
					for(i=mCurrentFrameUnitIndex; i<UnitsArray.size(); ++i) {
						for(int j=0; j<UnitsArray.get(i).mInstructionList.size(); ++j) {
							DrawRenderIns(UnitsArray.get(i).mInstructionList.get(j), mBackUpCanvas, UnitsArray.get(i).IsAnimated);
						}
					}
				}
				else {
					// State is reset only on the very first frame. Later frames carry on with the
					// path and paint left by the previous frame, because their instructions build
					// on that state.
					if(mLastFrameUnitIndex == -1) {
						mPath.reset();
						mPaint = new Paint();
					}
					// Draws the instructions after the last committed one, stopping before
					// mCurrentFrameRenderInsIndex. Example: last 2 and current 6 draw 3, 4 and 5,
					// and 5 is then recorded as last.
					for(int j = mLastFrameRenderInsIndex+1; j<UnitsArray.get(mCurrentFrameUnitIndex).mInstructionList.size() && j<mCurrentFrameRenderInsIndex; ++j) {
						DrawRenderIns(UnitsArray.get(mCurrentFrameUnitIndex).mInstructionList.get(j), mBackUpCanvas,UnitsArray.get(mCurrentFrameUnitIndex).IsAnimated);
					}
					mLastFrameUnitIndex = mCurrentFrameUnitIndex;
					mLastFrameRenderInsIndex = mCurrentFrameRenderInsIndex - 1;
				}
				// Shows the bitmap with this frame's drawing included.
				canvas.drawBitmap(mBackUpBitmap, new Matrix(), null);
				// For animated units, a copy of the snapshot becomes the backup, and the canvas is
				// rebound to it. The next frame therefore starts from the static drawing only.
				if(UnitsArray.get(mCurrentFrameUnitIndex).IsAnimated) {
					mBackUpBitmap = lTempBitmap.copy(Bitmap.Config.ARGB_8888, true);
					mBackUpCanvas.setBitmap(mBackUpBitmap);
				}
				return true;
			}
		}
		return false;
	}
	/**
	 * Paints the chart onto canvas. The draw filter clears no flags and sets antialiasing and
	 * bitmap filtering on every paint used with this canvas.
	 */
	public boolean Draw(Canvas canvas) {
		PaintFlagsDrawFilter pfd=new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
		canvas.setDrawFilter(pfd);
		boolean rt = false;
		try {
			Log.d("GraphPerformanceTest", "Draw Start");
			mChartSemaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// In incremental mode the result comes from hInCrementalRender. Otherwise every unit is
		// replayed from a fresh paint and an empty path.
		if(mEnableIncrementalRender) {
			rt = hInCrementalRender(canvas);
		}
		else {
			mPaint = new Paint();
			mPath.reset();
			for(int i=0; UnitsArray != null && i<UnitsArray.size(); ++i) {
				if(UnitsArray.get(i).mInstructionList != null) {
					for(int j=0; j<UnitsArray.get(i).mInstructionList.size(); ++j) {
						// An animated unit with progress outside (0,1] ends the whole pass and
						// returns false. Anything drawn before it stays on the canvas, and the
						// semaphore is released before returning.
						if(UnitsArray.get(i).IsAnimated && (mProgress <= 0.0 || mProgress > 1.0)) {
							mChartSemaphore.release();
							return false;
						}
						DrawRenderIns(UnitsArray.get(i).mInstructionList.get(j), canvas, UnitsArray.get(i).IsAnimated);
					}
				}
			}	
			Log.d("GraphPerformanceTest", "Draw finish");
			mChartSemaphore.release();
			rt =  true;
		}
		return rt;
	}
	/**
	 * Applies one instruction to mPath, mPaint or canvas. Instructions act on shared state, so
	 * order matters: path instructions must come before the fill or stroke that paints them. For
	 * animated units most parameters hold two values, index 0 and index 1, blended as
	 * v0*(1-p)+v1*p. With p 0.25, the values 10 and 30 give 15.
	 */
	public void DrawRenderIns(RenderInstruction renderIns, Canvas canvas, boolean isAnimated) {
		// Progress of exactly 0 skips every instruction of an animated unit, including state
		// changes and path resets.
		if(isAnimated && mProgress==0.0) 
			return;
		switch(renderIns.InsIndex) {
			case RenderInstruction.InsNewPath:
				if(mPath != null) mPath.reset();
				else mPath = new Path();
				break;
			case RenderInstruction.InsClosePath:
				mPath.close();
				break;
			case RenderInstruction.InsMoveTo:
			{
				if(!isAnimated) {
					float x = (float)renderIns.mParameters.X;
					float y = (float)renderIns.mParameters.Y;
					mPath.moveTo(x, y);
				}
				else
				{
					// When CA is zero the point moves straight between its two positions.
					// Otherwise it travels along a circle about BPX[0],BPY[0]. The full turn de
					// comes from the law of cosines on the two radii r1 and r2 and the chord d,
					// and the drawn point is the start rotated by progress*de.
					if(renderIns.mParameters.CA==0.0) {
						float x = (float)(renderIns.mParameters.XV[0]*(1.0-mProgress) + renderIns.mParameters.XV[1]*mProgress);
						float y = (float)(renderIns.mParameters.YV[0]*(1.0-mProgress) + renderIns.mParameters.YV[1]*mProgress);
						mPath.moveTo(x, y);
					}
					else {
						double r1 = Math.sqrt((renderIns.mParameters.XV[0] - renderIns.mParameters.BPX[0])*(renderIns.mParameters.XV[0] - renderIns.mParameters.BPX[0])
								+ (renderIns.mParameters.YV[0] - renderIns.mParameters.BPY[0])*(renderIns.mParameters.YV[0] - renderIns.mParameters.BPY[0]));
						double r2 = Math.sqrt((renderIns.mParameters.XV[1] - renderIns.mParameters.BPX[0])*(renderIns.mParameters.XV[1] - renderIns.mParameters.BPX[0])
								+ (renderIns.mParameters.YV[1] - renderIns.mParameters.BPY[0])*(renderIns.mParameters.YV[1] - renderIns.mParameters.BPY[0]));
						double d = Math.sqrt((renderIns.mParameters.XV[0] - renderIns.mParameters.XV[1])*(renderIns.mParameters.XV[0] - renderIns.mParameters.XV[1])
								+ (renderIns.mParameters.YV[0] - renderIns.mParameters.YV[1])*(renderIns.mParameters.YV[0] - renderIns.mParameters.YV[1]));
						// acos only returns 0 to pi, so it gives no direction for the turn. The
						// check below rotates the start by de and compares its x with the end's x.
						double de= Math.acos((r1*r1 + r2*r2 - d*d) / (2*r1*r2));
						double lDest = (renderIns.mParameters.XV[0] - renderIns.mParameters.BPX[0])*Math.cos(de)-(renderIns.mParameters.YV[0] - renderIns.mParameters.BPY[0])*Math.sin(de)
								+ renderIns.mParameters.BPX[0] - renderIns.mParameters.XV[1];
						// If the rotated x misses the end's x by more than 0.01, the turn goes the
						// other way and de becomes the reflex angle. Example: start (0,1), end
						// (1,0), centre (0,0). Here de is pi/2 and the rotated x is -1, so de
						// becomes 3pi/2, and at progress 1 the point lands on (1,0).
						if(lDest<-0.01 || lDest >0.01) de = 2*PI - de;
						float x = (float)((renderIns.mParameters.XV[0] - renderIns.mParameters.BPX[0])*Math.cos(mProgress*de) - (renderIns.mParameters.YV[0] - renderIns.mParameters.BPY[0])*Math.sin(mProgress*de)
								+ renderIns.mParameters.BPX[0]);
						float y = (float)((renderIns.mParameters.YV[0] - renderIns.mParameters.BPY[0])*Math.cos(mProgress*de) + (renderIns.mParameters.XV[0] - renderIns.mParameters.BPX[0])*Math.sin(mProgress*de)
								+ renderIns.mParameters.BPY[0]);
						mPath.moveTo(x, y);
					}
				}
			}
			break;
			case RenderInstruction.InsLineTo:
			{
				if(!isAnimated) {
					float x = (float)renderIns.mParameters.X;
					float y = (float)renderIns.mParameters.Y;
					mPath.lineTo(x, y);
				}
				else 
				{
					// Uses the same straight or circular interpolation as InsMoveTo.
					if(renderIns.mParameters.CA==0.0) {
						float x = (float)(renderIns.mParameters.XV[0]*(1.0-mProgress) + renderIns.mParameters.XV[1]*mProgress);
						float y = (float)(renderIns.mParameters.YV[0]*(1.0-mProgress) + renderIns.mParameters.YV[1]*mProgress);
						mPath.lineTo(x, y);
					}
					else {
						double r1 = Math.sqrt((renderIns.mParameters.XV[0] - renderIns.mParameters.BPX[0])*(renderIns.mParameters.XV[0] - renderIns.mParameters.BPX[0])
								+ (renderIns.mParameters.YV[0] - renderIns.mParameters.BPY[0])*(renderIns.mParameters.YV[0] - renderIns.mParameters.BPY[0]));
						double r2 = Math.sqrt((renderIns.mParameters.XV[1] - renderIns.mParameters.BPX[0])*(renderIns.mParameters.XV[1] - renderIns.mParameters.BPX[0])
								+ (renderIns.mParameters.YV[1] - renderIns.mParameters.BPY[0])*(renderIns.mParameters.YV[1] - renderIns.mParameters.BPY[0]));
						double d = Math.sqrt((renderIns.mParameters.XV[0] - renderIns.mParameters.XV[1])*(renderIns.mParameters.XV[0] - renderIns.mParameters.XV[1])
								+ (renderIns.mParameters.YV[0] - renderIns.mParameters.YV[1])*(renderIns.mParameters.YV[0] - renderIns.mParameters.YV[1]));
						double de= Math.acos((r1*r1 + r2*r2 - d*d) / (2*r1*r2));
						double lDest = (renderIns.mParameters.XV[0] - renderIns.mParameters.BPX[0])*Math.cos(de)-(renderIns.mParameters.YV[0] - renderIns.mParameters.BPY[0])*Math.sin(de)
								+ renderIns.mParameters.BPX[0] - renderIns.mParameters.XV[1];
						// The direction check here allows 0.02, twice the tolerance used for the
						// move.
						if(lDest<-0.02 || lDest >0.02) de = 2*PI - de;
						float x = (float)((renderIns.mParameters.XV[0] - renderIns.mParameters.BPX[0])*Math.cos(mProgress*de) - (renderIns.mParameters.YV[0] - renderIns.mParameters.BPY[0])*Math.sin(mProgress*de)
								+ renderIns.mParameters.BPX[0]);
						float y = (float)((renderIns.mParameters.YV[0] - renderIns.mParameters.BPY[0])*Math.cos(mProgress*de) + (renderIns.mParameters.XV[0] - renderIns.mParameters.BPX[0])*Math.sin(mProgress*de)
								+ renderIns.mParameters.BPY[0]);
						mPath.lineTo(x, y);
					}
				}
			}
			break;
			case RenderInstruction.InsBezierCurveTo:
			{
				if(!isAnimated) {
					float X = (float)renderIns.mParameters.X;
					float Y = (float)renderIns.mParameters.Y;
					float CP1X = (float)renderIns.mParameters.CP1X;
					float CP1Y = (float)renderIns.mParameters.CP1Y;
					float CP2X = (float)renderIns.mParameters.CP2X;
					float CP2Y = (float)renderIns.mParameters.CP2Y;
					mPath.cubicTo(CP1X, CP1Y, CP2X, CP2Y, X, Y);
				}
				else 
				{
					// The end point and both control points are blended separately, so the curve
					// changes shape smoothly between its two forms.
					float X = (float)(renderIns.mParameters.XV[0] * (1.0-mProgress) + renderIns.mParameters.XV[1]*mProgress);
					float Y = (float)(renderIns.mParameters.YV[0] * (1.0-mProgress) + renderIns.mParameters.YV[1]*mProgress);
					float CP1X = (float)(renderIns.mParameters.CP1XV[0] * (1.0-mProgress) + renderIns.mParameters.CP1XV[1]*mProgress);
					float CP1Y = (float)(renderIns.mParameters.CP1YV[0] * (1.0-mProgress) + renderIns.mParameters.CP1YV[1]*mProgress);
					float CP2X = (float)(renderIns.mParameters.CP2XV[0] * (1.0-mProgress) + renderIns.mParameters.CP2XV[1]*mProgress);
					float CP2Y = (float)(renderIns.mParameters.CP2YV[0] * (1.0-mProgress) + renderIns.mParameters.CP2YV[1]*mProgress);
					mPath.cubicTo(CP1X, CP1Y, CP2X, CP2Y, X, Y);
				}
			}
			break;
			case RenderInstruction.InsAddRect:
			{
				if(!isAnimated) {
					float X = (float)renderIns.mParameters.X;
					float Y = (float)renderIns.mParameters.Y;
					float W = (float)renderIns.mParameters.W;
					float H = (float)renderIns.mParameters.H;
					RectF rect = new RectF(X, Y, X+W, Y+H);
					// The rectangle spans X,Y to X+W,Y+H. The CCW direction sets its winding,
					// which counts when overlapping shapes in one path are filled under a winding
					// rule.
					mPath.addRect(rect, Path.Direction.CCW);
				}
				else
				{
					float X = (float)(renderIns.mParameters.XV[0] * (1.0-mProgress) + renderIns.mParameters.XV[1]*mProgress);
					float Y = (float)(renderIns.mParameters.YV[0] * (1.0-mProgress) + renderIns.mParameters.YV[1]*mProgress);
					float W = (float)(renderIns.mParameters.WV[0] * (1.0-mProgress) + renderIns.mParameters.WV[1]*mProgress);
					float H = (float)(renderIns.mParameters.HV[0] * (1.0-mProgress) + renderIns.mParameters.HV[1]*mProgress);
					RectF rect = new RectF(X, Y, X+W, Y+H);
					mPath.addRect(rect, Path.Direction.CCW);
				}
			}
			break;
			case RenderInstruction.InsAddArc:
			{
				if(!isAnimated) {
					float X = (float)renderIns.mParameters.X;
					float Y = (float)renderIns.mParameters.Y;
					float Radius = (float)renderIns.mParameters.Radius;
					float StartAngle = (float)renderIns.mParameters.StartAngle;
					float EndAngle = (float)renderIns.mParameters.EndAngle;
					// Start and end angles arrive in radians. The sweep is wrapped to one
					// direction: AntiClockwise 1 forces it to zero or below, any other value to
					// zero or above. Example: start 0 and end pi/2 with AntiClockwise 1 give a
					// sweep of about -270 degrees. If the path already has points, arcTo first
					// adds a line to the arc's start.
					float SweepAngle = EndAngle - StartAngle;
					if(renderIns.mParameters.AntiClockwise==1) {
						while(SweepAngle > 0.0f) SweepAngle -= 2*PI;
					}
					else {
						while(SweepAngle < 0.0f) SweepAngle += 2*PI;
					}
					RectF rect= new RectF(X-Radius, Y-Radius, X+Radius, Y+Radius);
					// Android arc angles are in degrees, measured clockwise on screen from the
					// positive x axis, because y grows downwards.
					float lStartAngleDeg = (float)Math.toDegrees(StartAngle);
					float lSweepAngleDeg = (float)Math.toDegrees(SweepAngle);
					mPath.arcTo(rect, lStartAngleDeg, lSweepAngleDeg);
				}
				else 
				{
					float X = (float)(renderIns.mParameters.XV[0] * (1.0-mProgress) + renderIns.mParameters.XV[1]*mProgress);
					float Y = (float)(renderIns.mParameters.YV[0] * (1.0-mProgress) + renderIns.mParameters.YV[1]*mProgress);
					float Radius = (float)(renderIns.mParameters.RadiusV[0] * (1.0-mProgress) + renderIns.mParameters.RadiusV[1]*mProgress);
					float StartAngle = (float)(renderIns.mParameters.StartAngleV[0] * (1.0-mProgress) + renderIns.mParameters.StartAngleV[1]*mProgress);
					float EndAngle = (float)(renderIns.mParameters.EndAngleV[0] * (1.0-mProgress) + renderIns.mParameters.EndAngleV[1]*mProgress);
					// The angles are blended before the sweep is wrapped, so the wrap applies to
					// the blended values.
					float SweepAngle = EndAngle - StartAngle;
					if(renderIns.mParameters.AntiClockwise==1) {
						while(SweepAngle > 0.0f) SweepAngle -= 2*PI;
					}
					else {
						while(SweepAngle < 0.0f) SweepAngle += 2*PI;
					}
					RectF rect= new RectF(X-Radius, Y-Radius, X+Radius, Y+Radius);
					float lStartAngleDeg = (float)Math.toDegrees(StartAngle);
					float lSweepAngleDeg = (float)Math.toDegrees(SweepAngle);
					mPath.arcTo(rect, lStartAngleDeg, lSweepAngleDeg);
				}
			}
			break;
			case RenderInstruction.InsAddGaugeMarker: //needle
			{
				if(isAnimated) {
					// Drawn only for animated units. The needle tip sits NeedleSize away from
					// BPX[0],BPY[0] along the blended angle. The sine term is negated because
					// screen y grows downwards, so a growing angle turns counterclockwise on
					// screen.
					double angle = (renderIns.mParameters.Angle[0] * (1-mProgress)) + (renderIns.mParameters.Angle[1]*mProgress);
					double lSize = renderIns.mParameters.NeedleSize;
					double bPX=renderIns.mParameters.BPX[0];
					double bPY=renderIns.mParameters.BPY[0];
					float mMarkerSize = (float)(renderIns.mParameters.MarkerSize);
					int mMarkerShape = renderIns.mParameters.MarkerShape;
					PointF lMarkerPosition= new PointF((float)(bPX + Math.cos(angle)*lSize), (float)(bPY + -1*(Math.sin(angle)*lSize)));
					ArrayList<PointF> lPolygon=hGetClockwisePolygon(mMarkerShape, lMarkerPosition, mMarkerSize);
					// hDrawPolygon only rebuilds mPath with the marker outline. Nothing appears
					// until a later fill or stroke instruction paints it.
					hDrawPolygon(canvas, lPolygon, false, false);
				}
				break;
			}
			case RenderInstruction.InsSetLineWidth:
			{
				// Lost when a later instruction replaces mPaint, as every format-based fill and
				// InsApplyLineFormat does.
				float linewidth = (float)renderIns.mParameters.LineWidth;
				mPaint.setStrokeWidth(linewidth);
			}
			break;
			case RenderInstruction.InsSetLineJoin:
			{
				int type = renderIns.mParameters.Type;
				// Kept because InsApplyLineFormat replaces mPaint and has to reapply the join.
				// Unknown types are recorded but leave the join as it is.
				mCurrentLineJoinType = type;
				switch(type) {
				case 0:
					mPaint.setStrokeJoin(Paint.Join.MITER);
					break;
				case 1:
					mPaint.setStrokeJoin(Paint.Join.BEVEL);
					break;
				case 2:
					mPaint.setStrokeJoin(Paint.Join.ROUND);
					break;
				}
			}
			break;
			case RenderInstruction.InsFillPath:
				// Paints mPath with the current paint's colour and settings. setFlags replaces
				// every flag, leaving antialiasing only.
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
				hDrawPath(canvas, mPath, mPaint);
				break;
			case RenderInstruction.InsStrokePath:
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
				hDrawPath(canvas, mPath, mPaint);
				break;
			case RenderInstruction.InsFillSimple:
			{
				// Replaces mPaint and fills mPath with the format's solid colour, each channel
				// scaled by DarkerFactor and truncated. Example: red 200 with factor 0.8 gives
				// 160.
				int formatIndex = renderIns.mParameters.FormatIndex;
				FormatUnit format = FormatsArray.get(formatIndex);
				mPaint = new Paint();
				// HEP 1 leaves a fresh mPaint behind but paints nothing.
				if(renderIns.mParameters.HEP==1) break;
				int R = (int)(Color.red(format.SimpleColor) * renderIns.mParameters.DarkerFactor);
				int G = (int)(Color.green(format.SimpleColor) * renderIns.mParameters.DarkerFactor);
				int B = (int)(Color.blue(format.SimpleColor) * renderIns.mParameters.DarkerFactor);
				mPaint.setARGB(format.Alpha, R, G, B);
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
				hDrawPath(canvas, mPath, mPaint);
			}
			break;
			case RenderInstruction.InsFillGradient:
			{
				int formatIndex = renderIns.mParameters.FormatIndex;
				FormatUnit format = FormatsArray.get(formatIndex);
				mPaint = new Paint();
				// Starts from the static rectangle. Animated units overwrite it with blended
				// values. DarkerFactor is read the same way in both branches.
				float X = (float)(renderIns.mParameters.X);
				float Y = (float)(renderIns.mParameters.Y);
				float W = (float)(renderIns.mParameters.W);
				float H = (float)(renderIns.mParameters.H);
				float darker;
				if(isAnimated)  {
					darker = (float)(renderIns.mParameters.DarkerFactor);
					X = (float)(renderIns.mParameters.XV[0] * (1.0-mProgress) + renderIns.mParameters.XV[1]*mProgress);
					Y = (float)(renderIns.mParameters.YV[0] * (1.0-mProgress) + renderIns.mParameters.YV[1]*mProgress);
					W = (float)(renderIns.mParameters.WV[0] * (1.0-mProgress) + renderIns.mParameters.WV[1]*mProgress);
					H = (float)(renderIns.mParameters.HV[0] * (1.0-mProgress) + renderIns.mParameters.HV[1]*mProgress);
				}
				else {
					darker = (float)(renderIns.mParameters.DarkerFactor);
				}
				
				// A rectangle under one pixel in either direction paints nothing.
				if(W<1.0f || H<1.0f) break;
				// Sizes are cut to whole pixels, so 10.7 becomes 10.
				W = (float)Math.floor(W);
				H = (float)Math.floor(H);
				RectF rect = new RectF(X, Y, X+W, Y+H);
				// A sphere bevel first lays a white layer at the format alpha under the gradient.
				if(format.FillBevelType==FormatUnit.FillBevelSphere) addCompensativeLayer(canvas, format);
				// fillGradient paints mPath and uses rect only to place the colours.
				fillGradient(canvas, format, rect, darker);
		}
		break;
		case RenderInstruction.InsFillEdgeType:
		{
			// Bevelled polygon fill. It takes polygon 0, or for animated units the point-by-point
			// blend of polygons 0 and 1, which needs polygon 0 to have at least as many points as
			// polygon 1. It splits crossing outlines into simple pieces, paints a shaded face
			// along each edge of each piece, and leaves mPath set to the whole outline.
			int formatIndex = renderIns.mParameters.FormatIndex;
			FormatUnit format = FormatsArray.get(formatIndex);
			mPaint = new Paint();
			// A shallow copy, so the blend below replaces points in the copy rather than in the
			// instruction's own list.
			ArrayList<PointF> lTempPolygon = (ArrayList<PointF>)renderIns.mParameters.mPolygon.get(0).clone();
			if(isAnimated) {
				ArrayList<PointF> lTempPolygon2 = (ArrayList<PointF>)renderIns.mParameters.mPolygon.get(1).clone();
				int lNum = lTempPolygon2.size();
				for(int i = 0; i<lNum; ++i) {
					PointF lTempPoint = new PointF((float)(lTempPolygon.get(i).x * (1.0-mProgress) + lTempPolygon2.get(i).x * mProgress), (float)(lTempPolygon.get(i).y * (1.0-mProgress) + lTempPolygon2.get(i).y*mProgress));
					lTempPolygon.set(i, lTempPoint);
				}
			}
			// Drops repeated consecutive points, and a closing point equal to the first. A
			// zero-length edge has no direction for the normal and bisector math.
			ArrayList<PointF> lPolygon = hRemoveZeroEdgeInPolygon(lTempPolygon);
			int lPolygonSize = lPolygon.size();
			
			ArrayList<PointF> lInitialPolygon = (ArrayList<PointF>) lPolygon.clone();
			
			// Each round looks for the first crossing between two non-adjacent edges. If one is
			// found, the part outside the crossing becomes lFirstPolygon and is shaded now, and
			// the loop beyond the crossing becomes lSecondPolygon, handled in the next round. With
			// no crossing, the whole remainder is shaded and the loop ends.
			while((lInitialPolygon.size()>=3)) {
				int lInitialPolygonSize = lInitialPolygon.size();
				ArrayList<PointF> lFirstPolygon = new ArrayList<PointF>();
				ArrayList<PointF> lSecondPolygon = new ArrayList<PointF>();
				boolean lDivided = false;
				if(lInitialPolygon.size() > 3) {
					PointF lIntersectionPoint = new PointF(0,0);
					// Edge i runs from point i to point i+1. k starts two edges later, because
					// adjacent edges share a point and always meet there.
					for(int i=0; i<lInitialPolygonSize-2 && !lDivided; ++i) {
            			for(int k=i+2; k<lInitialPolygonSize-1; ++k) {
            				RV_hLineInterSection rt = hLineInterSection(lInitialPolygon.get(i), lInitialPolygon.get(i+1),
            						lInitialPolygon.get(k), lInitialPolygon.get(k+1), lIntersectionPoint, false);
            				lIntersectionPoint =  rt.Intersection;
            				if(rt.Key == 1) {
            					lDivided = true;
            					// Points that coincide with the crossing are skipped to avoid
            					// zero-length edges. The first piece is points 0 to i, then the
            					// crossing, then points k+1 to the end. The second piece is the
            					// crossing, then points k down to i+1.
            					for(int m=0; m<=i; ++m) 
            						if(!hIsFPointsEqual(lInitialPolygon.get(m), lIntersectionPoint)) lFirstPolygon.add(lInitialPolygon.get(m));
            					lFirstPolygon.add(lIntersectionPoint);
            					for(int m=k+1; m<lInitialPolygonSize; ++m)
            						if(!hIsFPointsEqual(lInitialPolygon.get(m), lIntersectionPoint)) lFirstPolygon.add(lInitialPolygon.get(m));
            					lSecondPolygon.add(lIntersectionPoint);
            					for(int m=k; m>i; --m) 
            						if(!hIsFPointsEqual(lInitialPolygon.get(m), lIntersectionPoint)) lSecondPolygon.add(lInitialPolygon.get(m));
            					break;
            				}
            			}
            			// Edge 0 is not tested against the closing edge, because both contain
            			// point 0.
            			if(i==0) continue;
            			if(lDivided) break;
            			// Tests edge i against the closing edge between the last point and point
            			// 0.
            			RV_hLineInterSection rt = hLineInterSection(lInitialPolygon.get(i), lInitialPolygon.get(i+1),	lInitialPolygon.get(0), lInitialPolygon.get(lInitialPolygonSize-1), lIntersectionPoint, false);
        				lIntersectionPoint = rt.Intersection;
        				if(rt.Key == 1) {
        					for(int m=0; m<=i; ++m) lFirstPolygon.add(lInitialPolygon.get(m));
        					lFirstPolygon.add(lIntersectionPoint);
        					lSecondPolygon.add(lIntersectionPoint);
        					for(int m=lInitialPolygonSize-1; m>i; --m) 
        						lSecondPolygon.add(lInitialPolygon.get(m));
        					lDivided = true;
        					break;
        				}
					}
				}
				// With no crossing, the remainder is shaded as one piece.
				if(!lDivided) lFirstPolygon= lInitialPolygon;
				
				double lDepth = 0.0;
				// The depth is the largest inset the piece allows. If no valid depth exists,
				// shading stops and only the outline below is set. Format.Depth is a percentage of
				// that depth, so 50 halves the bevel.
				RV_hGetAreaDepth lRt = hGetAreaDepth(lFirstPolygon, lDepth);
				lDepth = lRt.depth;
				if(!lRt.mark) break;
				lDepth *= format.Depth * 0.01;

				// Get Light Level
				ArrayList<PointF> lNormalStart = new ArrayList<PointF>();
				ArrayList<PointF> lNormalEnd = new ArrayList<PointF>();
				int lFirstPolygonSize = lFirstPolygon.size();
				for(int i=0; i<lFirstPolygonSize; ++i) {
					// For each vertex this yields two points: the inset vertex on the corner's
					// bisector at distance lDepth from the next edge, and its foot on that edge.
					ArrayList<PointF> lStartEndPoint = hGetAngularBisectorIntersectionPoint(lFirstPolygon.get((i+lFirstPolygonSize-1)%lFirstPolygonSize), lFirstPolygon.get(i), lFirstPolygon.get((i+1)%lFirstPolygonSize), lDepth);
					PointF lPointStart = lStartEndPoint.get(0);
					PointF lPointEnd = lStartEndPoint.get(1);
					lNormalStart.add(lPointStart);
					lNormalEnd.add(lPointEnd);		
				}		
				for(int i=0; i<lFirstPolygonSize; ++i) {
					// Direction from the edge foot to the inset vertex, used as this face's
					// normal.
					PointF lVectorNormalLine = new PointF(lNormalEnd.get(i).x-lNormalStart.get(i).x, lNormalEnd.get(i).y-lNormalStart.get(i).y);
					double lLengthNormalLine = Math.sqrt(hLengthSquared(lVectorNormalLine));					
					PointF lVectorUnitNormalLine = new PointF(lVectorNormalLine.x/(float)lLengthNormalLine, lVectorNormalLine.y/(float)lLengthNormalLine);					
					// Reflected light direction in degrees, computed as (720 - LightAngle - 180)
					// mod 360. Example: LightAngle 45 gives 135.
					double lAngleReflectedLight= Math.toRadians((720-format.LightAngle-180)%360);
					PointF lVectorUnitLight = new PointF((float)Math.cos(lAngleReflectedLight), (float)Math.sin(lAngleReflectedLight));	
					// The cosine between normal and light sets the shade. Below -0.01 the face
					// turns away: a dark grey from 0 to 0.1, more opaque the further it turns.
					// Otherwise it gets a light grey from 0.9 to 1. Example: 0.5 gives grey 0.95,
					// or R 242, and opacity 0.9 times Intensity/100.
					double lTemp = innerProduct(lVectorUnitNormalLine, lVectorUnitLight);
					double lFactor, lColorRGB, lTransparencyFactor, lTransparency;						
					lFactor = 0.1;
					lTransparencyFactor = 0.2;
					if(lTemp<-0.01) {
						lColorRGB= (1+lTemp) * lFactor;
						lTransparency= (1+Math.abs(lTemp))*lTransparencyFactor*format.Intensity*0.01;
					}
					else {
						lColorRGB= 1-lFactor+lTemp*lFactor;
						lTransparency= (1-lTransparencyFactor+lTemp*lTransparencyFactor)*format.Intensity*0.01;
					}
					int lNext = i+1;
					if(lNext == lFirstPolygonSize) lNext -= lFirstPolygonSize;
					// Face quad: the edge from vertex i to the next vertex, then back along the
					// two inset vertices.
					mPath.reset();
					mPath.moveTo(lFirstPolygon.get(i).x, lFirstPolygon.get(i).y);
					mPath.lineTo(lFirstPolygon.get(lNext).x, lFirstPolygon.get(lNext).y);
					mPath.lineTo(lNormalStart.get(lNext).x, lNormalStart.get(lNext).y);
					mPath.lineTo(lNormalStart.get(i).x, lNormalStart.get(i).y);
					mPath.close();
				
					int R = (int)Math.round(lColorRGB*255);
					// A grey outside 0 to 255 skips this face only.
					if(R>255 || R<0) continue;
					// The smooth-edge bevel fades each face from full transparency at the inset
					// edge to none at the outer edge. Other types paint the face in one flat grey.
					if(format.FillBevelType==FormatUnit.FillBevelSmoothEdge) {
						canvas.save();
						canvas.clipPath(mPath);
						int StartColor = Color.argb((int)(lTransparency*255), R, R, R);
						int EndColor = Color.argb(0, R, R, R);
						int[] colors = new int[2];
						float[] positions = new float[2];
						colors[0] = StartColor; positions[0] = 0.0f;
						colors[1] = EndColor; positions[1] = 1.0f;
						LinearGradient finalGradient = new LinearGradient(lNormalEnd.get(i).x, lNormalEnd.get(i).y, lNormalStart.get(i).x, lNormalStart.get(i).y, colors, positions, TileMode.MIRROR);
						mPaint.setShader(finalGradient);
						mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
						hDrawPath(canvas, mPath, mPaint);
						canvas.restore();
					}
					else {
						mPaint.setARGB((int)(255*lTransparency), R, R, R);
						mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		            	hDrawPath(canvas, mPath, mPaint);
					}
				}	
				// Without a split the whole remainder has been shaded, so the loop stops.
				// Otherwise it continues with the loop cut off at the crossing.
				if(!lDivided) break;
				lInitialPolygon = lSecondPolygon;
			}
			
			// An outline that reduced to nothing, such as a single point, leaves mPath holding the
			// last face.
			if(lPolygon.size()==0) break;
			
			// Leaves the full outline in mPath, so a following fill or stroke covers the whole
			// shape.
			mPath.reset();
			mPath.moveTo(lPolygon.get(0).x, lPolygon.get(0).y);
			for(int i=1; i<lPolygon.size(); ++i) {
				mPath.lineTo(lPolygon.get(i).x, lPolygon.get(i).y);
			}
			mPath.close();
			
		}
		break;
		case RenderInstruction.InsFillDonutOrSphere: // Spot fill
		{
			// Shading fill clipped to mPath. A donut bevel draws a horizontal light band across
			// the rectangle. Other bevels draw a light-to-dark linear gradient along the light
			// angle, and for simple fills they add a radial shade in the fill colour from the
			// centre.
			int formatIndex = renderIns.mParameters.FormatIndex;
			FormatUnit format = FormatsArray.get(formatIndex);
			mPaint = new Paint();
			int lUsage=1;
			float X, Y, W, H;
			if(!isAnimated) {
				 X = (float)(renderIns.mParameters.X);
				 Y = (float)(renderIns.mParameters.Y);
				 W = (float)(renderIns.mParameters.W);
				 H = (float)(renderIns.mParameters.H);
				 // IsCircularShape is read only for static units. Animated ones keep 1, which
				 // selects the smaller radial shade.
				 lUsage = renderIns.mParameters.IsCircularShape;
			}
			else {
				X = (float)(renderIns.mParameters.XV[0] * (1.0-mProgress) + renderIns.mParameters.XV[1]*mProgress);
				Y = (float)(renderIns.mParameters.YV[0] * (1.0-mProgress) + renderIns.mParameters.YV[1]*mProgress);
				W = (float)(renderIns.mParameters.WV[0] * (1.0-mProgress) + renderIns.mParameters.WV[1]*mProgress);
				H = (float)(renderIns.mParameters.HV[0] * (1.0-mProgress) + renderIns.mParameters.HV[1]*mProgress);
				
			}
			
			RectF rect = new RectF(X, Y, X+W, Y+H);
        	canvas.save();
        	// Clipping to mPath keeps the gradients inside the shape, and the restore at the end
        	// removes the clip.
        	canvas.clipPath(mPath);
        	if(format.FillBevelType==FormatUnit.FillBevelDonut) {
	        	double factor = 0.2;
	        	// Alpha combines Intensity, as a percentage, with the format alpha. Intensity 50
	        	// and Alpha 255 give 0.5, which becomes 127 after truncation.
	        	double lAlpha=(format.Intensity*0.01)*format.Alpha/255.0;
	        	// Depth, as a percentage, moves the white stop. Depth 30 gives a stop at 0.7: dark
	        	// held until 0.14, white at 0.7, and dark again at the right edge.
	        	double lStop = 1.0-format.Depth*0.01;
	        	int StartColor = Color.argb((int)(255*lAlpha), 0, 0, 0);
	        	int EndColor = Color.argb((int)(255*lAlpha), 255, 255, 255);
				int[] colors = new int[4];
				float[] positions = new float[4];
				colors[0] = StartColor; positions[0] = 0.0f;
				colors[1] = StartColor; positions[1] = (float)(lStop*factor);
				colors[2] = EndColor; positions[2] = (float)lStop;
				colors[3] = StartColor; positions[3] = 1.0f;
				// Runs left to right across the rectangle's width, and MIRROR reflects the pattern
				// beyond it.
				LinearGradient finalGradient = new LinearGradient(X, Y, X+W, Y, colors, positions, TileMode.MIRROR);
				mPaint.setShader(finalGradient);
				mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
				hDrawPath(canvas, mPath, mPaint);
        	}
        	else {
	        	int startColor = format.SimpleColor;
				PointF lCenterPoint = new PointF(rect.centerX(), rect.centerY());
				// The gradient's end points are the rectangle's extent along the light angle
				// through its centre.
				ArrayList<PointF> lStartEndPoint = hRatioInRectangle(rect, format.LightAngle, lCenterPoint);
				PointF lStartPoint = lStartEndPoint.get(0);
				PointF lEndPoint = lStartEndPoint.get(1);
	        	float lFillAlpha= (float)(format.Alpha/255.0);
	        	float lNewAlpha = lFillAlpha;
	        	// Non-simple fills use mid grey as the middle colour, with 0.8 of the alpha at the
	        	// edges and half the alpha in the middle.
	        	if(format.FillType!=FormatUnit.FT_SIMPLE) {
	        		lFillAlpha*=0.8;
	        		lNewAlpha*=0.5f;
	        		startColor = Color.rgb(128, 128, 128);
	        	}

	        	int[] colors = new int[5];
				float[] positions = new float[5];
				colors[0] = Color.argb((int)(lFillAlpha*255.0), 255, 255, 255); positions[0] = 0.0f;
				// 9a/(10-a) keeps the second stop at or just below the edge alpha: a of 1 gives 1,
				// and a of 0.5 gives about 0.47. Its position is 0.05 plus Intensity/1000.
				colors[1] = Color.argb((int)(9.0f*lFillAlpha/(10.0f-lFillAlpha)*255.0), 255, 255, 255); positions[1] = (float)(0.05+format.Intensity*0.001);
				colors[2] = Color.argb((int)(lNewAlpha*255.0), Color.red(startColor), Color.green(startColor), Color.blue(startColor)); positions[2] = 0.5f;
				// The dark stop sits at 0.85, plus up to 0.05 as Intensity falls: Intensity 100
				// gives 0.85 and Intensity 0 gives 0.9.
				colors[3] = Color.argb((int)(9.0f*lFillAlpha/(10.0f-lFillAlpha)*255.0), 0, 0, 0); positions[3] = (float)(0.85+(1-format.Intensity*0.01)*0.05);
				colors[4] = Color.argb((int)(lFillAlpha*255.0), 0, 0, 0); positions[4] = 1.0f;
				LinearGradient finalGradient = new LinearGradient(lStartPoint.x, lStartPoint.y, lEndPoint.x, lEndPoint.y, colors, positions, TileMode.MIRROR);
				mPaint.setShader(finalGradient);
				mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
				hDrawPath(canvas, mPath, mPaint);
				if(format.FillType==FormatUnit.FT_SIMPLE) {
				
					// The radius grows as Intensity falls: half the larger side times (2 -
					// Intensity/100), then times 0.75 for circular use or 2 otherwise. Example: W
					// 100, H 60, Intensity 50 and usage 1 give 50*1.5*0.75, which is 56.25.
					float lRadius=(float)(Math.max(W, H)*0.5*(2-format.Intensity*0.01));
					lRadius*=((lUsage==1)?0.75:2.0);
					
					//round shade
					if(lRadius<=0.0) lRadius=1;
					colors = new int[4];
					positions = new float[4];
					colors[0] = Color.argb((int)(lFillAlpha*255.0), Color.red(startColor), Color.green(startColor), Color.blue(startColor)); positions[0] = 0.0f;
					colors[1] = Color.argb((int)(lFillAlpha*255.0/2.0), Color.red(startColor), Color.green(startColor), Color.blue(startColor)); positions[1] = 0.5f;
					colors[2] = Color.argb((int)(lFillAlpha*255.0/10.0), Color.red(startColor), Color.green(startColor), Color.blue(startColor)); positions[2] = 0.8f;
					colors[3] = Color.argb(0, Color.red(startColor), Color.green(startColor), Color.blue(startColor)); positions[3] = 1.0f;
					RadialGradient finalGradient1 = new RadialGradient(lCenterPoint.x, lCenterPoint.y, lRadius, colors, positions, TileMode.REPEAT);
					mPaint.setShader(finalGradient1);
					mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
					hDrawPath(canvas, mPath, mPaint);

				}
        	}
			
			
			canvas.restore();
		}
		break;
		case RenderInstruction.InsFillRadientGradient: //Rayed fill
		{
			// Radial shading for pie slices, rings and border rings, painted over mPath. The
			// centre is fixed for static units and blended for animated ones. Radii, usage and the
			// HEP values are read unblended in both cases.
			int formatIndex = renderIns.mParameters.FormatIndex;
			FormatUnit format = FormatsArray.get(formatIndex);
			mPaint = new Paint();
			float lCenterX = (float)(renderIns.mParameters.CX);
			float lCenterY = (float)(renderIns.mParameters.CY);
			float CX=0, CY=0, InnerRadius=0, OuterRadius=0;
			int lUsage=0, lHEP=0, lExtraDepth=0, lExtraIntensity=0;
			if(!isAnimated) {
	        	CX = (float)(renderIns.mParameters.CX);
	        	CY = (float)(renderIns.mParameters.CY);
	        	InnerRadius = (float)(renderIns.mParameters.InnerRadius);
	        	OuterRadius = (float)(renderIns.mParameters.OuterRadius);
	        	lUsage=renderIns.mParameters.RGUsage;
	        	lHEP = renderIns.mParameters.HEP;
	        	// HEP 1 supplies a separate depth and intensity, which only the border ring uses.
	        	if(lHEP==1) {
	        		lExtraDepth = renderIns.mParameters.ExtraDepth;
	        		lExtraIntensity=renderIns.mParameters.ExtraIntensity;
	        	}
        	}
			else {
	        	CX = (float)(renderIns.mParameters.CXV[0] * (1.0-mProgress) + renderIns.mParameters.CXV[1]*mProgress);
	        	CY = (float)(renderIns.mParameters.CYV[0] * (1.0-mProgress) + renderIns.mParameters.CYV[1]*mProgress);
	        	InnerRadius = (float)(renderIns.mParameters.InnerRadius);
	        	OuterRadius = (float)(renderIns.mParameters.OuterRadius);
	        	lUsage=renderIns.mParameters.RGUsage;
	        	lHEP = renderIns.mParameters.HEP;
	        	if(lHEP==1) {
	        		lExtraDepth = renderIns.mParameters.ExtraDepth;
	        		lExtraIntensity=renderIns.mParameters.ExtraIntensity;
	        	}
			}
			
			// Swaps the radii so OuterRadius ≥ InnerRadius. Pie-slice and ring usages need them
			// to differ, because RadialGradient rejects a radius of 0.
			if(OuterRadius < InnerRadius) { float ltemp = OuterRadius; OuterRadius=InnerRadius; InnerRadius = ltemp;}
				
			float lStop, lStopFactor;
			switch(lUsage) {
			case FormatUnit.RGRing:
			{
        		// Ring alpha is Intensity, as a percentage, times the format alpha. Each band runs
        		// from black on its inner side to white on its outer side.
        		double lAlpha = format.Intensity*0.01 * format.Alpha / 255.0;
        		lStopFactor = (float)(1-format.Depth*0.01);
				int[] colors = new int[2];
				float[] positions = new float[2];
				colors[0] = Color.argb((int)(255*lAlpha), 0, 0, 0); positions[0] = 0.0f;
				colors[1] = Color.argb((int)(255*lAlpha), 255, 255, 255); positions[1] = 1.0f;
				// The ring gradient's radius is the band width, repeated or mirrored outward from
				// the centre. Usages other than pie slice, ring and border ring draw nothing.
				RadialGradient finalGradient = new RadialGradient(CX, CY, OuterRadius-InnerRadius, colors, positions, TileMode.MIRROR);
				mPaint.setShader(finalGradient);
				mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
				hDrawPath(canvas, mPath, mPaint);
			}
			break;
			case FormatUnit.RGPieSlice:
			{
        		double lAlpha = format.Intensity*0.01 * format.Alpha / 255.0;
        		// Pie slice: dark, then white at 1 - Depth/100, then dark at the band width,
        		// repeating. Depth 40 puts white at 0.6 of the band.
        		lStop = (float)(1-format.Depth*0.01);
				int[] colors = new int[3];
				float[] positions = new float[3];
				colors[0] = Color.argb((int)(255*lAlpha), 0, 0, 0); positions[0] = 0.0f;
				colors[1] = Color.argb((int)(255*lAlpha), 255, 255, 255); positions[1] = lStop;
				colors[2] = Color.argb((int)(255*lAlpha), 0, 0, 0); positions[2] = 1.0f;
				RadialGradient finalGradient = new RadialGradient(CX, CY, OuterRadius-InnerRadius, colors, positions, TileMode.REPEAT);
				mPaint.setShader(finalGradient);
				mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
				hDrawPath(canvas, mPath, mPaint);
			}
				break;
			case FormatUnit.RG_BORDERRING:
			{
				double lAlpha;
				if(lHEP==0) {
					lAlpha = format.Intensity*0.01 * format.Alpha / 255.0;
					lStop = (float)(format.Depth*0.01);
				}
				else
				{
					lAlpha = lExtraIntensity*0.01 * format.Alpha / 255.0;
					lStop = (float)(lExtraDepth*0.01);
				}
				// The border ring gradient spans the whole outer radius. It is dark up to the
				// inner radius, white at Depth percent across the band, and dark at the outer
				// edge. Example: inner 40, outer 100 and Depth 50 give an inner stop of 0.4 and an
				// offset of 30, so white falls at 0.7.
				float lInnerStop = InnerRadius / OuterRadius;
				float lStopOffset = (OuterRadius - InnerRadius)*lStop;
				float lNewStop = (InnerRadius + lStopOffset)/OuterRadius;
				int[] colors = new int[4];
				float[] positions = new float[4];
				colors[0] = Color.argb((int)(255*lAlpha), 0, 0, 0); positions[0] = 0.0f;
				colors[1] = Color.argb((int)(255*lAlpha), 0, 0, 0); positions[1] = lInnerStop;
				colors[2] = Color.argb((int)(255*lAlpha), 255, 255, 255); positions[2] = lNewStop;
				colors[3] = Color.argb((int)(255*lAlpha), 0, 0, 0); positions[3] = 1.0f;
				RadialGradient finalGradient = new RadialGradient(CX, CY, OuterRadius-0, colors, positions, TileMode.MIRROR);
				mPaint.setShader(finalGradient);
				mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
				hDrawPath(canvas, mPath, mPaint);
			}
			break;
			}
		}
		break;
		case RenderInstruction.InsFillDonut2Rect: //horiz fill
		{
			// Bevel fill along the instruction's StartPoint to EndPoint, clipped to mPath. The
			// colours run dark, then white at 1 - Depth/100, then dark. Intensity and alpha
			// combine as in the spot fill.
			int formatIndex = renderIns.mParameters.FormatIndex;
			FormatUnit format = FormatsArray.get(formatIndex);
			mPaint = new Paint();
			double lAlpha = format.Intensity*0.01 * format.Alpha / 255.0;
    		float lStop = (float)(1-format.Depth*0.01);
			int[] colors = new int[3];
			float[] positions = new float[3];
			colors[0] = Color.argb((int)(255*lAlpha), 0, 0, 0); positions[0] = 0.0f;
			colors[1] = Color.argb((int)(255*lAlpha), 255, 255, 255); positions[1] =lStop;
			colors[2] = Color.argb((int)(255*lAlpha), 0, 0, 0); positions[2] = 1.0f;
			LinearGradient finalGradient = new LinearGradient(renderIns.mParameters.StartPoint.x, renderIns.mParameters.StartPoint.y, renderIns.mParameters.EndPoint.x, renderIns.mParameters.EndPoint.y, colors, positions, TileMode.MIRROR);
			mPaint.setShader(finalGradient);
			mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        	canvas.save();
        	canvas.clipPath(mPath);
			hDrawPath(canvas, mPath, mPaint);
        	canvas.restore();
		}
		break;
		case RenderInstruction.InsFillBorderMetallic: //Cylinder fill
		{
			int formatIndex = renderIns.mParameters.FormatIndex;
			FormatUnit format = FormatsArray.get(formatIndex);
			mPaint = new Paint();
        	// Metallic shading around CX,CY with the given Radius, where BorderUse picks the ring.
        	// Alphas are fixed, and the format supplies only the tint colour for the outer ring.
        	double CXD = renderIns.mParameters.CX;
        	double CYD = renderIns.mParameters.CY;
        	double mRadius = renderIns.mParameters.Radius;
        	int borderUse = renderIns.mParameters.BorderUse;
			
			// gradients run along fixed diagonals (angles in radians)
			switch(borderUse) {
			case FormatUnit.BSS_METALLIC_OUTER_RING:
        	{
        		double lAlpha = 0.4;
        		double startPointX = CXD + Math.cos(3.92699075)*mRadius;
        		double startPointY = CYD + Math.sin(3.92699075)*mRadius;
        		double endPointX = CXD + Math.cos(0.78539815)*mRadius;
        		double endPointY = CYD + Math.sin(0.78539815)*mRadius;
				int[] colors = new int[2];
				float[] positions = new float[2];
				
				colors[0] = Color.argb((int)(255*lAlpha), 0, 0, 0); positions[0] = 0.0f;
				colors[1] = Color.argb((int)(255*lAlpha), 255, 255, 255); positions[1] = 1.0f;
				LinearGradient finalGradient = new LinearGradient((float)startPointX, (float)startPointY, (float)endPointX, (float)endPointY, colors, positions, TileMode.CLAMP);
				mPaint.setShader(finalGradient);
				mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
				hDrawPath(canvas, mPath, mPaint);
            	
        		// A second pass tints the outer ring with the format colour, fading in over the
        		// first fifth and out over the last fifth. It runs along the opposite diagonal at
        		// 0.3 of the radius.
        		double lRadius = mRadius*0.3;
        		int color = format.SimpleColor;
        		startPointX = CXD + Math.cos(2.3561944500000003)*lRadius;
        		startPointY = CYD + Math.sin(2.3561944500000003)*lRadius;
        		endPointX = CXD + Math.cos(5.49778705)*lRadius;
        		endPointY = CYD + Math.sin(5.49778705)*lRadius;
        		colors = new int[4];
        		positions = new float[4];
        		
        		colors[0] = Color.argb(0, Color.red(color), Color.green(color), Color.blue(color)); positions[0] = 0.0f;
        		colors[1] = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color)); positions[1] = 0.2f;
        		colors[2] = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color)); positions[2] = 0.8f;
        		colors[3] = Color.argb(0, Color.red(color), Color.green(color), Color.blue(color)); positions[3] = 1.0f;
        		
        		finalGradient = new LinearGradient((float)startPointX, (float)startPointY, (float)endPointX, (float)endPointY, colors, positions, TileMode.CLAMP);
        		mPaint.setShader(finalGradient);
        		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        		hDrawPath(canvas, mPath, mPaint);
        	}
        	break;
			case FormatUnit.BSS_METALLIC_MIDDLE_RING:
        	{
        		double lAlpha = 0.6;
        		// Middle ring: white, then black at 0.3, then white again. It runs from a point at
        		// 0.2 of the radius to the full radius on the far side.
        		double lRadius = mRadius*0.2;
        		float lStop = 0.3f;
        		double startPointX = CXD + Math.cos(3.92699075)*lRadius;
        		double startPointY = CYD + Math.sin(3.92699075)*lRadius;
        		double endPointX = CXD + Math.cos(0.78539815)*mRadius;
        		double endPointY = CYD + Math.sin(0.78539815)*mRadius;
				int[] colors = new int[3];
				float[] positions = new float[3];
				
				colors[0] = Color.argb((int)(255*lAlpha), 255, 255, 255); positions[0] = 0.0f;
				colors[1] = Color.argb((int)(255*lAlpha), 0, 0, 0); positions[1] = lStop;
				colors[2] = Color.argb((int)(255*lAlpha), 255, 255, 255); positions[2] = 1.0f;
				LinearGradient finalGradient = new LinearGradient((float)startPointX, (float)startPointY, (float)endPointX, (float)endPointY, colors, positions, TileMode.CLAMP);
				mPaint.setShader(finalGradient);
				mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
				hDrawPath(canvas, mPath, mPaint);
        	}
            break;			
			// Case 1 and any unlisted value shade the inner ring, at the radius minus Thickness,
			// with a plain dark-to-white gradient.
			case 1:
			default:
			{
        		double lAlpha = 0.4;
        		double lRadius = mRadius - renderIns.mParameters.Thickness;
        		double startPointX = CXD + Math.cos(3.92699075)*lRadius;
        		double startPointY = CYD + Math.sin(3.92699075)*lRadius;
        		double endPointX = CXD + Math.cos(0.78539815)*lRadius;
        		double endPointY = CYD + Math.sin(0.78539815)*lRadius;
				int[] colors = new int[2];
				float[] positions = new float[2];
				colors[0] = Color.argb((int)(255*lAlpha), 0, 0, 0); positions[0] = 0.0f;
				colors[1] = Color.argb((int)(255*lAlpha), 255, 255, 255); positions[1] = 1.0f;
				LinearGradient finalGradient = new LinearGradient((float)startPointX, (float)startPointY, (float)endPointX, (float)endPointY, colors, positions, TileMode.CLAMP);
				mPaint.setShader(finalGradient);
				mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
				hDrawPath(canvas, mPath, mPaint);
			}
            break;
			}
		}
		break;
		case RenderInstruction.InsApplyLineFormat: //Stroke
		{
			// Strokes mPath with the format's colour, alpha, thickness and dash style. mPaint is
			// replaced, so the join recorded by InsSetLineJoin is applied again here, and
			// Thickness overrides any earlier InsSetLineWidth.
			int formatIndex = renderIns.mParameters.FormatIndex;
			FormatUnit format = FormatsArray.get(formatIndex);        		
			mPaint = new Paint();
			int R = Color.red(format.SimpleColor);
			int G = Color.green(format.SimpleColor);
			int B = Color.blue(format.SimpleColor);
			mPaint.setARGB(format.Alpha, R, G, B);
			mPaint.setStyle(Paint.Style.STROKE);
			switch(mCurrentLineJoinType) {
			case 0:
				mPaint.setStrokeJoin(Paint.Join.MITER);
				break;
			case 1:
				mPaint.setStrokeJoin(Paint.Join.BEVEL);
				break;
			case 2:
				mPaint.setStrokeJoin(Paint.Join.ROUND);
				break;
			}
			
			int lLineWidth = format.Thickness;
			// A thickness below 1 is drawn 1 pixel wide.
			if(lLineWidth<1) lLineWidth = 1;
			mPaint.setStrokeWidth((float)lLineWidth);
			// Style 0 is solid. Other values index the pattern tables: gLinePatterns gives the
			// dash intervals, which DashPathEffect requires to be an even count of at least two,
			// and gLinePatternDashNumbers gives the phase.
			if(format.Style!=0) {
				DashPathEffect lLineEffect = new DashPathEffect(FormatUnit.gLinePatterns[format.Style],FormatUnit.gLinePatternDashNumbers[format.Style]);
				mPaint.setPathEffect(lLineEffect);
			}
			mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			hDrawPath(canvas, mPath, mPaint);
		}
		break;
		case RenderInstruction.InsAddFormatedText:
		{
    		// Draws text with the format's font, colour and pixel size. Style bits mean 1 bold, 2
    		// italic, 4 underline and 8 strike-through.
    		int formatIndex = renderIns.mParameters.FormatIndex;
    		FormatUnit format = FormatsArray.get(formatIndex);
    		mPaint = new Paint();
    		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    		String lFontName = format.Name;
    		Typeface typeface = TextFontUtils.getTypeface(MstrApplication.getInstance().getContext(), lFontName);
    		mPaint.setTypeface(Typeface.create(typeface, Typeface.NORMAL));
    		// Bits 1 and 2 together choose bold italic. Whichever style applies replaces the plain
    		// typeface set just above.
    		if((format.Style&1)!=0 && (format.Style&2)!=0) mPaint.setTypeface(Typeface.create(typeface,Typeface.BOLD_ITALIC));
    		else if((format.Style&2)!=0) mPaint.setTypeface(Typeface.create(typeface,Typeface.ITALIC));
    		else if((format.Style&1)!=0) mPaint.setTypeface(Typeface.create(typeface,Typeface.BOLD));
			int R = Color.red(format.TextColor); int G= Color.green(format.TextColor); int B= Color.blue(format.TextColor);
			mPaint.setARGB(format.Alpha, R, G, B);				
			// With left alignment, X,Y marks the start of the text baseline.
			mPaint.setTextAlign(Paint.Align.LEFT);
			float lTextPixelSize = (float)(format.Size);
			mPaint.setTextSize(lTextPixelSize);
			if((format.Style & 0x0C)!=0) {
				if((format.Style&4)!=0) mPaint.setUnderlineText(true);
				if((format.Style&8)!=0) mPaint.setStrikeThruText(true);
			}
			float startX = (float)(renderIns.mParameters.X);
			float startY = (float)(renderIns.mParameters.Y);
			// Rotations FR_90 to FR_315 draw relative to the origin moved by InsRotate, which must
			// come first or mCurrentRotationCenter is null. Other values draw nothing.
			switch(format.Rotation){
			case FormatUnit.FR_NORMAL:
				canvas.drawText(renderIns.mParameters.Text, startX, startY, mPaint);
				break;
			case FormatUnit.FR_90:case FormatUnit.FR_180:case FormatUnit.FR_270:case FormatUnit.FR_45:case FormatUnit.FR_315:
			{
				// The canvas is already translated to the rotation centre, so the position is made
				// relative to that centre.
				float xoffset = startX - mCurrentRotationCenter.x;
				float yoffset = startY - mCurrentRotationCenter.y;
				canvas.drawText(renderIns.mParameters.Text, xoffset, yoffset, mPaint);
			}
			break;
			}
		}
		break;
        case RenderInstruction.InsClip: //"stop clipping",
			mIsCliped = false;
			break;  
        case RenderInstruction.InsScale:
        {
            float x = (float)(renderIns.mParameters.X);
            float y = (float)(renderIns.mParameters.Y);
            // Scales the canvas for every later drawing call until a restore, so later path
            // coordinates are scaled too.
            canvas.scale(x, y);
        }
            break;
        case RenderInstruction.InsRotate: //"translate" and rotate
        {
        	float x = (float)(renderIns.mParameters.X);
        	float y = (float)(renderIns.mParameters.Y);
        	double radian = renderIns.mParameters.Radian;
        	// Radians are converted to degrees for Canvas.rotate, where positive angles turn
        	// clockwise on screen.
        	float degress = (float)Math.toDegrees(radian);
        	// Translates before rotating, so the rotation turns about the new origin. Text for
        	// rotations FR_90 to FR_315 relies on this centre.
        	mCurrentRotationCenter = new PointF(x,y);
        	canvas.translate(x,y);
        	canvas.rotate(degress);
        }
        	break;
        case RenderInstruction.InsSaveState:
        {
            // Pairs with InsRestoreState. Canvas.restore throws when it has no save to match.
            canvas.save();
        }
            break;
        case RenderInstruction.InsRestoreState:
            canvas.restore();
            mIsCliped = false;
            break;			
            case RenderInstruction.InsApplyBeveledFrameToRectangle:
            	// Draws a bevelled frame around a rectangle, turned by RotateAngle radians about
            	// its centre. The outer and inset rectangles form two six-point bands, left-top
            	// and right-bottom, each filled with its own colour and alpha. Both outlines are
            	// then stroked in light grey at half the left-top alpha.
            	mPaint = new Paint();
        	{
        		float X, Y, W, H;
        		if(!isAnimated) {
		        	X = (float)(renderIns.mParameters.X);
		        	Y = (float)(renderIns.mParameters.Y);
		        	W = (float)(renderIns.mParameters.W);
		        	H = (float)(renderIns.mParameters.H);
	        	}
	        	else
	        	{
	        		X = (float)(renderIns.mParameters.XV[0] * (1.0-mProgress) + renderIns.mParameters.XV[1]*mProgress);
					Y = (float)(renderIns.mParameters.YV[0] * (1.0-mProgress) + renderIns.mParameters.YV[1]*mProgress);
					W = (float)(renderIns.mParameters.WV[0] * (1.0-mProgress) + renderIns.mParameters.WV[1]*mProgress);
					H = (float)(renderIns.mParameters.HV[0] * (1.0-mProgress) + renderIns.mParameters.HV[1]*mProgress);
	        	}
        		RectF rect = new RectF(X, Y, X+W, Y+H);
            	double lRotationAngle=renderIns.mParameters.RotateAngle;
            	int llBevelDepth = renderIns.mParameters.BevelDepth;
            	int lrLTColor = renderIns.mParameters.LTColor;
            	int lLTAlpha = renderIns.mParameters.LTAlpha;
            	int lrRBColor = renderIns.mParameters.RBColor;
            	int lRBAlpha=renderIns.mParameters.RBAlpha;

        		
        		PointF lDeviceAnchor = new PointF(rect.centerX(), rect.centerY());
        		RectF lInnerRect = new RectF(rect);
            	// Insets by BevelDepth on each side, capped at half the width and half the height
            	// so the inner rectangle cannot flip. Example: 100 by 20 with depth 15 gives
            	// insets of 15 and 10.
            	hImplode(lInnerRect, llBevelDepth, llBevelDepth);
        		
            	ArrayList<PointF> lOutterPolygon = new ArrayList<PointF>();
            	lOutterPolygon.add(hRotateAndClone(new PointF(rect.left, rect.top), lDeviceAnchor, lRotationAngle));
            	lOutterPolygon.add(hRotateAndClone(new PointF(rect.right, rect.top), lDeviceAnchor, lRotationAngle));
            	lOutterPolygon.add(hRotateAndClone(new PointF(rect.right, rect.bottom), lDeviceAnchor, lRotationAngle));
            	lOutterPolygon.add(hRotateAndClone(new PointF(rect.left, rect.bottom), lDeviceAnchor, lRotationAngle));
        		
            	ArrayList<PointF> lInnterPolygon = new ArrayList<PointF>();
            	lInnterPolygon.add(hRotateAndClone(new PointF(lInnerRect.left, lInnerRect.top), lDeviceAnchor, lRotationAngle));
            	lInnterPolygon.add(hRotateAndClone(new PointF(lInnerRect.right, lInnerRect.top), lDeviceAnchor, lRotationAngle));
            	lInnterPolygon.add(hRotateAndClone(new PointF(lInnerRect.right, lInnerRect.bottom), lDeviceAnchor, lRotationAngle));
            	lInnterPolygon.add(hRotateAndClone(new PointF(lInnerRect.left, lInnerRect.bottom), lDeviceAnchor, lRotationAngle));
            	
            	
            	ArrayList<PointF> lLeftTop = new ArrayList<PointF>();
        		// Left-top band: outer bottom-left, inner bottom-left, inner top-left, inner
        		// top-right, outer top-right, then outer top-left.
        		lLeftTop.add(hRotateAndClone(new PointF(rect.left, rect.bottom), lDeviceAnchor, lRotationAngle));
                lLeftTop.add(hRotateAndClone(new PointF(lInnerRect.left, lInnerRect.bottom), lDeviceAnchor, lRotationAngle));
                lLeftTop.add(hRotateAndClone(new PointF(lInnerRect.left, lInnerRect.top), lDeviceAnchor, lRotationAngle));
                lLeftTop.add(hRotateAndClone(new PointF(lInnerRect.right, lInnerRect.top), lDeviceAnchor, lRotationAngle));
                lLeftTop.add(hRotateAndClone(new PointF(rect.right, rect.top), lDeviceAnchor, lRotationAngle));
                lLeftTop.add(hRotateAndClone(new PointF(rect.left, rect.top), lDeviceAnchor, lRotationAngle));
                // hDrawPolygon rebuilds mPath from the band, and the fill below paints it.
                hDrawPolygon(canvas, lLeftTop, false, false);
                mPaint.setARGB(lLTAlpha, Color.red(lrLTColor), Color.green(lrLTColor), Color.blue(lrLTColor));
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            	hDrawPath(canvas, mPath, mPaint);
            	
            	
            	ArrayList<PointF> lRightBottom = new ArrayList<PointF>();
            	lRightBottom.add(hRotateAndClone(new PointF(rect.left, rect.bottom), lDeviceAnchor, lRotationAngle));
            	lRightBottom.add(hRotateAndClone(new PointF(lInnerRect.left, lInnerRect.bottom), lDeviceAnchor, lRotationAngle));
            	lRightBottom.add(hRotateAndClone(new PointF(lInnerRect.right, lInnerRect.bottom), lDeviceAnchor, lRotationAngle));
            	lRightBottom.add(hRotateAndClone(new PointF(lInnerRect.right, lInnerRect.top), lDeviceAnchor, lRotationAngle));
            	lRightBottom.add(hRotateAndClone(new PointF(rect.right, rect.top), lDeviceAnchor, lRotationAngle));
            	lRightBottom.add(hRotateAndClone(new PointF(rect.right, rect.bottom), lDeviceAnchor, lRotationAngle));
            	hDrawPolygon(canvas, lRightBottom, false, false);
            	mPaint.setARGB(lRBAlpha, Color.red(lrRBColor), Color.green(lrRBColor), Color.blue(lrRBColor));
            	mPaint.setStyle(Paint.Style.FILL);
            	hDrawPath(canvas, mPath, mPaint);
            	
            	
            	mPaint.setStyle(Paint.Style.STROKE);
            	mPaint.setARGB(lLTAlpha/2, 230, 230, 230);
            	mPaint.setStrokeWidth(1.0f);
            	// With both flags set, hDrawPolygon moves coordinates shared with a neighbouring
            	// point by half a pixel before the one-pixel outline is stroked.
            	hDrawPolygon(canvas, lOutterPolygon, true, true);
            	hDrawPath(canvas, mPath, mPaint);
            	hDrawPolygon(canvas, lInnterPolygon, true, true);
            	hDrawPath(canvas, mPath, mPaint);

        	}
		break;
		default:
			break;
		}
	}
    /**
     * Returns a new point rotated by iRadian about irAnchor, using the standard rotation matrix,
     * and leaves the input unchanged. Example: (2,0) rotated about (1,0) by pi/2 gives (1,1).
     */
    public PointF hRotateAndClone(PointF point, PointF irAnchor, double iRadian) {
    	float lXDist = point.x - irAnchor.x;
    	float lYDist = point.y - irAnchor.y;
    	PointF lPoint = new PointF();
    	lPoint.x = (float) (irAnchor.x+ Math.cos(iRadian) * lXDist - Math.sin(iRadian) * lYDist);
    	lPoint.y = (float) (irAnchor.y + Math.sin(iRadian)* lXDist + Math.cos(iRadian)* lYDist);
    	return lPoint;
    }
    /**
     * Shrinks rect in place, each offset capped at half the matching size. Width 10 with offset 8
     * shrinks by 5 per side, down to zero width.
     */
    public RectF hImplode(RectF rect, float iXOffset, float iYOffset) {
    	return hExplode(rect, -(iXOffset*2>rect.width()? rect.width()/2 : iXOffset ),
    			-(iYOffset*2>rect.height()?rect.height()/2 : iYOffset));
    }
    /**
     * Grows rect in place by the offsets on every side and returns the same object.
     */
    public RectF hExplode(RectF rect, float iXOffset, float iYOffset) {
    	rect.left -= iXOffset;
    	rect.top -= iYOffset;
    	rect.right += iXOffset;
    	rect.bottom += iYOffset;
    	return rect;
    }
    /**
     * Returns two points for the corner at B. The end point lies on edge BC at a distance set by
     * the corner angle. The start point is that end point moved depth along BC turned by +90
     * degrees, which puts it on the bisector of angle ABC. Example: A(0,10), B(0,0), C(10,0) and
     * depth d give end (d,0) and start (d,d).
     */
    public ArrayList<PointF> hGetAngularBisectorIntersectionPoint(PointF vectorA, PointF vectorB, PointF vectorC, double depth) {
    	PointF lVectorBA= new PointF(vectorA.x-vectorB.x, vectorA.y-vectorB.y);
    	PointF lVectorBC= new PointF(vectorC.x-vectorB.x, vectorC.y-vectorB.y);
    	double lLengthBA=Math.sqrt(hLengthSquared(lVectorBA));
    	double lLengthBC=Math.sqrt(hLengthSquared(lVectorBC));
    	PointF lVectorUnitBA = new PointF(lVectorBA.x/(float)lLengthBA, lVectorBA.y/(float)lLengthBA);
    	PointF lVectorUnitBC = new PointF(lVectorBC.x/(float)lLengthBC, lVectorBC.y/(float)lLengthBC);
    	double lLength;
    	// When both unit vectors have nearly the same x, the x-difference formula would divide by
    	// about zero, so the y components are used instead.
    	if(Math.abs(lVectorUnitBA.x-lVectorUnitBC.x)<0.01)	lLength = (lVectorUnitBC.x+lVectorUnitBA.x)*depth/(lVectorUnitBA.y-lVectorUnitBC.y);
    	else lLength = (lVectorUnitBC.y+lVectorUnitBA.y)*depth/(lVectorUnitBC.x-lVectorUnitBA.x);
    	PointF oPointEnd=new PointF(0,0); PointF oPointStart = new PointF(0,0);
    	oPointEnd.x= (float)(vectorB.x+lVectorUnitBC.x*lLength);
    	oPointEnd.y= (float)(vectorB.y+lVectorUnitBC.y*lLength);
    	oPointStart.x=(float)(oPointEnd.x+(-lVectorUnitBC.y)*depth);
    	oPointStart.y=(float)(oPointEnd.y+lVectorUnitBC.x*depth);
    	ArrayList<PointF> lStartEndPoints = new ArrayList<PointF>();
    	lStartEndPoints.add(oPointStart);
    	lStartEndPoints.add(oPointEnd);
    	return lStartEndPoints;
	}
    /**
     * Intersects segments AB and CD. Key -1 means collinear, 0 parallel, 1 a crossing on both
     * segments, and 2 lines that cross outside at least one segment. Parallel means a cross
     * product magnitude under 0.01. The crossing is written into vectorSection and returned with
     * it; for keys -1 and 0 the point is left as passed in.
     */
    public RV_hLineInterSection hLineInterSection(PointF vectorA, PointF vectorB, PointF vectorC, PointF vectorD, PointF vectorSection, boolean bExclude) {
    	PointF vectorAB = new PointF(vectorB.x-vectorA.x, vectorB.y-vectorA.y);
    	PointF vectorCD = new PointF(vectorD.x-vectorC.x, vectorD.y-vectorC.y);
    	RV_hLineInterSection section;
    	if(Math.abs(hCrossProduct(vectorAB, vectorCD))<0.01) {
    		PointF vectorAC = new PointF(vectorC.x-vectorA.x, vectorC.y-vectorA.y);
    		if(Math.abs(hCrossProduct(vectorAB, vectorAC))<0.01) {	section = new RV_hLineInterSection(-1, vectorSection); }
    		else { section = new RV_hLineInterSection(0, vectorSection); }
    	}
    	else {
    		PointF vectorCA =new PointF(vectorA.x-vectorC.x, vectorA.y-vectorC.y);
    		// Parameter along AB: s = (CD × CA) / (AB × CD). Example: A(0,0), B(2,0), C(1,-1),
    		// D(1,1) give s = 2/4 = 0.5, so the crossing is (1,0).
    		float lS = hCrossProduct(vectorCD, vectorCA) / hCrossProduct(vectorAB, vectorCD);
    		vectorSection.x = vectorA.x + vectorAB.x * lS;
    		vectorSection.y = vectorA.y + vectorAB.y * lS;
    		if(hIsOnSegment(vectorSection, vectorA, vectorB, bExclude) && hIsOnSegment(vectorSection, vectorC, vectorD, bExclude))
    			section = new RV_hLineInterSection(1, vectorSection);
    		else
    			section =  new RV_hLineInterSection(2, vectorSection);
    	}
    	return section;
    }
    /**
     * Checks only that A lies between B and C along x, or along y when BC is vertical; it does not
     * test distance from the line. With bExclude false the tolerance is negative, so end points
     * count as on the segment. With true, points within 0.01 of an end are rejected.
     */
    public boolean hIsOnSegment(PointF vectorA, PointF vectorB, PointF vectorC, boolean bExclude) {
    	double lTolerance = 0.01;
    	if(!bExclude) lTolerance = -0.01;
    	if(Math.abs(vectorB.x-vectorC.x)<0.01) {	
    		if((vectorA.y-vectorB.y)>lTolerance && (vectorC.y-vectorA.y)>lTolerance)
        		return true;
        	if((vectorA.y-vectorC.y)>lTolerance && (vectorB.y-vectorA.y)>lTolerance)
        		return true;
    	}
    	else {
        	if ((vectorA.x - vectorB.x) > lTolerance && (vectorC.x - vectorA.x) > lTolerance)
        		return true;
        	if ((vectorA.x - vectorC.x) > lTolerance && (vectorB.x - vectorA.x) > lTolerance)
        		return true;
    	}
    	return false;
    }
    /**
     * Points within 0.01 of each other on both axes count as equal.
     */
    public boolean hIsFPointsEqual(PointF vectorA, PointF vectorB) {
    	return Math.abs(vectorA.x - vectorB.x)<0.01 && Math.abs(vectorA.y - vectorB.y)<0.01;
    }
    public double hDistance(PointF vectorA, PointF vectorB) {
    	return Math.sqrt((vectorA.x - vectorB.x)*(vectorA.x - vectorB.x)+(vectorA.y - vectorB.y)*(vectorA.y - vectorB.y));
    }
    /**
     * Twice the signed area of triangle ABC, summed from cross products. The sign follows the
     * winding. Example: (0,0), (1,0), (0,1) give 1.
     */
    public float hGetTriangleAreaDouble(PointF vectorA, PointF vectorB, PointF vectorC) {
    	return hCrossProduct(vectorA,vectorB)+hCrossProduct(vectorB,vectorC)+hCrossProduct(vectorC,vectorA);
    }
    
    /**
     * For edges AB, BC and CD, finds where the corner bisectors at B and C meet, and that point's
     * distance to BC, which bounds how deep an inset of edge BC can go. mark false means AB and BC
     * are collinear with AB parallel to CD, so no depth exists. orBisectorPoint is filled and
     * returned, and orDistance is not read.
     */
    public RV_hGetBisectorPointAndDepth hGetBisectorPointAndDepth(PointF vectorA, PointF vectorB, PointF vectorC, PointF vectorD, PointF orBisectorPoint, double orDistance) {
    	double val = 0.0;
    	boolean mark;
    	PointF lVectorAB =new PointF (vectorB.x-vectorA.x, vectorB.y-vectorA.y);
    	PointF lVectorCD =new PointF (vectorD.x-vectorC.x, vectorD.y-vectorC.y);
    	PointF lVectorBC =new PointF (vectorC.x-vectorB.x, vectorC.y-vectorB.y);
    	double lLengthBC=Math.sqrt(hLengthSquared(lVectorBC));
    	double lABCrossCD=hCrossProduct(lVectorAB, lVectorCD);
    	
    	// Non-parallel AB and CD meet at E, and triangle BCE supplies the circle.
    	if(lABCrossCD>0.01 || lABCrossCD<-0.01) {
    		PointF lE = new PointF(0,0);
    		RV_hLineInterSection rt = hLineInterSection(vectorA, vectorB, vectorC, vectorD, lE, false);
    		lE = rt.Intersection;
    		double lLengthBE = hDistance(vectorB, lE), lLengthCE = hDistance(vectorC, lE);

    		// A negative AB × CD uses the incircle of BCE, whose centre is weighted by the
    		// opposite sides and whose radius is twice the area over the perimeter. Example:
    		// B(0,0), C(4,0), E(0,3) have sides 4, 3 and 5, giving a radius of magnitude 12/12,
    		// which is 1.
    		if(lABCrossCD<-0.01) {
    			double lP=lLengthBC+lLengthBE+lLengthCE;
    			orBisectorPoint.x=(float)((vectorB.x*lLengthCE+vectorC.x*lLengthBE+lE.x*lLengthBC)/lP);
    			orBisectorPoint.y=(float)((vectorB.y*lLengthCE+vectorC.y*lLengthBE+lE.y*lLengthBC)/lP);
    			val = hGetTriangleAreaDouble(vectorB, vectorC, lE)/lP;
    			mark=true;
    		}
    		else
    		{
    			// Otherwise it uses the excircle opposite E, with the centre computed as (B·CE +
    			// C·BE − E·BC) / (CE + BE − BC).
    			double lP=lLengthBE+lLengthCE-lLengthBC;
    			// A near-zero denominator switches to a direct construction. If AB and BC are not
    			// collinear, the corner at B sets the depth and the point sits on the normal at C.
    			// Otherwise the corner at C sets it and the point sits on the normal at B.
    			if(lP<0.01) {
    				boolean lABCrossBC=Math.abs(hCrossProduct(lVectorAB,lVectorBC)) < 0.01;
					double lDepth;
					if(!lABCrossBC) {
						PointF lVectorBCUnit=new PointF(lVectorBC.x/(float)lLengthBC, lVectorBC.y/(float)lLengthBC);
						double lLengthAB= hLength(lVectorAB);
						PointF lVectorBAUnit=new PointF(-lVectorAB.x/(float)lLengthAB, -lVectorAB.y/(float)lLengthAB);
						lDepth=(lVectorBAUnit.y-lVectorBCUnit.y)*lLengthBC/(lVectorBAUnit.x+lVectorBCUnit.x);
						orBisectorPoint.x=(float)(vectorC.x+(-lVectorBCUnit.y)*lDepth);
						orBisectorPoint.y=(float)(vectorC.y+lVectorBCUnit.x*lDepth);
					}
					else
						{
							PointF lVectorCBUnit=new PointF(-lVectorBC.x/(float)lLengthBC, -lVectorBC.y/(float)lLengthBC);
							double lLengthCD=Math.sqrt(hLengthSquared(lVectorCD));
							PointF lVectorCDUnit=new PointF(lVectorCD.x/(float)lLengthCD, lVectorCD.y/(float)lLengthCD);
							lDepth=(lVectorCBUnit.y-lVectorCDUnit.y)*lLengthBC/(lVectorCBUnit.x+lVectorCDUnit.x);
							orBisectorPoint.x=(float)(vectorB.x+lVectorCBUnit.y*lDepth);
							orBisectorPoint.y=(float)(vectorB.y+(-lVectorCBUnit.x)*lDepth);
						}
					val = lDepth;
					mark=true;
					return new RV_hGetBisectorPointAndDepth(val, mark, orBisectorPoint);
    			}
    			orBisectorPoint.x=(float)((vectorB.x*lLengthCE+vectorC.x*lLengthBE-lE.x*lLengthBC)/lP);
    			orBisectorPoint.y=(float)((vectorB.y*lLengthCE+vectorC.y*lLengthBE-lE.y*lLengthBC)/lP);
    			val = hGetTriangleAreaDouble(vectorB, lE, vectorC)/lP;
    			mark=true;
    		}
    	}
    	else
    	{
    		// Parallel AB and CD: if AB and BC are collinear there is no depth. Otherwise the
    		// point sits midway across, and the depth is half the signed gap between the two
    		// lines.
    		if(Math.abs(hCrossProduct(lVectorAB, lVectorBC))<0.01) {
    			mark = false;
    		}
    		else
    		{
	    		double lLengthAB=Math.sqrt(hLengthSquared(lVectorAB));
	    		PointF lUnitVectorBA=new PointF(-lVectorAB.x/(float)lLengthAB, -lVectorAB.y/(float)lLengthAB);
	    		orBisectorPoint.x=(float)((vectorB.x+vectorC.x+lUnitVectorBA.x*lLengthBC)/2.0);
	    		orBisectorPoint.y=(float)((vectorB.y+vectorC.y+lUnitVectorBA.y*lLengthBC)/2.0);
	    		val=hCrossProduct(lVectorBC, lUnitVectorBA)/2.0f;
				mark=true;
    		}
    	}
    	return new RV_hGetBisectorPointAndDepth(val, mark, orBisectorPoint);
    }

    public double hLength(PointF vectorA) {
    	return Math.sqrt(hLengthSquared(vectorA));
    }
    public double hLengthSquared(PointF vectorA) {
    	return vectorA.x*vectorA.x + vectorA.y*vectorA.y;
    }
    /**
     * Depth for a polygon cut by hGetNewPolygon, whose point 0 is the cut vertex. Triangles go to
     * hGetAreaDepth. For larger polygons, each later edge that turns against edge 0→1, or against
     * edge 0→last, is met with that line. The bisector depth of the wedge they form is kept when
     * its point passes hPointInRange, and the smallest kept depth wins. Without any candidate,
     * mark is false and the depth stays 1e10.
     */
    public RV_hGetAreaDepth hGetNewAreaDepth(ArrayList<PointF> polygon, double orMaxDepth) {
    	int lSize = polygon.size();
    	RV_hGetAreaDepth depth;
    	if(lSize == 3)	depth = hGetAreaDepth(polygon, orMaxDepth);
    	else
    	{
    		PointF lPointA = polygon.get(lSize-1);
    		
    		PointF lVectorBC= new PointF(polygon.get(1).x-polygon.get(0).x, polygon.get(1).y-polygon.get(0).y);
    		PointF lVectorCB = new PointF(-lVectorBC.x, -lVectorBC.y);
    		PointF lVectorBA = new PointF(lPointA.x-polygon.get(0).x, lPointA.y-polygon.get(0).y);
    		PointF lVectorAB = new PointF(-lVectorBA.x, -lVectorBA.y);
    		
    		boolean lIsValid = false;
    		double lDepth = 1e+10;
    		
    		for(int i=2; i<lSize; ++i) {
    			int j = i-1;
    			PointF lVectorJI = new PointF(polygon.get(i).x-polygon.get(j).x, polygon.get(i).y-polygon.get(j).y);
    			if(hCrossProduct(lVectorCB, lVectorJI)<-0.01) {
    				PointF lPoint = new PointF(0,0);
    				RV_hLineInterSection rt = hLineInterSection(polygon.get(0), polygon.get(1), polygon.get(j), polygon.get(i), lPoint, false);
    				lPoint = rt.Intersection;
    				if(rt.Key >0) {
    					PointF lVectorBIntersection = new PointF(lPoint.x-polygon.get(0).x, lPoint.y-polygon.get(0).y);
    					if(innerProduct(lVectorBC, lVectorBIntersection)>0.01) {
    						PointF lTempPoint = new PointF(lPoint.x+lVectorJI.x, lPoint.y+lVectorJI.y);
    						PointF lBisectorPoint = new PointF(0,0);
    						double lTemp = 0.0;
    						RV_hGetBisectorPointAndDepth lRt = hGetBisectorPointAndDepth(lPointA, polygon.get(0), lPoint, lTempPoint, lBisectorPoint, lTemp);
    						lBisectorPoint = lRt.BisectorPoint;
    						lTemp = lRt.lVal;
    						if(lRt.mark) {
    							lIsValid = true;
    							if(lTemp<lDepth) {
    								// Keeps the depth only if the bisector point lies within the
    								// half-angles at both ends of edge j→i, so points beyond that
    								// edge's reach are ignored.
    								if(hPointInRange(lBisectorPoint, polygon.get(j-1), polygon.get(j), polygon.get(i), polygon.get((i+1)%lSize)))
    									lDepth = lTemp;
    							}
    						}
    					}
    				}
    			}
    			else if(hCrossProduct(lVectorAB, lVectorJI)<-0.01) {
    				PointF lPoint = new PointF(0,0);
    				RV_hLineInterSection rt = hLineInterSection(polygon.get(0), lPointA, polygon.get(j), polygon.get(i), lPoint, false);
    				lPoint = rt.Intersection;
    				if(rt.Key >0) {
    					PointF lVectorBIntersection = new PointF(lPoint.x-polygon.get(0).x, lPoint.y-polygon.get(0).y);
    					if(innerProduct(lVectorBA, lVectorBIntersection)>0.01) {
    						PointF lTempPoint = new PointF(lPoint.x-lVectorJI.x, lPoint.y-lVectorJI.y);
    						PointF lBisectorPoint = new PointF(0,0);
    						double lTemp = 0.0;
    						RV_hGetBisectorPointAndDepth lRt = hGetBisectorPointAndDepth(lTempPoint, lPoint, polygon.get(0), polygon.get(1), lBisectorPoint, lTemp);
    						lBisectorPoint = lRt.BisectorPoint;
    						lTemp = lRt.lVal;
    						if(lRt.mark) {
    							lIsValid = true;
    							if(lTemp<lDepth) {
    								if(hPointInRange(lBisectorPoint, polygon.get(j-1), polygon.get(j), polygon.get(i), polygon.get((i+1)%lSize)))
    									lDepth = lTemp;
    							}
    						}
    					}
    				}
    			}
    		}
    		depth = new RV_hGetAreaDepth(lIsValid, lDepth);
    	}
    	return depth;
    }
    /**
     * Unsigned angle from 0 to pi in radians. The cosine is clamped to ±1 because rounding can
     * push it just outside that range, where acos returns NaN.
     */
    public double hIncludedAngle(PointF vectorA, PointF vectorB) {
		double lTemp=innerProduct(vectorA, vectorB)/Math.sqrt(hLengthSquared(vectorA) * hLengthSquared(vectorB));
		if(lTemp>1.0) lTemp=1.0;
		if(lTemp<-1.0) lTemp=-1.0;
    	return Math.acos(lTemp);
    }
    /**
     * Accepts irPoint only when its angle from BC at B is at most half of angle ABC, and its angle
     * from CB at C is at most half of angle BCD. Angles are measured over the full circle using
     * the cross-product sign. Example: right angles at both ends allow points up to 45 degrees off
     * the edge at each end.
     */
    public boolean hPointInRange(PointF irPoint, PointF vectorA, PointF vectorB, PointF vectorC, PointF vectorD) {
    	PointF lVectorBA = new PointF(vectorA.x - vectorB.x, vectorA.y - vectorB.y);
    	PointF lVectorBC = new PointF(vectorC.x - vectorB.x, vectorC.y - vectorB.y);
        double lAngleABC=Math.toDegrees(hIncludedAngle(lVectorBA, lVectorBC));
        if(hCrossProduct(lVectorBC, lVectorBA)<-0.01) lAngleABC= 360-lAngleABC;
        PointF lVectorBPoint = new PointF(irPoint.x - vectorB.x, irPoint.y - vectorB.y);
        double lAnglePointBC=Math.toDegrees(hIncludedAngle(lVectorBPoint, lVectorBC));
        if(hCrossProduct(lVectorBC, lVectorBPoint)<-0.01) lAnglePointBC= 360-lAnglePointBC;
        if(2.0f*lAnglePointBC>lAngleABC) return false;
        PointF lVectorCB = new PointF(-lVectorBC.x, -lVectorBC.y);
        PointF lVectorCD = new PointF(vectorD.x - vectorC.x, vectorD.y - vectorC.y);
        double lAngleBCD=Math.toDegrees(hIncludedAngle(lVectorCB, lVectorCD));
        if(hCrossProduct(lVectorCD, lVectorCB)<-0.01) lAngleBCD= 360-lAngleBCD;
        PointF lVectorCPoint = new PointF(irPoint.x - vectorC.x, irPoint.y - vectorC.y);
        double lAngleBCPoint=Math.toDegrees(hIncludedAngle(lVectorCB, lVectorCPoint));
        if(hCrossProduct(lVectorCPoint, lVectorCB)<-0.01) lAngleBCPoint= 360-lAngleBCPoint;
        if(2.0f*lAngleBCPoint>lAngleBCD) return false;
    	return true;
    }
    /**
     * Largest inset depth for a polygon. For triangles it is twice the area over the perimeter,
     * the inradius. For other polygons, each edge whose two corners turn the same way gives its
     * bisector depth, and each corner turning the other way is handled by cutting a new polygon
     * there. The smallest value is returned, with mark true if any candidate existed. orMaxDepth
     * is not read.
     */
    public RV_hGetAreaDepth hGetAreaDepth(ArrayList<PointF> polygon, double orMaxDepth) {
    	int lPolygonSize = polygon.size();
    	double lDepth;
    	boolean val;
    	if(lPolygonSize == 3) {
			double lLengthA=hDistance(polygon.get(0),polygon.get(1));
			double lLengthB=hDistance(polygon.get(1),polygon.get(2));
			double lLengthC=hDistance(polygon.get(2),polygon.get(0));
			double lP=lLengthA+lLengthB+lLengthC;
			lDepth=hGetTriangleAreaDouble(polygon.get(0), polygon.get(1), polygon.get(2))/lP;
			val=true;
    	}
    	else
    	{
    		boolean lIsValid = false;
    		lDepth = 1e+10;
    		for(int i=0; i<lPolygonSize; ++i) {
    			PointF lPointB = polygon.get(i);
            	PointF lPointA = polygon.get((i+lPolygonSize-1)%lPolygonSize);
            	PointF lPointC = polygon.get((i+1)%lPolygonSize);
            	PointF lPointD = polygon.get((i+2)%lPolygonSize);
            	PointF lVectorBA= new PointF(lPointA.x-lPointB.x, lPointA.y-lPointB.y);
            	PointF lVectorBC= new PointF(lPointC.x-lPointB.x, lPointC.y-lPointB.y);
            	PointF lVectorCB = new PointF(-lVectorBC.x, -lVectorBC.y);
            	PointF lVectorCD= new PointF(lPointD.x-lPointC.x, lPointD.y-lPointC.y);
            	float lBACrossBC=hCrossProduct(lVectorBA, lVectorBC);
    			if(lBACrossBC<0.01) {
    				if(hCrossProduct(lVectorCB, lVectorCD)<0.01) {
    					PointF lTempPoint = new PointF(0,0);
    					double lTemp = 0.0;
						RV_hGetBisectorPointAndDepth lRt = hGetBisectorPointAndDepth(lPointA, lPointB, lPointC, lPointD, lTempPoint, lTemp);
    					PointF lBisectorPoint = lRt.BisectorPoint;
						lTemp = lRt.lVal;
						if(lRt.mark) {
							lIsValid = true;
							if(lDepth>lTemp) lDepth = lTemp;
						}
    				}
    			}
    			else if(lBACrossBC>0.01) {
    				// A reflex corner cannot bound the inset directly, so the polygon is cut at it
    				// and measured again.
    				ArrayList<PointF> lPolygon = hGetNewPolygon(polygon, i);
					double llTemp=0.0;
					RV_hGetAreaDepth lRt =  hGetNewAreaDepth(lPolygon, llTemp);
					double lTemp= lRt.depth;
					if(lRt.mark) {
						lIsValid = true;
						if(lDepth>lTemp)	lDepth = lTemp;
					}
    			}
    		}
    		val = lIsValid;
    	}
    	return new RV_hGetAreaDepth(val, lDepth);
    }
    /**
     * Cuts the polygon at the reflex vertex iCurrent. Edge A→B is extended forwards to the first
     * later edge whose ends lie on opposite sides of its line, and edge C→B backwards to the first
     * such earlier edge. It returns B, the first crossing, the points between, and the second
     * crossing. A search that finds nothing keeps index 0 and the initial zero point.
     */
    public ArrayList<PointF> hGetNewPolygon(ArrayList<PointF> polygon, int iCurrent) {
    	ArrayList<PointF> rtPolygon = new ArrayList<PointF>();
    	int lSize = polygon.size();
    	int i = iCurrent;
    	PointF lPointA = polygon.get((i+lSize-1)%lSize);
    	PointF lPointC = polygon.get((i+1)%lSize);
    	
    	int lIndexAB = 0;
		PointF lIntersectionAB = new PointF(0,0);
    	PointF lVectorAB= new PointF(polygon.get(iCurrent).x - polygon.get((iCurrent+lSize-1)%lSize).x, polygon.get(iCurrent).y - polygon.get((iCurrent+lSize-1)%lSize).y);
    	for(int k= (i+2)%lSize; k!=i; k=(k+1)%lSize) {
    		int j = k-1;	if(j<0) j+=lSize;
    		PointF lVectorBJ = new PointF(polygon.get(j).x - polygon.get(i).x, polygon.get(j).y - polygon.get(i).y);
    		PointF lVectorBK = new PointF(polygon.get(k).x - polygon.get(i).x, polygon.get(k).y - polygon.get(i).y);
    		if(hCrossProduct(lVectorAB, lVectorBJ)<0.01 && hCrossProduct(lVectorAB, lVectorBK)>0.01) {
    			RV_hLineInterSection rt = hLineInterSection(lPointA, polygon.get(i), polygon.get(j), polygon.get(k), lIntersectionAB, false);
    			lIntersectionAB = rt.Intersection;
    			lIndexAB = k;
    			break;
    		}
    	}
    	int lIndexCB = 0;
		PointF lIntersectionCB = new PointF(0,0);
    	PointF lVectorCB= new PointF(polygon.get(iCurrent).x - polygon.get((iCurrent+1)%lSize).x, polygon.get(iCurrent).y - polygon.get((iCurrent+1)%lSize).y);
    	for(int k=(i+lSize-2)%lSize; k!=i; k=(k-1+lSize)%lSize) {
    		int j = k+1;	if(j>=lSize) j-=lSize;
    		PointF lVectorBJ = new PointF(polygon.get(j).x - polygon.get(i).x, polygon.get(j).y - polygon.get(i).y);
    		PointF lVectorBK = new PointF(polygon.get(k).x - polygon.get(i).x, polygon.get(k).y - polygon.get(i).y);
    		if(hCrossProduct(lVectorCB, lVectorBJ)>-0.01 && hCrossProduct(lVectorCB, lVectorBK)<-0.01) {
    			RV_hLineInterSection rt = hLineInterSection(lPointC, polygon.get(i), polygon.get(j), polygon.get(k), lIntersectionCB, false);
    			lIntersectionCB = rt.Intersection;
    			lIndexCB = k;
    			break;
    		}
    	}
    	rtPolygon.add(polygon.get(i));
    	rtPolygon.add(lIntersectionAB);
    	int m = lIndexAB;
    	// Walks forwards with wrap-around from lIndexAB to lIndexCB inclusive.
    	while(true) {
    		rtPolygon.add(polygon.get(m));
    		if(m==lIndexCB) break;
    		m = (m+1)%lSize;
    	}
    	rtPolygon.add(lIntersectionCB);
    	
    	return rtPolygon;
    }
    /**
     * Builds a new list without points exactly equal to their predecessor, then drops the last
     * point if it equals the first, so A,A,B,C,A becomes A,B,C. Comparison is exact, unlike the
     * 0.01 tolerance elsewhere, and an empty input throws on the first get.
     */
    public ArrayList<PointF> hRemoveZeroEdgeInPolygon(ArrayList<PointF> iPolygon) {
    	ArrayList<PointF> lPolygon = new ArrayList<PointF>();
    	int pcount, i;
    	lPolygon.add(iPolygon.get(0));
    	pcount=iPolygon.size();
    	for(i = 1;i<pcount;++i)
    		if(iPolygon.get(i-1).x!=iPolygon.get(i).x || iPolygon.get(i-1).y!=iPolygon.get(i).y)
    			lPolygon.add(iPolygon.get(i));
    	ArrayList<PointF> lFinalPolygon = new ArrayList<PointF>();
    	pcount=lPolygon.size();
    	for(i=0;i<pcount;++i)
    		if(i!=pcount-1 || lPolygon.get(i).x != lPolygon.get(0).x || lPolygon.get(i).y != lPolygon.get(0).y)
    			lFinalPolygon.add(lPolygon.get(i));
    	return lFinalPolygon;
    }
    /**
     * Paints mPath in white at the format's alpha with the current mPaint, which the caller has
     * just replaced, so no shader is set.
     */
    public void addCompensativeLayer(Canvas canvas, FormatUnit format) {
    	mPaint.setARGB(format.Alpha, 255, 255, 255);
    	mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    	hDrawPath(canvas, mPath, mPaint);
    }
    /**
     * Replaces mPath with a closed outline through the points. Fewer than three points leave mPath
     * untouched. With both flags true, a coordinate shared with a neighbour on the same axis moves
     * half a pixel. The adjusted list holds the same point objects, so this changes the points in
     * irPoints too.
     */
    public void hDrawPolygon(Canvas canvas, ArrayList<PointF> irPoints, boolean iIsLinePath, boolean iIsLineWidthOdd) {
    	int lNumberOfPoints = irPoints.size();
    	if (lNumberOfPoints >= 3) {	
    		mPath.reset();
	    	if(iIsLinePath && iIsLineWidthOdd) {
	    		ArrayList<PointF> lAdjustedPoints = new ArrayList<PointF>();
	    		int lPreviousIndex, i;
	    		for(i=0; i<lNumberOfPoints; ++i) {
	    			lAdjustedPoints.add(irPoints.get(i));
	    		}
	    		lPreviousIndex = lNumberOfPoints - 1;
	    		for(i=0; i<lNumberOfPoints; ++i) {
	    			int i1;
	    			if(i+1 == lNumberOfPoints) i1 = 0;
	    			else i1 = i +1;
	    			if(irPoints.get(i).x == irPoints.get(lPreviousIndex).x
	    					|| irPoints.get(i).x == irPoints.get(i1).x) {
	    				PointF lAdjustedPoint = lAdjustedPoints.get(i);
	    				lAdjustedPoint.x += 0.5;
	    			}
	    			if(irPoints.get(i).y == irPoints.get(lPreviousIndex).y
	    					|| irPoints.get(i).y == irPoints.get(i1).y) {
	    				PointF lAdjustedPoint = lAdjustedPoints.get(i);
	    				lAdjustedPoint.y += 0.5;
	    			}
	    			lPreviousIndex = i;
	    		}
	    		// Passed with iIsLinePath false, so hMoveTo and hLineTo add no second offset.
	    		hDrawPolyLine(canvas, lAdjustedPoints, false, iIsLineWidthOdd);
	    	}
	    	else
	    	{
	    		hDrawPolyLine(canvas, irPoints, false, iIsLineWidthOdd);
	    	}
	    	mPath.close();
    	}
    }
    /**
     * Replaces mPath with an open line through the points, and empty input leaves it unchanged.
     * canvas is passed along, but nothing is drawn.
     */
    public void hDrawPolyLine(Canvas canvas, ArrayList<PointF> irPoints, boolean iIsLinePath, boolean iIsLineWidthOdd) {
    	int lNumberOfPoints = irPoints.size();
    	if (lNumberOfPoints > 0) {	
    		mPath.reset();
	    	hMoveTo(canvas, irPoints.get(0).x, irPoints.get(0).y, iIsLinePath, iIsLineWidthOdd);
	    	for(int i=1; i<lNumberOfPoints; i++) {
	    		hLineTo(canvas, irPoints.get(i).x, irPoints.get(i).y, iIsLinePath, iIsLineWidthOdd);
	    	}
    	}
    }
    /**
     * Adds half a pixel to both coordinates only when both flags are true.
     */
    public void hLineTo(Canvas canvas, float iX, float iY, boolean iIsLinePath, boolean iIsLineWidthOdd) {
    	float lOffset = (iIsLinePath && iIsLineWidthOdd) ? 0.5f : 0.0f;
    	mPath.lineTo(iX + lOffset, iY + lOffset);
    }
    public void hMoveTo(Canvas canvas, float iX, float iY, boolean iIsLinePath, boolean iIsLineWidthOdd) {
    	float lOffset = (iIsLinePath && iIsLineWidthOdd) ? 0.5f : 0.0f;
    	mPath.moveTo(iX + lOffset, iY + lOffset);
    }
    /**
     * Marker outline centred on mpos. Table coordinates are scaled so that 100 maps to
     * iMarkerSize: with size 8, the point (-100,50) becomes mpos plus (-8,4). iMarkerShape indexes
     * gMarkerShapes directly, so it must be within the table.
     */
    ArrayList<PointF> hGetClockwisePolygon(int iMarkerShape, PointF mpos, float iMarkerSize) {
        ArrayList<PointF> mPolygon = new ArrayList<PointF>();
        // The circle shape has no outline in the table and is drawn as a square extending
        // iMarkerSize each way.
        if(iMarkerShape == FormatUnit.MS_Circle) {
            mPolygon.add(new PointF(mpos.x-iMarkerSize, mpos.y-iMarkerSize));
            mPolygon.add(new PointF(mpos.x+iMarkerSize, mpos.y-iMarkerSize));
            mPolygon.add(new PointF(mpos.x+iMarkerSize, mpos.y+iMarkerSize));
            mPolygon.add(new PointF(mpos.x-iMarkerSize, mpos.y+iMarkerSize));
        }
        else {
            double[] lPoints = hGetMarkerShape(iMarkerShape);
            int lPointNumber = lPoints.length / 2;
            for (int i = 0; i < lPointNumber; ++i) {
                float lx = (float) (lPoints[i * 2] * iMarkerSize / 100 + mpos.x);
                float ly = (float) (lPoints[i * 2 + 1] * iMarkerSize / 100 + mpos.y);
                mPolygon.add(new PointF(lx, ly));
            }
        }
        return mPolygon;
    }
    /**
     * Returns the shared table row itself, so callers must not change its values.
     */
    double[] hGetMarkerShape(int iMarkerShape) {
        double[] opPoints = gMarkerShapes[iMarkerShape];
        return opPoints;
    }
	/**
	 * Frame bookkeeping for incremental rendering. The current indexes come from the setters, and
	 * the last indexes record what is already committed to mBackUpBitmap; -1 means none.
	 */
	protected int mCurrentFrameUnitIndex;
	protected int mLastFrameUnitIndex;
	protected int mCurrentFrameRenderInsIndex;
	protected int mLastFrameRenderInsIndex;
	/**
	 * Animation position. Values in (0,1] draw, 0 skips animated instructions, and anything else
	 * stops animated drawing.
	 */
	protected double mProgress;
	protected boolean mEnableIncrementalRender;
	/**
	 * Canvas bound to mBackUpBitmap, rebound whenever an animated frame swaps the bitmap.
	 */
	protected Canvas mBackUpCanvas;
	protected Bitmap mBackUpBitmap;
	/**
	 * Join last set by InsSetLineJoin: 0 miter, 1 bevel, 2 round.
	 */
	protected int mCurrentLineJoinType;
	protected boolean mIsRenderInsUpdated;
	/**
	 * When true, hDrawPath draws through a temporary bitmap.
	 */
	protected boolean mIsCliped;
	/**
	 * Origin set by the last InsRotate, used to offset rotated text.
	 */
	protected PointF mCurrentRotationCenter;
	/**
	 * Scales both colours by darkerFactor, so 0.5 on red 200 gives 100. The fill covers mPath;
	 * rect only places the gradient. Circular, rectangular and linear gradients are handled; other
	 * types draw nothing.
	 */
	public void fillGradient(Canvas canvas, FormatUnit format, RectF rect, float darkerFactor) {
		// calc color with darker factor
		int StartR = (int)(Color.red(format.StartColor) * darkerFactor);
		int StartG = (int)(Color.green(format.StartColor) * darkerFactor);
		int StartB = (int)(Color.blue(format.StartColor) * darkerFactor);
		// The start colour uses Alpha and the end colour uses EndAlpha; the shell case replaces
		// both with its own alphas.
		int startColor = Color.argb(format.Alpha, StartR, StartG, StartB);
		
		int EndR = (int)(Color.red(format.EndColor) * darkerFactor);
		int EndG = (int)(Color.green(format.EndColor) * darkerFactor);
		int EndB = (int)(Color.blue(format.EndColor) * darkerFactor);
		int endColor = Color.argb(format.EndAlpha, EndR, EndG, EndB); 

		switch(format.GradientType) {
		case FormatUnit.GradientCircular: // radial
        {
			// The offsets are percentages of the rect, so 50,50 is its middle. The radius is twice
			// the width, so the start colour reaches the end colour one width out and then holds.
			PointF lAnchorPoint = new PointF(rect.left+ rect.width()*format.HorizontalOffset/100.0f, rect.top+rect.height()*format.VerticalOffset/100.0f);
			int[] colors = new int[3];
			float[] positions = new float[3];
			colors[0] = startColor; positions[0] = 0.0f;
			colors[1] = endColor; positions[1] = 0.5f;
			colors[2] = endColor; positions[2] = 1.0f;
			
			RadialGradient finalGradient = new RadialGradient(lAnchorPoint.x, lAnchorPoint.y, 2*rect.width(), colors, positions, TileMode.REPEAT);
			mPaint.setShader(finalGradient);
        	mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			hDrawPath(canvas, mPath, mPaint);
		}
        	break;
        case FormatUnit.GradientRectangular: // shell
        {
        	PointF lAnchorPoint = new PointF(rect.left+ rect.width()*format.HorizontalOffset/100.0f, rect.top+rect.height()*format.VerticalOffset/100.0f);
        	// The shell fill draws two crossed linear gradients through the anchor. Angle is taken
        	// modulo 90 and mixed with the rectangle's diagonal angle. Example: a square with
        	// Angle 0 has a 45-degree diagonal, giving a first direction of 135 degrees and a
        	// second of 45.
        	int lAngle = format.Angle % 90;
        	double lRectAngle = Math.toDegrees(Math.atan(rect.height() / rect.width()));	
        	int lTempAngle = (int)((lAngle*2-lAngle*lRectAngle/45.0)+90+lRectAngle);
        	ArrayList<PointF> lStartEndPoint = hRatioInRectangle(rect,lTempAngle,lAnchorPoint);
        	PointF startPoint = lStartEndPoint.get(0);
        	PointF endPoint = lStartEndPoint.get(1);
        	float lAnchorPercent = lStartEndPoint.get(2).x;
    		// First-pass alpha is a/(510-a) scaled to 255: alpha 255 gives 255, and alpha 128
    		// gives about 85.
    		int StartAlpha = (int)(format.Alpha*1.0f/(510-format.Alpha)*255.0f);
    		startColor = Color.argb(StartAlpha, StartR, StartG, StartB);
    		endColor = Color.argb((int)(format.EndAlpha*1.0f/(510-format.EndAlpha)*255.0f), EndR, EndG, EndB);
			int[] colors = new int[3];
			float[] positions = new float[3];
			colors[0] = endColor; positions[0] = 0.0f;
			colors[1] = startColor; positions[1] = lAnchorPercent;
			colors[2] = endColor; positions[2] = 1.0f;
			LinearGradient finalGradient = new LinearGradient(startPoint.x, startPoint.y, endPoint.x, endPoint.y, colors, positions, TileMode.MIRROR);
			mPaint.setShader(finalGradient);
        	mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			hDrawPath(canvas, mPath, mPaint);

        	lTempAngle = (int)(lAngle*lRectAngle/45.0+90-lRectAngle);
        	lStartEndPoint = hRatioInRectangle(rect,lTempAngle,lAnchorPoint);
        	PointF startPoint1 = lStartEndPoint.get(0);
        	PointF endPoint1 = lStartEndPoint.get(1);
        	float lAnchorPercent1 = lStartEndPoint.get(2).x;
			// The second pass uses half the alphas, laying a lighter cross shade over the first.
			StartAlpha = format.Alpha / 2;
			startColor = Color.argb(StartAlpha, StartR, StartG, StartB);
			endColor = Color.argb(format.EndAlpha / 2, EndR, EndG, EndB);
			colors = new int[3];
			positions = new float[3];
			colors[0] = endColor; positions[0] = 0.0f;
			colors[1] = startColor; positions[1] = lAnchorPercent1;
			colors[2] = endColor; positions[2] = 1.0f;
			LinearGradient finalGradient1 = new LinearGradient(startPoint1.x, startPoint1.y, endPoint1.x, endPoint1.y, colors, positions, TileMode.MIRROR);
			mPaint.setShader(finalGradient1);
        	mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			hDrawPath(canvas, mPath, mPaint);
        }
        	break;
        case FormatUnit.GradientLinear: // line
        {
        	//find start&stop point, set line
			int lHOffset=format.HorizontalOffset;
			// Mirrors the horizontal offset for angles between 90 and 180 or above 270, so an
			// offset of 30 becomes 70.
			if(format.Angle>90 && format.Angle<180 || format.Angle>270) lHOffset=100-lHOffset;//水平偏移
			PointF lAnchorPoint = new PointF(rect.left+ rect.width()*lHOffset/100.0f, rect.top+rect.height()*format.VerticalOffset/100.0f);
			// Only the anchor fraction from this result is used. The gradient below always runs
			// across the rect's width.
			ArrayList<PointF> lStartEndPoint = hRatioInRectangle(rect, format.LightAngle, lAnchorPoint);
			PointF lStartPoint = lStartEndPoint.get(0);
			PointF lEndPoint = lStartEndPoint.get(1);
	    	float lAnchorPercent = lStartEndPoint.get(2).x;
			int[] colors = new int[3];
			float[] positions = new float[3];
			colors[0] = endColor; positions[0] = 0.0f;
			colors[1] = startColor; positions[1] = lAnchorPercent;
			colors[2] = endColor; positions[2] = 1.0f;
			//渐变方向水平
			LinearGradient finalGradient = new LinearGradient(rect.left, rect.top, rect.right, rect.top, colors, positions, TileMode.MIRROR);
			mPaint.setShader(finalGradient);
        	mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			hDrawPath(canvas, mPath, mPaint);
        }
            break;
		}		
	}
	
	/**
	 * Projects the rectangle's extent onto the direction of angle, in degrees and counterclockwise
	 * on screen because y is negated, through anchor. It returns start and end points where that
	 * projection reaches the far corners. A third point holds, in both x and y, the anchor's
	 * fraction between them, clamped to 0 to 1.
	 */
	ArrayList<PointF> hRatioInRectangle(RectF rect, int angle, PointF anchor) {
		while(angle<0) angle+=360;
		while(angle>=360) angle-=360;
		// (left+right)-left equals right, so this is the distance from the anchor to the right
		// edge.
		float lEdgeRight = (rect.left+rect.right)-rect.left-anchor.x;
		float lEdgeUp = anchor.y-rect.top;
		float lEdgeLeft = anchor.x-rect.left;
		float lEdgeDown = rect.bottom-anchor.y;
		float lLength_OE, lLength_OF;
        double lRadianAngle = Math.toRadians(angle);
		PointF lUnitVectorAngle= new PointF((float)Math.cos(lRadianAngle), (float)-Math.sin(lRadianAngle));
		PointF lVectorOD, lVectorOB, lVectorOA, lVectorOC;
		// Each quadrant picks the two opposite corners lying furthest along and against the
		// direction. Example: a 100 by 100 rect at 0,0 with anchor 50,50 and angle 0 gives start x
		// 0, end x 100 and an anchor fraction of 0.5.
		if(angle>=0 && angle<90) {
			lVectorOB = new PointF(lEdgeRight, -lEdgeUp);
			lVectorOD = new PointF(-lEdgeLeft, lEdgeDown);
			lLength_OF = innerProduct(lVectorOB, lUnitVectorAngle);
			lLength_OE = innerProduct(lVectorOD, lUnitVectorAngle);
		}
		else if(angle>=90 && angle<180) {
			lVectorOA = new PointF(-lEdgeLeft, -lEdgeUp);
			lVectorOC = new PointF(lEdgeRight, lEdgeDown);
			lLength_OF = innerProduct(lVectorOA, lUnitVectorAngle);
			lLength_OE = innerProduct(lVectorOC, lUnitVectorAngle);
		}
		else if(angle>=180 && angle<270) {
			lVectorOB = new PointF(lEdgeRight, -lEdgeUp);
			lVectorOD = new PointF(-lEdgeLeft, lEdgeDown);
			lLength_OF = innerProduct(lVectorOD, lUnitVectorAngle);
			lLength_OE = innerProduct(lVectorOB, lUnitVectorAngle);
		}
		else
		{
			lVectorOA = new PointF(-lEdgeLeft, -lEdgeUp);
			lVectorOC = new PointF(lEdgeRight, lEdgeDown);
			lLength_OF = innerProduct(lVectorOC, lUnitVectorAngle);
			lLength_OE = innerProduct(lVectorOA, lUnitVectorAngle);
		}
		ArrayList<PointF> lStartEndPoint = new ArrayList<PointF>();
		PointF startPoint = new PointF(anchor.x+lLength_OE*lUnitVectorAngle.x, anchor.y+lLength_OE*lUnitVectorAngle.y);
		PointF endPoint = new PointF(anchor.x+lLength_OF*lUnitVectorAngle.x, anchor.y+lLength_OF*lUnitVectorAngle.y);
		lStartEndPoint.add(startPoint);
		lStartEndPoint.add(endPoint);
		// Anchor fraction -OE/(OF-OE): where the anchor sits between the start and end points.
		float lAnchorPercent = -lLength_OE/(lLength_OF - lLength_OE);
		if(lAnchorPercent<0.0f)	lAnchorPercent=0.0f;
		else if(lAnchorPercent>1.0f) lAnchorPercent = 1.0f;
		lStartEndPoint.add(new PointF(lAnchorPercent, lAnchorPercent));
		return lStartEndPoint;
	}
	public GraphViewerController getGraphViewerController() {
		return mGraphViewerController;
	}
	/**
	 * When mIsCliped is set, the path is drawn onto a fresh chart-size bitmap that is laid under
	 * the existing canvas content with DST_OVER, so it shows only where the canvas is transparent.
	 * The xfermode stays on the paint after the call.
	 */
	protected void hDrawPath(Canvas canvas, Path path, Paint paint) {
		if(mIsCliped) {
			Bitmap lDestBitmap = Bitmap.createBitmap(GraphWidth, GraphHeight, Bitmap.Config.ARGB_8888);
			Canvas lDestCanvas = new Canvas(lDestBitmap);
			lDestCanvas.drawPath(path, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
			canvas.drawBitmap(lDestBitmap, 0, 0, paint);
		}
		else {
			canvas.drawPath(path, paint);
		}
	}
	/**
	 * Result of a depth search: mark is true when depth holds a usable value.
	 */
	public class RV_hGetAreaDepth {
		public boolean mark;
		public double depth;
		public RV_hGetAreaDepth(boolean imark, double idepth) {
			mark = imark;
			depth = idepth;
		}
	}
	/**
	 * Bisector result: lVal is the depth, BisectorPoint is the point, and mark says whether both
	 * are usable.
	 */
	public class RV_hGetBisectorPointAndDepth {
		public double lVal;
		public boolean mark;
		public PointF BisectorPoint;
		public RV_hGetBisectorPointAndDepth(double iVal, boolean imark, PointF iBisectorPoint) {
			lVal = iVal;
			mark = imark;
			BisectorPoint = iBisectorPoint;
		}
	}
	/**
	 * Carries the key codes set by hLineInterSection, and the caller's point object, filled when
	 * the lines are not parallel.
	 */
	public class RV_hLineInterSection {
		public int Key;
		public PointF Intersection;
		public RV_hLineInterSection(int iKey, PointF iIntersection) {
			Key = iKey;
			Intersection = iIntersection;
		}
	}
	/**
	 * Dot product of the two vectors.
	 */
	public float innerProduct(PointF iVec1, PointF iVec2) {
        return iVec1.x * iVec2.x + iVec1.y * iVec2.y;
    }
	/**
	 * Z component of the 2D cross product; its sign tells on which side of vector1 vector2 lies.
	 */
	public float hCrossProduct(PointF vector1, PointF vector2) {
		return vector1.x * vector2.y - vector1.y * vector2.x;
	}
	/**
	 * Must be set before each Draw of an animated chart, because every blended instruction reads
	 * it.
	 */
	public void SetProgress(double iProgress) {
		mProgress = iProgress;
	}
	public void SetEnableIncrementalRender(boolean iEnable) {
		mEnableIncrementalRender = iEnable;
	}
	public boolean GetEableIncrementalRender() {
		return mEnableIncrementalRender;
	}
	/**
	 * Read with SetCurrentRenderInsIndex by the incremental path; the instruction index itself is
	 * not drawn.
	 */
	public void SetCurrentUnitIndex(int iIndex) {
		mCurrentFrameUnitIndex = iIndex;
	}
	public void SetCurrentRenderInsIndex(int iIndex) {
		mCurrentFrameRenderInsIndex = iIndex;
	}
	/**
	 * Set true after new instructions are added, so the next incremental frame draws them.
	 * hInCrementalRender clears it when it renders.
	 */
	public void SetRenderInsUpdated(boolean iUpdated) {
		mIsRenderInsUpdated = iUpdated;
	}
	public void SetGraphViewerController(GraphViewerController iGraphViewerController) {
		mGraphViewerController = iGraphViewerController;
	}
}
