// Stand-in for com.google.android.gms.maps.UiSettings (Google Maps Android API, play-services-maps):
// the map's on-screen controls; this stand-in draws none, so the setting changes nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
