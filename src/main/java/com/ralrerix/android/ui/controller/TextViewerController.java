/*
 * Builds, sizes and formats the on-screen text view for one value node, with an optional
 * drop-shadow wrapper and an optional visualization container around it. createViewer sets up the
 * text view and its wrappers and then calls resetViewerLayout, which does the main layout pass.
 * That pass refreshes the fit-to-content flags, clears rotation and translation, applies the text
 * format, and chooses layout params. It then measures the view to record width and height in
 * backend units, calls the base layout, and finishes with applyFormatOfTextViewer for padding,
 * alignment, rotation, overflow, wrapping, visibility and background. measure sizes a throwaway
 * view while no real one exists. When a link drill is attached, a gesture detector drives the
 * pressed highlight and starts the drill, and an empty value disables and dims the view.
 */
package com.ralrerix.android.ui.controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWNodeFormat;
import com.ralrerix.android.model.rw.RWValueObject;
import com.ralrerix.android.ui.view.FieldGroupShadowContainer;
import com.ralrerix.android.ui.view.IViewer;
import com.ralrerix.android.ui.view.IViewerContainer;
import com.ralrerix.android.ui.view.TextViewer;
import com.ralrerix.android.ui.view.VisualizationPanelViewer;
import com.ralrerix.android.utils.FormatUtils;

import java.util.HashMap;

public class TextViewerController extends DocumentObjectViewerController {
    private TextViewer viewer;
    /**
     * Shared by every instance and created on first use in measure; each call overwrites its
     * margins before it is attached to a throwaway view.
     */
    public static RelativeLayout.LayoutParams measureParams = null;
    /**
     * Drop-shadow wrapper; it is created in createViewer only when the node has a drop shadow and
     * stays null otherwise.
     */
    private FieldGroupShadowContainer container;
    /**
     * Set only by resetProperty at the start of each layout pass; true only for vertical text with
     * zero width and HeightMode 2.
     */
    private boolean widthFitToContent;
    /**
     * Set only by resetProperty; true when the height is zero and HeightMode is 2, and it makes
     * the height WRAP_CONTENT.
     */
    private boolean heightFitToContent;
    /**
     * Read from the TextWrap format property in applyFormatOfTextViewer; when false and there is
     * no viz container, the text is forced onto one line.
     */
    private boolean textWrap;

    TextViewerController(Commander iCommander, RWNode iModel, IViewerController iParentController) {
        super(iCommander, iModel, iParentController);
    }

    @Override
    public IViewer createViewer() {
        Context context = commander.getDocumentViewerActivity();
        getFormat();
        RWValueObject object = (RWValueObject) this.model;

        viewer = new TextViewer(context);
        // Back-reference so the view can reach this controller.
        viewer.mTextController = this;
        viewer.setText(object.getValue());
        viewer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initializePopupMenu();
        // The detector exists only when a link drill is attached. The listener returns true, so it
        // consumes every event and the detector sees the whole gesture. The detector has no cancel
        // callback, so ACTION_CANCEL clears the pressed highlight here.
        if (hasLinkdrill()) {
            mGestureDetector = new GestureDetector(context, new TextViewerControllerListener());
            viewer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    mGestureDetector.onTouchEvent(event);
                    if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        ((View) getContentViewer()).setPressed(false);
                    }
                    return true;
                }
            });
        }
        // thisViewer ends up as the outermost wrapper: text view, then shadow container, then viz
        // container, in the same precedence that getViewer uses.
        IViewer thisViewer = viewer;

        if (needShadowContainer()) {
            container = new FieldGroupShadowContainer(context);
            container.addView(viewer);
            thisViewer = container;
        }
        if (needVizContainer()) {
            vizContainer = createVizContainer();
            vizContainer.addViewer(thisViewer);
        }
        // Runs only after the wrappers exist, because the layout params, the shadow padding and
        // the rotation target all depend on which containers are present.
        resetViewerLayout();
        if (needVizContainer())
            thisViewer = vizContainer;

        return thisViewer;
    }

    /**
     * Sizes the node before any real view exists by measuring a throwaway TextViewer with the same
     * text and format; once a viewer exists, resetViewerLayout updates the size instead.
     */
    @Override
    public void measure() {
        if (viewer == null) {
            Context context = commander.getDocumentViewerActivity();
            RWNodeFormat format = getFormat();
            RWValueObject object = (RWValueObject) this.model;
            TextViewer tempviewer = new TextViewer(context);
            tempviewer.setText(object.getValue());
            FormatUtils.applyTextFormat(parentController, format, tempviewer);
            if (measureParams == null) {
                measureParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            measureParams.leftMargin = getLeftAccordingToRatio();
            measureParams.topMargin = getTopAccordingToRatio();
            tempviewer.setLayoutParams(measureParams);
            // A zero ratio dimension gives UNSPECIFIED, so the text takes its natural size on that
            // axis; a non-zero one is imposed EXACTLY.
            int w_spec = View.MeasureSpec.makeMeasureSpec(getWidthAccordingToRatio(), getWidthAccordingToRatio() == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);
            int h_spec = View.MeasureSpec.makeMeasureSpec(getHeightAccordingToRatio(), getHeightAccordingToRatio() == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);
            tempviewer.measure(w_spec, h_spec);

            // Pixels are divided back by the scale ratio to get backend units, and the axes are
            // swapped for vertical text. Example: ratio 2, measured 200x40 px gives 100x20, or
            // 20x100 for vertical text.
            if (isVerticalText())
                setMeasuredDimensions(Math.round(tempviewer.getMeasuredHeight() / parentController.getScaleRatio()), Math.round(tempviewer.getMeasuredWidth() / parentController.getScaleRatio()));
            else
                setMeasuredDimensions(Math.round(tempviewer.getMeasuredWidth() / parentController.getScaleRatio()), Math.round(tempviewer.getMeasuredHeight()/ parentController.getScaleRatio()));
        }
    }

    /**
     * Writes the inherited width and height fields, which resetProperty later reads.
     */
    private void setMeasuredDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Ignored until createViewer has run. Otherwise it reloads the model, shows the new value,
     * dims the link again if the value is now empty, and runs a full layout pass.
     */
    @Override
    public void handleEvent(HashMap<String, Object> parameters) {
        if (viewer != null) {
            reinitWithModel();
            RWValueObject object = (RWValueObject) model;
            viewer.setText(object.getValue());
            disableLinkIfNeed();
            resetViewerLayout();
        }
    }

    /**
     * Returns -1 when the format has no TextDirection property.
     */
    public long getTextDirection() {
        RWNodeFormat format = getFormat();
        long textDirection = format.hasProperty("TextDirection") ? format.getLongProperty("TextDirection") : -1L;
        return textDirection;
    }

    /**
     * Called at the end of resetViewerLayout, after the outer view's rotation and translation were
     * reset to zero, so the rotation set here is never applied on top of an earlier one.
     */
    public void applyFormatOfTextViewer() {
        RWNodeFormat format = getFormat();

        Context context = (Context) commander.getDocumentViewerActivity();
        Drawable drawable = FormatUtils.getBackground(format, context);
        FormatUtils.applyPadding(context, viewer, format, drawable);
        applyTextAlignment(format);

        long textDirection = getTextDirection();
        // For 90 the rotation is -90+360 = 270. The pivot is at the top-right, and the view is
        // shifted left by its width so the rotated text lands back in the node's box.
        // textDirection becomes 270 here, so the -90 branch below does not also run.
        if (textDirection == 90L) {
            textDirection = -1L * format.getLongProperty("TextDirection") + 360L;
            View viewerOfThisController = (View) getViewer();
            viewerOfThisController.setTranslationX(viewer.getActualWidth() * -1);
            viewerOfThisController.setPivotX(viewer.getActualWidth());
            viewerOfThisController.setPivotY(0);
            viewerOfThisController.setRotation(textDirection);
        }

        // For -90 the rotation is 90+360 = 450, a quarter turn clockwise. The pivot is at the
        // bottom-left, and the view is shifted up by its height.
        if (textDirection == -90L) {
            textDirection = -1L * textDirection + 360L;
            int viewHeight = viewer.getActualHeight();
            // Inside a viz container, the height comes from the viz frame's width, because
            // syncFrameToVizContainer swaps the frame's axes for vertical text.
            if (hasVizContainer() && vizContainerFrame != null){
                viewHeight = FormatUtils.backendPixelsToPixelsScaledInt(vizContainerFrame.width(), parentController);
            }

            View viewerOfThisController = (View) getViewer();
            viewerOfThisController.setTranslationY(viewHeight * -1);
            viewerOfThisController.setPivotX(0);
            viewerOfThisController.setPivotY(viewHeight);
            viewerOfThisController.setRotation(textDirection);
        }

        boolean textOverflow = false;
        if (format.hasProperty("TextOverflow")) {
            textOverflow = format.getBoolProperty("TextOverflow");
        }

        // Overflowing text gets a very large line cap plus a scrolling movement method, so the
        // extra lines scroll inside the view instead of being cut off.
        if (textOverflow) {
            viewer.setMaxLines(150000);
            viewer.setMovementMethod(ScrollingMovementMethod.getInstance());
        }

        this.textWrap = format.getBoolProperty("TextWrap");
        // Inside a viz container the text is not forced to one line, even when TextWrap is false.
        if (!this.textWrap && !needVizContainer()) {
            viewer.setSingleLine(true);
        }


        // GONE removes the view from layout, not only from drawing.
        if (invisible) {
            viewer.setVisibility(View.GONE);
        } else {
            viewer.setVisibility(View.VISIBLE);
        }


        this.setViewerDrawable();

    }

    /*
	 * Overrides the base implementation to swap width and height for vertical text.
	 */
    @Override
    public void syncFrameToVizContainer() {
        RectF vizFrame = this.getVizContainerFrame();
        VisualizationPanelViewer lVizContainer = this.getVizContainer();
        if (vizFrame != null && lVizContainer != null) {
            vizFrame = FormatUtils.backendRectFToPixelRectFScaled(vizFrame, parentController);
            // The params class must match the nearest existing parent container type, FrameLayout
            // or RelativeLayout.
            IViewerContainer lContainer = parentController.getNearestNonNullParentViewerContainer();
            ViewGroup.MarginLayoutParams lParams;
            if (lContainer instanceof FrameLayout) {
                lParams = new FrameLayout.LayoutParams(0, 0);
            } else {
                lParams = new RelativeLayout.LayoutParams(0, 0);
            }


            // Added support for vertical text
            lParams.width = Math.round(isVerticalText() ? vizFrame.height() : vizFrame.width());
            lParams.height = Math.round(isVerticalText() ? vizFrame.width() : vizFrame.height());
            // need fix: left and top is relative to the container. when container is relativelayout, this is ok. If container is Framelayout, this should be 0.
            lParams.leftMargin = Math.round(vizFrame.left);
            lParams.topMargin = Math.round(vizFrame.top);

            lVizContainer.setLayoutParams(lParams);
        }
    }

    @Override
    public void resetViewerLayout() {
        if (viewer != null) {

            // Computed once and reused for every params choice below.
            boolean hasVizContainer = hasVizContainer();
            // The fit-to-content flags must be refreshed before they choose the layout params
            // below. Transforms on the outermost viewer are cleared so the rotation from
            // applyFormatOfTextViewer starts from zero.
            resetProperty();
            View outerViewer = (View) getViewer();
            outerViewer.setRotation(0);
            outerViewer.setTranslationX(0);
            outerViewer.setTranslationY(0);

            RWNodeFormat format = getFormat();

            FormatUtils.applyTextFormat(parentController, format, viewer);

            // With a shadow, the shadow container is the positioned child, so the text view gets
            // zero-margin RelativeLayout params. Without one, the params match the viz parent's
            // type.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) (needShadowContainer() ?
                    new RelativeLayout.LayoutParams(0, 0) : generateLayoutParamsforVizChild());

            // For width-fit vertical text, the view matches the viz width with a wrapped height,
            // or wraps its width at the ratio height when there is no viz container. Otherwise the
            // width is the ratio width or MATCH_PARENT in a viz container, and the height is the
            // ratio height unless it is fit-to-content or inside a viz container.
            if (widthFitToContent) {
                layoutParams.width = hasVizContainer ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.height = hasVizContainer ? ViewGroup.LayoutParams.WRAP_CONTENT : getHeightAccordingToRatio();
            } else {
                layoutParams.width = hasVizContainer ? ViewGroup.LayoutParams.MATCH_PARENT : getWidthAccordingToRatio();
                layoutParams.height = !heightFitToContent && !hasVizContainer ? getHeightAccordingToRatio() : ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            // Margins are zero whenever a wrapper, either the viz or the shadow container, carries
            // the position.
            layoutParams.leftMargin = hasVizContainer || needShadowContainer() ? 0 : getLeftAccordingToRatio();
            layoutParams.topMargin = hasVizContainer || needShadowContainer() ? 0 : getTopAccordingToRatio();
            viewer.setLayoutParams(layoutParams);

            // Same measuring rule as in measure(), applied to the real view so width and height
            // follow the current text and format.
            int w_spec = View.MeasureSpec.makeMeasureSpec(getWidthAccordingToRatio(), getWidthAccordingToRatio() == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);
            int h_spec = View.MeasureSpec.makeMeasureSpec(getHeightAccordingToRatio(), getHeightAccordingToRatio() == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);
            viewer.measure(w_spec, h_spec);

           if (isVerticalText())
                setMeasuredDimensions(Math.round(viewer.getMeasuredHeight() / parentController.getScaleRatio())
                        , Math.round(viewer.getMeasuredWidth() / parentController.getScaleRatio()));
            else
                setMeasuredDimensions(Math.round(viewer.getMeasuredWidth() / parentController.getScaleRatio())
                        , Math.round(viewer.getMeasuredHeight() / parentController.getScaleRatio()));

            // The shadow is given room on the right and bottom only, with the depth scaled to
            // pixels. Example: depth 4 at ratio 1.5 gives 6 px of padding.
            if (needShadowContainer()) {
                container.setPadding(0, 0, Math.round(this.dropShadowDepth * parentController.getScaleRatio()), Math.round(this.dropShadowDepth * parentController.getScaleRatio()));
                ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) generateLayoutParamsforVizChild();
                lParams.width = !hasVizContainer ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
                lParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                lParams.topMargin = hasVizContainer ? 0 : getTopAccordingToRatio();
                lParams.leftMargin = !hasVizContainer ? getLeftAccordingToRatio() : 0;
                container.setLayoutParams(lParams);
                container.depth = Math.round(this.dropShadowDepth * parentController.getScaleRatio());
            }
            // Base layout runs first; the format pass comes last so its rotation and background
            // act on the final params.
            super.resetViewerLayout();
            this.applyFormatOfTextViewer();
        }
    }

    /**
     * Relayout is needed because the scale ratio and frame can change with orientation.
     */
    @Override
    public void onDeviceDidRotate() {
        super.onDeviceDidRotate();
        resetViewerLayout();
    }

    /**
     * The background goes on the viz container when there is one, otherwise on the text view.
     */
    @Override
    public void setViewerDrawable() {
        RWNodeFormat format = getFormat();

        Context context = (Context) commander.getDocumentViewerActivity();
        Drawable drawable = FormatUtils.getBackground(format, context);

        View lContentView = (View) this.getContentViewer();
        // A link-drill node becomes clickable and focusable so it can show pressed and selected
        // states.
        if (this.hasLinkdrill()) {
            lContentView.setClickable(true);
            lContentView.setFocusable(true);
            lContentView.setFocusableInTouchMode(true);

            int pressed = android.R.attr.state_pressed;
            int selected = android.R.attr.state_selected;
            int focused = android.R.attr.state_focused;

            // Highlight color for the pressed and selected states.
            ColorDrawable lHighLightDrawable = new ColorDrawable(Color.rgb(106, 170, 234));

            // Highlight while pressed or selected, plain background otherwise
            StateListDrawable listDrawable = new StateListDrawable();
            listDrawable.addState(new int[]{pressed}, lHighLightDrawable);
            listDrawable.addState(new int[]{-focused, selected, -pressed}, lHighLightDrawable);
            listDrawable.addState(new int[]{-focused, -selected, -pressed}, drawable);
            listDrawable.addState(new int[]{focused, -selected, -pressed}, drawable);
            listDrawable.addState(new int[]{focused, selected, -pressed}, drawable);

            ((View) (needVizContainer() ? vizContainer : getContentViewer())).setBackgroundDrawable(listDrawable);
        } else {
            ((View) (needVizContainer() ? vizContainer : getContentViewer())).setBackgroundDrawable(drawable);
        }
    }

    /**
     * Maps Horizontal: 0 left, 1 right, 2 centered. For vertical text, 2 leaves the gravity
     * unchanged. Any other value falls back to left.
     */
    private void applyTextAlignment(RWNodeFormat format) {
        int alignment = (int) format.getLongProperty("Horizontal");
        switch (alignment) {
            case 0: { // LEFT
                viewer.setGravity(Gravity.LEFT);
                break;
            }
            case 1: { // RIGHT
                viewer.setGravity(Gravity.RIGHT);
                break;
            }
            case 2: {
                // CENTER
                // if TextDirection properties is 90deg. Should ignore the
                // alignemnt property
                if (!isVerticalText()) {
                    viewer.setGravity(Gravity.CENTER_HORIZONTAL);
                }
                break;
            }
            default: { // LEFT
                viewer.setGravity(Gravity.LEFT);
            }
        } // end switch
    }

    /**
     * 90, 270 and -90 count as vertical; any other value, or a missing property, counts as
     * horizontal.
     */
    private boolean isVerticalText() {
        RWNodeFormat format = getFormat();
        long textDirection = -1;
        if (format.hasProperty("TextDirection"))
            textDirection = format.getLongProperty("TextDirection");
        // if TextDirection properties is 90, 270 or -90
        return (textDirection == 90L || textDirection == 270L || textDirection == -90L);
    }


    /**
     * Both flags start false and at most one becomes true. HeightMode 2 with zero height sets
     * heightFitToContent. Otherwise HeightMode 2 with zero width on vertical text sets
     * widthFitToContent.
     */
    private void resetProperty() {
        heightFitToContent = false;
        widthFitToContent = false;
        int m_heightMode = (int) getFormat().getLongProperty("HeightMode");
        if (height == 0.0f && m_heightMode == 2)
            heightFitToContent = true;
            // if widthfitcontent, the heightMode has to be 2
        else if (width == 0.0f && m_heightMode == 2 && isVerticalText())
            widthFitToContent = true;
    }

    /**
     * Returns the outermost view: viz container first, then shadow container, then the bare text
     * view.
     */
    @Override
    public IViewer getViewer() {
        return needVizContainer() ? vizContainer : (IViewer) (needShadowContainer() ? container : viewer);
    }

    /**
     * Always the inner text view, whatever wrappers surround it.
     */
    @Override
    public IViewer getContentViewer() {
        return viewer;
    }

    private boolean needShadowContainer() {
        return hasDropShadow();
    }

    /**
     * Changes only the text, with no relayout; createViewer must have run first, or viewer is
     * null.
     */
    public void updateTextValue(String text) {
        viewer.setText(text);
    }


    //--------- Linkdrill related -----

    @Override
    public void handleNetworkConnectivityChanged(boolean isOnline, boolean isCached) {
        boolean b = disableLinkIfNeed();
        if (!b) {  // b= true means the value is empty and the link has been disabled
            super.handleNetworkConnectivityChanged(isOnline, isCached);
        }
    }

	/**
	 * Pressed highlight begins on down or show-press. Single-tap-confirmed and long-press clear it
	 * and start the drill. Scroll, fling, double tap and single-tap-up only clear it.
	 */
	class TextViewerControllerListener extends GestureDetector.SimpleOnGestureListener{
		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			// Only clears the highlight; the drill waits for onSingleTapConfirmed, which the
			// detector delivers once a double tap is ruled out.
			Log.d(this.getClass().getName(),"onSingleTapUP------"+getActionName(event.getAction()));
			touchesCancelled(event);
			return false;
		}

		@Override
		public void onLongPress(MotionEvent event) {
			Log.d( this.getClass().getName(),"onLongPress------"+getActionName(event.getAction()));
			longPressConfirmed(event);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent event, float distanceX, float distanceY) {
			Log.d( this.getClass().getName(),"onScroll------"+getActionName(event.getAction()));
			touchesCancelled(event);
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent event, float velocityX, float velocityY) {
			Log.d( this.getClass().getName(),"onFling------"+getActionName(event.getAction()));
			touchesCancelled(event);
			return false;
		}

		@Override
		public void onShowPress(MotionEvent event) {
			Log.d( this.getClass().getName(),"onShowPress------"+getActionName(event.getAction()));
			touchesBegan(event);
		}

		@Override
		public boolean onDown(MotionEvent event) {
			Log.d( this.getClass().getName(),"onDown------"+getActionName(event.getAction()));
			touchesBegan(event);
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			Log.d( this.getClass().getName(),"onDoubleTap------"+getActionName(event.getAction()));
			touchesCancelled(event);
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent event) {
			Log.d( this.getClass().getName(),"onDoubleTapEvent------"+getActionName(event.getAction()));
			touchesCancelled(event);
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			Log.d( this.getClass().getName(),"onSingleTapConfirmed------"+getActionName(event.getAction()));
			singleTapConfirmed(event);
			return false;
		}
	}

	/**
	 * viewer is the same object getContentViewer returns.
	 */
	private void touchesBegan(MotionEvent event){
		viewer.setPressed(true);
	}

	private void singleTapConfirmed(MotionEvent event){
		((View) this.getContentViewer()).setPressed(false);
		// Passes true for a confirmed single tap; longPressConfirmed passes false for a long
		// press.
		processLinkDrillWithGesture(event,true);
	}

	private void longPressConfirmed(MotionEvent event){
		((View) this.getContentViewer()).setPressed(false);
		processLinkDrillWithGesture(event,false);
	}

	private void touchesCancelled(MotionEvent event){
		((View) this.getContentViewer()).setPressed(false);
	}


	/**
	 * Returns true only when a link drill exists, the view exists, and the value is null or empty.
	 * In that case the view is disabled and drawn at 30% opacity.
	 */
	private boolean disableLinkIfNeed() {
		boolean ret = false;
		if (this.hasLinkdrill() && this.getContentViewer() != null) {
			RWValueObject object = (RWValueObject) this.model;
			String chkStr = object == null ? null : object.getValue();
			if (chkStr == null || chkStr.length() == 0) {
				((View) this.getContentViewer()).setEnabled(false);
				((View) this.getContentViewer()).setAlpha(0.3f);
				ret = true;
			}
		}
		return ret;
	}
}
