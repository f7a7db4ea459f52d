/*
 * Gives every cache layer helpers that key data by the currently selected company's tm key from
 * ServicesManager, so callers need not pass a key. With no selected company, the save helpers do
 * nothing and the get helpers return null.
 */
package ru.zenrenix.taxophone.provider.cache.impl;

import ru.zenrenix.taxophone.provider.history.TimedRecord;
import ru.zenrenix.taxophone.provider.convert.model.CrewInfo;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroups;
import ru.zenrenix.taxophone.provider.info.record.JsonRecord;
import ru.zenrenix.taxophone.provider.services.ServicesManager;
import ru.zenrenix.taxophone.provider.config.model.Company;

/**
 * Left abstract: each subclass supplies the keyed get and put methods these helpers call.
 */
public abstract class CacheBase implements CacheLayer {

    /**
     * The selection is read on every call, so data saved before a company switch is found only
     * under the old company's key.
     */
    public void saveCrewGroups(CrewGroups value) {
        Company company = ServicesManager.getInstance().getSelectedProgram();

        if (company != null)
            putCrewGroups(value, company.getTmKey());
    }

    public void saveOptions(JsonRecord value) {
        Company company = ServicesManager.getInstance().getSelectedProgram();

        if (company != null)
            putOptions(value, company.getTmKey());
    }

    public void saveRequirements(CrewInfo value) {
        Company company = ServicesManager.getInstance().getSelectedProgram();

        if (company != null)
            putRequirements(value, company.getTmKey());
    }

    public CrewInfo getCurrentRequirements() {
        Company company = ServicesManager.getInstance().getSelectedProgram();

        if (company != null)
            return getRequirements(company.getTmKey());

        return null;
    }

    public CrewGroups getCurrentCrewGroups() {
        Company company = ServicesManager.getInstance().getSelectedProgram();
        if (company != null)
            return getCrewGroups(company.getTmKey());

        return null;
    }

    public JsonRecord getCurrentOptions() {
        Company company = ServicesManager.getInstance().getSelectedProgram();
        if (company != null)
            return getOptions(company.getTmKey());

        return null;
    }

    /**
     * There is no matching save helper for taxi info; it is written with an explicit key through
     * putTaxiInfo on the concrete caches.
     */
    public TimedRecord getCurrentTaxiInfo() {
        Company company = ServicesManager.getInstance().getSelectedProgram();
        if (company != null)
            return getTaxiInfo(company.getTmKey());

        return null;
    }
}
