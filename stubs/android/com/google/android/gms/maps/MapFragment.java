// Stand-in for com.google.android.gms.maps.MapFragment (Google Maps Android API, play-services-maps):
// the real fragment needs the Google Play services app, which these machines lack, and never hands
// out its map here. This one has its GoogleMap stand-in at once and shows a plain view; a tap on
// the view is turned into the point under it (Web Mercator at the camera's target and zoom) and
// handed to the map's click listener.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = new View(inflater.getContext());
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    map.click(pointAt(v, event.getX(), event.getY()));
                }
                return true;
            }
        });
        return view;
    }

    private LatLng pointAt(View view, float x, float y) {
        CameraPosition camera = map.getCameraPosition();
        // Map tiles are 256 dp wide; the world is 2^zoom tiles across.
        double worldSize = 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
        // Mercator stops short of the poles.
        double sinLat = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(camera.target.latitude))));
        double centerX = (camera.target.longitude + 180) / 360 * worldSize;
        double centerY = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize;
        double worldX = centerX + x - view.getWidth() / 2.0;
        double worldY = centerY + y - view.getHeight() / 2.0;
        double longitude = worldX / worldSize * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / worldSize))));
        return new LatLng(latitude, longitude);
    }
}
