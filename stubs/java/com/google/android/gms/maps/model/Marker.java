/* Stand-in for Google Maps (play-services-maps), which no registry serves here: no tiles are drawn. */
package com.google.android.gms.maps.model;

/**
 * A marker on a map, placed from its options.
 */
public final class Marker {
    final LatLng position;
    final String title;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
    }
}
