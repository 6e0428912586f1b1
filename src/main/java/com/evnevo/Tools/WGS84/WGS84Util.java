package com.evnevo.Tools.WGS84;

import com.google.android.maps.GeoPoint;

/**
 * Distances on the WGS84 earth, taken as a sphere of its mean radius.
 */
public class WGS84Util {

	protected static final double EARTH_RADIUS_KM = 6371.0088;

	/** @return the great-circle distance between the two points, in km */
	public static double distanceCalculator(GeoPoint from, GeoPoint to) {
		double lat1 = Math.toRadians(from.getLatitudeE6() / 1e6), lat2 = Math.toRadians(to.getLatitudeE6() / 1e6);
		double dLat = lat2 - lat1, dLon = Math.toRadians((to.getLongitudeE6() - from.getLongitudeE6()) / 1e6);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}
