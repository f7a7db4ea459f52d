// Stand-in for RxPermissions for RxJava 1 (com.tbruyelle.rxpermissions.RxPermissions), which no registry here serves.
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Asks an activity for runtime permissions through a headless RxPermissionsFragment it adds to
 * the activity (the activity must be a support FragmentActivity). Permissions already held are
 * answered at once; the rest are asked for in one request.
 */
public class RxPermissions {

    static final String TAG = "RxPermissions";

    private final RxPermissionsFragment fragment;

    public RxPermissions(Activity activity) {
        // The cast throws ClassCastException for an activity that is not a support
        // FragmentActivity; the real library takes any Activity and adds a framework Fragment.
        fragment = getRxPermissionsFragment((FragmentActivity) activity);
    }

    private RxPermissionsFragment getRxPermissionsFragment(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        RxPermissionsFragment found = (RxPermissionsFragment) fragmentManager.findFragmentByTag(TAG);
        if (found == null) {
            found = new RxPermissionsFragment();
            fragmentManager.beginTransaction().add(found, TAG).commitNowAllowingStateLoss();
        }
        return found;
    }

    /** Emits one Permission per name, in the order given, once each has its answer. */
    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.defer(() -> requestImplementation(permissions));
    }

    public boolean isGranted(String permission) {
        return !isMarshmallow() || fragment.isGranted(permission);
    }

    public boolean isRevoked(String permission) {
        return isMarshmallow() && fragment.isRevoked(permission);
    }

    private Observable<Permission> requestImplementation(String... permissions) {
        List<Observable<Permission>> list = new ArrayList<>(permissions.length);
        List<String> unrequested = new ArrayList<>();
        for (String permission : permissions) {
            if (isGranted(permission)) {
                list.add(Observable.just(new Permission(permission, true, false)));
                continue;
            }
            if (isRevoked(permission)) {
                list.add(Observable.just(new Permission(permission, false, false)));
                continue;
            }
            PublishSubject<Permission> subject = fragment.getSubjectByPermission(permission);
            if (subject == null) {
                unrequested.add(permission);
                subject = PublishSubject.create();
                fragment.setSubjectForPermission(permission, subject);
            }
            list.add(subject);
        }
        if (!unrequested.isEmpty())
            fragment.requestPermissions(unrequested.toArray(new String[0]));
        return Observable.concat(Observable.from(list));
    }

    private boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
