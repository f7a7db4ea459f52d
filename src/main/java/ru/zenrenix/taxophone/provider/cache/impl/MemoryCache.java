/*
 * Keeps cache entries in a HashMap from key to one DataSources holder, whose four slots hold crew
 * groups, options, requirements and taxi info. Each put fetches or creates the holder for its key
 * and fills only its own slot, so the other kinds stored under that key stay. Contents live only
 * as long as the instance, and CacheManager.clear drops the instance.
 */
package ru.zenrenix.taxophone.provider.cache.impl;

import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.taxophone.provider.history.TimedRecord;
import ru.zenrenix.taxophone.provider.sources.DataSources;
import ru.zenrenix.taxophone.provider.convert.model.CrewInfo;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroups;
import ru.zenrenix.taxophone.provider.info.record.JsonRecord;

public class MemoryCache extends CacheBase {
    /**
     * The slots keep their DataSources names: requirements go in the cache source, crew groups in
     * the data source, options in the network source and taxi info in the address source.
     */
    private Map<String, DataSources> entries = new HashMap<>();

    @Override
    public CrewInfo getRequirements(String key) {
        try {
            // For an unknown key, get returns null and the call throws NullPointerException, which
            // the catch turns into null, the same result as an empty slot.
            return entries.get(key).getCacheSource();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void putCrewGroups(CrewGroups value, String key) {
        DataSources entry = entries.get(key);

        if (entry == null)
            entry = new DataSources();

        entry.setDataSource(value);

        // Putting the holder back is what stores a newly created one; for an existing holder it
        // replaces the entry with itself.
        entries.put(key, entry);
    }

    @Override
    public void putOptions(JsonRecord value, String key) {
        DataSources entry = entries.get(key);

        if (entry == null)
            entry = new DataSources();

        entry.setNetworkSource(value);

        entries.put(key, entry);
    }

    @Override
    public void putRequirements(CrewInfo value, String key) {
        DataSources entry = entries.get(key);

        if (entry == null)
            entry = new DataSources();

        entry.setCacheSource(value);

        entries.put(key, entry);
    }

    public void putTaxiInfo(TimedRecord value, String key) {
        DataSources entry = entries.get(key);

        if (entry == null)
            entry = new DataSources();

        entry.setAddressSource(value);

        entries.put(key, entry);
    }

    @Override
    public CrewGroups getCrewGroups(String key) {
        try {
            return entries.get(key).getDataSource();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public JsonRecord getOptions(String key) {
        try {
            return entries.get(key).getNetworkSource();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public TimedRecord getTaxiInfo(String key) {
        try {
            return entries.get(key).getAddressSource();
        } catch (Exception e) {
            return null;
        }
    }
}
