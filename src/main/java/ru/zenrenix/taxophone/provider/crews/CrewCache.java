/*
 * Keeps the last crew lists fetched from the server and offers streams and queries over them to
 * the rest of the app. The load and poll methods wrap CrewLoader streams. Through map, each one
 * overwrites the crews or availableCrews field with every list the stream emits, then passes that
 * same list on. The getters, sorts and filters read whatever list was stored last, so they only
 * see server data after a stream has been subscribed and has emitted. Feature flag and text
 * queries go straight to FeatureFlags.
 */
package ru.zenrenix.taxophone.provider.crews;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew.CrewCar;
import ru.zenrenix.taxophone.provider.crews.util.CrewLoader;
import ru.zenrenix.taxophone.provider.crews.util.CrewSorter;
import ru.zenrenix.taxophone.provider.settings.features.FeatureFlags;

import rx.Observable;

/**
 * Shared through getInstance, though the public constructor also allows separate instances, each
 * with its own empty lists.
 */
public class CrewCache {
    /**
     * Created lazily by getInstance and set back to null by clearInstance.
     */
    private static CrewCache instance = null;
    /**
     * Last list emitted through loadCrews. It starts empty and becomes null if a fetch fails and
     * the loader emits null.
     */
    private List<CrewCar> crews;
    /**
     * Last list from any of the three order-based streams. All of them write here, so whichever
     * emitted most recently wins.
     */
    private List<CrewCar> availableCrews;

    /**
     * Creates the instance on the first call and returns that same one until clearInstance runs;
     * the null check has no locking.
     */
    public static CrewCache getInstance() {
        if (instance == null) {
            instance = new CrewCache();
        }
        return instance;
    }

    public CrewCache() {
        crews = new ArrayList<>();
        availableCrews = new ArrayList<>();
    }

    /**
     * The photo request runs at once on the calling thread, before the returned Observable is
     * subscribed. The Observable only re-emits the crew, whose status label CrewLoader has already
     * set. Width and height come from two dimension resources, cut to whole pixels.
     */
    public Observable<CrewCar> loadPhoto(CrewCar crewCar) {
        CrewLoader.loadCarPhoto(crewCar, (int) TaxophoneApplication.getInstance().getResources().getDimension(R.dimen.extra_large_margin), (int) TaxophoneApplication.getInstance().getResources().getDimension(R.dimen.available_crew_item_photo_height));
        return Observable.just(crewCar);
    }

    /**
     * Unlike loadPhoto, the request waits for subscription and runs again for each subscriber. The
     * stream emits a single null and completes.
     */
    public Observable<Void> loadPhotoSized(CrewCar crewCar,int width,int height) {
        return Observable.defer(() -> {
            CrewLoader.loadCarPhoto(crewCar, width, height);
            return Observable.just(null);
        });
    }

    public boolean equalCrews(List<CrewCar> crews1, List<CrewCar> crews2) {
        return CrewSorter.equalCrews(crews1, crews2);
    }

    public boolean containsCrew(List<CrewCar> crews, CrewCar crew) {
        return CrewSorter.containsCrew(crews, crew);
    }

    public Integer indexOfCrew(List<CrewCar> crews, CrewCar crew) {
        return CrewSorter.indexOfCrew(crews, crew);
    }

    /**
     * Each emitted list is stored in crews before it is passed on, including a null from a failed
     * fetch.
     */
    public Observable<List<CrewCar>> loadCrews() {
        Observable<List<CrewCar>> crewObservable = CrewLoader.pollCrews();
        return crewObservable
                .map((List<CrewCar> receivedCrews) -> crews = receivedCrews);
    }

    public Observable<List<CrewCar>> pollOrderCrews() {
        Observable<List<CrewCar>> crewObservable = CrewLoader.pollCrewsByOrder();
        return crewObservable
                .map((List<CrewCar> receivedCrews) -> availableCrews = receivedCrews);
    }

    public Observable<List<CrewCar>> pollCreatedOrderCrews() {
        Observable<List<CrewCar>> crewObservable = CrewLoader.pollCreatedOrderCrews();
        return crewObservable
                .map((List<CrewCar> receivedCrews) -> availableCrews = receivedCrews);
    }

    public Observable<List<CrewCar>> loadOrderCrews() {
        Observable<List<CrewCar>> crewObservable = CrewLoader.loadCrewsByOrder();
        return crewObservable
                .map((List<CrewCar> receivedCrews) -> availableCrews = receivedCrews);
    }

    /**
     * The crews offered for the created order, polled for each subscriber.
     */
    public Observable<List<CrewCar>> getOrderCrewsObservable() {
        return pollCreatedOrderCrews();
    }

    /**
     * The crews offered for the order being drafted, polled for each subscriber.
     */
    public Observable<List<CrewCar>> getAvailableCrewsObservable() {
        return pollOrderCrews();
    }

    public List<CrewCar> getCrews() {
        return crews;
    }

    public List<CrewCar> getAvailableCrews() {
        return availableCrews;
    }

    /**
     * False both for a null list and for an empty one.
     */
    public boolean hasAvailableCrews() {
        return (availableCrews != null && availableCrews.size() > 0);
    }

    /**
     * This and the two views below build new lists from availableCrews, so callers may change them
     * freely; each returns null when availableCrews is null.
     */
    public List<CrewCar> getCrewsByDistance() {
        return CrewSorter.sortByDistance(availableCrews);
    }

    public List<CrewCar> getCrewsByRating() {
        return CrewSorter.sortByRating(availableCrews);
    }

    public List<CrewCar> getFavouriteCrews() {
        return CrewSorter.filterFavouriteCrews(availableCrews);
    }

    /**
     * Each flag and text getter here asks FeatureFlags on every call; nothing is cached in this
     * class.
     */
    public boolean isAddToFavoritesAllowed() {
      return FeatureFlags.allowAddDriversToFavorites();
    }

    public boolean isAddToBlacklistAllowed() {
      return FeatureFlags.allowAddDriversToBlacklist();
    }


    public String getPositiveFeedbackText() {
      return FeatureFlags.getPositiveFeedbackText();
    }    public String getAddToFavoritesText() {
      return FeatureFlags.getAddDriverToFavoritesText();
    }    public String getNegativeFeedbackText() {
      return FeatureFlags.getNegativeFeedbackText();
    }

    public boolean isCrewChoiceAllowed() {
      return FeatureFlags.allowChooseCrew();
    }

    public boolean isDriversRatingShown() {
      return FeatureFlags.showDriversRating();
    }

    public boolean isCarsShownOnSelectionScreen() {
      return FeatureFlags.showCarsOnSelectionScreen();
    }

    public boolean isVehicleListCollapsed() {
      return FeatureFlags.collapseVehicleList();
    }

    public boolean isCarPhotoAllowed() {
      return FeatureFlags.carPhotoAllowed();
    }

    /**
     * Only clears the static reference. Callers holding the old instance keep its lists, and the
     * next getInstance builds a fresh one with empty lists.
     */
    public void clearInstance() {
        instance = null;
    }
}
