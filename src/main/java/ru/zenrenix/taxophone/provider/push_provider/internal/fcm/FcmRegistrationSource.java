/*
 * Wraps PushRegistrar's blocking requests in Observable.defer. The request then runs at each
 * subscription, on the subscribing thread, rather than when the observable is created.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal.fcm;

import com.google.gson.JsonObject;

import rx.Observable;

public class FcmRegistrationSource {
 
    private PushRegistrar registrar;
 
    public FcmRegistrationSource() {
        registrar = new PushRegistrar();
    }
 
    public Observable<JsonObject> getStoredRegistration() {
        return Observable.defer(() -> registrar.registerStoredToken());
    }
 
    public Observable<JsonObject> unregisterDevice(String deviceId) {
        return Observable.defer(() -> registrar.unregisterDevice(deviceId));
    }
}
