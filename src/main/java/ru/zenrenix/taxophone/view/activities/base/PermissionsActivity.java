/*
 * Asks for runtime location and storage permissions through RxPermissions and shows a short toast
 * for each permission that was refused. The toast text depends on whether the system would still
 * show a rationale for that permission. The RxPermissions instance is only built in onCreate, so
 * the request methods can be called only after super.onCreate has run in a subclass.
 * requestAllPermissions reduces the per-permission results to one Void signal that says all
 * answers arrived, and requestLocationPermissions passes on the last location result.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.widget.Toast;

import com.tbruyelle.rxpermissions.Permission;
import com.tbruyelle.rxpermissions.RxPermissions;

import ru.zenrenix.taxophone.R;
import rx.Observable;

@SuppressLint("Registered")
public class PermissionsActivity extends MenuActivity {

    private RxPermissions permissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissions = new RxPermissions(this);
    }

    protected Observable<Void> requestAllPermissions() {

       // requestEach emits one Permission per name, and doOnNext shows a toast for each refused
       // one. last() keeps only the final emission, and map turns it into null, so subscribers
       // learn that every answer came in but not whether any was granted.
       return permissions.requestEach(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        ).doOnNext(result -> {
           if (result.name.equals(Manifest.permission.ACCESS_FINE_LOCATION)
                   || result.name.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
               showLocationDenied(result);
           } else if (result.name.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                   || result.name.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
               showStorageDenied(result);
           }
        }).last().map(result -> null);
    }

    /**
     * Only the last emitted result reaches the caller, so the state of the other location
     * permission shows up only as a toast.
     */
    protected Observable<Permission> requestLocationPermissions() {
        return permissions.requestEach(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        ).doOnNext(result -> {
            if (result.name.equals(Manifest.permission.ACCESS_FINE_LOCATION)
                    || result.name.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                showLocationDenied(result);
            }
        }).last();
    }

    private void showLocationDenied(Permission result) {
        // Granted permissions produce no toast.
        if (result.granted) return;

        int messageRes;
        Object[] args;

        // A rationale flag of true means the user refused but can still be asked again. False on a
        // refused permission means further prompts are blocked, so the "never ask again" text is
        // used. Both formats take the app name as their only argument.
        if (result.shouldShowRequestPermissionRationale) {
            messageRes = R.string.activity_permissions_location_denied;
            args = new Object[]{getString(R.string.app_name)};
        } else {
            messageRes = R.string.activity_permissions_location_never_ask_again;
            args = new Object[]{getString(R.string.app_name)};
        }

        Toast.makeText(this, getString(messageRes, args), Toast.LENGTH_SHORT).show();
    }

    private void showStorageDenied(Permission result) {
        // Same rule as showLocationDenied, with the storage messages.
        if (result.granted) return;

        int messageRes;
        Object[] args;

        if (result.shouldShowRequestPermissionRationale) {
            messageRes = R.string.activity_permissions_storage_denied;
            args = new Object[]{getString(R.string.app_name)};
        } else {
            messageRes = R.string.activity_permissions_storage_never_ask_again;
            args = new Object[]{getString(R.string.app_name)};
        }

        Toast.makeText(this, getString(messageRes, args), Toast.LENGTH_SHORT).show();
    }
}
