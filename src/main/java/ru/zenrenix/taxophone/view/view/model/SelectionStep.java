/*
 * Order steps: choosing departure or arrival, directly or from suggestions, crew type,
 * requirements, payment.
 */
package ru.zenrenix.taxophone.view.view.model;

public enum SelectionStep
{

    SELECTING_DEPARTURE_ADDRESS,
    SELECTING_ARRIVAL_ADDRESS,
    SELECTING_ARRIVAL_FROM_SUGGESTED,
    SELECTING_DEPARTURE_FROM_SUGGESTED,
    SELECTING_CREW_TYPE,
    SELECTING_REQUIREMENTS,
    SELECTING_PAYMENT_OPTIONS

}
