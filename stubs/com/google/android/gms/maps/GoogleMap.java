// Stand-in for the Maps SDK's GoogleMap (play-services-maps), which under Robolectric never arrives: keeps the
// markers placed on it, moves its camera at once (move-started, then camera-idle on the main looper, as the real
// map reports a developer move), reports itself loaded on the main looper, and gives the region the camera shows
// (a box it was fitted to, or the span of the zoom level over the view's size in 256 dp tiles).
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private final View view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2f;
    private LatLngBounds fittedBounds;
    private boolean myLocationEnabled;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    /**
     * These three listeners are only stored: nothing in this class calls them. The real map calls
     * them on marker taps, map taps and my-location button taps.
     */
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only stores the flag. The real map throws SecurityException when location permission is
     * missing, and this stub never checks.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** One callback at a time, called once: a later one set before the map reports loaded replaces it. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        mainHandler.post(() -> {
            OnMapLoadedCallback loaded = mapLoadedCallback;
            mapLoadedCallback = null;
            if (loaded != null) {
                loaded.onMapLoaded();
            }
        });
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    /**
     * Works before layout and leaves zoom unchanged for a box. The real map throws
     * IllegalStateException for a bounds update while its view size is zero, and picks a zoom that
     * fits the box.
     */
    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            fittedBounds = update.bounds;
            LatLng sw = update.bounds.southwest;
            LatLng ne = update.bounds.northeast;
            double east = ne.longitude < sw.longitude ? ne.longitude + 360.0 : ne.longitude;
            target = new LatLng((sw.latitude + ne.latitude) / 2.0, (sw.longitude + east) / 2.0);
        } else {
            fittedBounds = null;
            target = update.target;
            zoom = update.zoom;
        }
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        mainHandler.post(() -> {
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        });
    }

    public Projection getProjection() {
        return new Projection(visibleRegion());
    }

    private VisibleRegion visibleRegion() {
        LatLngBounds box = fittedBounds;
        if (box == null) {
            float density = view.getResources().getDisplayMetrics().density;
            double widthDp = view.getWidth() > 0 ? view.getWidth() / density : 256.0;
            double heightDp = view.getHeight() > 0 ? view.getHeight() / density : 256.0;
            double worldDp = 256.0 * Math.pow(2.0, zoom);
            double lngSpan = Math.min(360.0, 360.0 * widthDp / worldDp);
            double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(target.latitude) / 2)) / (2 * Math.PI);
            double halfHeight = heightDp / worldDp / 2.0;
            box = new LatLngBounds(new LatLng(mercatorLatitude(y - halfHeight), target.longitude - lngSpan / 2.0),
                    new LatLng(mercatorLatitude(y + halfHeight), target.longitude + lngSpan / 2.0));
        }
        LatLng sw = box.southwest;
        LatLng ne = box.northeast;
        return new VisibleRegion(sw, new LatLng(sw.latitude, ne.longitude), new LatLng(ne.latitude, sw.longitude), ne, box);
    }

    private static double mercatorLatitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp(y * 2 * Math.PI)) - Math.PI / 2);
    }
}
