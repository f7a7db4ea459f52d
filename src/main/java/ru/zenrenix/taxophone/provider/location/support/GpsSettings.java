/*
 * Reads the "get_location_by_gps" flag from InfoRepository to tell whether GPS location is turned
 * on.
 */
package ru.zenrenix.taxophone.provider.location.support;

import ru.zenrenix.taxophone.provider.info.InfoRepository;

public class GpsSettings {
	public static boolean isGpsFeatureEnabled(){
		return InfoRepository.getInstance().getBoolean("get_location_by_gps");
	}
}
