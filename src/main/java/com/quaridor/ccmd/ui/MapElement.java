/*
 * Renders a Google map whose markers come from bound data. The element's value gives an item
 * count, and each item's latitude and longitude are read from DataStore under a base path, with an
 * optional single pair when that path is empty or a selected entry. buildView creates the map view
 * and registers MapReadyListener, which wires the camera, marker and click listeners that call
 * back into this class. render and onContentAdded repopulate markers asynchronously through
 * getMapAsync. Marker icons come from per-item pin elements captured as bitmaps, a selected pin
 * element, or pin images loaded by URL. The selection is kept both under the binding plus
 * "[selected]" in IndexedPathTracker and as the page property mapSelectedIndex, while pageState
 * strings coordinate listeners, refresh runnables and rendering.
 */
package com.quaridor.ccmd.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import android.support.percent.PercentFrameLayout;

import com.quaridor.scriveneroil.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import app.action.ActionDispatcher;
import app.action.UiHelper;
import app.data.DataStore;
import app.data.IndexedPathTracker;
import app.data.JsonData;
import app.error2.StateFault;
import app.error2.UrlFormatter;
import app.util.CryptoUtils;
import app.util.ImageLoader;
import app.util.Logger;
import location.CoreLocationManager;

import java.util.ArrayList;
import java.util.List;

public class MapElement extends UiElement
{
    /**
     * Static, so every map instance shares it; set by moveToCurrentLocation so CameraMoveListener
     * treats the resulting camera move as a map move.
     */
    static boolean programmaticMove = false;

    private MapView mapView;

    /**
     * Visible width in meters beyond which the map counts as zoomed out too far; read from
     * maxZoomOutDistance, default 128000.
     */
    int maxZoomOutDistance;

    protected String latBinding;

    protected String lngBinding;

    private String basePath;

    private String latPath;

    private String lngPath;

    private String latValue;

    private String lngValue;

    private String imageSource;

    /**
     * Number of bound items, parsed from the element's value in updateValue; zero when the value
     * is empty.
     */
    int itemCount;

    protected int zoomLevel;

    /**
     * Fixed zoom used when centering on a single marker or on the current location.
     */
    private float zoom = 14.0f;

    private String pinImage = "";

    private String selectedPinImage = "";

    private String defaultPinUrl;

    private String selectedPinUrl = "";

    /**
     * Marker positions in display order, parallel to latLngItems and rebuilt by resetMarkers.
     */
    private List<LatLng> latLngs = new ArrayList<>();

    // The item index of each entry of latLngs; the single lat/lng pair has 0.
    private List<Integer> latLngItems = new ArrayList<>();

    protected Boolean showCurrentLocation;

    /**
     * Pin elements filled for every item index, including items without coordinates, with each
     * built view at the same index in childViews.
     */
    List<UiElement> childElements = new ArrayList<>();

    private List<View> childViews = new ArrayList<>();

    private UiElement pinElement;

    private View pinView;

    private UiElement selectedPinElement;

    private View selectedPinView;

    /**
     * The parent data passed to buildView, reused when pin views are built and by
     * PageLoadRunnable.
     */
    JsonData elementProps;

    private Bitmap defaultPinBitmap;
    private Bitmap selectedPinBitmap;
    /**
     * Picasso keeps only weak references to targets, so they are held in fields until the bitmaps
     * arrive.
     */
    private Target defaultPinTarget;
    private Target selectedPinTarget;
    private String selectedPinName;

    UiElement outOfRangeElement;
    UiElement redoSearchElement;
    View outOfRangeView;
    View redoSearchView;

    /**
     * Index of the selected item as drawn on the map, or -1 for none.
     */
    private int selectedIndex = -1;

    private JsonData singleMapAction;

    /**
     * State string shared with the listeners; the values set are "Initialized", "Loaded",
     * "MapMoved", "MapClicked", "MarkerSelected" and "DataChanged".
     */
    String pageState = "";

    /**
     * Set when a region fetch is requested after a camera move, so PageLoadRunnable keeps the
     * user's camera instead of refitting it to the returned data.
     */
    boolean dataRequested = false;

    /**
     * When true, the next map-loaded callback fits the camera to the markers; fitCamera clears it
     * afterwards.
     */
    boolean needsCameraFit = false;

    // no initializer: loadActions runs from the super constructor, before field initializers
    public List<JsonData> mapActions;

    /**
     * Delay in milliseconds between the camera coming to rest and an automatic region fetch;
     * replaced by the autoSearchDelay property.
     */
    int autoSearchDelayMs = 2000;

    /**
     * Main-thread handler and the queued refresh runnables; both are created only in buildView, so
     * the camera listeners check handler for null before using them.
     */
    Handler handler;

    List<Runnable> pendingRunnables;

    public MapElement(JsonData data, UiElement root)
    {
        super(data, root);
        readProperties(data);
    }

    /**
     * resetMarkers runs before map.clear() so positions and pin views are rebuilt from current
     * data. Each marker's tag is its item's index as a string, which onMarkerClicked reads back.
     */
    final void populateMarkers(final GoogleMap map)
    {
        resetMarkers();
        map.clear();

        // With no positions the map is left cleared and no camera fit is scheduled.
        if (latLngs.size() > 0)
        {
            // The fit waits for the map to finish loading; setting this callback replaces any
            // earlier one, such as the current-location centering set by MapReadyListener.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
            {
                @Override
                public void onMapLoaded()
                {
                    try
                    {
                        fitCamera(map);
                    }
                    catch (StateFault e)
                    {

                    }
                    // Set whether or not the fit succeeded.
                    pageState = "Loaded";
                }
            });

            if (latLngs.size() >= 1)
            {
                for (int i = 0; i < latLngs.size(); i++)
                {
                    Marker marker = null;
                    marker = map.addMarker(new MarkerOptions().position(latLngs.get(i)));
                    // The item's index also selects the matching entry of childElements and
                    // childViews in setDefaultIcon.
                    marker.setTag("" + latLngItems.get(i));

                    // Example: with selectedIndex 2, the marker for item 2 gets the selected icon
                    // and every other marker gets the default.
                    if (selectedIndex != -1 && latLngItems.get(i) == selectedIndex)
                    {
                        setSelectedIcon(marker, latLngItems.get(i));
                    }
                    else
                    {
                        setDefaultIcon(marker, latLngItems.get(i));
                    }
                }
            }
        }
    }

    /**
     * Shows the redo-search control only once its view exists; a StateFault from show is ignored.
     */
    final void showRedoSearch()
    {
        try
        {
            if (redoSearchElement != null && redoSearchElement.getView() != null)
                redoSearchElement.show();
        }
        catch (StateFault e)
        {

        }
    }

    final void hideRedoSearch()
    {
        if (redoSearchElement != null && redoSearchElement.getView() != null)
            redoSearchElement.hide();
    }

    final void onMapClicked()
    {

        pageState = "MapClicked";

        // Removing the binding[selected] entry deselects the marker, so getSelectedIndex returns
        // -1 afterwards.
        IndexedPathTracker.getInstance().removeValue(new StringBuilder().append(getBinding()).append("[selected]").toString());

        // Actions are re-read from the initial data whenever either the list form or the single
        // form of map action is absent.
        if (mapActions == null || mapActions.size() == 0 || singleMapAction == null)
            loadActions(getInitialData());

        List<JsonData> actions = getActions("MAP");
        JsonData action = getAction("MAP");

        // The MAP event is dispatched when the list is null or when either form holds an action.
        if (actions == null || (actions.size() > 0 || action != null))
            ActionDispatcher.handleEvent(this, "MAP", getActivity(), view.getView());

    }

    final void onMarkerClicked(Marker marker)
    {

        if (mapActions == null || mapActions.size() == 0 || singleMapAction == null)
            loadActions(getInitialData());

        // The tag holds the item index set in populateMarkers; a missing or empty tag selects
        // nothing.
        String s = (String) marker.getTag();

        if (!TextUtils.isEmpty(s))
            selectIndex(s);
    }

    /**
     * Drops cached data under the first segment of the binding, then runs a FetchDataForMapRegion
     * command targeting this element by name. It flags the request so the resulting data load
     * keeps the current camera.
     */
    final void requestMapRegion()
    {
        DataStore.getInstance().removeData(UiHelper.getFirstSegment(getBinding()), "no");

        StringBuilder scrollIndex = new StringBuilder();

        scrollIndex.append("{\"cmd\":\"FetchDataForMapRegion\",\"target\":\"").append(getName()).append("\"}");

        new ActionHandler(this, new JsonData(scrollIndex.toString()), getActivity(), getView().getView()).execute(null);
        dataRequested = true;
    }

    /**
     * Starts asynchronous downloads of the default and selected pin images, once each and only for
     * non-empty URLs. Until a bitmap arrives, the icon setters fall back to ImageLoader; a failed
     * download leaves the bitmap null.
     */
    private void loadPinImages(CcmdActivity activity)
    {
        if (defaultPinBitmap == null && !TextUtils.isEmpty(defaultPinUrl))
        {
            Picasso.get().load(defaultPinUrl).into(defaultPinTarget = new Target()
            {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
                {
                    try
                    {
                        defaultPinBitmap = bitmap;
                    }
                    catch (StateFault e)
                    {
                        return;
                    }
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable)
                {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable)
                {

                }
            });

        }

        if (selectedPinBitmap == null && !TextUtils.isEmpty(selectedPinUrl))
        {
            Picasso.get().load(selectedPinUrl).into(selectedPinTarget = new Target()
            {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
                {
                    try
                    {
                        selectedPinBitmap = bitmap;
                    }
                    catch (StateFault e)
                    {
                        return;
                    }
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable)
                {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable)
                {

                }
            });
        }
    }

    /**
     * Enables the location layer and button once the map is ready, then restyles the button;
     * onContentRemoved calls this on every removal.
     */
    private void enableMyLocation()
    {
        MapView map = findMapView();

        if (map != null)
        {
            map.getMapAsync(new OnMapReadyCallback()
            {
                @SuppressLint("MissingPermission")
                @Override
                public void onMapReady(GoogleMap googleMap)
                {
                    // Integer.parseInt throws if CoreLocationManager.getLocation returns a
                    // non-integer string. Only a positive value enables the location layer.
                    if (showCurrentLocation && Integer.parseInt(CoreLocationManager.getLocation(getActivity())) > 0)
                    {
                        googleMap.setMyLocationEnabled(showCurrentLocation);
                        googleMap.getUiSettings().setMyLocationButtonEnabled(true);

                        updateLocationButton();
                    }
                }
            });
        }
    }

    /**
     * Centers on whatever CurrentLocation DataStore holds after the location request returns; with
     * no stored location the camera does not move.
     */
    final void moveToCurrentLocation(GoogleMap map, boolean b)
    {
        CoreLocationManager.requestCurrentLocation();

        JsonData location = DataStore.getInstance().getData("CurrentLocation");

        if (location != null && !location.isEmpty())
        {
            LatLng position;

            // b is true only for the my-location button, so only that move counts as a map move in
            // CameraMoveListener.
            programmaticMove = b;

            // parseDouble throws on an empty latitude or longitude string.
            position = new LatLng(Double.parseDouble(location.getStringOrEmpty("latitude")), Double.parseDouble(location.getStringOrEmpty("longitude")));

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoom));
        }
    }

    /**
     * Prefers the cached MapView and falls back to the one inside the wrapper layout; returns null
     * when no view is built or a StateFault occurs.
     */
    private MapView findMapView()
    {
        MapView map;

        try
        {
            if (mapView != null)
            {
                map = mapView;
            }
            else
            {
                PercentFrameLayout currentView = (PercentFrameLayout) view.getView();
                map = currentView != null ? (MapView) currentView.findViewById(R.id.mapView) : null;
            }
        }
        catch (StateFault e)
        {
            map = null;
        }

        return map;
    }

    /**
     * Builds a detached view for a pin element definition; returns null if creation raises a
     * StateFault.
     */
    private View buildPinView(JsonData data)
    {
        try
        {
            UiElement element = createComponent(data, this);

            return element.buildView(getActivity(), elementProps);
        }
        catch (StateFault e)
        {
            return null;
        }
    }

    /**
     * Rebuilds positions, item indices, pin elements and the selected pin from current data;
     * populateMarkers depends on this running first.
     */
    private void resetMarkers()
    {

        // Refreshes basePath, the coordinate values and itemCount before they are read below.
        updateValue();

        latLngs.clear();
        latLngItems.clear();

        childElements.clear();
        childViews.clear();

        selectedPinView = null;
        selectedIndex = -1;

        // The single pair is used only when there is no list path or the path is a selected entry,
        // and it takes item index 0.
        if ((TextUtils.isEmpty(basePath) || basePath.endsWith("[selected]")) && (!TextUtils.isEmpty(latValue) && !TextUtils.isEmpty(lngValue)))
        {
            latLngs.add(new LatLng(Double.parseDouble(latValue), Double.parseDouble(lngValue)));
            latLngItems.add(0);
        }

        if (!TextUtils.isEmpty(basePath) && itemCount > 0)
        {
            // The last dot segment of the binding, e.g. "items" for "search.items", is the name
            // whose index is set to each item in turn.
            String name = getBinding().substring(getBinding().lastIndexOf(".") + 1);

            String lat;
            String lng;

            for (int i = 0; i < itemCount; i++)
            {
                IndexedPathTracker.getInstance().setIndex(name, i);

                // Example: basePath "results" and i 3 give "results[3]", the path the coordinate
                // bindings are resolved against.
                String bindingPath = new StringBuilder().append(basePath).append("[").append(i).append("]").toString();

                lat = DataStore.getInstance().getValue(UiHelper.resolvePathIndexes(bindingPath, latBinding));
                lng = DataStore.getInstance().getValue(UiHelper.resolvePathIndexes(bindingPath, lngBinding));

                // An item missing either coordinate gets no marker but still gets a pin element
                // below, which keeps childElements indexed by item number.
                if ((!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)))
                {
                    latLngs.add(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)));
                    latLngItems.add(i);
                }

                if (pinElement != null)
                {
                    JsonData data = null;

                    // Each item gets its own copy of the pin definition, renamed with an "_i"
                    // suffix and bound to that item's path.
                    data = new JsonData(pinElement.getInitialData().toString());

                    UiElement element = createComponent(data, this);

                    element.setName(element.getName() + "_" + i);
                    childElements.add(element);
                    childViews.add(element.buildView(getActivity(), elementProps));
                    element.setDataKey(bindingPath);

                }
            }
        }

        if (!TextUtils.isEmpty(selectedPinImage) || selectedPinElement != null)
        {
            selectedIndex = getSelectedIndex();

            // Auto-select picks item 0 only when nothing is selected and neither a marker
            // selection nor a map tap caused this rebuild.
            if (autoSelect && pageState != "MarkerSelected" && pageState != "MapClicked" && selectedIndex == -1)
            {
                selectedIndex = 0;

                // selectIndex stores the selection and dispatches CLICK.
                selectIndex("0");
            }

            if (selectedPinElement != null)
            {
                // Example: selectedPinName "pin" and index 2 give "pin_Selected_2".
                selectedPinElement.setName(new StringBuilder().append(selectedPinName).append("_" + "Selected_" + selectedIndex).toString());
                selectedPinView = selectedPinElement.buildView(getActivity(), elementProps);

                String selectedBinding = new StringBuilder().append(basePath).append("[").append(selectedIndex).append("]").toString();
                selectedPinElement.setDataKey(selectedBinding);

            }
        }

    }

    /**
     * Reads the selection stored under binding[selected]; returns -1 when none is stored, and
     * parseInt throws on a non-numeric value.
     */
    private int getSelectedIndex()
    {
        IndexedPathTracker tracker = IndexedPathTracker.getInstance();

        String path = new StringBuilder().append(getBinding()).append("[selected]").toString();

        String value = tracker.getValueText(path);

        if (!TextUtils.isEmpty(value))
        {
            return Integer.parseInt(value);
        }

        return -1;
    }

    /**
     * Icon priority is the captured view of the selected pin element, then the downloaded selected
     * bitmap, then an asynchronous load by URL.
     */
    private void setSelectedIcon(Marker marker, int i)
    {
        if (selectedPinElement != null && selectedPinView != null)
        {
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(UiHelper.captureViewBitmap(selectedPinElement, selectedPinView)));
        }
        else
        {
            if (selectedPinBitmap != null)
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(selectedPinBitmap));
            else
                ImageLoader.getInstance().loadMarkerIcon(selectedPinUrl, marker);
        }

    }

    /**
     * Uses the per-item pin view when pin elements exist; otherwise uses the default bitmap, or an
     * asynchronous URL load while that bitmap is missing.
     */
    private void setDefaultIcon(Marker marker, int i)
    {
        if (childElements != null && childElements.size() > 0 && childViews != null && childViews.size() > 0)
        {
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(UiHelper.captureViewBitmap(childElements.get(i), childViews.get(i))));
        }
        else
        {
            if (defaultPinBitmap != null)
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(defaultPinBitmap));
            else
                ImageLoader.getInstance().loadMarkerIcon(defaultPinUrl, marker);
        }

    }

    // Distance in meters between the midpoints of the right and left edges of the visible region
    final float computeVisibleDistance(VisibleRegion region)
    {
        float[] distance1 = new float[2];
        float[] distance2 = new float[2];

        LatLng topRow = region.farRight;
        LatLng bottomRow = region.farLeft;

        LatLng topLeft = region.nearRight;
        LatLng bottomLeft = region.nearLeft;

        // Location.distanceBetween writes meters to result[0]; the right-edge midpoint averages
        // farRight and nearRight, and the left-edge midpoint averages farLeft and nearLeft.
        Location.distanceBetween((topRow.latitude + topLeft.latitude) / 2.0, (topRow.longitude + topLeft.longitude) / 2.0,
                (bottomRow.latitude + bottomLeft.latitude) / 2.0, (bottomRow.longitude + bottomLeft.longitude) / 2.0, distance1);

        Location.distanceBetween((topRow.latitude + topLeft.latitude) / 2.0, (topRow.longitude + topLeft.longitude) / 2.0,
                (bottomRow.latitude + bottomLeft.latitude) / 2.0, (bottomRow.longitude + bottomLeft.longitude) / 2.0, distance2);

        return distance1[0] > distance2[0] ? distance1[0] : distance2[0];
    }

    /**
     * Returns bounds enclosing every position, or null when building fails, as
     * LatLngBounds.Builder.build does when no point was included.
     */
    private LatLngBounds buildBounds()
    {

        LatLngBounds bounds = null;

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        try
        {
            for (LatLng latLng : latLngs)
            {
                builder.include(latLng);
            }

            bounds = builder.build();
        }
        catch (Exception e)
        {

        }

        return bounds;
    }

    /**
     * One position centers the camera on it at the fixed zoom, and several are fitted inside
     * bounds padded by map_padding. With none, the camera stays put; each needsCameraFit request
     * is served once.
     */
    private void fitCamera(GoogleMap map)
    {
        if (!needsCameraFit)
            return;

        int padding;
        if (latLngs.size() == 1)
        {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latLngs.get(latLngs.size() - 1).latitude, latLngs.get(latLngs.size() - 1).longitude),
                    zoom));
        }

        if (latLngs.size() > 1)
        {
            LatLngBounds bounds = buildBounds();
            padding = (int) getActivity().getResources().getDimension(R.dimen.map_padding);
            if (bounds != null)
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
        }

        needsCameraFit = false;
    }

    /**
     * Repopulates markers once the map is ready, ignoring a StateFault.
     */
    private void loadMapAsync(MapView mapView)
    {
        if (mapView != null)
        {
            mapView.getMapAsync(new OnMapReadyCallback()
            {
                @Override
                public void onMapReady(GoogleMap googleMap)
                {
                    try
                    {
                        populateMarkers(googleMap);
                    }
                    catch (StateFault e)
                    {
                        return;
                    }
                }
            });
        }
    }

    /**
     * When location is shown and location settings are on, replaces the my-location button image
     * with btn_recenter. The button is looked up by its view tag first, then by view id.
     */
    private void updateLocationButton()
    {
        if (showCurrentLocation && CoreLocationManager.isLocationSettingsEnabled(getActivity()))
        {
            int resourceId = getActivity().getResources().getIdentifier("btn_recenter",
                    "drawable", getActivity().getPackageName());

            // getIdentifier returns 0 when no drawable of that name exists, in which case the
            // button keeps its image.
            if (resourceId != 0)
            {
                ImageView locationButtonImg = null;

                try
                {
                    locationButtonImg = mapView.findViewWithTag("GoogleMapMyLocationButton");
                }
                catch (ClassCastException e)
                {
                }

                if (locationButtonImg == null)
                {
                    try
                    {
                        int id = Integer.parseInt("2");
                        locationButtonImg = (ImageView) mapView.findViewById(id);
                    }
                    catch (ClassCastException e)
                    {
                    }
                }

                if (locationButtonImg != null)
                {
                    locationButtonImg.setImageResource(R.drawable.btn_recenter);
                }
            }
        }
    }

    /**
     * Callback for MapsInitializer that logs whether the latest or the legacy renderer is in use.
     */
    private static void logRenderer(MapsInitializer.Renderer renderer)
    {
        switch (renderer)
        {
            case LATEST:
                Logger.info("MapElement_",
                        "The latest version of the renderer is used.");
                break;
            case LEGACY:
                Logger.info("MapElement_",
                        "The legacy version of the renderer is used.");
                break;
        }
    }

    /**
     * Records a selection as the root page property mapSelectedIndex and as the binding[selected]
     * entry in IndexedPathTracker, then fires CLICK. A StateFault at any step stops the rest
     * silently.
     */
    final void selectIndex(String index)
    {
        try
        {
            UiElement root = getRoot();
            String elementName = root.getName();
            Integer instance = instanceId;
            String dataKey = "mapSelectedIndex";
            String value = new StringBuilder().append("").append(index).toString();

            UiElement.putPageProperty(elementName, instance, dataKey, value);

            // Entry format is binding[selected]:index, e.g. "stores[selected]:2".
            IndexedPathTracker.getInstance().storeEntry(new StringBuilder().append(getBinding()).append("[selected]:").append(index).toString());

            ActionDispatcher.handleEvent(this, "CLICK", getActivity(), view.getView());
        }
        catch (StateFault e)
        {

        }
    }

    /**
     * Also matches when the first dot segment of the action name occurs anywhere in the pin or
     * selected-pin JSON text, e.g. "Details.open" matches if "Details" appears there.
     */
    @Override
    public boolean matchesAction(String action)
    {

        boolean r = super.matchesAction(action);

        String[] splitAction = action.split("\\.");

        if (!TextUtils.isEmpty(getData().getStringOrEmpty("pinElement")))
        {
            if (getData().getStringOrEmpty("pinElement").contains(splitAction[0]))
            {
                return true;
            }
        }

        if (!TextUtils.isEmpty(getData().getStringOrEmpty("selectedPinElement")))
        {
            if (getData().getStringOrEmpty("selectedPinElement").contains(splitAction[0]))
            {
                return true;
            }
        }

        return r;
    }

    /**
     * MAP returns the single map action, which stays null when mapActions is configured as a list.
     */
    @Override
    public JsonData getAction(final String trigger)
    {
        try
        {
            switch (trigger.toUpperCase())
            {
                case "MAP":
                    return singleMapAction;
                default:
                    return super.getAction(trigger);
            }
        }
        catch (StateFault e)
        {
            return null;
        }
    }

    /**
     * Decides whether a content change needs the map redrawn. Only names contained in
     * binding[selected] qualify, and the stored selection must be set or the map just tapped, and
     * differ from the drawn one.
     */
    @Override
    public boolean shouldLoad(String elementName)
    {
        String path = new StringBuilder().append(getBinding()).append("[selected]").toString();

        if (!path.contains(elementName))
            return false;
        else
        {
            int selectedIndex;

            selectedIndex = getSelectedIndex();

            // Example: drawn index 1 and stored 3 saves 3 as mapSelectedIndex and returns true;
            // stored 1 returns false.
            if (!(selectedIndex >= 0 || pageState == "MapClicked") || this.selectedIndex == getSelectedIndex())
                return false;
            else
            {
                UiElement root = getRoot();
                String dataKey = "mapSelectedIndex";
                String name = root.getName();

                String value = new StringBuilder().append("").append(selectedIndex).toString();
                UiElement.putPageProperty(name, instanceId, dataKey, value);
                return true;
            }
        }
    }

    /**
     * True when either form of map action exists; otherwise defers to the superclass, and a
     * StateFault yields false.
     */
    @Override
    public boolean hasActions()
    {
        try
        {
            return (mapActions.size() > 0 || singleMapAction != null) ? true : super.hasActions();
        }
        catch (StateFault e)
        {
            return false;
        }
    }

    /**
     * Creates the wrapper layout, inflates and starts the map, and registers MapReadyListener. It
     * then stacks the redo-search and out-of-range overlays above the map and sends the initial
     * update.
     */
    @Override
    public View buildView(CcmdActivity activity, JsonData parentData)
    {
        pageState = "Initialized";

        MapsInitializer.initialize(activity, MapsInitializer.Renderer.LATEST, MapElement::logRenderer);

        PercentFrameLayout mapViewMain = new PercentFrameLayout(activity);

        elementProps = parentData;

        this.view = new SwipeableView(mapViewMain, MapElement.this);

        setActivity(activity);

        handler = getActivity().getMainHandler();
        pendingRunnables = new ArrayList<>();

        loadPinImages(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        View mapView = inflater.inflate(R.layout.view_map, null);

        this.mapView = (MapView) mapView.findViewById(R.id.mapView);
        // A MapView embedded by hand needs its lifecycle calls forwarded; onCreate with no saved
        // state and onResume let it draw.
        this.mapView.onCreate(null);
        this.mapView.onResume();

        needsCameraFit = true;

        this.mapView.getMapAsync(new MapReadyListener(MapElement.this, mapViewMain));

        mapViewMain.addView(mapView);

        if (redoSearchElement != null)
        {
            redoSearchView = redoSearchElement.buildView(activity, parentData);
            // Redo search starts gone and out-of-range starts invisible; CameraIdleListener
            // toggles both.
            redoSearchView.setVisibility(View.GONE);
            mapViewMain.addView(redoSearchView);
        }

        if (outOfRangeElement != null)
        {
            outOfRangeView = outOfRangeElement.buildView(activity, parentData);
            outOfRangeView.setVisibility(View.INVISIBLE);
            mapViewMain.addView(outOfRangeView);
        }

        updateLocationButton();

        // When restoring previous state, only a saved selection above 0 is reused, so a saved 0 is
        // ignored.
        if (parentData.hasKey("withPreviousState"))
        {
            if (parentData.getStringOrEmpty("withPreviousState").equalsIgnoreCase("true"))
            {
                UiElement root = getRoot();
                Integer selectedId = UiElement.getPageInteger(root.getName(), instanceId, "mapSelectedIndex");

                if (selectedId != null && selectedId.intValue() > 0)
                    selectedIndex = selectedId;
            }
        }

        sendUpdate(parentData);

        // Builds the base pin view once, from a fresh copy of the pin definition.
        if (pinElement != null)
            pinView = buildPinView(new JsonData(pinElement.getInitialData().toString()));

        return view.getView();

    }

    /**
     * Resolves the list and coordinate paths, relative to the data key for dynamic elements, then
     * reads the coordinate values and the item count.
     */
    @Override
    public void updateValue()
    {

        super.updateValue();

        if (isDynamic())
        {
            basePath = UiHelper.resolvePathIndexes(getDataKey(), getBinding());

            latPath = UiHelper.resolvePathIndexes(getDataKey(), latBinding);
            lngPath = UiHelper.resolvePathIndexes(getDataKey(), lngBinding);
        }
        else
        {
            basePath = getBinding();
            latPath = latBinding;
            lngPath = lngBinding;
        }

        if (!TextUtils.isEmpty(latPath))
            latValue = DataStore.getInstance().getValue(latPath);

        if (!TextUtils.isEmpty(lngPath))
            lngValue = DataStore.getInstance().getValue(lngPath);

        if (!TextUtils.isEmpty(value))
        {
            try
            {
                // A non-numeric value logs the error and keeps the previous itemCount.
                itemCount = Integer.parseInt(value);
            }
            catch (NumberFormatException e)
            {
                Logger.error("MapElement_", new StringBuilder().append("NumberFormatException : ").append(e.getMessage()).toString());
            }

        }
        else
        {
            itemCount = 0;
        }
    }

    /**
     * Redraws when shouldLoad accepts the change; "MarkerSelected" lets render proceed and stops
     * resetMarkers from auto-selecting item 0.
     */
    @Override
    public void onContentAdded(String elementName)
    {

        if (getView() == null)
            return;

        if (shouldLoad(elementName))
        {
            pageState = "MarkerSelected";
            render();
        }
    }

    @Override
    public void onContentRemoved(String pageName)
    {
        try
        {
            if (getView() == null)
                return;

            // The location layer is re-enabled on every removal, before the action check.
            enableMyLocation();

            // A removed page that matches this map's actions triggers a reload of map data on the
            // UI thread.
            if (matchesAction(pageName))
            {
                if (getActivity() != null)
                    getActivity().runOnUiThread(new PageLoadRunnable(MapElement.this));
            }
        }
        catch (StateFault e)
        {
            return;
        }
    }

    @Override
    public void render()
    {

        // Only these three states repopulate markers; after a camera move or a map tap the markers
        // are left as drawn.
        if (pageState.equalsIgnoreCase("Initialized") || pageState.equalsIgnoreCase("DataChanged") || pageState.equalsIgnoreCase("MarkerSelected"))
        {

            if (mapView != null)
                loadMapAsync(mapView);
            else
            {
                PercentFrameLayout percentView = (PercentFrameLayout) view.getView();

                if (percentView != null)
                    loadMapAsync((MapView) percentView.findViewById(R.id.mapView));
            }
        }
    }

    @Override
    public void clearView()
    {
        try
        {

            // Skipped when there is no map or the activity is finishing; otherwise the MapView is
            // torn down and the marker state reset.
            if (mapView == null || getActivity().isFinishing())
                return;

            if (this.view == null || this.view.getView() == null)
                return;

            PercentFrameLayout currentView = (PercentFrameLayout) this.view.getView();

            if (currentView != null)
            {
                // onPause before onDestroy follows the lifecycle order MapView expects.
                mapView.onPause();
                mapView.onDestroy();
                currentView.removeView(mapView);
                mapView = null;
            }

            latLngs.clear();
            childElements.clear();
            childViews.clear();

            pinView = null;
            selectedPinView = null;

            selectedIndex = -1;
            // Requests a camera fit for when the map is rebuilt.
            needsCameraFit = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void readProperties(JsonData element)
    {
        zoomLevel = element.getInt("defaultZoomLevel", 10);
        showCurrentLocation = element.getBoolean("showCurrentLocation");

        latBinding = element.getStringOrEmpty("latitudeBinding");
        lngBinding = element.getStringOrEmpty("longitudeBinding");

        imageSource = element.getStringOrEmpty("imageSource");

        if (element.hasKey("mapRedoSearchElement"))
        {
            redoSearchElement = UiElement.createComponent(element.getChild("mapRedoSearchElement"), this);
        }

        // Example: without the property the limit is 128000 meters.
        maxZoomOutDistance = element.getInt("maxZoomOutDistance", 128000);

        pinImage = element.getStringOrEmpty("pinImage");
        selectedPinImage = element.getStringOrEmpty("selectedPinImage");

        // With a URL image source, the selected pin uses selectedPinImage, or pinImage without one.
        if (imageSource.equalsIgnoreCase("URL"))
        {
            defaultPinUrl = pinImage;
            selectedPinUrl = TextUtils.isEmpty(selectedPinImage) ? pinImage : selectedPinImage;

        }
        else
        {
            // Other image sources build both URLs with UrlFormatter from the source and the image
            // name.
            defaultPinUrl = UrlFormatter.format(imageSource, pinImage);
            selectedPinUrl = UrlFormatter.format(imageSource, selectedPinImage);
        }

        if (element.hasKey("pinElement"))
        {
            JsonData data = new JsonData(element.getStringOrEmpty("pinElement"));
            pinElement = createComponent(data, this);

        }

        if (element.hasKey("selectedPinElement"))
        {
            JsonData data;

            String json = element.getStringOrEmpty("selectedPinElement");
            // Each occurrence of the binding in the selected pin definition becomes
            // binding[selected], so with binding "stores", "stores.name" turns into
            // "stores[selected].name".
            json = json.replace(getBinding(), new StringBuilder().append(getBinding()).append("[selected]").toString());

            data = new JsonData(json);
            selectedPinElement = createComponent(data, this);
            selectedPinName = selectedPinElement != null ? selectedPinElement.getName() : null;
        }

        if (element.hasKey("autoSearchDelay"))
        {
            String duration = element.getStringOrEmpty("autoSearchDelay");

            if (!TextUtils.isEmpty(duration))
            {
                // The parsed value is used as the postDelayed delay in milliseconds by
                // CameraIdleListener.
                autoSearchDelayMs = CryptoUtils.parseDuration(duration);
            }
        }

        if (element.hasKey("mapOutOfRangeInfoElement"))
        {
            JsonData data = new JsonData(element.getStringOrEmpty("mapOutOfRangeInfoElement"));
            outOfRangeElement = createComponent(data, this);
        }
    }

    /**
     * A mapActions array fills the list, while a single object sets singleMapAction and leaves the
     * list empty. The list is reset on every call; singleMapAction is not.
     */
    @Override
    protected void loadActions(JsonData elementData)
    {
        super.loadActions(elementData);

        mapActions = new ArrayList<>();

        if (elementData.hasKey("mapActions"))
        {
            if (elementData.isArray("mapActions"))
            {
                mapActions = elementData.getDataList("mapActions");
            }
            else
            {
                singleMapAction = elementData.getChild("mapActions");
            }
        }
    }

    /**
     * Drops cached positions, pins and selection after the map is cleared for being zoomed out too
     * far, and requests a camera fit for the next population.
     */
    public void resetMapState()
    {
        latLngs.clear();
        childElements.clear();
        childViews.clear();

        pinView = null;
        selectedPinView = null;

        selectedIndex = -1;
        needsCameraFit = true;
    }

    /**
     * MAP returns the list form, which is empty when mapActions is a single object.
     */
    @Override
    public List<JsonData> getActions(final String trigger)
    {
        switch (trigger.toUpperCase())
        {
            case "MAP":
                return mapActions;
            default:
                return super.getActions(trigger);
        }
    }
}
