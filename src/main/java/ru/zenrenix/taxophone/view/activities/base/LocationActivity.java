/*
 * Sets up fused location for subclasses: onCreate builds the request, the shared callback and the
 * subscription set, and onDestroy undoes them. A subclass asks for a location through
 * requestSingleLocation or subscribeLocation; both store a handler, check fine-location
 * permission, then check the device location settings. Updates start only when the settings pass,
 * either at once or after the resolution dialog returns RESULT_OK through onActivityResult. The
 * shared callback hands the first result to both stored handlers, stops updates, clears the
 * handlers and saves the location in LocationManager.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.support.v4.content.ContextCompat;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import ru.zenrenix.taxophone.provider.location.LocationManager;
import ru.zenrenix.taxophone.provider.location.support.LocationCallbackWrapper;
import ru.zenrenix.taxophone.provider.log.AppLogger;

@SuppressLint("Registered")
public class LocationActivity extends PermissionsActivity {

    /**
     * Request code for the settings resolution dialog; onActivityResult reacts only to this value.
     */
    private static final int REQUEST_CHECK_SETTINGS = 4240;

    private FusedLocationProviderClient locationClient;
    private LocationRequest locationRequest;

    /**
     * Only this wrapper is registered with the client; the two handler fields are what it forwards
     * to, and each stays null until a request method sets it.
     */
    private LocationCallbackWrapper locationCallbackWrapper;
    private LocationCallbackWrapper singleUpdateListener;
    private LocationCallbackWrapper streamUpdateListener;

    private CompositeSubscription subscriptions;

    /**
     * Must run before the other helpers, which skip their work while locationClient is null.
     * Updates are asked every 1000 ms but may arrive as often as every 500 ms; high accuracy is
     * used only when LocationManager reports GPS enabled, otherwise balanced power accuracy.
     */
    private void onCodeEntered() {
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationRequest = new LocationRequest();
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(500);

        int priority = LocationManager.getInstance().isGpsLocationEnabled()
                ? LocationRequest.PRIORITY_HIGH_ACCURACY
                : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;

        locationRequest.setPriority(priority);
    }

    private void onNewsOpened() {
        LocationCallback locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Location location = locationResult.getLastLocation();

                if (singleUpdateListener != null) {
                    singleUpdateListener.onLocationResult(locationResult);
                }

                if (streamUpdateListener != null) {
                    streamUpdateListener.onLocationResult(locationResult);
                }

                // Updates stop after the first result and both handlers are dropped, so each
                // request or subscription call yields one location result.
                if (locationClient != null) {
                    locationClient.removeLocationUpdates(locationCallbackWrapper);
                }

                singleUpdateListener = null;
                streamUpdateListener = null;

                // The location is stored after the handlers run, so a handler that reads
                // LocationManager still sees the previously stored value.
                LocationManager.getInstance().setLocation(location);
            }
        };

        locationCallbackWrapper = new LocationCallbackWrapper(locationCallback);
    }

    /**
     * A null Looper makes the client deliver results on the calling thread's Looper; here that is
     * the main thread. Reached only after onPrivacyChecked found the permission granted.
     */
    private void onSubmit() throws SecurityException {
        if (locationClient != null) {
            locationClient.requestLocationUpdates(locationRequest, locationCallbackWrapper, null);
        }
    }

    /**
     * Returns silently if fine-location permission is not granted or the client was not built.
     * Otherwise checks the device settings against locationRequest: success starts updates, a
     * resolvable failure may show the system dialog, and any other failure does nothing.
     */
    private void onPrivacyChecked(boolean shouldShowDialog) throws SecurityException {
        boolean hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (!hasLocationPermission) {
            return;
        }

        if (locationClient == null) {
            return;
        }

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());

        // All location settings are satisfied. The client can initialize location requests
        task.addOnSuccessListener(this, locationSettingsResponse -> onSubmit());

        // Listeners registered with this activity are removed when it stops, so a late answer does
        // not run on a stopped screen.
        task.addOnFailureListener(this, e -> {
            // Location settings are not satisfied
            if (shouldShowDialog && e instanceof ResolvableApiException) {
                try {
                    // Show the dialog by calling startResolutionForResult(),
                    // and check the result in onActivityResult().
                    long timestamp = System.currentTimeMillis();
                    // The time the dialog is shown is saved so requestSingleLocation can hold back
                    // further dialogs until LocationManager reports the timeout expired.
                    LocationManager.getInstance().setSettingsDialogTimeout(timestamp);

                    ((ResolvableApiException) e).startResolutionForResult(this, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException sendEx) {
                    // Ignore the error
                }
            }
        });
    }

    /**
     * Инициализирует получение одиночной геолокации и накладывает защиту на множественные диалоги
     *
     * @param handler Обработчик полученной одиночной геолокации
     */
    protected void requestSingleLocation(LocationCallbackWrapper handler, boolean shouldShowDialog) {
        // No permission request is made on this path; without a granted permission the handler
        // stays stored but no update is requested.
        singleUpdateListener = handler;

        // The dialog is allowed only if the caller wants it and the timeout since the last one has
        // run out; e.g. shouldShowDialog true with the timeout still running means a settings
        // failure is passed over.
        onPrivacyChecked(shouldShowDialog && LocationManager.getInstance().isSettingsDialogTimeoutExpired());
    }

    /**
     * Подписывает активити на поток геолокации
     *
     * @param handler Обработчик полученной геолокации
     */
    protected void subscribeLocation(LocationCallbackWrapper handler, boolean shouldShowDialog) {
        streamUpdateListener = handler;

        // Permissions are requested on an io thread and the answer is handled on the main thread;
        // a denial ends silently, errors go to AppLogger, and unlike requestSingleLocation the
        // dialog timeout is not consulted.
        Subscription subscription = requestLocationPermissions()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(locationPermission -> {
                    if (!locationPermission.granted) {
                        return;
                    }

                    onPrivacyChecked(shouldShowDialog);
                }, e -> AppLogger.getInstance().logError(e));

        // Kept so onDestroy can unsubscribe a permission request still pending.
        subscriptions.add(subscription);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are passed over; RESULT_OK from the settings dialog starts updates,
        // while a cancel leaves the handlers stored but no updates requested.
        if (requestCode != REQUEST_CHECK_SETTINGS) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            onSubmit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onCodeEntered();
        onNewsOpened();

        // Created after the helpers; subscribeLocation adds to this set, so it must not be called
        // before onCreate.
        subscriptions = new CompositeSubscription();
    }

    @Override
    protected void onDestroy() {
        // Updates are removed before the references are dropped; clear() unsubscribes pending
        // permission requests, and super.onDestroy runs only after this cleanup.
        if (locationClient != null) {
            locationClient.removeLocationUpdates(locationCallbackWrapper);
        }

        locationClient = null;
        locationCallbackWrapper = null;
        singleUpdateListener = null;
        streamUpdateListener = null;
        subscriptions.clear();

        super.onDestroy();
    }
}
