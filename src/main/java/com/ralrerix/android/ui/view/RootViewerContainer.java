/*
 * Serves as the top layout of a document view: a white background holding an optional watermark, a
 * two-dimensional scroll view for the document content, a 1x1 PerformanceEndingView, an
 * AnimationStartView, and any viewers, tooltip container or action bar toggle added later. Scroll
 * callbacks and touch-down events are passed on to RootViewerController. A one-time runnable and
 * size changes are coordinated through a shared flag, so the runnable is posted 20 ms later either
 * on the next width change or at once if a size change was already seen. onLayout watches the
 * device size and, for small one-axis changes, asks the DocumentViewerActivity to refresh the
 * document.
 */
package com.ralrerix.android.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.stability.StabilityGuard;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.RootViewerController;

/**
 * Implements the root viewer for a Document view which contains horizontal and vertical scroll view
 * 
 */
public class RootViewerContainer extends SimpleRelativeLayout implements IViewerContainer, TwoDScrollView.ScrollListener {
	//the content of RootViewerContainer will be removed with document view in RWD when it is hidden
	//when the document view is re-shown, some size change of RootViewerContainer will trigger again(such as rotate screen or bar disappear)
	//we should guarantee those actions are after the content is re-added
	private boolean isSizeChangedBeforeRunnable = false;
	/**
	 * When false, the next resetSizeChangedBoolean call only sets this back to true and leaves the
	 * size-changed flag alone, so one reset is skipped.
	 */
	private boolean enableResetSizeChanged = true;

	private boolean isOnMeasurePhaseDone;
	private int tryNum;
    private Runnable oneTimeRunnableAfterLayout;
	CustomTwoDScrollView rootScrollView;
	private View tooltipContainerViewer;
	RootViewerController rootViewerController;
    private boolean disallowIntercept = false;
    private boolean actionBarToggleImageViewIsAdded;
    PerformanceEndingView performanceEndingView;
    private int oldMeasureWidth;

	private AnimationStartView animationStartView;
	PinchZoomOperator pinchZoomOperator;
	/**
	 * Device size from the last changed layout, seeded in the constructor when an activity is
	 * available; onLayout compares it with the current size.
	 */
	Point screenSize = new Point();

	public RootViewerContainer(final Context context, RootViewerController rootViewerController)
	{
		super(context);
		this.rootViewerController = rootViewerController;
		
		setBackgroundColor(Color.WHITE);
		
		// Added before the scroll view, so the watermark is drawn beneath it and beneath the other
		// children.
		addWaterMarkImageView();

		rootScrollView = new CustomTwoDScrollView(context);

		rootScrollView.setHorizontalScrollBarEnabled(true);
		rootScrollView.setVerticalScrollBarEnabled(true);
		rootScrollView.setOnScrollListener(this);
		rootScrollView.setFillViewport(true);

    	// Add rootScrollView to RelativeLayout
		rootViewerController.getGroupbyViewerController();
    	addView(rootScrollView, rootViewerController.getLayoutParamsForTwoDScrollView());

    	this.setContentDescription("RootViewerContainer");

    	performanceEndingView = new PerformanceEndingView(context);
        // Laid out at one pixel square.
        RelativeLayout.LayoutParams lLayoutParams = new LayoutParams(1, 1);
        addView(performanceEndingView, lLayoutParams);
        
        animationStartView = new AnimationStartView(context);
        // The size comes from getAnotherSize; changeAnimationViewSize reapplies it later.
        int[] size = animationStartView.getAnotherSize();
        animationStartView.setLayoutParams(new LayoutParams(size[0], size[1]));
        addView(animationStartView);

        if(isPinchZoomEnabled()){
        	pinchZoomOperator = new PinchZoomOperator(this);
        }
        Activity activity = rootViewerController == null ? null : rootViewerController.getActivity();
        if(activity != null){
	        screenSize.x = Utils.getDeviceWidth(activity); 
	        screenSize.y = Utils.getDeviceHeight(activity); 
        }
	}

	public RootViewerContainer(final Context context) {
		this(context, null);
	}

	@Override
	public void destroyViewer() {
		
	}
	
	@Override
	public void addViewer(IViewer iViewer) {
		// A docked header is inserted at the scroll view's current index, which pushes the scroll
		// view one place later so the header is drawn beneath it; every other viewer is appended
		// and drawn on top.
		ViewGroup.LayoutParams lLayoutParams = getRootViewerController().getRelativeLayoutParamsForChildViewer(iViewer);
		if(rootViewerController.dockedHeaderController != null 
		   && iViewer == rootViewerController.dockedHeaderController.getViewer()){
			addView((View)iViewer, indexOfChild(rootScrollView), lLayoutParams);
		}else{
			addView((View)iViewer, lLayoutParams);
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean lSwitch = false;
		if(lSwitch) {
			getRootViewerController().printSubtree(new StringBuilder());
			getRootViewerController().printSubview(new StringBuilder());
		}
		// Children handle the event first, and the controller hears about a down event only
		// afterwards; the children's result is returned unchanged.
		boolean lResult = super.dispatchTouchEvent(event);
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			rootViewerController.afterDispatchEventDown();
		}
		return lResult;
	}

	@Override
	public void onScroll(TwoDScrollView scrollView) {
		getRootViewerController().onRootViewScroll();
	}

	@Override
	public void onEndScroll(TwoDScrollView scrollView) {
		getRootViewerController().onRootViewEndScroll();
	}

	/**
	 * Returns fresh 1x1 FrameLayout params whatever viewer is passed.
	 */
	public ViewGroup.LayoutParams getBlankLayoutParamsForChildViewer(IViewer iViewer) {
		return new FrameLayout.LayoutParams(1, 1);
	}

	/**
	 * Sync layout params of internal views according to sub-viewer
	 * In general the update will be handled in the evaluateLayoutParams by sub-viewer.
	 * But sometimes the viewer informs it's position and size changes through controller
	 * e.g. page dragging view, then we should update the scroll view directly.
	 */
	public void syncInternalViews() {
		if (rootScrollView != null) {
			//scroll view's layout params is impacted by ActionBar layout
			LayoutParams layoutParams = rootViewerController.getLayoutParamsForTwoDScrollView();
			updateViewLayout(rootScrollView, layoutParams);
		}
	}

	public CustomTwoDScrollView getRootScrollView() {
		return rootScrollView;
	}

	public void setRootScrollView(CustomTwoDScrollView rootScrollView) {
		this.rootScrollView = rootScrollView;
	}

	public RootViewerController getRootViewerController() {
		return rootViewerController;
	}

	public void setRootViewerController(RootViewerController rootViewerController) {
		this.rootViewerController = rootViewerController;
	}

	public void scrollToTopLeft(){
		rootScrollView.scrollTo(0, 0);
	}

	/**
	 * Gets the graph tooltip container. This method returns NULL if no container has been added.
	 * 
	 * @return The graph tooltip container.
	 */
	public View getGraphTooltipViewerContainer() {
		return tooltipContainerViewer;
	}
	
	/**
	 * Adds the given graph tooltip container to root view layout.
	 * 
	 * @param iTooltipContainerViewer The graph tooltip container to add.
	 */
	public void addGraphTooltipViewerContainer(View iTooltipContainerViewer) {
		// Anything that is not a GraphTooltipViewerContainer is ignored; the container fills this
		// layout and, being added last, is drawn over the existing children.
		if ( ! (iTooltipContainerViewer instanceof GraphTooltipViewerContainer) )
			return;
		
		LayoutParams lLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(iTooltipContainerViewer, lLayoutParams);
		
		this.tooltipContainerViewer = iTooltipContainerViewer;
	}
	
	/**
	 * Removes the given graph tooltip container from root view layout.
	 * 
	 * @param iTooltipContainerViewer The graph tooltip container to be removed.
	 */
	public void removeGraphTooltipViewerContainer(View iTooltipContainerViewer) {
		// Uses the same type check as adding, then clears the stored reference.
		if ( ! (iTooltipContainerViewer instanceof GraphTooltipViewerContainer) )
			return;
		
		removeView(iTooltipContainerViewer);
		this.tooltipContainerViewer = null;
	}

	public Runnable getOneTimeRunnableAfterLayout(){
		return oneTimeRunnableAfterLayout;
	}

    /**
     * If a size change has already been recorded, the runnable is posted 20 ms later right away,
     * and neither it nor the flag is kept; otherwise it is stored for onSizeChanged to post.
     * Passing null drops any stored runnable and, when the flag is set, clears the flag too.
     */
    public void setOneTimeRunnableAfterLayout(Runnable runnable) {
		isOnMeasurePhaseDone = false;
        tryNum=0;
    	oneTimeRunnableAfterLayout = runnable;
		if(isSizeChangedBeforeRunnable()){
			if (oneTimeRunnableAfterLayout != null) {
                this.postDelayed(oneTimeRunnableAfterLayout, 20);
				oneTimeRunnableAfterLayout = null;
			}
			setSizeChangedBeforeRunnable(false);
		}
    }

	//this need be called after addTempRemovedContentBack
	public void removeContentTemporarily(){
		// Removes only the scroll view and the tooltip container; the watermark, performance,
		// animation and toggle views stay attached.
		removeView(getRootScrollView());
		if(tooltipContainerViewer != null){
			removeView(tooltipContainerViewer);
		}		
	}
	
	//adds the temporarily removed content back if it is not attached
	public void addTempRemovedContentBack(){
		// Re-adding happens only while the scroll view is detached, so repeated calls add nothing
		// twice; both views are appended at the end of the child list and keep the layout params
		// they already carry.
		if(getRootScrollView().getParent() != this){
			addView(getRootScrollView());
			if(tooltipContainerViewer != null){
				addView(tooltipContainerViewer);
			}			
		}
	}

	/**
	 * Gets the PerformanceEndingView instance for this root container.
	 * 
	 * @return The PerformanceEndingView object.
	 */
	public PerformanceEndingView getPerformanceEndingView() {
		return performanceEndingView;
	}
   
	public void setViewRotationStart(){
		if (animationStartView != null) {
			animationStartView.onRotationBegin();
		}
	}

	public boolean isRotating() {
		// Reports false when there is no animation view.
		boolean lIsRotating = false;
		if (animationStartView != null) {
			lIsRotating = animationStartView.isRotating();
		}
		return lIsRotating;
	}
	
	private boolean isSizeChangedBeforeRunnable(){
		return isSizeChangedBeforeRunnable;
	}
	public void setSizeChangedBeforeRunnable(boolean value){
		isSizeChangedBeforeRunnable = value;
	}
	public void enableResetSizeChanged(boolean enable){
		enableResetSizeChanged = enable;
	}	
	
	public boolean isResetSizeChangedEnabled(){
		return enableResetSizeChanged;
	}
	
	//clears the size changed flag, or re-enables the reset if it was disabled
	public void resetSizeChangedBoolean(){
		if(isResetSizeChangedEnabled()){
			setSizeChangedBeforeRunnable(false);
		}else{
			enableResetSizeChanged(true);
		}		
	}	

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Any size change, height-only included, sets the flag, so a runnable set afterwards
		// through setOneTimeRunnableAfterLayout is posted at once.
		if(!isSizeChangedBeforeRunnable()){
			setSizeChangedBeforeRunnable(true);
		}
		// Only width changes post the stored runnable and the container update, and after a
		// height-only change a stored runnable keeps waiting. Clearing through
		// setOneTimeRunnableAfterLayout(null) also clears the flag that was just set above.
		if(w != oldw){
			if (getOneTimeRunnableAfterLayout() != null) {
				postDelayed(getOneTimeRunnableAfterLayout(), 20);
		        setOneTimeRunnableAfterLayout(null);
		        setSizeChangedBeforeRunnable(false);
	        }
			// Posted 20 ms later so the document container is updated after the current size
			// change has been handled.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					getRootViewerController().updateDocumentContainer();
				}
			}, 20);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		Activity activity = getRootViewerController() == null ? null : getRootViewerController().getActivity();
		// Nothing is checked or recorded unless the layout changed and the controller has an
		// activity.
		if(changed && activity != null){
			Point currentScreenSize = new Point(Utils.getDeviceWidth(activity), Utils.getDeviceHeight(activity));
			int newRootContainerWidth = right - left;
			int newRootContainerHeight = bottom - top;
			int oldRootContainerWidth = positionInParent.width();
			int oldRootContainerHeight = positionInParent.height();

			// A refresh is considered only when the old and new sizes are both positive, the
			// top-left corner stays put, the right or bottom edge stays put, and the device size
			// differs from the recorded one. The first changed layout never qualifies, because
			// positionInParent starts empty.
			if(newRootContainerWidth > 0 && newRootContainerHeight > 0 && oldRootContainerWidth > 0 && oldRootContainerHeight > 0 && left == positionInParent.left && top == positionInParent.top
					&& (right == positionInParent.right || bottom == positionInParent.bottom)
					&& !screenSize.equals(currentScreenSize)){
				//only handle screen size changed event
				refreshDocumentViewIfNeed(newRootContainerWidth, newRootContainerHeight, oldRootContainerWidth, oldRootContainerHeight, screenSize, currentScreenSize);
			}
			// Bounds and device size are stored after every changed layout, whether or not a
			// refresh was considered.
			positionInParent.set(left, top, right, bottom);
			screenSize = currentScreenSize;			
		}
	}
	/**
	 * Last bounds seen by onLayout; an empty rect until the first changed layout.
	 */
	Rect positionInParent = new Rect();

	/**
	 * The flag stays true once set; nothing in this class clears it.
	 */
	public void addActionBarToggleImageView(ImageView newAdd, RelativeLayout.LayoutParams iRelativeLayoutParams) {
		addView(newAdd, iRelativeLayoutParams);
        actionBarToggleImageViewIsAdded = true;
	}

    public boolean isAddedActionBarToggleImageView(){
        return actionBarToggleImageViewIsAdded;
    }
    
    /**
     * Adds nothing when there is no controller or when the controller supplies no watermark view.
     */
    public void addWaterMarkImageView() {
    	if (rootViewerController != null) {
	    	View waterMarkImageView = rootViewerController.getWaterMarkImageView();
	    	if(waterMarkImageView != null) {
				addView(waterMarkImageView);
	    	}
    	}
	}
    
    @Override
	public void draw(Canvas canvas) {
		// A StackOverflowError during drawing is passed to StabilityGuard, and an OutOfMemoryError
		// is caught with no handling; either one ends that draw pass early instead of propagating.
		try {
			super.draw(canvas);
		}
		catch (StackOverflowError err) {
			StabilityGuard stabilityGuard = StabilityGuard.getInstance();
			stabilityGuard.handleErrorEvent(err);
		}
		catch (OutOfMemoryError err) {
		}
	}	

	public void setAnimationRunnable(Runnable runnable){
		if(animationStartView != null){
			// Does nothing when there is no animation view.
			animationStartView.setOneTimeRunnableAfterSizeChanged(runnable);
		}
	}
	
	public void changeAnimationViewSize(){
		if (animationStartView != null) {
			// Reads getAnotherSize again, applies it as new layout params and requests a new
			// layout.
			int[] size = animationStartView.getAnotherSize();
			LayoutParams param = new LayoutParams(size[0], size[1]);
			animationStartView.setLayoutParams(param);
			animationStartView.requestLayout();
		}
	}

	public boolean isPinchZoomEnabled(){
		boolean isPinchZoomEnabledInModel = false;
		if(rootViewerController != null){
			RWDocModel docModel = rootViewerController.getDocModel();
			if(docModel == null){
				isPinchZoomEnabledInModel = false;
			}else{
				isPinchZoomEnabledInModel = docModel.isPinchZoomEnalbed();
			}
		}
		return false;
	}
	
	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		super.requestDisallowInterceptTouchEvent(disallowIntercept);
		this.disallowIntercept = disallowIntercept;
	}	

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Touches go to the pinch zoom operator only when pinch zoom is enabled and the operator
		// exists; otherwise the superclass handles them, and onTouchEvent below routes the same
		// way.
		return isPinchZoomEnabled() && pinchZoomOperator != null ? pinchZoomOperator.onInterceptTouchEvent(ev) : super.onInterceptTouchEvent(ev);		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return isPinchZoomEnabled() && pinchZoomOperator != null ? pinchZoomOperator.onTouchEvent(event) : super.onTouchEvent(event);
	}
	
    /**
     * Example: container and screen both grow from 1080x1800 to 1080x1920, so the widths change by
     * 0 and the heights by 120 on both; 120 is at most 150, so a refresh is requested. A rotation
     * changes both axes, and a change of 200 is too large, so neither of those refreshes.
     */
    private void refreshDocumentViewIfNeed(int newWidth, int newHeight, int oldWidth, int oldHeight, Point screenSizeBefore, Point screenSizeAfter){
    	boolean needRefresh = false;
    	if(newWidth > 0 && newHeight > 0 && oldWidth > 0 && oldHeight > 0 && screenSizeBefore != null && screenSizeAfter != null ){
    		int containerWidthChanged = Math.abs(newWidth - oldWidth);
			int containerHeightChanged = Math.abs(newHeight - oldHeight);
			int screenWidthChanged = Math.abs(screenSizeBefore.x - screenSizeAfter.x);
			int screenHeightChanged = Math.abs(screenSizeBefore.y - screenSizeAfter.y);
			//it satisfies those two conditions: 
			//1.container and screen should change the same amount
			//2.one of container's width and height should not change, the other's changed value should be a small one
			if(containerWidthChanged == screenWidthChanged && containerHeightChanged == screenHeightChanged
					&& ((containerWidthChanged == 0 && containerHeightChanged > 0 && containerHeightChanged <= 150) 
							|| (containerHeightChanged == 0 && containerWidthChanged > 0 && containerWidthChanged <= 150))){
    		
    			needRefresh = true;
    		}else{
    			needRefresh = false;
    		}
    	}
    	
    	if(needRefresh){
    		// Held in a final local so the runnable can reach the controller later; the refresh is
    		// requested only when the activity is a DocumentViewerActivity, which gets a runnable
    		// that calls onDeviceDidRotateDownward with null.
    		final RootViewerController lController = getRootViewerController();
    		Activity activity = lController == null ? null : lController.getActivity();
    		if(activity != null && activity instanceof DocumentViewerActivity){
    			((DocumentViewerActivity)activity).changeDocumentViewIfNeed(new Runnable() {
					@Override
					public void run() {
						lController.onDeviceDidRotateDownward(null);
					}
				});
    		}
    	}
    }
	/**
	 * Inner scroll view that holds the document content; as a non-static inner class it uses the
	 * outer container's controller, and it lays out added viewers with
	 * getLayoutParamsForChildViewer rather than the relative params used by the outer addViewer.
	 */
	public class CustomTwoDScrollView extends TwoDScrollView implements IViewerContainer{
		public CustomTwoDScrollView(Context context) {
			super(context);
		}

		@Override
		public void destroyViewer() {
			
		}
		
		@Override
		public void addViewer(IViewer iViewer) {
			ViewGroup.LayoutParams lLayoutParams = getRootViewerController().getLayoutParamsForChildViewer(iViewer);
			addView((View)iViewer, lLayoutParams);			
		}

	}
}
