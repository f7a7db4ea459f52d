/*
 * Configures the address map for picking the departure point by dragging the map, with the locate
 * button, own-position pin and coordinate correction on. The saved map position is used as the
 * start only while no referral route is active; otherwise no initial position is set here.
 */
package ru.zenrenix.taxophone.view.view.mapconfig;

import ru.zenrenix.taxophone.provider.map.MapManager;
import ru.zenrenix.taxophone.provider.profile.ReferralProvider;
import ru.zenrenix.taxophone.view.view.map.AddressMapView;
import ru.zenrenix.taxophone.view.view.model.RoutePointStage;

public class LocationMapConfigurator extends MapConfigurator {

	@Override
	protected void configureMap(AddressMapView.MapListener mapListener) {
		if (mapView == null) {
			return;
		}
		mapView.setListener(mapListener);
		mapView.setAddressTypeToSelectByMoving(RoutePointStage.DEPARTURE);
		mapView.setShouldShowFindCurrentLocationButton(true);
		mapView.setShouldShowCurrentPositionPin(true);
		mapView.setMapUserInteractionEnabled(true);
		mapView.setShouldUseCoordinatesCorrection(true);

		if (!ReferralProvider.getInstance().isRouteActive()) {
			mapView.setMapInitialPosition(MapManager.getInstance().createSavedPosition());
		}
	}

}
