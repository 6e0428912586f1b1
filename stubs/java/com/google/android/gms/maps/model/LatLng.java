/* Stand-in for Google Maps (play-services-maps), which no registry serves here: no tiles are drawn. */
package com.google.android.gms.maps.model;

/**
 * A point on the map in degrees.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
