/*
 * Holds one selected map region: the wrapped shape object, the indexes of markers inside it, fill
 * and stroke colors, options, a number, an image, points and a sort value. The main constructor
 * derives the region type from the shape's class and, for INDIVIDUAL regions, replaces the
 * supplied colors with a fixed color. The copy constructor shares the source's arrays, bitmap and
 * objects rather than duplicating them.
 */
package com.ralrerix.android.ui.view.helper;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;

public class GMapRegion {

  private int regionNum;
  private Bitmap regionImage;
  /**
   * Fill and stroke color forced onto regions that are neither a Circle nor a Polygon.
   */
  private int regionColorInidvidual = 0xFF727272;

  private Integer[] regionMarkersIndexes;
  private int regionFillColor;
  private int regionStrokeColor;
  private Object regionOptions;

  private LatLng[] regionPoints;
  private Object region;
  private EnumGMapRegionTypes regionType;
  private int sortBy;

  /**
   * Copies field references one by one, so a change to a shared array shows through both
   * instances.
   */
  public GMapRegion(final GMapRegion region)
  {
      this.regionMarkersIndexes = region.regionMarkersIndexes;
      this.regionPoints = region.regionPoints;
      this.region = region.region;
      this.regionType = region.regionType;
      this.regionFillColor = region.regionFillColor;
      this.regionStrokeColor = region.regionStrokeColor;
      this.regionOptions = region.regionOptions;
      this.regionNum = region.regionNum;
      this.regionImage = region.regionImage;
      this.sortBy = region.sortBy;
  }

  public GMapRegion(final Object region, final Integer[] regionMarkerIndexes, final int regionFillColor,
      final int regionStrokeColor, final Object regionOptions) {
    this.regionMarkersIndexes = regionMarkerIndexes;
    this.region = region;
    setRegionFillColor(regionFillColor);
    setRegionStrokeColor(regionStrokeColor);

    // A null region is replaced by a placeholder object, so getRegion does not return null right
    // after construction, and the region is treated as INDIVIDUAL.
    if (region == null) {
      this.region = new Object();
      regionType = EnumGMapRegionTypes.INDIVIDUAL;
      setRegionFillColor(regionColorInidvidual);
      setRegionStrokeColor(regionColorInidvidual);
    } else if (region instanceof Circle) {
      regionType = EnumGMapRegionTypes.CIRCLE;
    } else if (region instanceof Polygon) {
      regionType = EnumGMapRegionTypes.POLYGON;
    } else {
      // Any other shape type also becomes INDIVIDUAL, which overrides the colors passed in.
      regionType = EnumGMapRegionTypes.INDIVIDUAL;
      setRegionFillColor(regionColorInidvidual);
      setRegionStrokeColor(regionColorInidvidual);
    }

    this.regionOptions = regionOptions;
    // New regions start with sortBy 0, while the copy constructor keeps the source's value.
    sortBy = 0;
  }

  public Object getRegionOptions() {
    return regionOptions;
  }

  public EnumGMapRegionTypes getRegionType() {
    return regionType;
  }

  public Object getRegion() {
    return region;
  }

  public void setRegion(final Object region) {
    this.region = region;
  }

  public Integer[] getRegionMarkerIndexes() {
    return regionMarkersIndexes;
  }

  public int getRegionFillColor() {
    return regionFillColor;
  }

  public int getRegionStrokeColor() {
    return regionStrokeColor;
  }

  public void setRegionStrokeColor(final int newStrokeColor) {
    regionStrokeColor = newStrokeColor;
  }

  public void setRegionFillColor(final int newFillColor) {
    regionFillColor = newFillColor;
  }

  public void setRegionNum(final int regionNumCnt) {
    regionNum = regionNumCnt;
  }

  public int getRegionNum() {
    return regionNum;
  }

  public int getNumMarkers() {
    // A null index array counts as zero markers.
    return regionMarkersIndexes == null ? 0 : regionMarkersIndexes.length;
  }

  public Bitmap getRegionImage() {
    return regionImage;
  }

  public void setRegionImage(final Bitmap regionNumberBitMap) {
    regionImage = regionNumberBitMap;
  }

  public LatLng[] getRegionPoints() {
    return regionPoints;
  }

  public void setRegionPoints(final LatLng[] pointsArray) {
    regionPoints = pointsArray;
  }

  public void setSortBy(final int sortBy) {
    this.sortBy = sortBy;
  }

  public int getSortBy() {
    return sortBy;
  }

}
