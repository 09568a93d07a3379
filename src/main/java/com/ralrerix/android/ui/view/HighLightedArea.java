/*
 * Holds one highlighted chart area: a shape code, a flat list of double coordinates read according
 * to that code, three ids that identify the area, and a color. getShapeCenter derives a single
 * point from the coordinates, and DrawOnCanvas outlines the shape; both read the same coordinate
 * layouts and take angles in radians. The coordinate list is kept by reference, so later changes
 * the caller makes to it show up in both methods.
 */
package com.ralrerix.android.ui.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

public class HighLightedArea
{
    /**
     * The layout depends on mShape. Polygon is x0, y0, x1, y1 and so on; rectangle is left, top,
     * right, bottom; circle is cx, cy, radius; ring sector is cx, cy, inner radius, outer radius,
     * start, end. Normal sector is cx, cy, radius, start, end plus a sixth value, and cylinder is
     * cx, cy, radius, start, end, depth plus a seventh value.
     */
    protected ArrayList<Double> mArea;

    protected int mShape;

    private int mObjectId;

    private int mSeriesId;

    private int mGroupId;

    private boolean mIsDeselect;
    
    /**
     * Packed ARGB color; only its red, green and blue parts are used, for the extra ring around a
     * circle.
     */
    private int mShapeColor;

    /**
     * Shape codes matched against mShape; any other code leaves getShapeCenter at (0,0) and makes
     * DrawOnCanvas draw nothing.
     */
    public static final int AreaShapePolygon = 6;

    public static final int AreaShapeRectangle = 7;

    public static final int AreaShapeCircle = 100;

    public static final int AreaShapeRingSector = 101;

    public static final int AreaShapeNormalSector = 102;

    public static final int AreaShapeCylinder = 103;

    public HighLightedArea(ArrayList<Double> coords, int iShape,
            int iObjectId, int iSeriesId, int iGroupId, int iShapeColor)
    {
        this.mShape = iShape;
        this.mArea = coords;

        this.mGroupId = iGroupId;
        this.mSeriesId = iSeriesId;
        this.mObjectId = iObjectId;
        mIsDeselect = false;
        
        mShapeColor = iShapeColor;
    }

    public void setDeselect(boolean isDeselect)
    {
        mIsDeselect = isDeselect;
    }

    public boolean isDeselect()
    {
        return mIsDeselect;
    }

    public ArrayList<Double> getAreaCoords()
    {
        return mArea;
    }

    public int getShapeType()
    {
        return mShape;
    }

    /**
     * Two areas match when their object, group and series ids are equal; shape, coordinates, color
     * and the deselect flag are ignored, and a null argument throws NullPointerException.
     */
    public boolean isSameArea(HighLightedArea iArea)
    {
        return ((this.mObjectId == iArea.mObjectId)
                && (this.mGroupId == iArea.mGroupId) &&
                (this.mSeriesId == iArea.mSeriesId));

    }

    /**
     * Each known shape reads fixed indexes from the coordinate list, so a list shorter than that
     * shape needs throws IndexOutOfBoundsException.
     */
    public PointF getShapeCenter()
    {
        PointF lCenter = new PointF(0, 0);
        int lShapeType = getShapeType();
        ArrayList<Double> lCoords = getAreaCoords();
        switch (lShapeType)
        {
            case AreaShapePolygon:
            {
                // Starts the bounding box as a zero-size box at the first point and grows it with
                // each later point, so the result is the box center, not the average of the
                // points. Example: points (0,0), (4,0) and (4,2) give left 0, right 4, top 0,
                // bottom 2 and a center of (2,1).
                RectF lBound = new RectF(lCoords.get(0).floatValue(), lCoords
                        .get(1).floatValue(), lCoords.get(0).floatValue(),
                        lCoords.get(1).floatValue());

                // Integer division drops an odd trailing coordinate.
                int lPointNum = lCoords.size() / 2;

                for (int i = 1; i < lPointNum; i++)
                {
                    if (lCoords.get(i * 2).floatValue() > lBound.right)
                    {
                        lBound.right = lCoords.get(i * 2).floatValue();
                    }
                    if (lCoords.get(i * 2).floatValue() < lBound.left)
                    {
                        lBound.left = lCoords.get(i * 2).floatValue();
                    }
                    if (lCoords.get(i * 2 + 1).floatValue() > lBound.bottom)
                    {
                        lBound.bottom = lCoords.get(i * 2 + 1).floatValue();
                    }
                    if (lCoords.get(i * 2 + 1).floatValue() < lBound.top)
                    {
                        lBound.top = lCoords.get(i * 2 + 1).floatValue();
                    }
                }
                lCenter.x = lBound.centerX();
                lCenter.y = lBound.centerY();
                break;
            }
            case AreaShapeRectangle:
            {
                // intValue truncates each edge before the center is taken: (1.7, 2.2, 5.9, 6.8)
                // becomes (1, 2, 5, 6), and the center is (3, 4).
                RectF lRect = new RectF(lCoords.get(0).intValue(), lCoords
                        .get(1).intValue(), lCoords.get(2).intValue(), lCoords
                        .get(3).intValue());
                lCenter.x = lRect.centerX();
                lCenter.y = lRect.centerY();
                break;
            }
            case AreaShapeCircle:
            {
                lCenter.x = lCoords.get(0).floatValue();
                lCenter.y = lCoords.get(1).floatValue();
                break;
            }
            case AreaShapeRingSector:
            {
                // The point lies midway between the inner and outer radius, on the middle angle.
                // Example: center (100,100), radii 20 and 40, and angles 0 and pi/2 give a middle
                // angle of pi/4 and a mid radius of 30. The offsets are then about 21.2 each, for
                // a center near (121.2, 121.2).
                double lMiddleAngleRadian = (lCoords.get(4).doubleValue() + lCoords
                        .get(5).doubleValue()) / 2.0;
                double lXOffset = ((lCoords.get(2).doubleValue() + lCoords.get(3)
                        .doubleValue()) / 2.0)
                        * Math.cos(lMiddleAngleRadian);
                double lYOffset = ((lCoords.get(2).doubleValue() + lCoords.get(3)
                        .doubleValue()) / 2.0)
                        * Math.sin(lMiddleAngleRadian);
                lCenter.x = lCoords.get(0).floatValue() + (float) lXOffset;
                lCenter.y = lCoords.get(1).floatValue() + (float) lYOffset;
                break;
            }
            case AreaShapeNormalSector:
            {
                double lMiddleAngleRadian = (lCoords.get(3).doubleValue() + lCoords
                        .get(4).doubleValue()) / 2.0;
                // Uses half the radius along the middle angle. For radius 40 and angles 0 to pi,
                // the point is 20 below the center on screen, because screen y grows downward.
                double lXOffset = (lCoords.get(2).doubleValue() / 2.0)
                        * Math.cos(lMiddleAngleRadian);
                double lYOffset = (lCoords.get(2).doubleValue() / 2.0)
                        * Math.sin(lMiddleAngleRadian);
                lCenter.x = lCoords.get(0).floatValue() + (float) lXOffset;
                lCenter.y = lCoords.get(1).floatValue() + (float) lYOffset;
                break;
            }
            case AreaShapeCylinder:
            {
                // Circle and cylinder both use the first two coordinates directly as the center.
                lCenter.x = lCoords.get(0).floatValue();
                lCenter.y = lCoords.get(1).floatValue();
                break;
            }
        }
        return lCenter;
    }

    public void DrawOnCanvas(Canvas canvas)
    {
        // Only areas whose object id is one of these three values are outlined; every other area
        // draws nothing.
        if ((this.mObjectId == 286) || (this.mObjectId == 259) || (this.mObjectId == 341))
        {
            Path lPath = new Path();
            Paint lPaint = new Paint();
            // A new path and paint on each call keep shapes from sharing stroke or color state
            // between draws.
            lPaint.setAntiAlias(true);
            int lShapeType = getShapeType();
            ArrayList<Double> lCoords = getAreaCoords();
            switch (lShapeType)
            {
                case AreaShapePolygon:
                {
                    // Joins the points in order and closes back to the first one, outlining the
                    // polygon with a 2-pixel white stroke; a list with fewer than two values
                    // throws.
                    int lPointNum = lCoords.size() / 2;
                    lPath.moveTo(lCoords.get(0).floatValue(), lCoords.get(1).floatValue());
                    for (int i = 1; i < lPointNum; i++)
                    {
                        lPath.lineTo(lCoords.get(i * 2).floatValue(), lCoords
                                .get(i * 2 + 1).floatValue());
                    }
                    lPath.close();
                    lPaint.setStyle(Paint.Style.STROKE);
                    lPaint.setColor(Color.WHITE);
                    lPaint.setStrokeWidth(2.0f);
                    canvas.drawPath(lPath, lPaint);
                    break;
                }
                case AreaShapeRectangle:
                {
                    // Edges are truncated to whole numbers, as in the rectangle case of
                    // getShapeCenter.
                    lPath.addRect(lCoords.get(0).intValue(), lCoords.get(1)
                            .intValue(), lCoords.get(2).intValue(), lCoords
                            .get(3).intValue(), Path.Direction.CCW);
                    lPaint.setStyle(Paint.Style.STROKE);
                    lPaint.setColor(Color.WHITE);
                    lPaint.setStrokeWidth(2.0f);
                    canvas.drawPath(lPath, lPaint);
                    break;
                }
                case AreaShapeCircle:
                {
                    float centerX = lCoords.get(0).floatValue();
                    float centerY = lCoords.get(1).floatValue();
                    float radius = lCoords.get(2).floatValue();
                    lPath.addCircle(centerX, centerY, radius,
                            Path.Direction.CCW);
                    lPaint.setStyle(Paint.Style.STROKE);
                    lPaint.setColor(Color.WHITE);
                    lPaint.setStrokeWidth(2.0f);
                    canvas.drawPath(lPath, lPaint);
                    
                    // After the white outline, a second ring 2 pixels further out is stroked in
                    // the area's color with alpha forced to 255, so a translucent color still
                    // draws opaque.
                    int R = Color.red(mShapeColor);
                    int G = Color.green(mShapeColor);
                    int B = Color.blue(mShapeColor);
                    lPaint.setARGB(255, R, G, B);
                    canvas.drawCircle(centerX, centerY, radius + 2, lPaint);
                    
                    break;
                }
                case AreaShapeRingSector:
                {
                    float centerX = lCoords.get(0).floatValue();
                    float centerY = lCoords.get(1).floatValue();
                    float innerRadius = lCoords.get(2).floatValue();
                    float outerRadius = lCoords.get(3).floatValue();
                    float startAngle = lCoords.get(4).floatValue();
                    float endAngle = lCoords.get(5).floatValue();
                    // Angles arrive in radians, but Path.arcTo takes degrees, so the start and
                    // sweep are converted; a positive sweep runs clockwise on screen.
                    float SweepAngle = endAngle - startAngle;
                    RectF rect = new RectF(centerX - outerRadius, centerY
                            - outerRadius, centerX + outerRadius, centerY
                            + outerRadius);

                    float lStartAngleDeg = (float) Math.toDegrees(startAngle);
                    float lSweepAngleDeg = (float) Math.toDegrees(SweepAngle);
                    // Draws the outer arc from start to end, then a straight line in to the inner
                    // circle at the end angle, then the inner arc back by the negated sweep, and
                    // closes to the outer start, giving the ring sector's outline.
                    lPath.arcTo(rect, lStartAngleDeg, lSweepAngleDeg);
                    lPath.lineTo((float) (centerX + innerRadius
                            * Math.cos(endAngle)), (float) (centerY
                            + innerRadius * Math.sin(endAngle)));

                    RectF rect1 = new RectF(centerX - innerRadius, centerY
                            - innerRadius, centerX + innerRadius, centerY
                            + innerRadius);
                    lStartAngleDeg = (float) Math.toDegrees(endAngle);
                    lPath.arcTo(rect1, lStartAngleDeg, -lSweepAngleDeg);
                    lPath.close();

                    lPaint.setStyle(Paint.Style.STROKE);
                    lPaint.setColor(Color.WHITE);
                    lPaint.setStrokeWidth(2.0f);
                    canvas.drawPath(lPath, lPaint);
                    break;
                }
                case AreaShapeNormalSector:
                {
                    float centerX = lCoords.get(0).floatValue();
                    float centerY = lCoords.get(1).floatValue();
                    float radius = lCoords.get(2).floatValue();
                    float startAngle = lCoords.get(3).floatValue();
                    float endAngle = lCoords.get(4).floatValue();
                    float height = lCoords.get(5).floatValue();
                    float SweepAngle = endAngle - startAngle;
                    RectF rect = new RectF(centerX - radius, centerY - radius,
                            centerX + radius, centerY + radius);

                    float lStartAngleDeg = (float) Math.toDegrees(startAngle);
                    float lSweepAngleDeg = (float) Math.toDegrees(SweepAngle);
                    lPath.arcTo(rect, lStartAngleDeg, lSweepAngleDeg);
                    // After the rim arc, a line goes to the center, and close returns to the arc's
                    // start to form the wedge.
                    lPath.lineTo(centerX, centerY);
                    lPath.close();

                    lPaint.setStyle(Paint.Style.STROKE);
                    lPaint.setColor(Color.WHITE);
                    lPaint.setStrokeWidth(2.0f);
                    canvas.drawPath(lPath, lPaint);
                    break;
                }
                case AreaShapeCylinder:
                {
                    float centerX = lCoords.get(0).floatValue();
                    float centerY = lCoords.get(1).floatValue();
                    float radius = lCoords.get(2).floatValue();
                    float startAngle = lCoords.get(3).floatValue();
                    float endAngle = lCoords.get(4).floatValue();
                    float depth = lCoords.get(5).floatValue();
                    float height = lCoords.get(6).floatValue();
                    float SweepAngle = endAngle - startAngle;
                    RectF rect = new RectF(centerX - radius, centerY - radius,
                            centerX + radius, centerY + radius);

                    float lStartAngleDeg = (float) Math.toDegrees(startAngle);
                    float lSweepAngleDeg = (float) Math.toDegrees(SweepAngle);
                    lPath.arcTo(rect, lStartAngleDeg, lSweepAngleDeg);
                    // After the base arc, a line rises by depth at the end angle. The top arc is
                    // the same circle shifted up by depth and drawn back with the negated sweep,
                    // and close joins it to the base arc's start. Because screen y grows downward,
                    // subtracting depth moves up.
                    lPath.lineTo((float) (centerX + radius
                            * Math.cos(endAngle)), (float) (centerY + radius
                            * Math.sin(endAngle) - depth));
                    RectF rect1 = new RectF(centerX - radius, centerY - depth
                            - radius, centerX + radius, centerY - depth
                            + radius);
                    lStartAngleDeg = (float) Math.toDegrees(endAngle);
                    lPath.arcTo(rect1, lStartAngleDeg, -lSweepAngleDeg);
                    lPath.close();

                    lPaint.setStyle(Paint.Style.STROKE);
                    lPaint.setColor(Color.WHITE);
                    lPaint.setStrokeWidth(2.0f);
                    canvas.drawPath(lPath, lPaint);
                    break;
                }
            }
        }
    }
}
