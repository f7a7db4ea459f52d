/*
 * Hosts an abstract map screen: a layout with a map container, a centre pin and a
 * find-current-location button, while subclasses supply the concrete map (camera moves, markers,
 * camera-position and marker-click streams). Camera positions are reverse-geocoded after a
 * one-second pause, and once subscribeAddress is called each result is written into OrderManager
 * as the departure or the next arrival, chosen by addressTypeToSelectByMoving, and then the camera
 * state is recomputed. initView must run first, because it builds the views and the geocoding
 * stream. The setters configure the view before it is shown, and onWindowAttached applies that
 * configuration once the camera is ready. The first layout moves the camera to mapInitialPosition
 * and switches the stage to AFTER_FIRST_INITIATING. Order, crew and location data are shared
 * through the OrderManager, CrewCache, LocationManager and MapManager singletons.
 */
package ru.zenrenix.taxophone.view.view.map;

import android.content.Context;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.animation.AnimationUtils;
import ru.zenrenix.taxophone.animation.ExpandAnimator;
import ru.zenrenix.taxophone.animation.RippleAnimation;
import ru.zenrenix.taxophone.provider.address.SearchProvider;
import ru.zenrenix.taxophone.provider.address.filter.AddressFilter;
import ru.zenrenix.taxophone.provider.address.filter.SearchSettings;
import ru.zenrenix.taxophone.provider.crews.CrewCache;
import ru.zenrenix.taxophone.provider.crew.CrewCar;
import ru.zenrenix.taxophone.provider.location.LocationManager;
import ru.zenrenix.taxophone.provider.location.support.LocationCallbackWrapper;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.map.MapManager;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.address.AddressItem;
import ru.zenrenix.taxophone.provider.order.address.CoordinatesOnlyAddress;
import ru.zenrenix.taxophone.provider.order.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order.model.OrderDraft;
import ru.zenrenix.taxophone.provider.order.model.OrderModel;
import ru.zenrenix.taxophone.provider.profile.ReferralProvider;
import ru.zenrenix.taxophone.view.view.container.ViewContainer;
import ru.zenrenix.taxophone.view.view.model.CrewMarker;
import ru.zenrenix.taxophone.view.view.model.GeoPoint;
import ru.zenrenix.taxophone.view.view.model.InitiationStage;
import ru.zenrenix.taxophone.view.view.model.MarkerDisplayMode;
import ru.zenrenix.taxophone.view.view.model.RoutePointStage;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public abstract class AddressMapView extends ViewContainer {
	protected ViewGroup mapContainer;
	protected View pinView;
	/**
	 * Set through setShouldUseCoordinatesCorrection and left for subclasses to read; nothing in
	 * this class uses it.
	 */
	protected boolean useCoordinatesCorrection;
	private boolean shouldShowFindCurrentLocationButton;
	private View currentLocationButton;
	/**
	 * Starts as FIRST_INITIATING and is switched once, in onLayout, after the first camera
	 * placement.
	 */
	private InitiationStage initState;
	private View mapTouchWrapper;
	private boolean mapUserInteractionEnabled;
	private boolean shouldShowCurrentPositionPin;
	private boolean shouldShowMarkers;
	/**
	 * Keeps the user-and-crews framing in updateMapState to one run; resetZoom clears it so the
	 * next refresh frames them again.
	 */
	private boolean markersLoaded;
	private ImageView currentLocationImage;
	/**
	 * Decides which order address receives the geocoded result and which pin icon is shown;
	 * updatePinView and subscribeAddress call equals on it, so it has to be set before attach or
	 * address delivery.
	 */
	private RoutePointStage addressTypeToSelectByMoving;
	/**
	 * A null value puts updateMapState into pin-selection mode; the other values pick a marker
	 * layout in updateMarkers and updateMapState.
	 */
	private MarkerDisplayMode markersDisplayingType;
	private MapListener listener;
	/**
	 * Built by startGeocoding but not subscribed there; geocoding results reach the order only
	 * while subscribeAddress holds a subscription.
	 */
	private Observable<AddressItem> cameraAddressObservable;
	/**
	 * Each subscription field is non-null only while its poll runs, which stops a second
	 * subscription from starting on repeated refreshes.
	 */
	private Subscription crewsSubscription;
	private Subscription departureCrewsSubscription;
	private Subscription addressSubscription;
	/**
	 * When true, ripple mode does not call showMarker for the departure address in updateMapState.
	 */
	public boolean autoAddressShown = false;

	/**
	 * Created lazily on the first pre-draw of the location button, because the starting margin is
	 * only measurable then.
	 */
	private ExpandAnimator locationButtonAnimation;
	private RippleAnimation rippleAnimation;

	protected GeoPoint mapInitialPosition;

	public abstract boolean moveCamera(GeoPoint position, boolean smooth, boolean afterPositionChange);

	public abstract void showMarker(GeoPoint position);

	public abstract void clearMap();

	protected abstract void initViews();

	protected abstract void setupClickListeners();

	protected abstract Observable<GeoPoint> getCameraPositionObservable();

	protected abstract GeoPoint getPinPosition();

	protected abstract void showCrewMarkers(List<CrewMarker> crews);

	public abstract void releaseMap();

	protected abstract void showMarkers(GeoPoint departurePoint, List<GeoPoint> availableCrews);

	protected abstract Observable<Integer> getMarkerClickObservable();

	/**
	 * The constructor only sets the starting stage and an empty initial position; views are built
	 * later by initView.
	 */
	public AddressMapView(Context context) {
		super(context);

		initState = InitiationStage.FIRST_INITIATING;
		this.mapInitialPosition = new GeoPoint();
	}

	/**
	 * Attachment is judged by camera readiness, so onWindowAttached does nothing until the
	 * subclass map can take camera moves.
	 */
	@Override
	protected boolean isViewAttached() {
		return isCameraReady();
	}

	protected abstract boolean isCameraReady();

	@Override
	public void onWindowAttached() {
		// Markers are redrawn before updateMapState, which may frame those same markers or move
		// the camera during the first stage.
		if(isViewAttached()) {
			updateMarkers();
			updateCurrentLocationButton();
			updatePinView();
			updateMapState();
			setupTouchListener();
		}
	}

	/**
	 * Inflates the shared layout and wires the button, then lets initViews fill the map container.
	 * startGeocoding and subscribeMarkerClicks come last because they call the subclass streams
	 * that initViews prepares.
	 */
	public void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_map_view, this, true);
		mapContainer = (FrameLayout) findViewById(R.id.current_map_container);
		mapTouchWrapper = findViewById(R.id.map_view_touchable_wrapper);
		currentLocationButton = findViewById(R.id.find_current_location_button);
		((ImageView) findViewById(R.id.find_current_location_button_img)).setImageDrawable(DrawableLoader.load(R.drawable.icon_pointer_active));
		pinView = findViewById(R.id.layout_location_pin);
		currentLocationImage = (ImageView) pinView.findViewById(R.id.current_location_image_view);

		// With no listener the click does nothing; otherwise the listener is handed a callback
		// that receives the device location and asked for native updates.
		currentLocationButton.setOnClickListener(v -> {
			if(listener == null) {
				return;
			}
			listener.onLocationReceived(new LocationCallbackWrapper(new LocationCallback() {
				@Override
				public void onLocationResult(LocationResult locationResult) {
					super.onLocationResult(locationResult);
					Location location = locationResult.getLastLocation();

					// Clearing the stored arrival stops the route-mode branch of updateMapState
					// from pulling the camera back to it. The camera then moves smoothly to the
					// fix, with afterPositionChange set to true.
					OrderManager.getInstance().setArrival(null);
					GeoPoint departurePoint = new GeoPoint();
					departurePoint.setLatitude(location.getLatitude());
					departurePoint.setLongitude(location.getLongitude());
					moveCamera(departurePoint, true, true);
				}
			}), true);
		});
		// Runs before every draw but creates the animator only once; it slides the button's right
		// margin from its measured value to -200, with 500 passed as the duration argument.
		// Returning true lets the draw go ahead.
		currentLocationButton.getViewTreeObserver().addOnPreDrawListener(() -> {
			if(locationButtonAnimation != null) {
				return true;
			}

			int margin = AnimationUtils.getMargin(AnimationUtils.AnimatedProperty.MARGIN_RIGHT, currentLocationButton);
			locationButtonAnimation = AnimationUtils.createAnimator(currentLocationButton, AnimationUtils.AnimatedProperty.MARGIN_RIGHT, margin, -200, 500);

			return true;
		});

		initViews();

		startGeocoding();
		subscribeMarkerClicks();
	}

	/**
	 * Each camera position is logged and triggers onCityOffer on the main thread at once. Debounce
	 * then keeps only a position followed by one second of stillness, so three moves 300 ms apart
	 * cause a single search, one second after the last move. flatMap runs the reverse search for
	 * that position.
	 */
	private void startGeocoding() {
		cameraAddressObservable = getCameraPositionObservable().subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnNext(geoPoint -> {
					AppLogger.getInstance().logMessage(getClass(), "geogcoding");
					if(listener != null) {
						listener.onCityOffer();
					}
				}).debounce(1000, TimeUnit.MILLISECONDS).flatMap(geoPoint -> {
					// The search takes the provider's own GeoPoint model, so the view point is
					// converted before searching.
					ru.zenrenix.taxophone.provider.info.model.GeoPoint point = new ru.zenrenix.taxophone.provider.info.model.GeoPoint(geoPoint);
					return SearchProvider.getInstance().searchByQuery(point).map(addresses -> {
						// A null list, an empty list or a null first entry all fall back to a
						// coordinates-only address at the searched point.
						if(addresses != null && !addresses.isEmpty()) {
							if(addresses.get(0) != null) {
								return new AddressItem(addresses.get(0));
							}
						}
						return new CoordinatesOnlyAddress(geoPoint);
					}).map(addressItem -> {
						// A found address too far from the searched point keeps the searched coordinates
						double distance = AddressFilter.distance(point.getLatitude(), point.getLongitude(), addressItem.getLatitude(), addressItem.getLongitude());
						// Example: if the minimum were 50 m, a match 30 m away keeps its own
						// coordinates and sets the prepaid flag to true, so updateMapState later
						// snaps the camera to it. A match 80 m away takes the searched
						// coordinates, and the flag becomes false.
						boolean preAutoSetupCenterEnabled = true;
						if(distance >= SearchSettings.getMinSearchingMeters()) {
							addressItem.setLatitude(point.getLatitude());
							addressItem.setLongitude(point.getLongitude());
							preAutoSetupCenterEnabled = false;
						}
						// Logs the measured distance in metres and whether the map centre will be
						// moved.
						AppLogger.getInstance().logMessage(getClass(), "Расстояние между найденным адресом и координатами поиска" + distance + " м. Подвинуть центр карты: " + (preAutoSetupCenterEnabled ? "да" : "нет"));
						OrderManager.getInstance().setPrepaid(preAutoSetupCenterEnabled);
						return addressItem;
					}).onErrorReturn(fallbackOnError(geoPoint));
				}).onErrorReturn(fallbackOnError(getPinPosition())).observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Logs the error and substitutes an address that carries only the given coordinates.
	 */
	private Func1<Throwable, AddressItem> fallbackOnError(GeoPoint geoPoint) {
		return throwable -> {
			AppLogger.getInstance().logError(throwable);
			return new CoordinatesOnlyAddress(geoPoint);
		};
	}

	/**
	 * Picks a target by stage: the departure stages and NONE use the manager's first address,
	 * ARRIVAL uses the draft's next address at the queue position, and any other stage has no
	 * target. A zero latitude or longitude counts as missing, and the order's first address is
	 * then tried. If neither is usable the camera stays where it is.
	 */
	public void moveToAddressByType(RoutePointStage routePointStage) {
		AddressItem arrival;
		OrderModel order = OrderManager.getInstance().getOrder();
		switch(routePointStage) {
			case NONE:
			case DEPARTURE:
			case DEPARTURE_ENTRANCE_IN_FOCUS:
				arrival = OrderManager.getInstance().getFirstAddress();
				break;
			case ARRIVAL:
				int position = OrderManager.getInstance().getQueuePosition();
				arrival = OrderManager.getInstance().getOrderState().getNextAddress(position);
				break;
			default:
				arrival = null;
				break;
		}

		if(arrival != null && arrival.getLatitude() != 0 && arrival.getLongitude() != 0) {
			GeoPoint destinationGeoPoint = new GeoPoint(arrival);
			moveCamera(destinationGeoPoint, true, false);
			return;
		}

		if(order != null && order.getFirstAddress() != null && order.getFirstAddress().getLatitude() != 0 && order
				.getFirstAddress().getLongitude() != 0) {
			GeoPoint destinationGeoPoint = new GeoPoint(order.getFirstAddress());
			moveCamera(destinationGeoPoint, true, false);
		}
	}

	/**
	 * While interaction is enabled, a touch down notifies the listener and slides the button out,
	 * a touch up slides it back, and every event is forwarded to the map container. The listener
	 * always consumes the event, so when interaction is disabled the map receives no touches.
	 */
	private void setupTouchListener() {
		mapTouchWrapper.setOnTouchListener((view, touchEvent) -> {
			if(mapUserInteractionEnabled) {
				if(touchEvent.getAction() == MotionEvent.ACTION_DOWN) {
					if(listener != null) {
						listener.onTouchDown();
					}
					locationButtonAnimation.start();
				} else if(touchEvent.getAction() == MotionEvent.ACTION_UP) {
					if(listener != null) {
						listener.onTouchUp();
					}
					locationButtonAnimation.reverse();
				}
				mapContainer.dispatchTouchEvent(touchEvent);
			}
			view.performClick();
			return true;
		});
	}

	/**
	 * Clears crew markers first, then builds the set for the current mode and draws it only if it
	 * is non-empty. The three plain modes fall through to the cleanup at the end, ripple mode
	 * returns early to keep its animation and polling, and the final else returns without cleanup.
	 */
	private void updateMarkers() {
		showCrewMarkers(null);

		if(!shouldShowMarkers) {
			return;
		}

		OrderModel order = OrderManager.getInstance().getOrder();

		ArrayList<CrewMarker> crewMarkers;
		CrewCar crew = order != null ? order.getCrew() : null;
		OrderAddress lastAddress = order != null ? order.getLastAddress() : null;
		OrderAddress firstAddress = order != null ? order.getFirstAddress() : null;
		// Available crews are marked relative to the manager's selected crew, plus a departure
		// marker taken from the order, or else from the manager when the order has no first
		// address.
		if(markersDisplayingType.equals(MarkerDisplayMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS)) {
			List<CrewCar> crews = CrewCache.getInstance().getAvailableCrews();
			crewMarkers = new ArrayList<>();
			CrewMarker departurePoint = null;
			showCrewMarkers(null);

			if(crews != null) {
				crewMarkers = CrewMarker.createCrewMarkers(crews, OrderManager.getInstance().getCrew());
			}

			if(firstAddress == null) {
				AddressItem firstItem = OrderManager.getInstance().getFirstAddress();
				if(firstItem != null) {
					departurePoint = new CrewMarker(firstItem, true);
				}
			}
			else {
				departurePoint = new CrewMarker(firstAddress, true);
			}

			if(departurePoint != null) {
				crewMarkers.add(departurePoint);
			}

			if(!crewMarkers.isEmpty()) {
				showCrewMarkers(crewMarkers);
			}
		} else if(markersDisplayingType.equals(MarkerDisplayMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS)) {
			crewMarkers = new ArrayList<>();

			// The ordered crew comes from the order when it has one. Otherwise
			// the manager's crew is used.
			if(crew != null) {
				crewMarkers.add(new CrewMarker(crew));
			} else if(OrderManager.getInstance().getCrew() != null) {
				CrewCar crewImage = OrderManager.getInstance().getCrew();
				crewMarkers.add(new CrewMarker(crewImage));
			}

			if(lastAddress != null) {
				crewMarkers.add(new CrewMarker(lastAddress, false));
			} else if(OrderManager.getInstance().getOrderState().getLastAddress() != null) {
				AddressItem arrival = OrderManager.getInstance().getOrderState().getLastAddress();
				crewMarkers.add(new CrewMarker(arrival, false));
			}

			if(!crewMarkers.isEmpty()) {
				showCrewMarkers(crewMarkers);
			}
		} else if(markersDisplayingType.equals(MarkerDisplayMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS)) {
			crewMarkers = new ArrayList<>();
			CrewMarker crewMarker;
			CrewMarker departureMarker;

			if(crew != null) {
				crewMarker = new CrewMarker(crew);
				crewMarkers.add(crewMarker);
			} else if(OrderManager.getInstance().getCrew() != null) {
				CrewCar crewImage = OrderManager.getInstance().getCrew();
				crewMarker = new CrewMarker(crewImage);
				crewMarkers.add(crewMarker);
			}

			if(firstAddress != null) {
				departureMarker = new CrewMarker(firstAddress, true);
				crewMarkers.add(departureMarker);
			} else if(OrderManager.getInstance().getOrderState() != null && OrderManager.getInstance().getOrderState()
					.getFirstAddress() != null) {
				AddressItem firstItem = OrderManager.getInstance().getOrderState().getFirstAddress();
				departureMarker = new CrewMarker(firstItem, true);
				crewMarkers.add(departureMarker);
			}

			if(!crewMarkers.isEmpty()) {
				showCrewMarkers(crewMarkers);
			}
		} else if(markersDisplayingType.equals(MarkerDisplayMode.DEPARTURE_ADDRESS_WITH_RIPPLE_ANIMATION_AND_CREWS)) {
			ArrayList<CrewMarker> departurePointMarkers = new ArrayList<>();
			List<CrewMarker> crewsMarkers;
			CrewMarker departureMarker;

			if(firstAddress != null) {
				// An address without coordinates takes the saved map position
				if(!firstAddress.hasLocation()) {
					MapManager mapManager = MapManager.getInstance();
					double firstAddressLatitude = mapManager.getSavedLatitude();
					double firstAddressLongitude = mapManager.getSavedLongitude();
					firstAddress.setLatitude(firstAddressLatitude);
					firstAddress.setLongitude(firstAddressLongitude);
				}
				departureMarker = new CrewMarker(firstAddress, true);
				departurePointMarkers.add(departureMarker);
			} else if(OrderManager.getInstance().getOrderState() != null && OrderManager.getInstance().getOrderState()
					.getFirstAddress() != null) {
				AddressItem firstItem = OrderManager.getInstance().getOrderState().getFirstAddress();
				departureMarker = new CrewMarker(firstItem, true);
				departurePointMarkers.add(departureMarker);
			}

			List<CrewCar> crews;
			// When cars are shown on the selection screen, all cached crews are drawn and
			// loadCrews is kept subscribed; otherwise only available crews are drawn and the
			// departure crews are polled.
			if(CrewCache.getInstance().isCarsShownOnSelectionScreen()) {
				crews = CrewCache.getInstance().getCrews();
				subscribeCrews();
			}
			else {
				crews = CrewCache.getInstance().getAvailableCrews();
				subscribeDepartureCrews();
			}
			crewsMarkers = new ArrayList<>();
			if(crews != null) {
				crewsMarkers = CrewMarker.createCrewMarkers(crews);
			}
			List<CrewMarker> allMarkers = new ArrayList<>();
			allMarkers.addAll(departurePointMarkers);
			allMarkers.addAll(crewsMarkers);
			if(!allMarkers.isEmpty()) {
				showCrewMarkers(allMarkers);
			}
			startRippleAnimation();
			return;
		} else {
			return;
		}

		// Reached only by the three non-ripple modes, so leaving ripple mode stops the animation
		// and both polls.
		stopRippleAnimation();
		unsubscribeCrews();
		unsubscribeDepartureCrews();
	}

	/**
	 * Starts the ripple only when none is running, so repeated refreshes keep a single animation.
	 */
	private void startRippleAnimation() {
		if(rippleAnimation == null) {
			rippleAnimation = AnimationUtils.createRippleWave(this);
			rippleAnimation.start();
		}
	}

	private void stopRippleAnimation() {
		if(rippleAnimation != null) {
			rippleAnimation.stop();
			rippleAnimation = null;
		}
	}

	/**
	 * Emitted lists are ignored here; the subscription only drives loadCrews and logs errors, and
	 * it is created at most once until it is unsubscribed.
	 */
	private void subscribeCrews() {
		if(crewsSubscription == null) {
			crewsSubscription = CrewCache.getInstance().loadCrews().subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread()).subscribe(crews -> {
					}, throwable -> AppLogger.getInstance().logError(throwable));
		}
	}

	private void unsubscribeCrews() {
		if(crewsSubscription != null) {
			crewsSubscription.unsubscribe();
			crewsSubscription = null;
		}
	}

	/**
	 * Polls the crews of a created order when one exists, and the crews for the order draft
	 * otherwise.
	 */
	private void subscribeDepartureCrews() {
		if(departureCrewsSubscription == null) {
			Observable<List<CrewCar>> observable = null;
			if(OrderManager.getInstance().getOrder() != null) {
				observable = CrewCache.getInstance().pollCreatedOrderCrews();
			}
			else {
				observable = CrewCache.getInstance().pollOrderCrews();
			}
			if (observable != null) {
				departureCrewsSubscription = observable.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread()).subscribe(crews -> {
						}, throwable -> AppLogger.getInstance().logError(throwable));
			}
		}
	}

	private void unsubscribeDepartureCrews() {
		if(departureCrewsSubscription != null) {
			departureCrewsSubscription.unsubscribe();
			departureCrewsSubscription = null;
		}
	}

	/**
	 * In the first stage the camera jumps to mapInitialPosition without animation; after that, the
	 * target depends on the marker mode.
	 */
	private void updateMapState() {
		if(initState.equals(InitiationStage.FIRST_INITIATING)) {
			this.moveCamera(mapInitialPosition, false, false);
			return;
		}

		if(initState.equals(InitiationStage.AFTER_FIRST_INITIATING)) {
			OrderDraft draft = OrderManager.getInstance().getOrderState();
			OrderModel order = OrderManager.getInstance().getOrder();
			OrderAddress firstAddress = order != null ? order.getFirstAddress() : null;
			CrewCar crew = order != null ? order.getCrew() : null;
			// A selected crew always gets the camera. Otherwise the user and all available crews
			// are framed together, but only when both exist, and markersLoaded stops later
			// refreshes from reframing them.
			if(markersDisplayingType != null && markersDisplayingType.equals(MarkerDisplayMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS)) {
				CrewCar selectedCrew = OrderManager.getInstance().getCrew();
				if(selectedCrew != null) {
					GeoPoint crewPosition = new GeoPoint(selectedCrew);
					moveCamera(crewPosition, true, false);
					return;
				}
				if(markersLoaded) {
					return;
				}
				List<GeoPoint> crewMarkers = new ArrayList<>();
				AddressItem firstMarker = OrderManager.getInstance().getFirstAddress();
				GeoPoint user = null;

				if(firstMarker != null && firstMarker.hasLocation()) {
					user = new GeoPoint(firstMarker);
				}
				List<CrewCar> crews = CrewCache.getInstance().getAvailableCrews();
				if(crews != null) {
					for(int i = 0; i < crews.size(); i++) {
						CrewCar crewCar = crews.get(i);
						crewMarkers.add(new GeoPoint(crewCar));
					}
				}

				if(user != null && !crewMarkers.isEmpty()) {
					showMarkers(user, crewMarkers);
					markersLoaded = true;
				}
			} else if(markersDisplayingType != null && markersDisplayingType.equals(MarkerDisplayMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS)) {
				if(crew == null) {
					return;
				}
				GeoPoint arrivalPosition = new GeoPoint(crew);
				moveCamera(arrivalPosition, true, false);
			} else if(markersDisplayingType != null && markersDisplayingType.equals(MarkerDisplayMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS)) {
				if(crew == null) {
					return;
				}
				GeoPoint position = new GeoPoint(crew);
				moveCamera(position, true, false);
			} else if(markersDisplayingType != null && markersDisplayingType.equals(MarkerDisplayMode.DEPARTURE_ADDRESS_WITH_RIPPLE_ANIMATION_AND_CREWS)) {
				if(firstAddress != null && firstAddress.hasLocation() && !autoAddressShown) {
					GeoPoint firstPosition = new GeoPoint(firstAddress);
					showMarker(firstPosition);
				}
			} else if(markersDisplayingType == null) {
				AddressItem departure = OrderManager.getInstance().getDeparture();
				AddressItem destination = null;
				if(addressTypeToSelectByMoving.equals(RoutePointStage.ARRIVAL)) {
					destination = draft.getLastAddress();
				}
				else if(addressTypeToSelectByMoving.equals(RoutePointStage.DEPARTURE)) {
					destination = OrderManager.getInstance().getFirstAddress();
				}

				AddressItem arrival = null;
				if(ReferralProvider.getInstance().isRouteActive()) {
					arrival = OrderManager.getInstance().getArrival();
				}

				if(departure != null && departure.hasLocation()) {
					moveCamera(new GeoPoint(departure), true, false);
					OrderManager.getInstance().setDeparture(null);
				} else if(arrival != null && arrival.hasLocation()) {
					moveCamera(new GeoPoint(arrival), true, false);
					OrderManager.getInstance().setArrival(null);
				} else if(destination != null && destination.hasLocation()) {
					// The prepaid flag set during geocoding decides whether the camera snaps to a
					// nearby match, and it is reset so the snap happens once per result.
					if(OrderManager.getInstance().isPrepaid()) {
						moveCamera(new GeoPoint(destination), true, false);
						OrderManager.getInstance().setPrepaid(false);
					}
				} else if(LocationManager.getInstance().getLocation() != null && draft != null && (draft
						.getFirstAddress() == null && !(order != null && firstAddress != null))) {
					GeoPoint currentLocation = new GeoPoint(LocationManager.getInstance().getLocation());
					moveCamera(currentLocation, true, true);
				}
			}
		}
	}

	/**
	 * Stages other than DEPARTURE and ARRIVAL keep whatever icon the pin already shows.
	 */
	private void updatePinView() {
		if(addressTypeToSelectByMoving.equals(RoutePointStage.DEPARTURE)) {
			currentLocationImage.setImageDrawable(ContextCompat.getDrawable(TaxophoneApplication.getContext(), R.drawable.icon_location_from_active));
		} else if(addressTypeToSelectByMoving.equals(RoutePointStage.ARRIVAL)) {
			currentLocationImage.setImageDrawable(DrawableLoader.load(R.drawable.icon_location_to_active));
		}
		pinView.setVisibility(shouldShowCurrentPositionPin ? View.VISIBLE : View.GONE);
	}

	/**
	 * Each geocoded address clears the stored arrival, then goes into the draft at the queue
	 * position for ARRIVAL or replaces the departure for both departure stages. The listener is
	 * told onAddressSelected and then onCancel, and updateMapState re-evaluates the camera.
	 * Nothing happens before initView has built the stream.
	 */
	public void subscribeAddress() {
		if(cameraAddressObservable != null) {
			addressSubscription = cameraAddressObservable.subscribe(address -> {
				OrderManager.getInstance().setArrival(null);
				if(addressTypeToSelectByMoving.equals(RoutePointStage.ARRIVAL)) {
					int position = OrderManager.getInstance().getQueuePosition();
					OrderManager.getInstance().getOrderState().setNextAddress(address, position);
				} else if(addressTypeToSelectByMoving.equals(RoutePointStage.DEPARTURE) || addressTypeToSelectByMoving
						.equals(RoutePointStage.DEPARTURE_ENTRANCE_IN_FOCUS)) {
					OrderManager.getInstance().replaceAddress(address);
				}

				if(listener != null) {
					listener.onAddressSelected();
					listener.onCancel();
				}

				updateMapState();
			}, throwable -> AppLogger.getInstance().logError(throwable));
		}
	}

	/**
	 * Stops address delivery; a later subscribeAddress call creates a fresh subscription.
	 */
	public void unsubscribeAddress() {
		if(addressSubscription != null && !addressSubscription.isUnsubscribed()) {
			addressSubscription.unsubscribe();
		}
	}

	private void updateCurrentLocationButton() {
		currentLocationButton.setVisibility(shouldShowFindCurrentLocationButton ? View.VISIBLE : View.GONE);
	}

	/**
	 * Marker clicks reach the listener only in available-crews mode; taps in every other mode are
	 * dropped by the filter.
	 */
	protected void subscribeMarkerClicks() {
		getMarkerClickObservable()
				.filter(selectedCrewIndex -> {
					return markersDisplayingType.equals(MarkerDisplayMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
				})
				.subscribe(
				selectedCrewIndex -> {
					if(listener != null) {
						listener.onMarkerClick(selectedCrewIndex);
					}
				},
				throwable -> {
					AppLogger.getInstance().logError(throwable);
				});
	}

	/**
	 * Both animation methods rely on the animator that the button's first pre-draw creates.
	 */
	public void stopLocationAnimation() {
		locationButtonAnimation.reverse();
	}

	public void startLocationAnimation() {
		locationButtonAnimation.start();
	}

	/**
	 * Detaching stops the ripple and both crew polls so that nothing keeps running for a view that
	 * is off screen.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopRippleAnimation();
		unsubscribeCrews();
		unsubscribeDepartureCrews();
	}

	/**
	 * The first layout applies the initial camera position and only then leaves FIRST_INITIATING,
	 * so later layouts never repeat the jump.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if(initState.equals(InitiationStage.FIRST_INITIATING)) {
			updateMapState();
			initState = InitiationStage.AFTER_FIRST_INITIATING;
		}
	}

	/**
	 * Lets the next refresh frame the user and the available crews again.
	 */
	public void resetZoom() {
		markersLoaded = false;
	}

	public void setAddressTypeToSelectByMoving(RoutePointStage addressTypeToSelectByMoving) {
		this.addressTypeToSelectByMoving = addressTypeToSelectByMoving;
	}

	public void setListener(MapListener listener) {
		this.listener = listener;
	}

	public void setMapInitialPosition(GeoPoint mapInitialPosition) {
		this.mapInitialPosition = mapInitialPosition;
	}

	/**
	 * Read on every touch event, so changing it takes effect from the next touch.
	 */
	public void setMapUserInteractionEnabled(boolean mapUserInteractionEnabled) {
		this.mapUserInteractionEnabled = mapUserInteractionEnabled;
	}

	/**
	 * Takes effect on the next updateMarkers or updateMapState call.
	 */
	public void setMarkersDisplayingType(MarkerDisplayMode markersDisplayingType) {
		this.markersDisplayingType = markersDisplayingType;
	}

	public void setShouldShowCurrentPositionPin(boolean shouldShowCurrentPositionPin) {
		this.shouldShowCurrentPositionPin = shouldShowCurrentPositionPin;
	}

	public void setShouldShowFindCurrentLocationButton(boolean shouldShowFindCurrentLocationButton) {
		this.shouldShowFindCurrentLocationButton = shouldShowFindCurrentLocationButton;
	}

	public void setShouldShowMarkers(boolean shouldShowMarkers) {
		this.shouldShowMarkers = shouldShowMarkers;
	}

	public void setShouldUseCoordinatesCorrection(boolean useCoordinatesCorrection) {
		this.useCoordinatesCorrection = useCoordinatesCorrection;
	}

	/**
	 * Callbacks through which the map reports touches, selected addresses, marker clicks and
	 * location requests to its host.
	 */
	public interface MapListener {
		void onAddressSelected();

		void onMarkerClick(Integer selectedCrewIndex);

		void onLocationReceived(LocationCallbackWrapper locationCallback, boolean requestNativeUpdates);

		void onCityOffer();

		void onTouchDown();

		void onTouchUp();

		void onCancel();
	}
}
