package com.welmelio.android.ipbike.map;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.welmelio.android.ipbike.R;

import l.a_2;

import v0.b_2;
import v0.f_2;
import v0.h_2;

public class MapsActivity extends FragmentActivity implements h_2 {

    private f_2 map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_maps);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.g0(this);
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * A marker is added in Bristol, the camera is moved there and the UI settings are applied.
     * The location layer is only enabled when a location permission is granted.
     */
    @Override
    public void onMapReady(f_2 googleMap) {
        // Kept in a field; the marker and camera are set before the permission check, so they
        // always apply.
        map = googleMap;

        LatLng latLng = new LatLng(51.528, -2.544);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.g(latLng);
        markerOptions.i("Marker in Bristol");
        map.a(markerOptions);

        map.f(b_2.b(latLng));

        map.e().h(true);
        map.e().i(true);
        map.e().f();
        map.e().g();

        // Either fine or coarse location is enough to go on; with neither, the method stops before
        // its last two calls.
        if ((a_2.a(MapsActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (a_2.a(MapsActivity.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        map.h(true);
        map.g(4);
    }
}
