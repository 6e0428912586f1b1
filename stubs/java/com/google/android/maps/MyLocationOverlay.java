package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;

/**
 * Stand-in for the Maps v1 add-on's MyLocationOverlay: while enabled, the device's position is the
 * last fix the host's LocationManager knows (GPS first, then network), drawn as a dot.
 */
public class MyLocationOverlay extends Overlay {

	private final LocationManager locationManager;
	private boolean enabled;

	public MyLocationOverlay(Context context, MapView mapView) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Starts following the position; answers whether a provider is on. */
	public boolean enableMyLocation() {
		enabled = true;
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public void disableMyLocation() {
		enabled = false;
	}

	/** The current fix, or null when there is none or the overlay is not enabled. */
	public GeoPoint getMyLocation() {
		if (!enabled) {
			return null;
		}
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (location == null) {
			return null;
		}
		return new GeoPoint((int) Math.round(location.getLatitude() * 1E6), (int) Math.round(location.getLongitude() * 1E6));
	}

	/** Runs the task on a new thread when there is a fix already, and answers whether it did. */
	public boolean runOnFirstFix(Runnable runnable) {
		if (getMyLocation() == null) {
			return false;
		}
		new Thread(runnable).start();
		return true;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint point = getMyLocation();
		if (point != null) {
			Point pt = mapView.getProjection().toPixels(point, null);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(0xFF1E5AD2);
			canvas.drawCircle(pt.x, pt.y, 8, paint);
		}
	}
}
