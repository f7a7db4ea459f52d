// Stand-in for decoro (ru.tinkoff.decoro.Mask), an input-mask library no registry here serves.
package ru.tinkoff.decoro;

/**
 * A mask holding the characters put into its slots.
 */
public interface Mask {

    /** Drops every typed character (hardcoded ones stay). */
    void clear();

    /** Clears the mask and lays the given text into it from the start; returns the formatted length. */
    int insertFront(CharSequence input);

    /** The shown text without the decoration characters. */
    String toUnformattedString();
}
