/*
 * Two text sizes for the interface: normal and increased.
 */
package ru.zenrenix.taxophone.view.view.model;

public enum TextScale
{

    NORMAL,
    INCREASED

}
