// Stand-in for the Maps SDK's LatLngBounds (play-services-maps); a box may cross the 180th meridian.
package com.google.android.gms.maps.model;

/**
 * Lacks the real class's contains, getCenter and including methods.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * No checks here. The real constructor rejects a southwest latitude above the northeast one
     * with IllegalArgumentException.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LatLngBounds && southwest.equals(((LatLngBounds) o).southwest)
                && northeast.equals(((LatLngBounds) o).northeast);
    }

    @Override
    public int hashCode() {
        return southwest.hashCode() * 31 + northeast.hashCode();
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    /** Grows the box to take in each point, eastwards or westwards, whichever is shorter. */
    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double lng = point.longitude;
            if (Double.isNaN(west)) {
                west = lng;
                east = lng;
            } else if (!(west <= east ? west <= lng && lng <= east : west <= lng || lng <= east)) {
                if ((west - lng + 360.0) % 360.0 < (lng - east + 360.0) % 360.0) {
                    west = lng;
                } else {
                    east = lng;
                }
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(west)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
