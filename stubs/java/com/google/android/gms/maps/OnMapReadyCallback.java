/* Stand-in for Google Maps (play-services-maps), which no registry serves here: no tiles are drawn. */
package com.google.android.gms.maps;

/**
 * Told when a map can be used.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
