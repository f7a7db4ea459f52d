// Stand-in for decoro (ru.tinkoff.decoro.slots.PredefinedSlots), an input-mask library no registry here serves.
package ru.tinkoff.decoro.slots;

/**
 * Ready-made slot sets.
 */
public final class PredefinedSlots {

    /** "+7 (___) ___-__-__": '+' and '7' are part of the value, the rest is decoration. */
    public static final Slot[] RUS_PHONE_NUMBER = {
            hardcodedSlot('+'),
            hardcodedSlot('7'),
            hardcodedSlot(' ').withTags(Slot.TAG_DECORATION),
            hardcodedSlot('(').withTags(Slot.TAG_DECORATION),
            digit(), digit(), digit(),
            hardcodedSlot(')').withTags(Slot.TAG_DECORATION),
            hardcodedSlot(' ').withTags(Slot.TAG_DECORATION),
            digit(), digit(), digit(),
            hardcodedSlot('-').withTags(Slot.TAG_DECORATION),
            digit(), digit(),
            hardcodedSlot('-').withTags(Slot.TAG_DECORATION),
            digit(), digit(),
    };

    private PredefinedSlots() {
    }

    public static Slot hardcodedSlot(char value) {
        return Slot.hardcoded(value);
    }

    public static Slot digit() {
        return Slot.digit();
    }
}
