package ru.zenrenix.taxophone.provider.convert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.convert.data.CrewCache;
import ru.zenrenix.taxophone.provider.convert.data.CrewLoader;
import ru.zenrenix.taxophone.provider.convert.model.CrewInfo;
import ru.zenrenix.taxophone.provider.convert.model.CrewMember;
import ru.zenrenix.taxophone.provider.config.model.Company;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroup;
import ru.zenrenix.taxophone.provider.crew.CrewGroupManager;
import ru.zenrenix.taxophone.provider.sources.Validatable;
import ru.zenrenix.taxophone.provider.log.AppLogger;

import rx.Observable;
import rx.exceptions.OnErrorThrowable;
import rx.subjects.BehaviorSubject;

/**
 * Process-wide holder of the crew list, backed by CrewCache; subscribers observe changes through
 * the shared BehaviorSubject.
 */
public class CrewManager {

    private static CrewManager instance;

    private CrewCache cache = new CrewCache();
    private BehaviorSubject<CrewInfo> subject = cache.getSubject();

    private CrewManager() {}

    public static CrewManager getInstance() {
        if (instance == null) {
            synchronized (CrewManager.class) {
                if (instance == null) {
                    instance = new CrewManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns whether crew info is missing or its timestamp differs from the company requirements timestamp.
     *
     * @param crewInfo Current crew info.
     * @param company Current company.
     */
    public static boolean isStale(CrewInfo crewInfo, Company company) {
        // Equality, not ordering: any timestamp change, older or newer, marks the crew as stale,
        // and a missing crew always does.
        return crewInfo == null || crewInfo.getTimestamp() != company.getRequirementsTimestamp();
    }

    /**
     * Clears current crew
     */
    private void clearStorage() {
        cache.clearStorage();
    }

    public List<CrewMember> getCrewByFilter(CrewGroup filterBy) {
        return cache.getCrew(filterBy);
    }

    /**
     * Set member's activity status.
     *
     * @param member Crew member.
     * @param select Activity flag.
     */
    public void setMemberActive(CrewMember member, boolean select) {
        cache.setMemberActive(member, select);
    }

    /**
     * Returns whether crew contains given member.
     *
     * @param member Crew member.
     */
    public boolean containsMember(CrewMember member) {
        return cache.containsMember(member);
    }


    public void updateCrew(CrewInfo info) {
        cache.updateCrew(info);
    }




    public Observable<CrewInfo> loadCrew() {
        AppLogger.getInstance().logDetailedMessage(CrewManager.class, "LOADING", "I started");

        // defer delays the network request until subscription, so each subscriber triggers its own
        // fetch on its own thread.
        return Observable.defer(() -> Observable.just(CrewLoader.fetchCrew()))
                .doOnNext(crewInfo -> {
                    // A null result covers every failed request (error status, empty body, nonzero
                    // code), so it is turned into an error for the subscriber.
                    if (crewInfo == null) {
                        throw OnErrorThrowable.from(new IOException());
                    }

                    // Marked network-valid before caching so the stored and broadcast copies carry
                    // that state.
                    crewInfo.setState(Validatable.ValidationState.NETWORK_VALID);

                    // Runs asynchronously on the io scheduler, while updateCrew below saves again
                    // synchronously and notifies the subject.
                    CrewCache.saveCrew(crewInfo);
                    cache.updateCrew(crewInfo);
                });
    }

    /**
     * Returns all crew Ids from the given crew group.
     *
     * @param group Crew group.
     */
    public List<Long> getCrewIds(CrewGroup group) {
        List<Long> crewIds = new ArrayList<>();
        for (CrewMember member : findCrew(group)) {
            crewIds.add(member.getId());
        }
        return crewIds;
    }

    /**
     * Returns the stored members of the given crew group.
     * If no crew could be found, returns an empty list.
     *
     * @param filterBy Crew group.
     */
    public List<CrewMember> findCrew(CrewGroup filterBy) {
        List<CrewMember> crewList = cache.loadCrewFromStorage(filterBy);
        // Callers can always iterate the result; a null from storage becomes a new empty list.
        return crewList == null ? new ArrayList<>() : crewList;
    }

    /**
     * Returns whether the selected crew group has any crew.
     */
    public boolean hasCrew() {
        return !getCrewByFilter(CrewGroupManager.getInstance().getSelectedGroup())
                .isEmpty();
    }

    public CrewInfo getCurrentCrew() {
        return cache.getCurrent();
    }


    public List<CrewMember> getCurrentCrewList() {
        return findCrew(CrewGroupManager.getInstance().getSelectedGroup());
    }

    /**
     * Destroy saved info.
     */
    public void reset() {
        // Dropping the instance makes the next getInstance build a fresh cache and subject;
        // subscribers holding the old subject receive nothing further.
        clearStorage();
        instance = null;
    }

    public BehaviorSubject<CrewInfo> getSubject() {
        return subject;
    }
}
