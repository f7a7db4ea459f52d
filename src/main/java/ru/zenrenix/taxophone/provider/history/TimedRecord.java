/*
 * Pairs an AboutContent item with a long timestamp. Only the constructor sets them and they are
 * read back through getters; validation behaviour comes from Validatable.
 */
package ru.zenrenix.taxophone.provider.history;

import ru.zenrenix.taxophone.provider.sources.Validatable;

public class TimedRecord extends Validatable {
    private long timestamp;

    private AboutContent item;

    public TimedRecord(long timestamp, AboutContent item) {
        this.timestamp = timestamp;
        this.item = item;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public AboutContent getItem() {
        return item;
    }
}
