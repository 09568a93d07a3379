/*
 * Draws translucent circular map-marker icons and wraps them as Google Maps BitmapDescriptors. One
 * shared instance keeps a square scratch bitmap and canvas sized from the largest bubble radius,
 * and reuses them until that size changes. Each render clears the bitmap, paints a filled circle
 * and then an outline ring, and crops the top-left square that fits the requested radius. Setters
 * change the defaults used by the single-argument render, while the four-argument render overrides
 * them and leaves the paints holding its colour and stroke.
 */
package com.ralrerix.android.ui.view.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public class BubbleMarkerIconFactory
{
    private static BubbleMarkerIconFactory instance;
    private Context context;
    private Paint mPaint;
    private Paint bPaint;
    private Canvas canvas;
    private Bitmap bubbleBitmap;

    private BitmapDescriptor bubbleBD;
    private int radius;
    private int color;
    private boolean selected;
    /**
     * Reapplied after every setColor, because setColor also replaces the alpha channel; the
     * default colour carries alpha 0.
     */
    private int alpha = 127;
    /**
     * Margin in dp between the circle and the bitmap edge, so the centre sits at radius + OFFSET
     * and a 4 dp ring is not clipped.
     */
    private final static int OFFSET = 4;

    public final static int MAX_BUBBLE_RADIUS = 25;//maxBubbleRadius
    public final static int MIN_BUBBLE_RADIUS = 7;//minBubbleRadius
    /**
     * singleton
     */
    public static BubbleMarkerIconFactory getInstance(Context context)
    {
        // Only the first caller's context is kept; contexts passed later are ignored.
        if (instance == null)
        {
            instance = new BubbleMarkerIconFactory(context);
            instance.init();
        }
        return instance;
    }

    private BubbleMarkerIconFactory(Context context)
    {
        this.context = context;
    }

    private void init()
    {
        radius = MIN_BUBBLE_RADIUS;
        color = 0xFE766A;
        selected = false;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(0f);
        mPaint.setColor(color);
        mPaint.setAlpha(alpha);

        bPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bPaint.setStyle(Paint.Style.STROKE);
        bPaint.setColor(Color.TRANSPARENT);
        bPaint.setStrokeWidth(convertDpToPx(1));
        bPaint.setAlpha(alpha);
    }

    public void setRadius(int radius)
    {
        this.radius = radius;
    }
    public void setBubbleColor(int color)
    {
        this.color = color;
        mPaint.setColor(this.color);
        mPaint.setAlpha(alpha);
    }
    public void setSelected(boolean selected)
    {
        this.selected = selected;
        if (this.selected)
        {
            bPaint.setColor(0xFFFFFF);
            bPaint.setStrokeWidth(convertDpToPx(4));
        }
        else
        {
            bPaint.setColor(Color.TRANSPARENT);
            bPaint.setStrokeWidth(convertDpToPx(1));
        }
        bPaint.setAlpha(alpha);
    }

    public BitmapDescriptor toBitmapBD(int maxBubbleSize)
    {
        return toBitmapBD(radius, color, selected, maxBubbleSize);
    }

    public BitmapDescriptor toBitmapBD(int radius, int color, boolean selected, int maxBubbleSize)
    {
        // Reallocates only when the needed width changes, e.g. maxBubbleSize 25 at density 2 gives
        // 2*(25+4) = 58 dp, which is 116 px.
        if (bubbleBitmap == null || bubbleBitmap.getWidth() != convertDpToPx(2 * (maxBubbleSize + OFFSET)))
        {
            bubbleBitmap = Bitmap.createBitmap(convertDpToPx(2 * (maxBubbleSize + OFFSET)),
                    convertDpToPx(2 * (maxBubbleSize + OFFSET)),
                    Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bubbleBitmap);
        }
        // The bitmap is reused, so it is cleared first or the previous bubble would show through.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        mPaint.setColor(color);
        if (selected)
        {
            bPaint.setColor(0xFFFFFF);
            bPaint.setStrokeWidth(convertDpToPx(4));
        }
        else
        {
            bPaint.setColor(Color.TRANSPARENT);
            bPaint.setStrokeWidth(convertDpToPx(1));
        }
        mPaint.setAlpha(alpha);
        bPaint.setAlpha(alpha);

        // Fill is drawn before the ring so the outline lies on top.
        canvas.drawCircle(convertDpToPx(radius + OFFSET),
                convertDpToPx(radius + OFFSET), convertDpToPx(radius), mPaint);//must be in pixel
        canvas.drawCircle(convertDpToPx(radius + OFFSET),
                convertDpToPx(radius + OFFSET), convertDpToPx(radius), bPaint);//must be in pixel
        // Radius 7 at density 2 crops 2*(7+4) = 22 dp, which is 44 px; the radius must not exceed
        // maxBubbleSize, or the crop is larger than the bitmap and createBitmap throws.
        Bitmap bubble = Bitmap.createBitmap(bubbleBitmap, 0, 0,
                convertDpToPx(2 * (radius + OFFSET)), convertDpToPx(2 * (radius + OFFSET)));
        bubbleBD = BitmapDescriptorFactory.fromBitmap(bubble);
        return bubbleBD;
    }

    private int convertDpToPx(float dp)
    {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, e.g. 1 dp at density 1.5 gives 2 px.
        int px = (int) (dp * scale + 0.5);
        return px;
    }
}
