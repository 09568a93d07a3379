/*
 * Paints a coloured rectangle behind each laid-out line that the range covers, being called once
 * per line while the text draws. It looks up its own span bounds in the text to decide which sides
 * of the line get padding. It puts the paint's colour back afterwards, so later drawing is
 * unaffected.
 */
package com.ralrerix.android.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spanned;
import android.text.style.LineBackgroundSpan;

/**
 * Background colour behind the lines of a text range, grown by its padding: left and right on
 * every line, top on the range's first line and bottom on its last.
 */
public class PaddingBackgroundColorSpan implements LineBackgroundSpan {
    private final int mColor;
    private final int mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom;

    public PaddingBackgroundColorSpan(int color, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        mColor = color;
        mPaddingLeft = paddingLeft;
        mPaddingTop = paddingTop;
        mPaddingRight = paddingRight;
        mPaddingBottom = paddingBottom;
    }

    public int getPaddingLeft() {
        return mPaddingLeft;
    }

    public int getPaddingTop() {
        return mPaddingTop;
    }

    public int getPaddingRight() {
        return mPaddingRight;
    }

    public int getPaddingBottom() {
        return mPaddingBottom;
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom,
            CharSequence text, int start, int end, int lineNumber) {
        int spanStart = ((Spanned) text).getSpanStart(this);
        int spanEnd = ((Spanned) text).getSpanEnd(this);
        if (spanStart >= end || spanEnd <= start) {
            return;
        }
        int color = paint.getColor();
        paint.setColor(mColor);
        canvas.drawRect(left - mPaddingLeft, spanStart >= start ? top - mPaddingTop : top,
                right + mPaddingRight, spanEnd <= end ? bottom + mPaddingBottom : bottom, paint);
        paint.setColor(color);
    }
}
