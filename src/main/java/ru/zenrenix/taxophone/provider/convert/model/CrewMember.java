/*
 * Gson-mapped crew member made of an id, a name that defaults to empty, and group ids read from
 * crew_groups.
 */
package ru.zenrenix.taxophone.provider.convert.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CrewMember {

    @SerializedName("id")
    private long id;

    /**
     * If the JSON has no name, the empty default stays, because Gson builds the object through the
     * no-arg constructor.
     */
    @SerializedName("name")
    private String name = "";

    @SerializedName("crew_groups")
    private List<Integer> crewGroups;

    public CrewMember() {
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Integer> getCrewGroups() {
        return crewGroups;
    }

    @Override
    public boolean equals(Object obj) {
        // Two members are equal only when both id and name match; for example id 7 named "x"
        // equals another 7 "x" but not 7 "y".
        return obj instanceof CrewMember
               && ((CrewMember) obj).getId() == this.id
               && ((CrewMember) obj).getName().equals(this.name);
    }
}
