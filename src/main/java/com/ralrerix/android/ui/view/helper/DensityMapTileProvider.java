package com.ralrerix.android.ui.view.helper;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Tiles of a density map. Each point spreads a spot of heat fading to nothing at RADIUS pixels;
 * the summed heat is coloured along the theme's ramp and left transparent where there is none.
 * The points are kept in world coordinates (0..1 across the Web Mercator square), so a tile of
 * any x, y and zoom is drawn from them.
 */
public class DensityMapTileProvider implements TileProvider {
    private static final int TILE_SIZE = 256;
    private static final int RADIUS = 24;
    /** Heat at which the ramp's last colour is reached, about three overlapping spot centres. */
    private static final float SATURATION = 3f;
    /** Theme 0: shades of blue; theme 1: green, yellow, red. */
    private static final int[][] RAMPS = { { 0xFF90CAF9, 0xFF1E88E5, 0xFF0D47A1 }, { 0xFF00C853, 0xFFFFD600, 0xFFD50000 } };

    private double[] worldX = new double[0];
    private double[] worldY = new double[0];
    private int theme;

    public void setTheme(int theme) {
        this.theme = theme;
    }

    public void createPointsInTileCache(List<LatLng> points) {
        double[] x = new double[points.size()];
        double[] y = new double[points.size()];
        for (int i = 0; i < x.length; i++) {
            LatLng p = points.get(i);
            double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
            x[i] = (p.longitude + 180) / 360;
            y[i] = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        }
        synchronized (this) {
            worldX = x;
            worldY = y;
        }
    }

    /**
     * Drops the points; later tiles are empty.
     */
    public void onDestroy() {
        synchronized (this) {
            worldX = new double[0];
            worldY = new double[0];
        }
    }

    /**
     * Tiles are placed by their own x, y and zoom, so the camera's projection is not needed.
     */
    public void setProjection(Projection projection) {
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        float[] heat = new float[TILE_SIZE * TILE_SIZE];
        double scale = TILE_SIZE * Math.pow(2, zoom);
        boolean any = false;
        double[] xs;
        double[] ys;
        synchronized (this) {
            xs = worldX;
            ys = worldY;
        }
        for (int i = 0; i < xs.length; i++) {
            int px = (int) Math.round(xs[i] * scale) - x * TILE_SIZE;
            int py = (int) Math.round(ys[i] * scale) - y * TILE_SIZE;
            if (px <= -RADIUS || py <= -RADIUS || px >= TILE_SIZE + RADIUS || py >= TILE_SIZE + RADIUS) {
                continue;
            }
            any = true;
            for (int ty = Math.max(0, py - RADIUS); ty < Math.min(TILE_SIZE, py + RADIUS); ty++) {
                for (int tx = Math.max(0, px - RADIUS); tx < Math.min(TILE_SIZE, px + RADIUS); tx++) {
                    double d = Math.hypot(tx - px, ty - py);
                    if (d < RADIUS) {
                        heat[ty * TILE_SIZE + tx] += 1 - d / RADIUS;
                    }
                }
            }
        }
        if (!any) {
            return NO_TILE;
        }
        int[] pixels = new int[heat.length];
        for (int i = 0; i < heat.length; i++) {
            pixels[i] = heatColor(heat[i]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return new Tile(TILE_SIZE, TILE_SIZE, out.toByteArray());
    }

    /**
     * Heat 0 is transparent; up to SATURATION it runs through the ramp, growing more opaque.
     */
    private int heatColor(float heat) {
        if (heat <= 0) {
            return Color.TRANSPARENT;
        }
        float h = Math.min(heat / SATURATION, 1f) * 2;
        int segment = h < 1 ? 0 : 1;
        float f = h - segment;
        int[] ramp = RAMPS[theme == 1 ? 1 : 0];
        int from = ramp[segment];
        int to = ramp[segment + 1];
        return Color.argb((int) (96 + 159 * h / 2),
                (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * f),
                (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * f),
                (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f));
    }
}
