/*
 * Process-wide access point for crew groups: it loads them from the network, checks them for
 * staleness, finds them by id and tracks the selected one. Storage goes through one
 * CrewGroupStore, which keeps the groups in CacheManager, chooses the selection and publishes each
 * group set on the BehaviorSubject that getGroupsSubject returns. loadGroups is the network path:
 * it fetches the groups, marks them network-valid, saves them and publishes them.
 */
package ru.zenrenix.taxophone.provider.crew;

import java.io.IOException;
import java.util.List;

import ru.zenrenix.taxophone.provider.sources.Validatable;
import ru.zenrenix.taxophone.provider.crew.data.CrewGroupFetcher;
import ru.zenrenix.taxophone.provider.crew.data.CrewGroupStore;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroups;
import ru.zenrenix.taxophone.provider.config.model.Company;
import ru.zenrenix.taxophone.provider.log.AppLogger;

import rx.Observable;
import rx.exceptions.OnErrorThrowable;
import rx.subjects.BehaviorSubject;

public class CrewGroupManager {

    /**
     * Created lazily by getInstance. clearInstance resets it, so the next call builds a fresh
     * manager whose new store rereads the cache.
     */
    private static CrewGroupManager instance;

    private CrewGroupStore store = new CrewGroupStore();

    private BehaviorSubject<CrewGroups> groupsSubject = store.groupsSubject;

    private CrewGroupManager() {}

    public static CrewGroupManager getInstance() {
        if (instance == null) {
            synchronized (CrewGroupManager.class) {
                if (instance == null) {
                    instance = new CrewGroupManager();
                }
            }
        }
        return instance;
    }

    // Groups are stale when missing or when their timestamp differs from the settings' one
    public static boolean isStale(CrewGroups groups, Company taxophoneSettings) {
        // taxophoneSettings must be non-null. For example, cached timestamp 100 against a settings
        // timestamp of 120 counts as stale.
        return groups == null || groups.getTimestamp() != taxophoneSettings.getCrewGroupsTimestamp();
    }

    public void selectCrewGroupById(int groupId){
        CrewGroup crewGroup = findCrewGroupById(groupId);
        if (crewGroup != null) {
            selectCrewGroup(crewGroup);
        } else {
            // No group has that id, so the store falls back to the saved preference, then the
            // first group, then the empty group.
            store.applySelection(getGroups());
        }
    }

    public void selectCrewGroup(CrewGroup crewGroup){
        store.selectGroup(crewGroup);
    }

    public CrewGroup findCrewGroupById(int crewGroupId){
        CrewGroups groups = store.getGroups();
        if (groups == null) {
            return null;
        }
        CrewGroup crewGroup = null;
        List<CrewGroup> crewGroups = groups.getCrewGroups();
        for (CrewGroup iterGroup: crewGroups) {
            // groupId is an Integer, so the int is boxed and compared with equals, and the first
            // match wins.
            if (iterGroup.getGroupId().equals(crewGroupId)){
                crewGroup = iterGroup;
                break;
            }
        }
        return crewGroup;
    }

    public void saveGroups(CrewGroups newGroups) {
        store.updateGroups(newGroups);
    }

    public Observable<CrewGroups> loadGroups(){
        AppLogger.getInstance().logDetailedMessage(CrewGroupManager.class, "LOADING", "I started");

        // defer postpones the blocking fetch until subscription, on whatever thread subscribes. An
        // exception thrown by fetchGroups becomes onError.
        return Observable
                .defer(() -> Observable.just(CrewGroupFetcher.fetchGroups()))
                .doOnNext(newGroups -> {
                    if (newGroups == null) {
                        // A null fetch result (failed request, empty body or nonzero code) becomes
                        // an IOException error instead of an emitted item.
                        throw OnErrorThrowable.from(new IOException());
                    }

                    newGroups.setState(Validatable.ValidationState.NETWORK_VALID);

                    // Starts an asynchronous cache write. updateGroups then saves synchronously,
                    // reselects and emits.
                    CrewGroupStore.persistGroups(newGroups);
                    store.updateGroups(newGroups);
                });
    }

    public CrewGroups getGroups() {
        return store.getGroups();
    }

    public CrewGroup getSelectedGroup() {
        return store.getSelectedGroup();
    }

    public void clearInstance() {
        instance = null;
    }

    public BehaviorSubject<CrewGroups> getGroupsSubject(){
        return groupsSubject;
    }

}
