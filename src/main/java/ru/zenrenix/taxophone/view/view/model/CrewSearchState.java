/*
 * Three crew search states: choosing a crew, updating an order, auto search.
 */
package ru.zenrenix.taxophone.view.view.model;

public enum CrewSearchState {

    SELECTING_AVAILABLE_CREW,
    UPDATING_CREATED_ORDER_STATE,
    ORDER_AUTO_SEARCH

}
