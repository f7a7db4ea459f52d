package ru.zenrenix.taxophone.view.view.model;

/**
 * Стадия пути, на которой находится точка.
 */
public enum RoutePointStage
{
    DEPARTURE,
    DEPARTURE_ENTRANCE_IN_FOCUS,
    ARRIVAL,
    NONE
}
