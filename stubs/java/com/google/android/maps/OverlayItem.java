package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for the Maps v1 add-on's OverlayItem: a point with a title and a snippet.
 */
public class OverlayItem {

	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	/** Items carry no marker of their own here, so the overlay's default marker is drawn. */
	public Drawable getMarker(int stateBitset) {
		return null;
	}
}
