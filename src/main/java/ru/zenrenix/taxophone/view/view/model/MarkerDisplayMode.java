/*
 * Four marker layouts: departure with crews, ripple animation, or ordered crew.
 */
package ru.zenrenix.taxophone.view.view.model;

public enum MarkerDisplayMode
{
    DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS,
    DEPARTURE_ADDRESS_WITH_RIPPLE_ANIMATION_AND_CREWS,
    ORDERED_CREW_AND_DEPARTURE_ADDRESS,
    ORDERED_CREW_AND_ARRIVAL_ADDRESS
}
