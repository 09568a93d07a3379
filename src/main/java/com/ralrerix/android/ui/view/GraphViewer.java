/*
 * Draws a graph inside a layout and turns touches into tooltip and selection requests for a
 * GraphViewerController that owns the graph data. onDraw shows a status message, a warning or the
 * graph; with animation enabled it derives progress from wall-clock time and invalidates each
 * frame until eased progress reaches 1, then notifies listeners. On a press, the gesture listener
 * stamps the time, stores the point and posts a delayed long-press task, while onTouchEvent shows
 * the tooltip on moves after the long-press time and cancels pending work on release.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.ralrerix.android.ui.controller.GraphViewerController;

public class GraphViewer extends RelativeLayout implements BaseNestedScrollDelegate {

    /**
     * Milliseconds; used both as the delay for the posted long-press task and as the held-move
     * threshold in onTouchEvent.
     */
    public static final int LongPressTime = 1000;
    public PointF mTouchDownPoint = new PointF();
    /**
     * Built with the constructing thread's looper, so mLongPressed runs on that thread; onDown
     * posts it and UP, CANCEL or a late move removes it.
     */
    public final Handler handler = new Handler();
    /**
     * Shows the tooltip at the press point when a touch stays down for LongPressTime without being
     * released.
     */
    public Runnable mLongPressed = new Runnable() {
        public void run() {
            UpdateTooltip(mTouchDownPoint.x, mTouchDownPoint.y);
        }
    };

	protected GraphViewerController mGraphViewerController;
	private boolean mIsTheFirstTimeForAnimation;
	private double mAnimatedTime;
	private double mAnimationStartTime;
	private double mAnimationDuration;
	private boolean mIsAnimationStarted;
	private boolean mIsAnimationEnabled;
	
	private boolean mIsOnWindow;
	
	/**
	 * Leaves the controller null; it must be set with setGraphViewerController before drawing or
	 * touch handling, which dereference it.
	 */
	public GraphViewer(final Context ictx) {
		this(ictx, null);
	}
	
	public GraphViewer(final Context ictx, GraphViewerController iGraphViewerController) {
		super(ictx);
		
		this.mGraphViewerController = iGraphViewerController;
		setWillNotDraw(false);
		setContentDescription("GraphViewer");
		hInit();
	}
	
	public boolean isViewOnWindow() {
		return mIsOnWindow;
	}
	
	private void hInit() {
		mIsAnimationStarted = false;
		mAnimationDuration = 1000;
		mAnimatedTime = 0;
		mIsAnimationEnabled = false;
		mIsTheFirstTimeForAnimation = false;
		mIsOnWindow = true;

        mGestureDetector = new GestureDetector(new MySimpleGesture(this));
        setLongClickable(true);

		hResetTouchTime();
	}

    private void hResetTouchTime() {
        mTouchedTime = 0;
        mTouchStartTime = 0;
        mTouchedDown = false;
    }
	
	@Override
    public boolean onTouchEvent(MotionEvent ie) {
        // Every event first resets hit bounds with false; only a move that is not yet a long press
        // repeats it with true.
        NestedScrollOperator.resetHitBoundValues(this, false);

		// The detector sees the event before the switch, so for ACTION_DOWN onDown has already
		// stamped mTouchStartTime and set mTouchedDown.
		mGestureDetector.onTouchEvent(ie);
		
        int lAction = ie.getAction();
		switch(lAction)	{
		case MotionEvent.ACTION_DOWN:
			break;
			
		case MotionEvent.ACTION_MOVE:	{
                    // Elapsed time since the down; a move 1200 ms after the press passes the 1000
                    // ms check and moves the tooltip with the finger.
                    mTouchedTime = System.currentTimeMillis() - mTouchStartTime;

                    // a held touch that moves after the long-press time shows the tooltip
                    if (mTouchedDown && mTouchedTime > LongPressTime) {
                        handler.removeCallbacks(mLongPressed);
                        float x = ie.getX();
                        float y = ie.getY();
                        UpdateTooltip(x, y);
                    }
                    else {
                        NestedScrollOperator.resetHitBoundValues(this, true);
                   }
			break;
			}
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
            hResetTouchTime();
            handler.removeCallbacks(mLongPressed);
			break;
		default:	break;
		}

		return true;
	}
		
	public void HandleGraphSelection(float ix, float iy)	{
		int lCurseX = (int)ix;
		int lCurseY = (int)iy;
		getGraphViewerController().HandleGraphSelection(lCurseX, lCurseY);
	}
	
	public void UpdateTooltip(float ix, float iy)	{
		int lCurseX = (int)ix;
		int lCurseY = (int)iy;
		getGraphViewerController().UpdateTooltip(lCurseX, lCurseY);
	}
	
	public void DismissTooltip()	{
		getGraphViewerController().DismissTooltip();
	}
	
	public void ClearHighLight()	{
		getGraphViewerController().ClearHighLight();
	}

	/**
	 * Arms an animation for the next draw, which records the start time; calling it again after an
	 * animation finished replays it.
	 */
	public void setGraphAnimationEnable(boolean iAnimationEnable)	{
		mIsAnimationEnabled = iAnimationEnable;		
		mIsTheFirstTimeForAnimation = true;
	}

	@Override
	protected void onDraw(final Canvas ic) {
		// When the controller renders with OpenGL, this canvas stays unpainted.
		if(!mGraphViewerController.isOpenGLRendering())	{
			// The null check runs first so isReadyForDrawing is only asked of an existing graph;
			// with a loaded model the parse-failure message is shown, otherwise the loading
			// message.
			if(mGraphViewerController.GetJSONGraph() == null || !mGraphViewerController.isReadyForDrawing()) {
				if(mGraphViewerController.getIsModelLoaded())	{
					if(mGraphViewerController.isInitialRendering())	{
						mGraphViewerController.setInitialRendering(false);
					}
					
					String lErrormsg = "Parser The Graph JSON Failed!";
					ShowRenderMessage(ic, lErrormsg);
				}
				else	{
					String lErrormsg = "Loading Graph Data ... ";
					ShowRenderMessage(ic, lErrormsg);
				}
				mAnimatedTime = 0;
				mIsAnimationStarted = false;
			}
			else	{
				if(mGraphViewerController.isInitialRendering())	{
					mGraphViewerController.setInitialRendering(false);
				}
				// A warning replaces the graph and sends the same end notifications as a finished
				// animation, without animating.
				if(mGraphViewerController.GetJSONGraph().mWarningMSG != null) {
					ShowRenderMessage(ic,
							mGraphViewerController.GetJSONGraph().mWarningMSG);
					if(getGraphViewerController().getGridGraphViewerController().getTemplateViewerController()
							.getOnAnimationListener() != null) {
						getGraphViewerController().onAnimationEnd();
					}
					if(getGraphViewerController().getHandleEventCallback() != null) {
						getGraphViewerController().getHandleEventCallback()
								.notifyHandleEventPhasesFromAnimationFinishedToAllFinished(getGraphViewerController()
										.getTemplateViewerController());
						getGraphViewerController().clearHandleEventCallback();
					}
				} else {

				// Stays -1 when animation is disabled or the model is not loaded, and is passed to
				// SetProgress unchanged.
				double lProgress = -1;
				if(mIsAnimationEnabled) {
					if (mGraphViewerController.getIsModelLoaded()) {
						// The first frame only records the start time, so mAnimatedTime keeps its
						// reset value of 0 and progress starts at 0.
						if (!mIsAnimationStarted && mIsTheFirstTimeForAnimation) {
							mAnimationStartTime = System.currentTimeMillis();
							mIsAnimationStarted = true;
						} else {
							double lCurrentTimeMillies = System.currentTimeMillis();
							mAnimatedTime = lCurrentTimeMillies - mAnimationStartTime;
						}

						// Linear progress over mAnimationDuration, capped at 1; 500 ms elapsed
						// gives 0.5.
						double lGrossProgress = mAnimatedTime / mAnimationDuration;
						if (lGrossProgress > 1) {
							lGrossProgress = 1;
						}

						// eased progress curve
						lProgress = 0.3 * lGrossProgress * (1 - lGrossProgress) * (1 - lGrossProgress) + 2.7 * (1 - lGrossProgress) * lGrossProgress * lGrossProgress
								+ lGrossProgress * lGrossProgress * lGrossProgress;
						// The curve is a cubic Bezier with inner weights 0.1 and 0.9, slow at both
						// ends: 0.25 maps to about 0.184 and 0.5 to 0.5; a negative result is also
						// treated as finished.
						if (lProgress > 1) {
							lProgress = 1;
						} else if (lProgress < 0) {
							lProgress = 1;
						}

						// Each unfinished frame schedules another draw; on completion the state
						// resets, then listeners and the event callback are notified once.
						if (lProgress != 1) {
							invalidate();
						} else {
							mAnimatedTime = 0;
							mIsAnimationStarted = false;
							mIsTheFirstTimeForAnimation = false;
							if(getGraphViewerController().getGridGraphViewerController().getTemplateViewerController()
									.getOnAnimationListener() != null) {
								getGraphViewerController().onAnimationEnd();
							}
							if(getGraphViewerController().getHandleEventCallback() != null) {
								getGraphViewerController().getHandleEventCallback()
										.notifyHandleEventPhasesFromAnimationFinishedToAllFinished(getGraphViewerController()
												.getTemplateViewerController());
								getGraphViewerController().clearHandleEventCallback();
							}
						}
					}
				}
				mGraphViewerController.GetJSONGraph().SetProgress(lProgress);
				
				if(!mGraphViewerController.GetJSONGraph().Draw(ic)) {
					if(mGraphViewerController.getIsModelLoaded()) {
						if(mGraphViewerController.isUseMultipleThreadsJsonPaser()) {
							String lErrormsg = "Loading Graph Data ... ";
							ShowRenderMessage(ic, lErrormsg);
						}
						else {
							String lErrormsg = "Animation not started!";
							ShowRenderMessage(ic, lErrormsg);
						}
					}
				}
			}
		}
		}
	}

	/**
	 * Grey 15-pixel text centred horizontally on the controller's actual frame; the y value is the
	 * baseline, so the text sits just above the centre.
	 */
	private void ShowRenderMessage(final Canvas ic, String umsg) {
		Paint lPaint = new Paint();
		lPaint.setARGB(255, 128, 128, 128);
		lPaint.setStyle(Paint.Style.FILL);
		lPaint.setTextAlign(Paint.Align.CENTER);
		lPaint.setTextSize(15);

        RectF lActualFrame = mGraphViewerController.getActualFrame();
        float startX = lActualFrame.centerX();
        float startY = lActualFrame.centerY();
		ic.drawText(umsg, startX, startY, lPaint);
	}
	
	public GraphViewerController getGraphViewerController() {
		return mGraphViewerController;
	}
	
	public void setGraphViewerController(
			GraphViewerController iGraphViewerController) {
		this.mGraphViewerController = iGraphViewerController;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();		
		mIsOnWindow = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mIsOnWindow = false;
	}
	
	private GestureDetector mGestureDetector;
	private boolean mTouchedDown;
    private double mTouchStartTime;
    private double mTouchedTime;

    /**
     * Non-static inner class, so it writes the outer touch fields directly while calling outer
     * methods through mHostGraphViewer.
     */
    private class MySimpleGesture extends GestureDetector.SimpleOnGestureListener {

		private GraphViewer mHostGraphViewer;
		
		public MySimpleGesture(GraphViewer iGraphViewer)	{
			this.mHostGraphViewer = iGraphViewer;
		}

        @Override
        public boolean onDown(MotionEvent e) {
			// Stamps the press time, hides any open tooltip and schedules the long-press tooltip
			// at this point.
			mTouchStartTime = System.currentTimeMillis();
            mTouchedDown = true;

            mHostGraphViewer.DismissTooltip();
            mHostGraphViewer.mTouchDownPoint.x = e.getX();
            mHostGraphViewer.mTouchDownPoint.y = e.getY();
            mHostGraphViewer.handler.postDelayed(mHostGraphViewer.mLongPressed,LongPressTime);

            return true;
        }

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			mHostGraphViewer.getGraphViewerController().ClearInitialHighLightedAreas();

            float x = e.getX();
            float y = e.getY();

            mHostGraphViewer.HandleGraphSelection(x, y);

            return true;
		}
    }

	@Override
	public void setHitBoundType(int iBoundleType) {
	}

	@Override
	public boolean notifyParentEnabled() {

		return true;
	}
}
