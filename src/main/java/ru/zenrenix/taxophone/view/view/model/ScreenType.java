/*
 * Two screen types: the main screen and the finish-order screen.
 */
package ru.zenrenix.taxophone.view.view.model;

public enum ScreenType
{
    MAIN_SCREEN, FINISH_ORDER_SCREEN
}
