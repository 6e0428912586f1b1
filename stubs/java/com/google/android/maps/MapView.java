package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Maps v1 add-on's MapView (the map service and its tiles are not rebuilt): a
 * plain background with the overlays drawn over it, in the order they were added, at the
 * controller's centre and zoom. A tap goes to the overlays, the last added first, until one
 * handles it.
 */
public class MapView extends View {

	private static final int MAP_COLOUR = 0xFFD8E4C8;

	GeoPoint center = new GeoPoint(0, 0);
	int intZoom = 1;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** This stand-in draws no zoom buttons, so there is nothing to switch. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(MAP_COLOUR);
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint point = projection.fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(point, this)) {
					invalidate();
					break;
				}
			}
		}
		return true;
	}
}
