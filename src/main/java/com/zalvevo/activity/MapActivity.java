/*
 * Shows one cinema on a map with a marker titled by its localised name. The cinema arrives as JSON
 * under Constant.CINEMA_ITEM, the key CinemaDetailActivity uses when it opens this screen;
 * onCreateUI parses it and asks the map fragment for its map, and the map later arrives in
 * onMapReady, which places the marker and centres the camera.
 */
package com.zalvevo.activity;

import android.os.Bundle;

import com.zalvevo.BaseActivity;
import com.zalvevo.android.R;
import com.zalvevo.base.Constant;
import com.zalvevo.base.Utils;
import com.zalvevo.server.object.Cinema;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

public class MapActivity extends BaseActivity implements OnMapReadyCallback {
    private Cinema cinema;

    @Override
    public int getLayoutId() {
        return R.layout.activity_map;
    }

    @Override
    public void onCreateUI(Bundle savedInstanceState) {
        displayBackButton();

        Utils.sendGAScreen("pg_CinemaMap");

        // Parsed before the map is requested, so cinema is set by the time onMapReady reads it.
        cinema = new Gson().fromJson(getIntent().getStringExtra(Constant.CINEMA_ITEM), Cinema.class);
        setTitle(cinema.getLocaleName());
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Latitude and longitude are held as strings and parsed to doubles here; the camera then
        // jumps without animation to zoom level 15 centred on the marker.
        LatLng cinemaLocation = new LatLng(Double.parseDouble(cinema.latitude), Double.parseDouble(cinema.longitude));
        googleMap.addMarker(new MarkerOptions().position(cinemaLocation).title(cinema.getLocaleName()));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cinemaLocation, 15.0f));
    }
}
