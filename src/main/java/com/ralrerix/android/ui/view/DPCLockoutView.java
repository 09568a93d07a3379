/*
 * Draws a lockout countdown: a thin ring with a thicker arc inside it that grows clockwise from
 * the top as time passes, the remaining seconds with a "secs" label inside the ring, and a message
 * to the right of the ring. startTimeout stores the end time and total length and starts a
 * runnable on a Handler. The runnable recomputes the remaining time from the clock every 100 ms,
 * formats it and redraws. When time runs out it stops reposting and notifies the registered
 * listener. Detaching cancels the runnable, and reattaching restarts it while a countdown is still
 * active.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class DPCLockoutView extends View {
    private static final int ARC_STROKE_WIDTH_MULTIPLIER = 2;
    private static final int CIRCLE_DIAMETER_MULTIPLIER = 20;
    private static final int CIRCLE_RADIUS_MULTIPLIER = 10;
    private static final int CIRCLE_STROKE_WIDTH = 2;
    private static final float TEXT_SIZE_BIG = 18f;
    private static final float TEXT_SIZE_SMALL = 10f;
    private static final float TEXT_SIZE_MEDIUM = 14f;
    private static final int TEXT_COLOR = 0xFF000000;
    private static final int CIRCLE_COLOR = 0xFF157EFB;
    /**
     * Delay between ticks in milliseconds; each tick recomputes from endTime, so a late tick does
     * not make the countdown drift.
     */
    private static final long UPDATE_DURATION = 100;
    /**
     * Full lockout length in milliseconds, used as the denominator of the elapsed fraction in
     * onDraw and replaced by startTimeout.
     */
    private long totalTime = 100000;
    private Paint circlePaint;
    private Paint bigTextPaint;
    private Paint smallTextPaint;
    private Paint mediumTextPaint;
    private Paint arcPaint;
    private int viewWidth;
    private int viewHeight;
    private Rect bigTextBounds;
    private Rect smallTextBounds;
    private Rect mediumTextBounds;
    private RectF circleBounds;
    private RectF arcBounds;
    private String smallText = "secs";
    /**
     * This initial value is also the string measured in init, so the width used for centering
     * comes from "4.2" rather than from each new reading.
     */
    private String bigText = "4.2";
    private String mediumText = "remain before re-entering password";
    private Handler lockoutTimerHandler;
    private Runnable lockoutRunnable;
    private DPCLockoutCompletionListener listener;
    private long endTime;
    /**
     * Milliseconds remaining, clamped to 0 at the end; it starts at 0, so before any tick the
     * elapsed arc sweeps the full circle.
     */
    private long timeLeft;
    /**
     * Set while a countdown is in progress; onAttachedToWindow reads it to decide whether to
     * restart the runnable.
     */
    private boolean ticking;

    private void init() {
        Resources hdpiResources = getResources();
        DisplayMetrics DM = hdpiResources.getDisplayMetrics();
        // All geometry derives from the 2dp ring stroke: at density 2.0 the ring stroke is 4px,
        // the arc stroke 8px and the diameter 160px.
        int convertedCircleStrokeWidth_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CIRCLE_STROKE_WIDTH, DM);
        int convertedArcStrokeWidth_px = convertedCircleStrokeWidth_px * ARC_STROKE_WIDTH_MULTIPLIER;
        int convertedCircleDiameter_px = convertedArcStrokeWidth_px * CIRCLE_DIAMETER_MULTIPLIER;
        circlePaint = new Paint();
        circlePaint.setColor(CIRCLE_COLOR);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(convertedCircleStrokeWidth_px);
        arcPaint = new Paint(circlePaint);
        arcPaint.setStrokeWidth(convertedArcStrokeWidth_px);
        bigTextPaint = new Paint();
        bigTextPaint.setColor(TEXT_COLOR);
        bigTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_BIG, DM));
        smallTextPaint = new Paint(bigTextPaint);
        smallTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SMALL, DM));
        mediumTextPaint = new Paint(bigTextPaint);
        mediumTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_MEDIUM, DM));
        bigTextBounds = new Rect();
        bigTextPaint.getTextBounds(bigText, 0, bigText.length(), bigTextBounds);
        smallTextBounds = new Rect();
        smallTextPaint.getTextBounds(smallText, 0, smallText.length(), smallTextBounds);
        mediumTextBounds = new Rect();
        mediumTextPaint.getTextBounds(mediumText, 0, mediumText.length(), mediumTextBounds);
        // In that example the ring box spans 4 to 172 px and the arc box 8 to 168 px, both centred
        // on 88, so the thin ring's path lies on the outer edge of the thick arc.
        circleBounds = new RectF(convertedCircleStrokeWidth_px,
                convertedCircleStrokeWidth_px,
                convertedCircleStrokeWidth_px + convertedCircleDiameter_px + convertedArcStrokeWidth_px,
                convertedCircleStrokeWidth_px + convertedCircleDiameter_px + convertedArcStrokeWidth_px);
        arcBounds = new RectF(convertedArcStrokeWidth_px,
                convertedArcStrokeWidth_px,
                convertedArcStrokeWidth_px + convertedCircleDiameter_px,
                convertedArcStrokeWidth_px + convertedCircleDiameter_px);
        // Example height: 4 + 160 + floor(12) = 176 px. The width adds the measured message plus a
        // 5px gap, and both values stay fixed for onMeasure.
        viewHeight = convertedCircleStrokeWidth_px + convertedCircleDiameter_px + (int) Math.floor(convertedArcStrokeWidth_px * 1.5f);
        viewWidth = viewHeight + mediumTextBounds.width() + 5;
        // The Handler binds to the looper of the thread that constructs the view, so ticks and the
        // completion callback run on that thread.
        lockoutTimerHandler = new Handler();
        lockoutRunnable = new Runnable() {
            @Override
            public void run() {
                // recalculate time left from the lockout end time
                timeLeft = endTime - System.currentTimeMillis();
                // Once the end is reached the runnable does not repost, which ends the loop;
                // timeLeft pinned to 0 makes the arc a full sweep.
                if (timeLeft <= 0) {
                    bigText = "0.0";
                    timeLeft = 0;
                    ticking = false;
                    if (listener != null) {
                        listener.onDPCLockoutCompletion();
                    }
                } else {
                    // For example, 4230 ms left gives "4.2"; the next tick is scheduled only from
                    // this branch.
                    bigText = String.format("%.1f", (float) timeLeft / 1000);
                    lockoutTimerHandler.postDelayed(lockoutRunnable, UPDATE_DURATION);
                }
                invalidate();
            }
        };
    }

    public DPCLockoutView(Context context) {
        super(context);
        init();
    }

    public DPCLockoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DPCLockoutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reports the size computed in init whatever the parent's measure specs are.
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // arc is elapsed time
        canvas.drawArc(arcBounds, -90, 360 * ((float) (totalTime - timeLeft) / totalTime), false, arcPaint);
        // full circle outline
        canvas.drawArc(circleBounds, -90, 360, false, circlePaint);

        // Centres the number and its label as one block within the square circle area, whose side
        // is viewHeight; adding a quarter of the big text's height lowers the shared baseline
        // below the centre.
        int textWidth = smallTextBounds.width() + bigTextBounds.width();
        float bigX = 0.5f * viewHeight - 0.5f * textWidth;
        float bigY = 0.5f * viewHeight + 0.25f * bigTextBounds.height();
        float smallX = bigX + bigTextBounds.width() + 5;
        // The message starts 5px right of the circle area, on the same baseline as the number.
        float mediumX = viewHeight + 5;
        canvas.drawText(bigText, bigX, bigY, bigTextPaint);
        canvas.drawText(smallText, smallX, bigY, smallTextPaint);
        canvas.drawText(mediumText, mediumX, bigY, mediumTextPaint);
    }

    public void startTimeout(long lockoutEnd, long totalDuration) {
        endTime = lockoutEnd;
        totalTime = totalDuration;
        // Cancels any pending tick first, so a repeated call does not leave two loops running. The
        // countdown starts only if the end lies in the future and the duration is positive;
        // otherwise ticking stays false and the display is left as it was.
        lockoutTimerHandler.removeCallbacks(lockoutRunnable);
        ticking = false;
        if (System.currentTimeMillis() < lockoutEnd && totalDuration > 0) {
            ticking = true;
            // post runs the first tick as soon as possible, so the text updates without waiting a
            // full interval.
            lockoutTimerHandler.post(lockoutRunnable);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching cancelled the pending tick, so this restarts the loop. Because each tick
        // recomputes from endTime, time spent detached is counted, and if the end passed meanwhile
        // the first tick reports completion.
        if (ticking) {
            lockoutTimerHandler.removeCallbacks(lockoutRunnable);
            lockoutTimerHandler.post(lockoutRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Leaves ticking unchanged so that a later attach can resume the countdown.
        lockoutTimerHandler.removeCallbacks(lockoutRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * Only one listener is held; a new call replaces it and null disables the callback.
     */
    public void setDPCLockoutCompletionListener(DPCLockoutCompletionListener listener) {
        this.listener = listener;
    }

    public static interface DPCLockoutCompletionListener {
        public void onDPCLockoutCompletion();
    }
}
