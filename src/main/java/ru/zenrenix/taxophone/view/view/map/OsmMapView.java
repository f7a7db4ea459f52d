/*
 * Puts an osmdroid map in the parent address view's map container and turns map movement and crew
 * marker taps into Rx streams. initViews inflates the map, creates the subjects and the marker
 * lookup, applies the saved zoom, installs the scroll and tap listeners, then configures tiles;
 * the other methods rely on that being done first. A scroll publishes the center, shifted to the
 * pin's position when coordinate correction is on, but only while userTouched is true. Crew
 * markers are rendered to bitmaps in one overlay, and a tap on one publishes its marker id.
 */
package ru.zenrenix.taxophone.view.view.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.map.MapManager;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.geo.GeoBounds;
import ru.zenrenix.taxophone.view.view.MarkerWithCustomView;
import ru.zenrenix.taxophone.view.view.model.CrewMarker;
import ru.zenrenix.taxophone.view.view.model.GeoPoint;

import rx.Observable;
import rx.subjects.PublishSubject;

public class OsmMapView extends AddressMapView
{
    private PublishSubject<GeoPoint> cameraPositionSubject;
    private PublishSubject<Integer> markerClickSubject;
    protected MapView mapView;
    private ItemizedIconOverlay.OnItemGestureListener<OverlayItem> markerClickListener;
    private ItemizedIconOverlay<OverlayItem> crewOverlay;
    /**
     * Maps each item of the current crew overlay back to its marker so a tap can report the marker
     * id; cleared whenever the overlay is replaced.
     */
    private HashMap<OverlayItem, CrewMarker> markerCrewMap;
    /**
     * Current step of the zoom-out animation; showMarker loads it from the saved zoom and
     * animateCenterAndZoom lowers it.
     */
    private int zoomLevel;
    /**
     * Set to true by any touch on the view, and overwritten by moveCamera with its animateMarker
     * argument; while false, scrolls are not published.
     */
    private boolean userTouched;

    public OsmMapView(Context context)
    {
        super(context);
    }

    /*
    Функция для сдвига маркера. Маркер и центр карты не совпадают, поэтому в этой функции берется координата
    центра карты и высчитывается координата маркера.
    Функция работает и в обратную сторону, т.е из координат маркера можно получить координаты центра карты.
     */
    private GeoPoint shiftCenter(GeoPoint mapCenterCordinates, boolean isReversed)
    {
        // Ground resolution in meters per pixel at this latitude and the current zoom level,
        // despite the variable name.
        double zoom = org.osmdroid.util.TileSystem.GroundResolution(mapCenterCordinates.getLatitude(), mapView.getZoomLevel());

        int markerTopMargin = Math.round(getResources().getDimension(R.dimen.main_activity_map_view_pin_top_margin));
        int mapPinSize = Math.round(getResources().getDimension(R.dimen.large_icon_size));
        // Pixels between the view's vertical middle and the pin's bottom. Example: height 1000,
        // top margin 100, pin size 50 gives 500 - 150 = 350 px; at 2 m per pixel that is 700
        // meters, truncated to an int before conversion to degrees.
        int yShift = getHeight()/2 - (markerTopMargin + mapPinSize);
        double newLat = GeoBounds.metersToDegrees((int)(yShift * zoom), mapCenterCordinates.getLatitude());

        GeoPoint newPoint = new GeoPoint();
        newPoint.setLongitude(mapCenterCordinates.getLongitude());
        // Without isReversed the offset is subtracted, so a pin position becomes the map center
        // below it; with it the offset is added, so a center becomes the pin position. Longitude
        // is left unchanged.
        newPoint.setLatitude(mapCenterCordinates.getLatitude() - (isReversed ? -newLat : newLat));

        return newPoint;
    }

    // Центрирует карту на точке и уменьшает зум на единицу каждые 15 секунд, пока он больше 13
    private void animateCenterAndZoom(final GeoPoint p)
    {
        // The Handler uses the calling thread's looper, so every step runs on that thread; each
        // step reposts this same Runnable.
        final Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run() {
                org.osmdroid.util.GeoPoint point = new org.osmdroid.util.GeoPoint(p.getLatitude(), p.getLongitude());
                mapView.getController().setZoom(zoomLevel);
                mapView.getController().setCenter(point);

                // Example: a saved zoom of 16 shows 16 at once, then 15, 14 and 13 at 15-second
                // intervals; after setting 13 the chain stops.
                if (zoomLevel > 13)
                {
                    zoomLevel--;
                    handler.postDelayed(this, 15000);
                }
                else {
                    // Clears every callback and message on this handler, which is created only for
                    // this call, so just this chain is affected.
                    handler.removeCallbacksAndMessages(null);
                }
            }
        });
    }

    @Override
    protected void showCrewMarkers(List<CrewMarker> markers)
    {
        // Each call replaces the previous crew overlay completely; a null list only removes it.
        if (crewOverlay != null)
        {
            mapView.getOverlays().remove(crewOverlay);
            markerCrewMap.clear();
            crewOverlay = null;
        }

        if (markers != null)
        {
            ArrayList<OverlayItem> crewMarkers = new ArrayList<>();

            for (CrewMarker marker : markers)
            {
                org.osmdroid.util.GeoPoint crewPoint = new org.osmdroid.util.GeoPoint(marker.getLatitude(), marker.getLongitude());
                OverlayItem crewMarkerItem = new OverlayItem("title", "subtitle", crewPoint);
                // Each marker is inflated into its own layout, filled with its icons and title,
                // and rendered into a bitmap that becomes the item's drawable.
                MarkerWithCustomView markerView = new MarkerWithCustomView(getContext());
                markerView.setRootViewLayoutResource(marker.getLayoutRes());
                markerView.setImageViewDrawable(marker.getIcons());
                markerView.setTextViewString(marker.getTitle());
                markerView.inflateLayout();
                markerView.onWindowAttached();
                Bitmap bmp = DrawableLoader.createBitmap(markerView);
                crewMarkerItem.setMarker(new BitmapDrawable(getResources(), bmp));
                crewMarkers.add(crewMarkerItem);
                markerCrewMap.put(crewMarkerItem, marker);
            }

            // The click listener must already exist here. startGeocoding creates it, and
            // releaseMap sets it to null, so later overlays get no listener.
            crewOverlay = new ItemizedIconOverlay<>(getContext(), crewMarkers, markerClickListener);
            mapView.getOverlays().add(crewOverlay);
            mapView.invalidate();
        }
    }

    /**
     * Default source is the standard OSM Mapnik tiles; CachedOsmMapView overrides this to use
     * MapManager's provider.
     */
    protected void configureTileSource(MapView mapView)
    {
        mapView.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK);
    }

    @Override
    public void showMarker(GeoPoint point)
    {
        // Flag inherited from the parent view; clearMap resets it.
        autoAddressShown = true;
        zoomLevel = MapManager.getInstance().getSavedZoom();
        // With a saved zoom of 13 or less nothing happens: the map is neither centered nor zoomed.
        if (zoomLevel > 13)
        {
            animateCenterAndZoom(point);
        }
    }

    @Override
    protected void showMarkers(GeoPoint fromAddress, List<GeoPoint> suggestedPoints)
    {
        ArrayList<org.osmdroid.util.GeoPoint> geoPoints = new ArrayList<org.osmdroid.util.GeoPoint>();
        for (GeoPoint suggestedPoint : suggestedPoints)
        {
            geoPoints.add(suggestedPoint.toGeoPoint());
        }

        // The box covers only the suggested points; the map centers on fromAddress and then zooms
        // to fit that box's span.
        org.osmdroid.util.BoundingBox boundingBox = org.osmdroid.util.BoundingBox.fromGeoPoints(geoPoints);
        mapView.getController().animateTo(fromAddress.toGeoPoint());
        mapView.getController().zoomToSpan(boundingBox.getLatitudeSpan(), boundingBox.getLongitudeSpan());
    }

    @Override
    public boolean moveCamera(GeoPoint location, boolean animateCamera, boolean animateMarker)
    {
        // Recorded before the location checks, so it changes even when the location is rejected.
        userTouched = animateMarker;

        // A null location, or one whose latitude or longitude is exactly zero, is ignored; the
        // method still returns true.
        if (location != null && location.getLongitude() != 0 && location.getLatitude() != 0)
        {
            org.osmdroid.util.GeoPoint point;
            // With correction on, the location is where the pin should sit, so shiftCenter gives
            // the map center that puts the pin there.
            if (useCoordinatesCorrection)
            {
                GeoPoint newPoint = shiftCenter(location, false);
                point = new org.osmdroid.util.GeoPoint(newPoint.getLatitude(), newPoint.getLongitude());
            }
            else
            {
                point = new org.osmdroid.util.GeoPoint(location.getLatitude(), location.getLongitude());
            }

            mapView.getController().setCenter(point);
        }

        return true;
    }

    @Override
    protected void initViews()
    {
        // The lookup and both subjects must exist before the listeners that use them are installed
        // below.
        markerCrewMap = new HashMap<OverlayItem, CrewMarker>();
        cameraPositionSubject = PublishSubject.create();
        markerClickSubject = PublishSubject.create();

        ViewGroup container = (ViewGroup) findViewById(R.id.current_map_container);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_osm_map_view, container, true);

        mapView = (MapView) findViewById(R.id.osm_map_view);
        mapView.setMultiTouchControls(true);
        mapView.setBuiltInZoomControls(false);

        // mapView must already be found, since both calls use it; the tap listener must also exist
        // before any crew overlay is built.
        setupClickListeners();
        startGeocoding();

        // Called last, so an override such as the one in CachedOsmMapView gets a map view that
        // already has its zoom and listeners.
        configureTileSource(mapView);
    }

    @Override
    protected void setupClickListeners()
    {
        // Only applies the zoom saved in MapManager; no click listener is set here.
        mapView.getController().setZoom(MapManager.getInstance().getSavedZoom());
    }

    protected void startGeocoding()
    {
        // The listener receives scroll events whether or not they come from a touch; userTouched
        // decides what is published.
        mapView.setMapListener(new org.osmdroid.events.MapListener()
        {
            @Override
            public boolean onScroll(org.osmdroid.events.ScrollEvent scrollEvent)
            {
                GeoPoint point = new GeoPoint();
                if (useCoordinatesCorrection)
                {
                    point.setLatitude(mapView.getMapCenter().getLatitude());
                    point.setLongitude(mapView.getMapCenter().getLongitude());
                    // The center is turned back into the pin's position before it is published.
                    point = shiftCenter(point, true);

                    // Если пользователь не двинул карту, а автокамера переместилась на другой адрес, то геокодировать адрес не нужно
                    if (!userTouched)
                    {
                        return false;
                    }
                }
                else
                {
                    point.setLatitude(mapView.getMapCenter().getLatitude());
                    point.setLongitude(mapView.getMapCenter().getLongitude());

                    // Если пользователь не двинул карту, а автокамера переместилась на другой адрес, то геокодировать адрес не нужно
                    if (!userTouched)
                    {
                        return false;
                    }
                }

                // PublishSubject delivers this point only to current subscribers of
                // getCameraPositionObservable.
                cameraPositionSubject.onNext(point);

                return false;
            }

            @Override
            public boolean onZoom(org.osmdroid.events.ZoomEvent zoomEvent)
            {
                return false;
            }
        });

        // showCrewMarkers hands this listener to every new crew overlay.
        markerClickListener = new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            @Override
            public boolean onItemSingleTapUp(int i, OverlayItem item)
            {
                // Taps on items missing from the lookup are ignored; returning false leaves the
                // tap unconsumed.
                CrewMarker markerInfo = markerCrewMap.get(item);
                if (markerInfo != null)
                {
                    markerClickSubject.onNext(markerInfo.getMarkerId());
                }
                return false;
            }

            @Override
            public boolean onItemLongPress(int i, OverlayItem item)
            {
                return false;
            }
        };

    }

    @Override
    protected boolean isCameraReady()
    {
        return true;
    }

    @Override
    public void clearMap()
    {
        // Stops any running camera animation without jumping to its target.
        mapView.getController().stopAnimation(false);
        autoAddressShown = false;
    }

    @Override
    public void releaseMap()
    {
        markerClickListener = null;
        mapView.setMapListener(null);
        // After this no scroll is published and no tap is reported, and the tile provider is
        // detached from the map.
        mapView.getTileProvider().detach();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Set before dispatch, so any touch, even one the map consumes, allows the following
        // scrolls to be published.
        userTouched = true;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected Observable<GeoPoint> getCameraPositionObservable()
    {
        return cameraPositionSubject;
    }

    @Override
    protected Observable<Integer> getMarkerClickObservable()
    {
        return markerClickSubject;
    }

    @Override
    protected GeoPoint getPinPosition()
    {
        // The pin's position is the current center shifted by the same offset that moveCamera
        // removes.
        return shiftCenter(new GeoPoint(mapView.getMapCenter().getLatitude(), mapView.getMapCenter().getLongitude()), true);
    }
}
