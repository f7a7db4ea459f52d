/*
 * Configures the address map for browsing available crews. Coordinate correction and address
 * picking by moving are off, and the locate button and own-position pin are hidden. Crew markers
 * are shown around the departure address, and the start point comes from the order, the crew cache
 * or the saved map state.
 */
package ru.zenrenix.taxophone.view.view.mapconfig;

import java.util.List;

import ru.zenrenix.taxophone.provider.crews.CrewCache;
import ru.zenrenix.taxophone.provider.crew.CrewCar;
import ru.zenrenix.taxophone.provider.map.MapManager;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.address.AddressItem;
import ru.zenrenix.taxophone.provider.order.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order.model.OrderModel;
import ru.zenrenix.taxophone.view.view.map.AddressMapView;
import ru.zenrenix.taxophone.view.view.model.GeoPoint;
import ru.zenrenix.taxophone.view.view.model.MarkerDisplayMode;
import ru.zenrenix.taxophone.view.view.model.RoutePointStage;

public class AvailableCrewsMapConfigurator extends MapConfigurator {

	/**
	 * Priority: with no order, first address or else saved coordinates; with an order, ordered
	 * crew, nearest crew, first address, or null.
	 */
	private GeoPoint getInitialMapPosition() {
		OrderModel order = OrderManager.getInstance().getOrder();

		if (order == null) {
			AddressItem address = OrderManager.getInstance().getFirstAddress();

			if (address != null && address.hasCoordinates()) {
				return new GeoPoint(address);
			} else {
				MapManager mapManager = MapManager.getInstance();
				double savedLatitude = mapManager.getSavedLatitude();
				double savedLongitude = mapManager.getSavedLongitude();

				return new GeoPoint(savedLatitude, savedLongitude);
			}
		}

		CrewCar orderCrew = order.getCrew();
		if (orderCrew != null) {
			return new GeoPoint(orderCrew);
		}

		OrderAddress address = order.getFirstAddress();

		// Only the first, nearest crew is tried. If it lacks coordinates, no other crew is checked
		// and the order's first address is used instead.
		List<CrewCar> crews = CrewCache.getInstance().getCrewsByDistance();
		if (crews != null && crews.size() > 0 && crews.get(0).hasCoordinates()) {
			return new GeoPoint(crews.get(0));
		}

		if (address != null && address.hasCoordinates()) {
			return new GeoPoint(address);
		}

		return null;
	}

	@Override
	protected void configureMap(AddressMapView.MapListener mapListener) {
		// Nothing is configured when no map view was created for the current provider type.
		if (mapView == null) {
			return;
		}
		mapView.setListener(mapListener);
		mapView.setShouldUseCoordinatesCorrection(false);
		mapView.setAddressTypeToSelectByMoving(RoutePointStage.NONE);
		mapView.setShouldShowFindCurrentLocationButton(false);
		mapView.setShouldShowCurrentPositionPin(false);
		mapView.setMapUserInteractionEnabled(true);
		mapView.setShouldShowMarkers(true);
		mapView.setMarkersDisplayingType(MarkerDisplayMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
		// May pass null when an order has neither a located crew nor a located first address.
		mapView.setMapInitialPosition(getInitialMapPosition());
	}

}
