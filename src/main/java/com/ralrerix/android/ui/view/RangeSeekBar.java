/*
 * A generic Android slider view that selects a range, or in single-thumb mode a single value,
 * between two absolute numeric bounds. Positions are held as normalized doubles in [0,1].
 * normalizedToScreen and screenToNormalized map them to pixels along the width (horizontal) or the
 * height (vertical), leaving a padding of half the wider thumb at each end. onTouchEvent hit-tests
 * the thumbs and centre handle, trackTouchEvent moves positions through the clamping normalized
 * setters, and updateStatus reports the typed values to the listener. onDraw paints the track,
 * selection and thumbs from the same state, and the last* snapshots let rangeIsChanged compare
 * against the previous positions. setMinAndMax must run before anything converts to typed values,
 * because numberType stays null until then.
 */
package com.ralrerix.android.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.model.EnumWebFunctionType;
import com.ralrerix.android.model.rw.EnumRWControlStyle;
import com.ralrerix.android.websdk.R;

import java.math.BigDecimal;

@SuppressWarnings("rawtypes")
public
class RangeSeekBar<T extends Number> extends ImageView
{
    /**
     * A single Paint reused by onDraw, drawThumb and drawCenterImage. Colour and alpha set by one
     * step stay on it, which is why several paths call reset() before drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * When true, onDraw paints three coloured segments (left, middle, right) instead of the
     * track-and-selection style. Only the multi-colour constructor sets it.
     */
    public boolean IS_MULTI_COLORED;
    /**
     * Thumb bitmaps for the normal and pressed states. Their half sizes and the padding are cached
     * below, so any code that replaces them must recompute those values, as setThumbImages does.
     */
    private Bitmap thumbImage;
    private Bitmap centerImage;
    private Bitmap thumbPressedImage;
    private Bitmap infoImage;
    private float thumbWidth;
    private float thumbHalfWidth;
    private float thumbHalfHeight;
    private float pressThumbHalfWidth;
    private float pressThumbHalfHeight;
    private float centerImageWidth;
    private float centerImageHeight;
    private float centerImageHalfWidth;
    private float centerImageHalfHeight;
    /**
     * Track thickness, twice the half-height dimension resource. onDraw splits it into an upper
     * band and a lower band, each one half-height thick.
     */
    private float lineHeight;
    /**
     * Colour of the selected segment in single-colour mode. It defaults to a resource colour and
     * is overridden by the single-colour constructor.
     */
    public int SINGLE_COLOR;
    /**
     * These are static, so every instance shares them, and each instance's initValues overwrites
     * them from resources.
     */
    public static int DOWN_TRACK_LINE_COLOR;
    public static int UP_TRACK_LINE_COLOR;
    public int LEFT_COLOR;
    public int MIDDLE_COLOR;
    public int RIGHT_COLOR;
    /**
     * Larger of the normal and pressed thumb half widths, reserved at both ends of the axis. A
     * thumb at 0 or 1 therefore stays fully inside the view.
     */
    private float padding;
    private T absoluteMinValue;
    private T absoluteMaxValue;
    /**
     * Double copies of the bounds, used in all arithmetic. They stay 0 and 1 until setMinAndMax
     * replaces them.
     */
    private double absoluteMinValuePrim = 0.0;
    private double absoluteMaxValuePrim = 1.0;
    /**
     * Selected positions in normalized units. The setters keep 0 <= min <= max <= 1, and in
     * single-thumb mode the one value lives in normalizedMinValue.
     */
    private double normalizedMinValue = 0.0;
    private double normalizedMaxValue = 1.0;
    /**
     * Snapshot of the positions taken on down, release, cancel and unTouch. rangeIsChanged
     * measures movement against it.
     */
    private double lastNormalizedMinValue = 0.0;
    private double lastNormalizedMaxValue = 1.0;
    /**
     * Midpoint of the selection, where the centre handle is drawn and hit-tested. It is recomputed
     * after every normalized setter.
     */
    private double normalizedCenterImageValue = 0.5;

    float mTouchProgressOffset;

    EnumRWControlStyle selectorType;
    /**
     * Part captured on ACTION_DOWN. It is null when the touch began away from every thumb and
     * handle, and release then treats the touch as a tap.
     */
    private Thumb pressedThumb = null;
    /**
     * Thumb held at the previous release, recorded only for two-thumb sliders. It breaks ties when
     * both thumbs lie under the finger and limits drag direction while the thumbs overlap.
     */
    private Thumb lastPressedThumb = null;
    private boolean notifyWhileDragging = true;
    /**
     * Set to true only for the duration of the listener call made on ACTION_CANCEL, so a listener
     * can tell a cancel apart through getDismissPopUpWindowFlag.
     */
    private boolean dismissPopUpWindow = false;
    private OnRangeSeekBarChangeListener<T> listener;
    /**
     * When true the segment between the thumbs is coloured; when false the two outer segments are
     * coloured instead.
     */
    private boolean include = true;
    /**
     * One-shot flag set by setAllFlag and cleared at the end of every onDraw. While it is set, the
     * full-range unset state is drawn in colour rather than dimmed.
     */
    private boolean selectAll = false;
    private boolean mIsDragging;

    Context context = null;

    TextView info;
    TextView textView;
    LinearLayout layout;
    LinearLayout minAndMaxLayout;

    private final int DEFAULT_WIDTH = 200;

    /**
     * mDownMotionPoint is the coordinate along the slider axis at the last press. ACTION_MOVE
     * compares it with the finger to get the drag direction.
     */
    private float mDownMotionX, mDownMotionY, mDownMotionPoint;
    /**
     * Same layout as MotionEvent's pointer-index bits. Masking and shifting the action yields the
     * index of the pointer that changed.
     */
    public static final int ACTION_POINTER_INDEX_MASK  = 0x0000ff00,
        ACTION_POINTER_INDEX_SHIFT = 8;
    public static final int ACTION_POINTER_UP  = 0x6;
    public static final int INVALID_POINTER_ID = 255;
    private int mActivePointerId = INVALID_POINTER_ID;

    /**
     * Derived from the type of the min bound. It decides which Number subclass normalizedToValue
     * builds and how rangeIsChanged rounds positions.
     */
    private NumberType numberType;
    private int qualifyType;
    /**
     * Mode that picks the label format in updateMinAndMaxValue and the comparison units in
     * rangeIsChanged when this is a metric selector.
     */
    private int qualifyOnValueOrRankOrPercent = EnumWebFunctionType.WebFunctionTypeGeneric;
    /**
     * The value "MetricSliderSelector" switches rangeIsChanged to its metric rules.
     */
    String selectorTag;

    /**
     * true means the slider runs along X and the width; false means it runs along Y and the
     * height.
     */
    boolean orientation = true;
    /**
     * Label strings filled by updateMinAndMaxValue; they stay empty until a mode setter runs.
     */
    String minValue,maxValue;
    String currentValue;
    boolean needToDrawCurrentValue = false;

    /**
     * Recomputed on each thumb move of a two-thumb slider.
     */
    private boolean twoThumbsOverlap = false;
    /**
     * When false, the max thumb and the centre handle are neither drawn nor hit-tested, and taps
     * move the single value.
     */
    private boolean isTwoThumbSlider = true;
    /**
     * One-shot flag. The next draw that dims a thumb clears it, so the dimmed single thumb shows
     * only until the following redraw.
     */
    private boolean singelSliderSelectorIsUnset = false;


    /**
     * Rebuilds the labels from the bounds held at call time, so it should follow setMinAndMax for
     * the labels to match new bounds.
     */
    public void setQualifyOnValueOrRankOrPercent(int qualifyOnValueOrRankOrPercent) 
    {
        this.qualifyOnValueOrRankOrPercent = qualifyOnValueOrRankOrPercent;
        updateMinAndMaxValue();
        invalidate();
    }

    public void setQualifyTpye(int type)
    {
        this.qualifyType = type;
    }

    /**
     * Redraws only when the flag actually changes. Invalidation just schedules a draw, so
     * assigning afterwards still takes effect in that draw.
     */
    public void setInclude(boolean include)
    {
        if(this.include != include)
            invalidate();
        this.include = include;
    }

    public boolean isInculde() 
    {
        return include;
    }

    public void setSingelSelectorUnset(boolean isUnset)
    {
        this.singelSliderSelectorIsUnset = isUnset;
        invalidate();
    }


    /**
     * No invalidate here, so the new mode shows only at the next redraw requested by other code.
     */
    public void setIsTwoThumbSlider(boolean isTwoThumbSlider) {
        this.isTwoThumbSlider = isTwoThumbSlider;
    }

    private void updateMinAndMaxValue()
    {
        // Value mode (Generic) shows the absolute bounds truncated to int. Rank mode shows ranks
        // from 1 to max. Percent mode shows fixed percentages. Any other mode leaves the labels as
        // they were.
        switch (qualifyOnValueOrRankOrPercent) 
        {
            case EnumWebFunctionType.WebFunctionTypeGeneric:
                // The int cast truncates toward zero, for example 9.7 gives "9" and -2.5 gives
                // "-2".
                minValue = ""+(int) absoluteMinValuePrim;
                maxValue = ""+(int) absoluteMaxValuePrim;
                break;
            case EnumWebFunctionType.WebFunctionTypeRankQual:
                minValue = "1";
                maxValue = ""+(int) absoluteMaxValuePrim;
                break;
            case EnumWebFunctionType.WebFunctionTypePercentQual:
                minValue = "0%";
                maxValue = "100%";
                break;
            default:
                break;
        }
    }

    public void setSelectorTag(String selectorTag)
    {
        this.selectorTag= selectorTag;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    private int getRankIndex(double normalizedValue)
    {
        return Math.max(1, Math.min((int)(normalizedValue*absoluteMaxValuePrim) + 1, (int)absoluteMaxValuePrim));
    }
    private String getPercent(double normalizedValue)
    {
        return (int)(normalizedValue*100)+"%";
    }
    public String getCurrentValue() 
    {
        return currentValue;
    }

    

    /**
     * Loads default colours and bitmaps and derives every cached size. Every constructor runs it
     * first, because measuring, drawing and hit-testing read padding, lineHeight and the half
     * sizes.
     */
    private void initValues(Context context) 
    {
        this.context = context;
        this.minValue = "";
        this.maxValue = "";
        IS_MULTI_COLORED = false;
        SINGLE_COLOR = context.getResources().getColor(
                R.color.slider_selector_selected_range_color);
        UP_TRACK_LINE_COLOR = context.getResources().getColor(
                R.color.slider_selector_up_track_background_color);
        DOWN_TRACK_LINE_COLOR = context.getResources().getColor(
                R.color.slider_selector_down_track_background_color);
        LEFT_COLOR = 0;
        MIDDLE_COLOR = 0;
        RIGHT_COLOR = 0;
        thumbImage = BitmapFactory.decodeResource(getResources(),
                R.drawable.mstr_slider_handle_normal);
        thumbPressedImage = BitmapFactory.decodeResource(getResources(),
                R.drawable.mstr_slider_handle_pressed);
        centerImage = BitmapFactory.decodeResource(getResources(),
                R.drawable.mstr_slider_selected_range_grab);
        infoImage = BitmapFactory.decodeResource(getResources(),
                R.drawable.mstr_slider_info);

        // The info bitmap's sizes are read into locals that nothing else uses.
        thumbWidth = thumbImage.getWidth();
        int infoWdith = infoImage.getWidth();
        int infoHeight = infoImage.getHeight();

        thumbHalfWidth = 0.5f*thumbWidth;
        thumbHalfHeight = 0.5f*thumbImage.getHeight();

        pressThumbHalfWidth = 0.5f*thumbPressedImage.getWidth();
        pressThumbHalfHeight = 0.5f*thumbPressedImage.getHeight();

        centerImageWidth = centerImage.getWidth();
        centerImageHalfWidth = 0.5f*centerImageWidth;

        centerImageHeight = centerImage.getHeight();
        centerImageHalfHeight = 0.5f*centerImageHeight;
        lineHeight = 2f*context.getResources().getDimension(
                R.dimen.slider_selector_track_half_height);

        needToDrawCurrentValue = false;

        // Padding depends on both thumb states, so a pressed thumb that is wider than the normal
        // one still fits at the ends.
        padding = Math.max(pressThumbHalfWidth, thumbHalfWidth);
    }

    /**
     * Replaces both thumb bitmaps and recomputes their cached sizes and the padding. It does not
     * request layout or a redraw.
     */
    private void setThumbImages(int normalResId, int pressedResId)
    {
        thumbImage = BitmapFactory.decodeResource(getResources(), normalResId);
        thumbPressedImage = BitmapFactory.decodeResource(getResources(), pressedResId);
        thumbWidth = thumbImage.getWidth();
        thumbHalfWidth = 0.5f*thumbWidth;
        thumbHalfHeight = 0.5f*thumbImage.getHeight();
        pressThumbHalfWidth = 0.5f*thumbPressedImage.getWidth();
        pressThumbHalfHeight = 0.5f*thumbPressedImage.getHeight();
        padding = Math.max(pressThumbHalfWidth, thumbHalfWidth);
    }
    
    /**
     * Treats the thumbs as overlapped when their normalized gap is under 1e-6 or max is not above
     * min. For example, min 0.5 and max 0.5000001 count as overlapped. It always returns false for
     * a single-thumb slider.
     */
    boolean twoThumbsAreOverlapped()
    {
        boolean val = false;
        if (isTwoThumbSlider)
        {
            double ZERO = 0.000001;
            double dif = Math.abs(normalizedMaxValue-normalizedMinValue);
            if ( (dif< ZERO)||(normalizedMaxValue<=normalizedMinValue) )
            {
                val = true;
            }
        }
        return val;
    }

    /**
     * This and the next two constructors leave the bounds unset; setMinAndMax must follow before
     * any typed value is read or the listener is notified.
     */
    public RangeSeekBar(Context context) 
    {
        super(context);
        initValues(context);
        
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        initValues(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        initValues(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Initialises the slider's min and max values
     * 
     * @param minValue
     *            minimum value of the slider
     * @param maxValue
     *            maximum value of the slider
     */
    public RangeSeekBar(T minValue, T maxValue, Context context)
            throws IllegalArgumentException 
    {
        super(context);
        initValues(context);
        setMinAndMax(minValue, maxValue);
        
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * initValues runs first and sets the defaults, and the arguments then override the colour and
     * the thumb bitmaps.
     */
    public RangeSeekBar(T minValue, T maxValue, Context context,
            int singleColor, int thumbNormal_ResID, int thumbPressed_ResID)
            throws IllegalArgumentException 
    {
        super(context);
        
        initValues(context);
        SINGLE_COLOR = singleColor;
        setThumbImages(thumbNormal_ResID, thumbPressed_ResID);
        
        setMinAndMax(minValue, maxValue);
        
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Switches to three-segment drawing with the given colours. The segments are computed from the
     * width only.
     */
    public RangeSeekBar(T minValue, T maxValue, Context context, int leftColor,
            int middleColor, int rightColor, int thumbNormal_ResID,
            int thumbPressed_ResID) throws IllegalArgumentException 
    {
        super(context);
        initValues(context);
        IS_MULTI_COLORED = true;
        LEFT_COLOR = leftColor;
        MIDDLE_COLOR = middleColor;
        RIGHT_COLOR = rightColor;
        setThumbImages(thumbNormal_ResID, thumbPressed_ResID);
        setMinAndMax(minValue, maxValue);
        
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Returns the absolute minimum value of the range.
     * 
     * @return The absolute minimum value of the range.
     */
    public T getAbsoluteMinValue() 
    {
        return absoluteMinValue;
    }

    /**
     * Returns the absolute maximum value of the range.
     * 
     * @return The absolute maximum value of the range.
     */
    public T getAbsoluteMaxValue() 
    {
        return absoluteMaxValue;
    }

    /**
     * Returns the currently selected min value.
     * 
     * @return The currently selected min value.
     */
    public T getSelectedMinValue() 
    {
        return normalizedToValue(normalizedMinValue);
    }

    /**
     * Sets the currently selected minimum value. The widget will be
     * invalidated and redrawn.
     * 
     * @param value
     *            The Number value to set the minimum value to. Will be clamped
     *            to given absolute minimum/maximum range.
     */
    public void setSelectedMinValue(T value) 
    {
        // in case absoluteMinValue == absoluteMaxValue, avoid division by zero
        // when normalizing.
        if (0 == (absoluteMaxValuePrim - absoluteMinValuePrim)) 
        {
            setNormalizedMinValue(0d);
        } 
        else 
        {
            setNormalizedMinValue(valueToNormalized(value));
        }
    }

    /**
     * Returns the currently selected max value.
     * 
     * @return The currently selected max value.
     */
    public T getSelectedMaxValue() 
    {
        return normalizedToValue(normalizedMaxValue);
    }

    /**
     * Sets the currently selected maximum value. The widget will be invalidated
     * and redrawn.
     * 
     * @param value
     *            The Number value to set the maximum value to. Will be clamped
     *            to given absolute minimum/maximum range.
     */
    public void setSelectedMaxValue(T value) 
    {
        // in case absoluteMinValue == absoluteMaxValue, avoid division by zero
        // when normalizing.
        if (0 == (absoluteMaxValuePrim - absoluteMinValuePrim)) {
            setNormalizedMaxValue(1d);
        } else {
            setNormalizedMaxValue(valueToNormalized(value));
        }
    }

    public void setOrientation(boolean o)
    {
        orientation = o;
    }
    /**
     * Returns the notify-while-dragging flag.
     * 
     * @return <code>true</code> if the flag is set, <code>false</code>
     *         otherwise.
     */
    public boolean isNotifyWhileDragging() 
    {
        return notifyWhileDragging;
    }

    /**
     * Sets the notify-while-dragging flag. It is enabled by default.
     * 
     * @param flag
     *            The new value of the flag.
     */
    public void setNotifyWhileDragging(boolean flag) 
    {
        this.notifyWhileDragging = flag;
    }

    private float getMinProgress() 
    {
        return normalizedToScreen(normalizedMinValue);
    }

    private float getMaxProgress() 
    {
        return normalizedToScreen(normalizedMaxValue);
    }

    /**
     * Converts a normalized value to a Number object in the value space between
     * absolute minimum and maximum.
     */
    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) 
    {
        double v = absoluteMinValuePrim + (absoluteMaxValuePrim - absoluteMinValuePrim)
                * normalized;
        return (T) numberType.toNumber(v);
    }

    /**
     * Converts the given Number value to a normalized double.
     * 
     * @param value
     *            The Number value to normalize.
     * @return The normalized double.
     */
    private double valueToNormalized(T value) 
    {
        if (0 == absoluteMaxValuePrim - absoluteMinValuePrim) 
        {
            // prevent division by zero, simply return 0.
            return 0d;
        }
        return (value.doubleValue() - absoluteMinValuePrim)
                / (absoluteMaxValuePrim - absoluteMinValuePrim);
    }

    /**
     * Converts a normalized value into screen space.
     * 
     * @param normalizedCoord
     *            The normalized value to convert.
     * @return The converted value in screen space.
     */
    public float normalizedToScreen(double normalizedCoord) 
    {
        if(orientation)
        {
            return (float) (padding + normalizedCoord * (getWidth() - 2 * padding));
        }
        else
        {
            return (float) (padding + normalizedCoord * (getHeight() - 2 * padding));
        }
    }

    /**
     * Converts screen space coordinates into normalized values.
     * 
     * @param screenCoord
     *            The coordinate in screen space to convert.
     * @return The normalized value.
     */
    private double screenToNormalized(float screenCoord) 
    {
        if(orientation)
        {
            if (getWidth() <= 2 * padding) 
            {
                // prevent division by zero, simply return 0.
                return 0d;
            } 
            else 
            {
                double result = (screenCoord - padding) / ((double) getWidth() - 2 * padding);
                return Math.min(1d, Math.max(0d, result));
            }
        }
        else
        {
            if (getHeight() <= 2 * padding) 
            {
                // prevent division by zero, simply return 0.
                return 0d;
            } 
            else 
            {
                double result = (screenCoord - padding) / ((double) getHeight() - 2 * padding);
                return Math.min(1d, Math.max(0d, result));
            }
        }
    }

    /**
     * Sets normalized min value to value so that 0 <= value <= normalized max
     * value <= 1. The View will get invalidated when calling this method.
     * 
     * @param value
     *            The new normalized min value to set.
     */
    public void setNormalizedMinValue(double value) 
    {
    	normalizedMinValue = Math.max(0d, Math.min(1d, Math.min(value, normalizedMaxValue)));
        updateNormalizedCenterImageValue();
        invalidate();
    }

    /**
     * Sets normalized max value to value so that 0 <= normalized min value <=
     * value <= 1. The View will get invalidated when calling this method.
     * 
     * @param value
     *            The new normalized max value to set.
     */
    public void setNormalizedMaxValue(double value) 
    {
    	normalizedMaxValue = Math.max(0d, Math.min(1d, Math.max(value, normalizedMinValue)));
        updateNormalizedCenterImageValue();
        invalidate();
    }

    /**
     * Sets the absolute min and max values and the number type derived from
     * the min value.
     */
    public void setMinAndMax(T minValue, T maxValue) 
    {
        this.absoluteMinValue = minValue;
        this.absoluteMaxValue = maxValue;
        this.absoluteMinValuePrim = minValue.doubleValue();
        this.absoluteMaxValuePrim = maxValue.doubleValue();
        this.numberType = NumberType.fromNumber(minValue);
    }

    /**
     * Sorts a coordinate on the slider axis into sections: 0 at or before the min thumb centre, 1
     * from there to the midpoint, 2 from the midpoint to the max thumb, 3 past the max thumb
     * within the view, and 4 beyond the view's length. delta absorbs float noise at the
     * boundaries.
     */
    private int whereIsTheTouchPoint(float x) 
    {
        float delta = 0.00001f;
        int type = -1;
        if(orientation)
        {
            final float leftThumbPos = getMinProgress();
            final float rightThumbPos = getMaxProgress();
            final float CenterImagePos = 0.5f * (rightThumbPos + leftThumbPos);
            float dif1 = x - leftThumbPos;
            float dif2 = x - rightThumbPos;
            if (dif1 < delta) 
            {
                type = 0;
            } 
            else if (dif1 > delta && dif2 < delta) 
            {
                float dif12 = x - CenterImagePos;
                if (dif12 < delta) 
                {
                    type = 1;
                } 
                else 
                {
                    type = 2;
                }
            } 
            else 
            {
                float dif3 =  (x - getWidth()) ;
                if (dif3 < delta) 
                {
                    type = 3;
                } 
                else 
                {
                    type = 4;
                }
            }
        }
        else// vertical, y is x
        {
            final float upThumbPos = getMinProgress();
            final float downThumbPos = getMaxProgress();
            final float CenterImagePos = 0.5f * (downThumbPos + upThumbPos);
            float dif1 = x - upThumbPos;
            float dif2 = x - downThumbPos;
            if (dif1 < delta) 
            {
                type = 0;
            } 
            else if (dif1 > delta && dif2 < delta) 
            {
                float dif12 = x - CenterImagePos;
                if (dif12 < delta) 
                {
                    type = 1;
                } 
                else 
                {
                    type = 2;
                }
            } 
            else 
            {
                float dif3 = (x - getHeight());
                if (dif3 < delta) 
                {
                    type = 3;
                }
                else
                {
                    type = 4;
                }
            }
        }
        return type;
    }

    /**
     * Maps the boxed type of the bounds to a constant and builds values of that type back from
     * doubles.
     */
    private enum NumberType {
        LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

        @SuppressLint("UseValueOf")
        public static <E extends Number> NumberType fromNumber(E value)
                throws IllegalArgumentException 
        {
            // Checked in order. A value of any other Number subclass reaches the exception.
            if ((value instanceof Long)) 
            {
                return LONG;
            }
            if ((value instanceof Double)) 
            {
                return DOUBLE;
            }
            if ((value instanceof Integer)) 
            {
                return INTEGER;
            }
            if ((value instanceof Float)) 
            {
                return FLOAT;
            }
            if ((value instanceof Short)) 
            {
                return SHORT;
            }
            if ((value instanceof Byte)) 
            {
                return BYTE;
            }
            if ((value instanceof BigDecimal)) 
            {
                return BIG_DECIMAL;
            }
            throw new IllegalArgumentException("Number class '"+ value.getClass().getName() + "' is not supported");
        }

        /**
         * Casts truncate toward zero and narrow types wrap on overflow, for example 200.0 gives
         * -56 as a Byte. BigDecimal receives the exact binary value of the double.
         */
        @SuppressLint("UseValueOf")
        public Number toNumber(double value) 
        {
            switch (this) {
                case LONG:
                    return new Long((long) value);
                case DOUBLE:
                    return value;
                case INTEGER:
                    return new Integer((int) value);
                case FLOAT:
                    return new Float(value);
                case SHORT:
                    return new Short((short) value);
                case BYTE:
                    return new Byte((byte) value);
                case BIG_DECIMAL:
                    return new BigDecimal(value);
                default:
                    break;
            }
            // Every constant has a case above, so this is reached only by a constant without one.
            throw new InstantiationError("can't convert " + this
                    + " to a Number object");
        }
    }

    /**
     * Reports typed values with the part code: -1 none, 0 centre, 1 min, 2 max. notify is false
     * during drags and true on release, tap or cancel. Nothing happens without a listener.
     */
    public void updateStatus(int pressedThumb, boolean notify)
    {
        if (listener != null)
        {
            listener.onRangeSeekBarValuesChanged(this,  getSelectedMinValue(), getSelectedMaxValue(), pressedThumb, notify);
        }
    }

    private void updateNormalizedCenterImageValue()
    {
        // Example: min 0.2 and max 0.6 give 0.4.
        normalizedCenterImageValue = normalizedMinValue + (normalizedMaxValue - normalizedMinValue)*0.5;
    }


    /**
     * Shows the centre handle only on two-thumb sliders when the pixel gap between the thumbs'
     * inner edges exceeds a dimension resource. Example: thumbs at 100 and 200 with half width 15
     * leave 115..185, a gap of 70, which shows the handle against a minimum of 40.
     */
    private boolean centerImageNeedToShow()
    {
        boolean flag = false;
        if (isTwoThumbSlider)
        {
            float x_min = normalizedToScreen(normalizedMinValue)+thumbHalfWidth;
            float x_max = normalizedToScreen(normalizedMaxValue)-thumbHalfWidth;
            float currentRange = x_max-x_min;

            float minPixelsRange = context.getResources()
                    .getDimension(R.dimen.metric_slider_selector_min_distance_between_two_thumbs);
            
            if ( currentRange > (minPixelsRange) )
            {
                flag = true;
            }
        }
        return flag;
    }

    public float getHalfThumbHeight()
    {
        return thumbHalfHeight;
    }

    public float getHalfThumbWidth()
    {
        return thumbHalfWidth;
    }
    public float getHalfCenterImageWidth()
    {
        return centerImageHalfWidth;
    }
    public float gethalfCenterImageHeight() 
    {
        return centerImageHalfHeight;
    }
    /**
     * Exact comparisons hold because the setters and the centre drag clamp to exactly 0 and 1.
     */
    private boolean reachLeftEnd() 
    {
        return normalizedMinValue == 0;
    }

    private boolean reachRightEnd()
    {
        return normalizedMaxValue == 1;
    }

    public void setDismissPopUpWindow(boolean dismiss)
    {
        this.dismissPopUpWindow = dismiss;
    }

    public boolean getDismissPopUpWindowFlag() 
    {
        return dismissPopUpWindow;
    }

    /**
     * Ends a press from outside the touch stream, such as when another component takes over. It
     * does not notify the listener and acts only while a part is held.
     */
    public void unTouch() 
    {
        int touched = whichThumbIsPressed();
        if (touched != -1) 
        {
            onStopTrackingTouch();
            setPressed(false);

            lastNormalizedMaxValue = normalizedMaxValue;
            lastNormalizedMinValue = normalizedMinValue;
            if (isTwoThumbSlider)
            {
                lastPressedThumb = pressedThumb;
            }
            pressedThumb = null;

            invalidate();
        }
    }

    /**
     * Disabled views return false so the event is not consumed. Every other event returns true.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
        if (!isEnabled()) 
        {
            return false;
        }

        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK)
        {
        case MotionEvent.ACTION_DOWN:
            setPressed(true);
            // Snapshot before anything moves, so a listener comparing with rangeIsChanged during
            // this gesture measures from the press.
            lastNormalizedMaxValue = normalizedMaxValue;
            lastNormalizedMinValue = normalizedMinValue;

            if(orientation)
            {
                mDownMotionPoint = event.getX();
            }
            else
            {
                mDownMotionPoint = event.getY();
            }

            // A touch away from every part starts no tracking. The release then handles it as a
            // tap.
            pressedThumb = evalPressedThumb(event);
            // Only handle thumb presses.
            if (pressedThumb == null) 
            {
                break;
            }
            // Order: mark dragging, jump the part to the finger, stop parents from intercepting,
            // then notify without a server update.
            onStartTrackingTouch();
            trackTouchEvent(event);
            attemptClaimDrag();
            updateStatus(whichThumbIsPressed(),false);
            break;
        case MotionEvent.ACTION_UP:

            if(pressedThumb != null)
            {
                trackTouchEvent(event);
                onStopTrackingTouch();
                updateStatus(whichThumbIsPressed(),true);
            }
            else// when the user touch on empty area
            {
                int thumbToMove = -1;
                int x;
                if(orientation)
                    x = (int)event.getX();
                else
                    x = (int)event.getY();
                int Section = whereIsTheTouchPoint(x);
                boolean send_to_server = false;
                switch(Section)
                {
                case 0:
                    setNormalizedMinValue(screenToNormalized(x));
                    send_to_server = true;
                    // thumbToMove uses the same codes as whichThumbIsPressed: 1 for min, 2 for
                    // max.
                    thumbToMove = 1;
                    break;
                case 1:
                    if(!isTwoThumbSlider)// single_slider jump to x
                    {
                        setNormalizedMinValue(screenToNormalized(x));
                        send_to_server = true;
                        thumbToMove = 1;
                        break;
                    }
                    break;
                case 2:
                    if (!isTwoThumbSlider)// single_slider
                    {
                        setNormalizedMinValue(screenToNormalized(x));
                        send_to_server = true;
                        thumbToMove = 1;
                        break;
                    }
                    break;
                case 3:
                    if(!isTwoThumbSlider)
                    {
                        setNormalizedMinValue(screenToNormalized(x));
                        thumbToMove = 1;
                    }
                    else
                    {
                        setNormalizedMaxValue(screenToNormalized(x));
                        thumbToMove = 2;
                    }
                    send_to_server = true;
                    break;
                default:
                    break;
                }
                if(send_to_server)
                {
                    updateStatus(thumbToMove, true);
                }  
            }


            // Snapshot taken after the listener call, so during the release notification
            // rangeIsChanged still compares with the positions at the press.
            setPressed(false);
            lastNormalizedMaxValue = normalizedMaxValue;
            lastNormalizedMinValue = normalizedMinValue;
            if (isTwoThumbSlider)
            {
                lastPressedThumb = pressedThumb;
            }
            pressedThumb = null;
            break;

        case MotionEvent.ACTION_MOVE:
            if (pressedThumb != null)
            {
                // The centre handle always drags. A thumb drag is limited below while the thumbs
                // overlap.
                if (pressedThumb.equals(Thumb.CENTER_HANDLER))
                {
                    trackTouchEvent(event);
                    attemptClaimDrag();
                    updateStatus(whichThumbIsPressed(),false);
                }
                else
                {
                        boolean dragThumb = false;
                        if (isTwoThumbSlider)
                        {
                            double x;
                            if(orientation)
                                x = event.getX();
                            else
                                x = event.getY();

                            // true when the finger is now past the press point toward the max end,
                            // right or down.
                            boolean isRighForword = (mDownMotionPoint-x<0);// dragging from left to right

                            twoThumbsOverlap = twoThumbsAreOverlapped();
                            // Example: overlapped at 0.5 after MIN_THUMB was last released,
                            // dragging toward max is blocked and dragging toward min moves the
                            // thumb. With no last thumb recorded, overlapped thumbs do not move at
                            // all.
                            if(lastPressedThumb != null)
                            {
                                // overlapped thumbs may not be dragged further in the direction of the last pressed thumb
                                if ((lastPressedThumb.equals(Thumb.MIN_THUMB) && isRighForword) || (lastPressedThumb.equals(Thumb.MAX_THUMB) && !isRighForword))
                                {
                                    dragThumb = false;
                                }
                                else
                                {
                                	dragThumb = true;
                                }
                            }
                        }

                        if (!twoThumbsOverlap || (twoThumbsOverlap && dragThumb))
                        {
                            trackTouchEvent(event);
                            attemptClaimDrag();
                            updateStatus(whichThumbIsPressed(),false);
                        }
                   
                }
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            if (mIsDragging) 
            {
                trackTouchEvent(event);
                onStopTrackingTouch();
                setPressed(false);
            }
            // The notification is sent with notify true even when nothing was pressed. The dismiss
            // flag is true only while that call runs.
            dismissPopUpWindow = true;
            updateStatus(whichThumbIsPressed(),true);
            dismissPopUpWindow = false;
            lastNormalizedMaxValue = normalizedMaxValue;
            lastNormalizedMinValue = normalizedMinValue;
            invalidate();
            break;

        case MotionEvent.ACTION_POINTER_DOWN: {
            // The axis coordinate comes from the first pointer, while the active id is taken from
            // the newest pointer.
            final int index = event.getPointerCount() - 1;
            if(orientation)
            {
                mDownMotionPoint = event.getX();
            }
            else
            {
                mDownMotionPoint = event.getY();
            }
            mActivePointerId = event.getPointerId(index);
            invalidate();
            break;
        }

        case MotionEvent.ACTION_POINTER_UP:
            onSecondaryPointerUp(event);
            invalidate();
            break;
        }
        return true;
    }

    private final void onSecondaryPointerUp(MotionEvent ev) 
    {
        // Example: action 0x0106 masks to 0x0100 and shifts to pointer index 1.
        final int pointerIndex = (ev.getAction() & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT;

        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == mActivePointerId) 
        {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mDownMotionX = ev.getX(newPointerIndex);
            mActivePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    /**
     * Codes follow updateStatus: -1 none, 0 centre, 1 min, 2 max.
     */
    private int whichThumbIsPressed()
    {
        int type = -1;
        if(pressedThumb != null)
        {
        	switch (pressedThumb) 
            {
            case CENTER_HANDLER:
                type = 0;
                break;
            case MIN_THUMB:
                type = 1;
                break;
            case MAX_THUMB:
                type = 2;
                break;
            default:
                break;
            }
        }
        return type;
    }

    /**
     * Tracks touch screen events for the purpose of dragging the selected
     * thumb.
     * 
     * @param event
     *            The motion event.
     */
    private final void trackTouchEvent(MotionEvent event) 
    {
        float x;
        if(orientation)
            x = event.getX();
        else
            x = event.getY();
        
        // Constant first, so a null pressedThumb simply fails every test.
        if (Thumb.CENTER_HANDLER.equals(pressedThumb)) 
        {
            float dif = (float) (screenToNormalized(x) - normalizedCenterImageValue);
            // Empty branches: a selection already at an end ignores drags further outward.
            if(reachLeftEnd() == true && dif < 0);
                else if(reachRightEnd() == true && dif > 0);
                else
                {
                    // Example: min 0.2, max 0.4, centre 0.3 and finger at 0.9 give a difference of
                    // 0.6, capped at 1 - 0.4 = 0.6, so the selection becomes 0.8..1.0.
                    float dif1 = (float) (screenToNormalized(x) - normalizedCenterImageValue) ;
                    // Both ends shift by the distance from the centre to the touch, so a drag
                    // keeps the width. The shift is limited so neither end passes 0 or 1, and
                    // the leading end moves first so the other end is not capped by its old
                    // position.
                    double shift = Math.max(-normalizedMinValue, Math.min(dif1, 1d - normalizedMaxValue));
                    if (shift > 0)
                    {
                        setNormalizedMaxValue(normalizedMaxValue + shift);
                        setNormalizedMinValue(normalizedMinValue + shift);
                    }
                    else
                    {
                        setNormalizedMinValue(normalizedMinValue + shift);
                        setNormalizedMaxValue(normalizedMaxValue + shift);
                    }
                }
        } 
        else if (Thumb.MIN_THUMB.equals(pressedThumb))
        {
            setNormalizedMinValue(screenToNormalized(x));
        }
        else if (Thumb.MAX_THUMB.equals(pressedThumb)) 
        {
            setNormalizedMaxValue(screenToNormalized(x));
        }
    }

    /**
     * Tries to claim the user's drag motion, and requests disallowing any
     * ancestors from stealing events in the drag.
     */
    private void attemptClaimDrag()
    {
        if (getParent() != null) 
        {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * This is called when the user has started touching this widget.
     */
    void onStartTrackingTouch() 
    {
        mIsDragging = true;
    }

    /**
     * This is called when the user either releases his touch or the touch is
     * canceled.
     */
    void onStopTrackingTouch() 
    {
        mIsDragging = false;
    }

    /**
     * The height spec is ignored and the height is the taller thumb bitmap. Example: padding 20
     * and thumb 40 give a minimum of 80. An AT_MOST or EXACTLY width of 300 yields 300, and one of
     * 50 still yields 80.
     */
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec,int heightMeasureSpec) 
    {
        // Use the minimum required width, or the given size if larger and not unspecified.
        int width = (int) getMinRequiredWidth();
        int mWidth = View.MeasureSpec.getMode(widthMeasureSpec);
        if (mWidth != View.MeasureSpec.UNSPECIFIED) 
        {
            mWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            width = Math.max(width, mWidth);
        }
        int height = Math.max(thumbImage.getHeight(), thumbPressedImage.getHeight());
        setMeasuredDimension(width, height);
    }

    public float getMinRequiredWidth()
    {
        // Padding on both ends plus one full thumb, enough for the thumbs to sit at both ends.
        float mWidth = padding * 2 + Math.max(thumbImage.getWidth(),thumbPressedImage.getWidth());
            return mWidth;
    }

    /**
     * @return The normalized progress (0-1)
     */
    public double getProgressForSingleThumbSlider() 
    {
        return normalizedMinValue;
    }

    public double getNormalizedMinValue() 
    {
        return normalizedMinValue;
    }

    public double getNormalizedMaxValue() 
    {
        return normalizedMaxValue;
    }

    public double getNormalizedCenterImageValue()
    {
        return normalizedCenterImageValue;
    }

    public double getLastNormalizedMinValue()
    {
        return lastNormalizedMinValue;
    }

    public double getLastNormalizedMaxValue() 
    {
        return lastNormalizedMaxValue;
    }

    private boolean isMetricSliderSelector()
    {
        return selectorTag!=null && selectorTag.equals("MetricSliderSelector");
    }

    /**
     * Reports whether the positions moved from the last snapshot by at least one unit. The unit
     * depends on the selector and type. For example, Integer bounds of range 100 at 0.251 and
     * 0.259 both give 25, so nothing has changed. Byte and BigDecimal bounds fall to default and
     * always report unchanged.
     */
    public boolean rangeIsChanged()
    {
        double range = absoluteMaxValuePrim-absoluteMinValuePrim;
        double minDif = 0;
        double maxDif = 0;
        boolean changed = false;
        
        
        if (isMetricSliderSelector())
        {

            // Metric rules: entering or leaving the full-range unset state always counts, and
            // staying in it never does.
            if ( (lastNormalizedMinValue==0 && lastNormalizedMaxValue==1) && (!(normalizedMinValue==0 && normalizedMaxValue==1)) )
            {
                changed = true;
            }
            else if ( (!(lastNormalizedMinValue==0 && lastNormalizedMaxValue==1)) && (normalizedMinValue==0 && normalizedMaxValue==1) )
            {
                changed = true;
            }
            else if ( (lastNormalizedMinValue==0 && lastNormalizedMaxValue==1) && (normalizedMinValue==0 && normalizedMaxValue==1) )
            {

            }
            else if ( (lastNormalizedMaxValue==0) && (normalizedMaxValue==0) )
            {

            }
            else if ( (lastNormalizedMinValue==1) && (normalizedMinValue==1) )
            {
                
            }
            else if ( (lastNormalizedMaxValue==0) && (normalizedMaxValue!=0) )
            {
                changed = true;
            }
            
            else if ( (lastNormalizedMinValue==1) && (normalizedMinValue!=1) )
            {
                changed = true;
            }
            else if ( (lastNormalizedMaxValue!=0) && (normalizedMaxValue==0) )
            {
                changed = true;
            }
            else if ( (lastNormalizedMinValue!=1) && (normalizedMinValue==1) )
            {
                changed = true;
            }
            else
            {
                // Value (Generic) and percent modes compare positions in hundredths of the
                // absolute range. Example: range 10, min 0.30 to 0.301 gives 300 vs 301, a
                // difference of 1, so it has changed. Rank mode counts in range+1 buckets, so only
                // a move into another rank counts.
                switch (qualifyOnValueOrRankOrPercent) 
                {
                    case  EnumWebFunctionType.WebFunctionTypeGeneric:
                    case  EnumWebFunctionType.WebFunctionTypePercentQual:
                        {
                            minDif = Math.abs((long)(100.0*normalizedMinValue*(range)) - (long)(100.0*lastNormalizedMinValue*(range)));
                            maxDif = Math.abs((long)(100.0*normalizedMaxValue*(range)) - (long)(100.0*lastNormalizedMaxValue*(range)));
                        }
                        break;
                    case  EnumWebFunctionType.WebFunctionTypeRankQual:
                        {
                            // Example: range 9 becomes 10 buckets, and positions 0.25 and 0.28
                            // both fall in bucket 2, so nothing has changed.
                            range+=1;
                            minDif = Math.abs((int)(normalizedMinValue*(range)) - (int)(lastNormalizedMinValue*(range)));
                            maxDif = Math.abs((int)(normalizedMaxValue*(range)) - (int)(lastNormalizedMaxValue*(range)));
                        }
                        break;                  
                    default:
                        break;
                }
            }
        }
        else
        {
            switch (numberType) 
            {
                case LONG:
                case SHORT:
                case INTEGER:
                {

                    minDif = Math.abs((long)(normalizedMinValue*(range)) - (long)(lastNormalizedMinValue*(range)));
                    maxDif = Math.abs((long)(normalizedMaxValue*(range)) - (long)(lastNormalizedMaxValue*(range)));
                }   
                break;
                case DOUBLE:
                case FLOAT:
                {
                    // Hundredths of a unit: range 1 with min 0.301 and 0.309 gives 30 both times,
                    // so nothing has changed.
                    minDif = Math.abs((int)(100.0*normalizedMinValue*(range)) - (int)(100.0*lastNormalizedMinValue*(range)));
                    maxDif = Math.abs((int)(100.0*normalizedMaxValue*(range)) - (int)(100.0*lastNormalizedMaxValue*(range)));
                }   
                break;
                default:
                    break;
            }
        }
        if (!changed)
        {
            changed = ( minDif >=1 || maxDif >=1 );
        }
        return changed;
    }

    /**
     * The full range counts as unset, and unset selections are drawn dimmed.
     */
    public boolean unset()
    {
        return this.normalizedMinValue==0 && this.normalizedMaxValue==1;
    }
    /**
     * Draw order is track, coloured selection, min thumb, centre handle, then max thumb. The max
     * thumb is drawn last, so it sits on top when the thumbs overlap.
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected synchronized void onDraw(Canvas canvas) 
    {
        super.onDraw(canvas);
        
        
        paint.setAntiAlias(true);
        if (IS_MULTI_COLORED)
        {
            // Each segment spans the vertical middle of the view, lineHeight thick, along the
            // width only.
            RectF rectR = new RectF(padding, 0.5f * (getHeight() - lineHeight),
                    normalizedToScreen(normalizedMinValue), 0.5f * (getHeight() + lineHeight));
            paint.setColor(LEFT_COLOR);
            canvas.drawRect(rectR, paint);

            RectF rectY = new RectF(padding, 0.5f * (getHeight() - lineHeight),
                    getWidth() - (padding), 0.5f * (getHeight() + lineHeight));
            rectY.left = normalizedToScreen(normalizedMinValue);
            rectY.right = normalizedToScreen(normalizedMaxValue);
            paint.setColor(MIDDLE_COLOR);
            canvas.drawRect(rectY, paint);

            RectF rectG = new RectF(normalizedToScreen(normalizedMaxValue), 0.5f * (getHeight() - lineHeight),
                    getWidth() - (padding), 0.5f * (getHeight() + lineHeight));
            paint.setColor(RIGHT_COLOR);
            canvas.drawRect(rectG, paint);
        }
        else
        {
        
            RectF[] rects = new RectF[2];

            
            int myHeight;
            int myWidth;

            if(orientation)
            {
                myHeight = getHeight();
                myWidth = getWidth();
            }
            else
            {
                // Width and height are exchanged so the same rectangle formulas measure along the
                // slider axis.
                myHeight = getWidth();
                myWidth = getHeight();
            }

            // The upper band runs from the top of the track to half its thickness, and the lower
            // band covers the rest.
            rects[0] = new RectF(padding, 0.5f * (myHeight - lineHeight),
                myWidth - padding, 0.5f * (myHeight - lineHeight) + context.getResources()
                        .getDimension(R.dimen.slider_selector_track_half_height));
            rects[1] = new RectF(padding, 0.5f * (myHeight - lineHeight) + context.getResources()
                    .getDimension(R.dimen.slider_selector_track_half_height), myWidth - padding,
                    0.5f * (myHeight - lineHeight) + lineHeight);

            
            paint.setColor(UP_TRACK_LINE_COLOR);
            // Alpha is set after the colour because setColor replaces the alpha too. 77 of 255
            // gives a faint track.
            paint.setAlpha(77);
            canvas.drawRect(rects[0], paint);

            paint.setColor(DOWN_TRACK_LINE_COLOR);
            paint.setAlpha(77);
            canvas.drawRect(rects[1], paint);

            if (this.isTwoThumbSlider)
            {
                boolean needColorOnTrack = !unset() || (unset() && selectAll );
                if ( needColorOnTrack )
                {

                    
                        // Both bands get the same colour, so the selection covers the full track
                        // thickness.
                        for(int i = 0;i < 2;i++)
                        {   
                            // reset drops the track alpha so the selection uses SINGLE_COLOR's own
                            // alpha.
                            paint.reset();
                            paint.setColor(SINGLE_COLOR);
                            if (include)
                            {
                                rects[i].left = normalizedToScreen(normalizedMinValue);
                                rects[i].right = normalizedToScreen(normalizedMaxValue);
                                canvas.drawRect(rects[i], paint);
                            }
                            else
                            {
                                rects[i].left = normalizedToScreen(0);
                                rects[i].right = normalizedToScreen(normalizedMinValue);
                                canvas.drawRect(rects[i], paint);

                                rects[i].left = normalizedToScreen(normalizedMaxValue);
                                rects[i].right = normalizedToScreen(1);
                                canvas.drawRect(rects[i], paint);
                            }
                        }
                }
            }
        }

        drawThumb(normalizedToScreen(normalizedMinValue), Thumb.MIN_THUMB.equals(pressedThumb), canvas);
        if (centerImageNeedToShow())
        {
            drawCenterImage(normalizedToScreen(normalizedCenterImageValue), canvas);
        }
        if (isTwoThumbSlider)
        {
            drawThumb(normalizedToScreen(normalizedMaxValue), Thumb.MAX_THUMB.equals(pressedThumb), canvas);
        }

        // Clearing the flag here makes setAllFlag affect only the next draw.
        selectAll = false;
    }
    /**
     * Only the normalized positions are saved. Bounds, mode and flags must be set again by the
     * owner.
     */
    @Override
    protected Parcelable onSaveInstanceState()
    {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        bundle.putDouble("MIN", normalizedMinValue);
        bundle.putDouble("MAX", normalizedMaxValue);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcel) 
    {
        // Assumes the Bundle built by onSaveInstanceState. Positions are restored without clamping
        // or a redraw, and the last* snapshots keep their old values.
        final Bundle bundle = (Bundle) parcel;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        normalizedMinValue = bundle.getDouble("MIN");
        normalizedMaxValue = bundle.getDouble("MAX");
        updateNormalizedCenterImageValue();
    }

    /**
     * Centres the handle bitmap on the axis coordinate and on the middle of the cross axis. It is
     * dimmed while unset unless selectAll is set.
     */
    private void drawCenterImage(float screenCoord, Canvas canvas)
    {
        int myHeight;

        if(orientation)
        {
            myHeight = getHeight();
        }
        else
        {
            myHeight = getWidth();
        }
        if(unset() == true && !selectAll)
        {
            paint.reset();
            paint.setColor(DOWN_TRACK_LINE_COLOR);
            paint.setAlpha(77);
            canvas.drawBitmap(centerImage, screenCoord - centerImageWidth * 0.5f,
                0.5f * myHeight - centerImageHeight * 0.5f, paint);
        }
        else
        {
        	canvas.drawBitmap(centerImage, screenCoord - centerImageWidth * 0.5f,
                    0.5f * myHeight - centerImageHeight * 0.5f, null);
        }

    }

    /**
     * Uses the pressed bitmap's half width while the thumb is held, so the larger image stays
     * centred on the position.
     */
    private void drawThumb(float screenCoord, boolean pressed, Canvas canvas)
    {
        int myHeight;
        if(orientation)
        {
            myHeight = getHeight();
        }
        else
        {
            myHeight = getWidth();
        }
        float halfWidth;
        if (pressed) 
        {
            halfWidth = pressThumbHalfWidth;
        }
        else
        {
            halfWidth = thumbHalfWidth;
        }
        // Dimmed when a two-thumb slider is unset and not forced to full colour, or when a single
        // slider is flagged unset.
        if( ( isTwoThumbSlider && unset() && (!selectAll) ) || ( !isTwoThumbSlider && singelSliderSelectorIsUnset ) )
        {
            paint.reset();
            paint.setColor(DOWN_TRACK_LINE_COLOR);
            paint.setAlpha(77);
            canvas.drawBitmap(pressed ? thumbPressedImage : thumbImage, screenCoord - halfWidth, myHeight*0.5f - halfWidth,paint);
            if(singelSliderSelectorIsUnset)
            {
                singelSliderSelectorIsUnset = false;
            }
        }
        else
        	canvas.drawBitmap(pressed ? thumbPressedImage : thumbImage, screenCoord - halfWidth, myHeight*0.5f - halfWidth,null);
    }

    /**
     * pressedThumb uses the part codes -1, 0, 1, 2. updateServer is true on release, tap or cancel
     * and false during drags.
     */
    public static interface OnRangeSeekBarChangeListener<T> 
    {
        public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
                T minValue, T maxValue, int pressedThumb, boolean updateServer);
    }

    /**
     * Forces the next draw to colour a full-range selection instead of dimming it.
     */
    public void setAllFlag(boolean flag) 
    {
        this.selectAll = flag;
        invalidate();
    }


    public enum Thumb 
    {
        MIN_THUMB, MAX_THUMB,CENTER_HANDLER
    }

    /**
     * Thumbs take precedence over the centre handle. When both thumbs are under the finger, the
     * thumb held last wins. Without one, a press in the far half picks min and a press in the near
     * half picks max. The setters' clamps leave the min thumb as the only one that can move when
     * both sit at the max end, and the max thumb the only one at the min end.
     */
    private Thumb evalPressedThumb(MotionEvent event) 
    {
        Thumb result = null;
        boolean minThumbPressed = isMinThumbPressed(event);
        boolean maxThumbPressed = isMaxThumbPressed(event);
        boolean centerImagePressed = isCenterHandlerPressed(event);

        if (minThumbPressed && maxThumbPressed) 
        {
            if (lastPressedThumb != null) 
            {
                result = lastPressedThumb;
            }
            else
            {
                int mm;
            	if(orientation)
                    mm = (int)event.getX();
                else
                    mm = (int)event.getY();

            	if(orientation)
            	{
                    // Example: width 300 and x 200 give 0.667, so the min thumb is picked.
                    if (mm*1.0/getWidth()>0.5)
                    {
                        result = Thumb.MIN_THUMB;
                    }
                    else
                    {
                        result = Thumb.MAX_THUMB;
                    }
                }
                else
                {
                	if (mm*1.0/getHeight()>0.5) //vertical orientation
                    {
                        result = Thumb.MIN_THUMB;
                    }
                    else
                    {
                        result = Thumb.MAX_THUMB;
                    }
                }
            } 
        } 
        else if (minThumbPressed) 
        {
            result = Thumb.MIN_THUMB;
        } 
        else if (maxThumbPressed) 
        {
            result = Thumb.MAX_THUMB;
        } 
        else if (centerImagePressed) 
        {
            result = Thumb.CENTER_HANDLER;
        }

        return result;
    }

    /**
     * Inclusive box test around a centre, with half sizes truncated to int. Thumbs use their own
     * half sizes, exchanged in vertical mode. The centre handle uses a square of its larger half
     * side.
     */
    private boolean inRect(int x, int y   ,int cx, int cy,boolean isThumb)
    {
        
        int halfHeight = 0;
        int halfWidth = 0;
        if (orientation)
        {
            if (isThumb)
            {
                halfHeight = (int)getHalfThumbHeight();
                halfWidth = (int)getHalfThumbWidth();
            }
            else
            {
                halfWidth = (int) gethalfCenterImageHeight();
                halfHeight = (int) getHalfCenterImageWidth();

                halfWidth = Math.max(halfHeight, halfWidth);
                halfHeight = halfWidth;
            }
        }
        else
        {
        	if (isThumb)
            {
                halfHeight = (int)getHalfThumbWidth();
                halfWidth = (int)getHalfThumbHeight();
            }
            else
            {
                halfHeight = (int) gethalfCenterImageHeight();
                halfWidth = (int) getHalfCenterImageWidth();
                halfHeight = Math.max(halfHeight, halfWidth);
                halfWidth = halfHeight;
            }
        }
        
        return (x>=(cx-halfWidth) && x<= (cx+halfWidth))  &&  (y>=(cy-halfHeight) && y<= (cy+halfHeight));
    }

    /**
     * The centre along the axis comes from the part's normalized position, and the cross-axis
     * centre is the middle of the view.
     */
    private boolean thumbOrCenterHandlerIsPressed(MotionEvent event, Thumb thumb) 
    {
        int cx = 0,cy = 0;
        int x = (int) event.getX();
        int y = (int) event.getY();
        boolean isThumb = true;

        switch (thumb)
        {
            case MIN_THUMB:
            {
                if (orientation)
                {
                    cx = (int) normalizedToScreen(normalizedMinValue);
                }
                else
                {
                    cy = (int) normalizedToScreen(normalizedMinValue);
                }
            }
            break;
        
        case MAX_THUMB:
            if (orientation)
            {
                cx = (int) normalizedToScreen(normalizedMaxValue);
            }
            else
            {
                cy = (int) normalizedToScreen(normalizedMaxValue);
            }
            break;
        case CENTER_HANDLER:
            if (orientation)
            {
                cx = (int) normalizedToScreen(normalizedCenterImageValue);
            }
            else
            {
                cy = (int) normalizedToScreen(normalizedCenterImageValue);
            }
            isThumb = false;
            break;
        default:
            break;
        }
        
        if(orientation)
        {
            cy = (int)(0.5f*getHeight());
        }
        else
        {
        	cx = (int)(0.5f*getWidth());
        }
        return inRect(x, y, cx, cy,isThumb);
    }

    private boolean isMinThumbPressed(MotionEvent event)
    {
        return thumbOrCenterHandlerIsPressed(event, Thumb.MIN_THUMB);
    }

    /**
     * Returns true if this is a two-thumb slider and its max thumb is pressed,
     * false otherwise.
     */
    private boolean isMaxThumbPressed(MotionEvent event) 
    {
        return isTwoThumbSlider && thumbOrCenterHandlerIsPressed(event, Thumb.MAX_THUMB);
    }

    private boolean isCenterHandlerPressed(MotionEvent event) 
    {
        // The handle can be grabbed only while it is drawn, so a narrow selection moves only by
        // its thumbs.
        return isTwoThumbSlider && centerImageNeedToShow()
                && thumbOrCenterHandlerIsPressed(event, Thumb.CENTER_HANDLER);
    }
}
