// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps Android API, play-services-maps):
// a pin kept by the stand-in GoogleMap; it holds its position until moved or removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> markers;
    private LatLng position;
    private final boolean draggable;

    /** Made by GoogleMap.addMarker; {@code markers} is the map's list this marker is kept in. */
    public Marker(List<Marker> markers, MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in MarkerOptions");
        }
        this.markers = markers;
        this.position = options.getPosition();
        this.draggable = options.isDraggable();
        markers.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null");
        }
        this.position = position;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void remove() {
        markers.remove(this);
    }
}
