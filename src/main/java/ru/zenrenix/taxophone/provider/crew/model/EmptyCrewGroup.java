/*
 * Placeholder selection with id 0 and the inherited empty texts.
 */
package ru.zenrenix.taxophone.provider.crew.model;

public class EmptyCrewGroup extends CrewGroup{

    public EmptyCrewGroup() {
        groupId = 0;
    }
}
