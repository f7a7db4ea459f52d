package ru.zenrenix.taxophone.view.view.model;

/**
 * Варианты сортировки экипажей.
 */
public enum CrewSortOrder
{
    /**
     * Sort keys for the crew list.
     */
    NEAREST, MOST_RATED, FAVOURITE
}
