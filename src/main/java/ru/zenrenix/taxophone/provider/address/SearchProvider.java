/*
 * Runs address lookups through the shared Geocoder off the UI thread. searchAddresses does a text
 * search and searchByQuery does a reverse lookup from a point. Each wraps the blocking geocoder
 * call in an Observable that runs on the RxJava IO scheduler and delivers one result list on the
 * Android main thread. isZenreNixAvailable combines the geocoder's provider type with two
 * SearchSettings values to tell whether direct geocoding through the configured address can be
 * used.
 */
package ru.zenrenix.taxophone.provider.address;

import android.text.TextUtils;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.address.filter.Geocoder;
import ru.zenrenix.taxophone.provider.address.filter.Geocoder.ProviderType;
import ru.zenrenix.taxophone.provider.address.filter.SearchSettings;
import ru.zenrenix.taxophone.provider.info.model.Address;
import ru.zenrenix.taxophone.provider.info.model.GeoPoint;
import ru.zenrenix.taxophone.provider.info.model.Place;
import ru.zenrenix.taxophone.view.view.model.RoutePointStage;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Провайдер геокодирования. Используется для поиска адреса на основе координаты и наоборот.
 *
 */
public class SearchProvider {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static SearchProvider instance = null;

    public static SearchProvider getInstance() {
        if (instance == null) {
            instance = new SearchProvider();
        }
        return instance;
    }

    /**
     * The search runs only when the Observable is subscribed, once per subscriber, and emits
     * exactly one list before completing.
     */
    public Observable<ArrayList<Place>> searchAddresses(String query, Address address, RoutePointStage routePointStage) {
        return Observable.create((Observable.OnSubscribe<ArrayList<Place>>) subscriber -> {
            ArrayList<Place> addresses = Geocoder.getInstance().search(query, address, routePointStage);
            subscriber.onNext(addresses);
            subscriber.onCompleted();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Despite its name, this resolves places near geoPoint through Geocoder.reverse and emits one
     * list in the same way as searchAddresses.
     */
    public Observable<ArrayList<Place>> searchByQuery(GeoPoint geoPoint) {
        return Observable.create((Observable.OnSubscribe<ArrayList<Place>>) subscriber -> {

            ArrayList<Place> addresses = Geocoder.getInstance().reverse(geoPoint);

            subscriber.onNext(addresses);
            subscriber.onCompleted();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public ProviderType getAddressSource() {
        return Geocoder.getInstance().getType();
    }

    /**
     * True only when the configured address is non-empty, the provider type is one of the three
     * TAXI_MASTER variants and the direct-geocoding flag is set; an empty address returns false
     * before the provider type is read.
     */
    public boolean isZenreNixAvailable() {
        if (TextUtils.isEmpty(getAddress())) {
            return false;
        }
        ProviderType addressSource = getAddressSource();
        boolean match = (addressSource.equals(ProviderType.TAXI_MASTER) || addressSource.equals(ProviderType.TAXI_MASTER_AND_YANDEX) || addressSource.equals(ProviderType.TAXI_MASTER_THEN_YANDEX));
        boolean tmGeo = SearchSettings.isGeocodingDirectToTm();
        return match && tmGeo;
    }


    public String getAddress() {
        return SearchSettings.getZenreNixAddress();

    }
}
