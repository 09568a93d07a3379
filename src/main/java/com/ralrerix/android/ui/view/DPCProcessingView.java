/*
 * Shows a busy animation: a single key bitmap cross-fades across three evenly spaced slots in a
 * row, with a localized processing label centred below. A runnable on a Handler reposts itself and
 * advances a fade step every 166 ms. Every sixth step moves the highlight to the next slot,
 * wrapping after the third. onDraw reads the step and slot counters that the runnable and
 * setVisibility write. Attaching while visible, or switching to visible, starts the loop;
 * detaching or a change away from visible cancels it.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.ralrerix.android.websdk.R;

public class DPCProcessingView extends View {
    private static final long ALPHA_STEP_DURATION_MS = 166;
    private static final long ALPHA_DURATION_MS = 1000;
    private static final int ALPHA_STEPS = 6;
    /**
     * 255 / 6 = 42, so the two alphas in a step always sum to 6 * 42 = 252, just under opaque.
     */
    private static final int ALPHA_INCREMENT = 0xFF / ALPHA_STEPS;
    private static final int IMAGE_COUNT = 3;
    private static final int IMAGE_SPACE = 10;
    private static final float TEXT_SIZE = 16f;
    private static final int TEXT_COLOR = 0xFF888888;
    private Paint alphaPaint;
    private Paint textPaint;
    private Bitmap keyImage;
    private String text;
    private Rect textBoundary;
    private Runnable alphaRunnable;
    private Handler alphaTimerHandler;
    /**
     * Horizontal distance between slots. init sets it to image width plus spacing, and onMeasure
     * widens it to spread the slots across the measured width.
     */
    private int offset;
    private int imageSpace;
    private int currentStep;
    private int currentImage;

    private void init() {
        Resources hdpiResources = getResources();
        DisplayMetrics DM = hdpiResources.getDisplayMetrics();

        keyImage = BitmapFactory.decodeResource(getResources(), R.drawable.mstr_dpc_android_processing_icon);

        alphaPaint = new Paint();

        textPaint = new Paint();
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE, DM));
        text = getResources().getString(R.string.PROCESSING);
        textBoundary = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBoundary);

        imageSpace = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, IMAGE_SPACE, DM);
        offset = keyImage.getWidth() + imageSpace;

        // animation timer
        alphaTimerHandler = new Handler();
        alphaRunnable = new Runnable() {
            @Override
            public void run() {
                currentStep = (currentStep + 1) % ALPHA_STEPS;
                if (currentStep == 0) {
                    currentImage = (currentImage + 1) % IMAGE_COUNT;
                }
                invalidate();
                // Reposts itself indefinitely; setVisibility and detaching remove it.
                alphaTimerHandler.postDelayed(this, ALPHA_STEP_DURATION_MS);
            }
        };
    }

    public DPCProcessingView(Context context) {
        super(context);
        init();
    }

    public DPCProcessingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DPCProcessingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int centerPadding = 10;
        // The width fits three images with two gaps (2 * offset + image width) or the text plus
        // padding, whichever is larger.
        int width = Math.max(offset * 2 + keyImage.getWidth(),
                textBoundary.width() + centerPadding);
        setMeasuredDimension(width, keyImage.getHeight() + textBoundary.height() + centerPadding + 5);
        // Spreads the slots over the full width. With a 48px image, 20px spacing and 200px text,
        // the width is max(184, 210) = 210 and offset becomes 81, putting slots at 0, 81 and 162,
        // with the last ending at 210.
        offset = (width - keyImage.getWidth()) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Cross-fade: at step 0 the current slot is drawn at alpha 252 and the next at 0, at step
        // 3 both at 126, and at step 5 at 42 and 210. The wrap to step 0 then advances
        // currentImage, so the next slot carries on at 252 without a jump.
        alphaPaint.setAlpha((ALPHA_STEPS - currentStep) * ALPHA_INCREMENT);
        canvas.drawBitmap(keyImage, currentImage * offset, 0, alphaPaint);
        alphaPaint.setAlpha(currentStep * ALPHA_INCREMENT);
        // The slot index wraps, so while the highlight sits on the last slot it fades into the
        // first.
        canvas.drawBitmap(keyImage, ((currentImage + 1) % IMAGE_COUNT) * offset, 0, alphaPaint);

        // Centred using the laid-out width; the baseline sits 5px below image height plus text
        // height, within the height reported in onMeasure.
        canvas.drawText(text, (getWidth() - textBoundary.width()) / 2,
                keyImage.getHeight() + textBoundary.height() + 5, textPaint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getVisibility() == VISIBLE) {
            // Removing before posting keeps a single loop, and the first step waits one full
            // interval.
            alphaTimerHandler.removeCallbacks(alphaRunnable);
            alphaTimerHandler.postDelayed(alphaRunnable, ALPHA_STEP_DURATION_MS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        alphaTimerHandler.removeCallbacks(alphaRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int visibility) {
        int oldVisibility = getVisibility();
        super.setVisibility(visibility);
        // Calls that keep the same visibility are ignored, so they neither reset the animation nor
        // add a second loop.
        if (oldVisibility != visibility) {
            alphaTimerHandler.removeCallbacks(alphaRunnable);
            // Here the loop starts only on a change to VISIBLE, restarting from the first slot fully
            // opaque. Hiding just stops it.
            if (visibility == VISIBLE) {
                currentStep = 0;
                currentImage = 0;
                alphaTimerHandler.postDelayed(alphaRunnable, ALPHA_STEP_DURATION_MS);
                invalidate();
            }
        }
    }
}
