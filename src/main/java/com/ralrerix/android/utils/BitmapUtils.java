/*
 * Draws a view onto a canvas backed by a new ARGB_8888 bitmap of the view's current size.
 */
package com.ralrerix.android.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class BitmapUtils {

	public static Bitmap getViewBitmap(View view) {
		// Only call this after layout: a zero width or height makes createBitmap throw.
		Bitmap viewBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(viewBitmap);
		view.draw(canvas);
		return viewBitmap;
	}
}
