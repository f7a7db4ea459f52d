// Stand-in for decoro (ru.tinkoff.decoro.FormattedTextChangeListener), an input-mask library no registry here serves.
package ru.tinkoff.decoro;

import ru.tinkoff.decoro.watchers.FormatWatcher;

/**
 * Told about each formatting of the watched text.
 */
public interface FormattedTextChangeListener {

    /** Return true to leave this change unformatted. */
    boolean beforeFormatting(String oldValue, String newValue);

    /**
     * Called after each formatting. In this stand-in the value passed is the mask's
     * toUnformattedString() (the text without the mask's fixed decoration characters).
     */
    void onTextFormatted(FormatWatcher formatter, String newFormattedText);
}
