/*
 * Address map on the Google Maps Android API, shown in a SupportMapFragment that initViews adds to
 * R.id.current_map_container. When the map arrives asynchronously it is stored, camera-idle and
 * marker-click listeners are installed, the saved zoom is applied and the camera jumps to
 * mapInitialPosition. After a user touch, each camera idle publishes the position under the pin,
 * and taps on crew markers publish their marker ids. With coordinate correction on, the latitude
 * gap between the pin centre and the camera target is added when reading and subtracted when
 * moving.
 */
package ru.zenrenix.taxophone.view.view.map;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.provider.map.MapManager;
import ru.zenrenix.taxophone.view.view.MarkerWithCustomView;
import ru.zenrenix.taxophone.view.view.model.CrewMarker;
import ru.zenrenix.taxophone.view.view.model.GeoPoint;

import rx.Observable;
import rx.subjects.PublishSubject;

public class GoogleMapView extends AddressMapView {

	private GoogleMap googleMap;
	/**
	 * Set by any touch and by moveCamera's fromUser argument; camera idle events publish a
	 * position only while it is true.
	 */
	private boolean userTouched;
	private PublishSubject<GeoPoint> cameraPositionSubject;
	private PublishSubject<Integer> markerClickSubject;
	/**
	 * Links each map marker to the crew it was drawn from, for the click listener; rebuilt by
	 * every showCrewMarkers call.
	 */
	private HashMap<Marker, CrewMarker> markers = new HashMap<>();

	public GoogleMapView(Context context) {
		super(context);
	}

	// Repeats the animation with a slightly lower zoom each time while the zoom stays above 13
	private void animateCameraToPosition(GeoPoint position, float zoom) {
		CameraUpdate centerSavedCameraPosition = CameraUpdateFactory
				.newLatLngZoom(position.toLatLng(), zoom);
		// Example: a saved zoom of 14 keeps re-animating in steps of 0.025, each lasting 2000 ms,
		// until a finished step's zoom is no longer above 13.
		googleMap.animateCamera(centerSavedCameraPosition, 2000, new GoogleMap.CancelableCallback() {
			@Override
			public void onFinish() {
				if (zoom > 13) {
					animateCameraToPosition(position, zoom - 0.025f);
				}
			}

			@Override
			public void onCancel() {
				// A cancelled step, such as one stopped by clearMap, ends the chain and clears
				// autoAddressShown.
				autoAddressShown = false;
			}
		});
	}

	/**
	 * Sums left offsets up the parent chain until the parent is the root view: a pin at left 20 in
	 * a parent at left 100, whose parent is the root, gives 120.
	 */
	private int getAbsoluteLeft(View v) {
		if(v.getParent() == v.getRootView()) {
			return v.getLeft();
		}
		else {
			return v.getLeft() + getAbsoluteLeft((View) v.getParent());
		}
	}

	private int getAbsoluteTop(View v) {
		if(v.getParent() == v.getRootView()) {
			return v.getTop();
		}
		else {
			return v.getTop() + getAbsoluteTop((View) v.getParent());
		}
	}

	/**
	 * Inverse of the correction in updateMarkers, so the pin centre lands on the requested point.
	 * With an offset of 0.001 and latitude 55.0, the camera goes to 54.999 and the pin reads back
	 * 55.0.
	 */
	private LatLng fallbackOnError(GeoPoint center) {
		double deltaLatitude = useCoordinatesCorrection ? getMarkerDelta().latitude : 0.0;
		return new LatLng(center.getLatitude() - deltaLatitude, center.getLongitude());
	}

	// Latitude offset between the center of the pin view on screen and the camera target
	private LatLng getMarkerDelta() {
		LatLng cameraPos = googleMap.getCameraPosition().target;
		// Requires pinView to be laid out. Its centre is its absolute top-left plus half its size,
		// converted to map coordinates through the current projection.
		int height = pinView.getHeight();
		int width = pinView.getWidth();
		int top = getAbsoluteTop(pinView);
		int left = getAbsoluteLeft(pinView);
		top = top + height / 2;
		left = left + width / 2;
		LatLng actualPinPositon = googleMap.getProjection().fromScreenLocation(new Point(left, top));
		return new LatLng(actualPinPositon.latitude - cameraPos.latitude, 0);
	}

	private GeoPoint updateMarkers() {
		if (googleMap != null) {
			LatLng cameraPos = googleMap.getCameraPosition().target;
			double deltaLatitude = useCoordinatesCorrection ? getMarkerDelta().latitude : 0.0;
			return new GeoPoint(cameraPos.latitude + deltaLatitude, cameraPos.longitude);
		} else {
			// A point of 0,0 is reported while no map is attached.
			return new GeoPoint(0d, 0d);
		}
	}

	@Override
	protected void showCrewMarkers(List<CrewMarker> crewMarkers) {
		// Every existing marker is removed before redrawing, so a null list leaves the map without
		// crew markers.
		for (Marker m : markers.keySet())
			m.remove();
		markers.clear();

		if (crewMarkers == null) {
			return;
		}

		for (CrewMarker crewMarker : crewMarkers) {
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(new LatLng(crewMarker.getLatitude(), crewMarker.getLongitude()));
			// Each crew is drawn by inflating a MarkerWithCustomView, calling its onWindowAttached
			// directly and snapshotting it into the marker bitmap.
			MarkerWithCustomView customViewMarker = new MarkerWithCustomView(getContext());
			customViewMarker.setRootViewLayoutResource(crewMarker.getLayoutRes());
			customViewMarker.setImageViewDrawable(crewMarker.getIcons());
			customViewMarker.setTextViewString(crewMarker.getTitle());
			customViewMarker.inflateLayout();
			customViewMarker.onWindowAttached();
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(DrawableLoader.getBitmapFromView(customViewMarker)));

			Marker marker = googleMap.addMarker(markerOptions);
			markers.put(marker, crewMarker);
		}
	}

	@Override
	public void showMarker(GeoPoint addressPosition) {
		// The flag is set even when the saved zoom is 13 or lower and no animation starts.
		autoAddressShown = true;
		float zoom = MapManager.getInstance().getSavedZoom();

		if (zoom > 13) {
			animateCameraToPosition(addressPosition, zoom);
		}
	}

	@Override
	protected void showMarkers(GeoPoint address, List<GeoPoint> pins) {
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		boundsBuilder.include(address.toLatLng());
		for (GeoPoint pin : pins) {
			boundsBuilder.include(pin.toLatLng());
		}
		LatLngBounds bounds = boundsBuilder.build();
		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;
		// Padding is a tenth of the smaller screen side, e.g. 108 px on a 1080 by 1920 display;
		// the screen size is used, not this view's size.
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, (int) (Math.min(width, height) * 0.1));
		googleMap.animateCamera(cameraUpdate);
	}

	@Override
	public boolean moveCamera(GeoPoint position, boolean animate, boolean fromUser) {
		// Recorded before the null checks, so even a call that returns false changes whether idle
		// events publish.
		userTouched = fromUser;
		if (googleMap == null || position == null) {
			return false;
		}
		// A zero latitude or longitude counts as unset: the camera stays put, yet the method still
		// returns true.
		if (position.getLatitude() != 0.0 && position.getLongitude() != 0.0) {
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(fallbackOnError(position));
			if (animate) {
				googleMap.animateCamera(cameraUpdate);
			} else {
				googleMap.moveCamera(cameraUpdate);
			}
		}
		return true;
	}

	@Override
	protected void initViews() {
		markerClickSubject = PublishSubject.create();
		cameraPositionSubject = PublishSubject.create();

		if (getContext() != null && getContext() instanceof android.support.v7.app.AppCompatActivity) {
			SupportMapFragment mapFragment = SupportMapFragment.newInstance();

			((android.support.v7.app.AppCompatActivity) getContext()).getSupportFragmentManager().beginTransaction()
					.add(R.id.current_map_container, mapFragment)
					.commit();

			// Listeners and the saved zoom are applied before the initial non-user move, which
			// leaves userTouched false so that move publishes nothing.
			mapFragment.getMapAsync(googleMap -> {
				GoogleMapView.this.googleMap = googleMap;
				GoogleMapView.this.googleMap
						.getUiSettings()
						.setRotateGesturesEnabled(false);
				startGeocoding();
				setupClickListeners();
				moveCamera(mapInitialPosition, false, false);
			});
		}
	}

	@Override
	protected void setupClickListeners() {
		// Only applies the saved zoom at once, without animation.
		CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(MapManager.getInstance().getSavedZoom());

		googleMap.moveCamera(cameraUpdate);
	}

	protected void startGeocoding() {
		googleMap.setOnCameraIdleListener(() -> {
			if (userTouched) {
				cameraPositionSubject.onNext(updateMarkers());
			}
		});

		// Matches the tapped marker by id and publishes its crew's marker id; returning false
		// keeps the map's default tap behaviour.
		googleMap.setOnMarkerClickListener(marker -> {
			for (Marker myMarker : markers.keySet()) {
				if (myMarker.getId().equals(marker.getId()) && markers.get(myMarker) != null) {
					Integer id = markers.get(myMarker).getMarkerId();
					markerClickSubject.onNext(id);
					break;
				}
			}
			return false;
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any touch inside the view marks later camera idles as user-driven.
		userTouched = true;
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected boolean isCameraReady() {
		return googleMap != null;
	}

	@Override
	public void clearMap() {
		googleMap.stopAnimation();
		autoAddressShown = false;
	}

	@Override
	public void releaseMap() {
		// Afterwards isCameraReady is false, moveCamera returns false and getPinPosition returns
		// 0,0.
		googleMap = null;
	}

	@Override
	public Observable<GeoPoint> getCameraPositionObservable() {
		return cameraPositionSubject;
	}

	@Override
	public Observable<Integer> getMarkerClickObservable() {
		return markerClickSubject;
	}

	@Override
	public GeoPoint getPinPosition() {
		return updateMarkers();
	}

}
