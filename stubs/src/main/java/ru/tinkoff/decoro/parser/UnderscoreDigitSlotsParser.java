// Stand-in for decoro (ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser), an input-mask library no registry here serves.
package ru.tinkoff.decoro.parser;

import ru.tinkoff.decoro.slots.PredefinedSlots;
import ru.tinkoff.decoro.slots.Slot;

/**
 * Each '_' becomes a digit slot; any other character becomes a hardcoded decoration slot
 * (e.g. "__/__").
 */
public class UnderscoreDigitSlotsParser implements SlotsParser {

    @Override
    public Slot[] parseSlots(CharSequence rawSlotsString) {
        if (rawSlotsString == null || rawSlotsString.length() == 0)
            throw new IllegalArgumentException("String representation of the mask's slots is empty");
        Slot[] slots = new Slot[rawSlotsString.length()];
        for (int i = 0; i < rawSlotsString.length(); i++) {
            char c = rawSlotsString.charAt(i);
            slots[i] = c == '_' ? PredefinedSlots.digit() : slotFromNonUnderscoredChar(c);
        }
        return slots;
    }

    protected Slot slotFromNonUnderscoredChar(char character) {
        return PredefinedSlots.hardcodedSlot(character).withTags(Slot.TAG_DECORATION);
    }
}
