// Stand-in for decoro (ru.tinkoff.decoro.watchers.MaskFormatWatcher), an input-mask library no registry here serves.
package ru.tinkoff.decoro.watchers;

import ru.tinkoff.decoro.Mask;

/**
 * A FormatWatcher that formats through the given mask.
 */
public class MaskFormatWatcher extends FormatWatcher {

    private final Mask mask;

    public MaskFormatWatcher(Mask mask) {
        this.mask = mask;
    }

    @Override
    public Mask getMask() {
        return mask;
    }
}
