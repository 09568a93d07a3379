package com.ralrerix.android.ui.view;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ralrerix.android.ui.controller.DraggableInfoWindowViewerController;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * A Simple info window class that emulates Google Maps App's InfoWindow Within this Layout. It currently have two statuses, visible and hidden, if the info window
 * status is visible, it is always at the lower edge of the MapViewPort. If visible, clicking on the map viewport will hide this info window. Get back Object Selected
 * Info is also through this.
 * 
 */
public class DraggableInfoWindowViewer extends RelativeLayout implements IViewer, View.OnKeyListener {

	public static final String TAG = DraggableInfoWindowViewer.class.getSimpleName();

	/**
	 * Type of slides of this DraggableInfoWindowViewer, they could be horizontal, or vertical.
	 */
	private enum EnumSwipeDirection {
		Horizontal, Vertical
	}

	/* This DraggableInfoWindowViewer has a explicit controller */
	private DraggableInfoWindowViewerController mDraggableInfoWindowViewerController;

	/* current selected Map Object index */
	private int mSelectedObjectIndex = -1;

	/* Total map object numbers */
	private int mTotalObjects = 0;

	/* Whether swipe to other map objects should rotate */
	private boolean mRotateElements = true;

	/* Anchor percent, from 0 to 100, describing anchor position distance to top / parent height */
	private int mAnchorPercent = 30;

	/* Initialized or not */
	private boolean initilized = false;

	/* Callbacks for DraggableInfoWindow, currently one, swipe */
	private DraggableInfoWindowListener eventListeners = new DraggableInfoWindowListener();

	/* Receiving viewDrag related event */
	private final ViewDragHelper mDragHelper = ViewDragHelper.create(this, 1.f, new DragHelperCallback());
	/** Vertical range the summary view can be dragged over. */
	private int mSlideRange;
	/** Starting position of the swiped event */
	private float mInitialMotionX;
	private float mInitialMotionY;

	/** Height of MapVewiewPort Container. Top view frame height. */
	private int parentHeight;
	/** Height of Summary Head used to fill parentLayout. basically is summary header height. */
	private int summaryHeight;
	/** Height of content section. */
	private int contentHeight;

	/** For drag and dock related initilization */
	private int mTop;
	private float mDragOffset;

	/** Cached layoutInflater */
	private LayoutInflater inflater;

	/**
	 * InfoDragView, are the ones having custom draw attributed, the summary head is part of this View, so could catch slide up and hide, slide down and expand two events.
	 */
	private View infoDragView;
	/** Info windows content wrap */
	private View infoContentWrap;
	/* sub divisions of the infoContentWrap */
	private View info_content_head;
	private View info_content_divider;
	private View info_content_body;

	/**
	 * With null attrs, both styled values fall back to their defaults: an anchor percent of 0 and
	 * a summary height of 0.
	 */
	public DraggableInfoWindowViewer(Context context) {
		this(context, null);
	}

	public DraggableInfoWindowViewer(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray customAttrs = context.obtainStyledAttributes(attrs, R.styleable.DraggableInfoWindowViewer);
		try {
			// A missing docPercent attribute yields 0 here and replaces the field default of 30. A
			// value of 0 makes onViewReleased choose only between the top edge and the bottom of
			// the slide range, with no anchor stop.
			mAnchorPercent = customAttrs.getInteger(R.styleable.DraggableInfoWindowViewer_docPercent, 0);
			// 0 means no size was given; init() then takes the measured height of the summary view
			// instead.
			summaryHeight = (int) customAttrs.getDimension(R.styleable.DraggableInfoWindowViewer_summaryHeight, 0);
			Log.i(TAG, "mAnchorPercent=" + mAnchorPercent + " summaryHeight=" + summaryHeight);
		} catch (Exception e) {
			Log.i(TAG, "error while getting stylable info");
		} finally {
			// Recycled in finally so the TypedArray is returned even when reading an attribute
			// throws.
			customAttrs.recycle();
		}
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The code below depends on child order: index 0 is the summary (drag) view, index 1 is
		// the content wrap.
		inflater.inflate(R.layout.custom_info_window, this, true);
		infoDragView = (RelativeLayout) getChildAt(0);
		infoDragView.setOnClickListener(onSummaryClick);
		infoContentWrap = (LinearLayout) getChildAt(1);
		info_content_head = (RelativeLayout) infoContentWrap.findViewById(R.id.info_content_head);
		info_content_divider = infoContentWrap.findViewById(R.id.info_content_divider);
		info_content_body = (ScrollView) infoContentWrap.findViewById(R.id.info_content_body);

		// Both children are laid out at the same top, so the summary view must be drawn above the
		// content wrap.
		infoDragView.bringToFront();
	}

	/**
	 * Needs a parent that has already been measured, or parentHeight stays 0. Runs once, until
	 * reInit() clears the flag. Example: parent 1000, summary 120, divider 2 gives contentHeight
	 * 878. mTop starts at parentHeight, so the summary begins just below the parent's bottom edge.
	 */
	private void init() {
		if (!initilized) {
			parentHeight = ((ViewGroup) getParent()).getHeight();
			if (summaryHeight == 0) {
				summaryHeight = infoDragView.getMeasuredHeight();
				Log.i(TAG, "summary height was 0. summaryHeight=" + summaryHeight);
			}
			contentHeight = parentHeight - summaryHeight - info_content_divider.getMeasuredHeight();
			mTop = parentHeight;
			// onLayout places both children from mTop, so a new layout pass is needed for the new
			// values to take effect.
			requestLayout();
			initilized = true;
		}
	}

	public void initDragView() {
		init();
	}

	/**
	 * Clears the flag so the heights are read again from the parent and children.
	 */
	private void reInit() {
		initilized = false;
		init();
	}

	/**
	 * Slide to target Y coordinate, based on viewDragHelper
	 * 
	 * @param topPos
	 * @return whether the slide was started
	 */
	private boolean smoothSlideTo(int topPos) {
		boolean result = true;
		/* calculate according to the padding */
		final int paddingTop = getPaddingTop();
		// topPos is measured from the padding edge, not from the view's top.
		int y = paddingTop + topPos;
		// smoothSlideViewTo returns false when no motion is needed. Otherwise each posted frame
		// drives computeScroll() until settling ends.
		if (mDragHelper.smoothSlideViewTo(infoDragView, infoDragView.getLeft(), y)) {
			ViewCompat.postInvalidateOnAnimation(this);
		} else {
			result = false;
		}

		return result;
	}

	/** Simply set anchor percent without rearrange the layout */
	public int getAnchorPercent() {
		return mAnchorPercent;
	}

	public void setAnchorPercent(int anchorPercent) {
		mAnchorPercent = anchorPercent;
	}

	/** get the corresponding anchor point position according to the anchor percent and parent frame height */
	private int getAnchorPoint() {
		// Example: parentHeight 1000 and percent 30 give 300. The cast truncates any fraction.
		return (int) ((float) parentHeight * (float) (mAnchorPercent / 100.0));
	}

	/* InfoContent Head allows us to manipulate its contents */
	public View getInfoContentHead() {
		return info_content_head;
	}

	/* InfoContent Body allows us to manipulate its contents */
	public View getInfoContentBody() {
		return info_content_body;
	}

	/** get the lower position of the info content, which basically is in drag-able hidden status */
	private int getLowerTop() {
		// With the top at contentHeight, only the summary and divider heights remain visible at
		// the bottom of the parent.
		return contentHeight;
	}

	/**
	 * For detailed communication with controller
	 * 
	 * @param mDraggableInfoWindowViewerController
	 */
	public void setController(DraggableInfoWindowViewerController mDraggableInfoWindowViewerController) {
		this.mDraggableInfoWindowViewerController = mDraggableInfoWindowViewerController;
	}

	public DraggableInfoWindowViewerController getDraggableInfoWindowViewerController() {
		return mDraggableInfoWindowViewerController;
	}

	@Override
	public void computeScroll() {
		// Keeps requesting frames until the settle animation reaches its target.
		if (mDragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	private class DragHelperCallback extends ViewDragHelper.Callback {

		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			// Only the summary view is captured. The content wrap follows it because onLayout
			// positions both children from mTop.
			return child == infoDragView;
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			// Without the stored top and the new layout pass, the content wrap would not move
			// together with the dragged summary.
			mTop = top;
			mDragOffset = (float) top / mSlideRange;
			requestLayout();
		}

		/** Settles the summary view at the nearest resting position after it is released */
		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			int settleDestYOffset = getPaddingTop();

			/* anchored, then go back to the corresponding position */
			/* differ between drag up (expand), or drag back (hidden) */
			if (mAnchorPercent != 0) {
				/* Drag style 2, above anchor point, see if closer to upper part or to anchor point, similar for lower part */
				int anchorPoint = getAnchorPoint();
				float offsetRatio = (float) anchorPoint / mSlideRange;
				int curTop = infoDragView.getTop();

				/* above anchor point, check if closer to 0 or anchor point */
				if (curTop >= 0 && curTop <= anchorPoint) {
					if ((anchorPoint - curTop) > curTop) {
						/* closer to the upper edge */
						settleDestYOffset = 0;
					} else {
						/* closer to the anchor point */
						settleDestYOffset = anchorPoint;
					}
				} else {
					/* below anchor point, check if closer to the lower edge or to anchor point */
					int lowerTop = getLowerTop();
					// At a tie here too, the summary settles at the anchor instead of the lower
					// position.
					if ((curTop - anchorPoint) > (lowerTop - curTop)) {
						/* if curTop is closer to the lower part */
						settleDestYOffset = getLowerTop();
					} else {
						/* if curTop is closer to the anchor point part */
						settleDestYOffset = anchorPoint;
					}
				}
			} else {
				/* drag Style 1, either at upper edge(opened), or, hide */
				if (yvel > 0 || yvel == 0 && mDragOffset > 0.5f) {
					settleDestYOffset += mSlideRange;
				}
			}

			// invalidate() starts the computeScroll() loop that moves the released view to its
			// target.
			mDragHelper.settleCapturedViewAt(releasedChild.getLeft(), settleDestYOffset);
			invalidate();
		}

		@Override
		public int getViewVerticalDragRange(View child) {
			return mSlideRange;
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			final int topBound = getPaddingTop();
			// Keeps the summary view vertically within this layout.
			final int bottomBound = getHeight() - infoDragView.getHeight() - infoDragView.getPaddingBottom();
			final int anchorPoint = getAnchorPoint() + getPaddingTop();
			final int newTop = Math.min(Math.max(top, topBound), bottomBound);
			return newTop;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = MotionEventCompat.getActionMasked(ev);
		/* value default is false whether want to intercept this event to our onTouchEvent */
		boolean shouldIntercept = false;

		if (action != MotionEvent.ACTION_DOWN) {
			/* cancel the drag */
			mDragHelper.cancel();
			shouldIntercept = super.onInterceptTouchEvent(ev);
		} else if (action != MotionEvent.ACTION_CANCEL && action != MotionEvent.ACTION_UP) {
			/* handle user input on anchor point for expanding panel */
			final float x = ev.getX();
			final float y = ev.getY();
			shouldIntercept = false;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				mInitialMotionX = x;
				mInitialMotionY = y;
				// On a down event, intercept only when it lands on the summary view, so touches
				// elsewhere reach the children.
				shouldIntercept = mDragHelper.isViewUnder(infoDragView, (int) x, (int) y);
				break;

			case MotionEvent.ACTION_MOVE:
				final float adx = Math.abs(x - mInitialMotionX);
				final float ady = Math.abs(y - mInitialMotionY);
				final int slop = mDragHelper.getTouchSlop();
				if (ady > slop && adx > ady) {
					mDragHelper.cancel();
					return shouldIntercept;
				}
				break;

			}

			shouldIntercept = mDragHelper.shouldInterceptTouchEvent(ev) || shouldIntercept;
		} else {
			mDragHelper.cancel();
			shouldIntercept = false;
		}

		return shouldIntercept;
	}

	/**
	 * for left, right movements
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Every event goes to the drag helper first, so capture and release still happen when this
		// method returns early.
		mDragHelper.processTouchEvent(ev);
		boolean isHeaderViewUnder = false;
		boolean shouldProcessEvent = false;
		final int action = ev.getAction();
		final float x = ev.getX();
		final float y = ev.getY();

		isHeaderViewUnder = mDragHelper.isViewUnder(infoDragView, (int) x, (int) y);

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mInitialMotionX = x;
			mInitialMotionY = y;
			break;

		case MotionEvent.ACTION_UP: {
			final float dx = x - mInitialMotionX;
			final float dy = y - mInitialMotionY;
			final int slop = mDragHelper.getTouchSlop();
			/* a tap on the summary toggles between anchored and lower position */
			if ((dx * dx + dy * dy) < slop * slop && isHeaderViewUnder) {
				if (isAnchored()) {
					smoothSlideTo(getLowerTop());
				} else {
					smoothSlideTo(getAnchorPoint());
				}
			}

			/* handle swipe detection */
			/* check if horizontal swipe dominates */
			if (isHeaderViewUnder && Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > 15.0f) {
				/* come to the most right object, go back to the first object */
				if (dx > 0) {
					if (mSelectedObjectIndex > 0) {
						mSelectedObjectIndex--;
					} else if (mRotateElements) {
						mSelectedObjectIndex = mTotalObjects - 1;
					}
				} else if (dx < 0) {
					Log.i(TAG, "totalObjects = " + mTotalObjects);
					if (mSelectedObjectIndex < mTotalObjects - 1) {
						mSelectedObjectIndex++;
					} else if (mRotateElements) {
						/* come to the most left object, select the first object */
						mSelectedObjectIndex = 0;
					}
				}
				// Listeners are notified even when the index did not change at an end without
				// rotation.
				this.eventListeners.onInfoWindowSwiped(mSelectedObjectIndex);
				return true;
			}
		}

		}
		/* Check whether event hits either this view or the infocontent wrap, if so, consume the event there's no need to let other part of the viewerManager to work */
		shouldProcessEvent = isHeaderViewUnder && isViewHit(infoDragView, (int) x, (int) y) || isViewHit(infoContentWrap, (int) x, (int) y);

		return shouldProcessEvent;
	}

	/* select the object pointed to, by index */
	private void selectObjectWithIndex(int index) {

	}

	public void handleObjectSelection(int objectIndex, String elementID) {
		// Needs a controller set and destroyViewer() not yet called; otherwise the controller
		// field is null.
		mDraggableInfoWindowViewerController.handleObjectSelection(objectIndex, elementID, true);
	}

	/* Check whether the summary view currently rests at the anchor point */
	public boolean isAnchored() {
		// Equality must be exact, so positions mid-drag or mid-settle count as not anchored.
		return getAnchorPoint() == infoDragView.getTop();
	}

	/**
	 * Check whether given point in view's frame
	 * 
	 * @param view
	 * @param x
	 * @param y
	 * @return
	 */
	private boolean isViewHit(View view, int x, int y) {
		// Converts the local point to screen coordinates before comparing. Right and bottom edges
		// are exclusive.
		int[] viewLocation = new int[2];
		view.getLocationOnScreen(viewLocation);
		int[] parentLocation = new int[2];
		this.getLocationOnScreen(parentLocation);
		int screenX = parentLocation[0] + x;
		int screenY = parentLocation[1] + y;
		return screenX >= viewLocation[0] && screenX < viewLocation[0] + view.getWidth() && screenY >= viewLocation[1] && screenY < viewLocation[1] + view.getHeight();
	}

	/**
	 * This is a Summary View, Control the selected Object's details or Summary look. <br>
	 * 1. selectedIndex current where this info window anchored <br>
	 * 2. totalObjects, how many objects <br>
	 * 3. rotateElements, whether swiping past the last object wraps around to the first
	 * 
	 * @param selectedIndex
	 * @param totalObjects
	 * @param rotateElements
	 */
	public void showInfoSummary(int selectedIndex, int totalObjects, boolean rotateElements) {
		mSelectedObjectIndex = selectedIndex;
		mTotalObjects = totalObjects;
		mRotateElements = rotateElements;

		/* if not initialized, re-initialize the draggableInfoWindowViewer */
		init();

		if (getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
		}

		// Slides to the lower position, leaving only the summary visible.
		smoothSlideTo(contentHeight);
	}

	/* This is a Detail View, Control the selected Object's details or Summary look */
	public void showInfoContent() {
	}

	/**
	 * Slides the content out animation is end.
	 */
	public void hideInfoContent() {
		// Only acts while the content wrap is visible; collapses to the lower position.
		if (infoContentWrap != null && infoContentWrap.getVisibility() == View.VISIBLE) {
			smoothSlideTo(contentHeight);
		}
	}

	/**
	 * Slides the entire infoWindow out animation is end.
	 */
	public void hideInfoWindow() {
		if (infoContentWrap != null && infoContentWrap.getVisibility() == View.VISIBLE) {
			smoothSlideTo(parentHeight);
			// The window becomes invisible at once, while the slide has only just started.
			setVisibility(View.INVISIBLE);
		}
	}

	/** Handle user touched Map event */
	public void mapTouched() {
		// From the anchor, a map touch collapses the window to its summary; from any other
		// position, it hides the whole window.
		if (isAnchored()) {
			hideInfoContent();
		} else {
			hideInfoWindow();
		}
	}

	/** Receives notifications when the info window is swiped to another object */
	public interface DraggableInfoWindowCallback {
		void onInfoWindowSwiped(int newIndex);
	}

	/**
	 * Simple Info Window Listener Class that handles the listeners or DraggableInfoWindowCallback listeners management stuffs
	 * 
	 */
	public class DraggableInfoWindowListener {

		/**
		 * Listeners are called in the order added. A callback added twice is notified twice.
		 */
		List<DraggableInfoWindowCallback> listeners = new ArrayList<DraggableInfoWindowCallback>();

		public void addListener(DraggableInfoWindowCallback object) {
			listeners.add(object);
		}

		/* Notify All Listeners that this info window is swiped to to new object */
		public void onInfoWindowSwiped(int newObjIndex) {
			for (DraggableInfoWindowCallback listener : listeners) {
				listener.onInfoWindowSwiped(newObjIndex);
			}
		}

	}

	/** Toggles the info content when the summary is clicked */
	private View.OnClickListener onSummaryClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (infoContentWrap.getVisibility() == View.VISIBLE)
				hideInfoContent();
			else
				showInfoContent();
		}
	};

	/* A dummy callback used for tolerance and some other behaviors */
	private Animator.AnimatorListener dummyCallback = new Animator.AnimatorListener() {

		@Override
		public void onAnimationStart(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}
	};

	/* Callback & workflow that is relative to the execution after the hideInfoContent animation finishes execution */
	private Animator.AnimatorListener hideInfoContentCallback = new Animator.AnimatorListener() {

		@Override
		public void onAnimationStart(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			infoContentWrap.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onAnimationCancel(Animator animation) {
			// Cancel leaves the same end state as a completed animation.
			infoContentWrap.setVisibility(View.INVISIBLE);
		}
	};

	/* Callback & workflow that is relative to the execution after the showInfoContent animation finishes execution */
	private Animator.AnimatorListener showInfoContentCallback = new Animator.AnimatorListener() {

		@Override
		public void onAnimationStart(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			infoContentWrap.setVisibility(View.VISIBLE);
			// Keeps the summary drawn above the content wrap after it is shown.
			infoDragView.bringToFront();
		}

		@Override
		public void onAnimationCancel(Animator animation) {
			infoContentWrap.setVisibility(View.VISIBLE);
			infoDragView.bringToFront();
		}
	};

	/* Callback & workflow that is relative to the execution after the showInfoWindow animation finishes execution */
	private Animator.AnimatorListener showInfoWindowCallback = new Animator.AnimatorListener() {

		@Override
		public void onAnimationStart(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			infoDragView.setVisibility(View.VISIBLE);
			infoDragView.bringToFront();
		}

		@Override
		public void onAnimationCancel(Animator animation) {
			infoDragView.setVisibility(View.VISIBLE);
			infoDragView.bringToFront();
		}
	};

	/* Get the animation duration for this info entire Window, in milliseconds, based on its measured height */
	private int getAnimDuration() {
		// More than 1500 px gives 450 ms, 301–1500 px gives 300 ms, anything smaller gives 200 ms.
		// Example: 1200 px gives 300 ms.
		int dur = 0;
		final int curH = getMeasuredHeight();
		if (curH > 1500) {
			dur = 450;
		} else if (curH > 300) {
			dur = 300;
		} else {
			dur = 200;
		}
		return dur;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Lazy setup on the first layout, by which point the parent has a height.
		if (parentHeight == 0) {
			init();
		}

		// Example: parent 1000 and summary 120 give a slide range of 880.
		mSlideRange = parentHeight - infoDragView.getMeasuredHeight();
		infoDragView.layout(0, mTop, r, mTop + infoDragView.getMeasuredHeight());
		// The content wrap starts at the same top as the summary and spans the summary plus
		// content heights.
		infoContentWrap.layout(0, mTop, r, mTop + summaryHeight + contentHeight);
	}

	@Override
	public void destroyViewer() {
		Log.i(TAG, "destroyViewer draggableinfo window called");
		this.mDraggableInfoWindowViewerController = null;
		super.destroyDrawingCache();
	}

	public DraggableInfoWindowListener getEventListeners() {
		return eventListeners;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Returning false lets the key event continue to other handlers.
		return false;
	}
}
