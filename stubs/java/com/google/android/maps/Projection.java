package com.google.android.maps;

import android.graphics.Point;

/**
 * Stand-in for the Maps v1 add-on's Projection: converts between points and the pixels of a
 * MapView, in the Web Mercator projection (256 pixels for the world at zoom 0), with the map's
 * centre in the middle of the view.
 */
public class Projection {

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double worldSize() {
		return 256.0 * (1L << mapView.intZoom);
	}

	private static double worldX(int intLongitudeE6) {
		return intLongitudeE6 / 1E6 / 360.0 + 0.5;
	}

	private static double worldY(int intLatitudeE6) {
		double dbLat = Math.toRadians(intLatitudeE6 / 1E6);
		return 0.5 - Math.log(Math.tan(Math.PI / 4 + dbLat / 2)) / (2 * Math.PI);
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		GeoPoint center = mapView.center;
		double dbSize = worldSize();
		out.x = (int) Math.round((worldX(in.getLongitudeE6()) - worldX(center.getLongitudeE6())) * dbSize) + mapView.getWidth() / 2;
		out.y = (int) Math.round((worldY(in.getLatitudeE6()) - worldY(center.getLatitudeE6())) * dbSize) + mapView.getHeight() / 2;
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint center = mapView.center;
		double dbSize = worldSize();
		double dbX = worldX(center.getLongitudeE6()) + (x - mapView.getWidth() / 2) / dbSize;
		double dbY = worldY(center.getLatitudeE6()) + (y - mapView.getHeight() / 2) / dbSize;
		double dbLat = Math.toDegrees(Math.atan(Math.sinh((0.5 - dbY) * 2 * Math.PI)));
		return new GeoPoint((int) Math.round(dbLat * 1E6), (int) Math.round((dbX - 0.5) * 360 * 1E6));
	}
}
