/*
 * Two-tier cache of per-company data: reads try MemoryCache first and fall back to FileCache, and
 * writes go to both tiers. It is a process-wide singleton, and each tier is created lazily on
 * first use. Values read from the file tier are not copied back into memory, so a key missing in
 * memory reaches the file on every read.
 */
package ru.zenrenix.taxophone.provider.cache;

import ru.zenrenix.taxophone.provider.history.TimedRecord;
import ru.zenrenix.taxophone.provider.cache.impl.CacheBase;
import ru.zenrenix.taxophone.provider.cache.impl.FileCache;
import ru.zenrenix.taxophone.provider.cache.impl.MemoryCache;
import ru.zenrenix.taxophone.provider.convert.model.CrewInfo;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroups;
import ru.zenrenix.taxophone.provider.info.record.JsonRecord;

public class CacheManager extends CacheBase {
    private static CacheManager instance;
    private FileCache fileCache;
    private MemoryCache memoryCache;

    /**
     * Double-checked lock: only a caller that still finds no instance while holding the class lock
     * creates one.
     */
    public static CacheManager getInstance() {
        if (instance == null) {
            synchronized (CacheManager.class) {
                if (instance == null) {
                    instance = new CacheManager();
                }
            }
        }
        return instance;
    }

    private FileCache getFileCache() {
        if (fileCache == null) {
            fileCache = new FileCache();
        }
        return fileCache;
    }

    private MemoryCache getMemoryCache() {
        if (memoryCache == null) {
            memoryCache = new MemoryCache();
        }
        return memoryCache;
    }

    @Override
    public CrewInfo getRequirements(String key) {
        CrewInfo result = getMemoryCache().getRequirements(key);

        // Memory yields null for a missing key or an empty slot, so null falls through to the file
        // tier, which may in turn load a bundled asset.
        if (result == null)
            result = getFileCache().getRequirements(key);

        return result;
    }

    @Override
    public void putCrewGroups(CrewGroups value, String key) {
        getMemoryCache().putCrewGroups(value, key);
        getFileCache().putCrewGroups(value, key);
    }

    @Override
    public void putOptions(JsonRecord value, String key) {
        getMemoryCache().putOptions(value, key);
        getFileCache().putOptions(value, key);
    }

    @Override
    public void putRequirements(CrewInfo value, String key) {
        getMemoryCache().putRequirements(value, key);
        getFileCache().putRequirements(value, key);
    }

    /**
     * putTaxiInfo is not part of CacheLayer, but it writes both tiers like the other puts.
     */
    public void putTaxiInfo(TimedRecord value, String key) {
        getMemoryCache().putTaxiInfo(value, key);
        getFileCache().putTaxiInfo(value, key);
    }

    @Override
    public CrewGroups getCrewGroups(String key) {
        CrewGroups result = getMemoryCache().getCrewGroups(key);

        if (result == null)
            result = getFileCache().getCrewGroups(key);

        return result;
    }

    /**
     * Dropping both tiers empties memory on next access, but files on disk stay, so later reads
     * still find them through a new FileCache.
     */
    public void clear() {
        fileCache = null;
        memoryCache = null;
    }

    @Override
    public JsonRecord getOptions(String key) {
        JsonRecord result = getMemoryCache().getOptions(key);

        if (result == null)
            result = getFileCache().getOptions(key);

        return result;
    }

    @Override
    public TimedRecord getTaxiInfo(String key) {
        TimedRecord result = getMemoryCache().getTaxiInfo(key);

        if (result == null)
            result = getFileCache().getTaxiInfo(key);

        return result;
    }
}
