/*
 * Process-wide singleton whose activeMembers list records the switched-on requirements.
 * setMemberActive and clear change that list, and containsMember and getCrewByGroup read it, all
 * under the instance lock. filterCrew is a pure helper that getCrewByGroup reuses on a copy of the
 * list.
 */
package ru.zenrenix.taxophone.provider.storage;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.convert.model.CrewMember;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;

/**
 * In-memory set of the order requirements (crew members) the user has switched on, and the filter
 * that picks the requirements belonging to a crew group.
 */
public class CrewStorage {

    private static CrewStorage instance;

    private final List<CrewMember> activeMembers = new ArrayList<>();

    public static synchronized CrewStorage getInstance() {
        if (instance == null) {
            instance = new CrewStorage();
        }
        return instance;
    }

    /**
     * The members of all whose crew groups contain the group filtered by; none without a group.
     */
    public List<CrewMember> filterCrew(List<CrewMember> all, List<CrewGroup> groups, CrewGroup by) {
        List<CrewMember> result = new ArrayList<>();
        if (all == null || by == null || by.getGroupId() == null) {
            return result;
        }
        for (CrewMember member : all) {
            if (member.getCrewGroups() != null && member.getCrewGroups().contains(by.getGroupId())) {
                result.add(member);
            }
        }
        return result;
    }

    public synchronized void setMemberActive(CrewMember member, boolean active) {
        // Removing first keeps at most one copy: switching a member on twice still leaves a single
        // entry, and switching it off removes it. Matching uses CrewMember.equals.
        activeMembers.remove(member);
        if (active) {
            activeMembers.add(member);
        }
    }

    public synchronized boolean containsMember(CrewMember member) {
        return activeMembers.contains(member);
    }

    /**
     * The switched-on members that belong to the group.
     */
    public synchronized List<CrewMember> getCrewByGroup(CrewGroup group) {
        // Filters a copy and returns a new list, so callers cannot change activeMembers through
        // the result.
        return filterCrew(new ArrayList<>(activeMembers), null, group);
    }

    public synchronized void clear() {
        activeMembers.clear();
    }
}
