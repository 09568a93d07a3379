/*
 * Builds one magnify-glass list row with a title on the left and a value on the right. The value
 * is parsed as HTML with tappable links, and an optional bitmap is painted over the value's area.
 * The row height is the shared one, raised to the bitmap's height when the bitmap is taller.
 * Measuring splits the inner width between the two text views, and layout pins them to opposite
 * edges.
 */
package com.ralrerix.android.ui.view.grid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.widget.TextView;

public class GridMagnifyGlassInfoListRowView extends GridMagnifyGlassListRowBaseView {
    private TextView mTitleView;
    private TextView mValueView;

    private Bitmap mImage;

    public GridMagnifyGlassInfoListRowView(Context iContext, String iTitle, String iValue, Bitmap iImage) {
        super(iContext);

        mImage = iImage;

        mTitleView = new TextView(iContext);
        mTitleView.setText(iTitle);
        mTitleView.setTextColor(Color.rgb(51, 51, 51));
        mTitleView.setTextSize(mFontSize);
        mTitleView.setGravity(Gravity.CENTER_VERTICAL);
        addView(mTitleView);

        mValueView = new TextView(iContext);
        // A null value leaves the value view empty and without link handling.
        if (iValue != null) {
            mValueView.setText(Html.fromHtml(iValue));
            mValueView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        mValueView.setTextColor(Color.rgb(51, 51, 51));
        mValueView.setTextSize(mFontSize);
        mValueView.setGravity(Gravity.CENTER_VERTICAL);
        addView(mValueView);

        if (iImage != null) {
            // ViewGroup skips onDraw by default; clearing this flag lets the bitmap be painted.
            setWillNotDraw(false);

            if (mRowHeight < mImage.getHeight()) {
                mRowHeight = mImage.getHeight();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mTitleView.layout(mPadding, 0, mPadding + mTitleView.getMeasuredWidth(), mTitleView.getMeasuredHeight());

        // The value view is right-aligned so that it ends one padding before r.
        mValueView.layout(r - mPadding - mValueView.getMeasuredWidth(), 0, r - mPadding, mValueView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int lWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Height is always the row height, whatever the parent's spec asks for.
        int lHeight = mRowHeight;
        setMeasuredDimension(lWidth, lHeight);

        // Three paddings are removed: the left edge, the gap between the views and the right edge.
        // The rest is split 260:440 by integer division. For example, width 460 and padding 20
        // leave 400, giving the title 236 and the value 164.
        int lTitleWidth = lWidth - 3 * mPadding;

        int lTitleViewWidth = lTitleWidth * 260 / 440;
        int lValueViewWidth = lTitleWidth - lTitleViewWidth;

        mTitleView.measure(MeasureSpec.makeMeasureSpec(lTitleViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(lHeight, MeasureSpec.EXACTLY));

        mValueView.measure(MeasureSpec.makeMeasureSpec(lValueViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(lHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mImage != null) {
            // The bitmap's left edge lines up with the value view and it is centred vertically in
            // that view; the row is at least as tall as the bitmap, so the offset is not negative.
            canvas.drawBitmap(mImage, mValueView.getLeft(), mValueView.getTop() + (mValueView.getHeight() - mImage.getHeight()) / 2, null);
        }
    }
}
