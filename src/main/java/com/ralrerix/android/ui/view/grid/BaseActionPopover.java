package com.ralrerix.android.ui.view.grid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralrerix.android.websdk.R;

import java.util.Arrays;
import java.util.HashMap;

/**
 * <p/>
 * A layout may be anchored at a specific anchor area defined by {@link #setAnchorArea(Rect)} and
 * its layout children with specific strategy defined by {@link LayoutParams}:
 * <ul>
 * <li>LAYOUT_STRATEGY_FIX: default to normal FrameLayout.</li>
 * <li>LAYOUT_STRATEGY_AROUND_ANCHOR: position this child at displays of displayFirst and so on which
 * least shift from anchor area.</li>
 * <li>LAYOUT_STRATEGY_ALIGN_ANCHOR_CENTER: align the center point of this child with
 * anchor area's center point.</li>
 * <li>LAYOUT_STRATEGY_FIX_TO_CORNER: position this child at corner which closest to center of anchor
 * area, optionally including side centers defined by <code>enablePointCenterX</code> of each child.</li>
 * </ul>
 * </p>
 */
public class BaseActionPopover extends FrameLayout {

    /**
     * Default behavior of this layout, just like normal {@link android.widget.FrameLayout}.
     */
    public static final int LAYOUT_STRATEGY_FIX = 0x0001;
    /**
     * Position this child at the first display around anchor area which fits the container,
     * otherwise at the one intersecting the container most.
     */
    public static final int LAYOUT_STRATEGY_AROUND_ANCHOR = 0x0002;
    /**
     * Align the center point of this child with anchor area's center point.
     */
    public static final int LAYOUT_STRATEGY_ALIGN_ANCHOR_CENTER = 0x0004;
    /**
     * Position this child at corner display which closest to anchor area's center point.
     */
    public static final int LAYOUT_STRATEGY_FIX_TO_CORNER = 0x0008;

    public static final int DISPLAY_ABOVE = 0x0001;
    public static final int DISPLAY_BELOW = 0x0002;
    public static final int DISPLAY_LEFT = 0x0004;
    public static final int DISPLAY_RIGHT = 0x0008;

    public static final int DISPLAY_ORDER_COUNT = 4;

    private int paddingTop;
    private int paddingBottom;
    private int paddingLeft;
    private int paddingRight;
    private Drawable contentBackgroundDrawable = null;
    private HashMap<View, Rect> anchorAreaMap = new HashMap<View, Rect>();
    private Rect anchorArea;
    private AroundAnchorPositionHelper aroundAnchorPositionHelper;
    private FixToConnerPositionHelper fixToConnerPositionHelper;

    public BaseActionPopover(Context context) {
        super(context);
        initAttributes(null, 0);
    }

    public BaseActionPopover(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0);
    }

    public BaseActionPopover(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs, defStyle);
    }

    private void initAttributes(AttributeSet attrs, int defStyle) {
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.BaseActionPopover, defStyle, 0);
        if (a.hasValue(R.styleable.BaseActionPopover_contentBackground)) {
            contentBackgroundDrawable = a.getDrawable(R.styleable.BaseActionPopover_contentBackground);
        }
        anchorArea = new Rect(0, 0, 0, 0);
        // An anchor from attributes needs both anchorTop and anchorLeft. Otherwise the anchor
        // stays the empty rect at 0,0.
        if (a.hasValue(R.styleable.BaseActionPopover_anchorTop) && a.hasValue(R.styleable.BaseActionPopover_anchorLeft)) {
            int anchorLeft = a.getInt(R.styleable.BaseActionPopover_anchorLeft, 0);
            int anchorTop = a.getInt(R.styleable.BaseActionPopover_anchorTop, 0);
            int anchorWidth = a.getInt(R.styleable.BaseActionPopover_anchorWidth, 0);
            // Negative sizes are clamped to 0, so the attribute anchor is never inverted.
            if (anchorWidth < 0) {
                anchorWidth = 0;
            }
            int anchorHeight = a.getInt(R.styleable.BaseActionPopover_anchorHeight, 0);
            if (anchorHeight < 0) {
                anchorHeight = 0;
            }

            anchorArea = new Rect(anchorLeft, anchorTop, anchorLeft + anchorWidth, anchorTop + anchorHeight);
        }

        a.recycle();

        // This listener drops the per-child anchor once the child leaves, so the map does not keep
        // removed views. A view group holds only one hierarchy listener, so setting another one
        // elsewhere disables this cleanup.
        setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View view, View view1) {
            }

            @Override
            public void onChildViewRemoved(View viewParent, View viewChild) {
                if (viewParent == BaseActionPopover.this) {
                    if (anchorAreaMap.containsKey(viewChild)) {
                        anchorAreaMap.remove(viewChild);
                    }
                }
            }
        });
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * Any subclass of LayoutParams must override this method to return
     * an instance of the LayoutParams for that subclass implementation.
     */
    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Parameters of any other type are converted through
        // generateLayoutParams(ViewGroup.LayoutParams) before use, which makes the cast in
        // onLayout hold.
        return p instanceof BaseActionPopover.LayoutParams;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = this.getChildCount();
        paddingTop = this.getPaddingTop();
        paddingBottom = this.getPaddingBottom();
        paddingLeft = this.getPaddingLeft();
        paddingRight = this.getPaddingRight();

        Rect containerRect = new Rect();
        containerRect.left = l + paddingLeft;
        containerRect.right = r - paddingRight;
        containerRect.top = t + paddingTop;
        containerRect.bottom = b - paddingBottom;

        // super.onLayout runs only when at least one child has a strategy outside the three
        // anchored ones. Parameters from generateDefaultLayoutParams or the copy constructors have
        // strategy 0, so they also trigger it.
        boolean childrenNeedSuperLayout = childrenNeedSuperLayout();
        if (childrenNeedSuperLayout) {
            // Call the FrameLayout pass first so that children with other strategies are placed.
            // The loop below then places the anchored children again, so its positions take
            // precedence.
            super.onLayout(changed, l, t, r, b);
        }

        for (int i = 0; i < count; i++) {
            View child = this.getChildAt(i);

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            int layoutStrategy = lp.layoutStrategy;
            Rect displayRect = new Rect();
            Rect targetAnchor;
            Rect tempRect;

            // A per-child anchor from setAnchorAreaForChild takes precedence over the shared
            // anchorArea. A child mapped to null falls back to the shared one.
            if (anchorAreaMap.containsKey(child) && anchorAreaMap.get(child) != null) {
                targetAnchor = anchorAreaMap.get(child);
            } else {
                targetAnchor = anchorArea;
            }

            // Each anchored case fills displayRect from the measured size and calls child.layout
            // itself. Strategy 0, LAYOUT_STRATEGY_FIX and any unknown value keep whatever
            // super.onLayout gave them.
            switch (layoutStrategy) {
                case LAYOUT_STRATEGY_AROUND_ANCHOR:
                    // Helpers are created on the first child that needs them and reused on every
                    // later layout pass.
                    if (aroundAnchorPositionHelper == null) {
                        aroundAnchorPositionHelper = new AroundAnchorPositionHelperImpl();
                    }
                    Rect[] targetRects = aroundAnchorPositionHelper.getSuggestedRect(targetAnchor, lp.displayOrders,
                            childWidth, childHeight, lp.displayPaddings);
                    displayRect = aroundAnchorPositionHelper.getBestRect(targetRects, containerRect);
                    child.layout(displayRect.left, displayRect.top, displayRect.right, displayRect.bottom);
                    break;

                case LAYOUT_STRATEGY_ALIGN_ANCHOR_CENTER:
                    // Integer halves drop one pixel for odd sizes. A child 101 wide on anchor
                    // centre 200 gets left 150 and right 250, so it is 100 wide.
                    int childHorizontalHalfSpace = childWidth / 2;
                    int childVerticalHalfSpace = childHeight / 2;

                    final int anchorCenterX = targetAnchor.centerX();
                    final int anchorCenterY = targetAnchor.centerY();

                    int suggestedLeft = anchorCenterX - childHorizontalHalfSpace;
                    int suggestedRight = anchorCenterX + childHorizontalHalfSpace;
                    int suggestedTop = anchorCenterY - childVerticalHalfSpace;
                    int suggestedBottom = anchorCenterY + childVerticalHalfSpace;

                    tempRect = new Rect();
                    tempRect.left = suggestedLeft;
                    tempRect.right = suggestedRight;
                    tempRect.top = suggestedTop;
                    tempRect.bottom = suggestedBottom;

                    // The centred rect is shifted back inside the padded container. It is cut only
                    // where it is larger than the container.
                    cropToContainerWithAllowShift(tempRect, containerRect, displayRect);
                    child.layout(displayRect.left, displayRect.top, displayRect.right, displayRect.bottom);
                    break;

                case LAYOUT_STRATEGY_FIX_TO_CORNER:
                    tempRect = new Rect();
                    // The container for corner placement is inset by the padding and by this
                    // child's margins.
                    tempRect.top = t + paddingTop + lp.topMargin;
                    tempRect.left = l + paddingLeft + lp.leftMargin;
                    tempRect.bottom = b - paddingBottom - lp.bottomMargin;
                    tempRect.right = r - paddingRight - lp.rightMargin;
                    // sort() swaps inverted edges. If the margins add up to more than the
                    // available size, top and bottom (or left and right) are exchanged rather than
                    // leaving a negative-size rect.
                    tempRect.sort();

                    if (fixToConnerPositionHelper == null) {
                        fixToConnerPositionHelper = new FixToConnerPositionHelperImpl();
                    }
                    fixToConnerPositionHelper.closetCornerDisplayRect(targetAnchor.centerX(),
                            targetAnchor.centerY(), tempRect, lp.enablePointCenterX,
                            childWidth, childHeight, displayRect);
                    child.layout(displayRect.left, displayRect.top, displayRect.right, displayRect.bottom);
                    break;
                case LAYOUT_STRATEGY_FIX:
                default:
                    // Just layout per its children
                    break;
            }

        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (contentBackgroundDrawable != null) {
            if (null == child.getBackground()) {
                // The content background is applied only to children without a background of their
                // own. Each such child gets its own copy of the Drawable when it can be copied.
                Drawable.ConstantState state = contentBackgroundDrawable.getConstantState();
                child.setBackground(state != null
                        ? state.newDrawable(getResources()).mutate() : contentBackgroundDrawable);
            }
        }
        super.addView(child, index, params);
    }

    /**
     * The rect is stored by reference. A rect given here must be non-null by the time any child
     * uses an anchored strategy, because onLayout reads its centre.
     */
    public void setAnchorArea(Rect lAnchorArea) {
        anchorArea = lAnchorArea;
    }

    public Rect getAnchorArea() {
        return anchorArea;
    }

    /**
     * Only direct children are accepted, and a null child or rect is ignored. The rect is stored
     * by reference, so changing it later moves the child on the next layout.
     */
    public void setAnchorAreaForChild(Rect lAnchorArea, View child) {
        if (child != null && lAnchorArea != null) {
            if (child.getParent() == this) {
                anchorAreaMap.put(child, lAnchorArea);
            }
        }
    }


    /**
     * layoutStrategy defaults to 0 in every constructor except the attribute one. Only the
     * attribute constructor allocates displayOrders and displayPaddings; the others leave them
     * null.
     */
    public static class LayoutParams extends FrameLayout.LayoutParams {

        /**
         * For use with {@link #LAYOUT_STRATEGY_AROUND_ANCHOR}, the order in which displays
         * around the anchor area are suggested.
         */
        public int[] displayOrders;
        /**
         * For use with {@link #LAYOUT_STRATEGY_FIX_TO_CORNER}, whether the top and bottom side
         * centers are also considered besides the corners. NOTE: It will take
         * extra time to find near side center.
         */
        public boolean enablePointCenterX = false;
        /**
         * The <code>layoutStrategy</code> attribute, which instruct this layout how to behave in its anchor area.
         */
        public int layoutStrategy;


        /**
         * Padding sizes for each display in {@link #displayOrders} for
         * {@link BaseActionPopover#LAYOUT_STRATEGY_AROUND_ANCHOR}, applied
         * away from the anchor area.
         */
        public int[] displayPaddings;

        public LayoutParams(int width, int height) {

            super(width, height);
        }

        public LayoutParams(int width, int height, int gravity) {
            super(width, height, gravity);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);

            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BaseActionPopover_Layout);

            this.layoutStrategy = a.getInt(R.styleable.BaseActionPopover_Layout_layoutStrategy,
                    BaseActionPopover.LAYOUT_STRATEGY_FIX);

            // Both arrays always have four slots, and they stay zero-filled unless the strategy is
            // LAYOUT_STRATEGY_AROUND_ANCHOR.
            displayOrders = new int[DISPLAY_ORDER_COUNT];
            displayPaddings = new int[DISPLAY_ORDER_COUNT];

            // The default order is above, below, left, right. Each slot may name any direction,
            // and a repeated direction simply produces the same candidate twice.
            if (layoutStrategy == BaseActionPopover.LAYOUT_STRATEGY_AROUND_ANCHOR) {
                int i = 0;
                int lDisplay = a.getInt(R.styleable.BaseActionPopover_Layout_displayFirst, BaseActionPopover.DISPLAY_ABOVE);
                displayOrders[i++] = lDisplay;
                lDisplay = a.getInt(R.styleable.BaseActionPopover_Layout_displaySecond, BaseActionPopover.DISPLAY_BELOW);
                displayOrders[i++] = lDisplay;
                lDisplay = a.getInt(R.styleable.BaseActionPopover_Layout_displayThird, BaseActionPopover.DISPLAY_LEFT);
                displayOrders[i++] = lDisplay;
                displayOrders[i++] = a.getInt(R.styleable.BaseActionPopover_Layout_displayForth, BaseActionPopover.DISPLAY_RIGHT);

                i = 0;
                // displayPadding fills all four slots. A per-slot attribute then overrides only
                // its own slot. Paddings follow slot position, not direction: with displayFirst
                // set to right and firstDisplayPadding 8, the right candidate moves 8 pixels
                // further from the anchor.
                int defaultPadding = a.getDimensionPixelSize(R.styleable.BaseActionPopover_Layout_displayPadding, 0);
                Arrays.fill(displayPaddings, defaultPadding);

                if (a.hasValue(R.styleable.BaseActionPopover_Layout_firstDisplayPadding)) {
                    defaultPadding = a.getDimensionPixelSize(R.styleable.BaseActionPopover_Layout_firstDisplayPadding, 0);
                    displayPaddings[i] = defaultPadding;
                }
                i++;

                if (a.hasValue(R.styleable.BaseActionPopover_Layout_secondDisplayPadding)) {
                    defaultPadding = a.getDimensionPixelSize(R.styleable.BaseActionPopover_Layout_secondDisplayPadding, 0);
                    displayPaddings[i] = defaultPadding;
                }
                i++;

                if (a.hasValue(R.styleable.BaseActionPopover_Layout_thirdDisplayPadding)) {
                    defaultPadding = a.getDimensionPixelSize(R.styleable.BaseActionPopover_Layout_thirdDisplayPadding, 0);
                    displayPaddings[i] = defaultPadding;
                }
                i++;

                if (a.hasValue(R.styleable.BaseActionPopover_Layout_fourthDisplayPadding)) {
                    defaultPadding = a.getDimensionPixelSize(R.styleable.BaseActionPopover_Layout_fourthDisplayPadding, 0);
                    displayPaddings[i] = defaultPadding;
                }
                i++;
            } else if (layoutStrategy == LAYOUT_STRATEGY_ALIGN_ANCHOR_CENTER) {
                // Do nothing
            } else if (layoutStrategy == BaseActionPopover.LAYOUT_STRATEGY_FIX_TO_CORNER) {
                enablePointCenterX = a.getBoolean(R.styleable.BaseActionPopover_Layout_enablePointCenterX, false);
            }

            a.recycle();
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }
    }

    /**
     * crop a display <code>Rect</code> to container <code>Rect</code>
     * <p>
     * The srcRect will be shifted by calling the method if it is not in the containerRect.
     * </p>
     * <p>
     * NOTE: It is safe to calling
     * {@link #cropToContainerWithAllowShift(int,int,int,int,android.graphics.Rect,android.graphics.Rect)}
     * with left, top, right, bottom from srcRect to optimize performance.
     * </p>
     *
     * @param srcRect       display <code>Rect</code>
     * @param containerRect container <code>Rect</code>
     * @param dstRect       cropped display <code>Rect</code>
     */
    private static void cropToContainerWithAllowShift(Rect srcRect, Rect containerRect, Rect dstRect) {
        if (dstRect != null) {
            // A missing source or container yields the empty rect at 0,0 instead of a shifted one.
            if (srcRect == null || containerRect == null) {
                dstRect.set(0, 0, 0, 0);
            } else {
                cropToContainerWithAllowShift(srcRect.left, srcRect.top, srcRect.right, srcRect.bottom, containerRect, dstRect);
            }
        }
    }

    /**
     * crop a display <code>Rect</code>(construct with left, top, right and bottom) to a container <code>Rect</code>
     * <p>
     * The srcRect will be shifted by calling the method if it is not in the containerRect.
     * </p>
     *
     * @param srcLeft       left of display <code>Rect</code>
     * @param srcTop        top of display <code>Rect</code>
     * @param srcRight      right of display <code>Rect</code>
     * @param srcBottom     bottom of display <code>Rect</code>
     * @param containerRect container <code>Rect</code>
     * @param dstRect       cropped display <code>Rect</code>
     */
    private static void cropToContainerWithAllowShift(int srcLeft, int srcTop, int srcRight, int srcBottom, Rect containerRect, Rect dstRect) {
        if (dstRect != null) {
            if (containerRect == null) {
                dstRect.set(0, 0, 0, 0);
            }
            // initialized dstRect
            dstRect.set(srcLeft, srcTop, srcRight, srcBottom);
            int width, height;
            width = dstRect.width();
            height = dstRect.height();

            // The checks compare the original src edges, not the partly moved dstRect. They run
            // top, left, then bottom, right, so the far edge wins when the rect is larger than the
            // container. Example: container top 0 bottom 100 with src top -10 height 30 gives top
            // 0 bottom 20, and src top -10 height 150 ends as top 0 bottom 100.
            if (srcTop < containerRect.top) {
                // Out of top boundary, move to top
                dstRect.top = containerRect.top;
                dstRect.bottom = Math.min(dstRect.top + height, containerRect.bottom); // recalculate bottom
            }

            if (srcLeft < containerRect.left) {
                // Out of left boundary, move to left
                dstRect.left = containerRect.left;
                dstRect.right = Math.min(dstRect.left + width, containerRect.right); // recalculate right
            }

            // The result always stays within the container on this axis, which may shrink it below
            // its original height.
            if (srcBottom > containerRect.bottom) {
                // Out of bottom boundary, move to bottom
                dstRect.bottom = containerRect.bottom;
                dstRect.top = Math.max(dstRect.bottom - height, containerRect.top); // recalculate top
            }

            if (srcRight > containerRect.right) {
                // Out of right boundary, move to right
                dstRect.right = containerRect.right;
                dstRect.left = Math.max(dstRect.right - width, containerRect.left); // recalculate left
            }
        }
    }

    /**
     * Check whether children need super layout method besides customizing layout methods.
     *
     * @return true if needs super layout method
     */
    private boolean childrenNeedSuperLayout() {
        // The method stops at the first child with a non-anchored strategy, because one is enough
        // to need the FrameLayout pass.
        boolean childrenNeedSuperLayout = false;
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int layoutStrategy = lp.layoutStrategy;
            switch (layoutStrategy) {
                case BaseActionPopover.LAYOUT_STRATEGY_AROUND_ANCHOR:
                case BaseActionPopover.LAYOUT_STRATEGY_ALIGN_ANCHOR_CENTER:
                case BaseActionPopover.LAYOUT_STRATEGY_FIX_TO_CORNER:
                    break;
                default:
                    // If there are children with other layout strategies,
                    // super() needs to be called to support them.
                    childrenNeedSuperLayout = true;
                    break;
            }

            if (childrenNeedSuperLayout) {
                break;
            }
        }

        return childrenNeedSuperLayout;
    }

    private interface FixToConnerPositionHelper {

        /**
         * Get closest display corner to child's anchor area.
         *
         * @param fromX              from X point which tries to satisfy(normally anchor area's center X point)
         * @param fromY              from Y point which tries to satisfy(normally anchor area's center Y point)
         * @param containerRect      layout container Rect
         * @param enablePointCenterX whether enable center X point which tries to satisfy in target display
         * @param childWidth         measured width of the child
         * @param childHeight        measured height of the child
         * @param dstRect            suggested Rect
         */
        void closetCornerDisplayRect(int fromX, int fromY, Rect containerRect,
                                     boolean enablePointCenterX, int childWidth, int childHeight, Rect dstRect);
    }

    /**
     * Candidates are the four corners of the container, plus the top and bottom side centres when
     * enablePointCenterX is set. Each is measured from the given point, and the child is aligned
     * to the nearest one and kept inside the container.
     */
    private static class FixToConnerPositionHelperImpl implements FixToConnerPositionHelper {

        public void closetCornerDisplayRect(int fromX, int fromY, Rect containerRect, boolean enablePointCenterX, int childWidth, int childHeight, Rect dstRect) {
            if (dstRect != null) {
                // Negative sizes or a missing container give the empty rect at 0,0.
                if (childWidth < 0 || childHeight < 0 || containerRect == null) {
                    dstRect.set(0, 0, 0, 0);
                } else {
                    int squareDistance;
                    int leastSquareDistance;

                    // The top-left corner is the starting best. Later candidates replace it only
                    // when strictly closer, so on a tie the earlier one in the order top-left,
                    // top-centre, top-right, bottom-left, bottom-centre, bottom-right wins.
                    leastSquareDistance = squareDistance(fromX, fromY, containerRect.left, containerRect.top);
                    cropToContainerWithAllowShift(containerRect.left, containerRect.top,
                            containerRect.left + childWidth, containerRect.top + childHeight, containerRect, dstRect);

                    if (enablePointCenterX) {
                        squareDistance = squareDistance(fromX, fromY, containerRect.centerX(), containerRect.top);

                        if (leastSquareDistance > squareDistance) {
                            leastSquareDistance = squareDistance;

                            // The child is centred on the container's centre X using integer
                            // halves, so an odd width loses one pixel.
                            int centerLeft = containerRect.centerX() - childWidth / 2;
                            int centerRight = containerRect.centerX() + childWidth / 2;
                            cropToContainerWithAllowShift(centerLeft, containerRect.top, centerRight, containerRect.top + childHeight, containerRect, dstRect);
                        }
                    }

                    squareDistance = squareDistance(fromX, fromY, containerRect.right, containerRect.top);
                    if (leastSquareDistance > squareDistance) {
                        leastSquareDistance = squareDistance;
                        cropToContainerWithAllowShift(containerRect.right - childWidth, containerRect.top, containerRect.right, containerRect.top + childHeight, containerRect, dstRect);
                    }


                    squareDistance = squareDistance(fromX, fromY, containerRect.left, containerRect.bottom);
                    if (leastSquareDistance > squareDistance) {
                        leastSquareDistance = squareDistance;
                        cropToContainerWithAllowShift(containerRect.left, containerRect.bottom - childHeight, containerRect.left + childWidth, containerRect.bottom, containerRect, dstRect);
                    }

                    if (enablePointCenterX) {
                        squareDistance = squareDistance(fromX, fromY, containerRect.centerX(), containerRect.bottom);

                        if (leastSquareDistance > squareDistance) {
                            leastSquareDistance = squareDistance;

                            int centerLeft = containerRect.centerX() - childWidth / 2;
                            int centerRight = containerRect.centerX() + childWidth / 2;
                            cropToContainerWithAllowShift(centerLeft, containerRect.bottom - childHeight, centerRight, containerRect.bottom, containerRect, dstRect);
                        }
                    }

                    squareDistance = squareDistance(fromX, fromY, containerRect.right, containerRect.bottom);
                    if (leastSquareDistance > squareDistance) {
                        cropToContainerWithAllowShift(containerRect.right - childWidth, containerRect.bottom - childHeight, containerRect.right, containerRect.bottom, containerRect, dstRect);
                    }

                }
            }
        }

        /**
         * square distance of two coordinates
         *
         * @param x0 from X point
         * @param y0 from Y point
         * @param x1 to X point
         * @param y1 to Y point
         * @return the square distance from one point to another
         */
        private int squareDistance(int x0, int y0, int x1, int y1) {
            // Squared distance keeps the comparison in integers without a square root. The order
            // of candidates is the same as with true distance.
            return (x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1);
        }
    }

    private interface AroundAnchorPositionHelper {
        /**
         * calculate suggested displays for anchor area.
         *
         * @param anchorArea
         * @param displayCodes display order <code>int[]</code>, default: DISPLAY_ABOVE->DISPLAY_BELOW->DISPLAY_LEFT->DISPLAY_RIGHT
         * @param width        measured width of child to be laid out
         * @param height       measured height of child to be laid out
         * @param paddings     padding for each entry of displayCodes
         * @return an <code>Array</code> with suggested <code>Rect</code>.
         */
        Rect[] getSuggestedRect(Rect anchorArea, int displayCodes[], int width, int height, int[] paddings);

        /**
         * pick up a display which allows it to shift for anchor area.
         * <p/>
         * If no display fits in the container, the one intersecting the container most is
         * shifted into the container and returned.
         *
         * @param suggestedRect an <code>Array</code> with suggested <code>Rect</code>
         * @param containerRect display region which tries to contain the returned <code>Rect</code> rect
         * @return a <code>Rect</code> with least shift from container
         */
        Rect getBestRect(Rect[] suggestedRect, Rect containerRect);
    }

    private static class AroundAnchorPositionHelperImpl implements AroundAnchorPositionHelper {

        public Rect[] getSuggestedRect(Rect anchorArea, int[] displayCodes, int width, int height, int[] paddings) {
            Rect[] displayRects = null;

            // Missing codes, a missing anchor or a negative size give null instead of an array.
            if (displayCodes == null || displayCodes.length == 0 || anchorArea == null
                    || width < 0 || height < 0) {
            } else {
                // Calculate all suggested Rect
                displayRects = new Rect[displayCodes.length];

                for (int i = 0; i < displayCodes.length; ++i) {
                    int displayCode = displayCodes[i];
                    int padding;
                    // A paddings array shorter than the codes leaves the extra slots unpadded.
                    if (paddings == null || i >= paddings.length) {
                        padding = 0;
                    } else {
                        padding = paddings[i];
                    }
                    Rect tempRect = null;

                    // A code outside the four DISPLAY_ values leaves a null entry in that slot.
                    switch (displayCode) {
                        case DISPLAY_ABOVE:
                            tempRect = getSuggestedRectAboveAnchor(anchorArea, width, height);
                            if (tempRect != null) {
                                // Padding always moves the candidate away from the anchor: up for
                                // above, down for below, left for left and right for right.
                                tempRect.offset(0, -padding);
                            }
                            break;
                        case DISPLAY_BELOW:
                            tempRect = getSuggestedRectBelowAnchor(anchorArea, width, height);
                            if (tempRect != null) {
                                tempRect.offset(0, padding);
                            }
                            break;
                        case DISPLAY_LEFT:
                            tempRect = getSuggestedRectLeftAnchor(anchorArea, width, height);
                            if (tempRect != null) {
                                tempRect.offset(-padding, 0);
                            }
                            break;
                        case DISPLAY_RIGHT:
                            tempRect = getSuggestedRectRightAnchor(anchorArea, width, height);
                            if (tempRect != null) {
                                tempRect.offset(padding, 0);
                            }
                            break;
                        default:
                            break;
                    }
                    displayRects[i] = tempRect;
                }
            }

            return displayRects;
        }

        public Rect getBestRect(Rect[] suggestedRect, Rect containerRect) {
            int length = suggestedRect.length;
            Rect resultRect = null;

            // Try to find containing display
            for (int i = 0; i < length; i++) {
                resultRect = suggestedRect[i];
                assert resultRect != null;
                if (containerRect.contains(resultRect)) {
                    return resultRect;
                }
            }

            // Try to find containing most area of container as possible
            int maxIntersectArea = -1;
            resultRect = null;
            // No candidate fits, so the one overlapping the container most is used. The -1 start
            // means the first candidate is taken even with zero overlap. A later candidate
            // replaces it only when its overlap is strictly larger, so ties keep the earlier
            // order.
            for (Rect displayRect : suggestedRect) {
                assert displayRect != null;
                int intersectArea = getIntersectArea(displayRect, containerRect);
                if (maxIntersectArea == -1) {
                    // initialized
                    maxIntersectArea = intersectArea;
                    resultRect = displayRect;
                } else if (maxIntersectArea < intersectArea) {
                    maxIntersectArea = intersectArea;
                    resultRect = displayRect;
                }
            }

            // Adjust position to fit whole container
            if (resultRect.left < containerRect.left) {
                // out of left boundary
                resultRect.offset(containerRect.left - resultRect.left, 0);
            }
            // This is a shift, not a crop, and the size is kept. Left and top are corrected before
            // right and bottom, so a rect wider than the container ends flush right. Example:
            // container 0..100 with a 120-wide rect at -10 goes to 0..120, then to -20..100.
            if (resultRect.right > containerRect.right) {
                // out of right boundary
                resultRect.offset(containerRect.right - resultRect.right, 0);
            }
            if (resultRect.top < containerRect.top) {
                // out of top boundary
                resultRect.offset(0, containerRect.top - resultRect.top);
            }
            if (resultRect.bottom > containerRect.bottom) {
                // out of bottom boundary
                resultRect.offset(0, containerRect.bottom - resultRect.bottom);
            }
            return resultRect;
        }

        /**
         * calculate the intersect area of two <code>Rect</code>
         *
         * @param rect0
         * @param rect1
         * @return intersect area as <code>int</code>
         */
        private int getIntersectArea(Rect rect0, Rect rect1) {
            int top, left, bottom, right;
            int area = 0;
            if (rect0 == null || rect1 == null) {
                return area;
            }
            // sort rects
            rect0.sort();
            rect1.sort();

            left = Math.max(rect0.left, rect1.left);
            right = Math.min(rect0.right, rect1.right);
            top = Math.max(rect0.top, rect1.top);
            bottom = Math.min(rect0.bottom, rect1.bottom);

            // Rects that only touch give area 0 here rather than being skipped.
            if (left <= right && top <= bottom) {
                area = (right - left) * (bottom - top);
            }
            return area;
        }

        private Rect getSuggestedRectAboveAnchor(Rect anchorRect, int width, int height) {
            Rect rect = new Rect();
            rect.bottom = anchorRect.top;
            rect.top = rect.bottom - height;
            // The float half keeps the full width, but the cast truncates toward zero. With centre
            // 100 and width 51, left is 74 (from 74.5) and right is 125.
            rect.left = (int) (anchorRect.centerX() - width / 2f);
            rect.right = rect.left + width;
            return rect;
        }

        private Rect getSuggestedRectBelowAnchor(Rect anchorRect, int width, int height) {
            Rect rect = new Rect();
            rect.top = anchorRect.bottom;
            rect.bottom = rect.top + height;
            rect.left = (int) (anchorRect.centerX() - width / 2f);
            rect.right = rect.left + width;
            return rect;
        }

        private Rect getSuggestedRectLeftAnchor(Rect anchorRect, int width, int height) {
            Rect rect = new Rect();
            rect.right = anchorRect.left;
            rect.left = rect.right - width;
            rect.top = (int) (anchorRect.centerY() - height / 2f);
            rect.bottom = rect.top + height;
            return rect;
        }

        private Rect getSuggestedRectRightAnchor(Rect anchorRect, int width, int height) {
            Rect rect = new Rect();
            rect.left = anchorRect.right;
            rect.right = rect.left + width;
            rect.top = (int) (anchorRect.centerY() - height / 2f);
            rect.bottom = rect.top + height;
            return rect;
        }
    }

}
