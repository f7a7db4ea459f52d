/*
 * Names three order launch modes: new, restoring existing, new with auto search.
 */
package ru.zenrenix.taxophone.view.activities.order;

public enum OrderLaunchType {

    LAUNCH_TYPE_CREATING_NEW_ORDER,
    LAUNCH_TYPE_RESTORING_EXISTING_ORDER,
    LAUNCH_TYPE_CREATING_NEW_ORDER_AUTO_SEARCH
}
