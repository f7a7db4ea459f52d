// Stand-in for decoro (ru.tinkoff.decoro.MaskImpl), an input-mask library no registry here serves.
package ru.tinkoff.decoro;

import ru.tinkoff.decoro.slots.Slot;

/**
 * A terminated mask: input beyond the last slot is dropped. The leading run of hardcoded slots is
 * always shown; after that the text runs up to the last filled input slot.
 */
public class MaskImpl implements Mask {

    private final Slot[] slots;

    public MaskImpl(Slot[] slots) {
        this.slots = Slot.copySlotArray(slots);
    }

    public static MaskImpl createTerminated(Slot[] slots) {
        return new MaskImpl(slots);
    }

    @Override
    public void clear() {
        for (Slot slot : slots)
            slot.setValue(null);
    }

    /**
     * Walks the text and the slots together: a character equal to the current hardcoded slot is
     * taken as that slot, other hardcoded slots are passed over, and an input slot takes the next
     * character it accepts; characters it rejects are dropped.
     */
    @Override
    public int insertFront(CharSequence input) {
        clear();
        int i = 0;
        for (int p = 0; p < input.length() && i < slots.length; p++) {
            char c = input.charAt(p);
            while (i < slots.length && slots[i].hardcoded() && slots[i].getValue() != c)
                i++;
            if (i >= slots.length)
                break;
            if (slots[i].hardcoded()) {
                i++;
            } else if (slots[i].canInsertHere(c)) {
                slots[i].setValue(c);
                i++;
            }
        }
        return toString().length();
    }

    private int shownCount() {
        int head = 0;
        while (head < slots.length && slots[head].hardcoded())
            head++;
        int last = -1;
        for (int i = 0; i < slots.length; i++)
            if (!slots[i].hardcoded() && slots[i].getValue() != null)
                last = i;
        return Math.max(head, last + 1);
    }

    @Override
    public String toUnformattedString() {
        StringBuilder sb = new StringBuilder();
        int n = shownCount();
        for (int i = 0; i < n; i++) {
            Character v = slots[i].getValue();
            if (v != null && !slots[i].hasTag(Slot.TAG_DECORATION))
                sb.append(v.charValue());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        int n = shownCount();
        for (int i = 0; i < n; i++) {
            Character v = slots[i].getValue();
            if (v != null)
                sb.append(v.charValue());
        }
        return sb.toString();
    }
}
