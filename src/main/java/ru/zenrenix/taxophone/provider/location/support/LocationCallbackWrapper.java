/*
 * Forwards each location result to the wrapped callback after the base handling. No other
 * LocationCallback method is overridden, so those keep the base behaviour.
 */
package ru.zenrenix.taxophone.provider.location.support;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

public class LocationCallbackWrapper extends LocationCallback {

	private final LocationCallback callback;

	public LocationCallbackWrapper(LocationCallback callback){
		this.callback = callback;
	}

	@Override
	public void onLocationResult(LocationResult locationResult) {
		super.onLocationResult(locationResult);
		callback.onLocationResult(locationResult);
	}
}
