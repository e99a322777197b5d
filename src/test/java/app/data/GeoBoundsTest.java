/*
 * Checks how GeoBounds builds a latitude and longitude box, either from a location and a radius or
 * from a location and a map bounds.
 */
package app.data;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoBoundsTest {

    private static Location at(double lat, double lng) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    /**
     * Worked example: 10 km over about 111.3 km per degree gives a half-height of about 0.0898°.
     * Dividing by cos 60° = 0.5 gives a half-width of about 0.179°. The box is centred on the
     * given latitude.
     */
    @Test
    public void radiusBecomesDegreesMeasuredAtTheLocation() {
        // At 60° north a degree of longitude is about half a degree of latitude, so the box is
        // about twice as wide as it is tall.
        GeoBounds bounds = GeoBounds.fromLocationAndRadius(at(60.0, 10.0), new Distance(Distance.DistanceUnit.KM, 10));
        double latDelta = (bounds.getMaxLatitude() - bounds.getMinLatitude()) / 2;
        double lngDelta = (bounds.getMaxLongitude() - bounds.getMinLongitude()) / 2;
        assertEquals(0.0898, latDelta, 0.001);
        assertEquals(0.179, lngDelta, 0.002);
        assertEquals(60.0, (bounds.getMaxLatitude() + bounds.getMinLatitude()) / 2, 1e-9);
    }

    @Test
    public void boundsCornersAreOrderedWhicheverWayTheyCome() {
        // northeast given south-west of southwest
        LatLngBounds box = new LatLngBounds(new LatLng(41.0, -73.0), new LatLng(40.0, -74.0));
        // The min and max values come out sorted whichever corner of the box holds them.
        GeoBounds bounds = GeoBounds.fromLocationAndBounds(at(40.5, -73.5), box);
        assertEquals(40.0, bounds.getMinLatitude(), 0);
        assertEquals(41.0, bounds.getMaxLatitude(), 0);
        assertEquals(-74.0, bounds.getMinLongitude(), 0);
        assertEquals(-73.0, bounds.getMaxLongitude(), 0);
    }
}
