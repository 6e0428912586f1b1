/* Stand-in for Google Maps (play-services-maps), which no registry serves here: no tiles are drawn. */
package com.google.android.gms.maps.model;

/**
 * Where a marker goes and what it is called.
 */
public final class MarkerOptions {
    LatLng position;
    String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }
}
