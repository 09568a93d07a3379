// Stand-in for Play services' maps.model.TileProvider, written from this project's callers (DensityMapTileProvider).
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
