/*
 * Which order option is being chosen: none, crew type, payment, requirements.
 */
package ru.zenrenix.taxophone.view.view.model;

public enum OrderOptionSelection {

    NOTHING_SELECTED,
    SELECTING_CREW_TYPE,
    SELECTING_PAYMENT_OPTIONS,
    SELECTING_REQUIREMENTS

}
