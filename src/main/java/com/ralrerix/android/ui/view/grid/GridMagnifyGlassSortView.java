/*
 * Renders a two-option sort control as one custom view that paints text and triangles directly,
 * with no child views. Text bounds are measured once in onMeasure and then reused by onDraw for
 * placement and by onTouchEvent for tap areas, so a measure pass must come before either. Drawing
 * dimensions are read from resources on each draw and tap. The highlight follows mCurrentSortType,
 * which is set only at construction.
 */
package com.ralrerix.android.ui.view.grid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import com.ralrerix.android.ui.controller.GridActionMenuViewController;
import com.ralrerix.android.websdk.R;

/**
 * Draws "Ascending" on the left and "Descending" on the right, each with a triangle, and
 * highlights the current sort. Taps report GRID_SORT_ASC or GRID_SORT_DESC to the delegate; the
 * highlight itself does not change on tap.
 */
public class GridMagnifyGlassSortView extends View {
    /**
     * These strings are measured, drawn and used to size the tap regions, so changing one changes
     * all three.
     */
    private static final String ASC_TEXT = "Ascending";
    private static final String DESC_TEXT = "Descending";

    private Paint mPaint;
    private Path mPath;

    private TextPaint mTextPaint;
    private Layout mTextLayoutAsc;
    private Layout mTextLayoutDesc;

    /**
     * These are null until the first measure pass, and onDraw and onTouchEvent dereference them.
     */
    private Rect mTextBoundsAsc;
    private Rect mTextBoundsDesc;

    /**
     * With any value other than GRID_SORT_ASC or GRID_SORT_DESC, both options draw grey.
     */
    private int mCurrentSortType = GridActionMenuViewController.GRID_SORT_ASC;

    private Resources mResource;
    private GridMagnifyGlassSortViewDelegate mDelegate;

    public interface GridMagnifyGlassSortViewDelegate {
        public void onTapSort(int iSortType);
    }

    public GridMagnifyGlassSortView(Context iContext, int iCurrentSortType) {
        super(iContext);

        mCurrentSortType = iCurrentSortType;

        mResource = iContext.getResources();

        mPaint = new Paint();
        mPaint.setStyle(Style.FILL);

        mPath = new Path();

        mTextPaint = new TextPaint();
        // Paint takes the text size in pixels, so the dimension is read as a pixel offset. It
        // never changes after this, which keeps the cached bounds valid.
        mTextPaint.setTextSize(mResource.getDimensionPixelOffset(R.dimen.grid_action_menu_tab_font_size));
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        this.setBackgroundColor(Color.rgb(229, 229, 229));
    }

    public void setDelegate(GridMagnifyGlassSortViewDelegate _delegate) {
        mDelegate = _delegate;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec sizes are taken as given in every mode, so an unspecified spec with size 0 yields
        // an empty view.
        int lWidth = MeasureSpec.getSize(widthMeasureSpec);
        int lHeight = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(lWidth, lHeight);

        // Computed only once; the colour changes made while drawing do not affect the bounds.
        if (mTextBoundsAsc == null) {
            mTextBoundsAsc = new Rect();
            mTextPaint.getTextBounds(ASC_TEXT, 0, ASC_TEXT.length(), mTextBoundsAsc);
        }

        if (mTextBoundsDesc == null) {
            mTextBoundsDesc = new Rect();
            mTextPaint.getTextBounds(DESC_TEXT, 0, DESC_TEXT.length(), mTextBoundsDesc);
        }

        if (mTextLayoutAsc == null) {
            mTextLayoutAsc = new StaticLayout(ASC_TEXT, mTextPaint, lWidth, Alignment.ALIGN_CENTER, 1, 0, true);
        }

        if (mTextLayoutDesc == null) {
            mTextLayoutDesc = new StaticLayout(DESC_TEXT, mTextPaint, lWidth, Alignment.ALIGN_CENTER, 1, 0, true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int lWidth = this.getWidth();
        int lHeight = this.getHeight();
        int lTriangleWidth = mResource.getDimensionPixelOffset(R.dimen.grid_action_menu_sort_triangle_width);
        int lTriangleHeight = mResource.getDimensionPixelOffset(R.dimen.grid_action_menu_sort_triangle_height);
        int lHPadding = mResource.getDimensionPixelOffset(R.dimen.grid_action_menu_sort_horizontal_padding);
        int lVPadding = mResource.getDimensionPixelOffset(R.dimen.grid_action_menu_sort_vertical_padding);

        if (mCurrentSortType == GridActionMenuViewController.GRID_SORT_ASC) {
            mPaint.setColor(Color.rgb(43, 172, 254));
            mTextPaint.setColor(Color.rgb(43, 172, 254));
        }
        else {
            mPaint.setColor(Color.rgb(140, 140, 140));
            mTextPaint.setColor(Color.rgb(140, 140, 140));
        }

        int lTextBoundsAscWidth = mTextBoundsAsc.width();
        int lTextBoundsAscHeight = mTextBoundsAsc.height();
        // Centres the upward triangle over the left-aligned text, which starts at the horizontal
        // padding.
        int lAscX = lHPadding + lTextBoundsAscWidth / 2;
        // The triangles sit above the vertical midline and the text below it, with the vertical
        // padding between them. For example, height 100 and padding 10 put the triangle bases at y
        // 45 and the text baseline at 55 plus the text height.
        int lY = (lHeight - lVPadding) / 2;
        // rewind clears the previous triangle but keeps the path's storage for reuse.
        mPath.rewind();
        mPath.moveTo(lAscX - lTriangleWidth / 2, lY);
        mPath.lineTo(lAscX + lTriangleWidth / 2, lY);
        mPath.lineTo(lAscX, lY - lTriangleHeight);
        mPath.close();
        canvas.drawPath(mPath, mPaint);

        canvas.drawText(ASC_TEXT, lHPadding, (lHeight + lVPadding) / 2 + lTextBoundsAscHeight, mTextPaint);

        if (mCurrentSortType == GridActionMenuViewController.GRID_SORT_DESC) {
            mPaint.setColor(Color.rgb(43, 172, 254));
            mTextPaint.setColor(Color.rgb(43, 172, 254));
        }
        else {
            mPaint.setColor(Color.rgb(140, 140, 140));
            mTextPaint.setColor(Color.rgb(140, 140, 140));
        }

        int lTextBoundsDescWidth = mTextBoundsDesc.width();
        // The descending text is right-aligned to the width minus padding, so its centre lies half
        // its width further in.
        int lDescX = lWidth - lHPadding - lTextBoundsDescWidth / 2;

        mPath.rewind();
        // This triangle points down, with its apex on lY and its base one triangle height above,
        // so both triangles share the same vertical band.
        mPath.moveTo(lDescX, lY);
        mPath.lineTo(lDescX + lTriangleWidth / 2, lY - lTriangleHeight);
        mPath.lineTo(lDescX - lTriangleWidth / 2, lY - lTriangleHeight);
        mPath.close();
        canvas.drawPath(mPath, mPaint);

        canvas.drawText(DESC_TEXT, lWidth - lHPadding - mTextBoundsDesc.width(), (lHeight + lVPadding) / 2 + mTextBoundsDesc.height(), mTextPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only ACTION_UP acts. Returning true for every event, including ACTION_DOWN, keeps the
        // rest of the gesture coming to this view.
        int lAction = ev.getAction();
        // Only the x position is tested, so a tap at any height above or below an option's text
        // span counts.
        int lX = (int)ev.getX();

        switch (lAction) {
        case MotionEvent.ACTION_UP: {
            int lWidth = this.getWidth();
            int lHPadding = mResource.getDimensionPixelOffset(R.dimen.grid_action_menu_sort_horizontal_padding);
            // This is the inclusive span of the ascending text. The break means it wins if the two
            // spans overlap on a narrow view.
            if (lX >= lHPadding && lX <= lHPadding + mTextBoundsAsc.width()) {
                if (mDelegate != null) {
                    mDelegate.onTapSort(GridActionMenuViewController.GRID_SORT_ASC);
                }

                break;
            }

            // A tap between the two spans reports nothing to the delegate.
            if (lX >= lWidth - lHPadding - mTextBoundsDesc.width() && lX <= lWidth - lHPadding) {
                if (mDelegate != null) {
                    mDelegate.onTapSort(GridActionMenuViewController.GRID_SORT_DESC);
                }
            }
            break;
        }
        }

        return true;
    }
}
