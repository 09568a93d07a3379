/*
 * Draws a horizontal row of dots where one dot marks the selected item, and lets taps move that
 * selection one step at a time. The dots are painted by an inner view placed inside a horizontal
 * scroll view, which this linear layout hosts. Both inner views read the outer fields directly, so
 * every setter changes a field and then repaints the views, or also re-lays them out when sizes or
 * positions can change. Dots come in two styles: equal-sized dots told apart by color, or dots
 * with shadows whose selected and unselected radii may differ. After each layout the scroll view
 * scrolls so the selected dot stays visible, and a listener is told whenever the selection
 * changes.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class DottedPageControl extends LinearLayout
{
    /**
     * These defaults apply only until a constructor runs; both constructors overwrite the count,
     * the radii and the distance between centers.
     */
    protected int mItemCount                                   = 6;
    protected int mItemCenterDistance                          = 20;
    protected int mShadowRadius                                = 15;

    /**
     * Both constructors clamp this default to the item count, so with two items it becomes 1.
     */
    private int mSelectedIndex                                 = 3;
    protected int mUnSelectedItemRadius                        = 10;
    protected int mSelectedItemRadius                          = 13;

    private int mUnSelectedItemColor                           = Color.WHITE;
    private int mUnSelectedShadowColor                         = Color.argb(255, 33, 33, 33);

    private int mSelectedItemColor                             = Color.WHITE;
    private int mSelectedShadowColor                           = Color.argb(255, 0, 0, 0);

    /**
     * Only the constructors set the style, and it decides which of the radius and color setters
     * accept a value.
     */
    protected EnumStyleType mStyleType                         = EnumStyleType.EnumOutStandingWithShadow;

    private CircleLayout mCircleContainer;
    private CustomScrollContainer mScrollContainer;
    private onCircleItemSelectedListener mItemSelectedListener = null;

    protected enum EnumStyleType
    {
        EnumOutStandingWithShadow, EnumOutStandingWithColor
    }

    public interface onCircleItemSelectedListener
    {
        void onCircleItemSelected(int index);
    }

    /**
     * A view with no content of its own that sizes and paints the dots from the outer fields, so
     * it must be re-measured whenever a radius, the count, the spacing or the selected index
     * changes.
     */
    protected class CircleLayout extends View
    {
        public CircleLayout(Context context)
        {
            super(context);
            // software layer so that the shadow layer of the paint is rendered
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            this.setPadding(0, 0, 0, 0);
        }

        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            // Each dot gets a new Paint from getDotPaint, and only the selected index is drawn
            // with the selected radius.
            for (int i = 0; i < mItemCount; i++)
            {
                Point lPoint = getItemCenterPositon(i);
                int lRadius = mSelectedIndex == i ? mSelectedItemRadius : mUnSelectedItemRadius;
                canvas.drawCircle(lPoint.x, lPoint.y, lRadius, getDotPaint(i));
            }
        }

        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // The computed width replaces whatever super.onMeasure chose, so the measure spec from
            // the parent has no effect on the size.
            int width;
            // When the selected dot sits at either end, one side margin must hold the selected
            // radius; otherwise both margins use the unselected one. In shadow style with 6 dots,
            // spacing 20, shadow 15 and radii 13 and 10, the width is 15 + 15 + 100 = 130 at an
            // end and 15 * 2 + 100 = 130 elsewhere.
            if (mSelectedIndex == 0 || mSelectedIndex == mItemCount - 1)
            {
                if (mStyleType == EnumStyleType.EnumOutStandingWithShadow)
                {
                    width = Math.max(mShadowRadius, mUnSelectedItemRadius)
                            + Math.max(mShadowRadius, mSelectedItemRadius) + (mItemCount - 1)
                            * mItemCenterDistance + getPaddingLeft() + getPaddingRight();
                }
                else
                {
                    width = mUnSelectedItemRadius + mSelectedItemRadius + (mItemCount - 1)
                            * mItemCenterDistance + getPaddingLeft() + getPaddingRight();
                }
            }
            else
            {
                if (mStyleType == EnumStyleType.EnumOutStandingWithShadow)
                {
                    width = Math.max(mShadowRadius, mUnSelectedItemRadius) * 2
                            + (mItemCount - 1) * mItemCenterDistance + getPaddingLeft()
                            + getPaddingRight();
                }
                else
                {
                    width = mUnSelectedItemRadius * 2 + (mItemCount - 1) * mItemCenterDistance
                            + getPaddingLeft() + getPaddingRight();
                }
            }

            int height;
            // The height fits the largest of the two radii, plus the shadow radius in shadow
            // style. With the defaults this gives max(15, max(13, 10)) * 2 = 30.
            if (mStyleType == EnumStyleType.EnumOutStandingWithShadow)
            {
                height = Math.max(mShadowRadius, Math.max(mSelectedItemRadius, mUnSelectedItemRadius)) * 2
                        + getPaddingBottom() + getPaddingTop();
            }
            else
            {
                height = Math.max(mSelectedItemRadius, mUnSelectedItemRadius) * 2 + getPaddingBottom()
                        + getPaddingTop();
            }
            setMeasuredDimension(width, height);
        }

        /**
         * Gives the center of each dot in this view's coordinates: a left margin, then the spacing
         * times the index. The margin uses the selected radius only when dot 0 is selected. For
         * example, with dot 0 selected in shadow style, index 2 sits at max(15, 13) + 20 * 2 = 55.
         */
        public Point getItemCenterPositon(int index)
        {
            int x, y;
            if (mSelectedIndex == 0)
            {
                if (mStyleType == EnumStyleType.EnumOutStandingWithShadow)
                {
                    x = Math.max(mShadowRadius, mSelectedItemRadius) + mItemCenterDistance * index
                            + getPaddingLeft();
                }
                else
                {
                    x = mSelectedItemRadius + mItemCenterDistance * index + getPaddingLeft();
                }
            }
            else
            {
                if (mStyleType == EnumStyleType.EnumOutStandingWithShadow)
                {
                    x = Math.max(mShadowRadius, mUnSelectedItemRadius) + mItemCenterDistance * index
                            + getPaddingLeft();
                }
                else
                {
                    x = mUnSelectedItemRadius + mItemCenterDistance * index + getPaddingLeft();
                }
            }

            // The y value is half of the height from onMeasure, not counting padding, so the dots
            // are centered vertically.
            if (mStyleType == EnumStyleType.EnumOutStandingWithShadow)
            {
                y = Math.max(mShadowRadius, Math.max(mUnSelectedItemRadius, mSelectedItemRadius))
                        + getPaddingTop();
            }
            else
            {
                y = Math.max(mUnSelectedItemRadius, mSelectedItemRadius) + getPaddingTop();
            }

            Point lCenter = new Point(x, y);
            return lCenter;
        }
    }

    /**
     * A scroll view that moves its content after each layout so the selected dot stays in view.
     */
    protected class CustomScrollContainer extends HorizontalScrollView
    {
        public CustomScrollContainer(Context context)
        {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
            super.onLayout(changed, l, t, r, b);
            // The dot's horizontal extent, lStart to lEnd, is in the content's coordinates, the
            // same space as getScrollX.
            Point point = getItemCenterPositonInCircleContainer(mSelectedIndex);
            int lStart = point.x - mSelectedItemRadius;
            int lEnd = point.x + mSelectedItemRadius;

            // keep the selected dot inside the visible area
            if (getScrollX() > lStart)
            {
                this.smoothScrollTo(lStart, 0);
            }
            else if (lEnd > this.getWidth())
            {
                // Scrolling so the dot's right edge meets the view's right edge. With a width of
                // 100 and a dot spanning 97 to 123 while scrollX is 0, it scrolls to 23.
                if ((getScrollX() > lEnd - this.getWidth()) || (getScrollX() < lStart))
                {
                    this.smoothScrollTo(lEnd - this.getWidth(), 0);
                }
            }
        }
    }

    /**
     * Color style: both radii come from one value, and the shadow fields keep their defaults but
     * are not used for drawing.
     */
    public DottedPageControl(Context context, int itemCount, int itemRadius, int itemCenterDistance, int selectedItemColor, int unSelectedItemColor)
    {
        super(context);
        initSettings(context);
        mItemCount = itemCount;
        mUnSelectedItemRadius = itemRadius;
        mSelectedItemRadius = itemRadius;
        mItemCenterDistance = itemCenterDistance;
        mSelectedItemColor = selectedItemColor;
        mUnSelectedItemColor = unSelectedItemColor;
        mStyleType = EnumStyleType.EnumOutStandingWithColor;
        clampSelectedIndex();
    }

    /**
     * Shadow style: the two radii can differ, and the color fields keep their default white.
     */
    public DottedPageControl(Context context, int itemCount, int selectedItemRadius, int unSelectedItemRadius, int itemCenterDistance, int shadowRadius, int selectedShadowColor, int unSelectedShadowColor)
    {
        super(context);
        initSettings(context);
        mItemCount = itemCount;
        mSelectedItemRadius = selectedItemRadius;
        mUnSelectedItemRadius = unSelectedItemRadius;
        mItemCenterDistance = itemCenterDistance;
        mSelectedShadowColor = selectedShadowColor;
        mUnSelectedShadowColor = unSelectedShadowColor;
        mShadowRadius = shadowRadius;
        mStyleType = EnumStyleType.EnumOutStandingWithShadow;
        clampSelectedIndex();
    }

    public int getItemCenterDistance()
    {
        return mItemCenterDistance;
    }

    public void setItemCenterDistance(int centerDistance)
    {
        if (mItemCenterDistance != centerDistance)
        {
            mItemCenterDistance = centerDistance;
            invalidateAndLayoutView();
        }
    }

    public int getUnSelectedItemRadius()
    {
        return mUnSelectedItemRadius;
    }

    /**
     * Accepts the value only in shadow style and returns false without changing anything in color
     * style. It returns true even when the value is unchanged, and then it does not redraw.
     */
    public boolean setUnSelectedItemRadius(int radius)
    {
        boolean lIsOutStandingWithShadow = true;

        if (mStyleType == EnumStyleType.EnumOutStandingWithShadow)
        {
            if (mUnSelectedItemRadius != radius)
            {
                mUnSelectedItemRadius = radius;
                invalidateAndLayoutView();
            }
        }
        else
        {
            lIsOutStandingWithShadow = false;
        }
        return lIsOutStandingWithShadow;
    }

    public int getSeletedItemRadius()
    {
        return mSelectedItemRadius;
    }

    public boolean setSelectedItemRadius(int radius)
    {
        boolean lIsOutStandingWithShadow = true;

        if (mStyleType == EnumStyleType.EnumOutStandingWithShadow)
        {
            if (mSelectedItemRadius != radius)
            {
                mSelectedItemRadius = radius;
                invalidateAndLayoutView();
            }
        }
        else
        {
            lIsOutStandingWithShadow = false;
        }
        return lIsOutStandingWithShadow;
    }

    /**
     * Works the other way round from the shadow-style radius setters: it accepts a value only in
     * color style and sets both radii together, so dots keep one size.
     */
    public boolean setItemRadius(int radius)
    {
        boolean lIsOutStandingWithColor = true;

        if (mStyleType == EnumStyleType.EnumOutStandingWithColor)
        {
            if (mSelectedItemRadius != radius || mUnSelectedItemRadius != radius)
            {
                mUnSelectedItemRadius = radius;
                mSelectedItemRadius = radius;
                invalidateAndLayoutView();
            }
        }
        else
        {
            lIsOutStandingWithColor = false;
        }
        return lIsOutStandingWithColor;
    }

    public int getUnSelectedItemColor()
    {
        return mUnSelectedItemColor;
    }

    /**
     * Changing a color leaves sizes alone, so a repaint is enough and no new layout is requested.
     */
    public boolean setUnSelectedItemColor(int unSelectedColor)
    {
        boolean lIsOutStandingWithColor = true;

        if (mStyleType == EnumStyleType.EnumOutStandingWithColor)
        {
            if (mUnSelectedItemColor != unSelectedColor)
            {
                mUnSelectedItemColor = unSelectedColor;
                invalidateView();
            }
        }
        else
        {
            lIsOutStandingWithColor = false;
        }
        return lIsOutStandingWithColor;
    }

    public int getSelectedItemColor()
    {
        return mSelectedItemColor;
    }

    public boolean setSelectedItemColor(int selectedColor)
    {
        boolean lIsOutStandingWithColor = true;

        if (mStyleType == EnumStyleType.EnumOutStandingWithColor)
        {
            if (mSelectedItemColor != selectedColor)
            {
                mSelectedItemColor = selectedColor;
                invalidateView();
            }
        }
        else
        {
            lIsOutStandingWithColor = false;
        }
        return lIsOutStandingWithColor;
    }

    public int getUnSelectedShadowColor()
    {
        // In color style this reports white instead of the stored shadow color.
        return mStyleType == EnumStyleType.EnumOutStandingWithShadow ? mUnSelectedShadowColor : Color.WHITE;
    }

    public boolean setUnSelectedShadowColor(int shadowColor)
    {
        boolean lIsOutStandingWithShadow = true;

        if (mStyleType == EnumStyleType.EnumOutStandingWithShadow)
        {
            if (mUnSelectedShadowColor != shadowColor)
            {
                mUnSelectedShadowColor = shadowColor;
                invalidateView();
            }
        }
        else
        {
            lIsOutStandingWithShadow = false;
        }

        return lIsOutStandingWithShadow;
    }

    public int getSelectedShadowColor()
    {
        return mStyleType == EnumStyleType.EnumOutStandingWithShadow ? mSelectedShadowColor : Color.WHITE;
    }

    public boolean setSelectedShadowColor(int shadowColor)
    {
        boolean lIsOutStandingWithShadow = true;

        if (mStyleType == EnumStyleType.EnumOutStandingWithShadow)
        {
            if (mSelectedShadowColor != shadowColor)
            {
                mSelectedShadowColor = shadowColor;
                invalidateView();
            }
        }
        else
        {
            lIsOutStandingWithShadow = false;
        }
        return lIsOutStandingWithShadow;
    }

    public int getShadowRadius()
    {
        // In color style this returns -1 instead of the stored value.
        return mStyleType == EnumStyleType.EnumOutStandingWithShadow ? mShadowRadius : -1;
    }

    public boolean setShadowRadius(int shadowRadius)
    {
        boolean lIsOutStandingWithShadow = true;
        if (mStyleType == EnumStyleType.EnumOutStandingWithShadow)
        {
            if (mShadowRadius != shadowRadius)
            {
                mShadowRadius = shadowRadius;
                invalidateAndLayoutView();
            }
        }
        else
        {
            lIsOutStandingWithShadow = false;
        }
        return lIsOutStandingWithShadow;
    }

    public int getNumberOfItems()
    {
        return mItemCount;
    }

    public void setNumberOfItems(int numberOfItems)
    {
        if (mItemCount != numberOfItems)
        {
            mItemCount = numberOfItems;
            // The index is clamped before the layout request so the next measure and draw see a
            // valid selection. The listener is not told when clamping moves the selection.
            clampSelectedIndex();
            invalidateAndLayoutView();
        }
    }

    /**
     * Throws for any index outside 0 to count - 1, and for every index when the count is 0.
     */
    public void setSelectedItemIndex(int index)
    {
        if (index < 0 || index >= mItemCount)
        {
            throw new IndexOutOfBoundsException("Illegal index: " + index);
        }
        else
        {
            if (index != mSelectedIndex)
            {
                mSelectedIndex = index;
                // A new layout is needed because the width and the left margin depend on whether
                // the selection is at an end, and the scroll container's onLayout then brings the
                // new dot into view. The listener fires only on a real change and runs before the
                // new layout takes place.
                invalidateAndLayoutView();
                if (mItemSelectedListener != null)
                {
                    mItemSelectedListener.onCircleItemSelected(mSelectedIndex);
                }
            }
        }
    }

    public void setOnCircleItemSelectedListener(onCircleItemSelectedListener listener)
    {
        mItemSelectedListener = listener;
    }

    /**
     * Taking every touch here means the scroll container and the dot view receive none, so the
     * user cannot scroll the row by dragging. Every gesture is handled by this layout's
     * onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent evt)
    {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        boolean ret = true;
        int action = ev.getAction();
        // Only the release picks a new dot, and it always moves by at most one step.
        if (action == MotionEvent.ACTION_UP)
        {
            int lNewSelectedIndex = mSelectedIndex;
            float x = ev.getX();
            ev.getY();

            // a tap left or right of the selected dot moves the selection by one
            Point point = getItemAbsoluteCenterPosition(mSelectedIndex);
            // Inside the scroll container the tap is compared with the selected dot's on-screen
            // center. With the center at x 120, a tap at 80 selects the previous dot, a tap at 150
            // selects the next one, and a tap exactly at 120 changes nothing.
            if (x > mScrollContainer.getLeft() && x < mScrollContainer.getRight())
            {
                if (x < point.x && mSelectedIndex > 0)
                {
                    lNewSelectedIndex = lNewSelectedIndex - 1;
                }
                else if (x > point.x && mSelectedIndex < mItemCount - 1)
                {
                    lNewSelectedIndex = lNewSelectedIndex + 1;
                }
            }
            else if (x < mScrollContainer.getLeft() && mSelectedIndex > 0)
            {
                lNewSelectedIndex = lNewSelectedIndex - 1;
            }
            else if(x > mScrollContainer.getRight() && mSelectedIndex < mItemCount - 1)
            {
                lNewSelectedIndex = lNewSelectedIndex + 1;
            }

            // The checks against 0 and count - 1 keep the step within range. An unchanged index
            // makes this call do nothing.
            setSelectedItemIndex(lNewSelectedIndex);
        }

        // Returning true for the down event keeps the later move and up events of the same gesture
        // coming to this view.
        if (action == MotionEvent.ACTION_DOWN)
        {
            ret = true;
        }
        else
        {
            ret = super.onTouchEvent(ev);
        }
        return ret;
    }

    /**
     * The dot view is wrapped in the scroll view, which is added at its content size and centered
     * by the gravity. Fill-viewport stretches the dot view to the scroll view's width when it is
     * narrower, and the scroll bar is hidden.
     */
    private void initSettings(Context context)
    {
        mCircleContainer = new CircleLayout(context);
        mCircleContainer.setPadding(0, 0, 0, 0);
        mScrollContainer = new CustomScrollContainer(context);
        mScrollContainer.addView(mCircleContainer);
        mScrollContainer.setFillViewport(true);
        mScrollContainer.setHorizontalScrollBarEnabled(false);
        this.setGravity(Gravity.CENTER);
        this.addView(mScrollContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private void clampSelectedIndex()
    {
        // For example, an index of 3 with two items becomes 1, and with zero items the index
        // becomes 0.
        if (mSelectedIndex >= mItemCount)
        {
            mSelectedIndex = Math.max(0, mItemCount - 1);
        }
    }

    private void invalidateView()
    {
        mCircleContainer.invalidate();
        mScrollContainer.invalidate();
    }

    /**
     * Needed whenever a size or position input changes, because onMeasure, getItemCenterPositon
     * and the scroll container's onLayout all compute from the fields at layout time.
     */
    private void invalidateAndLayoutView()
    {
        invalidateView();
        mCircleContainer.requestLayout();
        mScrollContainer.requestLayout();
    }

    /**
     * Turns a dot center into this layout's coordinates, the same space as MotionEvent x in
     * onTouchEvent. For example, a center at 55 with the container's left at 10, no padding and
     * scrollX 20 lands at 45.
     */
    private Point getItemAbsoluteCenterPosition(int index)
    {
        Point lPoint = getItemCenterPositonInCircleContainer(index);
        int x = lPoint.x + mScrollContainer.getPaddingLeft() + mScrollContainer.getLeft() - mScrollContainer.getScrollX();
        int y = lPoint.y + mScrollContainer.getPaddingTop() + mScrollContainer.getTop() - mScrollContainer.getScrollY();
        Point lCenter = new Point(x, y);
        return lCenter;
    }

    private Point getItemCenterPositonInCircleContainer(int index)
    {
        return mCircleContainer.getItemCenterPositon(index);
    }

    private Paint getDotPaint(int i)
    {
        int lDotColor = i == mSelectedIndex ? mSelectedItemColor : mUnSelectedItemColor;
        Paint p = new Paint();
        p.setColor(lDotColor);
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);

        if (mStyleType == EnumStyleType.EnumOutStandingWithShadow)
        {
            // The shadow blur is the shadow radius minus the dot radius, so the shadow reaches
            // about mShadowRadius from the center. With the defaults that is 2 for the selected
            // dot and 5 for the others; a difference of 0 removes the shadow layer in Android.
            int lShadowWidth = i == mSelectedIndex ? mShadowRadius - mSelectedItemRadius : mShadowRadius - mUnSelectedItemRadius;
            p.setShadowLayer(lShadowWidth, 0, 0, i == mSelectedIndex ? mSelectedShadowColor : mUnSelectedShadowColor);
        }
        return p;
    }
}
