// Stand-in for decoro (ru.tinkoff.decoro.parser.PhoneNumberUnderscoreSlotsParser), an input-mask library no registry here serves.
package ru.tinkoff.decoro.parser;

import ru.tinkoff.decoro.slots.PredefinedSlots;
import ru.tinkoff.decoro.slots.Slot;

/**
 * Like UnderscoreDigitSlotsParser, but '+' and digits written in the mask (the country code, e.g.
 * "+7(___)___-__-__") stay part of the value; other characters are decoration.
 */
public class PhoneNumberUnderscoreSlotsParser extends UnderscoreDigitSlotsParser {

    @Override
    protected Slot slotFromNonUnderscoredChar(char character) {
        if (character == '+' || Character.isDigit(character))
            return PredefinedSlots.hardcodedSlot(character);
        return super.slotFromNonUnderscoredChar(character);
    }
}
