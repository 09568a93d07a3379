/*
 * Static helpers for map screens: converting between latitude/longitude and Web Mercator tile
 * indexes, shortening marker counts into labels, measuring great-circle distance, finding which
 * markers fall inside a drawn polygon or circle, and building a padded camera box around points.
 * The polygon and circle lookups return positions in the input list rather than the points
 * themselves, so callers map them back to their own markers. Both lookups return null when the
 * list is null or empty. The circle lookup relies on the kilometre distance helper.
 */
package com.ralrerix.android.ui.view.helper;

import android.graphics.Point;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MapsUtils {
	public static Point latlng2tile(LatLng latLng, int zoom) {
		Point tilePoint = new Point();
		// Shifts longitude into 0..360 and scales it to 2^zoom columns, so longitude 0 at zoom 1
		// gives floor(0.5 * 2) = column 1.
		tilePoint.x = (int) (Math.floor((latLng.longitude + 180)/360 *(1<<zoom)));
		// Web Mercator row, counted from the top (north): latitude 0 at zoom 1 gives log(tan 0 +
		// 1/cos 0) = 0, so floor((1 - 0) / 2 * 2) = row 1.
		tilePoint.y = (int)(Math.floor((1 - Math.log(Math.tan(Math.toRadians(latLng.latitude)) + 1/Math.cos(Math.toRadians(latLng.latitude)))/Math.PI)/2 *(1<<zoom)));
		return tilePoint;
	}
	
	public static double tile2lat(int y, int zoom) {
		// Inverse of the row formula, giving the latitude of the tile's northern edge; y = 0 gives
		// n = π and about 85.05 degrees.
		double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, zoom);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	public static double tile2lng(int x, int zoom) {
		// Western edge of column x, e.g. x = 1 at zoom 1 gives 1/2 * 360 - 180 = 0.
		return x / Math.pow(2.0, zoom) * 360.0 - 180;
	}
	
	public static String getNumMarkersStr(int num) {
		int count = 0;
		int number = num;
		// Counts decimal digits; zero or negative input leaves count at 0 and the number is
		// returned as is.
		while (number > 0) {
			number = number / 10;
			count++;
		}
		DecimalFormat df = new DecimalFormat("#.0"); 

		// Truncates rather than rounds, so 1999 becomes 1.9 and shows "1.9K+" instead of "2.0K+".
		df.setRoundingMode(RoundingMode.DOWN);
		switch (count) {
		case 0:
		case 1:
		case 2:
		case 3:
			return num + "";
		case 4:
		case 5:
		case 6:
			// e.g. 12345 has five digits, so 12.345 formats as "12.3K+".
			return df.format((num)/Math.pow(10, 3)) + "K+";
		case 7:
		case 8:
		case 9: 
			return df.format((num)/Math.pow(10, 6)) + "M+";
		default:
			// Only ten-digit ints reach here, divided by 10^9, so 2147483647 gives "2.1B+".
			return df.format((num)/Math.pow(10, count - 1)) + "B+";
		}
	}
	
	public static double getDistanceFromLatLonInKm(LatLng start, LatLng end) {
	  double d = 0;
	  double c = getDistanceBetweenLatLon(start, end);
	  // The central angle is in radians, so multiplying by the Earth's mean radius in km gives the
	  // arc length.
	  d = 6371 * c; // Distance in km
	  return d;
	}
	
	public static double getDistanceFromLatLoninMiles(LatLng start, LatLng end) {
	  double d = 0;
	  double c = getDistanceBetweenLatLon(start, end);
	  // Same arc-length step, using the Earth's radius in miles.
	  d = 3959 * c; // Distance in Miles
	  return d;
	}
	
	// Central angle between two points (haversine formula)
	private static double getDistanceBetweenLatLon(LatLng start, LatLng end) {
	  double c = 0;
	  double dLat = Math.toRadians(end.latitude - start.latitude);
	  double dLon = Math.toRadians(end.longitude - start.longitude); 
	  double a = 
			  Math.sin(dLat/2) * Math.sin(dLat/2) +
			  Math.cos(Math.toRadians(start.latitude)) * Math.cos(Math.toRadians(end.latitude)) * 
			  Math.sin(dLon/2) * Math.sin(dLon/2); 
	 
	  // Converts the haversine value a into the central angle in radians, from 0 for identical
	  // points up to π for antipodal ones.
	  c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)); 
	  return c;
	}

	public static List<Integer> getMarkersInPolygon(List<LatLng> points, Polygon polygon) {
		List<Integer> markerIndexes = null;
		if (points != null && points.size() != 0) {
			boolean inside = false;
			List<LatLng> polygonVertices = polygon.getPoints();
			markerIndexes = new ArrayList<Integer>();
			int vertexCount = polygonVertices.size();
			// j trails i by one vertex and starts at the last one, so the first edge tested closes
			// the ring (last to first); after each point j ends at the last vertex again.
			int j = vertexCount - 1;
			int index = -1;
			// The index advances before the null check, so null entries are skipped but the
			// reported positions still match the input list.
			for (LatLng point : points) {
				index++;
				if (point != null) {
					for (int i = 0; i < vertexCount; i++) {
						final LatLng vertexI = polygonVertices.get(i);
						final LatLng vertexJ = polygonVertices.get(j);
						// Even-odd ray casting: the edge counts only if it straddles the point's
						// latitude, with the half-open test so a vertex on that latitude is
						// counted once.
						if ((vertexI.latitude < point.latitude && vertexJ.latitude >= point.latitude) || (vertexJ.latitude < point.latitude && vertexI.latitude >= point.latitude)) {
							// The edge's longitude at the point's latitude lies west of the point,
							// so this crossing flips inside; an odd number of crossings means the
							// point is inside.
							if (vertexI.longitude + (vertexJ.longitude - vertexI.longitude) * (point.latitude - vertexI.latitude) / (vertexJ.latitude - vertexI.latitude) < point.longitude) {
								if (!inside) {
									inside = true;
								} else {
									inside = false;
								}
							}
						}
						j = i;
					}
					if (inside) {
						markerIndexes.add(index);
					}
					// Resets the parity before the next point.
					inside = false;
				}
			}
		}
		return markerIndexes;
	}
	
	public static List<Integer> getMarkersInCircle(List<LatLng> points, Circle circle) {
		List<Integer> markerIndexes = null;
		if (points != null && points.size() != 0) {
			markerIndexes = new ArrayList<Integer>();
			// The circle radius is in metres; dividing by 1000 compares it with the haversine
			// distance in km.
			final double radius = circle.getRadius() / 1000;
			int index = -1;
			for (LatLng point : points) {
				index++;
				if (point != null) {
					double distance = getDistanceFromLatLonInKm(circle.getCenter(), point);
					if (distance <= radius) {
						markerIndexes.add(index);
					}
				}
	        }
		}
		return markerIndexes;
	}
	
	public static LatLngBounds createLatLngBounds(List<LatLng> points) {
		LatLngBounds latLngBounds = null;
		if (points != null && points.size() != 0) {
			// Sentinel extremes that the first real point replaces; null entries are skipped.
			double maxLat = -85, minLat = 85, maxLong = -180, minLong = 180;
			final int len = points.size();
	        for (int i = 0; i < len; i++) {
	        	if (points.get(i) != null) {
		        	LatLng mLatLng = points.get(i);
		        	double lat = mLatLng.latitude;
		        	double log = mLatLng.longitude;
		    		if (lat > maxLat) maxLat = lat;
		    		if (lat < minLat) minLat = lat;
		    		if (log > maxLong) maxLong = log;
		    		if (log < minLong) minLong = log;
	        	}
	    	}
	        // The returned box is built from the min/max corners and padded by half a degree.
	        latLngBounds = getLatLngBounds(minLat, minLong, maxLat, maxLong);
		} else {
			// Null or empty input falls back to the fixed default box.
			latLngBounds = getDefaultLatLngBounds();
		}
		
		return latLngBounds;
	}
	
	private static LatLngBounds getLatLngBounds(double southLat, double westLng, double northLat, double eastLng) {
        LatLng northEast = new LatLng(northLat, eastLng);
        LatLng northWest = new LatLng(northLat, westLng);
        LatLng southEast = new LatLng(southLat, eastLng);
        LatLng southWest = new LatLng(southLat, westLng);
        
        LatLngBounds.Builder tempLatLngBuilder = new LatLngBounds.Builder();
        tempLatLngBuilder.include(northEast);
        tempLatLngBuilder.include(northWest);
        tempLatLngBuilder.include(southEast);
        tempLatLngBuilder.include(southWest);
        
        LatLngBounds bounds = tempLatLngBuilder.build();
        // Widens the tight box by 0.5 degrees on each side, e.g. points spanning latitudes 10..12
        // give 9.5..12.5.
        tempLatLngBuilder.include(new LatLng(bounds.northeast.latitude+0.5, bounds.northeast.longitude+0.5));
        tempLatLngBuilder.include(new LatLng(bounds.southwest.latitude-0.5, bounds.southwest.longitude-0.5));
        
        return tempLatLngBuilder.build();
    }
	
	public static LatLngBounds getDefaultLatLngBounds() {
		// Fixed box from southwest (25, -125) to northeast (50, -75).
		return new LatLngBounds(new LatLng(25, -125), new LatLng(50, -75));
	}
}
