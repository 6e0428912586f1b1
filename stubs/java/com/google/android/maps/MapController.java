package com.google.android.maps;

/**
 * Stand-in for the Maps v1 add-on's MapController: moves and zooms a MapView. animateTo moves at
 * once.
 */
public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Zoom levels run from 1 to 21; answers the level set. */
	public int setZoom(int intZoomLevel) {
		mapView.intZoom = Math.max(1, Math.min(21, intZoomLevel));
		mapView.invalidate();
		return mapView.intZoom;
	}

	public void animateTo(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}
}
