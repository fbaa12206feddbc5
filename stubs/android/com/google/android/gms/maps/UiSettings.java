// Stand-in for com.google.android.gms.maps.UiSettings (Google Maps Android API, play-services-maps):
// the map's on-screen controls; this stand-in draws none and keeps the setting.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
