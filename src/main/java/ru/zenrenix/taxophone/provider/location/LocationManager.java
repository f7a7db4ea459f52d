/*
 * Keeps the last known location in memory and answers location settings: the GPS feature flag and
 * whether enough time has passed to show a settings dialog again.
 */
package ru.zenrenix.taxophone.provider.location;

import android.location.Location;

import ru.zenrenix.taxophone.provider.location.support.GpsSettings;
import ru.zenrenix.taxophone.provider.location.support.LocationTimeoutStorage;

public class LocationManager {
	private static LocationManager instance;
	private Location location;

	public static LocationManager getInstance(){
		if (instance == null)
			instance = new LocationManager();
		return instance;
	}

	public void setLocation(Location loc){
		location = loc;
	}

	public Location getLocation(){
		return location;
	}

	public boolean isGpsLocationEnabled() {
		return GpsSettings.isGpsFeatureEnabled();
	}

	public void setSettingsDialogTimeout(long timestamp){
		LocationTimeoutStorage.setSettingsDialogTimeout(timestamp);
	}

	public String getLocationString(){
		// Returns "longitude,latitude", longitude first, or null when there is no location or
		// either coordinate is exactly 0.
		return location != null && location.getLatitude() != 0 && location.getLongitude() != 0 ?
				(location.getLongitude() + "," + location.getLatitude()) : null;
	}

	public boolean isSettingsDialogTimeoutExpired(){
		// one hour since the stored timestamp
		return (System.currentTimeMillis() > LocationTimeoutStorage.getSettingsDialogTimeout() + 3600000L);
	}
}
