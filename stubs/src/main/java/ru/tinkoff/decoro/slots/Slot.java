// Stand-in for decoro (ru.tinkoff.decoro.slots.Slot), an input-mask library no registry here serves.
package ru.tinkoff.decoro.slots;

/**
 * One position of a mask: either a hardcoded character (always written by the mask) or an input
 * position that takes a character the validator accepts. Decoration slots are left out of the
 * unformatted value.
 */
public class Slot {

    public static final int TAG_DECORATION = 14779;

    private final Character hardcodedValue;
    private final boolean digitsOnly;
    private boolean decoration;
    private Character value;

    private Slot(Character hardcodedValue, boolean digitsOnly) {
        this.hardcodedValue = hardcodedValue;
        this.digitsOnly = digitsOnly;
        this.value = hardcodedValue;
    }

    /** A slot that always holds the given character. */
    public static Slot hardcoded(char c) {
        return new Slot(c, false);
    }

    /** An input slot that accepts one digit. */
    public static Slot digit() {
        return new Slot(null, true);
    }

    /**
     * Only TAG_DECORATION is remembered in this stub, so hasTag answers false for any other tag,
     * unlike decoro, where a slot keeps every non-null tag it is given.
     */
    public Slot withTags(Integer... tags) {
        for (Integer tag : tags)
            if (tag != null && tag == TAG_DECORATION)
                decoration = true;
        return this;
    }

    public boolean hasTag(Integer tag) {
        return tag != null && tag == TAG_DECORATION && decoration;
    }

    public boolean hardcoded() {
        return hardcodedValue != null;
    }

    public boolean canInsertHere(char c) {
        return !hardcoded() && (!digitsOnly || Character.isDigit(c));
    }

    public Character getValue() {
        return value;
    }

    public void setValue(Character value) {
        if (!hardcoded())
            this.value = value;
    }

    public Slot copy() {
        Slot s = new Slot(hardcodedValue, digitsOnly);
        s.decoration = decoration;
        return s;
    }

    public static Slot[] copySlotArray(Slot[] slots) {
        Slot[] copy = new Slot[slots.length];
        for (int i = 0; i < slots.length; i++)
            copy[i] = slots[i].copy();
        return copy;
    }
}
