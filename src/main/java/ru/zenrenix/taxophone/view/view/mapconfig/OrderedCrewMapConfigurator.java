/*
 * Configures the map for following an ordered crew. Crew and departure address markers are shown,
 * address picking by moving targets the departure, and the locate button and own-position pin are
 * hidden.
 */
package ru.zenrenix.taxophone.view.view.mapconfig;

import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order.model.OrderModel;
import ru.zenrenix.taxophone.view.view.map.AddressMapView;
import ru.zenrenix.taxophone.view.view.model.GeoPoint;
import ru.zenrenix.taxophone.view.view.model.MarkerDisplayMode;
import ru.zenrenix.taxophone.view.view.model.RoutePointStage;

public class OrderedCrewMapConfigurator extends MapConfigurator {

	@Override
	protected void configureMap(AddressMapView.MapListener mapListener) {
		if (mapView == null) {
			return;
		}
		mapView.setAddressTypeToSelectByMoving(RoutePointStage.DEPARTURE);
		mapView.setShouldShowFindCurrentLocationButton(false);
		mapView.setShouldShowCurrentPositionPin(false);
		mapView.setMapUserInteractionEnabled(true);
		mapView.setShouldShowMarkers(true);
		mapView.setMarkersDisplayingType(MarkerDisplayMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS);

		// The map starts on the order's first address only when an order exists and that address
		// has coordinates; otherwise no initial position is set here.
		OrderModel order = OrderManager.getInstance().getOrder();
		OrderAddress address = order != null ? order.getFirstAddress() : null;
		if (address != null && address.hasCoordinates()) {
			mapView.setMapInitialPosition(new GeoPoint(address));
		}
	}

}
