package ru.zenrenix.taxophone.view.view.model;

/**
 * Тип точки на карте.
 */
public enum PointType
{
    DEPARTURE,
    ARRIVAL,
    SUGGESTED
}
