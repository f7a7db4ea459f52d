/*
 * A timestamped list of crew members, with a validation state that comes from Validatable.
 */
package ru.zenrenix.taxophone.provider.convert.model;

import java.util.List;

import ru.zenrenix.taxophone.provider.sources.Validatable;

public class CrewInfo extends Validatable {
    private long timestamp;
    private List<CrewMember> crewList;

    public CrewInfo(Long timestamp, List<CrewMember> crewList) {
        // Unboxing the Long throws on null, so a timestamp is required.
        this.timestamp = timestamp;
        this.crewList = crewList;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<CrewMember> getCrewList() {
        return crewList;
    }
}
