/*
 * Draws a floating popover: a content view supplied by PopoverController, placed as a child of a
 * full-size PopoverBackgroundContainerView, with an optional triangular anchor tip, title bar with
 * divider line, and drop-shadow view. showPopover calls wrapPopover, which attaches the background
 * container to the given parent, adds this view at the requested window rect, stores the tip
 * pointing and position, and then runs wrapPopoverInternal. That step sizes the popover first,
 * then lays out the tip, which returns where the body starts, then the title bar and content, and
 * finally the shadow, which uses the computed sizes. Static helpers turn the dp shadow offsets and
 * tip dimensions into pixel distances for positioning the popover. In fullscreen-fragment mode
 * only the content view is added, and size changes scroll the focused child into view.
 */
package com.ralrerix.android.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.controller.PopoverController;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

import java.util.List;

/**
 * Serves as the delegate of its background container, so taps on the backdrop and passthrough
 * checks are routed back here and on to the controller.
 */
public class PopoverView extends SimpleRelativeLayout implements PopoverBackgroundContainerView.PopoverBackgroundContainerViewDelegate
{
    /**
     * Title bar and divider heights are in dp; every use converts them with
     * FormatUtils.dpsToPixelsInt before they become pixel sizes or margins.
     */
    private static int TITLE_BAR_HEIGHT = 48;
    private static int DIVIDE_LINE_HEIGHT = 2;
    /**
     * Per-side margins, in dp, that the shadow drawable occupies around the content;
     * calcPopoverSize adds them to the content frame and the static helpers use them to find where
     * the body edge lies.
     */
    public static int TOP_SHADOW_OFFSET = 1;
    public static int LEFT_SHADOW_OFFSET = 5;
    public static int RIGHT_SHADOW_OFFSET = 5;
    public static int BOTTOM_SHADOW_OFFSET = 9;

    /**
     * Source of the content view, frames, title, colors and modal state, and receiver of touch
     * callbacks; the two-argument constructor dereferences it immediately.
     */
    private PopoverController popoverController;

    private TextView titleBar;
    /**
     * The parent the background container was added to in wrapPopover; dismissPopover removes the
     * container from it.
     */
    private ViewGroup anchorParentViewGroup;
    /**
     * Created in the constructor and filling its parent; this view is added to it as a positioned
     * child, and it reports backdrop touches through the delegate methods.
     */
    private PopoverBackgroundContainerView backgroundContainerView;
    /**
     * Only created outside fullscreen-fragment mode; wrapShadow resizes it, and it is added first
     * so every later child draws above it.
     */
    private View dropShadowView;
    private View divideLineView;
    private AnchorTipView tipView;
    /**
     * Point, in this view's coordinates, where the tip's apex must land; wrapTipView aligns the
     * AnchorTipView's own tipPosition to it.
     */
    private Point tipPosition;
    /**
     * Set to None in the constructor only outside fullscreen mode; wrapPopover and calcPopoverSize
     * overwrite it.
     */
    private PopoverController.EnumAnchorTipPointing tipPointing;
    /**
     * Posted once on the next width change in onSizeChanged and then cleared.
     */
    private Runnable oneTimeRunnableAfterSizeChanged;

    /**
     * Whole popover size in pixels including the tip, recomputed by calcPopoverSize.
     */
    private int totalInfoWindowWidth;
    private int totalInfoWindowHeight;
    // content size + shadow size.
    private int infoWindowWidthExcludingTip;
    /**
     * Content plus shadow plus, when present, title bar and divider; wrapShadow uses this pair as
     * the shadow view's size.
     */
    private int infoWindowHeightExcludingTip;
    /**
     * The graph tooltip container currently added to this view, or null when none is attached.
     */
    private View tooltipContainerViewer;

    /**
     * Reused rect for the focused-child calculation in onSizeChanged, so no Rect is allocated on
     * each size change.
     */
    private final Rect mTempRect = new Rect();

    /**
     * Delegates to the two-argument constructor with no controller.
     */
    public PopoverView(Context context)
    {
        this(context, null);
    }

    public PopoverView(Context context, PopoverController controller)
    {
        super(context);

        this.popoverController = controller;

        // Created here but attached to a parent only in wrapPopover.
        this.backgroundContainerView = new PopoverBackgroundContainerView(context, null);
        this.backgroundContainerView.setDelegate(this);

        // Shadow and a None tip are only set up for a floating popover; in fullscreen mode
        // wrapPopoverInternal takes a branch that uses neither.
        if(!this.popoverController.isPopInFullscreenFragment())
        {
            dropShadowView = new View(context);
            dropShadowView.setBackgroundResource(R.drawable.mstr_gb_and_iw_shadow);
            addView(dropShadowView);

            this.tipPointing = PopoverController.EnumAnchorTipPointing.EnumAnchorTipPointingNone;
        }
        this.tooltipContainerViewer = null;
        // Content description used as this view's accessibility label.
        this.setContentDescription("PopoverView");
    }

    /**
     * Lays the popover out without animation through wrapPopover, then asks the controller to play
     * the show animation on this view, handing runAfterAnimation through so it runs when that
     * animation ends.
     */
    public void showPopover(ViewGroup parentView, Rect wholeWindowRect,
        PopoverController.EnumAnchorTipPointing inTipPointing, Point inTipPosition, boolean animated, Runnable runAfterAnimation)
    {
        wrapPopover(parentView, wholeWindowRect, inTipPointing, inTipPosition, false);
        this.popoverController.playAnimation(this, true, runAfterAnimation);
    }

    public void dismissPopover(boolean animated)
    {
        // Any focused descendant of the container gets the soft keyboard hidden first, so the
        // input method is released before the views are removed.
        View lFocusView = backgroundContainerView.findFocus();
        if (lFocusView != null)
        {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(lFocusView.getWindowToken(), 0);
        }

        // Removal is wrapped in a runnable so the animated path can run it after the hide
        // animation and the plain path can run it at once; removing the container also takes this
        // view with it, since this view is its child.
        Runnable lRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Guards against dismissal before wrapPopover has set the parent.
                if (anchorParentViewGroup != null && backgroundContainerView != null)
                {
                    anchorParentViewGroup.removeView(backgroundContainerView);
                }
            }
        };
        if(animated)
        {
            this.popoverController.playAnimation(this, false, lRunnable);
        }
        else
        {
            lRunnable.run();
        }
    }

    @Override
    public void onBackgroudTouchUp()
    {
        this.popoverController.onBackgroundTouched();
    }

    @Override
    public boolean isTouchNeedBePassedthrough(MotionEvent event)
    {
        boolean lNeedPass = false;

        List<View> lViews = this.popoverController.getPassthroughViews();
        if(lViews != null && lViews.size() > 0)
        {
            float lXOnScreen = event.getRawX();
            float lYOnScreen = event.getRawY();
            for (View lView :lViews)
            {
                if(Utils.isPointInsideView(lXOnScreen, lYOnScreen, lView))
                {
                    lNeedPass = true;
                    break;
                }
            }
        }
        return lNeedPass;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean lSuper = super.onTouchEvent(event);
        boolean lInsideSelf = Utils.isPointInsideView(event.getRawX(), event.getRawY(), this);
        return lSuper || lInsideSelf;
    }

    public void wrapPopover(ViewGroup parentView, Rect wholeWindowRect,
        PopoverController.EnumAnchorTipPointing inTipPointing, Point inTipPosition, boolean animated)
    {
        this.anchorParentViewGroup = parentView;

        ViewGroup.LayoutParams lBackgroundParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (this.backgroundContainerView.getParent() != null)
        {
            ((ViewGroup)this.backgroundContainerView.getParent()).removeView(this.backgroundContainerView);
        }
        parentView.addView(this.backgroundContainerView, lBackgroundParams);
        this.backgroundContainerView.removeAllViews();

        // The container matches its parent, so the rect is in parentView coordinates; a rect of
        // (100, 200, 400, 500) gives a 300x300 child with left margin 100 and top margin 200.
        RelativeLayout.LayoutParams lContentContainerParams = new RelativeLayout.LayoutParams(wholeWindowRect.width(), wholeWindowRect.height());
        lContentContainerParams.leftMargin = wholeWindowRect.left;
        lContentContainerParams.topMargin = wholeWindowRect.top;
        this.backgroundContainerView.addView(this, lContentContainerParams);

        // Stored before wrapPopoverInternal, which reads both fields when sizing and placing the
        // tip.
        this.tipPosition = inTipPosition;
        this.tipPointing = inTipPointing;

        wrapPopoverInternal();
    }

    public void wrapContentForFullscreenFragmentPop()
    {
        wrapPopoverInternal();
    }

    public int getPopoverWidth()
    {
        return this.popoverController.isPopInFullscreenFragment() ? Utils.getDocumentAvailableWidth(this.popoverController.getActivity()) : totalInfoWindowWidth;
    }

    public int getPopoverHeight()
    {
        return this.popoverController.isPopInFullscreenFragment() ?  Utils.getDocumentAvailableHeight(this.popoverController.getActivity(), true) : totalInfoWindowHeight;
    }

    public int getPopoverWidthExcludingTip()
    {
        return infoWindowWidthExcludingTip;
    }

    public int getInfoWinHeightExcludingTip()
    {
        return infoWindowHeightExcludingTip;
    }

    public void calcPopoverSize()
    {
        calcPopoverSize(this.tipPointing);
    }

    public void calcPopoverSize(PopoverController.EnumAnchorTipPointing iTipPointing)
    {
        Rect lContentFrame = this.popoverController.getFinalContentFrame();
        Context lContext = this.getContext();

        // Overwrites the stored pointing, so a call with another pointing also changes how the
        // next wrap places the tip and shadow.
        tipPointing = iTipPointing;

        infoWindowWidthExcludingTip = Math.round(lContentFrame.width() + FormatUtils.dpsToPixelsInt((LEFT_SHADOW_OFFSET + RIGHT_SHADOW_OFFSET), lContext));
        infoWindowHeightExcludingTip = Math.round(lContentFrame.height() + FormatUtils.dpsToPixelsInt((TOP_SHADOW_OFFSET + BOTTOM_SHADOW_OFFSET), lContext));

        if(this.popoverController.hasCustomTitleBar())
        {
            infoWindowHeightExcludingTip += FormatUtils.dpsToPixelsInt(TITLE_BAR_HEIGHT + DIVIDE_LINE_HEIGHT, lContext);
        }

        if(iTipPointing == PopoverController.EnumAnchorTipPointing.EnumAnchorTipPointingNone)
        {
            totalInfoWindowWidth = infoWindowWidthExcludingTip;
            totalInfoWindowHeight = infoWindowHeightExcludingTip;
        }
        else if(iTipPointing == PopoverController.EnumAnchorTipPointing.EnumAnchorTipPointingLeft ||
                iTipPointing == PopoverController.EnumAnchorTipPointing.EnumAnchorTipPointingRight)
        {
            // The tip overlaps the shadow margin on its own side, so that side's shadow is
            // subtracted once to avoid counting the same pixels in both the tip and the body.
            float lShadowDuipliCounted;
            if(iTipPointing == PopoverController.EnumAnchorTipPointing.EnumAnchorTipPointingLeft)
            {
                lShadowDuipliCounted = FormatUtils.dpsToPixelsInt(LEFT_SHADOW_OFFSET, lContext);
            }
            else
            {
                lShadowDuipliCounted = FormatUtils.dpsToPixelsInt(RIGHT_SHADOW_OFFSET, lContext);
            }
            totalInfoWindowWidth = Math.round(infoWindowWidthExcludingTip + AnchorTipView.getWidthForPointing(iTipPointing, lContext) - lShadowDuipliCounted);
            totalInfoWindowHeight = infoWindowHeightExcludingTip;
        }
        else
        {
            // Up and Down tips, and any other pointing value, leave the width alone and add the
            // tip to the height instead.
            totalInfoWindowWidth = infoWindowWidthExcludingTip;

            float lShadowDuipliCounted;
            if(iTipPointing == PopoverController.EnumAnchorTipPointing.EnumAnchorTipPointingUp)
            {
                lShadowDuipliCounted = (float) FormatUtils.dpsToPixelsInt(TOP_SHADOW_OFFSET, lContext);
            }
            else
            {
                lShadowDuipliCounted = FormatUtils.dpsToPixelsInt(BOTTOM_SHADOW_OFFSET, lContext);
            }
            totalInfoWindowHeight = Math.round(infoWindowHeightExcludingTip + AnchorTipView.getHeightForPointing(iTipPointing, lContext) - lShadowDuipliCounted);
        }
    }



    public static int getTipPointDistanceToBody(PopoverController.EnumAnchorTipPointing inTipPointing)
    {
        int lTipLength = (inTipPointing != PopoverController.EnumAnchorTipPointing.EnumAnchorTipPointingNone) ? AnchorTipView.TIP_OFFSET_TO_BASE : 0;

        int lDistanceToBody = 0;
        switch (inTipPointing)
        {
            case EnumAnchorTipPointingUp:
            {
                lDistanceToBody = TOP_SHADOW_OFFSET;
                break;
            }
            case EnumAnchorTipPointingDown:
            {
                lDistanceToBody = BOTTOM_SHADOW_OFFSET;
                break;
            }
            case EnumAnchorTipPointingLeft:
            {
                lDistanceToBody = LEFT_SHADOW_OFFSET;
                break;
            }
            case EnumAnchorTipPointingRight:
            {
                lDistanceToBody = RIGHT_SHADOW_OFFSET;
                break;
            }
            default:
            {
                break;
            }
        }

        lDistanceToBody = FormatUtils.dpsToPixelsInt(lDistanceToBody, null);

        return lTipLength - lDistanceToBody;
    }

    public static int getTipPointDistanceToWholeRect(PopoverController.EnumAnchorTipPointing inTipPointing)
    {
        return FormatUtils.dpsToPixelsInt(4, null);
    }

    public static int getMinTipCenterToBodyBorderDistance(int iAllowedDirection)
    {
        int lTipHalf = AnchorTipView.TIP_BARE_WIDTH / 2;
        int lDistanceToBody = getBodyContentDistance(iAllowedDirection);
        return lTipHalf + lDistanceToBody;
    }

    public static Rect getBodyContentRect(Rect infoWindowWholeRect, PopoverController.EnumAnchorTipPointing inTipPointing)
    {
        // Works on a copy, so the caller's rect is left unchanged.
        Rect lContentRect = new Rect(infoWindowWholeRect);

        int lTipToContentLength = FormatUtils.dpsToPixelsInt(16, null);
        switch (inTipPointing)
        {
            case EnumAnchorTipPointingUp: {
                lContentRect.top += lTipToContentLength;
                break;
            }
            case EnumAnchorTipPointingDown: {
                lContentRect.bottom -= lTipToContentLength;
                break;
            }
            case EnumAnchorTipPointingLeft: {
                lContentRect.left += lTipToContentLength;
                break;
            }
            case EnumAnchorTipPointingRight: {
                lContentRect.right -= lTipToContentLength;
                break;
            }
            default: {
                break;
            }
        }

        if(inTipPointing !=  PopoverController.EnumAnchorTipPointing.EnumAnchorTipPointingUp)
        {
            lContentRect.top += getBodyContentDistance(2);
        }
        if(inTipPointing !=  PopoverController.EnumAnchorTipPointing.EnumAnchorTipPointingDown)
        {
            lContentRect.bottom -= getBodyContentDistance(1);
        }
        if(inTipPointing !=  PopoverController.EnumAnchorTipPointing.EnumAnchorTipPointingLeft)
        {
            lContentRect.left += getBodyContentDistance(8);
        }
        if(inTipPointing !=  PopoverController.EnumAnchorTipPointing.EnumAnchorTipPointingRight)
        {
            lContentRect.right -= getBodyContentDistance(4);
        }
        return lContentRect;
    }

    public static boolean hasBadTipToTopDistance(int iDistance)
    {
        int lUpBound = FormatUtils.dpsToPixelsInt(TOP_SHADOW_OFFSET+TITLE_BAR_HEIGHT+DIVIDE_LINE_HEIGHT, null) + (AnchorTipView.TIP_BARE_WIDTH / 2);
        int lLowerBound = FormatUtils.dpsToPixelsInt(TOP_SHADOW_OFFSET+TITLE_BAR_HEIGHT, null) - (AnchorTipView.TIP_BARE_WIDTH / 2);
        return iDistance < lUpBound && iDistance > lLowerBound;
    }

    public static int getFallbackTipToTopDistance()
    {
        return FormatUtils.dpsToPixelsInt(TOP_SHADOW_OFFSET+TITLE_BAR_HEIGHT, null) - (AnchorTipView.TIP_BARE_WIDTH / 2);
    }

    public static int getBodyContentDistance(int iAllowedDirection)
    {
        int lDistanceToBody = 0;
        switch (iAllowedDirection)
        {
            case PopoverController.AllowedDirectionUp:
            {
                lDistanceToBody = BOTTOM_SHADOW_OFFSET;
                break;
            }
            case PopoverController.AllowedDirectionDown:
            {
                lDistanceToBody = TOP_SHADOW_OFFSET;
                break;
            }
            case PopoverController.AllowedDirectionLeft:
            {
                lDistanceToBody = RIGHT_SHADOW_OFFSET;
                break;
            }
            case PopoverController.AllowedDirectionRight:
            {
                lDistanceToBody = LEFT_SHADOW_OFFSET;
                break;
            }
            default:
            {
                break;
            }
        }

        return FormatUtils.dpsToPixelsInt(lDistanceToBody, null);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        boolean lSwitch = false;
        if(lSwitch && this.popoverController.getTopViewerController() != null)
        {
            this.popoverController.getTopViewerController().printSubtree(new StringBuilder());
            this.popoverController.getTopViewerController().printSubview(new StringBuilder());
        }

        boolean lResult = super.dispatchTouchEvent(event);
        return lResult;
    }

    public void onTitleAndContentColorChanged()
    {
        this.updateTipViewColorIfNeeded();

        if(this.titleBar != null)
        {
            this.titleBar.setText(this.popoverController.getTitle());
        }
    }

    public PopoverBackgroundContainerView getBackgroundContainerView()
    {
        return backgroundContainerView;
    }

    public void setBackgroundContainerView(PopoverBackgroundContainerView backgroundContainerView)
    {
        this.backgroundContainerView = backgroundContainerView;
    }

    public ViewGroup getAnchorParentViewGroup()
    {
        return anchorParentViewGroup;
    }

    public void setAnchorParentViewGroup(ViewGroup anchorParentViewGroup)
    {
        this.anchorParentViewGroup = anchorParentViewGroup;
    }

    public Runnable getOneTimeRunnableAfterSizeChanged()
    {
        return oneTimeRunnableAfterSizeChanged;
    }

    public void setOneTimeRunnableAfterSizeChanged(Runnable oneTimeRunnableAfterSizeChanged)
    {
        this.oneTimeRunnableAfterSizeChanged = oneTimeRunnableAfterSizeChanged;
    }

    public void updateTipViewColorIfNeeded()
    {
        if(this.tipView != null)
        {
            boolean lUseDefaultTipColor = false;
            switch (this.tipPointing)
            {
                case EnumAnchorTipPointingUp:
                {
                    lUseDefaultTipColor = true;
                    break;
                }
                case EnumAnchorTipPointingLeft:
                case EnumAnchorTipPointingRight:
                {
                    if(this.tipPosition.y < (getFallbackTipToTopDistance() + 1))
                    {
                        lUseDefaultTipColor = true;
                    }
                    break;
                }
            }

            if(lUseDefaultTipColor)
            {
                this.tipView.setTipColor(AnchorTipView.TIP_DEFAULT_COLOR);
            }
            else
            {
                boolean lPanelHasPlainFillColor = this.popoverController.hasPlainFillColorInContent();
                int lPanelFillColor = lPanelHasPlainFillColor ? this.popoverController.getContentPlainFillColor(): AnchorTipView.TIP_DEFAULT_COLOR;
                this.tipView.setTipColor(lPanelFillColor);
            }
        }
    }

    public View getGraphTooltipViewerContainer()
    {
        return this.tooltipContainerViewer;
    }

    public void addGraphTooltipViewerContainer(View iTooltipContainerViewer)
    {
        if(iTooltipContainerViewer instanceof GraphTooltipViewerContainer)
        {
            RelativeLayout.LayoutParams lLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {//these codes will make tooltip display at top of this view.
                iTooltipContainerViewer.setZ(255);
            }
            this.addView(iTooltipContainerViewer, lLayoutParams);
            this.tooltipContainerViewer = iTooltipContainerViewer;
        }
    }

    public void removeGraphTooltipViewerContainer(View iTooltipContainerViewer)
    {
        if(iTooltipContainerViewer instanceof GraphTooltipViewerContainer)
        {
            this.removeView(iTooltipContainerViewer);
            this.tooltipContainerViewer = null;
        }
    }

    private void wrapPopoverInternal()
    {
        View lContentView = this.popoverController.getContentView();
        if (lContentView != null)
        {
            ViewParent lParent = lContentView.getParent();
            if(lParent != null && lParent != this)
            {
                ((ViewGroup)lParent).removeView(lContentView);
            }

            if(this.popoverController.isPopInFullscreenFragment())
            {
                // if wrap for fullscreen fragment, do nothing else.
                wrapForFullScreenFragment();
            }
            else
            {
                // Sizes must be computed first because wrapShadow reads them, and wrapTipView must
                // run before the body because it returns the offset where the body starts.
                calcPopoverSize();
                Point lNonTipAreaStartPoint = wrapTipView();
                wrapTitleBarAndPanelStack(lNonTipAreaStartPoint);
                wrapShadow();
            }
        }
    }

    private void wrapForFullScreenFragment()
    {
        View lContentView = this.popoverController.getContentView();
        ViewParent lParent = lContentView.getParent();
        Rect lContentFrame = this.popoverController.getContentFrame();
        RelativeLayout.LayoutParams lLayoutParams = new RelativeLayout.LayoutParams(lContentFrame.width(), lContentFrame.height());
        if(lParent == this)
        {
           this.updateViewLayout(lContentView, lLayoutParams);
        }
        else
        {
            this.addView(lContentView, lLayoutParams);
        }
    }

    private Point wrapTipView()
    {
        Point lNonTipAreaStartPoint = new Point();
        // set up AnchorTipView
        if(this.tipPointing != PopoverController.EnumAnchorTipPointing.EnumAnchorTipPointingNone)
        {
            if (this.tipView == null || this.tipView.getPointing() != this.tipPointing)
            {
                if(this.tipView != null && this.tipView.getParent() != null)
                {
                    ((ViewGroup)this.tipView.getParent()).removeView(this.tipView);
                }
                this.tipView = AnchorTipView.newAnchorTipView(this.tipPointing, this.getContext(), null);
            }
            updateTipViewColorIfNeeded();
            if (this.tipPointing == PopoverController.EnumAnchorTipPointing.EnumAnchorTipPointingUp)
            {
                lNonTipAreaStartPoint.y += this.tipView.suggestedHeight;
            }
            else if (this.tipPointing == PopoverController.EnumAnchorTipPointing.EnumAnchorTipPointingLeft)
            {
                lNonTipAreaStartPoint.x += this.tipView.suggestedWidth;
            }

            // The tip's margins put its internal apex point onto the requested position; at
            // density 1 an Up tip (apex at 14, 4) aimed at (100, 4) gets margins (86, 0). With no
            // position the tip is not placed, but the start offset still applies.
            if (this.tipPosition != null)
            {
                RelativeLayout.LayoutParams lTipLayoutParams = new RelativeLayout.LayoutParams(this.tipView.suggestedWidth, this.tipView.suggestedHeight);
                lTipLayoutParams.leftMargin = this.tipPosition.x - this.tipView.tipPosition.x;
                lTipLayoutParams.topMargin = this.tipPosition.y - this.tipView.tipPosition.y;

                if(tipView.getParent() == this)
                {
                    this.updateViewLayout(this.tipView, lTipLayoutParams);
                }
                else
                {
                    this.addView(this.tipView, lTipLayoutParams);
                }
            }
        }
        return lNonTipAreaStartPoint;
    }

    private void wrapTitleBarAndPanelStack(Point iNonTipAreaStartPoint)
    {
        View lContentView = this.popoverController.getContentView();
        Context lContext = this.getContext();
        Rect lContentFrame = this.popoverController.getFinalContentFrame();

        Point lPanelStackStartPoint = new Point(iNonTipAreaStartPoint);

        lPanelStackStartPoint.x = Math.max(lPanelStackStartPoint.x, FormatUtils.dpsToPixelsInt(LEFT_SHADOW_OFFSET, lContext));
        lPanelStackStartPoint.y = Math.max(lPanelStackStartPoint.y, FormatUtils.dpsToPixelsInt(TOP_SHADOW_OFFSET, lContext));


        if(this.popoverController.hasCustomTitleBar())
        {
            if(this.titleBar == null)
            {
                // Inflated only once; later wraps just resize the existing title bar and divider.
                prepareTitleBar();
            }
            RelativeLayout.LayoutParams lTextBarLayoutParams = new RelativeLayout.LayoutParams(Math.round(lContentFrame.width()), FormatUtils.dpsToPixelsInt(TITLE_BAR_HEIGHT, lContext));
            lTextBarLayoutParams.topMargin = lPanelStackStartPoint.y;
            lTextBarLayoutParams.leftMargin = lPanelStackStartPoint.x;
            updateViewLayout(titleBar, lTextBarLayoutParams);

            RelativeLayout.LayoutParams lDivideLineLayoutParams = new RelativeLayout.LayoutParams(Math.round(lContentFrame.width()), FormatUtils.dpsToPixelsInt(DIVIDE_LINE_HEIGHT, lContext));
            lDivideLineLayoutParams.topMargin = lTextBarLayoutParams.topMargin + FormatUtils.dpsToPixelsInt(TITLE_BAR_HEIGHT, lContext);
            lDivideLineLayoutParams.leftMargin = lTextBarLayoutParams.leftMargin;
            updateViewLayout(divideLineView, lDivideLineLayoutParams);

            lPanelStackStartPoint.y = lDivideLineLayoutParams.topMargin + FormatUtils.dpsToPixelsInt(DIVIDE_LINE_HEIGHT, lContext);
        }

        RelativeLayout.LayoutParams lLayoutParams = new RelativeLayout.LayoutParams(Math.round(lContentFrame.width()),
                                                                                    Math.round(lContentFrame.height()));
        lLayoutParams.leftMargin = lPanelStackStartPoint.x;
        lLayoutParams.topMargin = lPanelStackStartPoint.y;

        // An existing child is re-laid out rather than added again, since adding a view that
        // already has this parent would throw.
        if(lContentView.getParent() == this)
        {
            this.updateViewLayout(lContentView, lLayoutParams);
        }
        else
        {
            this.addView(lContentView, lLayoutParams);
        }
    }

    private void wrapShadow()
    {
        Context lContext = this.getContext();
        RelativeLayout.LayoutParams lShadowParams = new RelativeLayout.LayoutParams(infoWindowWidthExcludingTip, infoWindowHeightExcludingTip);
        if (this.tipPointing != PopoverController.EnumAnchorTipPointing.EnumAnchorTipPointingNone &&
                this.tipPointing != PopoverController.EnumAnchorTipPointing.EnumAnchorTipPointingDown &&
                this.tipPointing != PopoverController.EnumAnchorTipPointing.EnumAnchorTipPointingRight)
        {
            if(this.tipPointing == PopoverController.EnumAnchorTipPointing.EnumAnchorTipPointingLeft)
            {
                lShadowParams.leftMargin = AnchorTipView.getWidthForPointing(this.tipPointing, lContext) -
                        FormatUtils.dpsToPixelsInt(LEFT_SHADOW_OFFSET, lContext);
                lShadowParams.topMargin = 0;
            }
            else
            {
                lShadowParams.leftMargin = 0;
                lShadowParams.topMargin = AnchorTipView.getHeightForPointing(this.tipPointing,lContext) -
                        FormatUtils.dpsToPixelsInt(TOP_SHADOW_OFFSET, lContext);
            }
        }
        else
        {
            lShadowParams.leftMargin = 0;
            lShadowParams.topMargin = 0;
        }

        this.updateViewLayout(this.dropShadowView, lShadowParams);
    }

    private void prepareTitleBar()
    {
        Activity lActivity = this.popoverController.getActivity();
        LayoutInflater lInflater = lActivity.getLayoutInflater();
        lInflater.inflate(R.layout.info_window_custom_action_bar, this);

        this.titleBar = (TextView) findViewById(R.id.info_window_titlebar_view);
        this.titleBar.setText(popoverController.getTitle());
        this.titleBar.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (popoverController.isModal())
                {
                    // In modal mode the first 38 dp act as a back button: press tints the first
                    // compound drawable, and release clears the tint and notifies the controller.
                    if (event.getX() < FormatUtils.dpsToPixelsInt(38.0f, PopoverView.this.getContext()))
                    {
                        Drawable[] lDrawables = titleBar.getCompoundDrawables();
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            lDrawables[0].setColorFilter(0x64000000, PorterDuff.Mode.LIGHTEN);
                        }
                        else if (event.getAction() == MotionEvent.ACTION_UP)
                        {
                            lDrawables[0].setColorFilter(0x00000000, PorterDuff.Mode.LIGHTEN);
                            popoverController.onTitleBarBackButtonTouched();
                        }
                    }
                }
                return true;
            }
        });
        if(!this.popoverController.isModal())
        {
            this.titleBar.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            this.titleBar.setPadding(18, 0, 0, 0);
        }

        // The divider is added after the title bar, and both are positioned later by
        // wrapTitleBarAndPanelStack.
        this.divideLineView = new View(this.getContext());
        this.divideLineView.setBackgroundColor(0xffe5e5e5);
        this.addView(this.divideLineView);
    }

    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect)
    {
        int scrollYDelta;
        if (getChildCount() == 0)
            scrollYDelta = 0;
        else
        {
            int height = getHeight();
            int screenTop = getScrollY();
            int screenBottom = screenTop + height;
            int fadingEdge = getVerticalFadingEdgeLength();

            Rect lChildrenRange = this.getChildrenRange();
            // leave room for top fading edge as long as rect isn't at very top
            if (rect.top > 0)
            {
                screenTop += fadingEdge;
            }
            // leave room for bottom fading edge as long as rect isn't at very bottom
            if (rect.bottom < lChildrenRange.height())
            {
                screenBottom -= fadingEdge;
            }

            scrollYDelta = 0;
            if (rect.bottom > screenBottom && rect.top > screenTop)
            {
                // need to move down to get it in view: move down just enough so
                // that the entire rectangle is in view (or at least the first
                // screen size chunk).
                if (rect.height() > height)
                {
                    // just enough to get screen size chunk on
                    scrollYDelta += (rect.top - screenTop);
                }
                else
                {
                    // get entire rect at bottom of screen
                    scrollYDelta += (rect.bottom - screenBottom);
                }

                // make sure we aren't scrolling beyond the end of our content
                int bottom = lChildrenRange.bottom;
                int distanceToBottom = bottom - screenBottom;
                scrollYDelta = Math.min(scrollYDelta, distanceToBottom);

            }
            else if (rect.top < screenTop && rect.bottom < screenBottom)
            {
                // need to move up to get it in view: move up just enough so that
                // entire rectangle is in view (or at least the first screen
                // size chunk of it).

                if (rect.height() > height)
                {
                    // screen size chunk
                    scrollYDelta -= (screenBottom - rect.bottom);
                }
                else
                {
                    // entire rect at top
                    scrollYDelta -= (screenTop - rect.top);
                }

                // make sure we aren't scrolling any further than the top our content
                scrollYDelta = Math.max(scrollYDelta, -getScrollY());
            }
        }
        return scrollYDelta;
    }


    @Override
    public void scrollTo(int x, int y)
    {
        if (getChildCount() > 0)
        {
            Rect lChildrenRange = this.getChildrenRange();
            int clamp = clamp(x, getWidth() - getPaddingRight() - getPaddingLeft(), lChildrenRange.width());
            int clamp1 = clamp(y, getHeight() - getPaddingBottom() - getPaddingTop(), lChildrenRange.height());
            if (clamp != getScrollX() || clamp1 != getScrollY())
                super.scrollTo(clamp, clamp1);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh)
    {
        super.onSizeChanged(width, height, oldw, oldh);

        final boolean lWidthUnchanged = (width == oldw);
        if((!lWidthUnchanged) && this.getOneTimeRunnableAfterSizeChanged() != null)
        {
            this.postDelayed(this.getOneTimeRunnableAfterSizeChanged(), 20);
            this.setOneTimeRunnableAfterSizeChanged(null);
        }

        if(this.popoverController != null && this.popoverController.isPopInFullscreenFragment())
        {
            View currentFocused = findFocus();
            if (currentFocused != null && this != currentFocused)
            {
                currentFocused.getDrawingRect(this.mTempRect);
                offsetDescendantRectToMyCoords(currentFocused, this.mTempRect);
                int scrollDeltaY = computeScrollDeltaToGetChildRectOnScreen(this.mTempRect);
                if (scrollDeltaY != 0)
                {
                    scrollBy(0, scrollDeltaY);
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        scrollTo(getScrollX(), getScrollY());
    }

    private Rect getChildrenRange()
    {
        Rect lRange = new Rect(0, 0, 0, 0);
        if (getChildCount() > 0)
        {
            int lLeftMost = getWidth();
            int rightMost = 0;
            int topMost = this.getHeight();
            int bottomMost = 0;
            for (int i = 0; i < getChildCount(); i++)
            {
                View lChild = getChildAt(i);
                if (lChild.getLeft() < lLeftMost)
                {
                    lLeftMost = lChild.getLeft();
                }
                if (lChild.getRight() > rightMost)
                {
                    rightMost = lChild.getRight();
                }
                if (lChild.getTop() < topMost)
                {
                    topMost = lChild.getTop();
                }
                if (lChild.getBottom() > bottomMost)
                {
                    bottomMost = lChild.getBottom();
                }
            }
            lRange.left = lLeftMost;
            lRange.top = topMost;
            lRange.right = rightMost;
            lRange.bottom = bottomMost;
        }
        return lRange;
    }

    private int clamp(int n, int my, int child)
    {
        int i = 0;
        if(my >= child || n < 0){
            return 0;
        }
        if((my+n) > child){
            i = child - my;
        }else{
            i = n;
        }
        return i;
    }

    public static class AnchorTipView extends View
    {
        /**
         * Computed once when the class loads, with a null context passed to the converter.
         */
        public static int TIP_OFFSET_TO_BASE = FormatUtils.dpsToPixelsInt(12, null);
        public static int TIP_BARE_WIDTH = FormatUtils.dpsToPixelsInt(20, null);
        public static int TIP_DEFAULT_COLOR = 0xfff7f7f7;

        private Path tipPath;
        private PopoverController.EnumAnchorTipPointing pointing;
        private float rotateDegree;
        private Point translatePoint;
        /**
         * Apex position in pixels in this view's coordinates after rotation; wrapTipView aligns it
         * with the popover's requested tip point.
         */
        public Point tipPosition;
        private int shadowRadius;
        /**
         * View size for the pointing, filled in from getWidthForPointing and getHeightForPointing.
         */
        public int suggestedWidth;
        public int suggestedHeight;
        private Paint tipPaint;

        public static AnchorTipView newAnchorTipView(PopoverController.EnumAnchorTipPointing inPointing, Context context, AttributeSet attrs)
        {
            AnchorTipView lTipView = new AnchorTipView(context, attrs);
            lTipView.pointing = inPointing;

            switch (inPointing) {
                case EnumAnchorTipPointingUp:
                {
                    lTipView.rotateDegree = 90;
                    lTipView.translatePoint = new Point(28, 0);
                    lTipView.tipPosition = new Point(FormatUtils.dpsToPixelsInt(14, context), FormatUtils.dpsToPixelsInt(4, context));
                    lTipView.shadowRadius = FormatUtils.dpsToPixelsInt(TOP_SHADOW_OFFSET, context);
                    break;
                }
                case EnumAnchorTipPointingDown:
                {
                    lTipView.rotateDegree = -90;
                    lTipView.translatePoint = new Point(0, 16);
                    lTipView.tipPosition = new Point(FormatUtils.dpsToPixelsInt(14, context), FormatUtils.dpsToPixelsInt(12, context));
                    lTipView.shadowRadius = FormatUtils.dpsToPixelsInt(Math.min(BOTTOM_SHADOW_OFFSET, 4), context);
                    break;
                }
                case EnumAnchorTipPointingLeft:
                {
                    lTipView.rotateDegree = 0;
                    lTipView.translatePoint = new Point(0, 0);
                    lTipView.tipPosition = new Point(FormatUtils.dpsToPixelsInt(4, context), FormatUtils.dpsToPixelsInt(14, context));
                    lTipView.shadowRadius = FormatUtils.dpsToPixelsInt(LEFT_SHADOW_OFFSET - 3, context);
                    break;
                }
                case EnumAnchorTipPointingRight:
                {
                    lTipView.rotateDegree = 180;
                    lTipView.translatePoint = new Point(16, 28);
                    lTipView.tipPosition = new Point(FormatUtils.dpsToPixelsInt(12, context), FormatUtils.dpsToPixelsInt(14, context));
                    lTipView.shadowRadius = FormatUtils.dpsToPixelsInt(RIGHT_SHADOW_OFFSET - 3, context);
                    break;
                }
                default:
                {
                    break;
                }
            }

            lTipView.suggestedWidth = getWidthForPointing(inPointing, context);
            lTipView.suggestedHeight = getHeightForPointing(inPointing, context);

            return lTipView;
        }

        public static int getWidthForPointing(PopoverController.EnumAnchorTipPointing inPointing, Context context)
        {
            return (inPointing == PopoverController.EnumAnchorTipPointing.EnumAnchorTipPointingUp || inPointing == PopoverController.EnumAnchorTipPointing.EnumAnchorTipPointingDown) ?
                    FormatUtils.dpsToPixelsInt(28, context) :
                    FormatUtils.dpsToPixelsInt(16, context);
        }

        public static int getHeightForPointing(PopoverController.EnumAnchorTipPointing inPointing, Context context)
        {
            return (inPointing == PopoverController.EnumAnchorTipPointing.EnumAnchorTipPointingUp || inPointing == PopoverController.EnumAnchorTipPointing.EnumAnchorTipPointingDown) ?
                    FormatUtils.dpsToPixelsInt(16, context) :
                    FormatUtils.dpsToPixelsInt(28, context);
        }

        public AnchorTipView(Context context, AttributeSet attrs)
        {
            super(context, attrs);

            createTipPath();

            tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            tipPaint.setColor(TIP_DEFAULT_COLOR);

            // A software layer is used because the hardware renderer on many Android versions does
            // not draw shadow layers on paths.
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        public void setTipColor(int color)
        {
            tipPaint.setColor(color);
        }

        public PopoverController.EnumAnchorTipPointing getPointing()
        {
            return pointing;
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            // translatePoint holds dp and is converted here, unlike tipPosition, which is stored
            // in pixels.
            if (translatePoint != null)
            {
                canvas.translate(
                        FormatUtils.dpsToPixelsInt(translatePoint.x, this.getContext()),
                        FormatUtils.dpsToPixelsInt(translatePoint.y, this.getContext())
                );
            }
            canvas.rotate(rotateDegree);

            // The shadow has zero offset, so it spreads evenly around the triangle by
            // shadowRadius.
            tipPaint.setShadowLayer(shadowRadius, 0.0f, 0.0f, 0x40000000);

            canvas.drawPath(tipPath, tipPaint);
        }

        private void createTipPath()
        {
            tipPath = new Path();
            tipPath.moveTo(FormatUtils.dpsToPixelsInt(4.0f, this.getContext()), FormatUtils.dpsToPixelsInt(14.0f, this.getContext()));
            tipPath.lineTo(FormatUtils.dpsToPixelsInt(16.0f, this.getContext()), FormatUtils.dpsToPixelsInt(4.0f, this.getContext()));
            tipPath.lineTo(FormatUtils.dpsToPixelsInt(16.0f, this.getContext()), FormatUtils.dpsToPixelsInt(24.0f, this.getContext()));
            tipPath.close();
        }
    }

}
