/*
 * Three sheet states: fully expanded, one item shown, fully collapsed.
 */
package ru.zenrenix.taxophone.view.view.model;

public enum SheetState {

    FULLY_EXPANDED_STATE,
    SINGLE_ITEM_STATE,
    FULLY_COLLAPSED_VIEW_STATE

}
