/*
 * Holds a latitude/longitude box and a reference point. The box can be built from explicit
 * extents, from the corners of a map LatLngBounds, or from a location and a radius converted from
 * meters into degrees at that location. The span setters sort their two arguments, so min never
 * exceeds max, whatever order callers pass.
 */
package app.data;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class GeoBounds {
    private double latitude;
    private Location location;
    private double longitude;
    private double maxLatitude;
    private double maxLongitude;
    private double minLatitude;
    private double minLongitude;

    /**
     * The argument order puts longitude before latitude in each pair; the spans are sorted, so
     * swapped min and max values still give a valid box.
     */
    public GeoBounds(double minLng, double maxLng, double minLat, double maxLat, double lng, double lat) {
        setLatitudeSpan(minLat, maxLat);
        setLongitudeSpan(minLng, maxLng);
        setLatitude(lat);
        setLongitude(lng);
    }

    /**
     * Measures how many meters one degree spans at this location, then divides the radius by it. A
     * 500 m radius where one degree of latitude spans 111,000 m gives a delta of about 0.0045
     * degrees. The box is then centre plus or minus that delta on each axis.
     */
    public static GeoBounds fromLocationAndRadius(Location location, Distance radius) {
        GeoBounds bounds = new GeoBounds(location);
        float[] results = new float[1];
        // length of one degree of latitude at this location
        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                location.getLatitude() + 1.0, location.getLongitude(), results);
        // results is reused, so its value must be read before the next distanceBetween call.
        Distance latitudeDegree = new Distance(Distance.DistanceUnit.METERS, results[0]);
        // length of one degree of longitude at this location
        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                location.getLatitude(), location.getLongitude() + 1.0, results);
        Distance longitudeDegree = new Distance(Distance.DistanceUnit.METERS, results[0]);
        double latitudeDelta = radius.toUnit(Distance.DistanceUnit.METERS) / latitudeDegree.toUnit(Distance.DistanceUnit.METERS);
        // Passes the plus value first; setLatitudeSpan sorts the pair.
        bounds.setLatitudeSpan(location.getLatitude() + latitudeDelta, location.getLatitude() - latitudeDelta);
        double longitudeDelta = radius.toUnit(Distance.DistanceUnit.METERS) / longitudeDegree.toUnit(Distance.DistanceUnit.METERS);
        bounds.setLongitudeSpan(location.getLongitude() + longitudeDelta, location.getLongitude() - longitudeDelta);
        return bounds;
    }

    /**
     * min/max of the two corners makes the result independent of which corner holds the larger
     * value. The reference point comes from location, not from the bounds.
     */
    public static GeoBounds fromLocationAndBounds(Location location, LatLngBounds bounds) {
        LatLng northeast = bounds.northeast;
        LatLng southwest = bounds.southwest;
        double minLng = Math.min(northeast.longitude, southwest.longitude);
        double maxLng = Math.max(northeast.longitude, southwest.longitude);
        double minLat = Math.min(northeast.latitude, southwest.latitude);
        double maxLat = Math.max(northeast.latitude, southwest.latitude);
        return new GeoBounds(minLng, maxLng, minLat, maxLat, location.getLongitude(), location.getLatitude());
    }

    public double getMaxLatitude() {
        return this.maxLatitude;
    }

    public double getMaxLongitude() {
        return this.maxLongitude;
    }

    public double getMinLatitude() {
        return this.minLatitude;
    }

    public double getMinLongitude() {
        return this.minLongitude;
    }

    /**
     * Also sets location to null whenever the coordinate changes.
     */
    public void setLatitude(double l) {
        try {
            this.latitude = l;
            this.location = null;
        } catch (ContentLoadException e) {
        }
    }

    public void setLongitude(double l) {
        try {
            this.longitude = l;
            this.location = null;
        } catch (ContentLoadException e) {
        }
    }

    /**
     * Sorts the two values, so (10, 5) gives min 5 and max 10.
     */
    public void setLatitudeSpan(double l1, double l2) {
        setMinLatitude(Math.min(l1, l2));
        setMaxLatitude(Math.max(l1, l2));
    }

    public void setLongitudeSpan(double l1, double l2) {
        setMinLongitude(Math.min(l1, l2));
        setMaxLongitude(Math.max(l1, l2));
    }

    public void setMaxLatitude(double maxLatitude2) {
        try {
            this.maxLatitude = maxLatitude2;
        } catch (ContentLoadException e) {
        }
    }

    public void setMaxLongitude(double maxLongitude2) {
        try {
            this.maxLongitude = maxLongitude2;
        } catch (ContentLoadException e) {
        }
    }

    public void setMinLatitude(double minLatitude2) {
        try {
            this.minLatitude = minLatitude2;
        } catch (ContentLoadException e) {
        }
    }

    public void setMinLongitude(double minLongitude2) {
        try {
            this.minLongitude = minLongitude2;
        } catch (ContentLoadException e) {
        }
    }

    /**
     * Only the point is set; the box extents stay 0 until a span setter is called, as
     * fromLocationAndRadius does.
     */
    public GeoBounds(Location l) {
        setLatitude(l.getLatitude());
        setLongitude(l.getLongitude());
    }
}
