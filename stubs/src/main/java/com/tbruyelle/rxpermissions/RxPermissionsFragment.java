// Stand-in for RxPermissions for RxJava 1 (com.tbruyelle.rxpermissions.RxPermissionsFragment), which no registry here serves.
package com.tbruyelle.rxpermissions;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import rx.subjects.PublishSubject;

/**
 * Headless fragment added to the activity: it asks for the permissions and hands each answer to
 * the subject waiting for it.
 */
public class RxPermissionsFragment extends Fragment {

    static final int PERMISSIONS_REQUEST_CODE = 42;

    private final Map<String, PublishSubject<Permission>> subjects = new HashMap<>();

    public RxPermissionsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    void requestPermissions(String[] permissions) {
        requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSIONS_REQUEST_CODE)
            return;
        for (int i = 0; i < permissions.length; i++) {
            PublishSubject<Permission> subject = subjects.remove(permissions[i]);
            // This stub skips a permission that has no waiting subject and still answers the
            // permissions after it; the library's fragment logs an error and stops the loop there,
            // so later permissions get no answer.
            if (subject == null)
                continue;
            boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            subject.onNext(new Permission(permissions[i], granted, shouldShowRequestPermissionRationale(permissions[i])));
            subject.onCompleted();
        }
    }

    PublishSubject<Permission> getSubjectByPermission(String permission) {
        return subjects.get(permission);
    }

    void setSubjectForPermission(String permission, PublishSubject<Permission> subject) {
        subjects.put(permission, subject);
    }

    boolean isGranted(String permission) {
        return getActivity() != null
                && getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    boolean isRevoked(String permission) {
        return getActivity() != null
                && getActivity().getPackageManager().isPermissionRevokedByPolicy(permission, getActivity().getPackageName());
    }
}
