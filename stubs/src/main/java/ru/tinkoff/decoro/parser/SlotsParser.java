// Stand-in for decoro (ru.tinkoff.decoro.parser.SlotsParser), an input-mask library no registry here serves.
package ru.tinkoff.decoro.parser;

import ru.tinkoff.decoro.slots.Slot;

/** Turns a mask string into slots. */
public interface SlotsParser {
    Slot[] parseSlots(CharSequence rawSlotsString);
}
