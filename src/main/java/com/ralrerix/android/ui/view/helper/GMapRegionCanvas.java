package com.ralrerix.android.ui.view.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;

/**
 * Layer over the map on which one finger draws a selection region: a circle (centre at the first
 * point, through the last), a rectangle (first and last point at opposite corners) or a free form
 * (all points). The viewer reads the stroke's screen points, its colours and an image of the
 * region cropped to its bounds once the finger lifts. Each region takes the next palette colour.
 */
public class GMapRegionCanvas extends View {
    private static final int[] COLORS = { 0xFF1E88E5, 0xFFE53935, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA, 0xFF00ACC1 };

    private EnumRegionSelector regionSelector;
    private final ArrayList<Point> points = new ArrayList<Point>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int colorIndex = -1;
    private Bitmap bitmap;
    private Bitmap minBitmap;
    private RectF boundingRect;

    public GMapRegionCanvas(Context context) {
        super(context);
    }

    public EnumRegionSelector getRegionSelector() {
        return regionSelector;
    }

    /**
     * pos is an EnumRegionSelector ordinal.
     */
    public void setRegionSelector(int pos) {
        regionSelector = EnumRegionSelector.values()[pos];
    }

    /**
     * Sizes the drawing surface to the map, keeping it while the size stays the same.
     */
    public void setDiemensions(int width, int height) {
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * The region is drawn in screen coordinates; the viewer converts the points with its own
     * projection, so the canvas does not need it.
     */
    public void setProjection(Projection projection) {
    }

    public void advanceRegionColorIndex() {
        colorIndex++;
    }

    public void reduceRegionColorIndex() {
        colorIndex--;
    }

    public void resetRegionColorIndex() {
        colorIndex = -1;
    }

    public int getRegionStrokeColor() {
        return COLORS[Math.max(colorIndex, 0) % COLORS.length];
    }

    /**
     * The stroke colour at a quarter opacity.
     */
    public int getRegionFillColor() {
        return (getRegionStrokeColor() & 0x00FFFFFF) | 0x40000000;
    }

    public float getStrokeWidth() {
        return 3 * getResources().getDisplayMetrics().density;
    }

    public ArrayList<Point> getPoints() {
        return points;
    }

    /**
     * Null until a stroke encloses an area, e.g. after a tap.
     */
    public Bitmap getMinBitmap() {
        return minBitmap;
    }

    public RectF getBoundingRect() {
        return boundingRect;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Point point = new Point((int) event.getX(), (int) event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                points.clear();
                minBitmap = null;
                boundingRect = null;
                points.add(point);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                points.add(point);
                break;
            default:
                return true;
        }
        bitmap.eraseColor(Color.TRANSPARENT);
        drawRegion(new Canvas(bitmap));
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            cropRegion();
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }

    private void drawRegion(Canvas canvas) {
        Point first = points.get(0);
        Point last = points.get(points.size() - 1);
        Path path = new Path();
        switch (regionSelector) {
            case CIRCLE:
                path.addCircle(first.x, first.y, (float) Math.hypot(last.x - first.x, last.y - first.y), Path.Direction.CW);
                break;
            case RECTANGLE:
                path.addRect(Math.min(first.x, last.x), Math.min(first.y, last.y), Math.max(first.x, last.x),
                        Math.max(first.y, last.y), Path.Direction.CW);
                break;
            default:
                path.moveTo(first.x, first.y);
                for (Point p : points) {
                    path.lineTo(p.x, p.y);
                }
                path.close();
                break;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getRegionFillColor());
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getStrokeWidth());
        paint.setColor(getRegionStrokeColor());
        canvas.drawPath(path, paint);
    }

    /**
     * Bounds of the finished region and its stroke, kept inside the surface.
     */
    private void cropRegion() {
        Point first = points.get(0);
        Point last = points.get(points.size() - 1);
        RectF bounds;
        if (regionSelector == EnumRegionSelector.CIRCLE) {
            float r = (float) Math.hypot(last.x - first.x, last.y - first.y);
            bounds = new RectF(first.x - r, first.y - r, first.x + r, first.y + r);
        } else if (regionSelector == EnumRegionSelector.RECTANGLE) {
            bounds = new RectF(Math.min(first.x, last.x), Math.min(first.y, last.y), Math.max(first.x, last.x),
                    Math.max(first.y, last.y));
        } else {
            bounds = new RectF(first.x, first.y, first.x, first.y);
            for (Point p : points) {
                bounds.union(p.x, p.y);
            }
        }
        if (bounds.width() < 1 || bounds.height() < 1) {
            return;
        }
        bounds.inset(-getStrokeWidth(), -getStrokeWidth());
        if (!bounds.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            return;
        }
        boundingRect = bounds;
        minBitmap = Bitmap.createBitmap(bitmap, (int) bounds.left, (int) bounds.top, (int) bounds.width(), (int) bounds.height());
    }
}
