/*
 * Keyed get and put operations shared by the memory, file and combined caches; crew groups,
 * options and requirements have both, while taxi info has only a getter here.
 */
package ru.zenrenix.taxophone.provider.cache.impl;

import ru.zenrenix.taxophone.provider.history.TimedRecord;
import ru.zenrenix.taxophone.provider.convert.model.CrewInfo;
import ru.zenrenix.taxophone.provider.crew.model.CrewGroups;
import ru.zenrenix.taxophone.provider.info.record.JsonRecord;

public interface CacheLayer {
    CrewInfo getRequirements(String key);

    void putCrewGroups(CrewGroups value, String key);

    void putOptions(JsonRecord value, String key);

    void putRequirements(CrewInfo value, String key);

    CrewGroups getCrewGroups(String key);

    JsonRecord getOptions(String key);

    TimedRecord getTaxiInfo(String key);
}
