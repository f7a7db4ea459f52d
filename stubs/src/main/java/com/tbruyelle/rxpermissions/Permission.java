// Stand-in for RxPermissions for RxJava 1 (com.tbruyelle.rxpermissions.Permission), which no registry here serves.
package com.tbruyelle.rxpermissions;

/**
 * The answer for one permission.
 */
public class Permission {
    public final String name;
    public final boolean granted;
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }
}
