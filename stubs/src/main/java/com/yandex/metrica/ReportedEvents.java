// Part of the Yandex Metrica stand-in (no such class in the real SDK): where the stand-in keeps
// the events reported to it, so tests can read them.
package com.yandex.metrica;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The events YandexMetrica.reportEvent received after activation, oldest first.
 */
public final class ReportedEvents {

    /** One reported event: its name and a copy of its attributes (empty when none). */
    public static final class Event {
        public final String name;
        public final Map<String, Object> attributes;

        Event(String name, Map<String, Object> attributes) {
            this.name = name;
            this.attributes = attributes == null
                    ? Collections.<String, Object>emptyMap()
                    : Collections.unmodifiableMap(new HashMap<>(attributes));
        }

        @Override
        public String toString() {
            return name + attributes;
        }
    }

    private static final List<Event> events = new ArrayList<>();

    private ReportedEvents() {
    }

    static synchronized void add(String name, Map<String, Object> attributes) {
        events.add(new Event(name, attributes));
    }

    public static synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }

    public static synchronized void clear() {
        events.clear();
    }
}
