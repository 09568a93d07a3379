/*
 * Places a content view in a popover inside the activity's content container, positions it around
 * an anchor or at a fixed spot, and animates it in and out. showPopover records the anchor and
 * direction flags, finds the activity and root container, and then calls showPopoverInternal. That
 * method creates a PopoverView, calls calcPopoverPositionInfo to pick a tip pointing and compute
 * the window rectangle and tip point, and passes them to the view. In the default mode the
 * pointing is chosen from the preferred directions, then the fallback orders, then the side with
 * the most space, and the rectangle is shifted or shrunk to fit. Other modes are only shrunk here;
 * setContainerPosition places them through layout margins. isPopoverVisible, isPopoverPopping and
 * the final content sizes are the state shared across these steps.
 */
package com.ralrerix.android.ui.controller;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralrerix.android.model.rw.RWPanelStackDef;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.view.PopoverView;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.List;

public class PopoverController {

    /**
     * Direction bit flags. Callers combine them with | and getTipPointForDirection tests them with
     * &. A flag names the tip pointing it allows, so Up allows EnumAnchorTipPointingUp, which puts
     * the window below the anchor.
     */
    public static final int AllowedDirectionUp = 1 << 0;
    public static final int AllowedDirectionDown = 1 << 1;
    public static final int AllowedDirectionLeft = 1 << 2;
    public static final int AllowedDirectionRight = 1 << 3;
    /**
     * All four bits set, which is the value 15.
     */
    public static final int AllowedDirectionAny = AllowedDirectionUp | AllowedDirectionDown | AllowedDirectionLeft | AllowedDirectionRight;
    /**
     * With no bits set and the default mode, calcPopoverPositionInfo does not place the window
     * around the anchor. It moves the window to intendedRectInRootView and shifts it only to keep
     * it inside the document area.
     */
    public static final int AllowedDirectionNone = 0;

    /**
     * Callbacks the controller fires during user dismissal and during shrinking. The callbacks run
     * on the same call path as the dismissal or position calculation.
     */
    public static interface PopoverControllerDelegate {
        /**
         * Called before a visible popover is dismissed by the user. At this point the view is still visible.
         *
         * @param pc
         */
        public void onPopoverWillDismiss(PopoverController pc);

        /**
         * Called when the content of the popover has to be shrunk because it does not fit into the root view.
         * The given rect holds the size the content will actually be shown in.
         */
        public void onPopoverWillShowContentInSize(Rect iRect, PopoverController pc);
    }

    /**
     * A delegate with empty methods, so a subclass can override only the callback it needs.
     */
    public static class SimplePopoverControllerDelegate implements PopoverControllerDelegate {
        @Override
        public void onPopoverWillDismiss(PopoverController pc) {}

        @Override
        public void onPopoverWillShowContentInSize(Rect iRect, PopoverController pc) {}
    }

    /**
     * Popup modes, numbered from 1. In calcPopoverPositionInfo only Default gets directional tip
     * placement. playAnimation has an animator for Popup, FlipUp and Slide, and
     * setContainerPosition sets margins only for those three.
     */
    public static enum EnumPopupModeType {
        EnumPopupModeTypeDefault(1), EnumPopupModeTypeFlipUp(2), EnumPopupModeTypePopup(3), EnumPopupModeTypeSlide(4);

        private int value;

        private EnumPopupModeType(int iValue) {
            this.value = iValue;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Scans the constants in declaration order and returns the first one whose value matches.
         * Values such as 0 or 5 have no constant and give null.
         */
        public static EnumPopupModeType getEnumViaValue(int iValue) {
            EnumPopupModeType[] lValues = EnumPopupModeType.values();
            for (int i = 0; lValues != null && i < lValues.length; i++) {
                if (lValues[i].getValue() == iValue) {
                    return lValues[i];
                }
            }
            return null;
        }
    }

    /**
     * Side of the window the tip sits on, pointing at the anchor. None, value 0, means no tip. It
     * is the result for every non-default mode and for the no-direction placement.
     */
    public static enum EnumAnchorTipPointing {
        EnumAnchorTipPointingNone(0), EnumAnchorTipPointingUp(1), EnumAnchorTipPointingDown(2), EnumAnchorTipPointingLeft(3), EnumAnchorTipPointingRight(4);

        private int value;

        private EnumAnchorTipPointing(int iValue) {
            this.value = iValue;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Linear lookup by value. It returns null for any value outside 0 to 4.
         */
        public static EnumAnchorTipPointing getEnumViaValue(int iValue) {
            EnumAnchorTipPointing[] lValues = EnumAnchorTipPointing.values();
            for (int i = 0; lValues != null && i < lValues.length; i++) {
                if (lValues[i].getValue() == iValue) {
                    return lValues[i];
                }
            }
            return null;
        }
    }

    /**
     * Direction flag values in preference order. One entry may hold several bits. Each entry is
     * expanded in getTipPointForDirection's fixed order, so an entry of Left|Up tries Left before
     * Up.
     */
    private ArrayList<Integer> orderedPreferredDirections;
    private PopoverView popoverView;
    private PopoverControllerDelegate delegate;
    /**
     * Becomes true only in the show-completion runnable passed to PopoverView.showPopover.
     * dismissInternal clears it. Background and back-button dismissal do nothing while it is
     * false.
     */
    private boolean isPopoverVisible;
    private View contentView;
    /**
     * Content size requested by the caller. Shrinking does not change it, so each new position
     * calculation starts again from this size.
     */
    private int popoverContentWidth;
    private int popoverContentHeight;
    /**
     * Content size actually shown after any shrink. It is -1 until calcPopoverPositionInfo runs.
     * Each calculation first resets it to the requested size.
     */
    private int popoverContentFinalWidth;
    private int popoverContentFinalHeight;
    /**
     * Container that holds the popover. The anchor rectangle, the fit tests and the shrink all use
     * its coordinate space and its 0,0,width,height bounds.
     */
    private ViewGroup rootViewGroup;
    private boolean isModal;
    private int allowedDirections;
    private View anchorView;
    /**
     * Rectangle in the anchor view's own coordinates. getAnchorRectToView converts it into the
     * root container's coordinates before any fit test.
     */
    private Rect anchorRect;
    private EnumPopupModeType popupMode;
    private RWPanelStackDef.EnumRWInfoWindowPositionType positionType;
    private boolean shouldShowTitleBar;
    private String title;
    private List<View> passthroughViews;
    private Activity activity;
    private IViewerController topViewerController;
    private boolean hasPlainFillColorInContent;
    private int contentPlainFillColor;
    /**
     * Fixed placement used when allowedDirections is None in default mode, and for the cross-axis
     * margin in slide mode. It must be non-null before either path runs.
     */
    private Rect intendedRectInRootView;
    /**
     * When true, the content is wrapped for a fullscreen fragment and not placed around an anchor.
     * setPopoverContentSize skips the position math, and setContainerPosition leaves the margins
     * alone.
     */
    private boolean isPopInFullscreenFragment;
    /**
     * True from the start of showPopoverInternal until the show-completion runnable. While it is
     * true, setContainerPosition applies margins even though isPopoverVisible is still false.
     */
    private boolean isPopoverPopping;
    /**
     * Duration in milliseconds given to every animator built here.
     */
    private long animationDuration = 300;

    /**
     * Sets the defaults: default mode, right-hand slide side, and final sizes of -1 meaning not
     * yet calculated. The activity may be null here; showPopover then takes it from the anchor
     * view's context when that context is an Activity.
     */
    public PopoverController(Activity iActivity, View iContentView, int iPopoverContentWidth, int iPopoverContentHeight) {
        this.popupMode = EnumPopupModeType.EnumPopupModeTypeDefault;
        this.positionType = RWPanelStackDef.EnumRWInfoWindowPositionType.EnumRWInfoWindowPositionRight;
        this.popoverContentFinalWidth = -1;
        this.popoverContentFinalHeight = -1;

        this.contentView = iContentView;
        this.popoverContentWidth = iPopoverContentWidth;
        this.popoverContentHeight = iPopoverContentHeight;
        this.activity = iActivity;
    }

    /**
     * Replaces any visible popover, stores the anchor and allowed directions, finds the activity
     * and root container if needed, then shows. The end handler runs from the view's completion
     * runnable, not on return from this method.
     */
    void showPopover(View iAnchorView, Rect iAnchorRect, int iAllowedArrowDirections, boolean iShowAnimated, Runnable iEndHandler) {

        // A popover replaced this way is closed without animation, and onPopoverWillDismiss is not
        // called.
        if (this.isPopoverVisible) {
            this.dismissInternal(false, false);
        }

        this.anchorView = iAnchorView;
        this.anchorRect = iAnchorRect;
        this.allowedDirections = iAllowedArrowDirections;
        if (this.activity == null) {
            if (iAnchorView != null && iAnchorView.getContext() instanceof Activity) {
                this.activity = (Activity) iAnchorView.getContext();
            }
        }
        // Looked up only once. A root set earlier through setRootViewGroup, or found by an earlier
        // show, is kept for later shows.
        if (this.rootViewGroup == null) {
            // here we assume the whole activity root view is used to show the
            // info window
            if (this.activity != null) {
                // The cast requires content_container inside the window's content view to be a
                // ViewGroup.
                View contentRoot = this.activity.getWindow().findViewById(android.R.id.content);
                this.rootViewGroup = (ViewGroup) contentRoot.findViewById(R.id.content_container);
            }
        }
        this.showPopoverInternal(iShowAnimated, iEndHandler);
    }

    /**
     * Program-driven dismissal. Unlike the background and back-button paths, it does not notify
     * the delegate.
     */
    void dismissPopover(boolean iShouldDismissAnimated) {
        this.dismissInternal(false, iShouldDismissAnimated);
    }

    // / getters & setters
    public View getContentView() {
        return this.contentView;
    }

    public void setContentView(View iContentView) {
        this.contentView = iContentView;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String iTitle) {
        this.title = iTitle;
    }

    public boolean isPopInFullscreenFragment() {
        return this.isPopInFullscreenFragment;
    }

    public void setPopInFullscreenFragment(boolean isPopInFullscreenFragment) {
        this.isPopInFullscreenFragment = isPopInFullscreenFragment;
    }

    public IViewerController getTopViewerController() {
        return this.topViewerController;
    }

    public void setTopViewerController(IViewerController topViewerController) {
        this.topViewerController = topViewerController;
    }

    public boolean hasPlainFillColorInContent() {
        return this.hasPlainFillColorInContent;
    }

    public int getContentPlainFillColor() {
        return this.contentPlainFillColor;
    }

    public void setHasPlainFillColorInContent(boolean hasPlainFillColorInContent) {
        this.hasPlainFillColorInContent = hasPlainFillColorInContent;
    }

    public void setContentPlainFillColor(int contentPlainFillColor) {
        this.contentPlainFillColor = contentPlainFillColor;
    }

    /**
     * Requested size at origin 0,0. shrinkInfoWindowRectIfNeeded subtracts its overflow from this
     * rectangle.
     */
    public Rect getContentFrame() {
        return new Rect(0, 0, this.popoverContentWidth, this.popoverContentHeight);
    }

    /**
     * Shown size after shrinking. Before any calculation both sizes are -1, so the rectangle has a
     * width and height of -1.
     */
    public Rect getFinalContentFrame() {
        return new Rect(0, 0, this.popoverContentFinalWidth, this.popoverContentFinalHeight);
    }

    public boolean hasCustomTitleBar() {
        return this.isShouldShowTitleBar();
    }

    public PopoverView getPopoverView() {
        return this.popoverView;
    }

    /**
     * Requires popoverView to exist. It exists after a show or wrapContentForFullscreenFragmentPop
     * and is null again after a dismissal.
     */
    public void onTitleAndContentColorChanged() {
        this.popoverView.onTitleAndContentColorChanged();
    }

    public boolean isModal() {
        return this.isModal;
    }

    public void setModal(boolean isModal) {
        this.isModal = isModal;
    }

    public ViewGroup getRootViewGroup() {
        return this.rootViewGroup;
    }

    public void setRootViewGroup(ViewGroup rootViewGroup) {
        this.rootViewGroup = rootViewGroup;
    }

    public int getAllowedDirections() {
        return this.allowedDirections;
    }

    public void setAllowedDirections(int allowedDirections) {
        this.allowedDirections = allowedDirections;
    }

    public ArrayList<Integer> getOrderedPreferredDirections() {
        return this.orderedPreferredDirections;
    }

    public void setOrderedPreferredDirections(ArrayList<Integer> preferredDirections) {
        this.orderedPreferredDirections = preferredDirections;
    }

    public View getAnchorView() {
        return this.anchorView;
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    public Rect getAnchorRect() {
        return this.anchorRect;
    }

    public void setAnchorRect(Rect anchorRect) {
        this.anchorRect = anchorRect;
    }

    public EnumPopupModeType getPopupMode() {
        return this.popupMode;
    }

    public void setPopupMode(EnumPopupModeType popupMode) {
        this.popupMode = popupMode;
    }

    public boolean isShouldShowTitleBar() {
        return this.shouldShowTitleBar;
    }

    public void setShouldShowTitleBar(boolean shouldShowTitleBar) {
        this.shouldShowTitleBar = shouldShowTitleBar;
    }

    public boolean isPopoverVisible() {
        return this.isPopoverVisible;
    }

    public void setPopoverView(PopoverView iPopoverView) {
        this.popoverView = iPopoverView;
    }

    public List<View> getPassthroughViews() {
        return this.passthroughViews;
    }

    public void setPassthroughViews(List<View> passthroughViews) {
        this.passthroughViews = passthroughViews;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public PopoverControllerDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(PopoverControllerDelegate delegate) {
        this.delegate = delegate;
    }

    public int getPopoverContentWidth() {
        return popoverContentWidth;
    }

    public int getPopoverContentHeight() {
        return popoverContentHeight;
    }

    /**
     * Stores the new requested size. When the popover is on screen, it recomputes the position and
     * rewraps the view. When the popover is hidden, the size only takes effect on the next show.
     */
    public void setPopoverContentSize(int width, int height, boolean animated) {
        this.popoverContentWidth = width;
        this.popoverContentHeight = height;

        if (this.isPopoverVisible || isPopInFullscreenFragment) {
            Point lTipPositon = new Point();
            Rect lWholeInfoWinRect = new Rect();
            EnumAnchorTipPointing lTipPointing = EnumAnchorTipPointing.EnumAnchorTipPointingNone;
            // Fullscreen-fragment content has no anchor, so the tip and rectangle calculation is
            // skipped and only the wrap is redone.
            if(!isPopInFullscreenFragment) {
                lTipPointing = this.calcPopoverPositionInfo(this.rootViewGroup, lWholeInfoWinRect, lTipPositon);
                this.popoverView.wrapPopover(rootViewGroup, lWholeInfoWinRect, lTipPointing, lTipPositon, animated);
            } else {
                this.popoverView.wrapContentForFullscreenFragmentPop();
            }
        }
    }

    public RWPanelStackDef.EnumRWInfoWindowPositionType getPositionType() {
        return positionType;
    }

    public void setPositionType(RWPanelStackDef.EnumRWInfoWindowPositionType positionType) {
        this.positionType = positionType;
    }

    /**
     * Setting the fixed placement reapplies the margins at once, but only while the view is
     * visible or popping.
     */
    public void setIntendedRectInRootView(Rect intendedRectInRootView) {
        this.intendedRectInRootView = intendedRectInRootView;
        this.setContainerPosition();
    }

    /**
     * Lets the fullscreen-fragment path build its PopoverView without going through showPopover.
     * The wrap itself happens only while the fullscreen flag is set.
     */
    public void wrapContentForFullscreenFragmentPop() {
        if (popoverView == null) {
            popoverView = new PopoverView(this.activity, this);
        }

        if (isPopInFullscreenFragment) {
            this.popoverView.wrapContentForFullscreenFragmentPop();
        }
    }

    /**
     * Builds an animator for the current mode and runs runAfterAnimation when it ends. Default
     * mode has no animator, so the runnable runs at once on the calling thread. Animator calls
     * onAnimationEnd after a cancel as well, so the runnable also runs if the animation is
     * cancelled.
     */
    public void playAnimation(View target, boolean isEnter, final Runnable runAfterAnimation) {
        if (isEnter) {
            // Margins must be set before the popup or flip animators are built, because their
            // start translation is read from those margins in getInfoWindowX and getInfoWindowY.
            this.setContainerPosition();
        }

        AnimatorSet animationSet = null;
        EnumPopupModeType modeType = getPopupMode();
        if (modeType == EnumPopupModeType.EnumPopupModeTypePopup) {
            animationSet = getPopupAnimation(target, isEnter);
        } else if (modeType == EnumPopupModeType.EnumPopupModeTypeFlipUp) {
            animationSet = getFlipUpAnimation(target, isEnter);
        } else if (modeType == EnumPopupModeType.EnumPopupModeTypeSlide) {
            animationSet = getSlideAnimation(target, isEnter);
        }

        // A mode with no animator, including Default, leaves animationSet null and takes the else
        // branch.
        if (animationSet != null) {
            animationSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (runAfterAnimation != null) {
                        runAfterAnimation.run();
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {}

                @Override
                public void onAnimationStart(Animator animation) {}

            });
            animationSet.start();
        } else {
            if (runAfterAnimation != null) {
                runAfterAnimation.run();
            }
        }
    }

    /**
     * A tap outside the popover closes it with animation and notifies the delegate, but only if
     * the popover is fully shown and not modal.
     */
    public void onBackgroundTouched() {
        if (this.isPopoverVisible && !this.isModal()) {
            dismissInternal(true, true);
        }
    }

    /**
     * The back button in the title bar closes even a modal popover, as long as it is fully shown.
     */
    public void onTitleBarBackButtonTouched() {
        if (this.isPopoverVisible) {
            dismissInternal(true, true);
        }
    }

    // /private implementations
    private void showPopoverInternal(boolean iShouldShowAnimated, final Runnable endRunnable) {
        // Raised before the view exists, so setContainerPosition, called through playAnimation
        // during the show, can already place it.
        this.isPopoverPopping = true;

        // A view built earlier, for example by wrapContentForFullscreenFragmentPop, is reused.
        // dismissInternal drops the view, so a show after a dismissal builds a new one.
        if (this.popoverView == null) {
            this.popoverView = new PopoverView(this.activity, this);
        }

        Point lTipPositon = new Point();
        Rect lWholeInfoWinRect = new Rect();
        // Must run after the view exists, because calcPopoverPositionInfo asks the view to measure
        // itself and reads its sizes.
        EnumAnchorTipPointing lTipPointing = this.calcPopoverPositionInfo(this.rootViewGroup, lWholeInfoWinRect, lTipPositon);
        this.popoverView.showPopover(this.rootViewGroup, lWholeInfoWinRect, lTipPointing, lTipPositon, iShouldShowAnimated, new Runnable() {
            @Override
            public void run() {
                if (endRunnable != null) {
                    endRunnable.run();
                }

                // The caller's end runnable runs first, so inside it isPopoverVisible is still
                // false and isPopoverPopping is still true.
                PopoverController.this.isPopoverVisible = true;
                PopoverController.this.isPopoverPopping = false;
            }
        });
    }

    /*
    * Dismisses the popover view; the delegate is only notified when the popover was visible and willNotifyDelegate is set.
    */
    private void dismissInternal(boolean willNotifyDelegate, boolean dismissAnimated) {
        // Fully shown case. The flag is cleared before the delegate callback, so inside
        // onPopoverWillDismiss the view is still on screen but isPopoverVisible already reads
        // false.
        if (this.isPopoverVisible) {
            this.isPopoverVisible = false;
            if (willNotifyDelegate && this.delegate != null) {
                this.delegate.onPopoverWillDismiss(this);
            }
            this.popoverView.dismissPopover(dismissAnimated);
            this.popoverView = null;
        } else {
            // Covers a view that is still popping or was only wrapped. It is torn down without
            // animation and without a delegate callback, and the reference is dropped so the next
            // show builds a new view.
            if (this.popoverView != null) {
                this.popoverView.dismissPopover(false);
                this.popoverView = null;
            }
        }
    }

    /**
     * This method writes popover rect and tip position into oInfoWindowRect and oTipPosition and returns the chosen tip pointing
     */

    private EnumAnchorTipPointing calcPopoverPositionInfo(ViewGroup iParentView, Rect oInfoWindowRect, Point oTipPosition) {
        // Resets the shown size to the requested size, so a shrink from an earlier calculation
        // does not carry over. A shrink later in this call overwrites it again.
        this.popoverContentFinalWidth = this.popoverContentWidth;
        this.popoverContentFinalHeight = this.popoverContentHeight;

        // The view measures itself from the content size before its total width and height are
        // read.
        this.popoverView.calcPopoverSize();

        // The rectangle starts at the origin with the view's full size. Later steps move and
        // shrink it.
        oInfoWindowRect.set(0, 0, this.popoverView.getPopoverWidth(), this.popoverView.getPopoverHeight());

        EnumAnchorTipPointing lPointing = EnumAnchorTipPointing.EnumAnchorTipPointingNone;
        // Anchor in root coordinates. It is empty, at 0,0, when there is no anchor or the anchor
        // is not inside the root.
        Rect lAnchorRect = this.getAnchorRectToView(iParentView);
        Rect lRootRect = new Rect(0, 0, iParentView.getWidth(), iParentView.getHeight());

        if (this.popupMode == EnumPopupModeType.EnumPopupModeTypeDefault) {
            // No direction allowed: the window keeps its intended spot and gets pointing None.
            if (this.allowedDirections == AllowedDirectionNone) {
                // If it's none direction, respect the position of this info window intended originally
                oInfoWindowRect.offsetTo(this.intendedRectInRootView.left, this.intendedRectInRootView.top);
                // Returns whether it moved the rectangle, but the result is not used here.
                this.shiftInfoWinForFixedPlacementIfNeeded(lRootRect, oInfoWindowRect);
            } else {

                // 1. Prepare allowed and preferred directions.
                ArrayList<EnumAnchorTipPointing> lPreferedPointings = new ArrayList<EnumAnchorTipPointing>(4);
                // Expands each preferred entry and keeps only the allowed pointings, in preference
                // order. Example: allowed Up|Left and preferred [Down|Left, Up] expand to [Left,
                // Down] and [Up], which gives [Left, Up]. Two entries that share a bit can add the
                // same pointing twice.
                ArrayList<EnumAnchorTipPointing> lAllowedPointings = getTipPointForDirection(this.allowedDirections);
                if (this.orderedPreferredDirections != null && this.orderedPreferredDirections.size() >= 1) {
                    for (int lDirection : this.orderedPreferredDirections) {
                        ArrayList<EnumAnchorTipPointing> lPointings = getTipPointForDirection(lDirection);
                        for (EnumAnchorTipPointing enumAnchorTipPointing : lPointings) {
                            if (lAllowedPointings.contains(enumAnchorTipPointing)) {
                                lPreferedPointings.add(enumAnchorTipPointing);
                            }
                        }
                    }
                }

                // Body sizes exclude the tip. The fit test adds the tip distance itself, per
                // pointing.
                int lInfoWinBodyWidth = this.popoverView.getPopoverWidthExcludingTip();
                int lInfoWinBodyHeight = this.popoverView.getInfoWinHeightExcludingTip();

                // 2. Find out an appropriate pointing to show the info window
                lPointing = this.calcTipPointingWithPreferredPointing(lPreferedPointings, lAllowedPointings, lInfoWinBodyWidth, lInfoWinBodyHeight, lAnchorRect, lRootRect);

                // 3. Calc tip position and info window rect for the decided
                // pointing
                this.popoverView.calcPopoverSize(lPointing);

                // Tip and rectangle are computed with the sizes just remeasured for the chosen
                // pointing, since the tip side can change the view's total size.
                this.calcTipAndInfoWinPositonForPointing(lPointing, oInfoWindowRect, oTipPosition, lAnchorRect, lRootRect);
            }
        } else {
            // Non-default modes keep the origin rectangle and pointing None. They are only shrunk
            // to fit, and their on-screen spot comes from the margins set in setContainerPosition.
            this.shrinkInfoWindowRectIfNeeded(lRootRect, oInfoWindowRect, lPointing);
        }
        return lPointing;
    }

    /**
     * Maps the given direction flags to the tip pointings they allow, in the order left, right, down, up.
     */

    private ArrayList<EnumAnchorTipPointing> getTipPointForDirection(int iDirection) {
        // Pointings come out in the order left, right, down, up, whatever order the bits were set
        // in. Example: Up|Left, value 5, gives [Left, Up]. Zero, or bits above the four flags,
        // gives an empty list.
        ArrayList<EnumAnchorTipPointing> lPointings = new ArrayList<EnumAnchorTipPointing>(1);
        if ((iDirection & AllowedDirectionLeft) != 0) {
            lPointings.add(EnumAnchorTipPointing.EnumAnchorTipPointingLeft);
        }
        if ((iDirection & AllowedDirectionRight) != 0) {
            lPointings.add(EnumAnchorTipPointing.EnumAnchorTipPointingRight);
        }
        if ((iDirection & AllowedDirectionDown) != 0) {
            lPointings.add(EnumAnchorTipPointing.EnumAnchorTipPointingDown);
        }
        if ((iDirection & AllowedDirectionUp) != 0) {
            lPointings.add(EnumAnchorTipPointing.EnumAnchorTipPointingUp);
        }
        return lPointings;
    }

    /**
     * Returns calculated pointing
     */
    private EnumAnchorTipPointing calcTipPointingWithPreferredPointing(ArrayList<EnumAnchorTipPointing> iPreferedPointings, ArrayList<EnumAnchorTipPointing> iAllowedPointings,
        int iInfoWinBodyWidth, int iInfoWinBodyHeight, Rect iAnchorRect, Rect iRootRect) {
        // 1. Basic verification take the preferedPointings in an order given by controller
        EnumAnchorTipPointing lPointing = EnumAnchorTipPointing.EnumAnchorTipPointingNone;
        // The first preferred pointing that passes isFittingPointing wins. If none fits, the flag
        // stays false and the fallback below runs.
        boolean lIsPreferredPointingFit = false;
        for (EnumAnchorTipPointing lAnchorTipPointing : iPreferedPointings) {
            // Defensive skip. getTipPointForDirection never produces None.
            if (lAnchorTipPointing == EnumAnchorTipPointing.EnumAnchorTipPointingNone) {
                continue;
            }
            lIsPreferredPointingFit = this.isFittingPointing(lAnchorTipPointing, iInfoWinBodyWidth, iInfoWinBodyHeight, iAnchorRect, iRootRect);
            if (lIsPreferredPointingFit) {
                lPointing = lAnchorTipPointing;
                break;
            }
        }

        // 2. If there's no prefered pointing fit the requirement. We should
        // find another pointing that can work
        if (!lIsPreferredPointingFit) {
            EnumAnchorTipPointing[] lPossiblePointings;

            // The fallback order follows the axis of the first preferred pointing. It is
            // vertical-first when that pointing is Down or Up. It is horizontal-first when it is
            // Left or Right, and also when there are no preferred pointings.
            if (iPreferedPointings.size() >= 1
                && (iPreferedPointings.get(0) == EnumAnchorTipPointing.EnumAnchorTipPointingDown || iPreferedPointings.get(0) == EnumAnchorTipPointing.EnumAnchorTipPointingUp)) {
                EnumAnchorTipPointing[] lPossiblePointingsTopDownFirst =
                    { EnumAnchorTipPointing.EnumAnchorTipPointingDown, EnumAnchorTipPointing.EnumAnchorTipPointingUp, EnumAnchorTipPointing.EnumAnchorTipPointingLeft,
                        EnumAnchorTipPointing.EnumAnchorTipPointingRight };
                lPossiblePointings = lPossiblePointingsTopDownFirst;
            } else {
                EnumAnchorTipPointing[] lPossiblePointingsLeftRightFirst =
                    { EnumAnchorTipPointing.EnumAnchorTipPointingLeft, EnumAnchorTipPointing.EnumAnchorTipPointingRight, EnumAnchorTipPointing.EnumAnchorTipPointingDown,
                        EnumAnchorTipPointing.EnumAnchorTipPointingUp };
                lPossiblePointings = lPossiblePointingsLeftRightFirst;
            }

            // find the first from the calculated possible pointings. If there's not, then we should find another way

            EnumAnchorTipPointing lAnotherPointing = EnumAnchorTipPointing.EnumAnchorTipPointingNone;
            // Only allowed pointings are tried, and the first that fits is taken.
            for (int i = 0; i < lPossiblePointings.length; i++) {
                if (iAllowedPointings.contains(lPossiblePointings[i])) {
                    if (this.isFittingPointing(lPossiblePointings[i], iInfoWinBodyWidth, iInfoWinBodyHeight, iAnchorRect, iRootRect)) {
                        lAnotherPointing = lPossiblePointings[i];
                        break;
                    }
                }
            }

            // Nothing fits on any allowed side, so the choice falls to free space and the window
            // is shrunk later in calcInfoWinPositionRect.
            if (lAnotherPointing != EnumAnchorTipPointing.EnumAnchorTipPointingNone) {
                lPointing = lAnotherPointing;
            } else {
                // in this case, the space around the anchor view either width
                // or height is still not enough for the info window to display
                // put the tip on bigger side and then shrink the info window if
                // needed

                // these are in the space free from the anchor view instead of
                // the parent view
                int lRightSpace = iRootRect.right - iAnchorRect.right;
                // Space between each anchor edge and the matching root edge. A Left tip puts the
                // window to the anchor's right, so Left is scored by the right space, and likewise
                // for the other sides.
                int lLeftSpace = iAnchorRect.left - iRootRect.left;
                int lUpSpace = iAnchorRect.top - iRootRect.top;
                int lDownSpace = iRootRect.bottom - iAnchorRect.bottom;

                // Starts at MIN_VALUE so that negative spaces, from an anchor reaching past the
                // root edge, still take part in the maximum.
                int lMaxOne = Integer.MIN_VALUE;
                if (iAllowedPointings.contains(EnumAnchorTipPointing.EnumAnchorTipPointingLeft)) {
                    lMaxOne = Math.max(lMaxOne, lRightSpace);
                }
                if (iAllowedPointings.contains(EnumAnchorTipPointing.EnumAnchorTipPointingRight)) {
                    lMaxOne = Math.max(lMaxOne, lLeftSpace);
                }
                if (iAllowedPointings.contains(EnumAnchorTipPointing.EnumAnchorTipPointingUp)) {
                    lMaxOne = Math.max(lMaxOne, lDownSpace);
                }
                if (iAllowedPointings.contains(EnumAnchorTipPointing.EnumAnchorTipPointingDown)) {
                    lMaxOne = Math.max(lMaxOne, lUpSpace);
                }

                // Ties resolve in the order Left, Right, Down, Up. Example: anchor 400,100,500,150
                // in a 1000x800 root with all sides allowed gives right 500, left 400, up 100 and
                // down 650. The maximum is 650, which matches none of the first three tests, so
                // the pointing is Up and the window goes below the anchor.
                if (lMaxOne == lRightSpace) {
                    lPointing = EnumAnchorTipPointing.EnumAnchorTipPointingLeft;
                } else if (lMaxOne == lLeftSpace) {
                    lPointing = EnumAnchorTipPointing.EnumAnchorTipPointingRight;
                } else if (lMaxOne == lUpSpace) {
                    lPointing = EnumAnchorTipPointing.EnumAnchorTipPointingDown;
                } else {
                    // same here even if lMaxOne == lDownSpace
                    lPointing = EnumAnchorTipPointing.EnumAnchorTipPointingUp;
                }
            }
        }

        return lPointing;
    }

    /**
     * Puts the tip at the centre of the anchor edge that faces the window. It then computes the
     * window rectangle around that absolute point and finally converts the tip to the window's own
     * coordinates.
     */
    private void calcTipAndInfoWinPositonForPointing(EnumAnchorTipPointing iPointing, Rect oInfoWindowRect, Point oTipPosition, Rect iAnchorRect, Rect iRootRect) {
        /* Step 1: Position Tip */
        switch (iPointing) {
        case EnumAnchorTipPointingLeft:
            // Left tip: the window lies right of the anchor, so the tip touches the anchor's right
            // edge at mid height.
            oTipPosition.x = iAnchorRect.right;
            oTipPosition.y = iAnchorRect.centerY();
            break;
        case EnumAnchorTipPointingRight:
            // Right tip: the window lies left of the anchor, so the tip touches the anchor's left
            // edge.
            oTipPosition.x = iAnchorRect.left;
            oTipPosition.y = iAnchorRect.centerY();
            break;
        case EnumAnchorTipPointingUp:
            // Up tip: the window lies below the anchor, so the tip touches the anchor's bottom
            // edge at mid width.
            oTipPosition.x = iAnchorRect.centerX();
            oTipPosition.y = iAnchorRect.bottom;
            break;
        case EnumAnchorTipPointingDown:
            // Down tip: the window lies above the anchor, so the tip touches the anchor's top
            // edge.
            oTipPosition.x = iAnchorRect.centerX();
            oTipPosition.y = iAnchorRect.top;
            break;

        default:
            break;
        }
        // The rectangle must be final, including any shrink offset, before the subtraction below
        // turns the tip into window-relative coordinates.
        this.calcInfoWinPositionRect(oTipPosition, iPointing, iRootRect, oInfoWindowRect);

        // tip position should be relative to content position, thus we subtract this popover's x and y coordinates
        oTipPosition.x -= oInfoWindowRect.left;
        oTipPosition.y -= oInfoWindowRect.top;
    }

    /**
     * This method gives the info window a oRect and adjust the tip position if possible to ensure that the tip can point to the anchor view. If a
     * rectangle can not both put content in it and surround the tip in parent view without overflowing, the info window is considered as "not
     * fitting" this pointing. But we should shrink the info window to make sure it make some sense
     */
    private void calcInfoWinPositionRect(Point iTipPosition, EnumAnchorTipPointing iPointing, Rect iRootRect, Rect oInfoWindowRect) {
        // Total sizes include the tip area and set the rectangle's extent. Body sizes exclude it
        // and are used to centre the body on the tip.
        int lTotalWidth = this.popoverView.getPopoverWidth();
        int lTotalHeight = this.popoverView.getPopoverHeight();
        int lBodyWidth = this.popoverView.getPopoverWidthExcludingTip();
        int lBodyHeight = this.popoverView.getInfoWinHeightExcludingTip();

        // Horizontal tip: the body is centred vertically on the tip, then shifted into the root.
        // Example: tipY 50, body height 200, root top 0 gives a top line of -50. The shift wanted
        // is 50, capped at 50 - (-50) - minDistance, so with a minimum of 20 the top line moves to
        // 0 and the bottom to 200.
        if (iPointing == EnumAnchorTipPointing.EnumAnchorTipPointingLeft || iPointing == EnumAnchorTipPointing.EnumAnchorTipPointingRight) {
            int lBottomLine = iTipPosition.y + lBodyHeight / 2;
            int lTopLine = iTipPosition.y - lBodyHeight / 2;

            boolean lTopAdjusted = false;
            if (lTopLine < iRootRect.top) {
                int lDown = iRootRect.top - lTopLine;
                // The cap keeps the tip at least the minimum distance below the body's top border,
                // even if the body then still sticks out.
                lDown = Math.min(lDown, iTipPosition.y - lTopLine - PopoverView.getMinTipCenterToBodyBorderDistance(AllowedDirectionDown));
                lTopLine += lDown;
                lBottomLine += lDown;
                lTopAdjusted = true;
            }
            // Bottom overflow is handled only if the top was not already moved. The upward shift
            // is capped by the room above the body and by the minimum tip distance from the bottom
            // border.
            if (lBottomLine > iRootRect.bottom && !lTopAdjusted) {
                int lUp = lBottomLine - iRootRect.bottom;
                lUp = Math.min(lUp, lTopLine - iRootRect.top);
                lUp = Math.min(lUp, lBottomLine - iTipPosition.y - PopoverView.getMinTipCenterToBodyBorderDistance(AllowedDirectionUp));
                lTopLine -= lUp;
                lBottomLine -= lUp;
            }

            // there might be more needs to do, it's good for the rect to take
            // the tip somehow closed to the
            // bottom edge of the anchor view for a beautiful look
            int lAnchorTopToTip = iTipPosition.y - lTopLine;
            // If PopoverView rejects the tip's distance from the body top, the top line moves to
            // the fixed fallback distance above the tip. The bottom line moves by the same amount,
            // so the height is kept.
            if (PopoverView.hasBadTipToTopDistance(lAnchorTopToTip)) {
                int lMove = iTipPosition.y - PopoverView.getFallbackTipToTopDistance() - lTopLine;
                lTopLine = iTipPosition.y - PopoverView.getFallbackTipToTopDistance();
                lBottomLine += lMove;
            }

            // Left tip: the window starts just right of the tip, offset by the tip's distance to
            // the whole rectangle. Right tip: the window ends at the tip, so its left edge is the
            // body width plus the tip distance further left.
            if (iPointing == EnumAnchorTipPointing.EnumAnchorTipPointingLeft) {
                oInfoWindowRect.left = iTipPosition.x - PopoverView.getTipPointDistanceToWholeRect(iPointing);
            } else {
                oInfoWindowRect.left = iTipPosition.x - lBodyWidth - PopoverView.getTipPointDistanceToBody(iPointing);
            }
            // Width and height come from the total size, so the rectangle covers the tip area as
            // well as the body.
            oInfoWindowRect.right = oInfoWindowRect.left + lTotalWidth;
            oInfoWindowRect.top = lTopLine;
            oInfoWindowRect.bottom = oInfoWindowRect.top + lTotalHeight;
        } else if (iPointing == EnumAnchorTipPointing.EnumAnchorTipPointingUp || iPointing == EnumAnchorTipPointing.EnumAnchorTipPointingDown) {
            // Vertical tip: the body is centred horizontally on the tip. Right overflow is handled
            // first, and each shift is capped so the tip stays the minimum distance from the
            // body's side border.
            int lLeftLine = iTipPosition.x - lBodyWidth / 2;
            int lRightLine = iTipPosition.x + lBodyWidth / 2;
            boolean lRightAdjusted = false;
            if (lRightLine > iRootRect.right) {
                int lMove = lRightLine - iRootRect.right;
                lMove = Math.min(lMove, lRightLine - iTipPosition.x - PopoverView.getMinTipCenterToBodyBorderDistance(AllowedDirectionLeft));
                lLeftLine -= lMove;
                lRightLine -= lMove;
                lRightAdjusted = true;
            }
            // Left overflow is corrected only when no right shift was made. A body wider than the
            // root therefore still sticks out on the left, and the shrink below trims it.
            if (lLeftLine < iRootRect.left && !lRightAdjusted) {
                int lMove = iRootRect.left - lLeftLine;
                lMove = Math.min(lMove, iTipPosition.x - lLeftLine - PopoverView.getMinTipCenterToBodyBorderDistance(AllowedDirectionRight));
                lLeftLine += lMove;
                lRightLine += lMove;
            }

            // Up tip: the window hangs below the tip. Down tip: the window ends above the tip by
            // the body height plus the tip distance.
            if (iPointing == EnumAnchorTipPointing.EnumAnchorTipPointingUp) {
                oInfoWindowRect.top = iTipPosition.y - PopoverView.getTipPointDistanceToWholeRect(iPointing);
            } else {
                oInfoWindowRect.top = iTipPosition.y - lBodyHeight - PopoverView.getTipPointDistanceToBody(iPointing);
            }

            oInfoWindowRect.bottom = oInfoWindowRect.top + lTotalHeight;
            oInfoWindowRect.left = lLeftLine;
            oInfoWindowRect.right = oInfoWindowRect.left + lTotalWidth;
        }

        // Shrinking after placement can move the rectangle's left and top and reduce its size. The
        // caller reads the tip position only after this step.
        this.shrinkInfoWindowRectIfNeeded(iRootRect, oInfoWindowRect, iPointing);
    }

    /**
     * This method simply check if can make info window open on this(pointing) direction using all the parameters and returns the result. It's a utility
     * method
     */
    private boolean isFittingPointing(EnumAnchorTipPointing iPointing, int iInfoWinBodyWidth, int iInfoWinBodyHeight, Rect iAnchorRect, Rect iRootRect) {
        // A pointing fits when the body's size across the axis fits in the root, and the body plus
        // the tip distance fits between the anchor and the root edge on that side. Example: Left
        // with anchor right 700, body width 300 and tip distance 20 gives 1020, which is more than
        // a root width of 1000, so it does not fit.
        boolean lIsFit = true;
        int lTotalInfoWindowWidth = iInfoWinBodyWidth;
        int lTotalInfoWindowHeight = iInfoWinBodyHeight;
        // / prepare data
        if (iPointing == EnumAnchorTipPointing.EnumAnchorTipPointingLeft || iPointing == EnumAnchorTipPointing.EnumAnchorTipPointingRight) {
            // The tip distance is added only along the axis on which the window extends away from
            // the anchor.
            lTotalInfoWindowWidth += PopoverView.getTipPointDistanceToBody(iPointing);
            if (lTotalInfoWindowHeight > iRootRect.height()) {
                // too big to fit in a rect
                lIsFit = false;
            }
        } else {
            lTotalInfoWindowHeight += PopoverView.getTipPointDistanceToBody(iPointing);
            if (lTotalInfoWindowWidth > iRootRect.width()) {
                lIsFit = false;
            }
        }

        // The side tests compare against 0 and the root width and height. They rely on the root
        // rectangle starting at 0,0, as calcPopoverPositionInfo builds it.
        if (lIsFit) {
            switch (iPointing) {
            case EnumAnchorTipPointingLeft:
                // Left tip: the window extends right from the anchor's right edge.
                if (iAnchorRect.right + lTotalInfoWindowWidth > iRootRect.width()) {
                    lIsFit = false;
                }
                break;
            case EnumAnchorTipPointingRight:
                if (iAnchorRect.left - lTotalInfoWindowWidth < 0) {
                    lIsFit = false;
                }
                break;
            case EnumAnchorTipPointingUp:
                if (iAnchorRect.bottom + lTotalInfoWindowHeight > iRootRect.height()) {
                    lIsFit = false;
                }
                break;
            case EnumAnchorTipPointingDown:
                if (iAnchorRect.top - lTotalInfoWindowHeight < 0) {
                    lIsFit = false;
                }
                break;
            default:
                break;
            }
        }
        return lIsFit;

    }

    /**
     * Shrink the info window if the total rect is OOB. This includes width and height. The content size is not changed directly; the shrunk size
     * is kept as the final content size and reported to the delegate.
     *
     * Returns if it's actually shrunk.
     */

    private boolean shrinkInfoWindowRectIfNeeded(Rect iRootRect, Rect ioInfoWindowRect, EnumAnchorTipPointing iPointing) {
        // Measures how far the body content rectangle, as PopoverView derives it for this
        // pointing, sticks out of the root on each side. It then shrinks the content by the total
        // overflow per axis.
        boolean lShrunk = false;
        Rect lBodyContentRect = PopoverView.getBodyContentRect(ioInfoWindowRect, iPointing);

        // Each side is clamped at zero, so a side that is inside the root does not reduce the
        // shrink needed on the other side.
        int lLeftOutRange = Math.max(0, iRootRect.left - lBodyContentRect.left);
        int lRightOutRange = Math.max(0, lBodyContentRect.right - iRootRect.right);
        int lTopOutRange = Math.max(0, iRootRect.top - lBodyContentRect.top);
        int lBottomOutRange = Math.max(0, lBodyContentRect.bottom - iRootRect.bottom);

        int lWidthToShrink = lLeftOutRange + lRightOutRange;
        int lHeightToShrink = lTopOutRange + lBottomOutRange;

        // A body fully inside the root leaves the rectangle and the final sizes unchanged and
        // returns false.
        if (lWidthToShrink > 0 || lHeightToShrink > 0) {

            // 1. Get content controller's current size
            Rect lOldRect = this.getContentFrame();

            // 2. Calculate new size in number
            Rect lNewRect = new Rect(lOldRect.left, lOldRect.top, Math.max(lOldRect.left, lOldRect.right - lWidthToShrink), Math.max(lOldRect.top, lOldRect.bottom - lHeightToShrink));

            // 3. Notify the delegate of the new size
            if (this.delegate != null) {
                // The delegate gets a copy of the new size. It is called before the final sizes
                // are stored, so getFinalContentFrame inside the callback still shows the unshrunk
                // size. Example: content 400x300 with 30 overflow on the left and 20 at the bottom
                // reports 370x280. The width and height are clamped so they never go below zero.
                this.delegate.onPopoverWillShowContentInSize(new Rect(lNewRect), this);
            }

            // These values are what getFinalContentFrame reports from now on. The requested size
            // is kept for the next calculation.
            this.popoverContentFinalWidth = lNewRect.width();
            this.popoverContentFinalHeight = lNewRect.height();

            // 4. Update ioInfoWindowRect to make the choosen pointing still
            // decent decent.
            ioInfoWindowRect.offset(lLeftOutRange, lTopOutRange);
            // The offset moves the left and top edges inward past their overflow, then the right
            // and bottom edges are pulled in by the total shrink. Example: left -30 and right 470
            // become 0 and 500 after the offset, then 0 and 470.
            ioInfoWindowRect.set(ioInfoWindowRect.left, ioInfoWindowRect.top, ioInfoWindowRect.right - lWidthToShrink, ioInfoWindowRect.bottom - lHeightToShrink);
            lShrunk = true;
        }

        return lShrunk;
    }

    /**
     * Used instead of shrinkInfoWindowRectIfNeeded when no direction is allowed. It keeps the info window at the intended placement and only shifts
     * it back inside the available document area when it runs out of it.
     */
    private boolean shiftInfoWinForFixedPlacementIfNeeded(Rect iRootRect, Rect ioInfoWindowRect) {
        // Moves the window without resizing it, so it lies inside the document area from Utils,
        // not inside iRootRect. Example: left -40 and right 260 become 0 and 300.
        int lDocAvailWidth = Utils.getDocumentAvailableWidth(getActivity());
        int lDocAvailHeight = Utils.getDocumentAvailableHeight(getActivity(), true);
        boolean lShifted = false;
        final int maxX = lDocAvailWidth;
        final int maxY = lDocAvailHeight;
        // Left overflow is checked before right. A window wider than the area that starts
        // off-screen on the left is moved to 0 and still ends past maxX.
        if (ioInfoWindowRect.left < 0) {
            ioInfoWindowRect.right += 0 - ioInfoWindowRect.left;
            ioInfoWindowRect.left = 0;
            lShifted = true;
        } else if (ioInfoWindowRect.right > maxX) {
            ioInfoWindowRect.left -= ioInfoWindowRect.right - maxX;
            ioInfoWindowRect.right = maxX;
            lShifted = true;
        }
        // Same rule vertically: top overflow takes priority over bottom overflow.
        if (ioInfoWindowRect.top < 0) {
            ioInfoWindowRect.bottom += 0 - ioInfoWindowRect.top;
            ioInfoWindowRect.top = 0;
            lShifted = true;
        } else if (ioInfoWindowRect.bottom > maxY) {
            ioInfoWindowRect.top -= ioInfoWindowRect.bottom - maxY;
            ioInfoWindowRect.bottom = maxY;
            lShifted = true;
        }

        return lShifted;
    }

    /**
     * Convert anchorRect/View to rootViewGroup
     */

    private Rect getAnchorRectToView(ViewGroup iRootView) {
        // The rectangle stays empty, at 0,0, when the anchor rectangle or view is missing or the
        // view is outside the root. The fit tests then measure from the root's top-left corner.
        Rect lRect = new Rect();
        if (this.anchorRect != null && this.anchorView != null && Utils.isViewDescendantOfViewGroup(iRootView, this.anchorView)) {
            lRect.set(this.anchorRect);
            // The framework call adds each view's position up to the root and subtracts the scroll
            // at each level, starting with the anchor's own scroll.
            iRootView.offsetDescendantRectToMyCoords(this.anchorView, lRect);
            // Adds back the anchor's own scroll, which the previous call subtracted. Without this,
            // anchorRect would be shifted by the anchor view's own scroll.
            lRect.offset(this.anchorView.getScrollX(), this.anchorView.getScrollY());

            // Geometry revision: cut off the oversize part of anchor rect
            Rect lRootRect = new Rect(0, 0, iRootView.getWidth(), iRootView.getHeight());
            // The anchor is clipped to the root only when they overlap. An anchor fully outside
            // keeps its coordinates, so the free-space fallback can see negative space.
            if (Rect.intersects(lRect, lRootRect)) {
                lRect.intersect(lRootRect);
            }
        }
        return lRect;

    }

    /**
     * Rotates the target about Y from 180 to 0 degrees on enter, and from 0 to 180 on exit. It
     * plays together with the same scale and move that the popup mode uses.
     */
    private AnimatorSet getFlipUpAnimation(View target, boolean isEnter) {
        ObjectAnimator animator;
        if (isEnter) {
            animator = ObjectAnimator.ofFloat(target, "rotationY", new float[] { 180, 0 });
        } else {
            animator = ObjectAnimator.ofFloat(target, "rotationY", new float[] { 0, 180 });
        }

        animator.setDuration(this.animationDuration);

        // The popup animators are taken out of their set and played together with the rotation, so
        // every part starts together.
        List<Animator> animatorList = getPopupAnimation(target, isEnter).getChildAnimations();
        animatorList.add(animator);

        AnimatorSet animationSet = new AnimatorSet();
        animationSet.playTogether(animatorList);
        return animationSet;
    }

    /**
     * Makes the target appear to grow out of the anchor. It scales from the anchor's size relative
     * to the popover and moves from the anchor's centre to the window's centre.
     */
    private AnimatorSet getPopupAnimation(View target, boolean isEnter) {
        View contentView = this.getActivity().findViewById(android.R.id.content);
        ViewGroup contentRoot = (ViewGroup) contentView.findViewById(R.id.content_container);

        Rect coordinate1 = new Rect();
        Rect coordinate2 = new Rect();
        // coordinate1 is the anchor view's offset in content_container, and coordinate2 is the
        // offset from content_container into the target or background container. Each stays zero
        // when its view is not inside content_container.
        if (Utils.isViewDescendantOfViewGroup(contentRoot, this.anchorView)) {
            contentRoot.offsetDescendantRectToMyCoords(this.anchorView, coordinate1);
        }

        // A fullscreen fragment animates the target itself, so the target is the coordinate space.
        // Otherwise the popover's background container is used.
        if(this.isPopInFullscreenFragment()) {
            if (Utils.isViewDescendantOfViewGroup(contentRoot, target)) {
                contentRoot.offsetRectIntoDescendantCoords(target, coordinate2);
            }
        } else {
            if (Utils.isViewDescendantOfViewGroup(contentRoot, this.getPopoverView().getBackgroundContainerView())) {
                contentRoot.offsetRectIntoDescendantCoords(this.getPopoverView().getBackgroundContainerView(), coordinate2);
            }
        }

        // Copied so the anchorRect field is not moved. anchorRect must be non-null here.
        Rect lAnchorRect = new Rect(this.anchorRect);
        lAnchorRect.offset(coordinate1.left + coordinate2.left, coordinate1.top + coordinate2.top);

        // Anchor centre in the animated view's space. It is the start point of the enter move and
        // the end point of the exit move.
        int startX = lAnchorRect.left + lAnchorRect.width() / 2;
        int startY = lAnchorRect.top + lAnchorRect.height() / 2;

        float ratioX = 0;
        float ratioY = 0;
        // Anchor size over popover size per axis. Example: a 100x50 anchor and a 400x200 popover
        // give 0.25 and 0.25 as the start scale on enter.
        ratioX = (float) lAnchorRect.width() / this.getPopoverView().getPopoverWidth();
        ratioY = (float) lAnchorRect.height() / this.getPopoverView().getPopoverHeight();

        AnimatorSet animationSet = new AnimatorSet();
        List<Animator> animatorList = new ArrayList<Animator>();

        ObjectAnimator scaleXAnimation;
        if (isEnter) {
            scaleXAnimation = ObjectAnimator.ofFloat(target, "scaleX", new float[] { ratioX, 1 });
        } else {
            scaleXAnimation = ObjectAnimator.ofFloat(target, "scaleX", new float[] { 1, ratioX });
        }
        scaleXAnimation.setDuration(this.animationDuration);
        animatorList.add(scaleXAnimation);

        ObjectAnimator scaleYAnimation;
        if (isEnter) {
            scaleYAnimation = ObjectAnimator.ofFloat(target, "scaleY", new float[] { ratioY, 1 });
        } else {
            scaleYAnimation = ObjectAnimator.ofFloat(target, "scaleY", new float[] { 1, ratioY });
        }
        scaleYAnimation.setDuration(this.animationDuration);
        animatorList.add(scaleYAnimation);

        ObjectAnimator XAnimation;
        if (isEnter) {
            // Starts with an offset equal to the anchor centre minus the window centre, so on
            // enter the window begins over the anchor and slides to its laid-out spot.
            XAnimation = ObjectAnimator.ofFloat(target, "translationX", new float[] { startX - this.getInfoWindowX(), 0 });
        } else {
            XAnimation = ObjectAnimator.ofFloat(target, "translationX", new float[] { 0, startX - this.getInfoWindowX() });
        }
        XAnimation.setDuration(this.animationDuration);
        animatorList.add(XAnimation);

        ObjectAnimator animator3;
        if (isEnter) {
            animator3 = ObjectAnimator.ofFloat(target, "translationY", new float[] { startY - this.getInfoWindowY(), 0 });
        } else {
            animator3 = ObjectAnimator.ofFloat(target, "translationY", new float[] { 0, startY - this.getInfoWindowY() });
        }
        animator3.setDuration(this.animationDuration);
        animatorList.add(animator3);

        animationSet.playTogether(animatorList);
        return animationSet;
    }

    /**
     * Slides the target in from, or out to, the side named by positionType, using the full width
     * or height as the distance.
     */
    private AnimatorSet getSlideAnimation(View target, boolean isEnter) {
        ObjectAnimator lAnimation = null;

        int width = this.getPopoverView().getPopoverWidth();
        int height = this.getPopoverView().getPopoverHeight();

        // A positive layout size wins over the measured size. MATCH_PARENT and WRAP_CONTENT are
        // negative constants, so they keep the measured value.
        ViewGroup.LayoutParams lParams = this.getPopoverView().getLayoutParams();
        if (lParams != null) {
            if (lParams.width > 0) {
                width = lParams.width;
            }
            if (lParams.height > 0) {
                height = lParams.height;
            }
        }

        // Left and Top slide through negative offsets. Right and Bottom slide through positive
        // ones.
        switch (this.getPositionType()) {
        case EnumRWInfoWindowPositionLeft:
            if (isEnter) {
                lAnimation = ObjectAnimator.ofFloat(target, "translationX", new float[] { -width, 0 });
            } else {
                lAnimation = ObjectAnimator.ofFloat(target, "translationX", new float[] { 0, -width });
            }
            break;
        case EnumRWInfoWindowPositionRight:
            if (isEnter) {
                lAnimation = ObjectAnimator.ofFloat(target, "translationX", new float[] { width, 0 });
            } else {
                lAnimation = ObjectAnimator.ofFloat(target, "translationX", new float[] { 0, width });
            }
            break;
        case EnumRWInfoWindowPositionTop:
            if (isEnter) {
                lAnimation = ObjectAnimator.ofFloat(target, "translationY", new float[] { -height, 0 });
            } else {
                lAnimation = ObjectAnimator.ofFloat(target, "translationY", new float[] { 0, -height });
            }
            break;
        case EnumRWInfoWindowPositionBottom:
            if (isEnter) {
                lAnimation = ObjectAnimator.ofFloat(target, "translationY", new float[] { height, 0 });
            } else {
                lAnimation = ObjectAnimator.ofFloat(target, "translationY", new float[] { 0, height });
            }
            break;
        default:
            break;
        }

        lAnimation.setDuration(this.animationDuration);
        AnimatorSet animationSet = new AnimatorSet();
        animationSet.play(lAnimation);
        return animationSet;
    }

    /**
     * Window centre X, taken from the layout margin plus half the layout width. It is 0 when there
     * is no view. It falls back to half the document width in fullscreen mode or when the margin
     * math gives zero or less. The cast requires RelativeLayout parameters.
     */
    private int getInfoWindowX() {
        int x = 0;
        if (this.getPopoverView() != null) {
            if (!isPopInFullscreenFragment()) {
                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) this.getPopoverView().getLayoutParams();
                if (lParams != null) {
                    // Example: leftMargin 100 and width 400 give a centre of 300.
                    x = lParams.leftMargin + lParams.width / 2;
                }
            }

            // Also catches MATCH_PARENT or WRAP_CONTENT widths, where a small margin plus half a
            // negative width can give zero or less.
            if (x <= 0) {
                x = Utils.getDocumentAvailableWidth(this.getActivity()) / 2;
            }
        }
        return x;
    }

    private int getInfoWindowY() {
        int y = 0;
        if (this.getPopoverView() != null) {
            if (!isPopInFullscreenFragment()) {
                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) this.getPopoverView().getLayoutParams();
                if (lParams != null) {
                    y = lParams.topMargin + lParams.height / 2;
                }
            }
            if (y <= 0) {
                y = Utils.getDocumentAvailableHeight(getActivity(), true) / 2;
            }
        }
        return y;
    }

    /**
     * Applies margins for the non-default modes while the popover is showing or popping, outside
     * fullscreen mode. The default mode keeps the margins set elsewhere and only gets the gravity
     * and relayout below. The layout parameters must be RelativeLayout ones.
     */
    private void setContainerPosition() {
        if(!isPopInFullscreenFragment() && ((isPopoverVisible || isPopoverPopping) && this.getPopoverView() != null && this.getPopoverView().getLayoutParams() != null)) {
            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) this.getPopoverView().getLayoutParams();
            EnumPopupModeType modeType = getPopupMode();
            final int lAvailableWidth = Utils.getDocumentAvailableWidth(getActivity());
            final int lAvailableHeight = Utils.getDocumentAvailableHeight(getActivity(), true);
            // The default mode gets no margin change here. Its place comes from the rectangle that
            // calcPopoverPositionInfo passed to the view.
            if (modeType != EnumPopupModeType.EnumPopupModeTypeDefault) {
                if (modeType == EnumPopupModeType.EnumPopupModeTypePopup) {
                    // Centred in the document area. Example: an available width of 1080 and a
                    // width of 600 give a left margin of 240.
                    lParams.leftMargin = (lAvailableWidth - lParams.width) / 2;
                    lParams.topMargin = (lAvailableHeight - lParams.height) / 2;
                } else if (modeType == EnumPopupModeType.EnumPopupModeTypeFlipUp) {
                    lParams.leftMargin = (lAvailableWidth - lParams.width) / 2;
                    lParams.topMargin = (lAvailableHeight - lParams.height) / 2;
                } else if (modeType == EnumPopupModeType.EnumPopupModeTypeSlide) {
                    // Largest margins that keep the window inside the area. Slide mode pins the
                    // window to its edge, and the other axis follows intendedRectInRootView,
                    // capped at these limits.
                    final int maxX = lAvailableWidth - lParams.width;
                    final int maxY = lAvailableHeight - lParams.height;

                    switch (getPositionType()) {
                    case EnumRWInfoWindowPositionLeft:
                        lParams.leftMargin = 0;
                        // A left slide sits at the left edge and keeps its intended top, capped so
                        // the bottom stays inside.
                        lParams.topMargin = Math.min(this.intendedRectInRootView.top, maxY);
                        break;
                    case EnumRWInfoWindowPositionRight:
                        lParams.leftMargin = maxX;
                        lParams.topMargin = Math.min(this.intendedRectInRootView.top, maxY);
                        break;
                    case EnumRWInfoWindowPositionTop:
                        lParams.leftMargin = Math.min(this.intendedRectInRootView.left, maxX);
                        lParams.topMargin = 0;
                        break;
                    case EnumRWInfoWindowPositionBottom:
                        lParams.leftMargin = Math.min(this.intendedRectInRootView.left, maxX);
                        lParams.topMargin = maxY;
                        break;
                    default:
                        break;
                    }
                }
            }

            // Requests a layout so the changed margins and gravity take effect.
            this.popoverView.getBackgroundContainerView().setGravity(Gravity.TOP);
            this.popoverView.requestLayout();
        }
    }

}
