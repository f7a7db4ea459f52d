/*
 * Lists the app's modes: two full-mode screens, fast mode, unspecified.
 */
package ru.zenrenix.taxophone.view.view.model;

public enum AppMode
{

    APP_IN_FULL_MODE_MAIN_SCREEN, APP_IN_FULL_MODE_REQUIREMENTS_SCREEN, APP_IN_FAST_MODE, APP_IN_UNSPECIFIED_MODE

}
