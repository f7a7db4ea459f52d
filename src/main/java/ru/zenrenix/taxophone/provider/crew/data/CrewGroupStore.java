/*
 * Keeps crew groups in CacheManager, remembers the selected group and broadcasts every group set
 * on a BehaviorSubject, which replays the latest set to new subscribers. The selection follows the
 * group id saved in AppPreferences, falling back to the first group or to EmptyCrewGroup. Every
 * selection rewrites that saved id. Construction already loads the cached groups, selects one and
 * emits them.
 */
package ru.zenrenix.taxophone.provider.crew.data;

import java.util.List;

import ru.zenrenix.taxophone.provider.cache.CacheManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroups;
import ru.zenrenix.taxophone.provider.crew.model.EmptyCrewGroup;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.preferences.AppPreferences;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public class CrewGroupStore {

    private CrewGroup selectedGroup;

    public BehaviorSubject<CrewGroups> groupsSubject = BehaviorSubject.create();

    {
        CrewGroups cachedGroups = CacheManager.getInstance().getCurrentCrewGroups();
        applySelection(cachedGroups);
        groupsSubject.onNext(cachedGroups);
    }

    private int getPreferredCrewGroupType() {
        String type = AppPreferences.getStringValue("PreferdeCrewGroupType");
        // An empty stored value means no preference, signalled by -1. Any other value is parsed as
        // a group id.
        if (type.equalsIgnoreCase("")){
            return -1;
        } else {
            return Integer.valueOf(type);
        }
    }

    public CrewGroups getGroups() {
        return CacheManager.getInstance().getCurrentCrewGroups();
    }

    public void selectGroup(CrewGroup group) {
        // Because the id is saved here, a fallback choice replaces the stored preference. For
        // example, preferred id 7 with groups [3, 5] selects 3 and stores "3", and EmptyCrewGroup
        // stores "0".
        AppPreferences.setStringValue("PreferdeCrewGroupType", String.valueOf(group.getGroupId()));
        selectedGroup = group;
    }

    public CrewGroup getSelectedGroup() {
        return selectedGroup;
    }

    public void updateGroups(CrewGroups newGroups){
        CacheManager.getInstance().saveCrewGroups(newGroups);
        applySelection(newGroups);
        groupsSubject.onNext(newGroups);
    }

    public void applySelection(CrewGroups groups){
        EmptyCrewGroup emptyCrewGroup = new EmptyCrewGroup();
        if (groups == null) {
            selectGroup(emptyCrewGroup);
        } else {
            List<CrewGroup> crewGroups = groups.getCrewGroups();
            int preferredCrewGroupType = getPreferredCrewGroupType();
            if (crewGroups == null || crewGroups.isEmpty()) {
                selectGroup(emptyCrewGroup);
                return;
            }
            if (preferredCrewGroupType != -1){
                for (CrewGroup group : crewGroups) {
                    if (group.getGroupId().equals(preferredCrewGroupType)) {
                        selectGroup(group);
                        return;
                    }
                }
            }
            selectGroup(crewGroups.get(0));
        }
    }

    // Saves the groups to the cache on the io scheduler
    public static void persistGroups(final CrewGroups newGroups) {
        // Returns at once. The save runs later on an io thread, and a failure is only logged.
        Observable.just(null)
                .subscribeOn(Schedulers.immediate())
                .observeOn(Schedulers.io())
                .subscribe(o -> CacheManager.getInstance().saveCrewGroups(newGroups),
                        throwable -> AppLogger.getInstance().logError(throwable));
    }

}
