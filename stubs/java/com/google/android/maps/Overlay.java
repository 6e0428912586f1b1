package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Stand-in for the Maps v1 add-on's Overlay: something a MapView draws over the map and offers
 * taps to.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Answers whether the tap at this point was handled. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
