/*
 * Pairs a list of crew groups with the timestamp used for staleness checks, and inherits a
 * validation state from Validatable.
 */
package ru.zenrenix.taxophone.provider.crew.model;

import java.util.List;

import ru.zenrenix.taxophone.provider.sources.Validatable;

public class CrewGroups extends Validatable {

    private long timestamp;

    private List<CrewGroup> crewGroups;

    /**
     * timestamp must be non-null because it is unboxed into the long field.
     */
    public CrewGroups(Long timestamp, List<CrewGroup> crewGroups){
        this.timestamp = timestamp;
        this.crewGroups = crewGroups;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<CrewGroup> getCrewGroups(){
        return crewGroups;
    }
}
