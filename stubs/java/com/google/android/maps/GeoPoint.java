package com.google.android.maps;

/**
 * Stand-in for the Maps v1 add-on's GeoPoint (no registry serves that library): a latitude and
 * longitude in micro-degrees.
 */
public class GeoPoint {

	private final int intLatitudeE6;
	private final int intLongitudeE6;

	public GeoPoint(int intLatitudeE6, int intLongitudeE6) {
		this.intLatitudeE6 = intLatitudeE6;
		this.intLongitudeE6 = intLongitudeE6;
	}

	public int getLatitudeE6() {
		return intLatitudeE6;
	}

	public int getLongitudeE6() {
		return intLongitudeE6;
	}
}
