// Stand-in for the barcode scanner's ViewfinderView (a zxing Android fork), written from this project's callers: a
// dimmed frame around a centred scanning window with a red line across it.
package com.google.zxing.client.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ViewfinderView extends View {
    private final Paint paint = new Paint();

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight(), side = Math.min(w, h) * 3 / 5;
        int l = (w - side) / 2, t = (h - side) / 2, r = l + side, b = t + side;
        paint.setColor(0x60000000);
        canvas.drawRect(0, 0, w, t, paint);
        canvas.drawRect(0, b, w, h, paint);
        canvas.drawRect(0, t, l, b, paint);
        canvas.drawRect(r, t, w, b, paint);
        paint.setColor(Color.RED);
        canvas.drawRect(l, (t + b) / 2f - 1, r, (t + b) / 2f + 1, paint);
    }
}
