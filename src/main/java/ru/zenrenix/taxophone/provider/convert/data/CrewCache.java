/*
 * Links CrewStorage and CacheManager for crew requirements. The current CrewInfo is not kept here;
 * it is read from CacheManager on every call. The subject is seeded with that value at
 * construction and emits again on each updateCrew. getCrew filters the current list by group
 * through storage, while the member and group lookups and clearStorage act on CrewStorage
 * directly.
 */
package ru.zenrenix.taxophone.provider.convert.data;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.cache.CacheManager;
import ru.zenrenix.taxophone.provider.convert.model.CrewInfo;
import ru.zenrenix.taxophone.provider.convert.model.CrewMember;
import ru.zenrenix.taxophone.provider.crew.CrewGroupManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroups;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.storage.CrewStorage;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public class CrewCache {

    private CrewStorage storage;
    private BehaviorSubject<CrewInfo> subject;

    public CrewCache() {
        storage = CrewStorage.getInstance();
        subject = BehaviorSubject.create();

        subject.onNext(getCurrent());
    }

    public static void saveCrew(CrewInfo crewInfo) {
        // Does the write on the io scheduler without blocking the caller, and errors go to the
        // log.
        Observable.just(null)
                .subscribeOn(Schedulers.immediate())
                .observeOn(Schedulers.io())
                .subscribe(o -> {
                   CacheManager.getInstance().saveRequirements(crewInfo);
                }, e -> AppLogger.getInstance().logError(e));
    }

    public List<CrewMember> getCrew(CrewGroup filterBy) {
        // When there are no current requirements, returns a new empty list without calling
        // storage.
        if (getCurrent() == null) {
            return new ArrayList<>();
        }

        // groups stays null when CrewGroupManager has no groups, and filterCrew then receives that
        // null.
        List<CrewGroup> groups = null;
        CrewGroups crewGroups = CrewGroupManager.getInstance().getGroups();
        if (crewGroups != null) {
            groups = crewGroups.getCrewGroups();
        }
        return storage.filterCrew(getCurrent().getCrewList(), groups, filterBy);
    }

    public CrewInfo getCurrent() {
        return CacheManager.getInstance().getCurrentRequirements();
    }

    public void setMemberActive(CrewMember member, boolean active) {
        storage.setMemberActive(member, active);
    }

    public boolean containsMember(CrewMember member) {
        return storage.containsMember(member);
    }

    public List<CrewMember> loadCrewFromStorage(CrewGroup group) {
        return storage.getCrewByGroup(group);
    }

    public void clearStorage() {
        storage.clear();
    }

    public void updateCrew(CrewInfo crewInfo) {
        // Here the save runs synchronously on the calling thread, and only afterwards does the
        // subject emit the new info.
        CacheManager.getInstance().saveRequirements(crewInfo);
        subject.onNext(crewInfo);
    }

    public BehaviorSubject<CrewInfo> getSubject() {
        return subject;
    }
}
