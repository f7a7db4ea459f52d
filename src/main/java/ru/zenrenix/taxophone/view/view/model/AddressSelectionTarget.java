package ru.zenrenix.taxophone.view.view.model;

/**
 * Адрес заказа, который необходимо выбрать.
 */
public enum AddressSelectionTarget
{
    SELECTING_ARRIVAL_ADDRESS, SELECTING_DEPARTURE_ADDRESS
}
