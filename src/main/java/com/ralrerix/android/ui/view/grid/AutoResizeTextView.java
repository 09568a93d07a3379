/*
 * A TextView that picks the largest font size at which its text still fits the padded width and
 * height, allowing the text to wrap over several lines. Sizing is tried only when auto-resize is
 * enabled and the last measure pass gave exact width and height. Resizing runs on each size change
 * and before each setText. Candidate sizes are the steps of the precision from the min size up to
 * the max size, and a binary search picks one. Each candidate is judged by counting wrapped lines
 * with a copy of the paint and multiplying by the line height.
 */
package com.ralrerix.android.ui.view.grid;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.ralrerix.android.websdk.R;

/**
 * AutoResizeTextView change the font size automatically to fill its height or width.
 *
 */
public class AutoResizeTextView extends TextView {
    private enum TextSizeMeasureStatus { OVER_SIZE, UNDER_SIZE, RIGHT_SIZE }
    private static final float minResizePrecision = 1.0f;

    /**
     * Stored in pixels; -1 when the attribute is absent, which leaves resizing off until a max
     * size above zero is set.
     */
    private float maxTextSize;
    private float minTextSize;
    private float autoResizePrecision;
    /**
     * One sp converted to pixels, used when no precision attribute is given.
     */
    private float defaultResizePrecision;

    private boolean enableAutoResize;
    /**
     * Starts true, so resizing can run before the first measure pass has decided.
     */
    private boolean allowAutoResize = true;

    public AutoResizeTextView(Context context) {
        this(context, null, 0);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs, defStyle);

    }

    private void initAttributes(AttributeSet attrs, int defStyleAttr) {
        TypedArray attributeSet = getContext().obtainStyledAttributes(attrs, R.styleable.GridActionTabView, defStyleAttr, 0);
        maxTextSize = attributeSet.getDimension(R.styleable.GridActionTabView_maxTextSize, -1);
        minTextSize = attributeSet.getDimension(R.styleable.GridActionTabView_minTextSize, -1);

        enableAutoResize = attributeSet.getBoolean(R.styleable.GridActionTabView_autoResize, false);
        defaultResizePrecision = getPixelSize(TypedValue.COMPLEX_UNIT_SP, 1.0f);
        autoResizePrecision = attributeSet.getDimension(R.styleable.GridActionTabView_autoResizePrecision, defaultResizePrecision);
        checkAutoResizePrecision();
        attributeSet.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);

        // Resizing is allowed only when both specs are EXACTLY, because only then is the view's
        // size fixed by its parent.
        allowAutoResize = widthSize == View.MeasureSpec.EXACTLY && heightMode == View.MeasureSpec.EXACTLY;

    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (meetAutoResizeCondition()) {
            autoResize(getText());
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Runs before super.setText so the new text is sized with the current dimensions before it
        // is shown.
        if (meetAutoResizeCondition()) {
            autoResize(text);
        }
        super.setText(text, type);
    }

    public boolean isAllowAutoResize() {
        return allowAutoResize;
    }

    public boolean isEnableAutoResize() {
        return enableAutoResize;
    }

    public void setEnableAutoResize(boolean enableAutoResize) {
        this.enableAutoResize = enableAutoResize;
    }

    public void setMaxTextSize(int unit, float size) {
        maxTextSize = getPixelSize(unit, size);
    }

    public float getMaxTextSize() {
        // Rounds down to a whole multiple of the precision, e.g. 30.5px with precision 2 gives
        // floor(15.25)=15, so 30px.
        return (int) Math.floor(maxTextSize / autoResizePrecision) * autoResizePrecision;
    }

    public void setMinTextSize(int unit, float size) {
        minTextSize = getPixelSize(unit, size);
    }

    public float getMinTextSize() {
        // Rounds up to a multiple of the precision, so the search never goes below the requested
        // minimum, e.g. 9px with precision 2 gives 10px.
        return (int) Math.ceil(minTextSize / autoResizePrecision) * autoResizePrecision;
    }

    public float getAutoResizePrecision() {
        return autoResizePrecision;
    }

    public void setAutoResizePrecision(int unit, float precision) {
        autoResizePrecision = getPixelSize(unit, precision);
        checkAutoResizePrecision();
    }

    private void checkAutoResizePrecision() {
        // Keeps the step at 1 pixel or more, so the candidate count stays bounded and each step
        // changes the size.
        if (autoResizePrecision < minResizePrecision) {
            autoResizePrecision = minResizePrecision;
        }
    }

    private boolean meetAutoResizeCondition() {
        return allowAutoResize && enableAutoResize;
    }

    /**
     * Auto calculate best font size to fill its width and height, thus text can be showed with > one line
     * @param text the text to fit into the view
     */
    private void autoResize(CharSequence text) {
        if (text == null || text.length() == 0) {
            return;
        }

        // A copy is measured so trial sizes never change the paint the view draws with.
        Paint paint = new Paint(getPaint());
        float heightLimit, widthLimit;
        widthLimit = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        heightLimit = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (widthLimit <= 0 || heightLimit <= 0) {
            return;
        }
        int low = 0, high, mid = 0;
        float minTextSize = getMinTextSize();
        float maxTextSize = getMaxTextSize();
        if (minTextSize > maxTextSize || maxTextSize <= 0) {
            return;
        }
        // Candidate index i stands for min + i * precision, and high is exclusive, e.g. min 10,
        // max 20, precision 2 gives high 6 for sizes 10 to 20.
        high = (int)((maxTextSize - minTextSize) / autoResizePrecision) + 1;
        while(low < high) {
            // performance improvement: if high - low <=2, then manually measure the size
            if (high - low == 1 || high - low == 2) {
                if (high - low == 1) {
                    mid = low;
                    break;
                }
                if (high - low == 2) {
                    TextSizeMeasureStatus measureStatus = getTextSizeMeasureStatus(paint, text, (high - 1) * autoResizePrecision + minTextSize, widthLimit, heightLimit);
                    if (measureStatus == TextSizeMeasureStatus.OVER_SIZE) {
                        mid = low;
                        break;
                    } else {
                        mid = high - 1;
                        break;
                    }
                }
            }
            mid = (low + high) / 2;
            // Index 0 is never measured, so if even the minimum overflows, the minimum is still
            // the result.
            TextSizeMeasureStatus currentStatus = getTextSizeMeasureStatus(paint, text, mid * autoResizePrecision + minTextSize, widthLimit, heightLimit);
            switch (currentStatus) {
                case OVER_SIZE: {
                    high = mid; // smaller
                    break;
                }
                case UNDER_SIZE: {
                    // By this point high - low is at least 3, so mid is above low and the loop
                    // still advances.
                    low = mid;
                    break;
                }
                case RIGHT_SIZE: {
                    // An exact fit sets low and high equal, which ends the loop with mid as the
                    // result.
                    low = mid;
                    high = mid;
                    break;
                }
            }
        }

        float desiredTextSize = mid * autoResizePrecision + minTextSize;
        // Skips setTextSize when nothing changed, avoiding another relayout.
        if (getTextSize() != desiredTextSize) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, desiredTextSize);
        }
    }

    private TextSizeMeasureStatus getTextSizeMeasureStatus(Paint paint, CharSequence text, float textSize, float frameWidth, float frameHeight) {
        TextSizeMeasureStatus status;
        paint.setTextSize(textSize);
        int wantedLineCount = measureWantedLineCount(paint, text, frameWidth);
        float lineHeight = getLineHeight(paint);
        float wantedTextHeight = wantedLineCount * lineHeight;
        // Only height is compared; width is already used up by wrapping the text into lines.
        if (wantedTextHeight > frameHeight){
            status = TextSizeMeasureStatus.OVER_SIZE;
        } else if (wantedTextHeight < frameHeight){
            status = TextSizeMeasureStatus.UNDER_SIZE;
        }else{
            status = TextSizeMeasureStatus.RIGHT_SIZE;
        }
        return status;
    }

    private int measureWantedLineCount(Paint paint, CharSequence text, float textFrameWidth) {
        // if frame width <= 0, regard text has one line
        if (textFrameWidth <= 0) {
            // With no usable width, any non-empty text counts as one line and empty text as none.
            return  (text!= null && text.length() > 0) ? 1 : 0;
        }

        int paraCount = 0;
        int endPos;
        int start = 0;
        int end = text.length();
        while((start < end)) {
            // breakText returns how many characters from start fit in the width, measured
            // forwards.
            endPos = paint.breakText(text, start,end,true,  textFrameWidth, null);
            if (endPos == 0) {
                // Forces at least one character per line, so a glyph wider than the frame cannot
                // stall the loop.
                endPos = 1;
            }
            start += endPos;
            paraCount++;
        }

        return paraCount;
    }

    private float getLineHeight(Paint paint) {
        // The paint's integer font spacing is scaled by the view's line spacing multiplier, then
        // the extra spacing is added, rounded to whole pixels.
        float textHeight = paint.getFontMetricsInt(null) * getLineSpacingMultiplier() + getLineSpacingExtra();
        return Math.round(textHeight);
    }

    private float getPixelSize(int unit, float size) {
        Context context = getContext();
        Resources r;

        // Falls back to system resources when there is no context, so conversion still uses the
        // device's display metrics.
        if (context == null) {
            r = Resources.getSystem();
        } else {
            r = context.getResources();
        }

        return TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
    }
}
