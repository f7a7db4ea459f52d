/*
 * Holds the loaded ProviderConfig and answers questions about its companies and the GeoObject
 * cities each one serves. loadServices fetches the config once, passes it to analytics and
 * restores the stored selection. Selecting a city or company then flips favorite or enabled flags
 * on the config objects themselves and persists the choice through SelectionStore. getActiveCity
 * and getSelectedProgram read those flags back by scanning the config, so the config is the shared
 * state. currentCity and the boolean fields are separate values that callers set. needsCityChoice
 * and needsProgramChoice may select something themselves when only one option exists.
 */
package ru.zenrenix.taxophone.provider.services;

import android.location.Location;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.geo.GeoUtils;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.config.model.Company;
import ru.zenrenix.taxophone.provider.config.model.GeoObject;
import ru.zenrenix.taxophone.provider.config.model.ProviderConfig;
import ru.zenrenix.taxophone.provider.services.io.SelectionRestorer;
import ru.zenrenix.taxophone.provider.services.io.SelectionStore;
import ru.zenrenix.taxophone.provider.services.io.ServicesLoader;

import rx.Observable;
import rx.exceptions.OnErrorThrowable;

public class ServicesManager {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ServicesManager instance;
    /**
     * Null until loadServices gets a config; until then the queries return empty lists, null or ""
     * rather than failing.
     */
    private ProviderConfig group;

    private GeoObject currentCity;

    private Company currentProgram;
    private boolean switchAllowed;
    private boolean autoDetected;
    /**
     * Set only by setCurrentCity; once true, findNearestCity returns null for every location.
     */
    private boolean cityLocked;
    private boolean cityRequired;
    /**
     * Set by the first findNearestCity call that gets past the null and lock checks, so every
     * later call returns null without looking at the location.
     */
    private boolean locationPending;
    private boolean needsRefresh;

    public static ServicesManager getInstance() {
        if (instance == null) {
            instance = new ServicesManager();
        }
        return instance;
    }

    /**
     * Returns the city list of the first company whose tmKey equals key. Returns null when no
     * company matches or no config is loaded.
     */
    public List<GeoObject> getCitiesForKey(String key) {
        if (group != null && group.getTmKeys() != null) {
            for (Company program : group.getTmKeys()) {
                if (program != null && program.getGeoObjects() != null && program.getTmKey().equals(key))
                    return program.getGeoObjects();
            }
        }
        return null;
    }

    /**
     * Collects each company that lists a city equal to the given one, in config order. A company
     * is added once even if it lists that city twice.
     */
    public List<Company> getProgramsForCity(GeoObject city) {
        List<Company> buffer = new ArrayList<>();

        if (city == null || group == null || group.getTmKeys() == null)
            return buffer;

        for (Company program : group.getTmKeys()) {
            if (program != null && program.getGeoObjects() != null) {
                for (GeoObject buffItem : program.getGeoObjects()) {
                    if (buffItem.equals(city) && !buffer.contains(program))
                        buffer.add(program);
                }
            }
        }
        return buffer;
    }

    /**
     * Inactive cities are always skipped. With uniqueOnly false, a city served by two companies
     * appears twice; with true, only its first occurrence is kept. Example: companies A{X,Y} and
     * B{X} give [X,Y,X] or [X,Y].
     */
    public List<GeoObject> getAvailableCities(boolean uniqueOnly) {
        List<GeoObject> cities = new ArrayList<>();

        if (group == null || group.getTmKeys() == null)
            return cities;

        for (Company program : group.getTmKeys()) {
            if (program != null && program.getGeoObjects() != null) {
                for (GeoObject buffItem : program.getGeoObjects()) {
                    if (buffItem != null && buffItem.isActive()
                            && (!uniqueOnly || !cities.contains(buffItem)))
                        cities.add(buffItem);
                }
            }
        }
        return cities;
    }

    /**
     * Returns the matching city that comes last in getAvailableCities order: its zone must contain
     * the location and it must differ from the active city. When zones overlap, the later city
     * therefore wins. Returns null when no city matches.
     */
    public GeoObject findNearestCity(Location current) {
        if (current == null || cityLocked) {
            return null;
        }
        // Only the first location is checked
        if (locationPending) {
            return null;
        }
        locationPending = true;

        GeoObject result = null;

        GeoObject active = getActiveCity();
        for (GeoObject buff : getAvailableCities(true)) {
            if (GeoUtils.isInZone(current, buff) && !buff.equals(active))
                result = buff;
        }
        return result;
    }

    /**
     * Enables each company equal to selectedProgram, saves it, and disables all the others.
     * Passing null, or a company not in the config, disables every company and saves nothing.
     */
    public void selectProgram(Company selectedProgram) {
        if (group == null || group.getTmKeys() == null)
            return;

        for (Company buff : group.getTmKeys()) {
            if (buff == null)
                continue;

            if (buff.equals(selectedProgram)) {
                buff.setEnabled(true);
                SelectionStore.saveProgram(buff);
            } else {
                buff.setEnabled(false);
            }
        }
    }

    /**
     * Returns the company name for the first tmKey match, or an empty string when none matches.
     */
    public String getProgramName(String tmKey) {
        if (group != null && group.getTmKeys() != null) {
            for (Company program : group.getTmKeys()) {
                if (program != null && program.getTmKey().equals(tmKey))
                    return program.getCompanyName();
            }
        }
        return "";
    }

    /**
     * The config is mapped to null, so subscribers learn only success or failure. Once group is
     * set, later subscriptions reuse it without fetching again.
     */
    public Observable<Void> loadServices() {
        return Observable.create(subscriber -> {
                if (group == null) {
                    group = ServicesLoader.fetchServices();
                    if (group != null) {
                        // The analytics config and the restored flags are applied before onNext,
                        // so subscribers see the restored selection.
                        AnalyticsManager.getInstance().applyConfig(group);
                        SelectionRestorer.restoreSelection(group);
                    } else {
                        // group stays null here, so a later subscription tries the fetch again.
                        subscriber.onError(OnErrorThrowable.from(new IOException()));
                        return;
                    }
                }
                subscriber.onNext(group);
                subscriber.onCompleted();
            })
            .map(o -> null);
    }

    /**
     * Marks every occurrence of the city as favorite across all companies and clears the flag on
     * every other city. saveCity runs once per occurrence, but SelectionStore skips repeats of an
     * unchanged name. Passing null clears all favorites without saving anything.
     */
    public void selectCity(GeoObject selectedCity) {
        if (group == null || group.getTmKeys() == null)
            return;

        for (Company buff : group.getTmKeys()) {
            if (buff == null || buff.getGeoObjects() == null)
                continue;

            for (GeoObject buffCity : buff.getGeoObjects()) {
                if (buffCity == null)
                    continue;
                if (buffCity.equals(selectedCity)) {
                    buffCity.setFavorite(true);
                    SelectionStore.saveCity(buffCity);
                } else {
                    buffCity.setFavorite(false);
                }
            }
        }
    }

    public void setCurrentProgram(Company currentProgram) {
        this.currentProgram = currentProgram;
    }

    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    public List<Company> getAllPrograms() {
        List<Company> buffer = new ArrayList<>();

        if (group == null || group.getTmKeys() == null)
            return buffer;

        for (Company buff : group.getTmKeys()) {
            if (buff == null || buffer.contains(buff))
                continue;
            buffer.add(buff);
        }
        return buffer;
    }

    /**
     * Also sets cityLocked, which stops findNearestCity from suggesting cities.
     */
    public void setCurrentCity(GeoObject currentCity) {
        cityLocked = true;
        this.currentCity = currentCity;
    }

    public void setSwitchAllowed(boolean switchAllowed) {
        this.switchAllowed = switchAllowed;
    }

    /**
     * Returns the first enabled company in config order, or null if none is enabled.
     */
    public Company getSelectedProgram() {
        if (group != null && group.getTmKeys() != null) {
            for (Company buff : group.getTmKeys()) {
                if (buff != null && buff.isEnabled())
                    return buff;
            }
        }
        return null;
    }

    public void setCityRequired(boolean cityRequired) {
        this.cityRequired = cityRequired;
    }

    /**
     * The active city is the first favorite found when scanning companies in order. It can differ
     * from currentCity, which only setCurrentCity changes.
     */
    public GeoObject getActiveCity() {
        if (group != null && group.getTmKeys() != null) {
            for (Company buff : group.getTmKeys()) {
                if (buff != null && buff.getGeoObjects() != null) {
                    for (GeoObject buffCity : buff.getGeoObjects()) {
                        if (buffCity != null && buffCity.isFavorite())
                            return buffCity;
                    }
                }
            }
        }
        return null;
    }

    public void setAutoDetected(boolean autoDetected) {
        this.autoDetected = autoDetected;
    }

    public String getSelectedProgramKey() {
        String buffKey = null;
        if (getSelectedProgram() != null)
            buffKey = getSelectedProgram().getTmKey();
        return buffKey;
    }

    public boolean isNotLoaded() {
        return group == null;
    }

    /**
     * With more than one distinct active city, a choice is needed only while no city is favorite.
     * With exactly one city and no favorite, that city becomes currentCity, which also locks
     * detection, but it is not marked favorite. With no cities the result is false.
     */
    public boolean needsCityChoice() {
        List<GeoObject> cities = getAvailableCities(true);
        if (cities.size() > 1) {
            return getActiveCity() == null;
        }
        if (cities.size() == 1 && getActiveCity() == null) {
            setCurrentCity(cities.get(0));
        }
        return false;
    }

    /**
     * Considers the companies serving currentCity, or all companies when currentCity is null. If
     * exactly one company exists and none is enabled, it marks the city favorite, selects that
     * company and returns false. Otherwise a choice is needed while no company is enabled.
     */
    public boolean needsProgramChoice() {
        GeoObject activeCity = getCurrentCity();

        List<Company> programs;
        if (activeCity != null) {
            programs = getProgramsForCity(activeCity);
        } else {
            programs = getAllPrograms();
        }

        if (programs.size() == 1 && getSelectedProgram() == null) {
            if (activeCity != null) {
                selectCity(activeCity);
            }
            selectProgram(programs.get(0));
            return false;
        }

        return getSelectedProgram() == null;
    }

    /**
     * When currentCity is null, getProgramsForCity returns an empty list, so the result is false.
     */
    public boolean hasAmbiguousCity() {
        return getProgramsForCity(getCurrentCity()).size() > 1;
    }

    /**
     * Uses the favorite city, not currentCity, and does nothing unless exactly one company serves
     * it.
     */
    public void selectSingleProgram() {
        List<Company> list = getProgramsForCity(getActiveCity());
        if (list.size() == 1) {
            selectProgram(list.get(0));
        }
    }

    public GeoObject getCurrentCity() {
        return currentCity;
    }

    public Company getCurrentProgram() {
        return currentProgram;
    }

    public boolean isNeedsRefresh() {
        return needsRefresh;
    }

    public boolean hasCities() {
        return !getAvailableCities(true).isEmpty();
    }

    public boolean hasPrograms() {
        return !getAllPrograms().isEmpty();
    }

    public boolean hasSingleProgram() {
        return getAllPrograms().size() == 1;
    }

    public boolean isSwitchAllowed() {
        return switchAllowed;
    }

    public boolean isCityRequired() {
        return cityRequired;
    }

    public boolean isAutoDetected() {
        return autoDetected;
    }

    /**
     * Clears every favorite and enabled flag. Stored preferences keep their values, because the
     * null arguments never reach saveCity or saveProgram.
     */
    public void reset() {
        getInstance().selectCity(null);
        getInstance().selectProgram(null);
    }

}
