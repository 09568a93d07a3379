package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * SignatureView is the view to present and build user's signature. It is much like a sketch board:
 * it listen to touch events and draw signatures in {@link #onDraw(Canvas)}.
 * It has two public methods to allow users to clear his signature and to get the signature image.
 * The user can also choose whether the guideline is shown.
 */
public class SignatureView extends View {

    /**
     * Both callbacks fire on the thread that delivers touch events or calls clear().
     */
    public interface OnSignatureChangedListener {
        /**
         * A callback method called after the first signature element was drawn.
         */
        void onSignatureCreated();

        /**
         * A callback method called when the signature was cleared by user.
         */
        void onSignatureCleared();
    }

    private OnSignatureChangedListener mSignatureChangedListener;

    /**
     * One Path per ACTION_DOWN, so a non-empty list means a signature exists.
     */
    private List<Path> paths = new ArrayList<>();
    private Path currentPath;
    /**
     * Start point of every stroke, drawn as a filled circle so a tap with no movement still leaves
     * a mark.
     */
    private List<PointF> dots = new LinkedList<>();
    private boolean showGuideLine;
    private Drawable mPenDrawable;
    private int sPenSize;

    private Paint pathPaint;
    private Paint dotPaint;
    private Paint guideLinePaint;

    /**
     * The exported bitmap's longer side is scaled down to at most this many pixels.
     */
    private static final float SCALED_DIM = 800f;
    private static final int BOUNDS_PADDING = 6;
    private static final int SIGNATURE_STROKE_WIDTH = 6;
    private static final int PATH_CORNER_RADIUS = 100;
    private static final int GUIDE_LINE_STROKE_WIDTH = 1;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureTouchListener();
    }

    public SignatureView(Context context) {
        this(context, null);
    }

    @SuppressWarnings("unused")
    boolean hasSignature() {
        return ! paths.isEmpty();
    }

    /**
     * Set the listener to be called when the signature of this view is changed
     *
     * @param l the listener that is to be called when the signature of this view is changed
     */
    public void setOnSignatureChangedListener(OnSignatureChangedListener l) {
        mSignatureChangedListener = l;
    }

    private void configureTouchListener() {
        setOnTouchListener(new OnTouchListener() {

            private int INVALID_POINTER_ID = -1;
            // Holds the id of the finger that started the stroke. It is cleared when that finger
            // lifts or the gesture ends, and moves are ignored while it is cleared.
            private int activePointerId = INVALID_POINTER_ID;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When disabled, events are still consumed (true is returned) but nothing is
                // recorded.
                if (isEnabled()) {
                    float x = event.getX(), y = event.getY();
                    int action = event.getAction();
                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            activePointerId = event.getPointerId(0);
                            dots.add(new PointF(x, y));
                            currentPath = new Path();
                            paths.add(currentPath);
                            currentPath.moveTo(x, y);
                            // Fires only for the first stroke. After clear() empties the list, it
                            // fires again on the next stroke.
                            if (paths.size() == 1 && mSignatureChangedListener != null) {
                                mSignatureChangedListener.onSignatureCreated();
                            }
                        } break;
                        case MotionEvent.ACTION_POINTER_UP: {
                            // Unpacks the index of the lifted pointer from the combined action
                            // value.
                            int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                                    >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                            int pointerId = event.getPointerId(pointerIndex);
                            if (pointerId == activePointerId) {
                                activePointerId = INVALID_POINTER_ID;
                            }
                        } break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            activePointerId = INVALID_POINTER_ID;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (activePointerId != INVALID_POINTER_ID) {
                                // currentPath is non-null here because activePointerId only
                                // becomes valid in ACTION_DOWN, which also creates the path.
                                currentPath.lineTo(x, y);
                            }
                            break;
                    }
                    postInvalidate();
                }
                return true;
            }
        });
    }

    /**
     * Clears the signature in this view.
     */
    public void clear() {
        // The listener is notified even if there was nothing to clear.
        paths.clear();
        dots.clear();
        postInvalidate();
        requestLayout();
        if (mSignatureChangedListener != null) {
            mSignatureChangedListener.onSignatureCleared();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawSignature(canvas);
        if (showGuideLine) {
            drawGuideLine(canvas);
        }
    }

    private Paint getPathPaint() {
        if (pathPaint == null) {
            pathPaint = new Paint();
            pathPaint.setStyle(Paint.Style.STROKE);
            pathPaint.setStrokeWidth(SIGNATURE_STROKE_WIDTH);
            pathPaint.setStrokeJoin(Paint.Join.ROUND);
            pathPaint.setStrokeCap(Paint.Cap.ROUND);
            // A large corner radius rounds the chain of lineTo segments into smooth curves.
            pathPaint.setPathEffect(new CornerPathEffect(PATH_CORNER_RADIUS));
            pathPaint.setAntiAlias(true);
        }
        return pathPaint;
    }

    private Paint getDotPaint() {
        if (dotPaint == null) {
            dotPaint = new Paint();
            dotPaint.setStyle(Paint.Style.FILL);
        }
        return dotPaint;
    }

    /**
     * Draw signature into given canvas
     *
     * @param canvas The canvas which signature needs to be drawn to
     *
     * @return true if signature is drawn or false if signature is not drawn
     */
    private boolean drawSignature(Canvas canvas) {
        // exportSignature relies on this false result to return null for an empty signature.
        if (dots.isEmpty() && paths.isEmpty()) return false;
        // Draw each dot
        for (PointF dot : dots) {
            // Radius 3 matches half of SIGNATURE_STROKE_WIDTH (6), so a tap dot looks as thick as
            // a stroke.
            canvas.drawCircle(dot.x, dot.y, 3, getDotPaint());
        }
        // Draw each path
        for (Path path : paths) {
            canvas.drawPath(path, getPathPaint());
        }

        return true;
    }

    private void drawGuideLine(Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();
        // The guideline sits at three quarters of the height, e.g. y = 150 in a 200 px view.
        final float guideLineY = height * 0.75f;

        // Draw Guideline
        canvas.drawLine(0, guideLineY, width, guideLineY, getGuideLinePaint());
        // Loaded lazily. This also sets sPenSize, which the translate below needs.
        if (mPenDrawable == null) {
            mPenDrawable = getPenDrawable();
        }
        canvas.save();
        // Puts the pen's bottom-right corner at the right edge, resting on the guideline.
        canvas.translate(width - sPenSize, guideLineY - sPenSize);
        mPenDrawable.draw(canvas);
        canvas.restore();
    }

    private Drawable getPenDrawable() {
        // A new, mutated copy, so the color filter does not tint other users of the same resource.
        Drawable penDrawable = getContext().getResources().
                getDrawable(R.drawable.mstr_txn_icon_signature)
                .getConstantState().newDrawable();
        penDrawable.mutate();
        // Draw pen on the guideline
        sPenSize = getContext().getResources().getDimensionPixelOffset(R.dimen.signature_pen_size);
        penDrawable.setBounds(new Rect(0, 0, sPenSize, sPenSize));
        penDrawable.setColorFilter(getContext().
                getResources().getColor(R.color.second_background_color), PorterDuff.Mode.SRC_ATOP);
        return penDrawable;
    }

    private Paint getGuideLinePaint() {
        if (guideLinePaint == null) {
            guideLinePaint = new Paint();
            guideLinePaint.setColor(getContext().getResources().
                    getColor(R.color.second_background_color));
            guideLinePaint.setStyle(Paint.Style.STROKE);
            guideLinePaint.setStrokeWidth(GUIDE_LINE_STROKE_WIDTH);
        }
        return guideLinePaint;
    }

    /**
     * Set whether guideline is shown or not
     */
    public void setShowGuideLine(boolean showGuideLine) {
        this.showGuideLine = showGuideLine;
    }

    /**
     * Get the clipped image of signature. Signature image has white background.
     *
     * @return the signature image
     */
    public Bitmap exportSignature() {
        // Draws onto a fresh transparent bitmap the size of the view, not from the view itself.
        Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        if ( ! drawSignature(canvas)) {
            return null;
        }

        // Calculate the union of all paths
        RectF bounds = null;
        RectF pathBounds;
        for (Path path : paths) {
            pathBounds = new RectF();
            path.computeBounds(pathBounds, true);
            if (bounds == null) {
                bounds = new RectF(pathBounds);
            } else {
                bounds.union(pathBounds.left, pathBounds.top);
                bounds.union(pathBounds.right, pathBounds.bottom);
            }
        }

        // adding some padding
        int left = (int) bounds.left - BOUNDS_PADDING;
        int top = (int) bounds.top - BOUNDS_PADDING;
        int width = (int) bounds.width() + BOUNDS_PADDING * 2;
        int height = (int) bounds.height() + BOUNDS_PADDING * 2;

        // clip the image of full signature to fit its view bounds
        left = Math.max(left, 0);
        top = Math.max(top, 0);
        width = Math.min(width, getWidth() - left);
        height = Math.min(height, getHeight() - top);
        Bitmap clippedBmp = Bitmap.createBitmap(bmp, left, top, width, height);

        // add white background
        clippedBmp = configureAspectRatio(clippedBmp);
        bmp.recycle();

        // Scale to max dimension of 800px.
        width = clippedBmp.getWidth();
        height = clippedBmp.getHeight();
        // E.g. a 1600x686 image gives scale 2 and is scaled to 800x343. Images already within 800
        // px are returned unscaled.
        float scale = Math.max(width / SCALED_DIM, height / SCALED_DIM);
        if (scale > 1) {
            bmp = Bitmap.createScaledBitmap(clippedBmp, (int) (width / scale), (int) (height / scale), true);
            clippedBmp.recycle();
        } else {
            bmp = clippedBmp;
        }

        return bmp;
    }

    /**
     * Based on width and height, add white background to make it fit requested aspect ratio.
     */
    private Bitmap configureAspectRatio(Bitmap bitmap) {
        // if not wider than ASPECT_RATIO_THRESHOLD, widen it to that ratio; otherwise make it taller
        float originalWidth = bitmap.getWidth();
        float originalHeight = bitmap.getHeight();
        float desWidth = originalWidth;
        float desHeight = originalHeight;

        final float ASPECT_RATIO_THRESHOLD = 2.33f;

        boolean needHorizontalExtension = (originalWidth / originalHeight) < ASPECT_RATIO_THRESHOLD;
        if (needHorizontalExtension) {
            desWidth = ASPECT_RATIO_THRESHOLD * originalHeight;
        } else {
            desHeight = originalWidth / ASPECT_RATIO_THRESHOLD;
        }

        Bitmap bmp = Bitmap.createBitmap((int) desWidth, (int) desHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        if (needHorizontalExtension) {
            canvas.drawBitmap(bitmap, (desWidth - originalWidth) / 2, 0, null);
        } else {
            canvas.drawBitmap(bitmap, 0, (desHeight - originalHeight) / 2, null);
        }
        bitmap.recycle();
        return bmp;
    }

}
