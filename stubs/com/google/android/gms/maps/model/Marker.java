// Stand-in for the Maps SDK's Marker (play-services-maps): a placed pin with its position, tag and icon.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private Object tag;
    private BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }
}
