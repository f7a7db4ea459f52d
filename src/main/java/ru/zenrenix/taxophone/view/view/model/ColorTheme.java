/*
 * Three color themes: accent, dark transparent and secondary accent.
 */
package ru.zenrenix.taxophone.view.view.model;

public enum ColorTheme
{
    ACCENT, DARK_TRANSPARENT, SECONDARY_ACCENT
}
