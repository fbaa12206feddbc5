// Stand-in for com.google.android.gms.maps.MapFragment (Google Maps Android API, play-services-maps):
// the real fragment needs the Google Play services app, which these machines lack, and never hands
// out its map here. This one has its GoogleMap stand-in at once and shows a plain view; a tap on
// the view is turned into the point under it (Web Mercator at the camera's target and zoom) and
// handed to the map's click listener; a long press within 24 dp of a draggable pin drags that pin
// to where the finger lifts.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = new View(inflater.getContext());
        view.setOnTouchListener(new View.OnTouchListener() {
            private Marker pressed;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    pressed = markerAt(v, event.getX(), event.getY());
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    LatLng point = pointAt(v, event.getX(), event.getY());
                    if (pressed != null && event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
                        map.drag(pressed, point);
                    } else {
                        map.click(point);
                    }
                }
                return true;
            }
        });
        return view;
    }

    /** The draggable pin within 24 dp of the view's point (x, y), or null. */
    private Marker markerAt(View view, float x, float y) {
        double[] center = worldPoint(view, map.getCameraPosition().target);
        for (Marker marker : map.markers()) {
            double[] at = worldPoint(view, marker.getPosition());
            double dx = at[0] - center[0] - (x - view.getWidth() / 2.0);
            double dy = at[1] - center[1] - (y - view.getHeight() / 2.0);
            if (marker.isDraggable() && Math.hypot(dx, dy) <= 24 * view.getResources().getDisplayMetrics().density) {
                return marker;
            }
        }
        return null;
    }

    // Map tiles are 256 dp wide; the world is 2^zoom tiles across.
    private double worldSize(View view) {
        return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, map.getCameraPosition().zoom);
    }

    /** Where {@code point} lies on the whole world's map at the camera's zoom, in pixels. */
    private double[] worldPoint(View view, LatLng point) {
        double worldSize = worldSize(view);
        // Mercator stops short of the poles.
        double sinLat = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(point.latitude))));
        return new double[] { (point.longitude + 180) / 360 * worldSize,
                (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize };
    }

    private LatLng pointAt(View view, float x, float y) {
        double worldSize = worldSize(view);
        double[] center = worldPoint(view, map.getCameraPosition().target);
        double worldX = center[0] + x - view.getWidth() / 2.0;
        double worldY = center[1] + y - view.getHeight() / 2.0;
        double longitude = worldX / worldSize * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / worldSize))));
        return new LatLng(latitude, longitude);
    }
}
